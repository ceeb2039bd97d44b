/*
 * Tests OreSectionAccess over a WorldGenRegion of 3 by 3 chunks. Three blocks are placed in three
 * different sections and then read through the access. The test checks the values read, air
 * outside the height, and each section's acquisition count as accesses are opened, nested and
 * closed. It also checks that an access opened after a close is the same instance.
 */
package com.wellevo.fastchunkgen.opts.allocs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.junit.jupiter.api.Test;

class OreSectionAccessTest {
	/**
	 * Blocks read through the access are the region's, air outside the height; each section read
	 * is acquired once however often it is read, a nested open gets its own instance holding its
	 * own acquisitions, and close releases them all.
	 */
	@Test
	void readsThroughSectionsAcquiredOnceAndReleasedOnClose() {
		ServerLevel level = new ServerLevel(9L, NoiseGeneratorSettings.overworldLike());
		List<ChunkAccess> chunks = new ArrayList<>();
		// Chunks from -1 to 1 on both axes give a region of radius 1 around chunk (0, 0).
		for (int z = -1; z <= 1; z++) {
			for (int x = -1; x <= 1; x++) {
				chunks.add(level.m_6325_(x, z));
			}
		}
		WorldGenRegion region = new WorldGenRegion(level, chunks, ChunkStatus.FEATURES, 1);
		// ore and dirt share chunk (0, 0) but lie at y 5 and 40, so they are in different
		// sections; stone is in chunk (1, -1), because 20 >> 4 is 1 and -2 >> 4 is -1.
		BlockPos ore = new BlockPos(3, 5, 4), dirt = new BlockPos(3, 40, 4), stone = new BlockPos(20, -60, -2);
		level.m_46597_(ore, Blocks.ORE.m_49966_());
		level.m_46597_(dirt, Blocks.DIRT.m_49966_());
		level.m_46597_(stone, Blocks.STONE.m_49966_());
		// The order here, ore, dirt, stone, is the order of every count list asserted below.
		List<LevelChunkSection> sections = List.of(section(level, ore), section(level, dirt), section(level, stone));

		OreSectionAccess access = OreSectionAccess.open(region);
		// (2, 5, 4) lies in ore's section, and ore and dirt are read twice, yet each section must
		// still be acquired only once.
		for (BlockPos pos : List.of(ore, dirt, stone, new BlockPos(2, 5, 4), ore, dirt)) {
			assertSame(level.m_8055_(pos), access.apply(pos));
		}
		// Positions below and above the level's height read as air without acquiring any section.
		assertSame(Blocks.f_50016_.m_49966_(), access.apply(new BlockPos(3, -65, 4)));
		assertSame(Blocks.f_50016_.m_49966_(), access.apply(new BlockPos(3, 192, 4)));
		assertEquals(List.of(1, 1, 1), acquired(sections));

		try (OreSectionAccess nested = OreSectionAccess.open(region)) {
			assertNotSame(access, nested);
			assertSame(Blocks.ORE.m_49966_(), nested.apply(ore));
			// Only ore's section is read through the nested access, so only its count rises.
			assertEquals(List.of(2, 1, 1), acquired(sections));
		}
		// Closing the nested access releases only what it acquired itself.
		assertEquals(List.of(1, 1, 1), acquired(sections));
		access.close();
		assertEquals(List.of(0, 0, 0), acquired(sections));
		try (OreSectionAccess again = OreSectionAccess.open(region)) {
			// After the first access is closed, opening again gives back that same instance.
			assertSame(access, again);
		}
	}

	private static LevelChunkSection section(ServerLevel level, BlockPos pos) {
		// Shifting right by 4 rounds down, so x 20 gives chunk 1 and z -2 gives chunk -1.
		return level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_183278_(level.m_151564_(pos.m_123342_()));
	}

	private static List<Integer> acquired(List<LevelChunkSection> sections) {
		return sections.stream().map(LevelChunkSection::acquired).toList();
	}
}
