// Stand-in for Minecraft's BlendedNoise: the base 3D terrain noise, seeded by the random state.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record BlendedNoise(NormalNoise noise, double xzScale, double yScale) implements DensityFunction.SimpleFunction {
	public BlendedNoise withSeed(long seed) { return new BlendedNoise(new NormalNoise(seed), xzScale, yScale); }

	@Override
	public double m_207386_(FunctionContext context) {
		// Samples one normal noise, or gives 0.0 if none; Minecraft's blends limit and main octave
		// noises.
		return noise == null ? 0.0 : noise.m_75380_(context.m_207115_() * xzScale, context.m_207114_() * yScale, context.m_207113_() * xzScale);
	}

	@Override
	public double m_207402_() { return -1.0; }

	@Override
	public double m_207401_() { return 1.0; }

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return new KeyDispatchDataCodec<>("old_blended_noise"); }
}
