/*
 * Checks FixedMath's degree-based trigonometry, which gives 65536 for 1.0, in every quadrant,
 * along with its atan2, integer square root and randomInt bounds.
 */
package z.playw.DragonGuardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** The fixed-point trigonometry (1.0 = 65536), atan2, sqrt and randomInt. */
public class FixedMathTest {

	@Test
	public void sinFoldsEachQuadrantWithItsSign() {
		// 150, 210 and 330 give sin 30's magnitude with their quadrant's sign; -30 and 390 give
		// the same as 330 and 30.
		assertEquals(32767, FixedMath.sin(30));
		assertEquals(32767, FixedMath.sin(150));
		assertEquals(-32767, FixedMath.sin(210));
		assertEquals(-32767, FixedMath.sin(330));
		assertEquals(-65536, FixedMath.sin(270));
		assertEquals(-32767, FixedMath.sin(-30));
		assertEquals(32767, FixedMath.sin(390));
	}

	@Test
	public void cosFoldsEachQuadrantWithItsSign() {
		assertEquals(32768, FixedMath.cos(60));
		assertEquals(-32768, FixedMath.cos(120));
		assertEquals(-32768, FixedMath.cos(240));
		assertEquals(32768, FixedMath.cos(300));
		assertEquals(-65536, FixedMath.cos(180));
		assertEquals(32768, FixedMath.cos(-60));
	}

	@Test
	public void tanFoldsEachQuadrantAndGivesMinusOneNear90() {
		// 37837 / 65536 is about 0.577; at 89 and 271 tan gives -1 instead of a large value.
		assertEquals(37837, FixedMath.tan(30));
		assertEquals(-37837, FixedMath.tan(150));
		assertEquals(37837, FixedMath.tan(210));
		assertEquals(-37837, FixedMath.tan(330));
		assertEquals(-1, FixedMath.tan(89));
		assertEquals(-1, FixedMath.tan(271));
	}

	@Test
	public void atan2GivesTheAngleOfEachQuadrantAndAxis() {
		// 100/173 is tan 30 (y grows downwards on screen, so 330 is up and to the right)
		assertEquals(30, FixedMath.atan2(100, 173));
		assertEquals(150, FixedMath.atan2(100, -173));
		assertEquals(210, FixedMath.atan2(-100, -173));
		assertEquals(330, FixedMath.atan2(-100, 173));
		// Equal sides give 45, and 1000 against 1 gives 89; with x 0 the sign of y picks 90 or
		// 270.
		assertEquals(45, FixedMath.atan2(7, 7));
		assertEquals(89, FixedMath.atan2(1000, 1));
		assertEquals(90, FixedMath.atan2(5, 0));
		assertEquals(270, FixedMath.atan2(-5, 0));
		assertEquals(180, FixedMath.atan2(0, -5));
	}

	@Test
	public void sqrtIsTheIntegerRoot() {
		// Roots round down (99 gives 9); 0xFFFFFFFF exceeds int, hence the long argument, and
		// gives 65535.
		assertEquals(0, FixedMath.sqrt(0));
		assertEquals(1, FixedMath.sqrt(3));
		assertEquals(10, FixedMath.sqrt(100));
		assertEquals(9, FixedMath.sqrt(99));
		assertEquals(46340, FixedMath.sqrt(2147395600L));
		assertEquals(65535, FixedMath.sqrt(0xFFFFFFFFL));
	}

	@Test
	public void randomIntStaysWithinItsBoundsAndReachesBoth() throws Exception {
		// The private rnd field is replaced with seed 14 so the 500 draws repeat; every value in
		// -3..3 must come up.
		Field rnd = FixedMath.class.getDeclaredField("rnd");
		rnd.setAccessible(true);
		rnd.set(null, new Random(14));
		boolean[] seen = new boolean[7];
		for (int i = 0; i < 500; i++) {
			int v = FixedMath.randomInt(-3, 3);
			assertTrue("out of -3..3: " + v, v >= -3 && v <= 3);
			seen[v + 3] = true;
		}
		for (int i = 0; i < seen.length; i++) {
			assertTrue("never drew " + (i - 3), seen[i]);
		}
		assertEquals(4, FixedMath.randomInt(4, 4));
	}
}
