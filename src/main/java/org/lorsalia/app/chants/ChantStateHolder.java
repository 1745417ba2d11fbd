package org.lorsalia.app.chants;

/**
 * Holds the loaded chant and whether it is playing.
 */
public class ChantStateHolder {
	public Chant chant;
	public boolean playing = false;

	void clearPlaying() {
		this.playing = false;
	}

	void setChant(Chant chant) {
		this.chant = chant;
		// Setting a chant also clears the playing flag.
		clearPlaying();
	}
}
