/*
 * Builds one gradient input and one noise holder and wraps them in several function kinds and a
 * two-level spline. Each is mapped with the identity lambda and with a visitor that swaps just
 * those two leaves. The test then looks inside the mapped spline and at what HolderHolder maps to.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.density_function_identity;

import static net.minecraft.world.level.levelgen.DensityFunctions.*;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class MapAllIdentityTest {
	/**
	 * A visitor that changes nothing gives back the same functions and splines; one that changes an
	 * input or a noise rebuilds them, keeping the spline parts it did not change. A noise chunk maps a
	 * holder to its function, other visitors to a new holder.
	 */
	@Test
	void unchangedFunctionsKeepTheirInstance() {
		DensityFunction input = new YClampedGradient(-64, 64, -1.0, 1.0);
		DensityFunction.NoiseHolder noise = new DensityFunction.NoiseHolder("offset", null);
		CubicSpline<Spline.Point, Spline.Coordinate> half = new CubicSpline.Constant<>(0.5F);
		CubicSpline<Spline.Point, Spline.Coordinate> nested = CubicSpline.Multipoint.m_216143_(new Spline.Coordinate(
				new Holder.Direct<>(input)), new float[] {-1.0F, 1.0F}, List.of(half, half), new float[] {0.0F, 1.0F});
		Spline spline = new Spline(CubicSpline.Multipoint.m_216143_(new Spline.Coordinate(new Holder.Direct<>(constant(0.0))),
				new float[] {0.0F, 1.0F}, List.of(half, nested), new float[] {0.0F, 0.0F}));
		// Both methods match by identity, so everything other than input and noise passes through
		// unchanged.
		DensityFunction.Visitor changing = new DensityFunction.Visitor() {
			@Override
			public DensityFunction m_214017_(DensityFunction function) { return function == input ? constant(0.25) : function; }

			@Override
			public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
				// A new holder with the same arguments, so a rebuild shows up as a different
				// instance.
				return holder == noise ? new DensityFunction.NoiseHolder("offset", null) : holder;
			}
		};
		for (DensityFunction function : List.of(blendDensity(input), clamp(input, -0.5, 0.5), shift(noise), shiftA(noise),
				shiftB(noise), weirdScaledSampler(input, noise, false), weirdScaledSampler(constant(0.0), noise, true), spline)) {
			// The supplier names the failing function in the assertion message.
			assertSame(function, function.m_207456_(f -> f), function::toString);
			assertNotSame(function, function.m_207456_(changing), function::toString);
		}
		CubicSpline.Multipoint<?, ?> outer = (CubicSpline.Multipoint<?, ?>) spline.f_211702_();
		CubicSpline.Multipoint<?, ?> mapped = (CubicSpline.Multipoint<?, ?>) ((Spline) spline.m_207456_(changing)).f_211702_();
		// Parts the visitor leaves alone keep their instance: here the outer spline's f_184319_
		// and the half in slot 0. nested, whose coordinate reads input, is rebuilt.
		assertSame(outer.f_184319_(), mapped.f_184319_());
		assertSame(half, mapped.f_184321_().get(0));
		assertNotSame(nested, mapped.f_184321_().get(1));

		HolderHolder holder = new HolderHolder(new Holder.Direct<>(input));
		// Mapping a HolderHolder with the identity still gives a new HolderHolder, but its holder
		// wraps the same input.
		assertSame(input, ((HolderHolder) holder.m_207456_(f -> f)).f_208636_().m_203334_());
		assertNotSame(holder, holder.m_207456_(f -> f));
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		// A NoiseChunk used as the visitor turns the holder straight into input rather than into a
		// new HolderHolder.
		assertSame(input, holder.m_207456_(new NoiseChunk(4, RandomState.create(settings, 15L), 0, 0, settings.noiseSettings(),
				BeardifierMarker.INSTANCE, settings, (x, y, z) -> null, Blender.m_190153_())));
	}
}
