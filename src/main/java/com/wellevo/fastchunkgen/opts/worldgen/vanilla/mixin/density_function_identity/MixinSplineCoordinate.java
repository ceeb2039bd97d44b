/*
 * Keeps a spline coordinate as the same object through mapAll when the density it refers to is
 * unchanged, by wrapping the constructor call that would build a replacement.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DensityFunctions.Spline.Coordinate.class)
public abstract class MixinSplineCoordinate {

    @Shadow @Final private Holder<DensityFunction> f_224122_;

    @WrapOperation(
            method = "mapAll",
            at = @At(value = "NEW", target = "(Lnet/minecraft/core/Holder;)Lnet/minecraft/world/level/levelgen/DensityFunctions$Spline$Coordinate;")
    )
    private DensityFunctions.Spline.Coordinate fastchunkgen$keepUnchanged(
            Holder<DensityFunction> mapped,
            Operation<DensityFunctions.Spline.Coordinate> original
    ) {
        // Only a current holder that is a Holder.Direct qualifies, and the objects from
        // m_203334_() on both holders must be the same reference. Any other holder kind always
        // takes the rebuild, even if the mapped function is identical.
        if (this.f_224122_ instanceof Holder.Direct && mapped.m_203334_() == this.f_224122_.m_203334_()) {
            return (DensityFunctions.Spline.Coordinate) (Object) this;
        }
        return original.call(mapped);
    }

}
