package z.playw.DragonGuardian;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;
import z.playw.engine.resource.ImageBank;

/** The rules the game rests on: collision, bounded moves, key masks, pickup waves, pool slots. */
public class RulesTest {

	@Before
	public void level() {
		// Every test starts from a fresh level 2 with seed 7.
		Rig.level(2);
	}

	/** An actor at (x, y) showing the hero's sheet: box 0 is (-8, -16) 16x16, box 3 (-12, -20) 24x24. */
	private static Actor body(PackedSprite sheet, int x, int y) {
		// An Effect is used only as a plain actor that shows the given sheet.
		Actor a = new Effect();
		a.setRenderer(sheet);
		a.setPosX(x);
		a.setPosY(y);
		return a;
	}

	private static void assertBox(int x, int y, int w, int h, Frame f) {
		assertEquals("x", x, f.x);
		assertEquals("y", y, f.y);
		assertEquals("width", w, f.width);
		assertEquals("height", h, f.height);
	}

	@Test
	public void collisionNeedsRealOverlapAndTheOverlapBoxIsTheCommonPart() {
		PackedSprite hero = Game.scene().heroBody;
		// box 3 of a spans x 10..34, y 80..104; box 0 of b spans x 25..41, y 84..100
		Actor a = body(hero, 22, 100);
		// a's box 3 and b's box 0 overlap on x 25..34 and y 84..100, 9 by 16.
		Actor b = body(hero, 33, 100);
		assertTrue(a.checkOverlap(0, b, 3, 0));
		// The overlap box is the common part, not either box.
		assertBox(25, 84, 9, 16, a.overlapRect(0, b, 3, 0));
		// the other way round: box 0 of b (25..41) against box 0 of a (14..30)
		assertBox(25, 84, 5, 16, b.overlapRect(0, a, 0, 0));
		// edges that only touch do not collide
		b.setPosX(42);
		// At x 42, b's box 0 starts at 34, exactly where a's box 3 ends, so they only touch.
		assertFalse(a.checkOverlap(0, b, 3, 0));
		b.setPosX(41);
		// At x 41 it starts at 33, one pixel inside.
		assertTrue(a.checkOverlap(0, b, 3, 0));
		b.setPosY(120); // box 0 from y 104
		// At y 120 b's box 0 starts at 104, where a's box 3 ends.
		assertFalse(a.checkOverlap(0, b, 3, 0));
	}

	@Test
	public void overlapBoxOfBoxesWithEqualLeftEdgesIsTheNarrowerOne() {
		// kuang1's box 0 is (8, 56) 96x16: placed at (84, 28) it spans x 92..188, y 84..100
		Actor wide = body(new PackedSprite(ImageBank.getInstance().load("kuang1.aej"), 0, false), 84, 28);
		Actor a = body(Game.scene().heroBody, 100, 100); // box 0: x 92..108, y 84..100
		assertTrue(a.checkOverlap(0, wide, 0, 0));
		// Both left edges are at 92; the result takes the hero's 16 width, not kuang1's 96.
		assertBox(92, 84, 16, 16, a.overlapRect(0, wide, 0, 0));
	}

	@Test
	public void boundedMoveKeepsItsHeadingAndStopsAtTheFieldsEdges() {
		Dragon2 a = Rig.hero(); // box 0: 16x16 above its position
		long t = Rig.now();
		a.setPosX(100);
		a.setPosY(100);
		// speed 6 towards (+10, +30): y at full speed, x scaled to 2
		assertFalse(a.moveWithinBounds(110, 130, 6, 0, 0, false, t, false));
		// Speed 6 goes to the longer axis, y; x moves 10 * 6 / 30 = 2.
		assertEquals(102, a.getPosX());
		assertEquals(106, a.getPosY());
		// a target off the left edge is pulled onto x = 8 along the same line: (-180, 390) from
		// (180, 300) becomes (8, 343), so a step of 100 in x takes 25 in y
		a.setPosX(180);
		a.setPosY(300);
		assertFalse(a.moveWithinBounds(-180, 390, 100, 0, 0, false, t, true));
		// The line from (180, 300) to (-180, 390) falls 1 in y for every 4 in x, so 100 left is 25
		// down.
		assertEquals(80, a.getPosX());
		assertEquals(325, a.getPosY());
		assertFalse(a.moveWithinBounds(-180, 390, 100, 0, 0, false, t, true));
		assertEquals(8, a.getPosX());
		assertEquals(343, a.getPosY());
		// True once it stands on the clamped target; x stays at 8, half the 16-wide box.
		assertTrue("arrived at the edge", a.moveWithinBounds(-180, 390, 100, 0, 0, false, t, true));
		assertEquals(8, a.getPosX());
		// below the bottom and above the top bar
		a.setPosX(180);
		assertTrue(a.moveWithinBounds(180, 900, 1000, 0, 0, false, t, true));
		// Clamped to the field bottom, 560.
		assertEquals(560, a.getPosY());
		a.moveWithinBounds(180, 0, 1000, 0, 0, false, t, true);
		// Clamped to the top bar, 38, plus the 16-pixel box height.
		assertEquals(38 + 16, a.getPosY());
		// without bounds it leaves the field
		a.moveWithinBounds(-180, 0, 1000, 0, 0, false, t, false);
		// Without bounds the move reaches the raw target.
		assertEquals(-180, a.getPosX());
	}

	@Test
	public void keyMasksGiveTheLastHeldKey() {
		BattleScene scene = Game.scene();
		BattleScene.KeyPressed('\3');
		// Masks: left 0x100, up 0x40, diagonal up-left 0x20, fire 0x200.
		assertEquals(0x100, BattleScene.lastKeyCode);
		BattleScene.KeyPressed('\5');
		assertEquals(0x40, BattleScene.lastKeyCode);
		scene.KeyReleased('\5');
		// Releasing the newest key falls back to the one still held.
		assertEquals("back to the left key still held", 0x100, BattleScene.lastKeyCode);
		assertEquals(0x40, BattleScene.keyState);
		BattleScene.KeyPressed('1');
		assertEquals("diagonal up-left", 0x20, BattleScene.lastKeyCode);
		scene.KeyReleased('1');
		assertEquals(0x100, BattleScene.lastKeyCode);
		BattleScene.KeyPressed('5');
		assertEquals("5 is fire", 0x200, BattleScene.lastKeyCode);
		// '\2' and '5' share the fire mask, so releasing '\2' lets go of the '5' press.
		scene.KeyReleased('\2');
		assertEquals(0x200, BattleScene.keyState);
		assertEquals(0x100, BattleScene.lastKeyCode);
		scene.KeyReleased('4');
		// '4' shares the left mask with '\3'; with nothing held the code is -1.
		assertEquals("4 is left: nothing held", -1, BattleScene.lastKeyCode);
	}

	@Test
	public void pickupWavesFollowTheirSpawnTable() throws Exception {
		DragonUnit u = new DragonUnit();
		Field f = DragonUnit.class.getDeclaredField("slots");
		f.setAccessible(true);
		int[] slots = (int[]) f.get(u);
		f = DragonUnit.class.getDeclaredField("spawnTable");
		f.setAccessible(true);
		int[][][] table = (int[][][]) f.get(u);
		for (int wave = 0; wave < 8; wave++) {
			boolean[] picked = new boolean[4];
			for (int n = 0; n < 300; n++) {
				u.spawnWave(wave);
				// slots[8] holds the group chosen for this wave.
				int[] g = table[wave][slots[8]];
				picked[slots[8]] = true;
				int count = 0;
				for (int i = 0; i < 8; i++) {
					// Slots 0..7 hold a value or -1 when empty.
					if (slots[i] != -1) {
						count++;
						assertTrue("value " + slots[i], slots[i] >= g[3] && slots[i] <= g[4]);
					}
				}
				// The count of filled slots stays within the group's bounds g[1]..g[2], each value
				// within g[3]..g[4].
				assertTrue("count " + count, count >= g[1] && count <= g[2]);
			}
			for (int k = 0; k < 4; k++) {
				// In 300 draws a group is picked exactly when its first entry is positive.
				assertEquals("wave " + wave + " group " + k, table[wave][k][0] > 0, picked[k]);
			}
		}
	}

	@Test
	public void obtainActorReusesOnlyEmptySlotsAndDeadPickups() {
		Actor[] pool = BattleScene.actors;
		Actor hero = Rig.hero();
		try {
			// A four-slot pool replaces the real one and is put back in finally, so other tests
			// keep theirs.
			BattleScene.actors = new Actor[4];
			BattleScene.actors[0] = hero;
			// A dead Dragon is skipped; only a dead DragonUnit may be reused.
			BattleScene.actors[1] = new Dragon(); // a dead monster is not a pickup
			DragonUnit dead = new DragonUnit();
			BattleScene.actors[2] = dead;
			DragonUnit live = new DragonUnit();
			live.setAlive(true);
			BattleScene.actors[3] = live;
			// The dead pickup in slot 2 is handed back.
			assertSame(dead, Actor.obtainActor());
			dead.setAlive(true);
			// With every slot live or not a pickup, there is nothing to give.
			assertNull("full", Actor.obtainActor());
			BattleScene.actors[2] = null;
			// An empty slot gets a new DragonUnit, stored in that slot.
			Actor made = Actor.obtainActor();
			assertTrue(made instanceof DragonUnit);
			assertSame(made, BattleScene.actors[2]);
		} finally {
			BattleScene.actors = pool;
		}
	}
}
