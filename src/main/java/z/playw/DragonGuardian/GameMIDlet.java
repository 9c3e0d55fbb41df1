package z.playw.DragonGuardian;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Shows the Game and runs its loop on a thread of its own while the MIDlet is active. */
public final class GameMIDlet extends MIDlet {
	private Thread loop;

	protected void startApp() {
		Game game = Game.getInstance();
		Display.getDisplay(this).setCurrent(game);
		Game.running = true;
		// running is set first, so a loop thread still alive after pauseApp carries on and no
		// second thread starts.
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(game);
			loop.start();
		}
	}

	protected void pauseApp() {
		Game.running = false;
	}

	protected void destroyApp(boolean unconditional) {
		Game.running = false;
	}
}
