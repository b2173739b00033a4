// 12-bit fixed point trigonometry: 4096 is 1.0, angles in degrees * 4096 or radians * 4096 (pi = 12868)
public class FixedMath {
	private static final int DEG90 = 368640;
	private static final int DEG180 = 737280;
	/**
	 * Whole-degree sines, rounded, with SINE[90] being 4096.
	 */
	private static final int[] SINE = new int[91];

	static {
		for (int i = 0; i <= 90; i++) {
			SINE[i] = (int) (Math.sin(Math.toRadians(i)) * 4096 + 0.5);
		}
	}

	// a in degrees * 4096
	public static int sine(int a) {
		// Folds to 0..180 degrees with a sign, then mirrors above 90: 100 degrees reads 80, 270
		// reads 90 negated.
		a %= 2 * DEG180;
		if (a < 0) a += 2 * DEG180;
		int sign = 1;
		if (a >= DEG180) {
			a -= DEG180;
			sign = -1;
		}
		if (a > DEG90) a = DEG180 - a;
		int i = a >> 12;
		int value = SINE[i];
		// Linear step over the low 12 bits; skipped when they are 0, so at exactly 90 degrees
		// SINE[91] is never read.
		if ((a & 4095) > 0) value += (SINE[i + 1] - value) * (a & 4095) >> 12;
		return sign * value;
	}

	public static int cosine(int a) {
		return sine(a + DEG90);
	}

	// a in radians * 4096
	public static int sin(int a) {
		return sine(toDegrees(a));
	}

	public static int cos(int a) {
		return cosine(toDegrees(a));
	}

	// tangent: degrees * 4096 in, slope * 4096 out
	public static int tangent(int a) {
		return (sine(a) << 12) / cosine(a);
	}

	// arctangent: slope * 4096 in, radians * 4096 out
	public static int atan(int s) {
		int lo = -DEG90, hi = DEG90;
		while (hi - lo > 1) {
			int mid = (lo + hi) >> 1;
			// Finds the largest angle whose sine / cosine is at most s, compared cross-multiplied
			// in long; cosine is positive inside 90 degrees either way, so the inequality keeps
			// its direction.
			if (((long) sine(mid) << 12) <= (long) s * cosine(mid)) lo = mid; else hi = mid;
		}
		return toRadians(lo);
	}

	// arcsine: -4096 to 4096 in, radians * 4096 out
	public static int asin(int x) {
		// hi starts one past 90 degrees so lo can reach 90 itself when x is 4096.
		int lo = -DEG90, hi = DEG90 + 1;
		while (hi - lo > 1) {
			int mid = (lo + hi) >> 1;
			if (sine(mid) <= x) lo = mid; else hi = mid;
		}
		return toRadians(lo);
	}

	private static int toDegrees(int a) {
		// 12868 is pi times 4096, rounded.
		return (int) ((long) a * DEG180 / 12868);
	}

	private static int toRadians(int a) {
		return (int) ((long) a * 12868 / DEG180);
	}
}
