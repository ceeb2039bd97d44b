package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.SurfaceWrites;

import java.util.EnumSet;

import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Implements {@link SurfaceWrites.FastChunk} for {@link ProtoChunk}.
 * <p>
 * The height bounds are read once and cached. {@link #fcg$heightmapsAfter} caches the
 * heightmap set per status, but only once every heightmap is present -- a "null"
 * answer is not cached, so it is re-checked on the next call.
 */
@Mixin(ProtoChunk.class)
public abstract class MixinProtoChunk implements SurfaceWrites.FastChunk {
	/**
	 * False until the first bounds query; the three bounds below hold no real values before it
	 * turns true.
	 */
	@Unique
	private boolean fcg$heightsCached;
	@Unique
	private int fcg$minY, fcg$maxY, fcg$minSection;

	/**
	 * The flag is set last, so if any of the three reads throws, nothing counts as cached and the
	 * next query reads again.
	 */
	@Unique
	private void fcg$cacheHeights() {
		ProtoChunk self = (ProtoChunk) (Object) this;
		this.fcg$minY = self.m_141937_();
		this.fcg$maxY = self.m_151558_();
		this.fcg$minSection = self.m_151560_();
		this.fcg$heightsCached = true;
	}

	@Override
	public int fcg$minY() {
		if (!this.fcg$heightsCached) this.fcg$cacheHeights();
		return this.fcg$minY;
	}

	@Override
	public int fcg$maxY() {
		if (!this.fcg$heightsCached) this.fcg$cacheHeights();
		return this.fcg$maxY;
	}

	@Override
	public int fcg$minSection() {
		if (!this.fcg$heightsCached) this.fcg$cacheHeights();
		return this.fcg$minSection;
	}

	/**
	 * Status whose complete heightmap set is cached; null until a first full scan succeeds, and
	 * replaced when a different status is asked for.
	 */
	@Unique private ChunkStatus fcg$heightmapStatus;
	@Unique private Heightmap[] fcg$heightmaps;

	@Override
	public Heightmap[] fcg$heightmapsAfter(ChunkStatus status) {
		// only a complete set is cached; a missing heightmap returns null uncached,
		// so the scan runs again until every heightmap exists
		if (this.fcg$heightmapStatus == status) return this.fcg$heightmaps;
		ProtoChunk self = (ProtoChunk) (Object) this;
		EnumSet<Heightmap.Types> types = status.m_62500_();
		// One slot per heightmap type the status needs, filled in the set's iteration order.
		Heightmap[] maps = new Heightmap[types.size()];
		int i = 0;
		for (Heightmap.Types type : types) {
			if (!self.m_187658_(type)) return null;
			maps[i++] = self.m_6005_(type);
		}
		// Stored only after every slot is filled, so a partly filled array is never returned from
		// the cache.
		this.fcg$heightmaps = maps;
		this.fcg$heightmapStatus = status;
		return maps;
	}
}
