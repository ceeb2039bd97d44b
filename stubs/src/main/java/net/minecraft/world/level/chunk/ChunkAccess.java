// Stand-in for Minecraft's ChunkAccess: a chunk's sections, heightmaps, biomes, structure starts and status.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
	private final ChunkPos pos;
	private final int minY, height;
	private final LevelChunkSection[] sections;
	private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
	private final List<StructureStart> starts = Collections.synchronizedList(new ArrayList<>());
	private final List<BlockPos> postProcessing = new ArrayList<>();
	private final Holder<Biome>[] biomes;
	private NoiseChunk noiseChunk;

	@SuppressWarnings("unchecked")
	protected ChunkAccess(ChunkPos pos, int minY, int height) {
		this.pos = pos;
		this.minY = minY;
		this.height = height;
		this.sections = new LevelChunkSection[height >> 4];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new LevelChunkSection();
		}
		this.biomes = new Holder[16 * (height >> 2)];
	}

	public ChunkPos m_7697_() { return pos; }

	public int m_141937_() { return minY; }

	public int m_151558_() { return minY + height; }

	public int m_151560_() { return minY >> 4; }

	public int m_151559_() { return sections.length; }

	public int m_151564_(int y) { return (y >> 4) - m_151560_(); }

	public LevelChunkSection m_183278_(int index) { return sections[index]; }

	public LevelChunkSection[] getSections() { return sections; }

	public abstract ChunkStatus m_6415_();

	public BlockState m_8055_(BlockPos pos) {
		int y = pos.m_123342_();
		if (y < minY || y >= m_151558_()) {
			return Blocks.f_50626_.m_49966_();
		}
		return sections[m_151564_(y)].m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
	}

	/** Sets a block and raises the heightmaps the chunk has; returns the previous state. */
	public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
		int y = pos.m_123342_();
		if (y < minY || y >= m_151558_()) {
			return Blocks.f_50626_.m_49966_();
		}
		int x = pos.m_123341_() & 15, z = pos.m_123343_() & 15;
		// Every chunk takes this path here. In the game, ChunkAccess leaves setting a block
		// abstract, and ProtoChunk returns at once when air is set into an all-air section,
		// skipping the heightmaps.
		BlockState previous = sections[m_151564_(y)].m_62991_(x, y & 15, z, state, false);
		for (Heightmap.Types type : m_6415_().m_62500_()) {
			m_6005_(type).m_64249_(x, y, z, state);
		}
		return previous;
	}

	public synchronized Heightmap m_6005_(Heightmap.Types type) {
		return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
	}

	public synchronized boolean m_187658_(Heightmap.Types type) { return heightmaps.containsKey(type); }

	public void m_8113_(BlockPos pos) { postProcessing.add(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())); }

	public synchronized NoiseChunk m_223012_(Function<ChunkAccess, NoiseChunk> factory) {
		if (noiseChunk == null) {
			noiseChunk = factory.apply(this);
		}
		return noiseChunk;
	}

	public List<StructureStart> getStarts() { return starts; }

	/**
	 * Appends every start, so two starts for one structure are both kept; the game's chunk keys
	 * its starts by structure, so a second start replaces the first.
	 */
	public void addStart(StructureStart start) { starts.add(start); }

	/** Fills the chunk's biomes, one per 4x4x4 cell, from the source at the sampler's climate. */
	public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
		int qx0 = pos.m_45604_() >> 2, qz0 = pos.m_45605_() >> 2, qy0 = minY >> 2;
		for (int i = 0; i < biomes.length; i++) {
			biomes[i] = source.getNoiseBiome(qx0 + (i & 3), qy0 + (i >> 4), qz0 + (i >> 2 & 3), sampler);
		}
	}

	/** The biome of a cell, by world quart coordinates clamped into this chunk. */
	public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
		int y = Math.max(0, Math.min((height >> 2) - 1, qy - (minY >> 2)));
		return biomes[y << 4 | (qz & 3) << 2 | qx & 3];
	}
}
