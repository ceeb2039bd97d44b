package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Makes the final {@code context} field on {@link DensityFunctions.Spline.Point} writable so a
 * pooled point can be reused for a new context.
 */
@Mixin(DensityFunctions.Spline.Point.class)
public interface ISplinePoint {

    @Accessor(value = "context")
    @Mutable
    void fcg$setContext(DensityFunction.FunctionContext context);

}
