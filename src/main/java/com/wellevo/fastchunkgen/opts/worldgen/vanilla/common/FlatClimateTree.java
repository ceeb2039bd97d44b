package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * A flattened copy of the search tree of one {@link Climate.ParameterList}.
 *
 * <p>The tree's nodes are read reflectively from the list and stored as arrays: per node its
 * parameter box, its child range and, for leaves, its value. {@link #find} walks these arrays
 * depth-first, starting from the leaf found by the previous search on the same thread, and keeps
 * a leaf only when a strictly smaller distance is found.</p>
 *
 * <p>{@link #build} returns {@code null} when the reflection is unavailable or the tree does not
 * have the expected shape.</p>
 */
public final class FlatClimateTree {
    /**
     * Every node's parameter box must have exactly this many entries; build rejects any other
     * count.
     */
    private static final int PARAMETERS = 7;

    /**
     * Order in which {@link #distanceBelow} visits the parameters.
     */
    private static final int[] BOUND_ORDER = {4, 6, 3, 2, 0, 1, 5};
    private static final Field INDEX;
    private static final Field ROOT;
    private static final Field CHILDREN;
    private static final Field VALUE;
    private static final Field PARAMETER_SPACE;
    private static final Class<?> SUB_TREE;
    private static final Class<?> LEAF;

    static {
        Field index = null;
        Field root = null;
        Field children = null;
        Field value = null;
        Field space = null;
        Class<?> subTree = null;
        Class<?> leaf = null;
        try {
            Class<?> rTree = Class.forName("net.minecraft.world.level.biome.Climate$RTree");
            subTree = Class.forName("net.minecraft.world.level.biome.Climate$RTree$SubTree");
            leaf = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Leaf");
            Class<?> node = Class.forName("net.minecraft.world.level.biome.Climate$RTree$Node");
            index = ObfuscationReflectionHelper.findField(Climate.ParameterList.class, "f_186847_");
            root = ObfuscationReflectionHelper.findField(rTree, "f_186910_");
            children = ObfuscationReflectionHelper.findField(subTree, "f_186965_");
            value = ObfuscationReflectionHelper.findField(leaf, "f_186948_");
            space = ObfuscationReflectionHelper.findField(node, "f_186956_");
        } catch (Throwable ignored) {
            // Clearing INDEX is enough, because build checks only it. Partially resolved fields
            // are then never used.
            index = null;
        }
        INDEX = index;
        ROOT = root;
        CHILDREN = children;
        VALUE = value;
        PARAMETER_SPACE = space;
        SUB_TREE = subTree;
        LEAF = leaf;
    }

    /**
     * Per-thread scratch, so concurrent workers sharing one tree stay independent.
     */
    private static final class Search {
        /**
         * Query vector, read by the walk by index.
         */
        final long[] target = new long[PARAMETERS];

        /**
         * Leaf found by the previous search on this thread, used as the starting candidate;
         * {@code -1} before the first search.
         */
        int last = -1;
    }

    /**
     * Each thread gets its own scratch, because find overwrites the query vector and the previous
     * leaf on every call.
     */
    private final ThreadLocal<Search> searches = ThreadLocal.withInitial(Search::new);

    /**
     * Node box bounds, structure of arrays, indexed by node.
     */
    private final long[] min;
    private final long[] max;
    /**
     * Child range in node space; leaves have zero children.
     */
    private final int[] firstChild;
    private final int[] childCount;
    /**
     * Leaf value; {@code null} on sub-trees.
     */
    private final Object[] values;

    private FlatClimateTree(long[] min, long[] max, int[] firstChild, int[] childCount,
                            Object[] values) {
        this.min = min;
        this.max = max;
        this.firstChild = firstChild;
        this.childCount = childCount;
        this.values = values;
    }

    /**
     * Build an equivalent tree from the List's own nodes, or {@code null} where that is not
     * possible (reflection unavailable, unknown node kinds, unexpected parameter count).
     */
    public static FlatClimateTree build(Climate.ParameterList<?> params) {
        if (INDEX == null) {
            return null;
        }
        try {
            // Nodes are listed breadth-first from the root at index 0. Each sub-tree's children
            // therefore get a contiguous range starting at the list size when that sub-tree is
            // visited. Example: a root with three children records {1, 3}, and the children occupy
            // indices 1 to 3.
            Object root = ROOT.get(INDEX.get(params));
            List<Object> nodes = new ArrayList<>();
            nodes.add(root);
            List<int[]> ranges = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                Object node = nodes.get(i);
                if (SUB_TREE.isInstance(node)) {
                    Object[] children = (Object[]) CHILDREN.get(node);
                    ranges.add(new int[]{nodes.size(), children.length});
                    for (Object child : children) {
                        nodes.add(child);
                    }
                } else if (LEAF.isInstance(node)) {
                    ranges.add(new int[]{0, 0});
                } else {
                    // An unknown node kind makes the whole copy unusable rather than partial.
                    return null;
                }
            }

            int count = nodes.size();
            long[] min = new long[count * PARAMETERS];
            long[] max = new long[count * PARAMETERS];
            int[] firstChild = new int[count];
            int[] childCount = new int[count];
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                Object node = nodes.get(i);
                Climate.Parameter[] space = (Climate.Parameter[]) PARAMETER_SPACE.get(node);
                if (space.length != PARAMETERS) {
                    return null;
                }
                for (int j = 0; j < PARAMETERS; j++) {
                    min[i * PARAMETERS + j] = space[j].f_186813_();
                    max[i * PARAMETERS + j] = space[j].f_186814_();
                }
                firstChild[i] = ranges.get(i)[0];
                childCount[i] = ranges.get(i)[1];
                // Only nodes without children carry a value; every other slot stays null.
                if (childCount[i] == 0) {
                    values[i] = VALUE.get(node);
                }
            }
            return new FlatClimateTree(min, max, firstChild, childCount, values);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The leaf value nearest to the target. The last parameter of the query stays 0.
     */
    public Object find(Climate.TargetPoint target) {
        Search scratch = this.searches.get();
        long[] vec = scratch.target;
        vec[0] = target.f_187003_();
        vec[1] = target.f_187004_();
        vec[2] = target.f_187005_();
        vec[3] = target.f_187006_();
        vec[4] = target.f_187007_();
        vec[5] = target.f_187008_();
        // A root that is itself a leaf is the only answer. The previous leaf of this thread seeds
        // the search, so when distances tie the result can depend on what this thread searched
        // before.
        int leaf = this.childCount[0] == 0 ? 0 : search(0, vec, scratch.last);
        scratch.last = leaf;
        return this.values[leaf];
    }

    /**
     * Depth-first search below {@code node}, starting from the candidate leaf {@code prev}
     * ({@code -1} for none). Children whose box is not strictly closer than the best leaf so far
     * are skipped, and the search stops as soon as a leaf at distance 0 is found.
     */
    private int search(int node, long[] vec, int prev) {
        long best = Long.MAX_VALUE;
        // prev need not lie below node. Its exact distance is still a valid bound to beat.
        int bestLeaf = prev;
        // An equal distance never replaces the current best leaf.
        if (prev >= 0) {
            best = distance(prev, vec);
            if (best == 0L) {
                return bestLeaf;
            }
        }
        int end = this.firstChild[node] + this.childCount[node];

        for (int i = this.firstChild[node]; i < end; i++) {
            // distanceBelow returns best itself once the partial sum reaches it, so such children
            // fail the strict test below without a full sum.
            long boxDistance = distanceBelow(i, vec, best);
            if (best > boxDistance) {
                // Passing bestLeaf lets the child search prune against the best found so far.
                int leaf = this.childCount[i] == 0 ? i : search(i, vec, bestLeaf);
                // For a leaf child the box distance is already exact.
                long leafDistance = leaf == i
                        ? boxDistance
                        : distance(leaf, vec);
                if (best > leafDistance) {
                    bestLeaf = leaf;
                    best = leafDistance;
                    if (best == 0L) {
                        return bestLeaf;
                    }
                }
            }
        }

        return bestLeaf;
    }

    /**
     * Squared distance from the target to a node's box, or {@code before} as soon as the partial
     * sum reaches it.
     */
    private long distanceBelow(int node, long[] vec, long before) {
        long[] min = this.min;
        long[] max = this.max;
        int s = node * PARAMETERS;
        long value = 0L;
        for (int o : BOUND_ORDER) {
            long v = vec[o];
            long a = v - max[s + o];
            // The distance per parameter is zero inside [min, max] and the gap to the nearer bound
            // outside it. Example: value 10 against [2, 5] adds 25, and value 3 adds 0.
            long d = a > 0L ? a : Math.max(min[s + o] - v, 0L);
            value += d * d;
            // Capping at before keeps the result at most before, which callers treat as not
            // closer.
            if (value >= before) {
                return before;
            }
        }
        return value;
    }

    /**
     * Squared distance from the target to a node's box, over all parameters in order.
     */
    private long distance(int node, long[] vec) {
        long[] min = this.min;
        long[] max = this.max;
        final int s = node * PARAMETERS;
        long value = 0L;
        // All parameters are summed here because callers need the exact distance of a leaf, not a
        // capped one.
        for (int i = 0; i < PARAMETERS; ++i) {
            long v = vec[i];
            long a = v - max[s + i];
            long b = min[s + i] - v;
            long d = a > 0L ? a : Math.max(b, 0L);
            value += d * d;
        }
        return value;
    }
}
