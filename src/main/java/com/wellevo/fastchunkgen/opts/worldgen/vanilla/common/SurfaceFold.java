package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.base.common.util.Log;
import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_fold.ISurfaceContext;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/**
 * Folds a sequence of surface rules: rules that provably can't match at a given y, or under a
 * given stone depth / preliminary surface situation, are skipped for that block.
 *
 * <p>The y ranges come from y and vertical gradient conditions, the depth masks from stone depth
 * checks and the preliminary surface check. A canary compares the folded result with the full
 * rules for the first calls and then periodically; on any difference the fold is switched off
 * for the rest of the run and the full result is returned.
 */
public final class SurfaceFold {
    /** Recursion cap for the rule tree scans; deeper nodes are treated as unknown. */
    private static final int MAX_DEPTH = 48;
    /** Blocks checked against the full rules at first; afterwards one in CHECK_EVERY. */
    private static final int CANARY_CALLS = 64;
    /**
     * Must stay a power of two: the periodic check tests n & (CHECK_EVERY - 1), so with 4096 it
     * fires on every 4096th call.
     */
    private static final int CHECK_EVERY = 4096;

    /** Mask bits: the stone depth above / below exceeds every floor / ceiling depth check. */
    private static final int FLOOR = 1;
    private static final int CEILING = 2;
    /** Mask bit: the block lies below the minimum surface level. */
    private static final int PRELIMINARY = 4;
    /**
     * Count of mask values 0..7 and the stride of the per-y cache. Mask 0 rules nothing out.
     */
    private static final int MASKS = 8;

    /**
     * Nothing known dead, since no y is below MIN_VALUE or at or above MAX_VALUE.
     */
    private static final Dead NONE = new Dead(Long.MIN_VALUE, Long.MAX_VALUE);
    /**
     * Dead everywhere, since no y is both >= MAX_VALUE and < MIN_VALUE. Intersecting with it
     * returns the other range unchanged, so a sequence starts here and an empty one stays dead.
     */
    private static final Dead ALL = new Dead(Long.MAX_VALUE, Long.MIN_VALUE);
    /** Set (by whichever thread the canary catches first) to disable the folds for the run. */
    private static volatile boolean off;

    /**
     * The y range in which a rule or condition can never match.
     *
     * @param below   it is false for every y < below
     * @param from    and false for every y >= from
     */
    private record Dead(long below, long from) {
        /** Dead where either is: below takes the higher bound, from the lower one. */
        Dead union(Dead other) {
            // Example: Dead(10, MAX) union Dead(MIN, 50) gives Dead(10, 50), so only y 10..49 can
            // match.
            return new Dead(Math.max(below, other.below), Math.min(from, other.from));
        }

        /** Dead only where both are: below takes the lower bound, from the higher one. */
        Dead intersect(Dead other) {
            // Example: Dead(10, 60) intersect Dead(20, 50) gives Dead(10, 60).
            return new Dead(Math.min(below, other.below), Math.max(from, other.from));
        }

        boolean trivial() {
            return below == Long.MIN_VALUE && from == Long.MAX_VALUE;
        }
    }

    /** The scan's growable output; compacted into a Plan's arrays at the end. */
    private static final class Depths {
        final IntArrayList floor = new IntArrayList();
        final IntArrayList ceiling = new IntArrayList();
        /** Set when the tree exceeds MAX_DEPTH; the depth masks are then not computed. */
        boolean tooDeep;
    }

    private SurfaceFold() {
    }

    /**
     * The plan for these rules: the known plan if it was built for the same height range, else a
     * new one; null when the fold is off, there are fewer than two rules, or the scan fails.
     */
    public static Plan planFor(List<SurfaceRules.RuleSource> sources, SurfaceRules.Context batch,
                               Plan reusable) {
        if (off || sources.size() < 2) {
            return null;
        }
        try {
            var ctx = ((ISurfaceContext) (Object) batch).fcg$getGenerationContext();
            if (ctx == null) {
                return null;
            }
            int minY = ctx.m_142201_();
            int height = ctx.m_142208_();
            // Dead ranges come from anchors resolved against this context, so reuse depends on min
            // y and height. The rules are not compared, so the passed plan must have been built
            // from the same list.
            if (reusable != null && reusable.minY == minY && reusable.height == height) {
                return reusable;
            }
            int count = sources.size();
            long[] below = new long[count];
            long[] from = new long[count];
            int[] deadMasks = new int[count];
            boolean skippable = false;
            var depths = new Depths();
            // Every tree is scanned before any mask is decided, so tooDeep is final by then.
            for (var term : sources) {
                collect(term, depths, 0);
            }
            for (int i = 0; i < count; i++) {
                Dead dead = dead(sources.get(i), ctx, 0);
                below[i] = dead.below;
                from[i] = dead.from;
                skippable |= !dead.trivial();
                // Checks past the cap are missing from the floor and ceiling lists. The limits
                // could then come out too low and a mask would rule a reachable check false, so no
                // masks are computed.
                if (!depths.tooDeep) {
                    // Mask 0 is skipped because falseUnder claims nothing for it.
                    for (int mask = 1; mask < MASKS; mask++) {
                        if (deadUnder(sources.get(i), mask, 0)) deadMasks[i] |= 1 << mask;
                    }
                }
                skippable |= deadMasks[i] != 0;
            }
            return new Plan(minY, height, skippable, below, from, deadMasks,
                    depths.floor.toIntArray(), depths.ceiling.toIntArray());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static void collect(SurfaceRules.RuleSource rule, Depths predicates, int depth) {
        if (depth > MAX_DEPTH) {
            predicates.tooDeep = true;
            return;
        }
        Class<?> type = rule.getClass();
        if (type == SurfaceRules.TestRuleSource.class) {
            var test = (SurfaceRules.TestRuleSource) rule;
            // Only stone depth checks sitting directly as a test's condition are recorded,
            // matching what falseUnder recognises. One inside a Not is neither collected nor ruled
            // false.
            if (test.f_189808_().getClass() == SurfaceRules.StoneDepthCheck.class) {
                var check = (SurfaceRules.StoneDepthCheck) test.f_189808_();
                IntArrayList into = check.f_189743_() == CaveSurface.CEILING
                        ? predicates.ceiling : predicates.floor;
                into.add(check.f_189740_());
                into.add(check.f_189741_() ? 1 : 0);
                into.add(check.f_202182_());
            }
            collect(test.f_189809_(), predicates, depth + 1);
        } else if (type == SurfaceRules.SequenceRuleSource.class) {
            for (var child : ((SurfaceRules.SequenceRuleSource) rule).f_189697_()) {
                collect(child, predicates, depth + 1);
            }
        }
    }

    /**
     * Conservative: claims true only when the rule provably matches nothing under the mask.
     */
    private static boolean deadUnder(SurfaceRules.RuleSource rule, int mask, int depth) {
        if (depth > MAX_DEPTH) {
            return false;
        }
        Class<?> type = rule.getClass();
        if (type == SurfaceRules.TestRuleSource.class) {
            var test = (SurfaceRules.TestRuleSource) rule;
            // A test is dead if its condition is false under the mask or its body is dead.
            return falseUnder(test.f_189808_(), mask) || deadUnder(test.f_189809_(), mask, depth + 1);
        }
        if (type == SurfaceRules.SequenceRuleSource.class) {
            for (var child : ((SurfaceRules.SequenceRuleSource) rule).f_189697_()) {
                // A sequence is dead only if every child is, so an empty one is dead.
                if (!deadUnder(child, mask, depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        // Any other rule type may produce a block, so it is never claimed dead.
        return false;
    }

    private static boolean falseUnder(SurfaceRules.ConditionSource condition, int mask) {
        // Matched by identity with the instance m_189425_ returns, so a separate equal instance
        // stays unknown.
        if (condition == SurfaceRules.m_189425_()) {
            return (mask & PRELIMINARY) != 0;
        }
        if (condition.getClass() == SurfaceRules.StoneDepthCheck.class) {
            boolean ceiling = ((SurfaceRules.StoneDepthCheck) condition)
                    .f_189743_() == CaveSurface.CEILING;
            // Under this bit the stone depth exceeds every limit of that kind, so each such check
            // fails.
            return (mask & (ceiling ? CEILING : FLOOR)) != 0;
        }
        return false;
    }

    private static Dead dead(SurfaceRules.RuleSource rule, WorldGenerationContext ctx, int depth) {
        if (depth > MAX_DEPTH) {
            return NONE;
        }
        Class<?> type = rule.getClass();
        if (type == SurfaceRules.TestRuleSource.class) {
            var test = (SurfaceRules.TestRuleSource) rule;
            // A test can't match where either its condition or its body is dead.
            return deadCondition(test.f_189808_(), ctx, depth + 1)
                    .union(dead(test.f_189809_(), ctx, depth + 1));
        }
        if (type == SurfaceRules.SequenceRuleSource.class) {
            var result = ALL;
            for (var child : ((SurfaceRules.SequenceRuleSource) rule).f_189697_()) {
                // A sequence is dead only where every child is dead.
                result = result.intersect(dead(child, ctx, depth + 1));
            }
            return result;
        }
        return NONE;
    }

    private static Dead deadCondition(SurfaceRules.ConditionSource condition,
                                      WorldGenerationContext ctx, int depth) {
        if (depth > MAX_DEPTH) {
            return NONE;
        }
        Class<?> type = condition.getClass();
        if (type == SurfaceRules.YConditionSource.class) {
            var y = (SurfaceRules.YConditionSource) condition;
            // with no depth terms the check is a fixed y threshold: false below the anchor
            if (y.f_189445_() == 0 && !y.f_189446_()) {
                // Dead(anchor, MAX), so the rule can match only at or above the anchor.
                return new Dead(y.f_189444_().m_142322_(ctx), Long.MAX_VALUE);
            }
        } else if (type == SurfaceRules.VerticalGradientConditionSource.class) {
            var gradient = (SurfaceRules.VerticalGradientConditionSource) condition;
            long trueAtAndBelow = gradient.f_189829_().m_142322_(ctx);
            long falseAtAndAbove = gradient.f_189830_().m_142322_(ctx);
            // The max keeps the dead range above trueAtAndBelow even when the anchors are
            // inverted. True at 0 and false at 8 gives Dead(MIN, 8); true at 8 and false at 0
            // gives Dead(MIN, 9).
            return new Dead(Long.MIN_VALUE, Math.max(falseAtAndAbove, trueAtAndBelow + 1));
        } else if (type == SurfaceRules.NotConditionSource.class) {
            var inner = ((SurfaceRules.NotConditionSource) condition).f_189667_();
            Class<?> innerType = inner.getClass();
            if (innerType == SurfaceRules.YConditionSource.class) {
                var y = (SurfaceRules.YConditionSource) inner;
                if (y.f_189445_() == 0 && !y.f_189446_()) {
                    // The negated fixed check is false at and above the anchor.
                    return new Dead(Long.MIN_VALUE, y.f_189444_().m_142322_(ctx));
                }
            } else if (innerType == SurfaceRules.VerticalGradientConditionSource.class) {
                var gradient = (SurfaceRules.VerticalGradientConditionSource) inner;
                // The negated gradient is false at and below the true anchor, so it is dead below
                // anchor + 1.
                return new Dead(gradient.f_189829_().m_142322_(ctx) + 1, Long.MAX_VALUE);
            } else if (innerType == SurfaceRules.NotConditionSource.class) {
                // A double negation is read as the inner condition.
                return deadCondition(((SurfaceRules.NotConditionSource) inner).f_189667_(),
                        ctx, depth + 1);
            }
        }
        return NONE;
    }

    private static void switchOff(int blockY, BlockState folded, BlockState full) {
        // off is never cleared, so the fold stays off for the rest of the run.
        if (!off) {
            off = true;
            Log.MAIN.error(
                    "Surface rule fold switched off for this run: at y={} the folded rules gave {} and the full rules gave {}",
                    blockY, folded, full);
        }
    }

    /**
     * Per-rule dead ranges and depth masks, with the kept rule indices cached per y and mask.
     */
    public static final class Plan {
        private final int minY;
        private final int height;
        private final boolean skippable;
        /** Per rule: dead for y < below and for y >= from. */
        private final long[] below;
        private final long[] from;
        /** Per rule: bit (1 << mask) set if the rule can't match under that mask. */
        private final int[] deadMasks;
        /** Stone depth checks as triples: offset, adds surface depth, secondary depth range. */
        private final int[] floor;
        private final int[] ceiling;
        private final boolean depthMatters;
        private final boolean preliminaryMatters;
        private final int[] all;
        private final AtomicReferenceArray<int[]> byY;

        private Plan(int minY, int height, boolean skippable, long[] below, long[] from,
                     int[] deadMasks, int[] floor, int[] ceiling) {
            this.minY = minY;
            // A negative height is clamped so the cache can be allocated. With height 0 nothing is
            // cached and keep computes every time.
            this.height = Math.max(height, 0);
            this.skippable = skippable;
            this.below = below;
            this.from = from;
            this.deadMasks = deadMasks;
            this.floor = floor;
            this.ceiling = ceiling;
            int any = 0;
            for (int deadMask : deadMasks) {
                any |= deadMask;
            }
            // masks containing FLOOR or CEILING: 1, 2, 3, 5, 6, 7
            depthMatters = (any & 0xee) != 0;
            // masks containing PRELIMINARY: 4, 5, 6, 7
            preliminaryMatters = (any & 0xf0) != 0;
            // Identity index list. compute returns this same array when nothing is dropped, so a
            // length comparison selects the plain loop.
            all = new int[below.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            // No table when nothing is skippable. build then returns null, so keep is never
            // reached with a null table.
            byY = skippable ? new AtomicReferenceArray<>(this.height * MASKS) : null;
        }

        public SurfaceRules.SurfaceRule build(List<SurfaceRules.RuleSource> sources,
                                              SurfaceRules.Context batch) {
            if (!skippable || off) {
                return null;
            }
            var rules = new SurfaceRules.SurfaceRule[sources.size()];
            for (int i = 0; i < rules.length; i++) {
                // Applied in list order, so indices match the plan's per-rule arrays.
                rules[i] = sources.get(i).apply(batch);
            }
            return new Folded(rules, this, batch);
        }

        /**
         * The rule indices to keep for this block y and depth mask; cached for y inside the world
         * height and shared by every column.
         */
        private int[] keep(int blockY, int mask) {
            int column = blockY - minY;
            // Blocks outside the plan's height are computed on every call and not cached.
            if (column < 0 || column >= height) {
                return compute(blockY, mask);
            }
            // Example: column 3 with mask 5 is slot 3 * 8 + 5 = 29.
            int slot = column * MASKS + mask;
            int[] keep = byY.get(slot);
            // Racing threads may both compute a slot with equal results, so either set is fine.
            // Cached arrays are shared and must not be modified.
            if (keep == null) {
                keep = compute(blockY, mask);
                byY.set(slot, keep);
            }
            return keep;
        }

        private boolean alive(int check, int blockY, int mask) {
            // Live only inside [below, from) and when this mask's bit is clear.
            return blockY >= below[check] && blockY < from[check]
                    && (deadMasks[check] & (1 << mask)) == 0;
        }

        private int[] compute(int blockY, int mask) {
            int live = 0;
            for (int i = 0; i < all.length; i++) {
                if (alive(i, blockY, mask)) live++;
            }
            if (live == all.length) return all;
            var keep = new int[live];
            for (int i = 0, j = 0; i < all.length; i++) {
                if (alive(i, blockY, mask)) keep[j++] = i;
            }
            return keep;
        }

        /**
         * The largest stone depth at which any check of the group can still pass in this column;
         * deeper blocks fail them all. Integer.MIN_VALUE for an empty group.
         */
        private static int limit(int[] checks, int surfaceDepth, ISurfaceContext ctx) {
            // An empty group gives MIN_VALUE, so its bit is set for nearly every block. That rules
            // nothing false, since no check of that kind exists.
            if (checks.length == 0) return Integer.MIN_VALUE;
            int limit = Integer.MIN_VALUE;
            double secondary = Double.NaN;
            for (int i = 0; i < checks.length; i += 3) {
                int range = checks[i + 2];
                int extra = 0;
                if (range != 0) {
                    // Fetched at most once per call, and only when some check has a nonzero range.
                    // NaN marks it as not yet fetched.
                    if (Double.isNaN(secondary)) secondary = ctx.fcg$surfaceSecondary();
                    extra = (int) Mth.m_144914_(secondary, -1.0, 1.0, 0, range);
                }
                // Example: offset 0, flag set, surface depth 3 and no range give 1 + 0 + 3 = 4, so
                // stone depth 5 fails that check.
                limit = Math.max(limit, 1 + checks[i] + (checks[i + 1] != 0 ? surfaceDepth : 0) + extra);
            }
            return limit;
        }
    }

    /**
     * The folded sequence: the rules in their original order, with the ones the plan rules out for
     * the current block skipped. Depth limits are recomputed once per column.
     */
    private static final class Folded implements SurfaceRules.SurfaceRule {
        private final SurfaceRules.SurfaceRule[] rules;
        private final Plan plan;
        private final ISurfaceContext ctx;
        /**
         * calls and the column cache are plain fields, so one instance must not be used by several
         * threads at once.
         */
        private int calls;
        /**
         * MIN_VALUE so that the first call recomputes the limits.
         */
        private int columnX = Integer.MIN_VALUE;
        private int columnZ = Integer.MIN_VALUE;
        private int floorLimit;
        private int ceilingLimit;

        private Folded(SurfaceRules.SurfaceRule[] rules, Plan plan, SurfaceRules.Context batch) {
            this.rules = rules;
            this.plan = plan;
            this.ctx = (ISurfaceContext) (Object) batch;
        }

        private int mask(int x, int z, int blockY) {
            int mask = 0;
            if (plan.depthMatters) {
                // Limits are kept per column and recomputed only when x or z changes.
                if (x != columnX || z != columnZ) {
                    int surfaceDepth = ctx.fcg$getSurfaceDepth();
                    floorLimit = Plan.limit(plan.floor, surfaceDepth, ctx);
                    ceilingLimit = Plan.limit(plan.ceiling, surfaceDepth, ctx);
                    columnX = x;
                    columnZ = z;
                }
                if (ctx.fcg$getStoneDepthAbove() > floorLimit) mask |= FLOOR;
                if (ctx.fcg$getStoneDepthBelow() > ceilingLimit) mask |= CEILING;
            }
            if (plan.preliminaryMatters && blockY < ctx.fcg$minSurfaceLevel()) mask |= PRELIMINARY;
            return mask;
        }

        @Override
        public BlockState m_183550_(int x, int y, int z) {
            if (off) {
                return full(x, y, z);
            }
            int blockY = ctx.fcg$getBlockY();
            int[] keep = plan.keep(blockY, mask(x, z, blockY));
            BlockState result = null;
            // keep is the shared all array here, so the rules run in order without indirection.
            if (keep.length == rules.length) {
                for (var rule : rules) {
                    result = rule.m_183550_(x, y, z);
                    if (result != null) break;
                }
            } else {
                for (int idx : keep) {
                    result = rules[idx].m_183550_(x, y, z);
                    if (result != null) break;
                }
            }
            int n = ++calls;
            // Checks the first 64 calls, then calls 4096, 8192 and so on. With
            // ShortcutVerify.ENABLED every call is checked.
            if (ShortcutVerify.ENABLED || n <= CANARY_CALLS || (n & (CHECK_EVERY - 1)) == 0) {
                var expected = full(x, y, z);
                if (ShortcutVerify.ENABLED) {
                    ShortcutVerify.SURFACE_FOLD.record(expected == result,
                            blockY + ": " + result + " vs " + expected);
                }
                // Block states are compared by reference.
                if (expected != result) {
                    switchOff(blockY, result, expected);
                    // Don't hand out a wrong block, not even on the first mismatch.
                    return expected;
                }
            }
            return result;
        }

        private BlockState full(int x, int y, int z) {
            for (var rule : rules) {
                var state = rule.m_183550_(x, y, z);
                if (state != null) {
                    return state;
                }
            }
            return null;
        }
    }
}
