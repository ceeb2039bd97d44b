// Stand-in for Minecraft's WorldGenRegion: the square of chunks one generation step may touch.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public class WorldGenRegion implements LevelAccessor {
	private final ServerLevel level;
	private final List<ChunkAccess> cache;
	private final int size;
	private final ChunkPos first;

	/**
	 * status and writeRadiusCutoff are ignored; the game's region uses the cutoff to refuse writes
	 * to chunks too far from the centre.
	 */
	public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus status, int writeRadiusCutoff) {
		this.level = level;
		this.cache = cache;
		this.size = (int) Math.round(Math.sqrt(cache.size()));
		this.first = cache.get(0).m_7697_();
	}

	public ChunkPos getCenter() { return cache.get(cache.size() / 2).m_7697_(); }

	public long getSeed() { return level.getSeed(); }

	@Override
	public ChunkAccess m_6325_(int chunkX, int chunkZ) {
		int i = chunkX - first.f_45578_, j = chunkZ - first.f_45579_;
		if (i < 0 || j < 0 || i >= size || j >= size) {
			throw new IllegalStateException("Chunk [" + chunkX + ", " + chunkZ + "] is outside the region around " + getCenter());
		}
		return cache.get(j * size + i);
	}

	@Override
	public BlockState m_8055_(BlockPos pos) {
		return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos);
	}

	@Override
	public int m_141937_() { return level.m_141937_(); }

	@Override
	public int m_141928_() { return level.m_141928_(); }
}
