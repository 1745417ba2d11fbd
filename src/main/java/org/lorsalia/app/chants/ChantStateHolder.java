package org.lorsalia.app.chants;

/**
 * Holds a player state and whether it has changed.
 */
public class ChantStateHolder {
	public Chant state;
	public boolean changed = false;

	void clearChanged() {
		this.changed = false;
	}

	void setState(Chant state) {
		this.state = state;
		// Setting a state also clears the changed flag.
		clearChanged();
	}
}
