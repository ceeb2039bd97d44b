/*
 * For ShiftB nodes, the constructor call in mapAll is wrapped so that an unchanged noise holder
 * returns the existing node rather than a duplicate.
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

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftB")
public abstract class MixinShiftB {

    @Shadow @Final private DensityFunction.NoiseHolder f_208897_;

    @WrapOperation(
            method = "mapAll",
            at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/levelgen/DensityFunction$NoiseHolder;)Lnet/minecraft/world/level/levelgen/DensityFunctions$ShiftB;")
    )
    private @Coerce DensityFunction fastchunkgen$keepUnchanged(
            DensityFunction.NoiseHolder offsetNoise,
            Operation<DensityFunction> original
    ) {
        // The stored holder is compared by identity. Any other holder object, including an equal
        // copy, falls through to the original constructor with that holder as its only argument.
        if (offsetNoise == this.f_208897_) {
            return (DensityFunction) this;
        }
        return original.call(offsetNoise);
    }

}
