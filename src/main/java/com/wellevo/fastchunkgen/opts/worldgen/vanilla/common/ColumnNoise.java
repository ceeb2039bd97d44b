package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Serves repeated evaluations of one subtree from a one-slot-per-(x,z) table.
 *
 * <p>The table covers a square of {@code size} by {@code size} columns starting at
 * ({@code minX}, {@code minZ}); positions outside it are passed straight to the wrapped function.
 * The first value computed for a column is kept and returned for every later query of that
 * column, whatever its y.</p>
 *
 * <h2>Verification</h2>
 * <p>With {@link ShortcutVerify#ENABLED} every hit is re-evaluated and recorded. Otherwise a
 * share of hits, paced by {@link ShortcutVerify#due}, is re-evaluated; a mismatch is reported and
 * the fresh value replaces the remembered one.</p>
 */
public final class ColumnNoise implements DensityFunction.SimpleFunction {
    private final DensityFunction inner;
    private final int minX;
    private final int minZ;
    private final int size;
    private double[] values;
    /**
     * Hits served from the table, used to pace re-evaluation. It starts at a random phase, because
     * a table serves one chunk and may never reach 4096 hits from 0.
     */
    private int hits = ThreadLocalRandom.current().nextInt(4096);

    ColumnNoise(DensityFunction inner, int minX, int minZ, int size) {
        this.inner = inner;
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
    }

    public DensityFunction inner() {
        return inner;
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext pContext) {
        // Offsets into the table. The y coordinate is not part of the key, so every y of a column
        // hits the same slot.
        int i = pContext.m_207115_() - this.minX;
        int j = pContext.m_207113_() - this.minZ;
        int s = this.size;
        // Outside the square nothing is stored, so those columns are evaluated on every query.
        if (i < 0 || j < 0 || i >= s || j >= s) {
            return this.inner.m_207386_(pContext);
        }
        double[] vs = this.values;
        if (vs == null) {
            // The table is allocated on the first in-range query. NaN marks a slot not yet filled,
            // so a NaN result from the wrapped function is recomputed on every later query.
            vs = new double[s * s];
            Arrays.fill(vs, Double.NaN);
            this.values = vs;
        }

        // Row-major by the first offset: with size 16, offsets (2,5) map to slot 37.
        int idx = i * s + j;
        double d = vs[idx];
        if (Double.isNaN(d)) {
            d = this.inner.m_207386_(pContext);
            vs[idx] = d;
        } else if (ShortcutVerify.ENABLED) {
            ShortcutVerify.COLUMN_NOISE.record(d == this.inner.m_207386_(pContext),
                    pContext.m_207115_() + "," + pContext.m_207114_() + "," + pContext.m_207113_());
        } else if (ShortcutVerify.due(++this.hits)) {
            double fresh = this.inner.m_207386_(pContext);
            if (Double.doubleToRawLongBits(fresh) != Double.doubleToRawLongBits(d)) {
                ShortcutVerify.COLUMN_NOISE.broke(
                        pContext.m_207115_() + "," + pContext.m_207114_() + "," + pContext.m_207113_());
                // The fresh value replaces the remembered one, so later hits of this column return
                // it.
                vs[idx] = fresh;
                return fresh;
            }
        }
        return d;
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
}
