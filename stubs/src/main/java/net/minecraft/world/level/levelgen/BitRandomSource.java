// Stand-in for Minecraft's BitRandomSource: every draw built from next(bits), as java.util.Random does.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public abstract class BitRandomSource implements RandomSource {
	protected abstract int next(int bits);

	@Override
	public int m_188502_() { return next(32); }

	@Override
	public int m_188503_(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("Bound must be positive");
		}
		if ((bound & bound - 1) == 0) {
			return (int) ((long) bound * next(31) >> 31);
		}
		int bits, value;
		do {
			bits = next(31);
			value = bits % bound;
		} while (bits - value + (bound - 1) < 0);
		return value;
	}

	@Override
	public long m_188505_() { return ((long) next(32) << 32) + next(32); }

	@Override
	public boolean m_188499_() { return next(1) != 0; }

	@Override
	public float m_188501_() { return next(24) * 0x1.0p-24F; }

	@Override
	public double m_188500_() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

	@Override
	public double m_188583_() {
		// Uses Box–Muller on two doubles per call, where Minecraft's random sources use the
		// Marsaglia polar method and keep a spare value, so the draws differ.
		double a = m_188500_(), b = m_188500_();
		return Math.sqrt(-2 * Math.log(Math.max(a, 1e-300))) * Math.cos(2 * Math.PI * b);
	}
}
