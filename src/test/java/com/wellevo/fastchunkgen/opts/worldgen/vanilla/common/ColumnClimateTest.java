/*
 * Builds a noise chunk for seed 12 and takes its cached climate sampler. Checks that temperature
 * and continentalness are wrapped in ColumnClimate while depth is not. Then compares sample
 * against a plain Climate.Sampler over the router's own six functions on a grid that reaches
 * beyond the chunk and visits each column at several heights.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class ColumnClimateTest {
	/**
	 * A noise chunk's climate sampler caches the y-free functions per column but not depth, which
	 * falls with y, and samples what the router's own functions give, also on repeated columns.
	 */
	@Test
	void samplerCachesYFreeFunctionsWithEqualValues() {
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		RandomState random = RandomState.create(settings, 12L);
		NoiseRouter router = random.router();
		NoiseChunk noiseChunk = new NoiseChunk(4, random, 0, 0, settings.noiseSettings(),
				DensityFunctions.BeardifierMarker.INSTANCE, settings, (x, y, z) -> null, Blender.m_190153_());
		Climate.Sampler sampler = noiseChunk.cachedClimateSampler(router, List.of());

		assertTrue(sampler.temperature() instanceof ColumnClimate);
		assertTrue(sampler.continentalness() instanceof ColumnClimate);
		assertFalse(sampler.depth() instanceof ColumnClimate);
		// The plain sampler gets the router's functions in the constructor's order and an empty
		// list of spawn targets, so it has no caching of its own.
		Climate.Sampler plain = new Climate.Sampler(router.f_209384_(), router.f_224392_(), router.f_209386_(),
				router.f_209387_(), router.f_209388_(), router.f_209389_(), List.of());
		// x from -40 to 36 reaches columns outside chunk 0, and y from -64 to 160 in steps of 32
		// asks each column 8 times, so repeated columns hit the cache.
		for (int x = -40; x < 40; x += 4) {
			for (int y = -64; y < 192; y += 32) {
				for (int z = 0; z < 16; z += 4) {
					assertEquals(plain.sample(x, y, z), sampler.sample(x, y, z));
				}
			}
		}
	}
}
