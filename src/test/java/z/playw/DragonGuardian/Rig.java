package z.playw.DragonGuardian;

import java.lang.reflect.Field;
import java.util.Random;

/** Test helper: plays the game headless through Game's own level flow and key queue. */
final class Rig {
	static Game game;

	/** Starts level n the way Game does, with a seeded random source and a fresh hero. */
	static void level(int n) {
		Headless.start();
		try {
			// Seed 7 gives every level start the same random sequence.
			Field rnd = FixedMath.class.getDeclaredField("rnd");
			rnd.setAccessible(true);
			rnd.set(null, new Random(7));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		game = Game.getInstance();
		// Earlier tests leave statics behind: the running flag, queued keys, an open dialog, the
		// special and the stored hero level.
		Game.running = false;
		Game.keyInput.clear();
		game.dialog = null;
		Dragon2.specialKind = 0;
		Dragon2.getData()[8] = 0;
		game.startLevel(n);
	}

	static void step(int n) {
		for (int i = 0; i < n; i++) {
			game.step();
		}
	}

	/** A key press and its release, delivered by the next step. */
	static void tap(char c) {
		Game.keyInput.push(c, 0);
		Game.keyInput.push(c, 1);
	}

	static Dragon2 hero() {
		return Game.scene().getPlayer();
	}

	static int screen() {
		try {
			Field f = Game.class.getDeclaredField("screen");
			f.setAccessible(true);
			// The screen is a byte field, read back boxed as Byte.
			return ((Byte) f.get(game)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Steps, paging any story dialog, until a live monster of this counter (-1: any) is in the
	 * field; null if none comes.
	 */
	static Dragon monster(int counter, int maxSteps) {
		// The field is checked before each step, so maxSteps 0 only looks; otherwise at most
		// maxSteps steps run.
		for (int s = 0;; s++) {
			for (int i = 0; i < BattleScene.actors.length; i++) {
				Actor a = BattleScene.actors[i];
				if (a instanceof Dragon && a.getAlive() && (counter < 0 || a.getCounter() == counter)) {
					return (Dragon) a;
				}
			}
			if (s == maxSteps) {
				return null;
			}
			if (Game.scene().isDialogOpen()) {
				tap('\2');
			}
			game.step();
		}
	}

	static long now() {
		// Game time minus the game's offset, the time actors are given.
		return Game.currentTime - game.timeOffset;
	}
}
