package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import com.wellevo.fastchunkgen.base.common.util.Log;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Replays the random consumption of single-element jigsaw pieces instead of repeating the work
 * that causes it.
 *
 * <p>{@link #record} captures the {@code nextInt} bounds a piece draws for one rotation;
 * {@link #replay} then consumes the same draws from a live random source. Recordings are checked
 * against real runs by {@link #sameConsumption}, always for the first use and afterwards for a
 * sample; a mismatch is meant to switch the feature off for the whole run via
 * {@link #switchOff}.</p>
 */
public final class JigsawRewind {
    private static final long CHECK_FIRST = 300;
    private static final long CHECK_EVERY = 1024;

    /**
     * Returned by an unusable recording: a distinct instance can never pass for an empty
     * recording.
     */
    private static final int[] UNUSABLE = new int[0];

    private static final AtomicLong CHECKS = new AtomicLong();
    private static volatile boolean off;

    private JigsawRewind() {
    }

    public static boolean active() {
        return !off;
    }

    public static boolean supported(Object element) {
        Class<?> type = element.getClass();
        return type == SinglePoolElement.class || type == LegacySinglePoolElement.class;
    }

    public static boolean unusable(int[] recording) {
        return recording == UNUSABLE;
    }

    /**
     * Records the {@code nextInt} bounds the element draws for {@link Rotation#NONE} at the
     * origin. Returns the unusable marker if any other random call was made or a bound was not
     * positive.
     */
    public static int[] record(StructurePoolElement element, StructureTemplateManager manager) {
        BoundLog log = new BoundLog();
        element.m_213638_(manager, BlockPos.f_121853_, Rotation.NONE, log);
        // Arrays.copyOf returns a new array, so even an empty recording is never the UNUSABLE
        // instance. Every draw returned 0, so the recording follows one path; the sampled
        // comparison is what confirms the bounds do not depend on the values drawn.
        return log.bad ? UNUSABLE : Arrays.copyOf(log.bounds, log.size);
    }

    /**
     * Consumes from {@code random} the draws of a shuffle of the four rotations followed by the
     * recorded bounds once per rotation.
     */
    public static void replay(RandomSource random, int[] bounds) {
        // These three draws stand for the shuffle of the four rotations done in sameConsumption.
        // If that shuffle consumed differently, the comparison there would fail.
        random.m_188503_(4);
        random.m_188503_(3);
        random.m_188503_(2);
        // The bounds were recorded for Rotation.NONE only and are reused for every rotation.
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int bound : bounds) {
                random.m_188503_(bound);
            }
        }
    }

    /**
     * Whether this use should be compared against a real run: always for the first one, then for
     * the first {@link #CHECK_FIRST} calls and every {@link #CHECK_EVERY}-th after that.
     */
    public static boolean shouldCompare(boolean first) {
        if (first) {
            return true;
        }
        long n = CHECKS.incrementAndGet();
        // CHECK_EVERY must stay a power of two for the mask. The counter is shared with the
        // seeding in sameConsumption, so those calls advance it too.
        return n <= CHECK_FIRST || (n & (CHECK_EVERY - 1)) == 0;
    }

    /**
     * Runs the real element over all rotations and {@link #replay} on two random sources with the
     * same seed, and tells whether both end in the same state.
     */
    public static boolean sameConsumption(StructurePoolElement element, StructureTemplateManager manager,
                                          int[] recorded) {
        // Each comparison gets a different seed, derived from the shared counter and the element's
        // identity hash.
        long seed = CHECKS.incrementAndGet() * 0x9E3779B97F4A7C15L ^ System.identityHashCode(element);
        RandomSource real = new LegacyRandomSource(seed);
        RandomSource replay = new LegacyRandomSource(seed);
        for (Rotation rotation : Rotation.m_221992_(real)) {
            element.m_213638_(manager, BlockPos.f_121853_, rotation, real);
        }
        replay(replay, recorded);
        // Sources in equal states give equal next draws, so two matching draws show the consumed
        // state agrees.
        return real.m_188505_() == replay.m_188505_()
                && real.m_188503_(1_000_003) == replay.m_188503_(1_000_003);
    }

    /**
     * Switches replaying off for the rest of the run, logging the reason once.
     */
    public static void switchOff(String reason) {
        // The flag is volatile so that active, called on other threads, sees the switch-off.
        if (!off) {
            off = true;
            Log.MAIN.error("Jigsaw repeat rewind switched off for this run: {}", reason);
        }
    }

    /**
     * A random source that records the bounds passed to {@code nextInt} and returns 0; any other
     * call, or a bound that is not positive, marks the recording as bad.
     */
    private static final class BoundLog implements RandomSource {
        private int[] bounds = new int[16];
        private int size;
        private boolean bad;

        @Override
        public int m_188503_(int bound) {
            // A non-positive bound is still recorded, but it makes the whole recording unusable.
            if (bound <= 0) {
                bad = true;
            }
            // The buffer doubles when full: 16, 32, 64 entries.
            if (size == bounds.length) {
                bounds = Arrays.copyOf(bounds, size * 2);
            }
            bounds[size++] = bound;
            return 0;
        }

        @Override
        public RandomSource m_213769_() {
            // Forking cannot be replayed by nextInt draws alone, so it marks the recording bad.
            bad = true;
            return this;
        }

        @Override
        public PositionalRandomFactory m_188582_() {
            bad = true;
            return null;
        }

        @Override
        public void m_188584_(long seed) {
            bad = true;
        }

        @Override
        public int m_188502_() {
            bad = true;
            return 0;
        }

        @Override
        public long m_188505_() {
            bad = true;
            return 0L;
        }

        @Override
        public boolean m_188499_() {
            bad = true;
            return false;
        }

        @Override
        public float m_188501_() {
            bad = true;
            return 0.0F;
        }

        @Override
        public double m_188500_() {
            bad = true;
            return 0.0D;
        }

        @Override
        public double m_188583_() {
            bad = true;
            return 0.0D;
        }
    }
}
