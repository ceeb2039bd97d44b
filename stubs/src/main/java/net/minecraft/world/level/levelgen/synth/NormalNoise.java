// Stand-in for Minecraft's NormalNoise: a small deterministic smooth noise (two octaves of value
// noise on an integer lattice, each lattice value from a seeded hash), bounded by maxValue().
package net.minecraft.world.level.levelgen.synth;

public record NormalNoise(long seed) {
	public double m_75380_(double x, double y, double z) {
		return octave(x, y, z, seed) * 0.75 + octave(x * 2.0, y * 2.0, z * 2.0, seed * 31 + 17) * 0.25;
	}

	/**
	 * The game's maxValue is worked out from its two octave sets and value factor, while here it
	 * is fixed at 1.
	 */
	public double maxValue() { return 1.0; }

	private static double octave(double x, double y, double z, long seed) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
		double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
		double v = 0;
		for (int i = 0; i < 8; i++) {
			int dx = i & 1, dy = i >> 1 & 1, dz = i >> 2 & 1;
			double w = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
			v += w * lattice(x0 + dx, y0 + dy, z0 + dz, seed);
		}
		return v;
	}

	private static double smooth(double t) { return t * t * (3 - 2 * t); }

	/** A value in [-1, 1] for a lattice point. */
	private static double lattice(int x, int y, int z, long seed) {
		long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
		h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
		h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		return (h >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
	}
}
