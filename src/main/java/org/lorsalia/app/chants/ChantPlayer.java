package org.lorsalia.app.chants;

import android.media.MediaPlayer;

import java.io.IOException;

public abstract class ChantPlayer {

	/**
	 * Called on each new player before prepare(), normally to set its data source; an IOException
	 * is rethrown from createPlayer() as IllegalStateException.
	 */
	public interface PlayerConfigurer {
		void configure(MediaPlayer mp) throws IOException;
	}


	protected CompletionListener completionListener;
	public void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public interface CompletionListener {
		/**
		 * Called when the final loops has played and the player is basically 'reset'.
		 * When this is called it's fine to go to sleep.
		 */
		void onFinished();
	}

	/**
	 * Total length in milliseconds, numLoops times the loop length; -1 when looping forever.
	 */
	public abstract int getDuration();
	public abstract boolean isPlaying();
	/**
	 * Milliseconds since the start.
	 *
	 * @return -1 if not even playing.
	 */
	public abstract int getPosition();

	/** The number of loops that were requested to play. Cannot be zero. Negatives means loop forever. */
	public abstract int getNumLoops();

	/**
	 * The effort of setDataSource and prepare() is handled here. We have to wait for prepared so that media
	 * play can be started and stopped a bunch of times quickly (e.g. a few times per second) once we're
	 * getting close to the end. We let the media players get into PREPARED state at first, then, if the
	 * length requested will not involve a switch to the second one, we leave it there.
	 */
	public abstract void prepare() throws IOException;

	/**
	 * Start playing the chant after it has been prepared.
	 *
	 * @param numLoops Must be at least 1. Less than zero means loop forever.
	 */
	public abstract void start(int numLoops) throws IOException;

	public abstract void stop();
	public abstract void release();

	enum PlayerState {
		/** A preparation has been requested and has occurred. This must be done before a start can be issued. */
		PREPARED,
		/** Most recent player start was successful. */
		PLAYING,
		/**
		 * Nothing sets this state, but every check still treats it as playing.
		 */
		PAUSED, // unsupported, due to complexity
		/** Initial state, or after calling stop(), which results in nothing being lined up in either player. */
		STOPPED,
		/** Leads to the release of all resources. */
		RELEASED
	}

}
