/*
 * Hooks CacheAllInCell.compute so that, for a context whose cells are not marked filled, the first
 * inCellX value read is replaced by -1; every later read keeps the real value.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell")
public abstract class MixinCacheAllInCell {
    /**
     * Ordinal 0 limits this to the first read of inCellX in compute.
     * Later reads keep the real value.
     */
    @ModifyExpressionValue(
            method = "compute",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;inCellX:I",
                    opcode = Opcodes.GETFIELD,
                    ordinal = 0)
    )
    private int fcg$skipUnfilledCell(int inCellX, @Local(argsOnly = true) DensityFunction.FunctionContext context) {
        // The cast requires every context passed to compute to implement CellBounds.Cells, or it
        // throws ClassCastException; -1 is returned only while fcg$cellsFilled() is false.
        return ((CellBounds.Cells) context).fcg$cellsFilled() ? inCellX : -1;
    }
}
