/**
 * Integer trigonometry in degrees, scaled by 256. With y pointing down, a step of angle a is
 * (sin(a), cos(a)): 0 degrees points down, 90 to the right.
 */
public final class MathUtil {
	// sin of 0 to 90 degrees, times 256
	private static final short[] SINE = new short[]{0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256};

	/**
	 * Any angle is accepted: -90 and 270 give -256.
	 */
	public static int sin(int degrees) {
		int a = (degrees % 360 + 360) % 360;
		if (a <= 90)
			return SINE[a];
		if (a <= 180)
			return SINE[180 - a];
		if (a <= 270)
			return -SINE[a - 180];
		return -SINE[360 - a];
	}

	public static int cos(int degrees) {
		return sin(degrees % 360 + 90);
	}

	/**
	 * Floor of the square root; 0 for 0 and below. isqrt(2500) is 50.
	 */
	public static int isqrt(int n) {
		int root = 0;
		int bit = 1 << 30;
		if (n <= 0)
			return 0;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
