/*
 * Keeps per-thread stacks of double[][] slices, one for each shape, so take and give need no
 * locking. The key packs rows into the high bits and columns into the low 16 bits: 5 rows of 17
 * gives 5<<16|17 = 327697.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;

/**
 * Per-thread pool of double[][] interpolation slices, keyed by shape.
 */
public final class SlicePool {
    /** Most slices kept per shape. */
    private static final int LIMIT = 96;

    private static final ThreadLocal<SlicePool> POOL = ThreadLocal.withInitial(SlicePool::new);

    private final Int2ObjectOpenHashMap<ArrayDeque<double[][]>> shapes = new Int2ObjectOpenHashMap<>();

    private SlicePool() {}

    public static SlicePool local() {
        return POOL.get();
    }

    public double[][] take(int rows, int columns) {
        final ArrayDeque<double[][]> bucket = this.shapes.get(rows << 16 | columns);

        // Null for an unknown or empty shape; the caller then allocates.
        return bucket == null ? null : bucket.pollFirst();
    }

    /** Slices are pooled as they are, without clearing. */
    public void give(double[][] slice) {
        if (slice == null) return;

        final int key = slice.length << 16 | slice[0].length;
        ArrayDeque<double[][]> bucket = this.shapes.get(key);

        if (bucket == null) {
            this.shapes.put(key, bucket = new ArrayDeque<>());
        }

        if (bucket.size() < LIMIT) {
            // Front in, front out, so the slice given most recently is taken first. Once the
            // bucket holds LIMIT slices, further ones are dropped.
            bucket.addFirst(slice);
        }
    }
}
