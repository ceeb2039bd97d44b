package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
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
	@Shadow @Final private int f_209170_;
	@Shadow @Final private int cellHeight;
	@Shadow @Final int cellNoiseMinY;
	@Shadow @Final private int f_188722_;
	@Shadow private int cellStartBlockX;
	@Shadow boolean fillingCell;
	@Shadow @Final private DensityFunction finalDensity;
	@Shadow @Final private Aquifer.FluidPicker fluidPicker;
	@Shadow @Final private Blender blender;

	@Shadow
	public abstract BlockState getInterpolatedState();

	@Unique private boolean fcg$compiled;
	@Unique private CellBounds.Node fcg$bounds;
	@Unique private boolean fcg$sorting;
	@Unique private int fcg$mode = CellBounds.NORMAL;
	@Unique private boolean fcg$cellsFilled = true;

	@Override
	public void fcg$beginCellSorting(boolean start) {
		// the bounds are compiled once per chunk, and only when some fill asks for sorting
		if (start && !fcg$compiled) {
			fcg$compiled = true;
			fcg$bounds = CellBounds.compile(finalDensity, f_209170_, cellHeight, blender == Blender.m_190153_());
		}
		fcg$sorting = start && fcg$bounds != null;
		fcg$mode = CellBounds.NORMAL;
		fcg$cellsFilled = true;
	}

	// classified before the cell caches are filled, so that skipped cells leave them alone
	@Inject(method = "m_188810_", at = @At("HEAD"))
	private void fcg$classifyCell(int cellY, int cellZ, CallbackInfo ci) {
		fcg$mode = fcg$sorting ? fcg$classify(cellY, cellZ) : CellBounds.NORMAL;
		fcg$cellsFilled = fcg$mode == CellBounds.NORMAL;
	}

	@WrapOperation(method = "m_188810_", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/levelgen/DensityFunction;m_207362_([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"))
	private void fcg$fillInterpolatedCellsOnly(DensityFunction function, double[] values, DensityFunction.ContextProvider provider,
			Operation<Void> original) {
		if (fcg$cellsFilled) {
			original.call(function, values, provider);
		}
	}

	@Unique
	private int fcg$classify(int cellY, int cellZ) {
		int minX = cellStartBlockX;
		int minY = (cellY + cellNoiseMinY) * cellHeight;
		int minZ = (f_188722_ + cellZ) * f_209170_;
		fcg$bounds.eval(cellY, cellZ, minX, minY, minZ);
		// a density above 0 everywhere is solid everywhere: the default block
		if (fcg$bounds.lo > CellBounds.MARGIN) {
			return CellBounds.SOLID;
		}
		// at or below 0 the fluid picker decides; the cell is skipped only where it gives air throughout
		if (fcg$bounds.hi < -CellBounds.MARGIN) {
			BlockState air = Blocks.f_50016_.m_49966_();
			for (int x = minX; x < minX + f_209170_; x++) {
				for (int z = minZ; z < minZ + f_209170_; z++) {
					for (int y = minY; y < minY + cellHeight; y++) {
						if (fluidPicker.computeFluid(x, y, z).at(y) != air) {
							return CellBounds.NORMAL;
						}
					}
				}
			}
			return CellBounds.AIR;
		}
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
		return fillingCell;
	}

	@Override
	public int fcg$cellWidth() {
		return f_209170_;
	}

	@Override
	public int fcg$cellHeight() {
		return cellHeight;
	}

	@Override
	public BlockState fcg$interpolatedState() {
		return getInterpolatedState();
	}
}
