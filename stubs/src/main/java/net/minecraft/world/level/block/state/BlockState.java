// Stand-in for Minecraft's BlockState: one state of a block (the stand-in blocks have one state each).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
	private final Block block;
	private final FluidState fluid;

	public BlockState(Block block, FluidState fluid) {
		this.block = block;
		this.fluid = fluid;
	}

	public Block m_60734_() { return block; }

	public boolean m_60713_(Block block) { return this.block == block; }

	public FluidState m_60819_() { return fluid; }

	public boolean m_60795_() { return block.isAir(); }

	@Override
	public String toString() { return "Block{" + block.name() + "}"; }
}
