/*
 * Declares a pair of hooks: one acquires slices sized by y and z cell counts, the other releases
 * them.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

public interface InterpolatorSlices {
    void fcg$acquireSlices(int yCells, int zCells);
    void fcg$releaseSlices();
}
