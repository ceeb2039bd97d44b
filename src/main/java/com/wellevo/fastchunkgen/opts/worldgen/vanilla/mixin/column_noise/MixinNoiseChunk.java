/*
 * Two hooks on NoiseChunk feed ColumnMarker: one swaps the router that the constructor reads from
 * its RandomState argument, and the other inspects every value returned by wrapNew. The four
 * shadowed final fields are only read, and only inside the wrapNew hook, to size each marker's
 * wrap.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.column_noise;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.ColumnMarker;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hoists column noise out of the per-cell interpolation path.
 * <p>
 * The router handed to the chunk is passed through {@link ColumnMarker#hoist}, and every
 * {@link ColumnMarker} returned by {@code wrapNew} is wrapped with the chunk's block-resolution
 * dimensions.
 */
@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunk {

    @Shadow
    @Final
    private int f_188718_;

    @Shadow
    @Final
    private int f_209170_;

    @Shadow
    @Final
    private int f_188721_;

    @Shadow
    @Final
    private int f_188722_;

    @ModifyExpressionValue(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/RandomState;router()Lnet/minecraft/world/level/levelgen/NoiseRouter;")
    )
    private NoiseRouter fcg$hoistColumns(NoiseRouter router, @Local(argsOnly = true) RandomState random) {
        // The constructor uses whatever hoist returns in place of the router() result, so if hoist
        // returns its argument unchanged, the chunk is built as vanilla builds it.
        return ColumnMarker.hoist(random, router);
    }

    @ModifyReturnValue(
            method = "wrapNew",
            at = @At("RETURN")
    )
    private DensityFunction fcg$wrapColumn(DensityFunction wrapped) {
        // Only ColumnMarker results are replaced. Each size is a field times f_209170_, and the
        // third adds one: f_188721_ = 4 with f_209170_ = 4 gives 16, and f_188718_ = 48 gives 48 *
        // 4 + 1 = 193.
        return wrapped instanceof ColumnMarker marker
                ? marker.wrap(f_188721_ * f_209170_, f_188722_ * f_209170_, f_188718_ * f_209170_ + 1)
                : wrapped;
    }

}
