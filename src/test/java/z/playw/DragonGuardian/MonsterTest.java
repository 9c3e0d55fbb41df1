package z.playw.DragonGuardian;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The hero against the monsters of the level scripts: melee, being hit and held, dying, and kills. */
public class MonsterTest {

	@Test
	public void meleeComboHitsAMonsterAndTheComboCounts() {
		Rig.level(0);
		Dragon m = Rig.monster(-1, 200);
		assertNotNull(m);
		// 500 HP keeps the monster alive until the combo reaches 2.
		m.setHp(500);
		Dragon2 hero = Rig.hero();
		for (int s = 0; s < 200 && hero.getCombo() < 2; s++) {
			// stand just left of the monster: bodies apart, the strike box reaching it
			hero.setPosX(m.getPosX() - 16);
			hero.setPosY(m.getPosY());
			// Fire is tapped only while the hero is in variant 0.
			if (hero.getVariant() == 0) {
				Rig.tap('\2');
			}
			Rig.step(1);
		}
		assertTrue("HP fell: " + m.getHp(), m.getHp() < 500);
		assertEquals(2, hero.getCombo());
		assertEquals(2, Dragon2.getMaxCombo());
	}

	@Test
	public void grabberOfLevel2LetsTheHeroGoAndWalksOn() {
		Rig.level(2);
		Dragon m = Rig.monster(7, 200);
		assertNotNull(m);
		// the hero idles below it, as in play
		for (int s = 0; s < 600 && m.getVariant() != 17; s++) {
			Rig.step(1);
		}
		// Variant 17 follows the hold and release.
		assertEquals("held and let go", 17, m.getVariant());
		Rig.step(5);
		// Painting the scene after the release must not throw.
		Rig.game.paint(Image.createImage(360, 560).getGraphics());
		assertTrue(m.getAlive());
	}

	@Test
	public void stonePairOfLevel0TakesOneSideInTwoLanes() {
		Rig.level(0);
		Dragon first = Rig.monster(5, 300);
		Dragon second = Rig.monster(6, 0);
		assertNotNull(first);
		assertNotNull(second);
		for (int round = 0; round < 20; round++) {
			if (round > 0) {
				// placed again as the script places a pair: the second steered from the first
				first.setVariantAndTime((byte) 4, Rig.now());
				second.setVariantAndTime((byte) 4, Rig.now());
				// The second monster takes its place from Targeter.target.
				Targeter.target = first;
			}
			Rig.step(1);
			// Exactly one coordinate is shared: same x or same y, never both and never neither.
			assertEquals("placed", 0, second.getVariant());
			// the top row shares y, the right edge shares x; the lanes differ
			assertTrue("round " + round + ": " + first.getPosX() + "," + first.getPosY() + " and "
					+ second.getPosX() + "," + second.getPosY(),
					(first.getPosX() == second.getPosX()) != (first.getPosY() == second.getPosY()));
		}
	}

	@Test
	public void monstersHitTheHeroAndItsDeathEndsTheLevel() {
		Rig.level(0);
		Dragon2 hero = Rig.hero();
		int hp = hero.getHp();
		// Pages dialogs so the script keeps sending monsters.
		for (int s = 0; s < 600 && hero.getHp() == hp; s++) {
			if (Game.scene().isDialogOpen()) {
				Rig.tap('\2');
			}
			Rig.step(1);
		}
		assertTrue("HP fell", hero.getHp() < hp);
		// One HP left, so the next hit kills the hero.
		hero.setHp(1);
		for (int s = 0; s < 2000 && Rig.screen() == 2; s++) {
			Rig.step(1);
		}
		assertEquals("died", 0, hero.getHp());
		assertEquals("end screen", 8, Rig.screen());
		// A defeat leaves mode 1 and level 0.
		assertEquals("no boss stage after a defeat", 1, Game.mode);
		assertEquals(0, Game.currentLevel);
	}

	@Test
	public void deadMonsterGivesItsRewardParticlesAndPickup() {
		Rig.level(0);
		// counter 1 of level 0 drops a power-up (flag 1); its table reward is 3
		Dragon m = Rig.monster(1, 200);
		assertNotNull(m);
		// Waits until the monster has come in to x 300 or less, at most 100 steps.
		for (int s = 0; s < 100 && m.getPosX() > 300; s++) {
			Rig.step(1);
		}
		int hits = Dragon2.getHits();
		int expToNext = Dragon2.getExpToNext();
		// A hit equal to its whole HP kills it.
		m.onHit(m.getHp(), 1, m.getFrameRect(Rig.now(), 0), Rig.now());
		for (int s = 0; s < 100 && m.getVariant() != 7; s++) {
			Rig.step(1);
		}
		assertEquals("dying", 7, m.getVariant());
		assertTrue(Dragon2.getHits() > hits);
		// expToNext drops by at least the table reward of 3.
		assertTrue(Dragon2.getExpToNext() <= expToNext - 3);
		boolean reward = false;
		for (int i = 0; i < BattleScene.drops.length; i++) {
			Actor d = BattleScene.drops[i];
			// The reward particle is an Effect carrying the reward, 3, as its HP.
			reward |= d instanceof Effect && d.getAlive() && d.getHp() == 3;
		}
		assertTrue("reward particle", reward);
		boolean powerUp = false;
		for (int i = 0; i < BattleScene.actors.length; i++) {
			Actor a = BattleScene.actors[i];
			// The power-up is a live DragonUnit of counter 0 within 16 pixels of the dead monster.
			powerUp |= a instanceof DragonUnit && a.getAlive() && a.getCounter() == 0
					&& Math.abs(a.getPosX() - m.getPosX()) < 16 && Math.abs(a.getPosY() - m.getPosY()) < 16;
		}
		assertTrue("power-up dropped where it died", powerUp);
	}
}
