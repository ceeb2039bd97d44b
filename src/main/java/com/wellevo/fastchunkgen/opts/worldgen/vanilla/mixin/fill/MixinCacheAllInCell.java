package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell")
public abstract class MixinCacheAllInCell {
    /**
     * Opcode 180 is GETFIELD, and ordinal 0 limits this to the first read of inCellX in compute.
     * Later reads keep the real value.
     */
    @ModifyExpressionValue(
            method = "compute",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;inCellX:I",
                    opcode = 180,
                    ordinal = 0)
    )
    private int fcg$skipUnfilledCell(int inCellX, @Local(argsOnly = true) DensityFunction.FunctionContext context) {
        // Every context reaching here must implement CellBounds.Cells, or the cast throws. The
        // value becomes -1 only while the cells are not filled.
        return ((CellBounds.Cells) context).fcg$cellsFilled() ? inCellX : -1;
    }
}
