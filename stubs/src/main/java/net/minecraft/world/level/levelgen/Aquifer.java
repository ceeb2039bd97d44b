// Stand-in for Minecraft's Aquifer: what fills the space where the density is not solid.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
	/** The block for a density: null where it is solid (the default block), else the fluid or air there. */
	BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

	boolean m_142203_();

	static Aquifer createDisabled(FluidPicker picker) {
		return new Aquifer() {
			@Override
			public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
				return density > 0.0 ? null
						: picker.m_183538_(context.m_207115_(), context.m_207114_(), context.m_207113_()).m_188405_(context.m_207114_());
			}

			@Override
			public boolean m_142203_() { return false; }
		};
	}

	interface FluidPicker {
		FluidStatus m_183538_(int x, int y, int z);
	}

	/** A fluid filling everything below its level. */
	record FluidStatus(int fluidLevel, BlockState fluidType) {
		public BlockState m_188405_(int y) {
			return y < fluidLevel ? fluidType : Blocks.f_50016_.m_49966_();
		}
	}
}
