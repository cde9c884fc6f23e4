package unnamed;

/**
 * 16.16 fixed-point helpers; angles are 16.16 radians.
 */
final class MathUtil {
	/**
	 * Pi in 16.16: 205887 / 65536 is about 3.14159.
	 */
	private static final int PI = 205887;

	public static final int mul(int a, int b) {
		// The long product avoids overflow: mul(0x20000, 0x30000) = 0x60000, that is 2 x 3 = 6.
		return (int) ((long) a * b >> 16);
	}

	public static final int div(int a, int b) {
		// b must not be 0, or integer division throws ArithmeticException. This applies to scale
		// when hi == lo.
		return (int) (((long) a << 16) / b);
	}

	public static final int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * The fraction (value - lo) / (hi - lo), clamped to 0..65536.
	 */
	public static final int scale(int lo, int hi, int value) {
		// scale(10, 20, 15) gives 32768, one half.
		return clamp(div(value - lo, hi - lo), 0, 65536);
	}

	public static final int sign(int value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	public static final int sin(int angle) {
		return (int) (Math.sin(angle / 65536.0) * 65536.0);
	}

	public static final int cos(int angle) {
		return (int) (Math.cos(angle / 65536.0) * 65536.0);
	}

	/**
	 * The angle of (x, y) in -pi..pi; CLDC has no atan2, so atan is approximated (error below
	 * 0.005 radians).
	 */
	public static final int angle(int y, int x) {
		if (x == 0 && y == 0)
			return 0;
		double ax = Math.abs((double) x);
		double ay = Math.abs((double) y);
		// t stays between 0 and 1, the range the approximation covers.
		double t = Math.min(ax, ay) / Math.max(ax, ay);
		double a = t * (Math.PI / 4 + 0.273 * (1 - t));
		if (ay > ax)
			a = Math.PI / 2 - a;
		if (x < 0)
			a = Math.PI - a;
		if (y < 0)
			a = -a;
		return (int) (a * 65536.0);
	}

	/**
	 * Wraps an angle into -pi..pi.
	 */
	public static final int wrapAngle(int angle) {
		// Each pass moves by one full turn, so a far-off angle takes many passes.
		while (angle > PI)
			angle -= 2 * PI;
		while (angle < -PI)
			angle += 2 * PI;
		return angle;
	}

	public static final int approxDist(int dx, int dy) {
		// Exact apart from truncating to an int; the doubles avoid overflowing the squares.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
