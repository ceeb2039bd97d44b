// Stand-in for Minecraft's ChunkGenerator: the steps a generator performs on a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
	protected final BiomeSource biomeSource;

	protected ChunkGenerator(BiomeSource biomeSource) {
		this.biomeSource = biomeSource;
	}

	/**
	 * Runs synchronously without an executor, where Minecraft's createBiomes and fillFromNoise
	 * take one and return futures.
	 */
	public abstract void createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk);

	public abstract ChunkAccess fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

	public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);
}
