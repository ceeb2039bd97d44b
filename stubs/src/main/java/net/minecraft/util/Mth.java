// Stand-in for Minecraft's Mth: the math helpers the project and the stand-in call.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	/** A position hash used to seed positional randoms. */
	public static long m_14130_(int x, int y, int z) {
		long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
		l = l * l * 42317861L + l * 11L;
		return l >> 16;
	}

	public static long m_184643_(long value) { return value * value; }

	public static double m_14008_(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	/** Maps value from [fromMin, fromMax] to [toMin, toMax], clamped to the target range. */
	public static double m_144851_(double value, double fromMin, double fromMax, double toMin, double toMax) {
		return lerp(m_14008_((value - fromMin) / (fromMax - fromMin), 0.0, 1.0), toMin, toMax);
	}

	/** Maps value from [fromMin, fromMax] to [toMin, toMax] without clamping. */
	public static double m_144914_(double value, double fromMin, double fromMax, double toMin, double toMax) {
		return lerp((value - fromMin) / (fromMax - fromMin), toMin, toMax);
	}

	public static double lerp2(double dx, double dy, double x0y0, double x1y0, double x0y1, double x1y1) {
		return lerp(dy, lerp(dx, x0y0, x1y0), lerp(dx, x0y1, x1y1));
	}
}
