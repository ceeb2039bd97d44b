package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A per-column cache for density functions that do not depend on {@code y}.
 * <p>
 * Values are kept in a small table of recent columns, so repeated reads in the same column are answered from
 * memory. Functions that depend on {@code y} are left alone.
 */
public final class ColumnClimate implements DensityFunction {
    /** Whether each unwrapped function is independent of {@code y}, remembered per function */
    private static final Map<DensityFunction, Boolean> Y_FREE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The function being cached */
    private final DensityFunction wrapped;

    /** The thread that holds the cache; any other thread passes through */
    private final Thread owner = Thread.currentThread();

    /** The column per slot, packed as {@code x << 32 | (z & 0xFFFFFFFFL)}, or MIN_VALUE when empty */
    private final long[] keys = new long[16];

    /** The cached value per cache entry */
    private final double[] values = new double[16];

    /**
     * Cache hit counter - drives the shortcut self-check. It starts at a random phase, because a
     * cache serves one chunk's biomes and never reaches 4096 hits from 0.
     */
    private int hits = ThreadLocalRandom.current().nextInt(4096);

    private ColumnClimate(DensityFunction wrapped) {
        this.wrapped = wrapped;
        Arrays.fill(this.keys, Long.MIN_VALUE);
    }

    /**
     * Wraps {@code wrapped} in a {@link ColumnClimate} if the function does not depend on {@code y} and the
     * shortcut has not been found broken.
     */
    public static DensityFunction cache(DensityFunction wrapped, DensityFunction unwrapped) {
        // Keyed by the unwrapped function so every wrapping of one function shares a single y
        // check, which still runs on the wrapped form.
        Boolean yFree = Y_FREE.get(unwrapped);

        if (yFree == null) {
            yFree = SharedNoise.isYFree(wrapped);

            Y_FREE.put(unwrapped, yFree);
        }

        // A function that depends on y, or a broken shortcut, gets the wrapped function itself
        // back rather than a cache.
        return yFree && !ShortcutVerify.COLUMN.broken() ? new ColumnClimate(wrapped) : wrapped;
    }

    @Override
    public double m_207386_(FunctionContext context) {
        // The key and value arrays are not synchronized, so only the creating thread may touch
        // them; any other thread always evaluates the wrapped function directly.
        if (Thread.currentThread() != this.owner) {
            return this.wrapped.m_207386_(context);
        }

        int x = context.m_207115_();
        int z = context.m_207113_();
        // z is masked so a negative z cannot set the upper half; x=1, z=-1 packs to
        // 0x00000001FFFFFFFF.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        // Slot from the 4x4 block cell within a 16x16 area
        int slot = ((x >> 2) & 3) << 2 | ((z >> 2) & 3);

        // Columns in the same 4x4 cell, or 16 blocks apart, share a slot (x=5, z=-3 gives slot
        // 1<<2|3 = 7), so the full key check keeps them from reading each other's value.
        if (this.keys[slot] == key) {
            // The hit counter only advances outside verify mode; when due, a mismatch is reported
            // with y, repairs the slot and returns the fresh value.
            if (!ShortcutVerify.ENABLED && ShortcutVerify.due(++this.hits)) {
                // Run the full chain
                double actual = this.wrapped.m_207386_(context);
                // A mismatch means the shortcut gave a wrong value
                boolean fine = Double.doubleToRawLongBits(this.values[slot]) == Double.doubleToRawLongBits(actual);

                if (!fine) {
                    ShortcutVerify.COLUMN.broke(x + "," + context.m_207114_() + "," + z);

                    this.values[slot] = actual;

                    return actual;
                }
            }

            // In verify mode, every hit is checked against the full evaluation
            if (ShortcutVerify.ENABLED) {
                ShortcutVerify.COLUMN.record(
                        Double.doubleToRawLongBits(this.values[slot]) ==
                                Double.doubleToRawLongBits(this.wrapped.m_207386_(context)),
                        x + "," + context.m_207114_() + "," + z);
            }

            return this.values[slot];
        }

        double value = this.wrapped.m_207386_(context);

        this.keys[slot] = key;
        this.values[slot] = value;

        return value;
    }

    @Override
    public void m_207362_(double[] array, ContextProvider provider) {
        // Bulk fills bypass the cache and leave the slots unchanged.
        this.wrapped.m_207362_(array, provider);
    }

    /** Mapping drops the cache and returns the mapped wrapped function. */
    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        return this.wrapped.m_207456_(visitor);
    }

    @Override
    public double m_207402_() {
        return this.wrapped.m_207402_();
    }

    @Override
    public double m_207401_() {
        return this.wrapped.m_207401_();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return this.wrapped.m_214023_();
    }
}
