/*
 * Keeps the chunk's final density function and fluid picker from construction. When the first fill
 * asks for sorting, it compiles the density function into CellBounds once, and from then on gives
 * each cell a SOLID, AIR or NORMAL mode before that cell's caches are filled. The wrapped cache
 * fill runs only for NORMAL cells. The mode, the filled flag, the cell size and the interpolated
 * state are exposed through CellBounds.Cells for other code to act on. Until
 * fcg$beginCellSorting(true) is called, every cell stays NORMAL and filling behaves as before.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Classifies each cell the fill selects by bounding the final density over it: a cell whose every
 * block would be left air is skipped, one whose every block would be the default block is filled
 * without interpolation, and only the others get their cell caches filled.
 */
@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunk implements CellBounds.Cells {
    /**
     * Used as the cell size along both x and z: fcg$classify loops over x and z with it, and
     * fcg$cellWidth returns it.
     */
    @Shadow @Final private int f_209170_;
    /**
     * Used as the cell size along y, as fcg$cellHeight returns it.
     */
    @Shadow @Final int f_209171_;
    @Shadow @Final int f_188720_;
    @Shadow @Final private int f_188722_;
    /**
     * Read by fcg$classify as the first block x of the cell being filled.
     */
    @Shadow private int f_209150_;
    @Shadow boolean f_209173_;
    @Shadow @Final private Blender f_188731_;

    @Shadow
    protected abstract BlockState m_209247_();

    /**
     * Written only by the constructor hook and read only by the one-time compile.
     */
    @Unique private DensityFunction fcg$finalDensity;
    /**
     * Kept from the constructor arguments because fcg$classify must ask it which block each cell
     * position would get.
     */
    @Unique private Aquifer.FluidPicker fcg$fluidPicker;
    /**
     * Set before compiling and never cleared, so a compile that returns null is not tried again
     * for this chunk.
     */
    @Unique private boolean fcg$compiled;
    /**
     * Stays null when compile gives no bounds, and sorting then stays off.
     */
    @Unique private CellBounds.Node fcg$bounds;
    @Unique private boolean fcg$sorting;
    /**
     * Starts as NORMAL so that a chunk whose fill never begins sorting reports ordinary cells.
     */
    @Unique private int fcg$mode = CellBounds.NORMAL;
    @Unique private boolean fcg$cellsFilled = true;

    /**
     * Runs at constructor return, when the picker argument is final; the injector's parameter list
     * must match the constructor's.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void fcg$keepFluidPicker(int cellCountXZ, RandomState random, int firstX, int firstZ, NoiseSettings settings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings generatorSettings,
            Aquifer.FluidPicker fluidPicker, Blender blender, CallbackInfo ci) {
        this.fcg$fluidPicker = fluidPicker;
    }

    // the function the fill evaluates, the bounds' source: the chunk's mapped cacheAllInCell(add(finalDensity, beardifier))
    @ModifyExpressionValue(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;m_207456_(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction fcg$keepFinalDensity(DensityFunction finalDensity) {
        // Returns the value unchanged, so the constructor's own use is unaffected; keeping it is
        // only a side effect.
        return this.fcg$finalDensity = finalDensity;
    }

    /**
     * Every call resets the mode and the filled flag. A call with false turns sorting off but
     * keeps any compiled bounds for a later true.
     */
    @Override
    public void fcg$beginCellSorting(boolean start) {
        // the bounds are compiled once per chunk, and only when some fill asks for sorting
        if (start && !fcg$compiled) {
            fcg$compiled = true;
            fcg$bounds = CellBounds.compile(fcg$finalDensity, f_209170_, f_209171_, f_188731_ == Blender.m_190153_());
        }
        // If start is true but compile gave null, sorting stays false and every cell is NORMAL.
        fcg$sorting = start && fcg$bounds != null;
        fcg$mode = CellBounds.NORMAL;
        fcg$cellsFilled = true;
    }

    // classified before the cell caches are filled, so that skipped cells leave them alone
    @Inject(method = "m_188810_", at = @At("HEAD"))
    private void fcg$classifyCell(int cellY, int cellZ, CallbackInfo ci) {
        fcg$mode = fcg$sorting ? fcg$classify(cellY, cellZ) : CellBounds.NORMAL;
        // SOLID and AIR cells leave their caches unfilled; anything reading those caches should
        // check fcg$cellsFilled first.
        fcg$cellsFilled = fcg$mode == CellBounds.NORMAL;
    }

    @WrapOperation(method = "m_188810_", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;m_207362_([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"))
    private void fcg$fillInterpolatedCellsOnly(DensityFunction function, double[] values, DensityFunction.ContextProvider provider,
            Operation<Void> original) {
        // When the flag is false the original call is dropped entirely, so the values array keeps
        // whatever it held before.
        if (fcg$cellsFilled) {
            original.call(function, values, provider);
        }
    }

    @Unique
    private int fcg$classify(int cellY, int cellZ) {
        // Block origin of the cell.
        int minX = f_209150_;
        // Example: with f_188720_ at -8 and a height of 8, cellY 3 gives (3 - 8) * 8 = -40.
        int minY = (cellY + f_188720_) * f_209171_;
        // Example: with f_188722_ at 2 and a width of 4, cellZ 1 gives (2 + 1) * 4 = 12.
        int minZ = (f_188722_ + cellZ) * f_209170_;
        // eval leaves the cell's lower and upper density bounds in the node's lo and hi fields,
        // which are read straight afterwards.
        fcg$bounds.eval(cellY, cellZ, minX, minY, minZ);
        // a density above 0 everywhere is solid everywhere: the default block
        if (fcg$bounds.lo > CellBounds.MARGIN) {
            return CellBounds.SOLID;
        }
        // at or below 0 the fluid picker decides; the cell is skipped only where it gives air throughout
        if (fcg$bounds.hi < -CellBounds.MARGIN) {
            // Picker results are compared by identity with this one default state.
            BlockState air = Blocks.f_50016_.m_49966_();
            // Checks every block of the cell, width by width by height (for example 4 * 4 * 8 =
            // 128 picker calls), and stops at the first block that is not air.
            for (int x = minX; x < minX + f_209170_; x++) {
                for (int z = minZ; z < minZ + f_209170_; z++) {
                    for (int y = minY; y < minY + f_209171_; y++) {
                        if (fcg$fluidPicker.m_183538_(x, y, z).m_188405_(y) != air) {
                            return CellBounds.NORMAL;
                        }
                    }
                }
            }
            return CellBounds.AIR;
        }
        // Cells whose bounds straddle the margins, such as lo -0.3 and hi 0.5, keep ordinary
        // interpolation.
        return CellBounds.NORMAL;
    }

    @Override
    public int fcg$cellMode() {
        return fcg$mode;
    }

    @Override
    public boolean fcg$cellsFilled() {
        return fcg$cellsFilled;
    }

    @Override
    public boolean fcg$filling() {
        // Returns the shadowed f_209173_ flag unchanged.
        return f_209173_;
    }

    @Override
    public int fcg$cellWidth() {
        return f_209170_;
    }

    @Override
    public int fcg$cellHeight() {
        return f_209171_;
    }

    @Override
    public BlockState fcg$interpolatedState() {
        // Delegates to the shadowed m_209247_, so callers get the chunk's own interpolated block
        // choice.
        return m_209247_();
    }
}
