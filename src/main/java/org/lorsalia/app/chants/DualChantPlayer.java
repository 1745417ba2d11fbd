package org.lorsalia.app.chants;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DualChantPlayer extends ChantPlayer {
	private static final String TAG = "f";

	@SuppressWarnings("FieldCanBeLocal")

	private final int loopDuration;
	private final PlayerConfigurer configurer;
	private final Context context;


	/**
	 * Only the current player; nextMediaPlayer is chained to it with setNextMediaPlayer so the
	 * next loop starts without a gap.
	 */
	protected MediaPlayer mediaPlayer = null;

	/** Number of loops played before the current one. */
	protected int numBankedLoops;
	/** The uptime when {@code numBankedLoops} was updated to its current value. */
	protected long bankedLoopsTimeMillis;
	/** The number of loops that were requested to play. Cannot be zero. Negatives means loop forever. */
	public int numLoops;

	protected final AtomicReference<PlayerState> state = new AtomicReference<>(PlayerState.STOPPED);


	protected MediaPlayer nextMediaPlayer = null;


	@Override
	public int getDuration() {
		return numLoops < 0 ? -1 : numLoops * loopDuration;
	}

	@Override
	public boolean isPlaying() {
		synchronized (state) {
			PlayerState s = state.get();
			return s == PlayerState.PLAYING || s == PlayerState.PAUSED;
		}
	}

	/**
	 * Milliseconds since the start.
	 *
	 * @return -1 if not even playing.
	 */
	@Override
	public int getPosition() {
		synchronized (state) {
			updateBankedLoops();
			if (numBankedLoops < 0) {
				return -1;
			}
			int currentLoopPos = 0;
			if ((numLoops <= 0 || numBankedLoops < numLoops) && mediaPlayer != null) {
				// not already finished looping, so add in current position:
				currentLoopPos += mediaPlayer.getCurrentPosition();
			}
			return numBankedLoops * loopDuration + currentLoopPos;
		}
	}

	@Override
	public int getNumLoops() {
		return numLoops;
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

			long elapsedMillis = SystemClock.uptimeMillis() - bankedLoopsTimeMillis;
			// Clamped so a loop slightly longer than loopDuration does not count as extra time.
			long currentPos = Math.min(mediaPlayer.getCurrentPosition(), loopDuration);
			// TODO: there's an exploit here where if we get called at exactly the first half of a loop, the value goes back to zero while seeming to go forward. Could get worse if we fire twice in quick succession.
			int newBankedLoops = Math.round(((elapsedMillis - currentPos) * 1f / loopDuration));
			numBankedLoops += newBankedLoops;
			// next rounds up if it is sufficiently through the next loop
			if (numBankedLoops >= numLoops && numLoops > 0) {
				Log.w(TAG, "numBankedLoops too high: " + numBankedLoops + " (>= " + numLoops + ")");
				// The last loop is still sounding while PLAYING, so the bank stays at most
				// numLoops - 1.
				numBankedLoops = numLoops - 1;
			}
			bankedLoopsTimeMillis = SystemClock.uptimeMillis() - currentPos;
		}
	}


	public DualChantPlayer(PlayerConfigurer configurer, int loopDuration, Context context) {
		this.context = context;
		this.configurer = configurer;
		this.loopDuration = loopDuration;
	}

	protected MediaPlayer createPlayer() {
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
						}
						// Each completion ends one loop, so the bank advances by exactly one and
						// the mark restarts at the new loop.
						numBankedLoops++;
						bankedLoopsTimeMillis = SystemClock.uptimeMillis();
						// Only the current player's completion moves the chain on; any other
						// player's completion is ignored.
						if (mp == mediaPlayer) {
							mediaPlayer.release();
							mediaPlayer = null;
							if (nextMediaPlayer != null) {
								mediaPlayer = nextMediaPlayer;
								// A further follow-up player is only needed if at least one more
								// loop remains after the one now starting.
								if (numLoops < 0 || numBankedLoops < numLoops - 1) {
									Log.d(TAG, "Creating other player. mNumBankedLoops: " + numBankedLoops);
									try {
										nextMediaPlayer = createPlayer();
										nextMediaPlayer.prepare();
										// If preparing the follow-up fails it is logged and freed;
										// the chain then ends after the current loop.
										mediaPlayer.setNextMediaPlayer(nextMediaPlayer);
									} catch (IOException e) {
										e.printStackTrace();
										nextMediaPlayer.release();
										nextMediaPlayer = null;
									}
								} else {
									Log.d(TAG, "Not creating other player, because just finished penultimate loop");
									// the last loop needs no follow-up player
									nextMediaPlayer = null;
								}

							} else {
								// done whole list
								state.set(PlayerState.STOPPED);
								state.notifyAll();
								if (completionListener != null) {
									completionListener.onFinished();
								}
							}
						} else {
							Log.w(TAG, "mp not same as mChantMediaPlayer");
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

	/**
	 * The effort of setDataSource and prepare() is handled here. We have to wait for prepared so that media
	 * play can be started and stopped a bunch of times quickly (e.g. a few times per second) once we're
	 * getting close to the end. We let the media players get into PREPARED state at first, then, if the
	 * length requested will not involve a switch to the second one, we leave it there.
	 */
	public void prepare() throws IOException {
		synchronized (state) {
			if (state.get() != PlayerState.STOPPED) {
				Log.i(TAG, "Ignoring prepare() because in state: " + state.get());
				return;
			}
			Log.d(TAG, "Preparing media player");
			// we can only do it once:
			if (mediaPlayer == null) {
				mediaPlayer = createPlayer();
				// Two players are prepared up front so the first hand-over is already chained
				// before start.
				nextMediaPlayer = createPlayer();
				nextMediaPlayer.prepare();
				mediaPlayer.setNextMediaPlayer(nextMediaPlayer);
			}
			Log.d(TAG, "chant prepare()");
			mediaPlayer.prepare();
			state.set(PlayerState.PREPARED);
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
			// With a single loop no hand-over is wanted, so the chained player is unlinked and freed.
			if (numLoops == 1 && nextMediaPlayer != null) {
				mediaPlayer.setNextMediaPlayer(null);
				nextMediaPlayer.release();
				nextMediaPlayer = null;
			}
			Log.d(TAG, "start()");
			this.numLoops = numLoops;

			numBankedLoops = 0;
			bankedLoopsTimeMillis = SystemClock.uptimeMillis();



			// Looping is always off here; repeats come from chaining a new player per loop, not
			// from replaying one player.
			mediaPlayer.setLooping(false);

			mediaPlayer.start();
			state.set(PlayerState.PLAYING);
			state.notifyAll();
		}

	}

	@Override
	public void stop() {
		synchronized (state) {
			if (state.get() != PlayerState.RELEASED) {
				Log.d(TAG, "Stopping media player");
				// Frees both the current player and the chained one, so a later prepare() builds
				// a new pair.
				releasePlayers();
				state.set(PlayerState.STOPPED);
				updateBankedLoops();
				state.notifyAll();
			}
		}
	}

	private void releasePlayers() {
		Log.d(TAG, "Releasing media players");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (nextMediaPlayer != null) {
			nextMediaPlayer.release();
			nextMediaPlayer = null;
		}
	}

	public void release() {
		synchronized (state) {
			if (state.get() == PlayerState.RELEASED) {
				Log.i(TAG, "already released");
				return;
			}
			releasePlayers();
			state.set(PlayerState.RELEASED);
			updateBankedLoops();
			state.notifyAll();
		}
	}




}
