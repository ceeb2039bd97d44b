/*
 * Reads a surface context's current column state and calls two of its private helpers, using
 * accessor and invoker methods that Mixin generates onto SurfaceRules.Context.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_fold;

import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessors for the per-column fields of {@link SurfaceRules.Context}, plus invokers
 * for its {@code getMinSurfaceLevel} and {@code getSurfaceSecondary} helpers.
 */
@Mixin(SurfaceRules.Context.class)
public interface ISurfaceContext {
	@Accessor("blockY")
	int fcg$getBlockY();

	/**
	 * Maps the same field, under the same method name, as ISurfaceRulesContext's getter; both
	 * interfaces target the same class.
	 */
	@Accessor("context")
	WorldGenerationContext fcg$getGenerationContext();

	@Accessor("stoneDepthAbove")
	int fcg$getStoneDepthAbove();

	@Accessor("stoneDepthBelow")
	int fcg$getStoneDepthBelow();

	@Accessor("surfaceDepth")
	int fcg$getSurfaceDepth();

	/**
	 * Invokes the private helper itself, so whatever it computes is computed again on each call.
	 */
	@Invoker("getMinSurfaceLevel")
	int fcg$minSurfaceLevel();

	@Invoker("getSurfaceSecondary")
	double fcg$surfaceSecondary();
}
