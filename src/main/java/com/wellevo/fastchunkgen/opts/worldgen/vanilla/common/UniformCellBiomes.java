package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Biome lookup for block positions that skips the per-position corner search when the eight
 * noise-biome nodes around the position all return the same holder: any corner the search could
 * pick gives that biome. Cells with differing corners go to the fallback.
 */
public final class UniformCellBiomes implements Function<BlockPos, Holder<Biome>> {
    // marks a cell whose corners are not all one biome
    private static final Object MIXED = new Object();

    private final BiomeManager.NoiseBiomeSource source;
    private final Function<BlockPos, Holder<Biome>> fallback;
    // a fixed direct-mapped table; collisions overwrite each other and only cost a recompute
    private final long[] keys = new long[64];
    private final Object[] values = new Object[64];

    public UniformCellBiomes(BiomeManager.NoiseBiomeSource source,
                             Function<BlockPos, Holder<Biome>> fallback) {
        this.source = source;
        this.fallback = fallback;
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        // the lower corner of the noise-biome cell around the position, in quart coordinates
        int qx = pos.m_123341_() - 2 >> 2;
        int qy = pos.m_123342_() - 2 >> 2;
        int qz = pos.m_123343_() - 2 >> 2;
        long key = BlockPos.m_121882_(qx, qy, qz);
        // The low two bits of each quart coordinate pick one of 64 slots, so cells within one
        // 4x4x4 block never collide.
        int slot = qx & 3 | (qz & 3) << 2 | (qy & 3) << 4;
        var value = values[slot];
        // The null test is needed because an unused slot's key is 0, which is also a valid packed
        // position.
        if (value == null || keys[slot] != key) {
            value = uniformBiome(qx, qy, qz);
            keys[slot] = key;
            values[slot] = value;
        }
        // MIXED is cached too, so a mixed cell skips the corner scan but still calls the fallback.
        return value != MIXED ? (Holder<Biome>) value : fallback.apply(pos);
    }

    private Object uniformBiome(int qx, int qy, int qz) {
        // the cell's eight corner nodes must all return the same holder
        var biome = source.m_203495_(qx, qy, qz);
        for (int i = 1; i < 8; i++) {
            // Bits 2, 1 and 0 of i are the x, y and z offsets, covering the seven other corners.
            // Holders are compared by reference.
            if (source.m_203495_(qx + (i >> 2 & 1), qy + (i >> 1 & 1), qz + (i & 1)) != biome) {
                return MIXED;
            }
        }
        return biome;
    }
}
