// Stand-in for Minecraft's SurfaceRules: rule sources and condition sources that pick the surface block
// at a position from the per-block state of a SurfaceRules.Context.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

public final class SurfaceRules {
	/** True at and above the minimum surface level of the block's column. */
	private static final ConditionSource ABOVE_PRELIMINARY_SURFACE = context -> () -> context.blockY >= context.getMinSurfaceLevel();

	/** The stand-in world's sea level, which the sand rule of {@link #overworldLike()} is placed against. */
	private static final int SEA_LEVEL = 63;

	/**
	 * The stand-in world's surface: bedrock fading out over the bottom five blocks, then, at and above
	 * the preliminary surface, sand (in deserts and on beaches, or below sea level) or grass on the top
	 * block of a floor, dirt down to the surface depth below it and gravel under overhangs, and deepslate
	 * fading in below y 8. One instance, as the world's settings hold it.
	 */
	private static final RuleSource OVERWORLD_LIKE = new SequenceRuleSource(List.of(
			new TestRuleSource(new VerticalGradientConditionSource("bedrock_floor",
					VerticalAnchor.aboveBottom(0), VerticalAnchor.aboveBottom(5)), new BlockRuleSource(Blocks.BEDROCK.m_49966_())),
			new TestRuleSource(ABOVE_PRELIMINARY_SURFACE, new SequenceRuleSource(List.of(
					new TestRuleSource(new StoneDepthCheck(0, false, 0, CaveSurface.FLOOR), new SequenceRuleSource(List.of(
							new TestRuleSource(new BiomeConditionSource(List.of(Biome.DESERT, Biome.BEACH)),
									new BlockRuleSource(Blocks.SAND.m_49966_())),
							new TestRuleSource(new NotConditionSource(new YConditionSource(VerticalAnchor.absolute(SEA_LEVEL - 1), 0, false)),
									new BlockRuleSource(Blocks.SAND.m_49966_())),
							new BlockRuleSource(Blocks.GRASS_BLOCK.m_49966_())))),
					new TestRuleSource(new StoneDepthCheck(0, true, 3, CaveSurface.FLOOR), new BlockRuleSource(Blocks.DIRT.m_49966_())),
					new TestRuleSource(new StoneDepthCheck(0, false, 0, CaveSurface.CEILING), new BlockRuleSource(Blocks.GRAVEL.m_49966_()))))),
			new TestRuleSource(new VerticalGradientConditionSource("deepslate",
					VerticalAnchor.absolute(0), VerticalAnchor.absolute(8)), new BlockRuleSource(Blocks.DEEPSLATE.m_49966_()))));

	private SurfaceRules() {
	}

	/** The one "at or above the preliminary surface" condition. */
	public static ConditionSource m_189425_() {
		return ABOVE_PRELIMINARY_SURFACE;
	}

	/**
	 * Minecraft has no such method; its overworld rule set covers many more biomes, layers and
	 * water tests than this small one.
	 */
	public static RuleSource overworldLike() {
		return OVERWORLD_LIKE;
	}

	/** Builds the rule for one context; the rule reads the context's current block when asked. */
	public interface RuleSource extends Function<Context, SurfaceRule> {
	}

	public interface SurfaceRule {
		/** The block for this position, or null when the rule does not match. */
		BlockState m_183550_(int x, int y, int z);
	}

	public interface ConditionSource extends Function<Context, Condition> {
	}

	public interface Condition {
		boolean test();
	}

	public record BlockRuleSource(BlockState resultState) implements RuleSource {
		@Override
		public SurfaceRule apply(Context context) {
			return (x, y, z) -> resultState;
		}
	}

	/** The rule of {@code f_189809_} where {@code f_189808_} holds. */
	public record TestRuleSource(ConditionSource f_189808_, RuleSource f_189809_) implements RuleSource {
		@Override
		public SurfaceRule apply(Context context) {
			Condition condition = f_189808_.apply(context);
			SurfaceRule then = f_189809_.apply(context);
			return (x, y, z) -> condition.test() ? then.m_183550_(x, y, z) : null;
		}
	}

	/** The first rule of the list that matches. */
	public record SequenceRuleSource(List<RuleSource> f_189697_) implements RuleSource {
		@Override
		public SurfaceRule apply(Context context) {
			SurfaceRule[] rules = new SurfaceRule[f_189697_.size()];
			for (int i = 0; i < rules.length; i++) {
				rules[i] = f_189697_.get(i).apply(context);
			}
			return (x, y, z) -> {
				for (SurfaceRule rule : rules) {
					BlockState state = rule.m_183550_(x, y, z);
					if (state != null) {
						return state;
					}
				}
				return null;
			};
		}
	}

	/**
	 * True while the stone depth from the floor (or ceiling) is at most 1 + offset, plus the surface
	 * depth if asked, plus up to the secondary depth range as the column's secondary surface value rises.
	 */
	public record StoneDepthCheck(int f_189740_, boolean f_189741_, int f_202182_, CaveSurface f_189743_)
			implements ConditionSource {
		@Override
		public Condition apply(Context context) {
			return () -> {
				int depth = f_189743_ == CaveSurface.CEILING ? context.stoneDepthBelow : context.stoneDepthAbove;
				int extra = f_202182_ == 0 ? 0 : (int) Mth.m_144914_(context.getSurfaceSecondary(), -1.0, 1.0, 0, f_202182_);
				return depth <= 1 + f_189740_ + (f_189741_ ? context.surfaceDepth : 0) + extra;
			};
		}
	}

	/** True where the block y (plus the stone depth above, if asked) reaches the anchor plus a multiple of the surface depth. */
	public record YConditionSource(VerticalAnchor f_189444_, int f_189445_, boolean f_189446_) implements ConditionSource {
		@Override
		public Condition apply(Context context) {
			return () -> context.blockY + (f_189446_ ? context.stoneDepthAbove : 0)
					>= f_189444_.m_142322_(context.context) + context.surfaceDepth * f_189445_;
		}
	}

	/** True at and below the first anchor, false at and above the second, and by chance in between. */
	public record VerticalGradientConditionSource(String randomName, VerticalAnchor f_189829_, VerticalAnchor f_189830_)
			implements ConditionSource {
		@Override
		public Condition apply(Context context) {
			long salt = randomName.hashCode();
			return () -> {
				int trueAtAndBelow = f_189829_.m_142322_(context.context);
				int falseAtAndAbove = f_189830_.m_142322_(context.context);
				int y = context.blockY;
				if (y <= trueAtAndBelow) {
					return true;
				}
				if (y >= falseAtAndAbove) {
					return false;
				}
				double chance = Mth.m_144851_(y, trueAtAndBelow, falseAtAndAbove, 1.0, 0.0);
				// The draw comes from the surface system's hash of the position, salted by the
				// name's hashCode; Minecraft instead uses a positional random factory made from
				// the name and takes its next float at the block.
				return context.system.random(context.blockX, y, context.blockZ, salt) < chance;
			};
		}
	}

	/** True where the block's biome is one of the list. */
	public record BiomeConditionSource(List<Holder<Biome>> biomes) implements ConditionSource {
		@Override
		public Condition apply(Context context) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			return () -> biomes.contains(context.biomeGetter.apply(pos.m_122178_(context.blockX, context.blockY, context.blockZ)));
		}
	}

	public record NotConditionSource(ConditionSource f_189667_) implements ConditionSource {
		@Override
		public Condition apply(Context context) {
			Condition target = f_189667_.apply(context);
			return () -> !target.test();
		}
	}

	/**
	 * The block the rules are asked about: the chunk and column it is in, its y, and how deep it lies
	 * under the floor above it and over the ceiling below it. The surface system moves it from block to
	 * block; the rules built from it read it when they run.
	 */
	public static final class Context {
		private final SurfaceSystem system;
		private final RandomState randomState;
		private final ChunkAccess chunk;
		private final NoiseChunk noiseChunk;
		private final Function<BlockPos, Holder<Biome>> biomeGetter;
		private final WorldGenerationContext context;
		/** The 16x16 cell whose corner surface levels are in preliminarySurfaceLevels; none at first. */
		private long lastPreliminarySurfaceCellOrigin = Long.MAX_VALUE;
		private final int[] preliminarySurfaceLevels = new int[4];
		private int blockX;
		private int blockZ;
		private int surfaceDepth;
		private int blockY;
		private int stoneDepthAbove;
		private int stoneDepthBelow;

		public Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk,
				Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomes, WorldGenerationContext context) {
			this.system = system;
			this.randomState = randomState;
			this.chunk = chunk;
			this.noiseChunk = noiseChunk;
			this.biomeGetter = biomeGetter;
			this.context = context;
		}

		/** Moves to a column. */
		void updateXZ(int blockX, int blockZ) {
			this.blockX = blockX;
			this.blockZ = blockZ;
			this.surfaceDepth = system.surfaceDepth(blockX, blockZ);
		}

		/** Moves to a block of the current column. */
		void updateY(int stoneDepthAbove, int stoneDepthBelow, int blockY) {
			this.stoneDepthAbove = stoneDepthAbove;
			this.stoneDepthBelow = stoneDepthBelow;
			this.blockY = blockY;
		}

		/** The column's secondary surface value, in [-1, 1]. */
		private double getSurfaceSecondary() {
			return system.surfaceSecondary(blockX, blockZ);
		}

		/**
		 * The preliminary surface level interpolated between the corners of the column's 16x16 cell,
		 * lowered by 8 and raised by the surface depth; the corners are cached for the last cell.
		 */
		private int getMinSurfaceLevel() {
			int cellX = blockX >> 4;
			int cellZ = blockZ >> 4;
			long origin = (long) cellX << 32 | cellZ & 0xFFFFFFFFL;
			if (origin != lastPreliminarySurfaceCellOrigin) {
				lastPreliminarySurfaceCellOrigin = origin;
				int x = cellX << 4;
				int z = cellZ << 4;
				preliminarySurfaceLevels[0] = noiseChunk.preliminarySurfaceLevel(x, z);
				preliminarySurfaceLevels[1] = noiseChunk.preliminarySurfaceLevel(x + 16, z);
				preliminarySurfaceLevels[2] = noiseChunk.preliminarySurfaceLevel(x, z + 16);
				preliminarySurfaceLevels[3] = noiseChunk.preliminarySurfaceLevel(x + 16, z + 16);
			}
			double level = Mth.lerp2((blockX & 15) / 16.0, (blockZ & 15) / 16.0, preliminarySurfaceLevels[0],
					preliminarySurfaceLevels[1], preliminarySurfaceLevels[2], preliminarySurfaceLevels[3]);
			return (int) Math.floor(level) + surfaceDepth - 8;
		}
	}
}
