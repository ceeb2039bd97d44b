package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.INoiseInterpolator;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Noise results shared between chunks generated from the same RandomState.
 *
 * Two kinds of results are shared, each only where a walk over the density function tree
 * shows it is safe:
 *
 *   columns — interpolator slot contents keyed by column, copied into other chunks'
 *             interpolators instead of being sampled again;
 *   levels  — one int per column, published once and read back by other chunks.
 *
 * The state is kept per RandomState in a weak map, so it goes away with the state.
 */
public final class SharedNoise {
    /** Returned by level() for a column that has no published level. */
    public static final int NO_LEVEL = Integer.MIN_VALUE;

    /**
     * When full, putColumn evicts the oldest entry by insertion order, even if borrowers are still
     * expected for it.
     */
    private static final int MAX_COLUMNS = 4096;
    /**
     * When full, putLevel clears every level at once. Later readers get NO_LEVEL and compute their
     * own.
     */
    private static final int MAX_LEVELS = 262144;

    /**
     * Weak keys let an entry go once its RandomState is unreachable, so a SharedNoise must never
     * hold its state. The synchronized wrapper also makes computeIfAbsent atomic, which gives one
     * instance per state.
     */
    private static final Map<RandomState, SharedNoise> BY_STATE = Collections.synchronizedMap(new WeakHashMap<>());

    private static final String DENSITY_FUNCTIONS = "net.minecraft.world.level.levelgen.DensityFunctions$";
    private static final String NOISE_CHUNK = "net.minecraft.world.level.levelgen.NoiseChunk$";
    private static final String LITHOFORM = "com.wellevo.lithoform.bowl.";

    // Cached answers of the shareability checks
    private static final byte UNKNOWN = 0;
    /**
     * UNKNOWN is zero, so the volatile fields start undecided without an initializer.
     */
    private static final byte NO = 1;
    private static final byte YES = 2;

    private final int minY;
    private final int height;
    private final int cellWidth;
    private final int cellHeight;
    /** Racy on purpose: at worst two threads compute the same answer. */
    private volatile byte columnsShareable;
    /** See columnsShareable. */
    private volatile byte levelsShareable;

    /**
     * Insertion-ordered, so removeFirst() drops the oldest published column. This map guards
     * itself and spare.
     */
    private final Long2ObjectLinkedOpenHashMap<Column> columns = new Long2ObjectLinkedOpenHashMap<>();
    private final ArrayDeque<double[]> spare = new ArrayDeque<>();
    /**
     * Guarded by its own monitor. Missing keys read as NO_LEVEL through the default set in the
     * constructor.
     */
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    private static final class Column {
        /**
         * Each part's slot is stored back to back. With 3 interpolators and slots of 17 doubles,
         * values holds 51 and slot k starts at k * 17.
         */
        final double[] values;
        final int parts;
        final long counterSteps;
        /** Borrowers still expected; the entry retires when it reaches zero. */
        int remaining;

        Column(double[] values, int parts, long counterSteps, int remaining) {
            this.values = values;
            this.parts = parts;
            this.counterSteps = counterSteps;
            this.remaining = remaining;
        }
    }

    private SharedNoise(int minY, int height, int cellWidth, int cellHeight) {
        this.minY = minY;
        this.height = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        this.levels.defaultReturnValue(NO_LEVEL);
    }

    /**
     * The shared state for a RandomState, or null when that state was first seen with a
     * different height or cell size (callers then compute on their own).
     */
    public static SharedNoise of(RandomState state, int minY, int height, int cellWidth, int cellHeight) {
        // The first caller's shape fixes the instance. Later callers with another min Y, height or
        // cell size get null rather than data of the wrong shape.
        final SharedNoise shared = BY_STATE.computeIfAbsent(
                state, key -> new SharedNoise(minY, height, cellWidth, cellHeight));

        return shared.minY == minY && shared.height == height && shared.cellWidth == cellWidth
                && shared.cellHeight == cellHeight ? shared : null;
    }

    /**
     * Whether interpolated columns can be shared for this state; decided once by sliceIsolated.
     */
    public boolean columnsShareable(List<NoiseChunk.NoiseInterpolator> interpolators,
                                    NoiseRouter router, List<?> cellCaches) {
        // Later calls reuse the answer and ignore their arguments, so the first caller's
        // interpolators and router decide for the whole state.
        if (this.columnsShareable == UNKNOWN) {
            this.columnsShareable = sliceIsolated(interpolators, router, cellCaches) ? YES : NO;
        }

        return this.columnsShareable == YES;
    }

    /**
     * Whether levels can be shared for this state; decided once from the initial density.
     */
    public boolean levelsShareable(DensityFunction initialDensity) {
        if (this.levelsShareable == UNKNOWN) {
            // PURE counts as shareable here, unlike in isYFree. Each call walks with a fresh memo.
            this.levelsShareable = kind(initialDensity, KIND_POINT, null, new IdentityHashMap<>(), 0) != IMPURE ? YES : NO;
        }

        return this.levelsShareable == YES;
    }

    /** Whether a function's samples cannot vary with y. */
    public static boolean isYFree(DensityFunction function) {
        // True for FREE or CONST; PURE and IMPURE give false.
        return kind(function, KIND_POINT, null, new IdentityHashMap<>(), 0) >= FREE;
    }

    /**
     * Copies a published column into the interpolators' slots. Returns the counter steps
     * stored with it, or -1 when there is none or its shape does not match.
     */
    public long takeColumn(long key, List<NoiseChunk.NoiseInterpolator> interpolators, boolean slice0, int i, boolean probe) {
        synchronized (this.columns) {
            final Column column = this.columns.get(key);

            // A missing entry or a different number of interpolators leaves the slots untouched.
            if (column == null || column.parts != interpolators.size()) return -1L;

            // Every slot must have the stored length
            final int length = column.values.length / column.parts;

            // All lengths are checked before any copy, so a mismatch never leaves the slots half
            // overwritten.
            for (int k = 0; k < column.parts; k++) {
                if (slot(interpolators.get(k), slice0, i).length != length) return -1L;
            }

            for (int k = 0; k < column.parts; k++) {
                System.arraycopy(column.values, k * length, slot(interpolators.get(k), slice0, i), 0, length);
            }

            // Retire the entry once every expected borrower has taken it
            if (!probe && --column.remaining <= 0) {
                // Probe takes never count down. The retired array waits in spare for a later put.
                this.columns.remove(key);
                this.spare.add(column.values);
            }

            return column.counterSteps;
        }
    }

    public void putColumn(long key, int sharers, List<NoiseChunk.NoiseInterpolator> interpolators, boolean slice0, int i, long counterSteps, boolean probe) {
        final int parts = interpolators.size();
        if (parts == 0) return;

        // Slot 0 sets the expected length; the other slots are compared against it inside the
        // lock.
        final int length = slot(interpolators.get(0), slice0, i).length;

        synchronized (this.columns) {
            // Already published by another thread: count this one as a borrower of it
            final Column raced = this.columns.get(key);
            // The caller keeps its own computed slots and nothing is copied. A probe call does not
            // count down.
            if (raced != null) {
                if (!probe && --raced.remaining <= 0) {
                    this.columns.remove(key);
                    this.spare.add(raced.values);
                }
                return;
            }

            // Checked before any eviction, so a shape mismatch returns with the map unchanged.
            for (int k = 1; k < parts; k++) {
                if (slot(interpolators.get(k), slice0, i).length != length) return;
            }

            // Eviction comes before poll(), so an evicted array of the right size can be reused at
            // once.
            if (this.columns.size() >= MAX_COLUMNS) {
                // Oldest entry goes back to the spare pool
                this.spare.add(this.columns.removeFirst().values);
            }

            double[] values = this.spare.poll();
            // A spare of another size is dropped, not put back. A reused array needs no clearing,
            // since every element is overwritten below.
            if (values == null || values.length != parts * length) {
                values = new double[parts * length];
            }

            for (int k = 0; k < parts; k++) {
                System.arraycopy(slot(interpolators.get(k), slice0, i), 0, values, k * length, length);
            }

            // Unless probing, the publisher counts as one of the sharers. With sharers = 4, three
            // non-probe takes retire the entry.
            this.columns.put(key, new Column(values, parts, counterSteps, probe ? sharers : sharers - 1));
        }
    }

    /** The published level of a column, or NO_LEVEL. */
    public int level(long column) {
        synchronized (this.levels) {
            // A stored level equal to Integer.MIN_VALUE reads the same as NO_LEVEL.
            return this.levels.get(column);
        }
    }

    public void putLevel(long column, int level) {
        synchronized (this.levels) {
            if (this.levels.size() >= MAX_LEVELS) {
                this.levels.clear();
            }

            this.levels.put(column, level);
        }
    }

    private static double[] slot(NoiseChunk.NoiseInterpolator interpolator, boolean slice0, int i) {
        final INoiseInterpolator corners = (INoiseInterpolator) interpolator;

        // Returns the live slot array, so callers copy straight into or out of the interpolator.
        return (slice0 ? corners.fcg$slice0() : corners.fcg$slice1())[i];
    }

    /**
     * Whether the interpolated functions can be shared per column: nothing beneath the
     * interpolators may be impure, the router and the cell caches must classify outside the
     * interpolation, and no CacheOnce used inside may also be reached from outside.
     */
    private static boolean sliceIsolated(List<NoiseChunk.NoiseInterpolator> interpolators, NoiseRouter router, List<?> cellCaches) {
        // Each walk mode gets its own memo, because the memo is keyed by node only and one node
        // can classify differently inside and outside.
        final Set<Object> inside = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Object, Integer> memo = new IdentityHashMap<>();

        for (NoiseChunk.NoiseInterpolator interpolator : interpolators) {
            if (kind(interpolator.m_207056_(), KIND_SLICE, inside, memo, 0) == IMPURE) return false;
        }

        final Set<Object> outside = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Object, Integer> outsideMemo = new IdentityHashMap<>();
        final Field[] routerParts = CellBounds.COMPONENTS.get(NoiseRouter.class);
        // With no router components found, nothing can be checked, so columns stay unshared.
        if (routerParts.length == 0) return false;

        try {
            for (Field part : routerParts) {
                if (kind(part.get(router), KIND_OUTSIDE, outside, outsideMemo, 0) == IMPURE) return false;
            }
        } catch (ReflectiveOperationException ignored) {
            return false;
        }

        for (Object cache : cellCaches) {
            if (kind(cache, KIND_OUTSIDE, outside, outsideMemo, 0) == IMPURE) return false;
        }

        // A CacheOnce reached from both sides would be shared between them
        for (Object cache : inside) {
            if (outside.contains(cache)) return false;
        }

        return true;
    }

    // Walk modes for kind(): beneath an interpolator, a whole function sampled per point,
    // and router parts or cell caches evaluated outside the interpolation
    private static final int KIND_SLICE = 0;

    private static final int KIND_POINT = 1;

    private static final int KIND_OUTSIDE = 2;

    // Node classes, weakest first, so a node combining inputs takes their minimum.
    // IMPURE cannot be shared; PURE depends on position including y; FREE does not depend
    // on y; CONST does not depend on position at all
    private static final int IMPURE = 0;

    private static final int PURE = 1;

    private static final int FREE = 2;

    private static final int CONST = 3;

    /** Classifies a node, memoized per node; unknown shapes and failures count as IMPURE. */
    private static int kind(Object node, int mode, Set<Object> cacheOnces, Map<Object, Integer> memo, int depth) {
        // Guards deep or cyclic trees. Hitting the limit is not memoized, but every node above it
        // records IMPURE.
        if (depth > 128) return IMPURE;

        final Integer known = memo.get(node);
        // A memo hit skips the walk, so a CacheOnce joins the set only on its first visit. A set
        // and its memo must always be used together.
        if (known != null) return known;

        int kind;
        try {
            kind = kind0(node, mode, cacheOnces, memo, depth);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            kind = IMPURE;
        }

        memo.put(node, kind);

        return kind;
    }

    private static int kind0(Object node, int mode, Set<Object> cacheOnces, Map<Object, Integer> memo, int depth) throws ReflectiveOperationException {
        // Vanilla's node types are nested classes, matched by their binary names
        final String name = node.getClass().getName();

        if (node instanceof DensityFunctions.MarkerOrMarked marked && name.startsWith(NOISE_CHUNK)) {
            final String type = name.substring(NOISE_CHUNK.length());

            // Outside the interpolation an interpolator is FREE without being walked, so nothing
            // beneath it joins the outside CacheOnce set.
            if (mode == KIND_OUTSIDE && type.equals("NoiseInterpolator")) return FREE;

            final int inner = kind(marked.m_207056_(), mode, cacheOnces, memo, depth + 1);

            // A CacheOnce over a constant yields the same value wherever it is used, so the
            // overlap check ignores it. Point walks track none.
            if (mode != KIND_POINT && type.equals("CacheOnce") && inner != CONST) {
                cacheOnces.add(node);
            }

            int kind;
            switch (type) {
                case "NoiseInterpolator":
                case "CacheAllInCell":
                    // Beneath an interpolator, a nested interpolator or per-cell cache makes the
                    // slice unshareable.
                    kind = mode == KIND_SLICE ? IMPURE : inner;
                    break;

                case "CacheOnce":
                    kind = inner;
                    break;

                case "FlatCache":
                case "Cache2D":
                    // Except outside the interpolation, these caches must wrap a FREE or CONST
                    // function; anything weaker is IMPURE.
                    kind = mode != KIND_OUTSIDE && inner < FREE ? IMPURE : inner;
                    break;

                default:
                    kind = IMPURE;
            }

            return kind;
        }

        if (node instanceof BlendedNoise) return PURE;

        if (node instanceof ColumnNoise column) {
            return kind(column.inner(), mode, cacheOnces, memo, depth + 1);
        }

        if (node instanceof PointNoise point) {
            return kind(point.inner(), mode, cacheOnces, memo, depth + 1);
        }

        if (node instanceof ColumnMarker marker) {
            return kind(marker.inner, mode, cacheOnces, memo, depth + 1);
        }

        if (name.startsWith(LITHOFORM)) {
            return lithoform(node, name.substring(LITHOFORM.length()), mode, cacheOnces, memo, depth);
        }

        // Only non-marker NoiseChunk classes and BeardifierOrMarker reach this. In other modes
        // they get no special case.
        if (mode == KIND_OUTSIDE && (node instanceof DensityFunctions.BeardifierOrMarker
                || name.startsWith(NOISE_CHUNK))) {
            return PURE;
        }

        if (!name.startsWith(DENSITY_FUNCTIONS)) return IMPURE;

        // Indices into parts follow the order CellBounds.COMPONENTS gives for the class. A wrong
        // index throws and ends as IMPURE.
        final Field[] parts = CellBounds.COMPONENTS.get(node.getClass());
        int kind;

        switch (name.substring(DENSITY_FUNCTIONS.length())) {
            case "Constant":
            case "BlendAlpha":
            case "BlendOffset":
                kind = CONST;
                break;

            case "ShiftA":
            case "ShiftB":
            case "EndIslandDensityFunction":
                kind = FREE;
                break;

            case "YClampedGradient":
            case "Shift":
                kind = PURE;
                break;

            // A y scale of zero makes the noise independent of y
            case "Noise":
                kind = ((Double) parts[2].get(node)) == 0.0 ? FREE : PURE;
                break;

            case "ShiftedNoise":
                // The weakest of the inputs in parts 0 to 2, capped at PURE unless the y scale in
                // parts[4] is zero.
                kind = Math.min(Math.min(child(node, parts[0], mode, cacheOnces, memo, depth), child(node, parts[1], mode, cacheOnces, memo, depth)),
                        Math.min(child(node, parts[2], mode, cacheOnces, memo, depth), ((Double) parts[4].get(node)) == 0.0 ? FREE : PURE));
                break;

            case "WeirdScaledSampler":
                kind = Math.min(child(node, parts[0], mode, cacheOnces, memo, depth), PURE);
                break;

            case "Ap2":
                kind = Math.min(child(node, parts[1], mode, cacheOnces, memo, depth), child(node, parts[2], mode, cacheOnces, memo, depth));
                break;

            case "MulOrAdd":
            case "Mapped":
                kind = child(node, parts[1], mode, cacheOnces, memo, depth);
                break;

            case "Clamp":
            case "BlendDensity":
                kind = child(node, parts[0], mode, cacheOnces, memo, depth);
                break;

            case "RangeChoice":
                // Only parts 0, 3 and 4 are walked; the result is their weakest.
                kind = Math.min(child(node, parts[0], mode, cacheOnces, memo, depth), Math.min(child(node, parts[3], mode, cacheOnces, memo, depth),
                        child(node, parts[4], mode, cacheOnces, memo, depth)));
                break;

            case "HolderHolder":
                kind = kind(((Holder<?>) parts[0].get(node)).m_203334_(), mode, cacheOnces, memo, depth + 1);
                break;

            case "Spline":
                kind = spline(((DensityFunctions.Spline) node).f_211702_(), mode, cacheOnces, memo, depth + 1);
                break;

            default:
                kind = IMPURE;
        }

        return kind;
    }

    /** Node types of the Lithoform mod, classified like vanilla's. */
    private static int lithoform(Object node, String type, int mode, Set<Object> cacheOnces, Map<Object, Integer> memo, int depth)
            throws ReflectiveOperationException {
        final Field[] parts = CellBounds.COMPONENTS.get(node.getClass());
        int kind;

        switch (type) {
            case "MouthGate":
                kind = FREE;
                break;

            case "BowlOffset":
            case "BowlMask":
                // Capped at FREE, so even a constant input never makes these CONST.
                kind = Math.min(child(node, parts[0], mode, cacheOnces, memo, depth), FREE);
                break;

            case "Special3D":
            case "SpecialDry":
                kind = Math.min(child(node, parts[0], mode, cacheOnces, memo, depth), PURE);
                break;

            default:
                kind = IMPURE;
        }

        return kind;
    }

    private static int child(Object node, Field part, int mode, Set<Object> cacheOnces, Map<Object, Integer> memo, int depth)
            throws ReflectiveOperationException {
        return kind(part.get(node), mode, cacheOnces, memo, depth + 1);
    }

    /** Depth-limited like kind(); only coordinate-driven multipoint splines are understood. */
    private static int spline(CubicSpline<?, ?> spline, int mode, Set<Object> cacheOnces, Map<Object, Integer> memo, int depth) {
        if (depth > 128) return IMPURE;

        // Constant splines are CONST. Any other shape but a multipoint on a Coordinate is IMPURE.
        if (spline instanceof CubicSpline.Constant) return CONST;
        if (!(spline instanceof CubicSpline.Multipoint<?, ?> multipoint)) return IMPURE;

        if (!(multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate)) return IMPURE;

        // The result is the weakest of the coordinate's function and every nested value spline.
        int kind = kind(coordinate.f_224122_().m_203334_(), mode, cacheOnces, memo, depth + 1);

        for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
            kind = Math.min(kind, spline(value, mode, cacheOnces, memo, depth + 1));
        }

        return kind;
    }
}
