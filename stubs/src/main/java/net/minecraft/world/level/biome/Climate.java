// Stand-in for Minecraft's Climate: climate parameters, the sampler that reads them from density
// functions, and the parameter list that finds the biome nearest to a sampled point through an
// R-tree (with a brute-force search beside it).
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
	/** Six climate parameters plus the offset, which the tree keeps as a seventh [o, o] parameter. */
	static final int PARAMETERS = 7;

	private Climate() {
	}

	static long quantize(double value) {
		return (long) (value * 10000.0);
	}

	/** A closed range of quantized values. */
	public record Parameter(long f_186813_, long f_186814_) {
		/** 0 inside the range, else the gap to the nearer end. */
		public long m_186825_(long value) {
			long above = value - f_186814_;
			long below = f_186813_ - value;
			return above > 0L ? above : Math.max(below, 0L);
		}

		Parameter span(Parameter other) {
			return new Parameter(Math.min(f_186813_, other.f_186813_), Math.max(f_186814_, other.f_186814_));
		}

		long center() {
			return (f_186813_ + f_186814_) / 2L;
		}
	}

	public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_,
			long f_187008_) {
		/** The six values and 0 for the offset parameter. */
		long[] vector() {
			return new long[]{f_187003_, f_187004_, f_187005_, f_187006_, f_187007_, f_187008_, 0L};
		}
	}

	public record ParameterPoint(Parameter f_186863_, Parameter f_186864_, Parameter f_186865_, Parameter f_186866_,
			Parameter f_186867_, Parameter f_186868_, long f_186869_) {
		/** Sum of the squared distances of the six parameters, plus the offset squared. */
		public long fitness(TargetPoint target) {
			return Mth.m_184643_(f_186863_.m_186825_(target.f_187003_()))
					+ Mth.m_184643_(f_186864_.m_186825_(target.f_187004_()))
					+ Mth.m_184643_(f_186865_.m_186825_(target.f_187005_()))
					+ Mth.m_184643_(f_186866_.m_186825_(target.f_187006_()))
					+ Mth.m_184643_(f_186867_.m_186825_(target.f_187007_()))
					+ Mth.m_184643_(f_186868_.m_186825_(target.f_187008_()))
					+ Mth.m_184643_(f_186869_);
		}

		Parameter[] parameterSpace() {
			return new Parameter[]{f_186863_, f_186864_, f_186865_, f_186866_, f_186867_, f_186868_,
					new Parameter(f_186869_, f_186869_)};
		}
	}

	/** Reads the six climate values at a block position from its density functions. */
	public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
			DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
			List<ParameterPoint> spawnTarget) {
		/**
		 * Takes block coordinates and quantizes each double as it is. The game's Sampler.sample
		 * takes quart coordinates, turns them into blocks itself, and casts each value to float
		 * before quantizing.
		 */
		public TargetPoint sample(int x, int y, int z) {
			DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x, y, z);
			return new TargetPoint(quantize(temperature.m_207386_(at)), quantize(humidity.m_207386_(at)),
					quantize(continentalness.m_207386_(at)), quantize(erosion.m_207386_(at)),
					quantize(depth.m_207386_(at)), quantize(weirdness.m_207386_(at)));
		}
	}

	public static class ParameterList<T> {
		private final List<Pair<ParameterPoint, T>> values;
		private final RTree<T> f_186847_;

		public ParameterList(List<Pair<ParameterPoint, T>> values) {
			if (values.isEmpty()) {
				throw new IllegalArgumentException("Need at least one value to build the search tree.");
			}
			this.values = values;
			this.f_186847_ = RTree.create(this.values);
		}

		public List<Pair<ParameterPoint, T>> m_186850_() {
			return values;
		}

		/** The value whose point is nearest to the target, found through the tree. */
		public T findValueIndex(TargetPoint target) {
			return f_186847_.search(target);
		}

		/** The value whose point is nearest to the target, checking every point; the first wins ties. */
		public T m_204254_(TargetPoint target) {
			T best = null;
			long bestFitness = Long.MAX_VALUE;
			for (Pair<ParameterPoint, T> pair : values) {
				long fitness = pair.getFirst().fitness(target);
				if (fitness < bestFitness) {
					bestFitness = fitness;
					best = pair.getSecond();
				}
			}
			return best;
		}
	}

	/** A bounding-box tree over the parameter points, nodes of at most {@link #CHILDREN} children. */
	static final class RTree<T> {
		private static final int CHILDREN = 6;

		private final Node<T> f_186910_;

		private RTree(Node<T> root) {
			this.f_186910_ = root;
		}

		static <T> RTree<T> create(List<Pair<ParameterPoint, T>> values) {
			List<Node<T>> leaves = new ArrayList<>();
			for (Pair<ParameterPoint, T> pair : values) {
				leaves.add(new Leaf<>(pair.getFirst(), pair.getSecond()));
			}
			return new RTree<>(build(leaves));
		}

		/**
		 * Sorts the nodes by the box centers of the parameter they spread most in and cuts them into at
		 * most six runs of equal size, each built the same way.
		 */
		private static <T> Node<T> build(List<Node<T>> nodes) {
			if (nodes.size() == 1) {
				return nodes.get(0);
			}
			if (nodes.size() <= CHILDREN) {
				return new SubTree<>(nodes);
			}
			// Here the split parameter is the one whose box centers spread widest. The game's
			// RTree tries every parameter and keeps the split whose child boxes are smallest in
			// total, so the tree's shape, and which leaf wins an exact tie, can differ.
			int widest = 0;
			long widestSpread = -1L;
			for (int p = 0; p < PARAMETERS; p++) {
				long low = Long.MAX_VALUE;
				long high = Long.MIN_VALUE;
				for (Node<T> node : nodes) {
					long center = node.f_186956_[p].center();
					low = Math.min(low, center);
					high = Math.max(high, center);
				}
				if (high - low > widestSpread) {
					widestSpread = high - low;
					widest = p;
				}
			}
			int sortBy = widest;
			List<Node<T>> sorted = new ArrayList<>(nodes);
			sorted.sort(Comparator.comparingLong(node -> node.f_186956_[sortBy].center()));
			int runs = Math.min(CHILDREN, (nodes.size() + CHILDREN - 1) / CHILDREN);
			List<Node<T>> children = new ArrayList<>();
			for (int r = 0; r < runs; r++) {
				children.add(build(sorted.subList(r * sorted.size() / runs, (r + 1) * sorted.size() / runs)));
			}
			return new SubTree<>(children);
		}

		T search(TargetPoint target) {
			// Each search starts with no candidate; the game's RTree starts from the leaf last
			// found on the same thread, which can also change the winner of a tie.
			long[] vector = target.vector();
			Leaf<T> best = f_186910_.nearest(vector, null, Long.MAX_VALUE);
			return best.f_186948_;
		}

		abstract static class Node<T> {
			protected final Parameter[] f_186956_;

			Node(Parameter[] parameterSpace) {
				this.f_186956_ = parameterSpace;
			}

			/** Squared distance from the vector to this node's box. */
			long distance(long[] vector) {
				long sum = 0L;
				for (int p = 0; p < PARAMETERS; p++) {
					sum += Mth.m_184643_(f_186956_[p].m_186825_(vector[p]));
				}
				return sum;
			}

			/** The nearest leaf below this node if it is nearer than {@code bestDistance}, else {@code best}. */
			abstract Leaf<T> nearest(long[] vector, Leaf<T> best, long bestDistance);
		}

		static final class SubTree<T> extends Node<T> {
			final Node<T>[] f_186965_;

			@SuppressWarnings("unchecked")
			SubTree(List<Node<T>> children) {
				super(bounds(children));
				this.f_186965_ = children.toArray(new Node[0]);
			}

			private static <T> Parameter[] bounds(List<Node<T>> children) {
				Parameter[] space = children.get(0).f_186956_.clone();
				for (Node<T> child : children) {
					for (int p = 0; p < PARAMETERS; p++) {
						space[p] = space[p].span(child.f_186956_[p]);
					}
				}
				return space;
			}

			@Override
			Leaf<T> nearest(long[] vector, Leaf<T> best, long bestDistance) {
				for (Node<T> child : f_186965_) {
					if (child.distance(vector) < bestDistance) {
						Leaf<T> found = child.nearest(vector, best, bestDistance);
						if (found != best) {
							best = found;
							bestDistance = found.distance(vector);
						}
					}
				}
				return best;
			}
		}

		static final class Leaf<T> extends Node<T> {
			final T f_186948_;

			Leaf(ParameterPoint point, T value) {
				super(point.parameterSpace());
				this.f_186948_ = value;
			}

			@Override
			Leaf<T> nearest(long[] vector, Leaf<T> best, long bestDistance) {
				return distance(vector) < bestDistance ? this : best;
			}
		}
	}
}
