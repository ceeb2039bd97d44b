/*
 * Exposes private fields of SurfaceRules.Context so MixinSurfaceSystem can check a pooled context
 * against a call and point it at that call's chunk, noise chunk, biome getter and generation
 * context.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_rules;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor which exposes otherwise-private fields of {@link SurfaceRules.Context}
 * so a context can be repointed and reused rather than reallocated.
 */
@Mixin(SurfaceRules.Context.class)
public interface ISurfaceRulesContext {
	/**
	 * Read when a fresh topMaterial context is pooled, to record the random state that the pooled
	 * entry's match check compares.
	 */
	@Accessor("randomState")
	RandomState fcg$getRandomState();

	@Accessor("chunk")
	ChunkAccess fcg$getChunk();

	@Accessor("chunk")
	@Mutable
	void fcg$setChunk(ChunkAccess chunk);

	@Accessor("noiseChunk")
	NoiseChunk fcg$getNoiseChunk();

	@Accessor("noiseChunk")
	@Mutable
	void fcg$setNoiseChunk(NoiseChunk chunk);

	@Accessor("biomeGetter")
	Function<BlockPos, Holder<Biome>> fcg$getBiomeGetter();

	@Accessor("biomeGetter")
	@Mutable
	void fcg$setBiomeGetter(Function<BlockPos, Holder<Biome>> biomeGetter);

	/**
	 * Read together with the random state when a fresh context is pooled in topMaterial.
	 */
	@Accessor("context")
	WorldGenerationContext fcg$getGenerationContext();

	@Accessor("context")
	@Mutable
	void fcg$setGenerationContext(WorldGenerationContext context);

	@Accessor("lastPreliminarySurfaceCellOrigin")
	void fcg$setLastPreliminarySurfaceCellOrigin(long origin);
}
