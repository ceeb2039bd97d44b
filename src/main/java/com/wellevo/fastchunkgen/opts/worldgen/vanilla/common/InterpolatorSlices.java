package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

public interface InterpolatorSlices {
    void fcg$acquireSlices(int pIndex,int interpolatorCount);
    void fcg$releaseSlices();
}
