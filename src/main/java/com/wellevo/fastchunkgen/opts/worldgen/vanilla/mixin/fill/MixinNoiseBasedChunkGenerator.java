/*
 * Replaces NoiseBasedChunkGenerator's noise fill with one that asks CellBounds.Cells for a mode
 * per cell. AIR cells are skipped, SOLID cells set each block straight from m_198231_ with the
 * default block, and other cells step the noise chunk's interpolation per block. Cells are walked
 * by X, then Z, then Y from top to bottom, so every block column is visited downward. Two 256-bit
 * bitmaps record which columns each worldgen heightmap has already accepted, so lower blocks in
 * that column skip the heightmap call.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.common.CellBounds;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = NoiseBasedChunkGenerator.class, priority = 999)
public abstract class MixinNoiseBasedChunkGenerator {
    @Shadow
    protected abstract NoiseChunk m_224256_(ChunkAccess chunk, StructureManager structureManager, Blender blender, RandomState randomState);

    @Shadow
    protected abstract BlockState m_198231_(NoiseChunk noiseChunk, int x, int y, int z, BlockState blockState);

    @Shadow
    @Final
    private static BlockState f_64321_;
    @Shadow
    @Final
    private Holder<NoiseGeneratorSettings> f_64318_;

    @Overwrite
    private ChunkAccess m_224284_(Blender blender, StructureManager structureManager, RandomState randomState, ChunkAccess chunkAccess, int minCellY, int cellCountY) {
        NoiseChunk noiseChunk = chunkAccess.m_223012_(access -> this.m_224256_(access, structureManager, blender, randomState));
        CellBounds.Cells cells = (CellBounds.Cells)noiseChunk;
        Heightmap oceanFloor = chunkAccess.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunkAccess.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        // Four longs hold 4 x 64 = 256 bits, one per column of the 16 x 16 chunk;
        // fcg$updateHeightmap defines the bit layout.
        long[] oceanFloorDone = new long[4];// Sets up a kind of bitmap so that each block column gets set properly on
        long[] worldSurfaceDone = new long[4];//the heightmaps, without using a ton of memory

        ChunkPos chunkPos = chunkAccess.m_7697_();
        int minX = chunkPos.m_45604_();
        int minZ = chunkPos.m_45605_();
        boolean voidTerrain = SharedConstants.m_183707_(chunkPos);
        BlockState defaultBlock = this.f_64318_.m_203334_().f_64440_();
        Aquifer aquifer = noiseChunk.m_188817_();
        // Called before m_188791_ and before any cell is selected; sorting is requested only when
        // the settings' default block differs from f_64321_ and voidTerrain is false.
        cells.fcg$beginCellSorting(defaultBlock != f_64321_ && !voidTerrain);
        noiseChunk.m_188791_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int cellWidth = cells.fcg$cellWidth();
        int cellHeight = cells.fcg$cellHeight();
        // Integer division assumes cellWidth divides 16: width 4 gives 4 cells per axis, while a
        // width of 3 would give 5 cells and leave the last column unvisited.
        int cellCountX = 16 / cellWidth;
        int cellCountZ = 16 / cellWidth;

        for (int cellX = 0; cellX < cellCountX; ++cellX) {
            noiseChunk.m_188749_(cellX);

            for (int cellZ = 0; cellZ < cellCountZ; ++cellZ) {
                // Each Z column of cells restarts at the top, so the cached section resets to
                // index m_151559_() - 1 and is fetched again only when m_151564_(y) gives a
                // different index, not per block.
                int sectionIndex = chunkAccess.m_151559_() - 1;
                LevelChunkSection section = chunkAccess.m_183278_(sectionIndex);
                for (int cellY = cellCountY - 1; cellY >= 0; --cellY) {
                    noiseChunk.m_188810_(cellY, cellZ);
                    // AIR skips the cell; SOLID fills it without interpolation
                    int mode = cells.fcg$cellMode();
                    if (mode != CellBounds.AIR) {
                        for (int yInCell = cellHeight - 1; yInCell >= 0; --yInCell) {
                            // With minCellY -8, cellHeight 8, cellY 0 and yInCell 7, y is -64 + 7
                            // = -57.
                            int y = (minCellY + cellY) * cellHeight + yInCell;
                            // The mask keeps local Y in 0..15 for negative y too: -57 & 15 is 7.
                            int localY = y & 15;
                            int index = chunkAccess.m_151564_(y);
                            if (sectionIndex != index) {
                                sectionIndex = index;
                                section = chunkAccess.m_183278_(index);
                            }
                            // The SOLID path runs no interpolation steps, passes defaultBlock to
                            // m_198231_ and writes any result other than f_64321_.
                            if (mode == CellBounds.SOLID) {
                                for (int xInCell = 0; xInCell < cellWidth; ++xInCell) {
                                    int x = minX + cellX * cellWidth + xInCell; // World X coordinate
                                    for (int zInCell = 0; zInCell < cellWidth; ++zInCell) {
                                        int z = minZ + cellZ * cellWidth + zInCell; // World Z coordinate
                                        BlockState state = m_198231_(noiseChunk, x, y, z, defaultBlock);
                                        if (state != f_64321_) {
                                            section.m_62991_(x & 15, localY, z & 15, state, false);
                                            fcg$updateHeightmap(oceanFloor, oceanFloorDone, x & 15, y, z & 15, state);
                                            fcg$updateHeightmap(worldSurface, worldSurfaceDone, x & 15, y, z & 15, state);
                                        }
                                    }
                                }
                            } else {
                                // Y, X and Z steps each pass the block coordinate and its fraction
                                // within the cell: yInCell 3 with cellHeight 8 gives 0.375, and
                                // xInCell 0 always gives 0.0.
                                noiseChunk.m_209191_(y, (double) yInCell / cellHeight);

                                for (int xInCell = 0; xInCell < cellWidth; ++xInCell) {
                                    int x = minX + cellX * cellWidth + xInCell;
                                    int localX = x & 15;
                                    noiseChunk.m_209230_(x, (double) xInCell / cellWidth);

                                    for (int zInCell = 0; zInCell < cellWidth; ++zInCell) {
                                        int z = minZ + cellZ * cellWidth + zInCell;
                                        int localZ = z & 15;
                                        noiseChunk.m_209241_(z, (double) zInCell / cellWidth);
                                        // A null interpolated state falls back to defaultBlock
                                        // before m_198231_ decides the final state.
                                        BlockState state = cells.fcg$interpolatedState();
                                        if (state == null) {
                                            state = defaultBlock;
                                        }

                                        state = m_198231_(noiseChunk, x, y, z, state);
                                        // Unlike the SOLID path, this one also skips writes while
                                        // voidTerrain is true.
                                        if (state != f_64321_ && !voidTerrain) {
                                            section.m_62991_(localX, localY, localZ, state, false);
                                            fcg$updateHeightmap(oceanFloor, oceanFloorDone, localX, y, localZ, state);
                                            fcg$updateHeightmap(worldSurface, worldSurfaceDone, localX, y, localZ, state);

                                            // The world position is passed to m_8113_ only when
                                            // m_142203_() is true and the state's m_60819_() fails
                                            // m_76178_(); one mutable position is reused for every
                                            // block.
                                            if (aquifer.m_142203_() && !state.m_60819_().m_76178_()) {
                                                mutable.m_122178_(x, y, z);
                                                chunkAccess.m_8113_(mutable);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Runs once after each cellX slice, pairing with m_188749_(cellX) at its start;
            // m_209248_ below runs once after all slices.
            noiseChunk.m_188804_();
        }

        noiseChunk.m_209248_();
        return chunkAccess;
    }

    @SuppressWarnings("ConstantConditions")
    @Unique
    private static void fcg$updateHeightmap(Heightmap heightmap, long[] done, int x, int y, int z, BlockState blockState) {
        // Column index z * 16 + x in 0..255: x 5, z 7 gives 117, word 117 >> 6 = 1, and because
        // long shifts use only the low six bits, mask bit 117 & 63 = 53.
        int idx = (z << 4) | x;
        long mask = 1L << idx;
        // The bit is set only when the heightmap call returns true; after that the column is never
        // passed to this heightmap again, and since Y is visited downward, that block is the
        // highest it accepted there.
        if ((done[idx >> 6] & mask) == 0 && heightmap.m_64249_(x, y, z, blockState)) {
            done[idx >> 6] |= mask;
        }
    }
}
