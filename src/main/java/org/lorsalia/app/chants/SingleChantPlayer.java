package org.lorsalia.app.chants;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays a chant by looping a single {@link MediaPlayer}.
 * This object is shared between threads, using the state field itself for synchronization.
 */
public class SingleChantPlayer extends ChantPlayer {
	private static final String TAG = ChantPlayer.class.getSimpleName();

	/**
	 * The loop duration minus 'overlap'. So 'two' durations would be twice this constant (plus a bit).
	 */
	private final int loopDuration;
	private final PlayerConfigurer configurer;
	private final Context context;


	private MediaPlayer mediaPlayer = null;
	/** Times every fixed-count run of this player; it waits for the next run until release. */
	private Thread timerThread;

	/** Sum of loops not currently playing and MediaPlayer.getCurrentPosition()/duration of current loop. */
	private int numBankedLoops;
	/** The uptime when {@code numBankedLoops} was updated to its current value. */
	private long bankedLoopsTimeMillis;
	/** The number of loops that were requested to play. Cannot be zero. Negatives means loop forever. */
	public int numLoops;

	private final AtomicReference<PlayerState> state = new AtomicReference<>(PlayerState.STOPPED);

	public int getDuration() {
		return numLoops < 0 ? -1 : numLoops * loopDuration;
	}
	public boolean isPlaying() {
		synchronized (state) {
			PlayerState s = state.get();
			return s == PlayerState.PLAYING || s == PlayerState.PAUSED;
		}
	}

	public int getNumLoops() {
		return numLoops;
	}

	/**
	 * Milliseconds since the start.
	 *
	 * @return -1 if not even playing.
	 */
	public int getPosition() {
		synchronized (state) {
			updateBankedLoops();
			if (numBankedLoops < 0) {
				return -1;
			}
			int currentLoopPos = 0;
			// Once every loop is banked the player is finished, and its position would count a
			// loop twice.
			if ((numLoops <= 0 || numBankedLoops < numLoops) && mediaPlayer != null) {
				// not already finished looping, so add in current position:
				currentLoopPos += mediaPlayer.getCurrentPosition();
			}
			return numBankedLoops * loopDuration + currentLoopPos;
		}
	}

	/**
	 * Updates {@link #numBankedLoops} based on what time has elapsed, and to what piont the current loop has
	 * played.
	 * Because a loop might have to play over a boundary in order to reach an integer, this might not move
	 * forward all the time.
	 */
	private void updateBankedLoops() {
		synchronized (state) {
			if (state.get() == PlayerState.PAUSED) {
				// already updated, and this time is irrelevant anyway
				return;
			}
			if (state.get() != PlayerState.PLAYING) {
				// stopped, so no loops running
				numBankedLoops = -1;
				bankedLoopsTimeMillis = -1;
				return;

			}
			if (bankedLoopsTimeMillis < 0) {
				throw new IllegalStateException("mNumBankedLoopsTimeMillis negative: " + bankedLoopsTimeMillis);
			} else if (numBankedLoops < 0) {
				throw new IllegalStateException("mNumBankedLoops negative: " + numBankedLoops);
			}
			if (mediaPlayer == null) {
				throw new IllegalStateException("both players null");
			}

			// Measures time since the banked mark, which sits at the start of the current loop, so
			// subtracting currentPos leaves the whole loops finished since then. Example:
			// loopDuration 10000, mark 2000 ms ago on the previous loop start, position 1000 gives
			// round((21000-1000)/10000) = 2 more loops.
			long elapsedMillis = SystemClock.uptimeMillis() - bankedLoopsTimeMillis;
			// Clamped to loopDuration so a loop that runs past its nominal length (the overlap) is
			// not counted as extra time.
			long currentPos = Math.min(mediaPlayer.getCurrentPosition(), loopDuration);
			// TODO: there's an exploit here where if we get called at exactly the first half of a loop, the value goes back to zero while seeming to go forward. Could get worse if we fire twice in quick succession.
			int newBankedLoops = Math.round(((elapsedMillis - currentPos) * 1f / loopDuration));
			numBankedLoops += newBankedLoops;
			// next rounds up if it is sufficiently through the next loop
			if (numBankedLoops >= numLoops && numLoops > 0) {
				Log.w(TAG, "numBankedLoops too high: " + numBankedLoops + " (>= " + numLoops + ")");
				// While PLAYING the last loop is still sounding, so the count is capped one below
				// numLoops; only onCompletion banks the full count.
				numBankedLoops = numLoops - 1;
			}
			// Moves the mark back to the start of the current loop, so the next call measures
			// whole loops from a loop boundary again.
			bankedLoopsTimeMillis = SystemClock.uptimeMillis() - currentPos;
		}
	}

	public SingleChantPlayer(PlayerConfigurer configurer, int loopDuration, Context context) {
		this.context = context;
		this.configurer = configurer;
		this.loopDuration = loopDuration;
	}

	private MediaPlayer createPlayer() {
		MediaPlayer mp = new MediaPlayer();
		try {
			configurer.configure(mp);
			mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (state) {
						if (state.get() != PlayerState.PLAYING) {
							Log.i(TAG, "Already moved on from PLAYING state");
							return;
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (numLoops < 0 || numBankedLoops < numLoops - 1)) {
							Log.d(TAG, "ignoring setOnCompletionListener because this is probably NuPlayer being rather eager. numBankedLoops: " + numBankedLoops);
							return;
						}

						// Completion is final here: the bank is set to the full count, the player
						// is dropped and STOPPED is announced to waiting threads such as the timer
						// thread.
						numBankedLoops = numLoops;
						bankedLoopsTimeMillis = SystemClock.uptimeMillis();
						Log.i(TAG, "Getting ready for Aum Shanti");
						mediaPlayer.release();
						mediaPlayer = null;
						state.set(PlayerState.STOPPED);
						state.notifyAll();
						if (completionListener != null) {
							completionListener.onFinished();
						}
					}
				}
			});
		} catch (IOException e) {
			mp.release();
			throw new IllegalStateException(e);
		}
		return mp;
	}

	public void prepare() throws IOException {
		synchronized (state) {
			if (state.get() != PlayerState.STOPPED) {
				Log.i(TAG, "Ignoring prepare() because in state: " + state.get());
				return;
			}
			Log.d(TAG, "Preparing media player");
			// we can only do it once:
			if (mediaPlayer == null) {
				// The player is kept after a prepare, so a second call after stop() must create a
				// new one because stop() released the old one.
				mediaPlayer = createPlayer();
			}
			Log.d(TAG, "chant prepare()");
			mediaPlayer.prepare();
			state.set(PlayerState.PREPARED);
			// Run while PREPARED, this sets the bank and mark to -1, so getPosition() returns -1
			// until start.
			updateBankedLoops();
			state.notifyAll();
		}
	}

	/** Plays the given number of times. Must be at least 1. Less than zero means loop forever. */
	public void start(int numLoops) throws IOException {
		if (numLoops == 0) {
			throw new IllegalArgumentException("numLoops zero");
		}
		synchronized (state) {
			if (state.get() != PlayerState.PREPARED) {
				if (state.get() != PlayerState.STOPPED) {
					Log.w(TAG, "Not starting because neither STOPPED nor PREPARED: " + state.get());
					return;
				} else {
					Log.d(TAG, "Preparing because not yet PREPARED");
					prepare();
				}
			}
			Log.d(TAG, "start()");
			this.numLoops = numLoops;
			// Only a fixed count needs the timer thread to switch looping off; with a negative
			// count the player loops until stopped. A timer thread still waiting times this run too.
			if (this.numLoops > 0 && (timerThread == null || !timerThread.isAlive())) {
				timerThread = createTimerThread();
				timerThread.start();
			}
			// The bank and mark are reset before the state becomes PLAYING, because
			// updateBankedLoops() throws if either is negative while PLAYING.
			numBankedLoops = 0;
			bankedLoopsTimeMillis = SystemClock.uptimeMillis();

			// Always true here as numLoops is never zero; the timer thread turns looping off
			// during the final loop.
			mediaPlayer.setLooping(this.numLoops < 0 || this.numLoops > 0);

			mediaPlayer.start();
			state.set(PlayerState.PLAYING);
			state.notifyAll();
		}

	}

	public void stop() {
		synchronized (state) {
			if (state.get() != PlayerState.RELEASED) {
				Log.d(TAG, "Stopping media player");
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				state.set(PlayerState.STOPPED);
				// Called after the state leaves PLAYING, so the bank and mark become -1.
				updateBankedLoops();
				state.notifyAll();
			}
		}
	}

	public void release() {
		synchronized (state) {
			if (state.get() == PlayerState.RELEASED) {
				Log.i(TAG, "already released");
				return;
			}
			Log.d(TAG, "Releasing media players");
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			state.set(PlayerState.RELEASED);
			updateBankedLoops();
			state.notifyAll();
		}
	}

	/**
	 * Thread that waits until the final loop is playing, then turns looping off so that the chant
	 * ends after it.
	 *
	 * @return The thread, not yet started.
	 */
	private Thread createTimerThread() {
		return new Thread("timerThread") {
			@Override
			public void run() {
				// This first check runs without the lock; each branch below checks the state again
				// while holding it.
				while (state.get() != PlayerState.RELEASED) {
					synchronized (state) {
						if (numLoops < 0) {
							Log.i(TAG, "finishing timer thread because not timing");
							return;
						}
						Log.d(TAG, "Waiting for new PLAYING state...");
						// Waits to be notified by start, stop, release or completion; an interrupt
						// only triggers a recheck.
						while (state.get() != PlayerState.PLAYING) {
							try {
								state.wait();
							} catch (InterruptedException e) {
								// ignored
							}
							if (state.get() == PlayerState.RELEASED) {
								return;
							} else if (numLoops < 0) {
								Log.i(TAG, "finishing timer thread because not timing");
								return;
							}
							Log.d(TAG, "...stopped waiting for new PLAYING state");
							if (state.get() != PlayerState.PLAYING) {
								Log.i(TAG, "Already moved on from playing chant: " + state.get());
							}
						}
						updateBankedLoops();
						if (numBankedLoops < numLoops - 1) {
							// We are not about to turn off looping, so there's no audio gap to worry about.
							// This means loopDuration isn't so interesting; we just need to stop looping
							// sometime before the actual end. But we can't be too precise as periods of other
							// activity may temporarily interrupt us.
							//
							// So, we now work out when will be mid-way through the final loop, and wait
							// until then.
							int currentPos = Math.min(mediaPlayer.getCurrentPosition(), loopDuration);
							// Time left until every loop is done. Example: 3 loops of 10000, 0
							// banked, position 4000 gives 26000.
							long timeRemaining = (numLoops - numBankedLoops) * loopDuration - currentPos;
							Log.i(TAG, "Waiting for mid-way through final track: " + timeRemaining);
							// we aim to wake up a bit before the target time so that even if we are visibly
							// awoken early, our timer will be awoken as our awareness hits the midpoint.
							// TODO: assumes 1st loop is nearly complete   we should consider where we are in this one and then add an extra half duration
							long targetTime = currentPos < loopDuration / 2 ?
									timeRemaining - loopDuration / 3 :
									timeRemaining - loopDuration * 2 / 3;
							try {
								// Waits with the lock released, so start, stop and completion can
								// run and cut the wait short via notifyAll.
								state.wait(targetTime);
							} catch (InterruptedException e) {
								// trust that the interruptor has a good cause and don't do more harm
							}
							if (numLoops < 0) {
								Log.i(TAG, "finishing timer thread because not timing");
								return;
							}
							updateBankedLoops();
							if (state.get() == PlayerState.RELEASED) {
								Log.d(TAG, "Already moved on to RELEASED state");
								return;
							} else if (state.get() != PlayerState.PLAYING && state.get() != PlayerState.PAUSED) {
								continue;
							}
							if (state.get() != PlayerState.PLAYING) {
								// paused, so go back to waiting for the next PLAYING
								continue;
							}
						}

						// Zero means the final loop is now playing, so looping must be turned off
						// so it ends after this pass.
						int numBankedLoopsLeft = numLoops - numBankedLoops - 1;
						if (numBankedLoopsLeft > 0) {
							// If we're not at the last chant (i.e. we've got at least 2 loops left), it means we'll turn on looping again, and we can stop considering it.
							Log.d(TAG, "More loops to go: " + numBankedLoopsLeft);

						} else {
							Log.i(TAG, "Finishing last loop currentPos: " + mediaPlayer.getCurrentPosition());
							mediaPlayer.setLooping(false);
							while (true) {
								// Blocks until onCompletion sets STOPPED, or stop or release
								// change the state, so looping is not switched again. A new run
								// turns looping on again, and this thread goes on to time it.
								if (state.get() != PlayerState.PLAYING || numBankedLoops > numLoops - 1 || mediaPlayer.isLooping()) {
									break;
								}
								try {
									Log.i(TAG, "Waiting for chant to finish...");
									state.wait();
								} catch (InterruptedException e) {
									// ignored
								}
								Log.i(TAG, "...finished waiting for chant to finish: " + state.get());
							}
						}
					}
				}
			}
		};
	}
}
