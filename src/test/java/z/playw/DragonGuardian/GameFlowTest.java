/*
 * Drives the whole game headless. One test starts the MIDlet and lets its loop thread load level
 * 0; the others start levels through Rig, step the game by hand and feed keys through
 * Game.keyInput. All tests share Game's singleton and static state, so each first sets up the
 * level it needs. Any story dialog the script opens is paged with key 2.
 */
package z.playw.DragonGuardian;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.engine.resource.ImageBank;

/** The game's flow: start, the level script, the boss stage, pause, and the end of a level. */
public class GameFlowTest {

	@BeforeClass
	public static void device() {
		Headless.start();
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test(timeout = 20000)
	public void midletShowsTheGameWhoseLoopLoadsAndDrawsLevel0() throws Exception {
		// The scene is cleared and the level pinned to 0 so the MIDlet's loop starts from level 0;
		// Rig.game is set so Rig.screen reads this instance.
		Game game = Game.getInstance();
		game.releaseScene();
		game.resetScene();
		Game.currentLevel = 0;
		Rig.game = game;
		GameMIDlet midlet = new GameMIDlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		try {
			// the display shows it through its event thread, the loop loads level 0 on its own
			while (Display.getDisplay(midlet).getCurrent() != game || Rig.screen() != 2) {
				Thread.sleep(10);
			}
		} finally {
			// Pausing the MIDlet should end its loop thread, which is found by reflection and
			// joined so the test's own steps do not run beside it.
			MIDletBridge.getMIDletAccess(midlet).pauseApp();
			Field loop = GameMIDlet.class.getDeclaredField("loop");
			loop.setAccessible(true);
			((Thread) loop.get(midlet)).join();
		}
		assertEquals(0, Game.currentLevel);
		assertNotNull(Game.scene().getPlayer());
		Rig.step(12); // past the opening curtain
		Image img = Image.createImage(360, 560);
		game.paint(img.getGraphics());
		assertEquals("the background", pixel(ImageBank.loadImage("map00.png"), 0, 0), pixel(img, 4, 300));
	}

	@Test
	public void levelScriptSpawnsItsMonstersAndOpensAStoryThatPagesWithFire() {
		Rig.level(0);
		// At most 40 steps wait for the script's story; 40 more with it open spawn nothing.
		for (int s = 0; s < 40 && !Game.scene().isDialogOpen(); s++) {
			Rig.step(1);
		}
		assertTrue("story opened", Game.scene().isDialogOpen());
		Rig.step(40);
		assertNull("the script waits for the story", Rig.monster(-1, 0));
		// One fire press turns a page of the three-line story; at most ten more presses must close
		// it.
		Rig.tap('\2');
		Rig.step(1);
		assertTrue("three lines: one page on", Game.scene().isDialogOpen());
		for (int s = 0; s < 10 && Game.scene().isDialogOpen(); s++) {
			Rig.tap('\2');
			Rig.step(1);
		}
		assertFalse("paged to its end", Game.scene().isDialogOpen());
		int[] counters = { 0, 1, 13, 19 };
		for (int i = 0; i < counters.length; i++) {
			assertNotNull("monster " + counters[i], Rig.monster(counters[i], 200));
		}
	}

	@Test(timeout = 30000)
	public void levelEndsIntoTheBossStageCarryingTheHerosHpAndEnergy() {
		Rig.level(0);
		// HP and energy are set below 100 so that their carry-over to the boss stage is visible.
		assertEquals("level 1 is a boss stage", 5, Game.mode);
		Rig.hero().setHp(90);
		Rig.hero().setEnergy(40);
		Dragon2 before = null;
		// Up to 3000 steps until level 0 ends, paging any dialog; before keeps the last hero seen
		// in level 0.
		for (int s = 0; s < 3000 && Game.currentLevel == 0; s++) {
			before = Rig.hero();
			if (Game.scene().isDialogOpen()) {
				Rig.tap('\2');
			}
			Rig.step(1);
		}
		assertEquals(1, Game.currentLevel);
		assertEquals(6, Game.mode);
		assertEquals(2, Rig.screen());
		Dragon2 after = Rig.hero();
		// The boss stage builds a new hero that starts with the old one's HP and energy.
		assertNotSame(before, after);
		assertTrue(before.getHp() < 100 && before.getEnergy() < 100);
		assertEquals(before.getHp(), after.getHp());
		assertEquals(before.getEnergy(), after.getEnergy());
	}

	@Test
	public void pillarBossOfLevel6ComesBackWhileTheHeroIdles() {
		Rig.level(6);
		// away counts consecutive steps the boss spends at x 360 or beyond and resets on its
		// return; 300 in a row fails the test.
		Dragon boss = Rig.monster(45, 20);
		assertNotNull(boss);
		int away = 0;
		for (int s = 0; s < 1200; s++) {
			Rig.step(1);
			away = boss.getPosX() >= 360 ? away + 1 : 0;
			assertTrue("off the field for " + away + " steps", away < 300);
		}
	}

	/** Presses the right soft key in battle and answers the pause dialog with key answer. */
	private static void pauseAndAnswer(final char answer) throws InterruptedException {
		// A second thread waits up to 5 s for the pause dialog and pushes the answer; with
		// Game.running true, the single step below must handle both the opening and the answer.
		final boolean[] opened = new boolean[1];
		Thread player = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 5000;
				try {
					while (Rig.game.dialog == null && System.currentTimeMillis() < end) {
						Thread.sleep(2);
					}
				} catch (InterruptedException e) {
					return;
				}
				opened[0] = Rig.game.dialog != null;
				Game.keyInput.push(answer, 0);
			}
		};
		player.start();
		Game.running = true;
		try {
			Game.keyInput.push('\1', 0);
			Rig.step(1);
		} finally {
			Game.running = false;
		}
		player.join();
		assertTrue("pause dialog opened", opened[0]);
		assertNull("and closed", Rig.game.dialog);
	}

	@Test(timeout = 10000)
	public void pauseResumesWithTheLeftSoftKeyAndLeavesWithTheRightOne() throws Exception {
		Rig.level(2);
		pauseAndAnswer('\0');
		// Two steps after resuming add 100 to Game.currentTime, 50 ms per step.
		long t = Game.currentTime;
		Rig.step(2);
		assertEquals("resumed", 2, Rig.screen());
		assertEquals(t + 100, Game.currentTime);
		assertTrue(Rig.hero().getAlive());
		pauseAndAnswer('\1');
		Rig.step(1);
		assertEquals("left the level", 8, Rig.screen());
		assertEquals(1, Game.mode);
	}

	@Test
	public void endOfLevelShowsTheResultsAndFireStartsTheNextWithAnOpenSpecial() {
		Rig.level(4);
		// One level's worth of hits, then 40 steps before setResetPending ends the level on the
		// next step.
		Rig.hero().registerHit(Dragon2.getExpToNext());
		Rig.step(40);
		assertEquals("hero level 2", 1, Dragon2.getHeroLevel());
		Game.scene().setResetPending(true);
		Rig.step(1);
		assertEquals(8, Rig.screen());
		// 41 steps of 50 ms were played; data slot 8 holds the stored hero level.
		assertEquals("time played", 41 * 50, Dragon2.getTotalTime());
		assertEquals("hero level stored", 1, Dragon2.getData()[8]);
		Image img = Image.createImage(360, 560);
		Rig.game.paint(img.getGraphics());
		boolean title = false;
		// The results screen counts as drawn when some pixel of row 50 is yellow.
		for (int x = 0; x < 360; x++) {
			title |= pixel(img, x, 50) == 0xFFFF00;
		}
		assertTrue("results drawn", title);
		// Key 6 twice moves the choice down to special 3, which is locked, so fire is refused; key
		// 5 moves up one, and fire then starts level 5 with specialKind 1.
		Rig.tap('\6');
		Rig.tap('\6');
		Rig.tap('\2');
		Rig.step(1);
		assertEquals("special 3 is locked", 8, Rig.screen());
		Rig.tap('\5');
		Rig.tap('\2');
		Rig.step(1);
		assertEquals(2, Rig.screen());
		assertEquals(5, Game.currentLevel);
		assertEquals(1, Dragon2.specialKind);
		assertNotNull("special 2's sheets", Game.scene().skills);
		assertEquals("the hero keeps its level", 1, Dragon2.getHeroLevel());
	}
}
