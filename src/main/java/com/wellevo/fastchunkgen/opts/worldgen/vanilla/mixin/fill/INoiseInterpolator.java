/*
 * Exposes the two private slice arrays of NoiseChunk.NoiseInterpolator and lets callers invoke its
 * private selectCellYZ(cellY, cellZ) directly, by casting an interpolator to this interface.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.NoiseInterpolator.class)
public interface INoiseInterpolator {
    @Accessor("slice0")
    double[][] fcg$slice0();

    @Accessor("slice1")
    double[][] fcg$slice1();

    @Invoker("selectCellYZ")
    void fcg$selectCellYZ(int cellY, int cellZ);
}
