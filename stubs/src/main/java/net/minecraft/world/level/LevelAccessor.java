// Stand-in for Minecraft's LevelAccessor: block and chunk access over a range of sections.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelAccessor {
	int m_141937_();

	int m_141928_();

	ChunkAccess m_6325_(int chunkX, int chunkZ);

	BlockState m_8055_(BlockPos pos);

	default int m_151559_() { return m_141928_() >> 4; }

	default int m_151564_(int y) { return (y >> 4) - (m_141937_() >> 4); }
}
