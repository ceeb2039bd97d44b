package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;

class StillFluidTest {
	private static final BlockState AIR = Blocks.f_50016_.m_49966_();
	private static final BlockState STONE = Blocks.STONE.m_49966_();

	/**
	 * A water or lava source walled in below and on its sides is a no-op and its tick changes
	 * nothing; with the block below or one side open it is not, and the tick flows there. Flowing
	 * fluid, and a fluid other than the block's own, are never no-ops.
	 */
	@Test
	void noOpOnlyForAWalledInSource() {
		ServerLevel level = new ServerLevel(3L, NoiseGeneratorSettings.overworldLike());
		check(level, new BlockPos(1, 10, 1), Blocks.WATER, Blocks.FLOWING_WATER, Blocks.f_49991_);
		check(level, new BlockPos(6, 10, 1), Blocks.f_49991_, Blocks.FLOWING_LAVA, Blocks.WATER);
	}

	private static void check(ServerLevel level, BlockPos pos, Block source, Block flowing, Block other) {
		FluidState fluid = source.m_49966_().m_60819_();
		level.m_46597_(pos, source.m_49966_());
		for (Direction direction : Direction.values()) {
			level.m_46597_(direction.relative(pos), direction == Direction.UP ? AIR : STONE);
		}
		assertTrue(StillFluid.tickIsNoOp(fluid, level, pos));
		List<BlockState> before = around(level, pos);
		((FlowingFluid) fluid.m_76152_()).tick(level, pos, fluid);
		assertEquals(before, around(level, pos));

		assertFalse(StillFluid.tickIsNoOp(flowing.m_49966_().m_60819_(), level, pos));
		assertFalse(StillFluid.tickIsNoOp(other.m_49966_().m_60819_(), level, pos));

		for (Direction open : new Direction[] {Direction.DOWN, Direction.EAST}) {
			BlockPos next = open.relative(pos);
			level.m_46597_(next, AIR);
			assertFalse(StillFluid.tickIsNoOp(fluid, level, pos));
			((FlowingFluid) fluid.m_76152_()).tick(level, pos, fluid);
			assertSame(flowing.m_49966_(), level.m_8055_(next));
			level.m_46597_(next, STONE);
		}
	}

	private static List<BlockState> around(ServerLevel level, BlockPos pos) {
		List<BlockState> states = new ArrayList<>();
		for (Direction direction : Direction.values()) {
			states.add(level.m_8055_(direction.relative(pos)));
		}
		return states;
	}
}
