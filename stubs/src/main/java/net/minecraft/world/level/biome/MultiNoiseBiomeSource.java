// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate point is nearest to the
// climate sampled at a quart position.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
	private static final Climate.Parameter FULL = new Climate.Parameter(-10000L, 10000L);

	private final Climate.ParameterList<Holder<Biome>> parameters;

	public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
		this.parameters = parameters;
	}

	/**
	 * The stand-in world's biomes: ocean and beach by continentalness, inland plains, forest and
	 * desert by temperature and humidity, mountains where inland terrain is little eroded. Each has
	 * its own offset, so two points that both hold a target never tie.
	 */
	public static MultiNoiseBiomeSource overworldLike() {
		return new MultiNoiseBiomeSource(new Climate.ParameterList<>(List.of(
				point(Biome.MOUNTAINS, FULL, FULL, range(3000, 10000), range(-10000, -3750), 0L),
				point(Biome.OCEAN, FULL, FULL, range(-10000, -2000), FULL, 100L),
				point(Biome.BEACH, FULL, FULL, range(-2000, -1000), FULL, 200L),
				point(Biome.DESERT, range(2000, 10000), FULL, range(-1000, 10000), FULL, 300L),
				point(Biome.PLAINS, range(-10000, 2000), range(-10000, 1000), range(-1000, 10000), FULL, 400L),
				point(Biome.FOREST, range(-10000, 2000), range(1000, 10000), range(-1000, 10000), FULL, 500L))));
	}

	private static Climate.Parameter range(long min, long max) {
		return new Climate.Parameter(min, max);
	}

	private static Pair<Climate.ParameterPoint, Holder<Biome>> point(Holder<Biome> biome, Climate.Parameter temperature,
			Climate.Parameter humidity, Climate.Parameter continentalness, Climate.Parameter erosion, long offset) {
		return Pair.of(new Climate.ParameterPoint(temperature, humidity, continentalness, erosion, FULL, FULL, offset),
				biome);
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// Shifts quart coordinates to blocks here because this stub's Sampler.sample takes blocks;
		// the game passes quart coordinates to the sampler unchanged.
		return parameters.findValueIndex(sampler.sample(quartX << 2, quartY << 2, quartZ << 2));
	}
}
