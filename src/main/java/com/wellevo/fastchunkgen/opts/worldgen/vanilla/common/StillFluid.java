package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Implemented on the water and lava fluid types to tell when a fluid tick would change nothing.
 */
public interface StillFluid {
    boolean fcg$cannotSpread(Level level, BlockPos pos, BlockState state);

    /**
     * Whether the scheduled tick of this water or lava fluid at pos is known to do nothing.
     */
    static boolean tickIsNoOp(FluidState fluid, Level level, BlockPos pos) {
        if (!fluid.m_76170_()) return false;

        final Object type = fluid.m_76152_();

        // Only these two types reach the cast below; any other type returns false first.
        if (type != Fluids.f_76193_ && type != Fluids.f_76195_) return false;

        // The block state at pos is read from the level here and passed along.
        return ((StillFluid) type).fcg$cannotSpread(level, pos, level.m_8055_(pos));
    }
}
