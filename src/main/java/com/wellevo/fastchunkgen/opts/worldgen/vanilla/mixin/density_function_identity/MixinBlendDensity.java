/*
 * Keeps a blend density node as the same object when a density-graph mapping leaves its input
 * untouched, by intercepting the constructor call inside mapAll.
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

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$BlendDensity")
public abstract class MixinBlendDensity {

    @Shadow @Final private DensityFunction f_208546_;

    @WrapOperation(
            method = "mapAll",
            at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/levelgen/DensityFunction;)Lnet/minecraft/world/level/levelgen/DensityFunctions$BlendDensity;")
    )
    private @Coerce DensityFunction fastchunkgen$keepUnchanged(DensityFunction input, Operation<DensityFunction> original) {
        // The test is reference equality, not equals: only the very same input object counts as
        // unchanged. No new node is allocated then, so callers comparing results with == see that
        // nothing changed.
        if (input == this.f_208546_) {
            return (DensityFunction) this;
        }
        return original.call(input);
    }

}
