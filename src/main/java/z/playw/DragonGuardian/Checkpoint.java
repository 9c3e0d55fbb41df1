package z.playw.DragonGuardian;

/**
 * The hero's health and energy carried from the stage before a boss into the boss fight, and the
 * end of a level whose hero is gone.
 */
public final class Checkpoint {
	public int health;
	public int energy;

	/** The dead hero has left the screen: the level ends in defeat, on the end screen. */
	public void end() {
		// Only mode 5 is switched to 1 here; any other mode is kept.
		if (Game.mode == 5) {
			Game.mode = 1;
		}
		Game.scene().setResetPending(true);
	}
}
