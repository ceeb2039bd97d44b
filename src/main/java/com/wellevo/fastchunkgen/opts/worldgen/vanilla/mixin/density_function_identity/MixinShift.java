/*
 * Makes mapAll on a shift node return the node itself when the visitor hands back the same noise
 * holder, which skips constructing an equivalent copy.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Shift")
public abstract class MixinShift {

    @Shadow @Final private DensityFunction.NoiseHolder f_208857_;

    @WrapOperation(
            method = "mapAll",
            at = @At(
                    value = "NEW",
                    target = "(Lnet/minecraft/world/level/levelgen/DensityFunction$NoiseHolder;)Lnet/minecraft/world/level/levelgen/DensityFunctions$Shift;"
            )
    )
    private @Coerce DensityFunction fastchunkgen$keepUnchanged(
            DensityFunction.NoiseHolder offsetNoise,
            Operation<DensityFunction> original
    ) {
        // The check is on the noise holder reference. A visitor that wraps or replaces the holder,
        // even with an equal one, still gets a new shift node from the original constructor.
        if (offsetNoise == this.f_208857_) {
            return (DensityFunction) this;
        }
        return original.call(offsetNoise);
    }

}
