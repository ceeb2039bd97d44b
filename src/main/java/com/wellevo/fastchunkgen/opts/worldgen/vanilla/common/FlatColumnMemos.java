package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.base.common.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Per-column memoisation of density function values, one set per world generator
 * ({@link RandomState}).
 *
 * <p>Each cache index gets one {@link Memo}, which remembers one value per (x,z). A memo is only
 * handed out for a subtree of the same class and bounds as the one it was created for, and only if
 * that subtree was judged independent of y. Remembered values are re-evaluated for the first
 * {@link #CANARY} checks of a generator and then for one hit in {@link #CHECK_EVERY} per memo;
 * the first mismatch switches every memo of that generator off and is logged once.</p>
 */
public final class FlatColumnMemos {
    /**
     * Cache indices at or above this get NONE.
     */
    private static final int MAX_CACHES = 64;
    /**
     * Slots per memo table; each slot takes three longs.
     */
    private static final int SLOTS = 4096;
    /**
     * Checks performed unconditionally per generator before sampling starts.
     */
    private static final int CANARY = 256;
    /**
     * After the canary, one hit in this many per memo is re-evaluated.
     */
    private static final int CHECK_EVERY = 4096;

    public interface Chunk {
        int fcg$nextFlatIndex();

        FlatColumnMemos fcg$flatColumnMemos();
    }

    public static final class Memo {
        private final FlatColumnMemos owner;
        private final Class<?> type;
        private final boolean usable;
        private final long min;
        private final long max;
        /**
         * Each slot is three longs laid out as {@code [state, key, value]}: the key is
         * {@code x << 32 | z & 0xFFFFFFFFL}, the value the raw bits of the double. The state's low
         * bit is the write lock; unlocking adds one more, so each completed write leaves a new even
         * state, and an unlocked state that is unchanged after both payload reads is one coherent
         * entry. The table starts null until the first store.
         */
        private volatile long[] cells;
        private int served;

        private Memo(FlatColumnMemos owner, Class<?> type, boolean usable, long min, long max) {
            this.owner = owner;
            this.type = type;
            this.usable = usable;
            this.min = min;
            this.max = max;
        }

        private boolean matches(DensityFunction wrapped) {
            // Bounds are compared by raw bits, so 0.0 and -0.0 count as different, while a NaN
            // bound matches itself.
            return this.usable && wrapped.getClass() == this.type
                    && Double.doubleToRawLongBits(wrapped.m_207402_()) == this.min
                    && Double.doubleToRawLongBits(wrapped.m_207401_()) == this.max;
        }

        /**
         * Whether this memo belongs to a generator whose memos are still switched on.
         */
        public boolean active() {
            return this.owner != null && this.owner.ok;
        }

        /**
         * The remembered value, or NaN (which memoised values never are).
         */
        public double find(int x, int z) {
            long[] table = this.cells;
            if (table == null) {
                return Double.NaN;
            }
            int s = slot(x, z);
            long state = (long) CELLS.getVolatile(table, s);
            // State 0 is a never-written slot, because the first completed write leaves state 2.
            // An odd state is a write in progress.
            if ((state & 1L) != 0L || state == 0L) {
                return Double.NaN;
            }
            long vk = (long) CELLS.getVolatile(table, s + 1);
            long vb = (long) CELLS.getVolatile(table, s + 2);
            // A changed state means a write overlapped the payload reads. A different key means
            // another column shares the slot.
            if ((long) CELLS.getVolatile(table, s) != state || vk != key(x, z)) {
                return Double.NaN;
            }
            return Double.longBitsToDouble(vb);
        }

        /**
         * Store a value. Only the winner of a short state CAS writes the payload; contention simply
         * skips the store without blocking. A NaN cannot be distinguished from an empty slot, so it
         * is left uncached.
         */
        public void put(int x, int z, double value) {
            if (Double.isNaN(value)) {
                return;
            }
            long[] table = this.cells;
            if (table == null) {
                // Allocated on the first store; find treats a null table as empty.
                table = new long[SLOTS * 3];
                this.cells = table;
            }
            int s = slot(x, z);
            long state = (long) CELLS.getVolatile(table, s);
            if ((state & 1L) != 0L) {
                return;
            }
            // A hash collision overwrites the slot's previous entry.
            if (!(boolean) CELLS.compareAndSet(table, s, state, state | 1L)) {
                return;
            }
            CELLS.setVolatile(table, s + 1, key(x, z));
            CELLS.setVolatile(table, s + 2, Double.doubleToRawLongBits(value));
            // The state is set last so that it publishes the payload. Readers only accept a state
            // that is even and unchanged around their reads.
            CELLS.setVolatile(table, s, (state | 1L) + 1L);
        }

        /**
         * Whether this hit should be re-evaluated and passed to {@link #checked}.
         */
        public boolean shouldCheck() {
            return this.owner.shouldCheck(this);
        }

        /**
         * Compare a remembered value against its recomputation and return the recomputation. A
         * mismatch switches off all memos of the owning generator.
         */
        public double checked(double remembered, double computed, int x, int z) {
            return this.owner.checked(remembered, computed, x, z);
        }

        private static long key(int x, int z) {
            // z is masked so its sign does not spill into the x half. Example: x = 1, z = -1 gives
            // 0x00000001FFFFFFFF.
            return (long) x << 32 | z & 0xFFFFFFFFL;
        }

        private static int slot(int x, int z) {
            int h = x * -1640531535 + z * -2048144789;
            // The result is the index of the slot's state long; key and value follow at +1 and +2.
            return ((h ^ h >>> 15) & (SLOTS - 1)) * 3;
        }
    }

    private static final VarHandle CELLS = MethodHandles.arrayElementVarHandle(long[].class);

    /**
     * One instance per generator, dropped together with its {@link RandomState}.
     */
    private static final Map<RandomState, FlatColumnMemos> BY_STATE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shared inactive memo for indices out of range and subtrees that don't match their memo.
     */
    public static final Memo NONE = new Memo(null, null, false, 0L, 0L);

    /**
     * Memo per cache index, published once by CAS.
     */
    private final AtomicReferenceArray<Memo> memos = new AtomicReferenceArray<>(MAX_CACHES);

    /**
     * Unconditional checks left, shared by all memos of this generator.
     */
    private final AtomicInteger canary = new AtomicInteger(CANARY);

    /**
     * Cleared on the first mismatch; afterwards {@link #of} returns {@code null} and
     * {@link Memo#active} is false.
     */
    private volatile boolean ok = true;

    private FlatColumnMemos() {
    }

    /**
     * The memos of this generator, or {@code null} after its switch-off.
     */
    public static FlatColumnMemos of(RandomState state) {
        FlatColumnMemos memos = BY_STATE.get(state);
        if (memos == null) {
            // The plain get keeps the common path off computeIfAbsent. Keys are held weakly, so a
            // dropped generator takes its memos with it.
            memos = BY_STATE.computeIfAbsent(state, s -> new FlatColumnMemos());
        }
        // A switched-off instance stays in the map, so the switch-off lasts as long as the
        // generator.
        return memos.ok ? memos : null;
    }

    public Memo memo(int index, DensityFunction wrapped) {
        if (index >= MAX_CACHES) {
            return NONE;
        }
        Memo memo = this.memos.get(index);
        if (memo == null) {
            Memo candidate = new Memo(this, wrapped.getClass(), SharedNoise.isYFree(wrapped),
                    Double.doubleToRawLongBits(wrapped.m_207402_()),
                    Double.doubleToRawLongBits(wrapped.m_207401_()));
            // A thread that loses the CAS adopts the winner's memo. Each index thus has one memo,
            // whose class, bounds and y-freedom come from the first subtree seen.
            memo = this.memos.compareAndSet(index, null, candidate) ? candidate : this.memos.get(index);
        }
        // A later subtree that differs in class or bounds gets NONE, and so does every subtree at
        // an index whose first subtree was judged y-dependent.
        return memo.matches(wrapped) ? memo : NONE;
    }

    private boolean shouldCheck(Memo memo) {
        if (ShortcutVerify.ENABLED) {
            return true;
        }
        // Reading first keeps the counter from sinking far below zero once the canary is spent.
        // The decrement still grants exactly CANARY checks across all threads.
        if (this.canary.get() > 0 && this.canary.decrementAndGet() >= 0) {
            return true;
        }
        return (++memo.served & (CHECK_EVERY - 1)) == 0;
    }

    private double checked(double remembered, double computed, int x, int z) {
        boolean agree = Double.doubleToRawLongBits(remembered) == Double.doubleToRawLongBits(computed);
        if (ShortcutVerify.ENABLED) {
            ShortcutVerify.FLAT_COLUMNS.record(agree, x + "," + z);
        }
        // Once ok is cleared, further mismatches are no longer logged. The recomputed value is
        // returned either way.
        if (!agree && this.ok) {
            this.ok = false;
            Log.MAIN.error("Flat cache column memo switched off for one world generator: a remembered " +
                    "column at {},{} differed from the original evaluation ({} vs {})", x, z, remembered, computed);
        }
        return computed;
    }
}
