// Stand-in for Minecraft's GrassBlock: grass that turns to dirt when a block is put on top of it, the
// stand-in's one block whose state follows its neighbours.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class GrassBlock extends Block {
	public GrassBlock(String name) {
		super(name);
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
			BlockPos pos, BlockPos neighbourPos) {
		// In the game, grass only updates its snowy property from the block above here; it turns
		// to dirt later, on random ticks.
		return direction == Direction.UP && !neighbour.m_60795_() ? Blocks.DIRT.m_49966_() : state;
	}
}
