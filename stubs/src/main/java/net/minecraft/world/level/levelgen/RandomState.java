// Stand-in for Minecraft's RandomState: a world's seeded noises, router and surface system.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
	private final NoiseRouter router;
	private final SurfaceSystem surfaceSystem;

	private RandomState(NoiseGeneratorSettings settings, long seed) {
		this.router = settings.noiseRouter().m_224412_(new DensityFunction.Visitor() {
			@Override
			public DensityFunction m_214017_(DensityFunction function) {
				return function instanceof BlendedNoise noise ? noise.withSeed(seed) : function;
			}

			@Override
			public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
				// Each noise here is seeded from the world seed mixed with its name's hash;
				// Minecraft instead builds it from a positional random keyed by the noise's id,
				// together with its parameters.
				return new DensityFunction.NoiseHolder(noise.name(), new NormalNoise(seed ^ noise.name().hashCode() * 0x9E3779B97F4A7C15L));
			}
		});
		this.surfaceSystem = new SurfaceSystem(settings.f_64440_(), seed);
	}

	public static RandomState create(NoiseGeneratorSettings settings, long seed) {
		return new RandomState(settings, seed);
	}

	public NoiseRouter router() { return router; }

	public SurfaceSystem surfaceSystem() { return surfaceSystem; }
}
