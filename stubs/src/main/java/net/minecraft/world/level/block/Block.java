// Stand-in for Minecraft's Block: a named block type with a single default state.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block extends BlockBehaviour {
	/** Every block state by numeric id. */
	public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

	private final String name;
	private final BlockState defaultState;

	public Block(String name) {
		this(name, Fluids.EMPTY.m_76145_());
	}

	public Block(String name, FluidState fluid) {
		this.name = name;
		this.defaultState = new BlockState(this, fluid);
		// Each state gets its id as its block is built; the game fills this mapper only after
		// every block is registered.
		f_49791_.add(defaultState);
	}

	public BlockState m_49966_() { return defaultState; }

	public String name() { return name; }

	public boolean isAir() { return false; }
}
