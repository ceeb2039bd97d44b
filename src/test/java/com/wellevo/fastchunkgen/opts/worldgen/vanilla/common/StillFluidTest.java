/*
 * Checks StillFluid.tickIsNoOp in one shared ServerLevel: walledIn writes a source block and its
 * six neighbours, then asks about the fluid of that source's default state.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.junit.jupiter.api.Test;

class StillFluidTest {
	/**
	 * Every case shares this level, so the positions sit five blocks apart: the neighbour cubes
	 * around 1 and 6 span 0 to 2 and 5 to 7, and they never overlap.
	 */
	private static final ServerLevel LEVEL = new ServerLevel(3L, NoiseGeneratorSettings.overworldLike());

	/** Puts the source at pos with stone below and on its sides and air above; whether its tick is a no-op. */
	private static boolean walledIn(BlockPos pos, Block source, Direction side, BlockState beside) {
		LEVEL.m_46597_(pos, source.m_49966_());
		for (Direction direction : Direction.values()) {
			BlockState state = direction == Direction.UP ? Blocks.f_50016_.m_49966_() : Blocks.STONE.m_49966_();
			// A null side equals no direction, which keeps the plain cube; otherwise that one side
			// takes beside.
			LEVEL.m_46597_(pos.m_121945_(direction), direction == side ? beside : state);
		}
		return StillFluid.tickIsNoOp(source.m_49966_().m_60819_(), LEVEL, pos);
	}

	/**
	 * A water or lava source walled in below and on its sides is a no-op; one with air below, or
	 * beside flowing water, is not, and neither is a flowing state.
	 */
	@Test
	void noOpOnlyForAWalledInSource() {
		assertTrue(walledIn(new BlockPos(1, 10, 1), Blocks.WATER, null, null));
		assertTrue(walledIn(new BlockPos(6, 10, 1), Blocks.f_49991_, null, null));
		assertFalse(walledIn(new BlockPos(1, 10, 6), Blocks.WATER, Direction.DOWN, Blocks.f_50016_.m_49966_()));
		assertFalse(walledIn(new BlockPos(6, 10, 6), Blocks.WATER, Direction.EAST, Blocks.FLOWING_WATER.m_49966_()));
		// Reuses the first case's spot, whose walls still stand, so only the flowing state can
		// make this false.
		assertFalse(StillFluid.tickIsNoOp(Blocks.FLOWING_WATER.m_49966_().m_60819_(), LEVEL, new BlockPos(1, 10, 1)));
	}
}
