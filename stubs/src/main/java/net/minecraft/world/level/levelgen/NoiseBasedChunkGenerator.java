// Stand-in for Minecraft's NoiseBasedChunkGenerator: fills chunks from the noise router, cell by cell,
// and builds their biomes and surface.
package net.minecraft.world.level.levelgen;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Fills chunks, biomes and surface on the calling thread, unlike Minecraft, which runs noise
 * filling and biome creation on an executor and returns futures.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
	private static final BlockState f_64321_ = Blocks.f_50016_.m_49966_();
	private final Holder<NoiseGeneratorSettings> f_64318_;
	private final Aquifer.FluidPicker globalFluidPicker;

	public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
		super(biomeSource);
		this.f_64318_ = settings;
		this.globalFluidPicker = m_247703_(settings.m_203334_());
	}

	/** Lava below y -54 (or the sea level, if lower), the settings' fluid below the sea level. */
	private static Aquifer.FluidPicker m_247703_(NoiseGeneratorSettings settings) {
		Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.f_49991_.m_49966_());
		int seaLevel = settings.f_64444_();
		Aquifer.FluidStatus sea = new Aquifer.FluidStatus(seaLevel, settings.f_64441_());
		return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : sea;
	}

	protected NoiseChunk m_224256_(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState random) {
		return NoiseChunk.forChunk(chunk, random, Beardifier.forStructuresInChunk(structures, chunk.m_7697_()),
				f_64318_.m_203334_(), globalFluidPicker, blender);
	}

	protected BlockState m_198231_(NoiseChunk noiseChunk, int x, int y, int z, BlockState state) {
		return state;
	}

	@Override
	public void createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
		NoiseChunk noiseChunk = chunk.m_223012_(c -> m_224256_(c, structures, blender, random));
		chunk.fillBiomesFromNoise(biomeSource, noiseChunk.cachedClimateSampler(random.router(), f_64318_.m_203334_().spawnTarget()));
	}

	@Override
	public ChunkAccess fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
		NoiseSettings noise = f_64318_.m_203334_().noiseSettings();
		// The cell range comes from the noise settings alone, unlike Minecraft, which clamps it to
		// the chunk's build height and returns early when no cell remains.
		int minCellY = Math.floorDiv(noise.minY(), noise.cellHeight());
		int cellCountY = Math.floorDiv(noise.height(), noise.cellHeight());
		return m_224284_(blender, structures, random, chunk, minCellY, cellCountY);
	}

	private ChunkAccess m_224284_(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
			int minCellY, int cellCountY) {
		NoiseChunk noiseChunk = chunk.m_223012_(c -> m_224256_(c, structures, blender, random));
		Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
		Heightmap worldSurface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
		ChunkPos pos = chunk.m_7697_();
		int minX = pos.m_45604_(), minZ = pos.m_45605_();
		boolean voidTerrain = SharedConstants.m_183707_(pos);
		BlockState defaultBlock = f_64318_.m_203334_().f_64440_();
		Aquifer aquifer = noiseChunk.m_188817_();
		noiseChunk.m_188791_();
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		int cellWidth = noiseChunk.cellWidth(), cellHeight = noiseChunk.cellHeight();
		int cellCount = 16 / cellWidth;
		for (int cellX = 0; cellX < cellCount; cellX++) {
			noiseChunk.m_188749_(cellX);
			for (int cellZ = 0; cellZ < cellCount; cellZ++) {
				for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
					noiseChunk.m_188810_(cellY, cellZ);
					for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
						int y = (minCellY + cellY) * cellHeight + yInCell;
						LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
						noiseChunk.m_209191_(y, (double) yInCell / cellHeight);
						for (int xInCell = 0; xInCell < cellWidth; xInCell++) {
							int x = minX + cellX * cellWidth + xInCell;
							noiseChunk.m_209230_(x, (double) xInCell / cellWidth);
							for (int zInCell = 0; zInCell < cellWidth; zInCell++) {
								int z = minZ + cellZ * cellWidth + zInCell;
								noiseChunk.m_209241_(z, (double) zInCell / cellWidth);
								BlockState state = noiseChunk.m_209247_();
								state = m_198231_(noiseChunk, x, y, z, state == null ? defaultBlock : state);
								if (state != f_64321_ && !voidTerrain) {
									section.m_62991_(x & 15, y & 15, z & 15, state, false);
									oceanFloor.m_64249_(x & 15, y, z & 15, state);
									worldSurface.m_64249_(x & 15, y, z & 15, state);
									if (aquifer.m_142203_() && !state.m_60819_().m_76178_()) {
										chunk.m_8113_(mutable.m_122178_(x, y, z));
									}
								}
							}
						}
					}
				}
			}
			noiseChunk.m_188804_();
		}
		noiseChunk.m_209248_();
		return chunk;
	}

	@Override
	public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
		if (SharedConstants.m_183707_(chunk.m_7697_())) {
			return;
		}
		NoiseGeneratorSettings settings = f_64318_.m_203334_();
		WorldGenerationContext context = new WorldGenerationContext(settings.noiseSettings().minY(), settings.noiseSettings().height());
		NoiseChunk noiseChunk = chunk.m_223012_(c -> m_224256_(c, structures, Blender.m_190153_(), random));
		// The biome manager here is built over the raw region seed and no biome registry is
		// passed, unlike Minecraft, which uses the region's own biome manager and biome registry.
		BiomeManager biomes = new BiomeManager((qx, qy, qz) -> region.m_6325_(qx >> 2, qz >> 2).getNoiseBiome(qx, qy, qz),
				region.getSeed());
		random.surfaceSystem().buildSurface(random, biomes, null, context, chunk, noiseChunk, settings.surfaceRule());
	}
}
