package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Remembers the value of the last evaluated point and returns it again when the same point is
 * queried next; any other point is evaluated and replaces it.
 *
 * <p>Hits are re-evaluated in the same way as in {@link ColumnNoise}.</p>
 */
public final class PointNoise implements DensityFunction.SimpleFunction {
    private final DensityFunction inner;
    /**
     * The last evaluated point; x starts at {@link Integer#MIN_VALUE} so the first query misses.
     */
    private int x = Integer.MIN_VALUE;
    private int y;
    private int z;
    private double value;
    /**
     * Hits served from the remembered value, used to pace re-evaluation. It starts at a random
     * phase, because a point cache serves one chunk and may never reach 4096 hits from 0.
     */
    private int hits = ThreadLocalRandom.current().nextInt(4096);

    PointNoise(DensityFunction inner) {
        this.inner = inner;
    }

    public DensityFunction inner() {
        return inner;
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext pContext) {
        int x = pContext.m_207115_();
        int y = pContext.m_207114_();
        int z = pContext.m_207113_();
        // y is part of the key, so a change of y alone misses and replaces the stored point.
        if (x != this.x || y != this.y || z != this.z) {
            // Only one point is kept, so alternating between two points misses every time.
            double v = this.inner.m_207386_(pContext);
            this.x = x;
            this.y = y;
            this.z = z;
            this.value = v;
            return v;
        }

        // With verification enabled, the comparison is recorded and the stored value is still
        // returned.
        if (ShortcutVerify.ENABLED) {
            ShortcutVerify.COLUMN_NOISE.record(this.value == this.inner.m_207386_(pContext),
                    "point " + x + "," + y + "," + z);
        } else if (ShortcutVerify.due(++this.hits)) {
            double fresh = this.inner.m_207386_(pContext);
            if (Double.doubleToRawLongBits(fresh) != Double.doubleToRawLongBits(this.value)) {
                ShortcutVerify.COLUMN_NOISE.broke("point " + x + "," + y + "," + z);
                // The fresh value replaces the stored one, so later hits return it.
                this.value = fresh;
                return fresh;
            }
        }
        return this.value;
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
