// Stand-in for Minecraft's CubicSpline: a piecewise cubic (Hermite) spline over a coordinate function.
package net.minecraft.util;

import java.util.List;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
	CubicSpline<C, I> m_211396_(CoordinateVisitor<I> visitor);

	interface CoordinateVisitor<I> {
		I m_216122_(I coordinate);
	}

	record Constant<C, I extends ToFloatFunction<C>>(float f_184308_) implements CubicSpline<C, I> {
		@Override
		public float m_183321_(C context) { return f_184308_; }

		@Override
		public float minValue() { return f_184308_; }

		@Override
		public float maxValue() { return f_184308_; }

		@Override
		public CubicSpline<C, I> m_211396_(CoordinateVisitor<I> visitor) { return this; }
	}

	record Multipoint<C, I extends ToFloatFunction<C>>(I f_184319_, float[] f_184320_, List<CubicSpline<C, I>> f_184321_,
			float[] f_184322_, float minValue, float maxValue) implements CubicSpline<C, I> {

		/** Builds a multipoint spline; its value bounds cover the ends' slopes over the coordinate's range. */
		public static <C, I extends ToFloatFunction<C>> Multipoint<C, I> m_216143_(I coordinate, float[] locations,
				List<CubicSpline<C, I>> values, float[] derivatives) {
			// No sizes are checked here; the game throws when locations, values and derivatives
			// differ in length.
			int last = locations.length - 1;
			float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
			float from = coordinate.minValue(), to = coordinate.maxValue();
			if (from < locations[0]) {
				lo = Math.min(lo, values.get(0).minValue() + Math.min(0, derivatives[0] * (from - locations[0])));
				hi = Math.max(hi, values.get(0).maxValue() + Math.max(0, derivatives[0] * (from - locations[0])));
			}
			if (to > locations[last]) {
				lo = Math.min(lo, values.get(last).minValue() + Math.min(0, derivatives[last] * (to - locations[last])));
				hi = Math.max(hi, values.get(last).maxValue() + Math.max(0, derivatives[last] * (to - locations[last])));
			}
			// These bounds come from a different formula than the game's, so minValue and maxValue
			// can differ from it for the same spline.
			for (int i = 0; i <= last; i++) {
				float slack = 0;
				if (i < last) {
					float dx = locations[i + 1] - locations[i];
					slack = 0.25F * (Math.abs(derivatives[i] * dx) + Math.abs(derivatives[i + 1] * dx)
							+ 2 * (values.get(i + 1).maxValue() - values.get(i).minValue()
							+ values.get(i).maxValue() - values.get(i + 1).minValue()));
				}
				lo = Math.min(lo, values.get(i).minValue() - slack);
				hi = Math.max(hi, values.get(i).maxValue() + slack);
			}
			return new Multipoint<>(coordinate, locations, values, derivatives, lo, hi);
		}

		@Override
		public float m_183321_(C context) {
			float x = f_184319_.m_183321_(context);
			int last = f_184320_.length - 1;
			int i = -1;
			while (i < last && f_184320_[i + 1] <= x) {
				i++;
			}
			if (i < 0) {
				return f_184321_.get(0).m_183321_(context) + f_184322_[0] * (x - f_184320_[0]);
			}
			if (i == last) {
				return f_184321_.get(last).m_183321_(context) + f_184322_[last] * (x - f_184320_[last]);
			}
			float x0 = f_184320_[i], x1 = f_184320_[i + 1];
			float t = (x - x0) / (x1 - x0);
			float y0 = f_184321_.get(i).m_183321_(context), y1 = f_184321_.get(i + 1).m_183321_(context);
			float a = f_184322_[i] * (x1 - x0) - (y1 - y0);
			float b = -f_184322_[i + 1] * (x1 - x0) + (y1 - y0);
			return y0 + t * (y1 - y0) + t * (1 - t) * (a + t * (b - a));
		}

		@Override
		public CubicSpline<C, I> m_211396_(CoordinateVisitor<I> visitor) {
			return m_216143_(visitor.m_216122_(f_184319_), f_184320_,
					f_184321_.stream().map(value -> value.m_211396_(visitor)).toList(), f_184322_);
		}
	}
}
