/*
 * Checks that interpolators' slice arrays are pooled per thread. interpolate finds a chunk's
 * interpolators, shows their slices are null before the start and after the stop, records the
 * arrays held in between, and samples one point per cell. The test runs two chunks on one thread
 * and expects the very same arrays, then repeats the second chunk on a new thread and expects
 * equal values.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.INoiseInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class SlicePoolTest {
	private static List<double[][]> slices(List<DensityFunction> interpolators) {
		// Each interpolator holds two slices, so there are 2 entries per interpolator.
		return interpolators.stream().map(INoiseInterpolator.class::cast)
				.flatMap(slices -> Stream.of(slices.fcg$slice0(), slices.fcg$slice1())).toList();
	}

	/** Interpolates the chunk's cell columns, adding its slices to held; the values at a point of some cells. */
	private static List<Double> interpolate(NoiseChunk chunk, Set<double[][]> held) throws ReflectiveOperationException {
		List<DensityFunction> interpolators = ColumnNoiseTest.parts(ColumnNoiseTest.finalDensity(chunk)).stream()
				.filter(NoiseChunk.NoiseInterpolator.class::isInstance).toList();
		// Before the start and after the stop every slice must be null.
		List<double[][]> none = Collections.nCopies(2 * interpolators.size(), null);
		assertEquals(none, slices(interpolators));
		chunk.m_188791_();
		// A HashSet of arrays compares by identity, so the set records which array objects were
		// lent.
		held.addAll(slices(interpolators));
		List<Double> values = new ArrayList<>();
		for (int cellX = 0; cellX < 4; cellX++) {
			chunk.m_188749_(cellX);
			for (int cell = 0; cell < 16; cell++) {
				// cell 5, for example, selects y cell 10 and z cell 1, so each x slice samples 16
				// cells of different heights.
				chunk.m_188810_(cell * 2, cell % 4);
				// Fixed fractions pick one point inside each cell, giving one value per
				// interpolator per cell.
				chunk.m_209191_(0, 0.375);
				chunk.m_209230_(0, 0.25);
				chunk.m_209241_(0, 0.625);
				interpolators.forEach(interpolator -> values.add(interpolator.m_207386_(chunk)));
			}
			chunk.m_188804_();
		}
		chunk.m_209248_();
		assertEquals(none, slices(interpolators));
		return values;
	}

	/**
	 * Interpolators take their slices at the first cell column and give them back at the stop; the
	 * next chunk on the thread interpolates in the same arrays, with the values of a chunk on a thread
	 * that had none to give.
	 */
	@Test
	void nextChunkReusesSlicesWithEqualValues() throws Exception {
		RandomState random = RandomState.create(NoiseGeneratorSettings.overworldLike(), 18L);
		Set<double[][]> first = new HashSet<>();
		Set<double[][]> second = new HashSet<>();
		interpolate(ColumnNoiseTest.chunk(random, 0, 0, Blender.m_190153_()), first);
		List<Double> values = interpolate(ColumnNoiseTest.chunk(random, 2, -1, Blender.m_190153_()), second);
		// Equal sets mean the second chunk got back the exact arrays the first gave up.
		assertEquals(first, second);

		// A new thread has no pooled arrays to give, so this chunk's values come from fresh
		// arrays.
		FutureTask<List<Double>> fresh = new FutureTask<>(() ->
				interpolate(ColumnNoiseTest.chunk(random, 2, -1, Blender.m_190153_()), new HashSet<>()));
		new Thread(fresh).start();
		assertEquals(fresh.get(), values);
	}
}
