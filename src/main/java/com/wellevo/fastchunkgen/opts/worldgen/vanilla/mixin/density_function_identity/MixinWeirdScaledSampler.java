/*
 * Stops mapAll on a weird-scaled sampler from building a copy when nothing it holds has changed.
 * It does this by intercepting the constructor call that receives the mapped input, the noise
 * holder and the rarity mapper.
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

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$WeirdScaledSampler")
public abstract class MixinWeirdScaledSampler {

    @Shadow @Final private DensityFunction f_208425_;

    @Shadow @Final private DensityFunction.NoiseHolder f_208427_;

    /**
     * Returns {@code this} when the sampled input AND the noise holder are both
     * unchanged by the visitor. The {@code rarityValueMapper} is passed through unchanged, so it
     * doesn't need an identity check.
     */
    @WrapOperation(
            method = "mapAll",
            at = @At(
                    value = "NEW",
                    target = "(Lnet/minecraft/world/level/levelgen/DensityFunction;Lnet/minecraft/world/level/levelgen/DensityFunction$NoiseHolder;Lnet/minecraft/world/level/levelgen/DensityFunctions$WeirdScaledSampler$RarityValueMapper;)Lnet/minecraft/world/level/levelgen/DensityFunctions$WeirdScaledSampler;"
            )
    )
    private @Coerce DensityFunction fastchunkgen$keepUnchanged(
            DensityFunction input,
            DensityFunction.NoiseHolder noise,
            @Coerce Object rarityValueMapper,
            Operation<DensityFunction> original
    ) {
        // Both comparisons are by reference, and both must hold. If either the input or the noise
        // holder differs, the original constructor receives all three arguments as given, with the
        // rarity mapper passed as the Object that @Coerce types it as.
        if (input == this.f_208425_ && noise == this.f_208427_) {
            return (DensityFunction) this;
        }
        return original.call(input, noise, rarityValueMapper);
    }

}
