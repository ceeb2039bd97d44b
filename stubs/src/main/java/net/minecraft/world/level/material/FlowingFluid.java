// Stand-in for Minecraft's FlowingFluid: a fluid that spreads from its source blocks.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public abstract class FlowingFluid extends Fluid {
	private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

	/** The block of this fluid's flowing state. */
	protected abstract Block flowingBlock();

	/**
	 * The scheduled tick of a fluid: a source flows down into air below it, else sideways into each
	 * air neighbour. The stand-in's flowing fluid has no level, so it does not spread on.
	 */
	public void tick(Level level, BlockPos pos, FluidState state) {
		if (!state.m_76170_()) {
			return;
		}
		BlockPos below = Direction.DOWN.relative(pos);
		if (isOpen(level, below)) {
			level.m_46597_(below, flowingBlock().m_49966_());
			return;
		}
		for (Direction side : SIDES) {
			BlockPos next = side.relative(pos);
			if (isOpen(level, next)) {
				level.m_46597_(next, flowingBlock().m_49966_());
			}
		}
	}

	private static boolean isOpen(Level level, BlockPos pos) {
		return level.m_8055_(pos).m_60713_(Blocks.f_50016_);
	}
}
