/*
 * Checks the last two entries of the distance-to-status lookup: the last index gives
 * ChunkStatus.f_62315_, and the one before it gives STRUCTURE_REFERENCES.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.vanilla_bugs;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.level.chunk.ChunkStatus;

import org.junit.jupiter.api.Test;

class ChunkStatusDistanceTest {
	@Test
	void distanceListEndsWithStructureStarts() {
		// The last valid index is maxDistance - 1.
		int last = ChunkStatus.maxDistance() - 1;
		assertSame(ChunkStatus.f_62315_, ChunkStatus.getStatusAroundFullChunk(last));
		assertSame(ChunkStatus.STRUCTURE_REFERENCES, ChunkStatus.getStatusAroundFullChunk(last - 1));
	}
}
