/*
 * Finds the parts of a router's final density function that stay constant within a column and
 * wraps them in ColumnMarker nodes, and wraps costly subtrees that occur more than once as shared
 * point markers. hoist runs this once per RandomState and router and keeps the result in a weak
 * map. Hoister makes two visitor passes: the first uses free, cost and strip to mark the largest
 * column-constant subtrees, and the second counts references and wraps repeated pure subtrees. A
 * marker evaluates exactly like its inner function until wrap turns it into a ColumnNoise or
 * PointNoise for an area.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * A placeholder node that evaluates, bounds and serializes exactly as its inner function, so a
 * marked tree behaves like the unmarked one until wrap replaces the marker for a given area.
 */
public final class ColumnMarker implements DensityFunction {
    /** The function the marker wraps */
    final DensityFunction inner;

    /** Identity for equality and hashing - markers with the same id are equal */
    private final int id;

    /**
     * {@code true} for a shared subtree, which is wrapped into a {@link PointNoise} rather than a
     * {@link ColumnNoise}.
     */
    private final boolean point;

    private ColumnMarker(DensityFunction inner, int id, boolean point) {
        this.inner = inner;
        this.id = id;
        this.point = point;
    }

    /**
     * Wraps the marked function for evaluation over the area starting at {@code minX}, {@code minZ} with the
     * given size.
     */
    public DensityFunction wrap(int minX, int minZ, int size) {
        // Leave inner function untouched if broken
        if (ShortcutVerify.COLUMN_NOISE.broken()) {
            // While the shortcut is reported broken, the inner function is returned as it is, so
            // evaluation takes the full path.
            return this.inner;
        }

        // Shared subtrees get a PointNoise, which takes no area, while column markers get a
        // ColumnNoise bound to minX, minZ and size.
        return this.point ? new PointNoise(this.inner) : new ColumnNoise(this.inner, minX, minZ, size);
    }

    /** Returns the router with its column functions hoisted, built once per random state and router. */
    public static NoiseRouter hoist(RandomState random, NoiseRouter router) {
        // Entries are keyed by RandomState in a weak, synchronized map, so they are dropped once
        // the state is no longer reachable elsewhere.
        Hoisted hoisted = HOISTED.get(random);

        // Rebuild if not built already, or the router changed
        if (hoisted == null || hoisted.from != router) {
            // Reuse is decided by router identity, not equality, so passing a different router
            // instance for the same state rebuilds and replaces the entry.
            hoisted = new Hoisted(router, hoisted(router));

            HOISTED.put(random, hoisted);
        }

        // Returns the stored router, so callers sharing a state and router get the same instance
        // and the same marker objects.
        return hoisted.to;
    }

    /**
     * Marks the column-constant subtrees of the final density function and shares repeated pure subtrees.
     * Falls back to the original function if that fails.
     */
    private static NoiseRouter hoisted(NoiseRouter router) {
        DensityFunction density;

        // Any RuntimeException from either pass, including the IllegalStateException that count
        // throws on a reflection failure, leaves the router's own final density in place.
        try {
            // One Hoister serves both passes, so its memo caches and marker count carry over into
            // sharer.
            Hoister hoister = new Hoister();

            // First pass marks column functions, second pass shares repeated subtrees
            DensityFunction columns = router.f_209391_().m_207456_(hoister);

            // The sharer is built from the tree the first pass produced, so its use counts and
            // shared keys contain the column markers rather than the functions they replaced.
            density = columns.m_207456_(hoister.sharer(columns));
        } catch (RuntimeException e) {
            // Fall back to the unhoisted function
            density = router.f_209391_();
        }

        // Interning by equals maps each function to the first equal one the router walk meets, so
        // markers with the same id become a single instance in the returned router.
        Map<DensityFunction, DensityFunction> interned = new HashMap<>();

        // Every field of the input router is passed through in order, except the final density
        // slot, which receives the hoisted density.
        return new NoiseRouter(
                router.f_209378_(), router.f_209379_(), router.f_209380_(),
                router.f_209381_(), router.f_209384_(), router.f_224392_(),

                router.f_209386_(), router.f_209387_(), router.f_209388_(),
                router.f_209389_(), router.f_209390_(), density,
                router.f_209392_(), router.f_209393_(), router.f_209394_()
        ).m_224412_(f -> interned.computeIfAbsent(f, k -> k));
    }

    /**
     * Class name prefixes that pure, free and cost use to recognise the nested DensityFunctions
     * types and the bowl functions by name.
     */
    private static final String DENSITY_FUNCTIONS = "net.minecraft.world.level.levelgen.DensityFunctions$";
    private static final String LITHOFORM = "com.wellevo.lithoform.bowl.";

    /**
     * Minimum estimated cost for a repeated pure subtree to be shared; a single Noise at 16 falls
     * short, while an Ap2 over two Noise nodes reaches 1 + 16 + 16 = 33.
     */
    private static final int WORTH_SHARING = 24;
    /**
     * Minimum cost for a column-constant subtree to be marked; a zero-y-scale Noise at 16
     * qualifies, and so does a bowl function at exactly 12, but an Ap2 of two Constants at 1 does
     * not.
     */
    private static final int WORTH_CACHING = 12;

    /** The density function visitor which gathers the candidates to be hoisted */
    private static final class Hoister implements Visitor {
        /**
         * One marker per plain function, keyed by equals, so equal column-constant subtrees found
         * anywhere in the tree share one id; ids run 0, 1, 2 in the order they are found.
         */
        private final Map<DensityFunction, ColumnMarker> markers = new HashMap<>();

        /** Cache of free functions */
        private final IdentityHashMap<Object, Boolean> free = new IdentityHashMap<>();
        /** Cost cache */
        private final IdentityHashMap<Object, Integer> costs = new IdentityHashMap<>();
        /** Cache of pure functions */
        private final IdentityHashMap<Object, Boolean> pure = new IdentityHashMap<>();

        @Override
        public DensityFunction m_214017_(DensityFunction function) {
            // Any column markers already below a FlatCache are unwrapped, so no marker remains
            // inside it.
            if ("FlatCache".equals(markerType(function))) {
                // Flat caches are dropped
                return strip(function);
            }

            // free0 accepts any ColumnMarker, so a node over already-marked children still counts
            // as free; stripping then folds those markers back into one larger subtree that takes
            // a single marker.
            if (free(function)) {
                DensityFunction plain = strip(function);
                // Cost is measured on the stripped tree, so a parent is priced with its children's
                // real costs; for example, Mapped over a zero-y-scale Noise costs 1 + 16 = 17 and
                // is marked.
                if (cost(plain) < WORTH_CACHING) {
                    // Too cheap to be worth caching
                    return plain;
                }

                ColumnMarker column = markers.get(plain);

                if (column == null) {
                    // The id is the map size before insertion, which keeps ids unique among column
                    // markers.
                    column = new ColumnMarker(plain, markers.size(), false);

                    markers.put(plain, column);
                }

                // Returning the marker puts it in place of the free subtree in the mapped tree.
                return column;
            }

            // No marker
            return function;
        }

        /** The function with any column markers unwrapped */
        private static DensityFunction strip(DensityFunction function) {
            // Maps the whole tree with a visitor that replaces each ColumnMarker by its inner
            // function and leaves other nodes as they are.
            return function.m_207456_(f -> f instanceof ColumnMarker marker ? marker.inner : f);
        }

        /** The visitor that marks subtrees which are used more than once and worth sharing. */
        private DensityFunction.Visitor sharer(DensityFunction root) {
            // Counts run over the first pass's result, so a subtree reached through several
            // parents gets a count above 1.
            Map<DensityFunction, Integer> uses = new HashMap<>();
            this.count(root, uses);

            Map<DensityFunction, ColumnMarker> shared = new HashMap<>();

            // The iteration order of the HashMap decides which shared subtree gets which id.
            for (Map.Entry<DensityFunction, Integer> use : uses.entrySet()) {
                DensityFunction function = use.getKey();

                if (use.getValue() > 1 && !(function instanceof ColumnMarker) &&
                        this.cost(function) >= WORTH_SHARING && this.pure(function)) {
                    // Point ids start after the column marker ids, so with 3 column markers the
                    // first shared subtree gets id 3 and the next gets 4, and no point marker ever
                    // equals a column marker.
                    shared.put(function, new ColumnMarker(function, this.markers.size() + shared.size(), true));
                }
            }

            return node -> {
                if (node instanceof ColumnMarker column) {
                    // Any point markers placed inside a column marker's inner tree are stripped,
                    // so after this pass a column marker holds no nested markers; its id and kind
                    // are kept.
                    return new ColumnMarker(strip(column.inner), column.id, column.point);
                }

                if ("FlatCache".equals(markerType(node))) {
                    return strip(node);
                }

                if (shared.isEmpty()) {
                    return node;
                }

                // Unwrap prior shared instances to identify nodes that are identical to them
                DensityFunction plain = node.m_207456_(f -> f instanceof ColumnMarker column && column.point ? column.inner : f);
                ColumnMarker marker = shared.get(plain);

                // The marker wraps node as mapped, not plain, so point markers already inside it
                // stay nested within the new one.
                return marker == null ? node : new ColumnMarker(node, marker.id, true);
            };
        }

        /** Counts how many times each function is referenced, walking each subtree once */
        private void count(Object node, Map<DensityFunction, Integer> uses) throws IllegalStateException {
            // A holder is transparent here: the value it holds is counted, not the holder.
            if (node instanceof Holder<?> holder) {
                this.count(holder.m_203334_(), uses);

                return;
            }

            // A Multipoint's coordinate function is walked only when the coordinate is a
            // Spline.Coordinate, while its point values are walked either way; other spline kinds
            // are skipped.
            if (node instanceof CubicSpline) {
                if (node instanceof CubicSpline.Multipoint<?, ?> multipoint) {
                    if (multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate) {
                        this.count(coordinate.f_224122_(), uses);
                    }

                    for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
                        this.count(value, uses);
                    }
                }

                // Nothing to count inside a constant
                return;
            }

            if (node instanceof DensityFunction function) {
                // Don't walk a subtree that is already known
                if (uses.merge(function, 1, Integer::sum) > 1 || node instanceof ColumnMarker) {
                    return;
                }

                String marker = markerType(node);

                if (marker != null) {
                    // Flat caches are not walked into
                    if (!marker.equals("FlatCache")) {
                        // Other marker kinds are walked through to the function they wrap, so
                        // their content can reach the sharing counts, while a FlatCache's content
                        // does not.
                        this.count(((DensityFunctions.MarkerOrMarked) node).m_207056_(), uses);
                    }

                    return;
                }

                try {
                    // Every component field is visited; values that are not functions, holders or
                    // splines match no branch and are ignored.
                    for (Field part : CellBounds.COMPONENTS.get(node.getClass())) {
                        this.count(part.get(node), uses);
                    }
                } catch (ReflectiveOperationException e) {
                    // Wrapping the failure as an IllegalStateException turns it into a
                    // RuntimeException, which hoisted catches to fall back to the unhoisted
                    // density.
                    throw new IllegalStateException(e);
                }
            }
        }

        /** Whether a function tree is built only from known function types */
        private boolean pure(Object node) {
            Boolean known = this.pure.get(node);

            if (known != null) {
                return known;
            }

            boolean result;

            try {
                // A reflection failure counts as impure, so that subtree is never shared.
                result = this.pure0(node);
            } catch (ReflectiveOperationException e) {
                result = false;
            }

            this.pure.put(node, result);

            return result;
        }

        /** {@link #pure(Object)} without memoizing */
        private boolean pure0(Object node) throws ReflectiveOperationException {
            // Markers and BlendedNoise are accepted outright, without inspecting their contents.
            if (node instanceof ColumnMarker || node instanceof BlendedNoise) {
                return true;
            }

            if (node instanceof Holder<?> holder) {
                return this.pure(holder.m_203334_());
            }

            if (node instanceof CubicSpline.Constant) {
                return true;
            }

            if (node instanceof CubicSpline.Multipoint<?, ?> multipoint) {
                // A Multipoint whose coordinate is of any other type is rejected.
                if (!(multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate) ||
                        !this.pure(coordinate.f_224122_())) {
                    return false;
                }

                for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
                    if (!this.pure(value)) {
                        return false;
                    }
                }

                return true;
            }

            String marker = markerType(node);

            if (marker != null) {
                // Only FlatCache and Cache2D markers may sit inside a shared subtree; any other
                // marker type makes it impure.
                if (!(marker.equals("FlatCache") || marker.equals("Cache2D"))) {
                    return false;
                }

                return this.pure(((DensityFunctions.MarkerOrMarked) node).m_207056_());
            }

            // Types are recognised by runtime class name, so a class outside these two prefixes,
            // or one not listed below, is never pure.
            String name = node.getClass().getName();

            // Only known function types count as pure
            boolean known;

            if (name.startsWith(LITHOFORM)) {
                known = switch (name.substring(LITHOFORM.length())) {
                    case "MouthGate" -> true;
                    case "BowlOffset", "BowlMask" -> true;
                    default -> false;
                };
            } else {
                known = name.startsWith(DENSITY_FUNCTIONS) && switch (name.substring(DENSITY_FUNCTIONS.length())) {
                    case "Constant" -> true;
                    case "BlendAlpha", "BlendOffset" -> true;
                    case "ShiftA", "ShiftB", "Shift", "EndIslandDensityFunction" -> true;
                    case "Noise", "ShiftedNoise" -> true;
                    case "YClampedGradient" -> true;
                    case "WeirdScaledSampler" -> true;
                    case "Ap2", "MulOrAdd", "Mapped", "Clamp", "RangeChoice", "HolderHolder" -> true;
                    case "Spline" -> true;
                    default -> false;
                };
            }

            if (!known) {
                return false;
            }

            // After the type check, every function, spline or function-holding part must itself be
            // pure; other fields, such as numbers, are skipped by isPart.
            for (Field part : CellBounds.COMPONENTS.get(node.getClass())) {
                Object value = part.get(node);

                if (isPart(value) && !this.pure(value)) {
                    return false;
                }
            }

            return true;
        }

        /** Whether the function's value does not change within a column */
        private boolean free(Object node) {
            Boolean known = this.free.get(node);

            if (known != null) {
                return known;
            }

            boolean result;

            try {
                // As with pure, a reflection failure counts as not free.
                result = this.free0(node);
            } catch (ReflectiveOperationException e) {
                result = false;
            }

            this.free.put(node, result);

            return result;
        }

        /** {@link #free(Object)} without memoizing */
        private boolean free0(Object node) throws ReflectiveOperationException {
            if (node instanceof ColumnMarker) {
                return true;
            }

            if (node instanceof Holder<?> holder) {
                return this.free(holder.m_203334_());
            }

            if (node instanceof CubicSpline<?, ?> spline) {
                return this.freeSpline(spline);
            }

            String marker = markerType(node);

            if (marker != null) {
                // CacheOnce also passes through, while any other marker type makes the node count
                // as column-dependent.
                return switch (marker) {
                    // Pass through to the marked function
                    case "FlatCache", "Cache2D", "CacheOnce" -> this.free(((DensityFunctions.MarkerOrMarked) node).m_207056_());
                    default -> false;
                };
            }

            String name = node.getClass().getName();
            // The Noise and ShiftedNoise cases read components by index in this array, parts[2]
            // and parts[4], and cast them to double, so they rely on the field order it returns.
            Field[] parts = CellBounds.COMPONENTS.get(node.getClass());

            if (name.startsWith(LITHOFORM)) {
                return switch (name.substring(LITHOFORM.length())) {
                    // MouthGate counts as free regardless of its parts.
                    case "MouthGate" -> true;
                    case "BowlOffset", "BowlMask" -> this.freeParts(node, parts);
                    default -> false;
                };
            }

            if (!name.startsWith(DENSITY_FUNCTIONS)) {
                return false;
            }

            // Types missing here, such as Shift, YClampedGradient and WeirdScaledSampler, fall to
            // default and count as column-dependent.
            return switch (name.substring(DENSITY_FUNCTIONS.length())) {
                case "Constant", "BlendAlpha", "BlendOffset" -> true;
                case "ShiftA", "ShiftB", "EndIslandDensityFunction" -> true;
                // A zero y scale keeps the noise constant in the column
                case "Noise" -> (double) parts[2].get(node) == 0.0D;
                // ShiftedNoise needs both a zero at parts[4] and every function part free.
                case "ShiftedNoise" -> (double) parts[4].get(node) == 0.0D && this.freeParts(node, parts);
                case "Ap2", "MulOrAdd", "Mapped", "Clamp", "RangeChoice", "HolderHolder" -> this.freeParts(node, parts);
                case "Spline" -> this.freeParts(node, parts);
                default -> false;
            };
        }

        /** Whether every function part of the node is free */
        private boolean freeParts(Object node, Field[] parts) throws ReflectiveOperationException {
            // Leaves and memberless types have no dependencies to be constant from
            if (parts.length == 0) {
                return false;
            }

            // Non-function fields such as numbers are ignored, so only the function, spline and
            // holder parts decide.
            for (Field part : parts) {
                Object value = part.get(node);

                if (isPart(value) && !this.free(value)) {
                    return false;
                }
            }

            return true;
        }

        /** {@link #free(Object)} for splines */
        private boolean freeSpline(CubicSpline<?, ?> spline) {
            // A constant spline is free; a Multipoint needs a Spline.Coordinate whose function is
            // free plus free point values, and any other spline kind is not free.
            if (spline instanceof CubicSpline.Constant) {
                return true;
            }

            if (spline instanceof CubicSpline.Multipoint<?, ?> multipoint) {
                if (!(multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate) ||
                        !this.free(coordinate.f_224122_())) {
                    return false;
                }

                for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
                    if (!this.free(value)) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        /** Estimated evaluation cost of a function tree. */
        private int cost(Object node) {
            Integer known = this.costs.get(node);

            if (known != null) {
                return known;
            }

            int cost;

            try {
                cost = this.cost0(node);
            } catch (ReflectiveOperationException e) {
                // Unknown cost counts as nothing
                cost = 0;
            }

            // The cap bounds the sums: costs add the children's cost at each reference, so a tree
            // that reuses subtrees can double per level and would otherwise overflow int.
            if (cost > 1024 * 1024) {
                cost = 1024 * 1024;
            }

            this.costs.put(node, cost);

            return cost;
        }

        /** {@link #cost(Object)} without memoizing */
        private int cost0(Object node) throws ReflectiveOperationException {
            if (node instanceof Holder<?> holder) {
                return this.cost(holder.m_203334_());
            }

            if (node instanceof CubicSpline.Constant) {
                return 0;
            }

            if (node instanceof CubicSpline.Multipoint<?, ?> multipoint) {
                // Keep the max of children
                int cost = 4;

                // For a coordinate costing 16 and points costing 0, 0 and 20: 4 + 16 = 20, then
                // the max with 4, 4 and 24 gives 24.
                if (multipoint.f_184319_() instanceof DensityFunctions.Spline.Coordinate coordinate) {
                    // Plus the coordinate
                    cost += this.cost(coordinate.f_224122_());
                }

                for (CubicSpline<?, ?> value : multipoint.f_184321_()) {
                    // Or the costliest point
                    cost = Math.max(cost, 4 + this.cost(value));
                }

                return cost;
            }

            String marker = markerType(node);

            // A FlatCache costs 1 whatever it holds; other markers cost 1 plus what they wrap, so
            // a Cache2D over a Noise costing 16 comes to 17.
            if (marker != null) {
                // Add the marked function's cost to the marker's
                return marker.equals("FlatCache") ? 1 : 1 + this.cost(((DensityFunctions.MarkerOrMarked) node).m_207056_());
            }

            // A column marker costs 1 whatever it wraps, which keeps an already-marked subtree
            // cheap when a parent is priced.
            if (node instanceof ColumnMarker) {
                return 1;
            }

            String name = node.getClass().getName();

            // Weight of a function is:
            // function, plus parts

            // Lithoform bowl functions get a fixed cost
            if (name.startsWith(LITHOFORM)) {
                // The fixed 12 is returned without adding parts and equals WORTH_CACHING, so a
                // lone bowl function is just expensive enough to mark.
                return 12;
            }

            // The name after '$', or the full name for top-level classes
            int cost = switch (name.substring(name.indexOf('$') + 1)) {
                // indexOf returns -1 for a class name with no '$', so substring(0) yields the full
                // name, which is why BlendedNoise is matched by its qualified name.
                case "Constant", "BlendAlpha", "BlendOffset" -> 0;
                case "Noise", "ShiftedNoise", "ShiftA", "ShiftB", "EndIslandDensityFunction" -> 16;
                case "net.minecraft.world.level.levelgen.synth.BlendedNoise" -> 64;
                default -> 1;
            };

            // Parts add on top of the node's own weight: an Ap2 over a Constant and a Noise costs
            // 1 + 0 + 16 = 17.
            for (Field part : CellBounds.COMPONENTS.get(node.getClass())) {
                Object value = part.get(node);

                if (isPart(value)) {
                    cost += this.cost(value);
                }
            }

            return cost;
        }

        /**
         * Returns the marker type's name for vanilla marker nodes and null for every other node,
         * so callers treat null as not a marker.
         */
        private static String markerType(Object node) {
            return node instanceof DensityFunctions.MarkerOrMarked marker
                    ? marker.m_207136_().name() : null;
        }

        /** Whether {@code value} is a function or spline part - distinguishing intended from incidental fields */
        private static boolean isPart(Object value) {
            // A holder counts as a part only when it holds a DensityFunction.
            return value instanceof DensityFunction || value instanceof CubicSpline
                    || value instanceof Holder<?> holder && holder.m_203334_() instanceof DensityFunction;
        }
    }

    /**
     * from is the router the result was built from, compared by identity in hoist; to is the
     * router handed back.
     */
    private record Hoisted(NoiseRouter from, NoiseRouter to) {
    }

    /** Hoisted functions per random state */
    private static final Map<RandomState, Hoisted> HOISTED =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public double m_207386_(FunctionContext context) {
        // Evaluation, fill, bounds and codec all delegate to inner, so a marker left in a router
        // produces the same values as the function it wraps.
        return this.inner.m_207386_(context);
    }

    @Override
    public void m_207362_(double[] array, ContextProvider provider) {
        this.inner.m_207362_(array, provider);
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // The inner tree is mapped first, and the visitor then sees a new marker with the same id
        // and kind, so ids survive every mapping pass.
        return visitor.m_214017_(new ColumnMarker(this.inner.m_207456_(visitor), this.id, this.point));
    }

    @Override
    public double m_207402_() {
        return this.inner.m_207402_();
    }

    @Override
    public double m_207401_() {
        return this.inner.m_207401_();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return this.inner.m_214023_();
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores inner: two markers with one id are equal even when their inner trees
        // differ, which is what lets interning and the maps merge them.
        return other instanceof ColumnMarker marker && marker.id == this.id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
