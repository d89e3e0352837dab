/*
 * Checks MathUtil's integer sin and cos, which take whole degrees and return values scaled by 256.
 * The tests cover exact values on the axes and at 30-degree points, agreement with the library
 * sine to within one unit, and the phase and symmetry relations between them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
	@Test
	public void sinAndCosHitTheAxesInEveryQuadrantForAnyAngle() {
		// Negative angles and angles past 360 check that any angle wraps into range.
		int[] angles = { 0, 90, 180, 270, 360, -90, -180, 450, 720 };
		int[] sin = { 0, 256, 0, -256, 0, -256, 0, 256, 0 };
		int[] cos = { 256, 0, -256, 0, 256, 0, -256, 0, 256 };
		for (int i = 0; i < angles.length; i++) {
			assertEquals("sin " + angles[i], sin[i], MathUtil.sin(angles[i]));
			assertEquals("cos " + angles[i], cos[i], MathUtil.cos(angles[i]));
		}
		assertEquals(128, MathUtil.sin(30));
		assertEquals(128, MathUtil.sin(150));
		assertEquals(-128, MathUtil.sin(210));
		assertEquals(-128, MathUtil.sin(330));
		assertEquals(-128, MathUtil.cos(120));
	}

	@Test
	public void sinFollowsTheSineCurveWithinOneStep() {
		for (int a = -360; a <= 720; a++) {
			long exact = Math.round(256 * Math.sin(Math.toRadians(a)));
			assertTrue("sin " + a, Math.abs(MathUtil.sin(a) - exact) <= 1);
			// cos(a) must equal sin(a+90) exactly, and sin must mirror about 90 and change sign
			// over a half turn.
			assertEquals("cos " + a, MathUtil.sin(a + 90), MathUtil.cos(a));
			assertEquals("mirror " + a, MathUtil.sin(180 - a), MathUtil.sin(a));
			assertEquals("half turn " + a, -MathUtil.sin(a), MathUtil.sin(a + 180));
		}
	}
}
