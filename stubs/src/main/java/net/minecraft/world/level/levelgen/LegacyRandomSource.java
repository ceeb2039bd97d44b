// Stand-in for Minecraft's LegacyRandomSource: a thread-safe 48-bit linear congruential random.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Concurrent calls here quietly retry through updateAndGet, unlike Minecraft, which throws when
 * another thread changes the seed during a call.
 */
public class LegacyRandomSource extends BitRandomSource {
	private final AtomicLong seed = new AtomicLong();

	public LegacyRandomSource(long seed) {
		m_188584_(seed);
	}

	@Override
	public void m_188584_(long seed) {
		this.seed.set((seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
	}

	@Override
	protected int next(int bits) {
		long next = seed.updateAndGet(s -> s * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL);
		return (int) (next >> 48 - bits);
	}

	@Override
	public RandomSource m_213769_() { return new LegacyRandomSource(m_188505_()); }

	@Override
	public PositionalRandomFactory m_188582_() { return new LegacyPositionalRandomFactory(m_188505_()); }

	/** Positional randoms seeded from this factory's seed and the position or name. */
	public static class LegacyPositionalRandomFactory implements PositionalRandomFactory {
		private final long f_188586_;

		public LegacyPositionalRandomFactory(long seed) {
			this.f_188586_ = seed;
		}

		@Override
		public RandomSource m_213715_(int x, int y, int z) {
			return new LegacyRandomSource(Mth.m_14130_(x, y, z) ^ f_188586_);
		}

		@Override
		public RandomSource m_214111_(String name) {
			return new LegacyRandomSource(name.hashCode() ^ f_188586_);
		}
	}
}
