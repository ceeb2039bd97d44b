package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Direct section access for surface rule reads and writes on plain proto chunks: blocks are read
 * from and written to the section at the position's y, and the given heightmaps are updated.
 * Everything else goes through the chunk's own methods.
 */
public final class SurfaceWrites {
    /** The chunk accessors these helpers use. */
    public interface FastChunk {
        int fcg$minY();

        int fcg$maxY();

        int fcg$minSection();

        /** Heightmaps to update for writes at the given status, or null for the chunk's own path. */
        @Nullable
        Heightmap[] fcg$heightmapsAfter(ChunkStatus status);
    }

    private SurfaceWrites() {
    }

    /** {@code chunk.getBlockState(pos)}, read straight from the section for proto chunks. */
    public static BlockState get(ChunkAccess chunk, BlockPos pos) {
        // Exact class match, so subclasses of ProtoChunk take the chunk's own method.
        if (chunk.getClass() == ProtoChunk.class) {
            var fast = (FastChunk) chunk;
            int y = pos.m_123342_();
            if (y >= fast.fcg$minY() && y < fast.fcg$maxY()) {
                // Example: with minSection -4, y = -64 gives section 0 and y = 5 gives section 4.
                var section = chunk.m_183278_((y >> 4) - fast.fcg$minSection());
                return section.m_188008_()
                        ? Blocks.f_50016_.m_49966_()
                        : section.m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
            }
            // Outside the chunk's height a fixed default state is returned without touching any
            // section.
            return Blocks.f_50626_.m_49966_();
        }
        return chunk.m_8055_(pos);
    }

    /** {@code chunk.setBlockState(pos, state, moved)}, written straight into the section for proto chunks. */
    public static BlockState set(ChunkAccess chunk, BlockPos pos, BlockState state, boolean moved) {
        if (chunk.getClass() == ProtoChunk.class) {
            var status = chunk.m_6415_();
            // direct writes only while the chunk hasn't reached this status yet
            if (!status.m_62427_(ChunkStatus.f_279614_)) {
                var fast = (FastChunk) chunk;
                var heightmaps = fast.fcg$heightmapsAfter(status);
                // Null heightmaps fall through to m_6978_.
                if (heightmaps != null) {
                    int y = pos.m_123342_();
                    if (y >= fast.fcg$minY() && y < fast.fcg$maxY()) {
                        var section = chunk.m_183278_((y >> 4) - fast.fcg$minSection());
                        // Writing f_50016_ into a section for which m_188008_ holds is skipped,
                        // and the given state is returned as the previous one.
                        if (section.m_188008_() && state.m_60713_(Blocks.f_50016_)) {
                            return state;
                        }
                        int x = pos.m_123341_() & 15;
                        int z = pos.m_123343_() & 15;
                        // Section coordinates are masked to 0..15, while the heightmaps take the
                        // full y. moved is not used on this path.
                        var previous = section.m_62991_(x, y & 15, z, state, false);
                        for (var heightmap : heightmaps) {
                            heightmap.m_64249_(x, y, z, state);
                        }
                        return previous;
                    }
                    return Blocks.f_50626_.m_49966_();
                }
            }
        }
        return chunk.m_6978_(pos, state, moved);
    }
}
