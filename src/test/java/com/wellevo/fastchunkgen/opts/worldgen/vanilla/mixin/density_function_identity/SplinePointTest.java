/*
 * Builds six splines nested through their coordinates, with each level reached through Above, nine
 * blocks higher. It checks that evaluating the top spline as a density function matches evaluating
 * its cubic spline on a fresh Spline.Point, first on the test thread and then on a pool worker.
 * Each run must leave the sixth pooled point slot filled.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.wellevo.fastchunkgen.base.common.util.C2MEForkJoinWorkerThreadFactory;
import com.wellevo.fastchunkgen.base.common.util.DensityScratch;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.DensityFunctions.Spline;

import org.junit.jupiter.api.Test;

class SplinePointTest {
	/** A function evaluated nine blocks higher, so a spline under it gets a context of its own. */
	private record Above(DensityFunction below) implements DensityFunction.SimpleFunction {
		@Override
		public double m_207386_(FunctionContext context) {
			return below.m_207386_(new SinglePointContext(context.m_207115_(), context.m_207114_() + 9, context.m_207113_()));
		}

		@Override
		public double m_207402_() { return below.m_207402_(); }

		@Override
		public double m_207401_() { return below.m_207401_(); }

		@Override
		public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return null; }
	}

	/**
	 * Splines nested six deep through their coordinates, each reading its point again after the one
	 * below ran: pooled points give what a fresh point gives, on a plain thread and on the mod's workers.
	 */
	@Test
	void pooledPointsGiveTheValuesOfFreshPoints() throws Exception {
		DensityFunction y = new DensityFunctions.YClampedGradient(-64, 64, -1.0, 1.0);
		Spline spline = null;
		for (int i = 0; i < 6; i++) {
			// byY goes from 0 at gradient -1 to i at gradient 1, so each level contributes a
			// different value.
			CubicSpline<Spline.Point, Spline.Coordinate> byY = CubicSpline.Multipoint.m_216143_(new Spline.Coordinate(
					new Holder.Direct<>(y)), new float[] {-1.0F, 1.0F}, List.of(new CubicSpline.Constant<>(0.0F),
					new CubicSpline.Constant<>(i)), new float[] {0.5F, -0.5F});
			spline = new Spline(CubicSpline.Multipoint.m_216143_(new Spline.Coordinate(new Holder.Direct<>(spline == null ? y
					: new Above(spline))), new float[] {-0.5F, 0.5F}, List.of(byY, byY), new float[] {1.0F, 1.0F}));
		}
		Spline top = spline;
		Runnable check = () -> {
			// y runs from -80 to 77 in steps of 3, past the gradient's ends at -64 and 64.
			for (int blockY = -80; blockY < 80; blockY += 3) {
				DensityFunction.FunctionContext context = new DensityFunction.SinglePointContext(0, blockY, 0);
				// A delta of 0.0 demands exactly the fresh point's value.
				assertEquals(top.f_211702_().m_183321_(new Spline.Point(context)), top.m_207386_(context), 0.0);
			}
		};
		check.run();
		// Index 5 is the sixth slot, one for each nesting level.
		assertNotNull(DensityScratch.fallback().splinePoints[5]);
		ForkJoinPool pool = new ForkJoinPool(2, new C2MEForkJoinWorkerThreadFactory("spline"), null, false);
		try {
			// get() rethrows a failed assertion from the worker, wrapped in an ExecutionException,
			// so it fails the test here.
			pool.submit(() -> {
				check.run();
				assertNotNull(((C2MEForkJoinWorkerThreadFactory.C2MEForkJoinWorkerThread) Thread.currentThread()).splinePoints[5]);
			}).get();
		} finally {
			pool.shutdown();
		}
	}
}
