/*
 * Reroutes three calls inside SurfaceSystem.buildSurface. Every block read from the chunk goes
 * through SurfaceWrites.get, and every block write goes through SurfaceWrites.set, in place of the
 * chunk's own methods. The SurfaceRules.Context built for the step gets a UniformCellBiomes
 * lookup, which wraps the biome manager's noise biome source together with the biome getter
 * buildSurface was given. The original methods are never called for reads and writes, so any
 * behaviour the chunk's own getter and setter add is replaced by SurfaceWrites.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.SurfaceWrites;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.UniformCellBiomes;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the surface step's block reads and writes to {@link SurfaceWrites}, and its biome lookups
 * to {@link UniformCellBiomes} over the biome manager's own source.
 */
@Mixin(SurfaceSystem.class)
public class MixinSurfaceSystem {
	@WrapOperation(method = "buildSurface", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/chunk/ChunkAccess;m_8055_(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
	private BlockState fcg$readSection(ChunkAccess chunk, BlockPos pos, Operation<BlockState> original) {
		// The original operation is never called, so the chunk's own getter is bypassed for every
		// read in buildSurface.
		return SurfaceWrites.get(chunk, pos);
	}

	@WrapOperation(method = "buildSurface", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/chunk/ChunkAccess;m_6978_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;"))
	private BlockState fcg$writeSection(ChunkAccess chunk, BlockPos pos, BlockState state, boolean moved,
			Operation<BlockState> original) {
		// Reads and writes both go through SurfaceWrites, so redirecting only one of them would
		// let half the traffic bypass it.
		return SurfaceWrites.set(chunk, pos, state, moved);
	}

	// the fresh context gets the chunk's own lookup; a pooled context is repointed from it
	@WrapOperation(method = "buildSurface", at = @At(value = "NEW", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;"))
	private SurfaceRules.Context fcg$uniformCellBiomes(SurfaceSystem surfaceSystem, RandomState randomState, ChunkAccess chunk,
			NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomeRegistry,
			WorldGenerationContext generationContext, Operation<SurfaceRules.Context> original,
			@Local(argsOnly = true) BiomeManager biomeManager) {
		// The biome manager is cast to IBiomeManager to reach its noise biome source, so that
		// interface must be applied to BiomeManager, or the cast fails at run time.
		Function<BlockPos, Holder<Biome>> biomes = new UniformCellBiomes(((IBiomeManager) biomeManager).fcg$getNoiseBiomeSource(), biomeGetter);
		// Every argument but the biome lookup passes through unchanged.
		return original.call(surfaceSystem, randomState, chunk, noiseChunk, biomes, biomeRegistry, generationContext);
	}
}
