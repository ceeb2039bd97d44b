/*
 * Adds a check to water and lava that a generation step can use to tell whether a fluid block
 * would ever spread. The block at pos must hold this fluid's source, and its block below and four
 * side neighbours must each take no flow. The neighbours are read from the level one at a time,
 * and the first open one ends the check.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.still_fluid;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.StillFluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.LavaFluid;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Tells a still water or lava source: one whose block below and four side neighbours can take no
 * flow from it.
 */
@Mixin({WaterFluid.class, LavaFluid.class})
public abstract class MixinFlowingFluid extends FlowingFluid implements StillFluid {
	// state is expected to be the block at pos; only the neighbours are read from the level.
	@Override
	public boolean fcg$cannotSpread(Level level, BlockPos pos, BlockState state) {
		// Only a block holding this fluid's source counts; anything else may be ticked otherwise.
		if (state.m_60819_() != this.m_76145_()) {
			return false;
		}
		// Of the six directions, UP is skipped, so five neighbours are read; for example, one air
		// block to the east makes the result false.
		for (Direction direction : Direction.values()) {
			if (direction != Direction.UP && !this.fcg$takesNoFlow(level.m_8055_(pos.m_121945_(direction)))) {
				return false;
			}
		}
		return true;
	}

	@Unique
	private boolean fcg$takesNoFlow(BlockState neighbour) {
		// A block without fluid takes no flow unless it is air; a fluid block only when it is this
		// fluid's own source. Flowing fluid and other fluids may change, so they count as open.
		FluidState fluid = neighbour.m_60819_();
		// Example: stone has an empty fluid state and is not air, so it takes no flow; an air
		// block is open, and so is a flowing block of this same fluid.
		return fluid.m_76178_() ? !neighbour.m_60795_() : fluid == this.m_76145_();
	}
}
