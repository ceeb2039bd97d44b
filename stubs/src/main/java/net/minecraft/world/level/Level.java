// Stand-in for Minecraft's Level: a world owned by one thread, with its own random.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

public abstract class Level implements LevelAccessor {
	private final Thread f_46423_;
	private final RandomSource random;
	private final String dimension;

	protected Level(String dimension, long seed) {
		this.f_46423_ = Thread.currentThread();
		this.random = new LegacyRandomSource(seed);
		this.dimension = dimension;
	}

	public RandomSource getRandom() {
		return random;
	}

	public String m_46472_() { return dimension; }

	@Override
	public BlockState m_8055_(BlockPos pos) {
		return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos);
	}

	/**
	 * Writes straight to the chunk and returns the old state; the game's setBlockAndUpdate also
	 * notifies neighbours and returns whether anything changed.
	 */
	public BlockState m_46597_(BlockPos pos, BlockState state) {
		ChunkAccess chunk = m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		return chunk.m_6978_(pos, state, false);
	}
}
