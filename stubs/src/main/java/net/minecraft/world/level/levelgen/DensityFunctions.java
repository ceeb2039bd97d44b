// Stand-in for Minecraft's DensityFunctions: the density function types terrain is built from.
// Records keep their components in the positions the mod reads them by.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.util.ToFloatFunction;

public final class DensityFunctions {
	private DensityFunctions() {
	}

	public static DensityFunction constant(double value) { return new Constant(value); }

	public static DensityFunction add(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.ADD, a, b); }

	public static DensityFunction mul(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.MUL, a, b); }

	public static DensityFunction min(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.MIN, a, b); }

	public static DensityFunction interpolated(DensityFunction f) { return new Marker(Marker.Type.Interpolated, f); }

	public static DensityFunction flatCache(DensityFunction f) { return new Marker(Marker.Type.FlatCache, f); }

	public static DensityFunction cache2d(DensityFunction f) { return new Marker(Marker.Type.Cache2D, f); }

	public static DensityFunction cacheOnce(DensityFunction f) { return new Marker(Marker.Type.CacheOnce, f); }

	public static DensityFunction cacheAllInCell(DensityFunction f) { return new Marker(Marker.Type.CacheAllInCell, f); }

	/** Gives every stand-in function its codec name; functions with inputs map them themselves. */
	interface Named extends DensityFunction.SimpleFunction {
		@Override
		default KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
			// The codec key is the class's simple name, such as "YClampedGradient", where
			// Minecraft registers snake-case keys such as "y_clamped_gradient"; every type here
			// also fills arrays point by point, where Minecraft's types with inputs fill from
			// their inputs' arrays.
			return new KeyDispatchDataCodec<>(getClass().getSimpleName());
		}
	}

	public interface MarkerOrMarked extends DensityFunction {
		Marker.Type m_207136_();

		DensityFunction m_207056_();
	}

	public interface BeardifierOrMarker extends DensityFunction {
	}

	/** Where the structure beard goes when no beardifier is given: zero. */
	public enum BeardifierMarker implements BeardifierOrMarker, Named {
		INSTANCE;

		@Override
		public double m_207386_(FunctionContext context) { return 0.0; }

		@Override
		public double m_207402_() { return 0.0; }

		@Override
		public double m_207401_() { return 0.0; }
	}

	/** A place the noise chunk puts one of its caches or interpolators. */
	public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked, Named {
		public enum Type { Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell }

		@Override
		public Type m_207136_() { return type; }

		@Override
		public DensityFunction m_207056_() { return wrapped; }

		@Override
		public double m_207386_(FunctionContext context) { return wrapped.m_207386_(context); }

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new Marker(type, wrapped.m_207456_(visitor)));
		}

		@Override
		public double m_207402_() { return wrapped.m_207402_(); }

		@Override
		public double m_207401_() { return wrapped.m_207401_(); }
	}

	public record Constant(double value) implements Named {
		@Override
		public double m_207386_(FunctionContext context) { return value; }

		@Override
		public double m_207402_() { return value; }

		@Override
		public double m_207401_() { return value; }
	}

	public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return Mth.m_144851_(context.m_207114_(), fromY, toY, fromValue, toValue);
		}

		@Override
		public double m_207402_() { return Math.min(fromValue, toValue); }

		@Override
		public double m_207401_() { return Math.max(fromValue, toValue); }
	}

	public record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return noise.getValue(context.m_207115_() * xzScale, context.m_207114_() * yScale, context.m_207113_() * xzScale);
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new Noise(visitor.visitNoise(noise), xzScale, yScale));
		}

		@Override
		public double m_207402_() { return -noise.maxValue(); }

		@Override
		public double m_207401_() { return noise.maxValue(); }
	}

	public record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale,
			double yScale, DensityFunction.NoiseHolder noise) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return noise.getValue(context.m_207115_() * xzScale + shiftX.m_207386_(context),
					context.m_207114_() * yScale + shiftY.m_207386_(context),
					context.m_207113_() * xzScale + shiftZ.m_207386_(context));
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new ShiftedNoise(shiftX.m_207456_(visitor), shiftY.m_207456_(visitor),
					shiftZ.m_207456_(visitor), xzScale, yScale, visitor.visitNoise(noise)));
		}

		@Override
		public double m_207402_() { return -noise.maxValue(); }

		@Override
		public double m_207401_() { return noise.maxValue(); }
	}

	/** A coordinate offset sampled from a noise at a quarter of the block scale. */
	record Shift(DensityFunction.NoiseHolder f_208857_) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return f_208857_.getValue(context.m_207115_() * 0.25, context.m_207114_() * 0.25, context.m_207113_() * 0.25) * 4.0;
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new Shift(visitor.visitNoise(f_208857_)));
		}

		@Override
		public double m_207402_() { return -m_207401_(); }

		@Override
		public double m_207401_() { return f_208857_.maxValue() * 4.0; }
	}

	record ShiftA(DensityFunction.NoiseHolder f_208877_) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return f_208877_.getValue(context.m_207115_() * 0.25, 0.0, context.m_207113_() * 0.25) * 4.0;
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new ShiftA(visitor.visitNoise(f_208877_)));
		}

		@Override
		public double m_207402_() { return -m_207401_(); }

		@Override
		public double m_207401_() { return f_208877_.maxValue() * 4.0; }
	}

	record ShiftB(DensityFunction.NoiseHolder f_208897_) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return f_208897_.getValue(context.m_207113_() * 0.25, context.m_207115_() * 0.25, 0.0) * 4.0;
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new ShiftB(visitor.visitNoise(f_208897_)));
		}

		@Override
		public double m_207402_() { return -m_207401_(); }

		@Override
		public double m_207401_() { return f_208897_.maxValue() * 4.0; }
	}

	public static DensityFunction shift(DensityFunction.NoiseHolder noise) { return new Shift(noise); }

	public static DensityFunction shiftA(DensityFunction.NoiseHolder noise) { return new ShiftA(noise); }

	public static DensityFunction shiftB(DensityFunction.NoiseHolder noise) { return new ShiftB(noise); }

	/** The density as the context's blender blends it; unchanged by the empty blender. */
	record BlendDensity(DensityFunction f_208546_) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			return context.getBlender().blendDensity(context, f_208546_.m_207386_(context));
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new BlendDensity(f_208546_.m_207456_(visitor)));
		}

		@Override
		public double m_207402_() { return Double.NEGATIVE_INFINITY; }

		@Override
		public double m_207401_() { return Double.POSITIVE_INFINITY; }
	}

	public static DensityFunction blendDensity(DensityFunction input) { return new BlendDensity(input); }

	record Clamp(DensityFunction f_208584_, double min, double max) implements Named {
		@Override
		public double m_207386_(FunctionContext context) { return Mth.m_14008_(f_208584_.m_207386_(context), min, max); }

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new Clamp(f_208584_.m_207456_(visitor), min, max));
		}

		@Override
		public double m_207402_() { return min; }

		@Override
		public double m_207401_() { return max; }
	}

	public static DensityFunction clamp(DensityFunction input, double min, double max) { return new Clamp(input, min, max); }

	public record Ap2(Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue)
			implements Named {
		public enum Type { ADD, MUL, MIN, MAX }

		/**
		 * Always builds an Ap2, where Minecraft makes a MulOrAdd for ADD or MUL when either
		 * argument is a Constant.
		 */
		static Ap2 create(Type type, DensityFunction a, DensityFunction b) {
			double aLo = a.m_207402_(), aHi = a.m_207401_(), bLo = b.m_207402_(), bHi = b.m_207401_();
			return switch (type) {
				case ADD -> new Ap2(type, a, b, aLo + bLo, aHi + bHi);
				case MUL -> new Ap2(type, a, b, Math.min(Math.min(aLo * bLo, aLo * bHi), Math.min(aHi * bLo, aHi * bHi)),
						Math.max(Math.max(aLo * bLo, aLo * bHi), Math.max(aHi * bLo, aHi * bHi)));
				case MIN -> new Ap2(type, a, b, Math.min(aLo, bLo), Math.min(aHi, bHi));
				case MAX -> new Ap2(type, a, b, Math.max(aLo, bLo), Math.max(aHi, bHi));
			};
		}

		@Override
		public double m_207386_(FunctionContext context) {
			// Evaluates both arguments every time, where Minecraft skips the second for MUL when
			// the first is 0 and for MIN or MAX when the first already lies beyond the second's
			// bounds.
			double a = argument1.m_207386_(context), b = argument2.m_207386_(context);
			return switch (type) {
				case ADD -> a + b;
				case MUL -> a * b;
				case MIN -> Math.min(a, b);
				case MAX -> Math.max(a, b);
			};
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(create(type, argument1.m_207456_(visitor), argument2.m_207456_(visitor)));
		}

		@Override
		public double m_207402_() { return minValue; }

		@Override
		public double m_207401_() { return maxValue; }
	}

	public record MulOrAdd(Type type, DensityFunction input, double minValue, double maxValue, double argument)
			implements Named {
		public enum Type { MUL, ADD }

		public static MulOrAdd create(Type type, DensityFunction input, double argument) {
			double lo = input.m_207402_(), hi = input.m_207401_();
			return type == Type.ADD ? new MulOrAdd(type, input, lo + argument, hi + argument, argument)
					: new MulOrAdd(type, input, Math.min(lo * argument, hi * argument), Math.max(lo * argument, hi * argument), argument);
		}

		@Override
		public double m_207386_(FunctionContext context) {
			double v = input.m_207386_(context);
			return type == Type.MUL ? v * argument : v + argument;
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(create(type, input.m_207456_(visitor), argument));
		}

		@Override
		public double m_207402_() { return minValue; }

		@Override
		public double m_207401_() { return maxValue; }
	}

	public record Mapped(Type type, DensityFunction input, double minValue, double maxValue) implements Named {
		public enum Type { ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE }

		public static Mapped create(Type type, DensityFunction input) {
			double lo = input.m_207402_(), hi = input.m_207401_();
			double a = transform(type, lo), b = transform(type, hi);
			if (type == Type.ABS || type == Type.SQUARE) {
				return new Mapped(type, input, lo <= 0 && hi >= 0 ? 0.0 : Math.min(a, b), Math.max(a, b));
			}
			return new Mapped(type, input, a, b);
		}

		static double transform(Type type, double v) {
			return switch (type) {
				case ABS -> Math.abs(v);
				case SQUARE -> v * v;
				case CUBE -> v * v * v;
				case HALF_NEGATIVE -> v > 0 ? v : v * 0.5;
				case QUARTER_NEGATIVE -> v > 0 ? v : v * 0.25;
				case SQUEEZE -> {
					double c = Mth.m_14008_(v, -1.0, 1.0);
					yield c / 2.0 - c * c * c / 24.0;
				}
			};
		}

		@Override
		public double m_207386_(FunctionContext context) { return transform(type, input.m_207386_(context)); }

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(create(type, input.m_207456_(visitor)));
		}

		@Override
		public double m_207402_() { return minValue; }

		@Override
		public double m_207401_() { return maxValue; }
	}

	public record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
			DensityFunction whenInRange, DensityFunction whenOutOfRange) implements Named {
		@Override
		public double m_207386_(FunctionContext context) {
			double v = input.m_207386_(context);
			return v >= minInclusive && v < maxExclusive ? whenInRange.m_207386_(context) : whenOutOfRange.m_207386_(context);
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new RangeChoice(input.m_207456_(visitor), minInclusive, maxExclusive,
					whenInRange.m_207456_(visitor), whenOutOfRange.m_207456_(visitor)));
		}

		@Override
		public double m_207402_() { return Math.min(whenInRange.m_207402_(), whenOutOfRange.m_207402_()); }

		@Override
		public double m_207401_() { return Math.max(whenInRange.m_207401_(), whenOutOfRange.m_207401_()); }
	}

	/** A function held by a registry holder. */
	public record HolderHolder(Holder<DensityFunction> f_208636_) implements Named {
		@Override
		public double m_207386_(FunctionContext context) { return f_208636_.m_203334_().m_207386_(context); }

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new HolderHolder(new Holder.Direct<>(f_208636_.m_203334_().m_207456_(visitor))));
		}

		/**
		 * Reads the holder's value without a check, where Minecraft gives infinite bounds for an
		 * unbound holder.
		 */
		@Override
		public double m_207402_() { return f_208636_.m_203334_().m_207402_(); }

		@Override
		public double m_207401_() { return f_208636_.m_203334_().m_207401_(); }
	}

	public record Spline(CubicSpline<Point, Coordinate> f_211702_) implements Named {
		/** The context a spline is evaluated at. */
		public record Point(DensityFunction.FunctionContext f_224139_) {
		}

		/** A spline coordinate: the value of a density function at the point. */
		public record Coordinate(Holder<DensityFunction> f_224122_) implements ToFloatFunction<Point> {
			@Override
			public float m_183321_(Point point) { return (float) f_224122_.m_203334_().m_207386_(point.f_224139_()); }

			/**
			 * Reads the value without a check, where Minecraft gives infinite bounds for an
			 * unbound holder.
			 */
			@Override
			public float minValue() { return (float) f_224122_.m_203334_().m_207402_(); }

			@Override
			public float maxValue() { return (float) f_224122_.m_203334_().m_207401_(); }

			public Coordinate mapAll(DensityFunction.Visitor visitor) {
				return new Coordinate(new Holder.Direct<>(f_224122_.m_203334_().m_207456_(visitor)));
			}
		}

		@Override
		public double m_207386_(FunctionContext context) { return f_211702_.m_183321_(new Point(context)); }

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new Spline(f_211702_.m_211396_(coordinate -> coordinate.mapAll(visitor))));
		}

		@Override
		public double m_207402_() { return f_211702_.minValue(); }

		@Override
		public double m_207401_() { return f_211702_.maxValue(); }
	}

	/** A noise sampled at a scale chosen by the input (cave shapes). */
	record WeirdScaledSampler(DensityFunction f_208425_, DensityFunction.NoiseHolder f_208427_,
			RarityValueMapper rarityValueMapper) implements Named {
		public enum RarityValueMapper {
			TYPE1(2.0), TYPE2(3.0);

			final double maxRarity;

			RarityValueMapper(double maxRarity) {
				this.maxRarity = maxRarity;
			}

			/**
			 * Has three steps, where Minecraft's rarity mappers step more finely between these
			 * values, so scales differ for some inputs.
			 */
			double rarity(double value) { return value < -0.5 ? 0.75 : value < 0.5 ? 1.0 : maxRarity; }
		}

		@Override
		public double m_207386_(FunctionContext context) {
			double rarity = rarityValueMapper.rarity(f_208425_.m_207386_(context));
			return rarity * Math.abs(f_208427_.getValue(context.m_207115_() / rarity, context.m_207114_() / rarity,
					context.m_207113_() / rarity));
		}

		@Override
		public DensityFunction m_207456_(Visitor visitor) {
			return visitor.m_214017_(new WeirdScaledSampler(f_208425_.m_207456_(visitor), visitor.visitNoise(f_208427_),
					rarityValueMapper));
		}

		@Override
		public double m_207402_() { return 0.0; }

		@Override
		public double m_207401_() { return rarityValueMapper.maxRarity * f_208427_.maxValue(); }
	}

	public static DensityFunction weirdScaledSampler(DensityFunction input, DensityFunction.NoiseHolder noise, boolean wide) {
		return new WeirdScaledSampler(input, noise, wide ? WeirdScaledSampler.RarityValueMapper.TYPE2
				: WeirdScaledSampler.RarityValueMapper.TYPE1);
	}

}
