// Stand-in for Minecraft's BlockBehaviour: the base of every block, declaring the base updateShape.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;

public abstract class BlockBehaviour {
	/** A neighbour changed: the base behaviour keeps the state. */
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
			BlockPos pos, BlockPos neighbourPos) {
		return state;
	}
}
