// Stand-in for Minecraft's DensityFunction: a function of a block position that terrain is shaped by.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
	double m_207386_(FunctionContext context);

	void m_207362_(double[] array, ContextProvider provider);

	DensityFunction m_207456_(Visitor visitor);

	double m_207402_();

	double m_207401_();

	KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

	interface FunctionContext {
		int m_207115_();

		int m_207114_();

		int m_207113_();

		default Blender getBlender() { return Blender.m_190153_(); }
	}

	record SinglePointContext(int m_207115_, int m_207114_, int m_207113_) implements FunctionContext {
	}

	interface ContextProvider {
		FunctionContext forIndex(int index);

		void fillAllDirectly(double[] array, DensityFunction function);
	}

	interface Visitor {
		DensityFunction m_214017_(DensityFunction function);

		default NoiseHolder visitNoise(NoiseHolder noise) { return noise; }
	}

	/** A function without inputs: mapping only visits itself, filling samples point by point. */
	interface SimpleFunction extends DensityFunction {
		@Override
		default void m_207362_(double[] array, ContextProvider provider) {
			provider.fillAllDirectly(array, this);
		}

		@Override
		default DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(this);
		}
	}

	/** A noise with a seed-derived instance; null until the random state creates it. */
	record NoiseHolder(String name, NormalNoise noise) {
		/**
		 * Samples as Minecraft does, but the holder names its noise by a plain string, where
		 * Minecraft's holds a registry holder of the noise parameters.
		 */
		public double getValue(double x, double y, double z) {
			return noise == null ? 0.0 : noise.m_75380_(x, y, z);
		}

		public double maxValue() { return noise == null ? 2.0 : noise.maxValue(); }
	}
}
