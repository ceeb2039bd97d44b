package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional self-check for the generation shortcuts.
 *
 * Call sites re-run the original computation on a sample of calls and report whether the
 * shortcut agreed. Mismatches are logged (capped), totals are logged periodically, and a
 * shortcut found wrong can be switched off for the rest of the run.
 */
public final class ShortcutVerify {
    /** Enabled with -Dfastchunkgen.verifyShortcuts=true. */
    public static final boolean ENABLED = Boolean.getBoolean("fastchunkgen.verifyShortcuts");

    private static final Logger LOGGER = LoggerFactory.getLogger("FastChunkGen Verify");

    private final String name;
    private final AtomicLong checked = new AtomicLong();

    private ShortcutVerify(String name) {
        this.name = name;
    }

    private final AtomicLong mismatches = new AtomicLong();

    /**
     * Volatile, so a switch-off made on one thread is seen by the others.
     */
    private volatile boolean broken;

    public static final ShortcutVerify FLUID = new ShortcutVerify("still fluid");
    public static final ShortcutVerify CLIMATE = new ShortcutVerify("flat climate");
    public static final ShortcutVerify COLUMN = new ShortcutVerify("column climate");
    public static final ShortcutVerify COLUMN_NOISE = new ShortcutVerify("column noise");
    public static final ShortcutVerify SKIPPED_CELLS = new ShortcutVerify("skipped cells");
    public static final ShortcutVerify PROBED_CELLS = new ShortcutVerify("probed cells");
    public static final ShortcutVerify SHAPES = new ShortcutVerify("static shapes");
    public static final ShortcutVerify SET_BLOCK = new ShortcutVerify("redundant setBlock");
    public static final ShortcutVerify FLAT_COLUMNS = new ShortcutVerify("flat cache columns");
    public static final ShortcutVerify SURFACE_FOLD = new ShortcutVerify("surface rule fold");
    public static final ShortcutVerify BLOCK_STATES = new ShortcutVerify("direct block states");

    /** Whether this shortcut has been switched off after giving a wrong answer. */
    public boolean broken() {
        return this.broken;
    }

    public void broke(Object detail) {
        // Once set, broken is never cleared, so later calls return without logging.
        if (this.broken) return;

        this.broken = true;

        LOGGER.error("[{}] gave a different answer than the original at {}, switched off for the rest of this run", this.name, detail);
    }

    /** Whether this count is a multiple of 4096. */
    public static boolean due(int count) {
        // For example, 0, 4096 and 8192 are due, but 4095 is not. Negative multiples of 4096 count
        // too.
        return (count & 4095) == 0;
    }

    /** Report one comparison outcome. Mismatches are logged individually (capped at 20), and
     * the running totals are logged at every power-of-two count and every 2^20th check. */
    public void record(boolean ok, Object detail) {
        final long n = this.checked.incrementAndGet();

        // Mismatches past 20 are still counted in the totals, just not logged one by one.
        if (!ok && this.mismatches.incrementAndGet() <= 20L) {
            LOGGER.error("[{}] MISMATCH {}", this.name, detail);
        }

        // n & (n - 1) is zero only for powers of two (1, 2, 4, ...). The mask 0xFFFFF adds every
        // 1,048,576th check.
        if ((n & (n - 1L)) == 0L || (n & 0xFFFFFL) == 0L) {
            LOGGER.info("[{}] checked={} mismatches={}", this.name, n, this.mismatches.get());
        }
    }
}
