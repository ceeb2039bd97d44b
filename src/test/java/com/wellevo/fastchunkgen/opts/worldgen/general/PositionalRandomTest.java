/*
 * Checks that a positional random factory made from a legacy source seeded 42 hands out
 * single-threaded sources seeded with the position's or name's hash XORed with that source's seed.
 * Each source is compared with one built directly from that XOR by drawing eight values from both.
 */
package com.wellevo.fastchunkgen.opts.worldgen.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;

import org.junit.jupiter.api.Test;

class PositionalRandomTest {
	@Test
	void positionalRandomsAreSingleThreadedAndSeededByXor() {
		// The factory and the seed come from two separate sources with the same seed 42, so
		// reading the seed leaves the factory's source as it was.
		PositionalRandomFactory factory = new LegacyRandomSource(42).m_188582_();
		long seed = new LegacyRandomSource(42).m_188505_();

		assertSameDraws(new SingleThreadedRandomSource(Mth.m_14130_(3, -7, 11) ^ seed), factory.m_213715_(3, -7, 11));
		// a negative name hash is sign-extended before the XOR
		assertSameDraws(new SingleThreadedRandomSource((long) "polygenelubricants".hashCode() ^ seed),
				factory.m_214111_("polygenelubricants"));
	}

	private static void assertSameDraws(RandomSource expected, RandomSource actual) {
		// The class is checked before the draws, since equal draws alone would not show the source
		// is single-threaded.
		assertInstanceOf(SingleThreadedRandomSource.class, actual);
		for (int i = 0; i < 8; i++) {
			assertEquals(expected.m_188505_(), actual.m_188505_());
		}
	}
}
