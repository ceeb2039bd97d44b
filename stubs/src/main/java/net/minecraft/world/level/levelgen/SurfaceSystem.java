// Stand-in for Minecraft's SurfaceSystem: replaces the default block of a generated chunk by what the
// surface rules give for each block, and answers the top material at one position.
package net.minecraft.world.level.levelgen;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SurfaceSystem {
	private static final long SURFACE_DEPTH_SALT = 0x5EED5EEDL;
	private static final long SURFACE_SECONDARY_SALT = 0x5EC0DA7EL;

	private final BlockState defaultBlock;
	private final long seed;

	public SurfaceSystem(BlockState defaultBlock, long seed) {
		this.defaultBlock = defaultBlock;
		this.seed = seed;
	}

	/**
	 * Walks every column of the chunk from the top down, counting the solid blocks above each one up
	 * to the last air or fluid and down to the next, and puts the rule's block wherever the default
	 * block stands and the rule matches.
	 */
	public void buildSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
			WorldGenerationContext context, ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		ChunkPos chunkPos = chunk.m_7697_();
		int minX = chunkPos.m_45604_();
		int minZ = chunkPos.m_45605_();
		int minY = chunk.m_141937_();
		int maxY = chunk.m_151558_();
		SurfaceRules.Context surfaceContext = new SurfaceRules.Context(this, randomState, chunk, noiseChunk,
				biomeManager::getBiome, biomes, context);
		SurfaceRules.SurfaceRule rule = ruleSource.apply(surfaceContext);
		for (int x = minX; x < minX + 16; x++) {
			for (int z = minZ; z < minZ + 16; z++) {
				surfaceContext.updateXZ(x, z);
				int stoneDepthAbove = 0;
				// y of the first air or fluid below the current solid run, found when the walk enters the run
				int openBelow = Integer.MAX_VALUE;
				for (int y = maxY - 1; y >= minY; y--) {
					BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
					// Fluid resets the stone depth here just as air does; in Minecraft only air
					// resets it, while fluid leaves the count alone and marks the water height.
					if (!solid(state)) {
						stoneDepthAbove = 0;
						continue;
					}
					stoneDepthAbove++;
					if (openBelow >= y) {
						openBelow = minY - 1;
						for (int below = y - 1; below >= minY; below--) {
							if (!solid(chunk.m_8055_(pos.m_122178_(x, below, z)))) {
								openBelow = below;
								break;
							}
						}
					}
					if (state == defaultBlock) {
						surfaceContext.updateY(stoneDepthAbove, y - openBelow, y);
						BlockState surface = rule.m_183550_(x, y, z);
						if (surface != null) {
							chunk.m_6978_(pos.m_122178_(x, y, z), surface, false);
						}
					}
				}
			}
		}
	}

	/** The block the rules put on top of a floor at the position, if any. */
	public Optional<BlockState> topMaterial(SurfaceRules.RuleSource ruleSource, RandomState randomState, ChunkAccess chunk,
			NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomes,
			WorldGenerationContext context, BlockPos pos) {
		SurfaceRules.Context surfaceContext = new SurfaceRules.Context(this, randomState, chunk, noiseChunk, biomeGetter,
				biomes, context);
		SurfaceRules.SurfaceRule rule = ruleSource.apply(surfaceContext);
		int x = pos.m_123341_();
		int y = pos.m_123342_();
		int z = pos.m_123343_();
		surfaceContext.updateXZ(x, z);
		surfaceContext.updateY(1, 1, y);
		return Optional.ofNullable(rule.m_183550_(x, y, z));
	}

	private static boolean solid(BlockState state) {
		return !state.m_60795_() && state.m_60819_().m_76178_();
	}

	/** The column's surface depth, 3 to 6. */
	int surfaceDepth(int blockX, int blockZ) {
		// Drawn per column from a hash, so neighbouring columns jump instead of varying smoothly;
		// Minecraft derives both this and the secondary value from surface noises.
		return 3 + (int) (hash(blockX, 0, blockZ, SURFACE_DEPTH_SALT) >>> 62);
	}

	/** The column's secondary surface value, in [-1, 1). */
	double surfaceSecondary(int blockX, int blockZ) {
		return random(blockX, 0, blockZ, SURFACE_SECONDARY_SALT) * 2.0 - 1.0;
	}

	/** A value in [0, 1) drawn for the position from the seed and the salt. */
	double random(int x, int y, int z, long salt) {
		return (hash(x, y, z, salt) >>> 11) * 0x1.0p-53;
	}

	private long hash(int x, int y, int z, long salt) {
		long h = Mth.m_14130_(x, y, z) ^ seed ^ salt * 0x9E3779B97F4A7C15L;
		h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
		h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
		return h ^ h >>> 33;
	}
}
