// Stand-in for Minecraft's LavaFluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class LavaFluid extends FlowingFluid {
	@Override
	protected Block flowingBlock() { return Blocks.FLOWING_LAVA; }
}
