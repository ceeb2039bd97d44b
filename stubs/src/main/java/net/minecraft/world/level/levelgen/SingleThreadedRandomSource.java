// Stand-in for Minecraft's SingleThreadedRandomSource: the same 48-bit generator, unsynchronized.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class SingleThreadedRandomSource extends BitRandomSource {
	private long seed;

	public SingleThreadedRandomSource(long seed) {
		m_188584_(seed);
	}

	@Override
	public void m_188584_(long seed) {
		this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
	}

	@Override
	protected int next(int bits) {
		seed = seed * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
		return (int) (seed >> 48 - bits);
	}

	@Override
	public RandomSource m_213769_() { return new SingleThreadedRandomSource(m_188505_()); }

	@Override
	public PositionalRandomFactory m_188582_() { return new LegacyRandomSource.LegacyPositionalRandomFactory(m_188505_()); }
}
