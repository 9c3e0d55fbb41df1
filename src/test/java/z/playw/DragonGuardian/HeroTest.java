/*
 * Plays the hero through Rig: a key pushed into Game.keyInput takes effect on the following steps,
 * and the asserts read positions, variants and Dragon2's static counters.
 */
package z.playw.DragonGuardian;

import static org.junit.Assert.*;

import org.junit.Test;

import game.playw.sprite.Frame;

/** The hero: moving, firing, the special and levelling up, played through Game's keys and steps. */
public class HeroTest {

	/** Holds key c for n steps, then lets it go. */
	private static void hold(char c, int n) {
		Game.keyInput.push(c, 0);
		Rig.step(n);
		Game.keyInput.push(c, 1);
		Rig.step(1);
	}

	@Test
	public void directionKeysMoveTheHeroUpToTheEdgesOfTheField() {
		Rig.level(2);
		Dragon2 hero = Rig.hero();
		Frame box = hero.getFrameRect(Rig.now(), 0);
		int x0 = hero.getPosX();
		// One held step moves 7 pixels left; held long enough, the hero stops with half its box
		// width inside x 0, at y 38 plus its box height below the top bar, and at y 560.
		hold('\3', 1);
		assertEquals("one step left", x0 - 7, hero.getPosX());
		hold('\3', 40);
		assertEquals("stopped at the left edge", box.width >> 1, hero.getPosX());
		hold('\5', 70);
		assertEquals("stopped below the top bar", 38 + box.height, hero.getPosY());
		hold('\6', 80);
		assertEquals("stopped at the bottom", 560, hero.getPosY());
	}

	@Test
	public void heroFiresByItselfAndAPowerUpRaisesTheFireMode() {
		Rig.level(2);
		assertEquals(0, Dragon2.getMode());
		assertTrue("a mode-0 shot", shotSeen(0));
		// A pickup from the actor pool is placed on the hero so the next step collects it.
		DragonUnit pickup = (DragonUnit) Actor.obtainActor();
		pickup.tick(Rig.now(), 0);
		pickup.setPosX(Rig.hero().getPosX());
		pickup.setPosY(Rig.hero().getPosY());
		Rig.step(1);
		assertFalse("picked up", pickup.getAlive());
		assertEquals(1, Dragon2.getMode());
		assertTrue("a mode-1 shot", shotSeen(1));
	}

	/** Steps until a live hero bullet of this counter is in BattleScene.effects (at most 60 steps). */
	private static boolean shotSeen(int counter) {
		for (int s = 0; s < 60; s++) {
			Rig.step(1);
			for (int i = 0; i < BattleScene.effects.length; i++) {
				Actor e = BattleScene.effects[i];
				// A hero shot is a live Dragon3 of kind 0 whose counter equals the fire mode.
				if (e instanceof Dragon3 && e.getAlive() && e.getKind() == 0 && e.getCounter() == counter) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void specialSpendsEnergyAndHitsTheMonsters() {
		Rig.level(0);
		Dragon m = Rig.monster(1, 200);
		assertNotNull(m);
		int hp = m.getHp();
		Dragon2 hero = Rig.hero();
		assertEquals(100, hero.getEnergy());
		// Key 0 starts special 0 (variant 2) for 30 of the 100 energy; stepping until the variant
		// is 0 again lets it reach the monster.
		Game.keyInput.push('0', 0);
		Rig.step(1);
		Game.keyInput.push('0', 1);
		assertEquals("special 0 started", 2, hero.getVariant());
		assertEquals(100 - 30, hero.getEnergy());
		for (int s = 0; s < 400 && hero.getVariant() == 2; s++) {
			Rig.step(1);
		}
		assertEquals("special over", 0, hero.getVariant());
		assertTrue("monster hit: " + m.getHp() + " of " + hp, m.getHp() < hp);
	}

	@Test
	public void heroLevelsUpAfterEnoughHits() {
		Rig.level(2);
		Dragon2 hero = Rig.hero();
		int maxHp = hero.getMaxHp();
		// One point short keeps hero level 0; the last point raises it, enters variant 8 and adds
		// 10 to max HP.
		hero.registerHit(Dragon2.getExpToNext() - 1);
		Rig.step(1);
		assertEquals("one short", 0, Dragon2.getHeroLevel());
		hero.registerHit(1);
		Rig.step(1);
		assertEquals(1, Dragon2.getHeroLevel());
		assertEquals("level-up state", 8, hero.getVariant());
		assertEquals(maxHp + 10, hero.getMaxHp());
	}
}
