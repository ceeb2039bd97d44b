/*
 * Lets a clamp node come out of mapAll as itself when the mapped input is the very object it
 * already holds, instead of constructing a fresh clamp.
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

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Clamp")
public abstract class MixinClamp {

    @Shadow @Final private DensityFunction f_208584_;

    @WrapOperation(
            method = "mapAll",
            at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/levelgen/DensityFunction;DD)Lnet/minecraft/world/level/levelgen/DensityFunctions$Clamp;")
    )
    private @Coerce DensityFunction fastchunkgen$keepUnchanged(
            DensityFunction input, double min, double max,
            Operation<DensityFunction> original
    ) {
        // Only the input is compared, and by reference. Min and max reach the constructor only on
        // the rebuild path, so a match returns this with its own bounds.
        if (input == this.f_208584_) {
            return (DensityFunction) this;
        }
        return original.call(input, min, max);
    }

}
