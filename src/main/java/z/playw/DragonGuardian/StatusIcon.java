package z.playw.DragonGuardian;

/** The hero's status: state 1 while stunned, else 0. */
public final class StatusIcon {
	public int state;

	/**
	 * Any int is stored as given.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
