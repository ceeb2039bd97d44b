/*
 * Wraps NoiseChunk's construction of its climate sampler so that each of the six climate functions
 * is first passed through ColumnClimate.cache together with the router's matching function. The
 * wrapped constructor is then called with the six results and the unchanged spawn target list.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.climate;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.ColumnClimate;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunk {
    @WrapOperation(method = "cachedClimateSampler", require = 0, at = @At(value = "NEW", target = "net/minecraft/world/level/biome/Climate$Sampler"))
    private Climate.Sampler fcg$columnClimate(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                                              DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                                              List<Climate.ParameterPoint> spawnTarget, Operation<Climate.Sampler> original,
                                              @Local(argsOnly = true) NoiseRouter router) {
        // wrap each climate function together with the router's matching one in a column cache
        return original.call(
                ColumnClimate.cache(temperature, router.f_209384_()),
                ColumnClimate.cache(humidity, router.f_224392_()),
                ColumnClimate.cache(continentalness, router.f_209386_()),
                ColumnClimate.cache(erosion, router.f_209387_()),
                ColumnClimate.cache(depth, router.f_209388_()),
                ColumnClimate.cache(weirdness, router.f_209389_()),
                spawnTarget);
    }
}
