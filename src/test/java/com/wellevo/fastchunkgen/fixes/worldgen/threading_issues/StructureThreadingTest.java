/*
 * Tests the structure threading changes. The first test builds eight end cities alone as a
 * reference, then builds them again at the same moment on eight threads, with a piece list that
 * records a tick of a shared clock on each add. The ticks must be contiguous for each city, and
 * the boxes must match the reference. The second test checks that template palettes, entity infos
 * and placement processors come back as synchronized lists with their contents intact.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.EndCityPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class StructureThreadingTest {
	/**
	 * The class of a synchronized ArrayList, which the lists returned below are compared against.
	 */
	private static final Class<?> SYNCHRONIZED = Collections.synchronizedList(new ArrayList<>()).getClass();

	@Test
	void endCitiesAreBuiltOneAtATime() throws Exception {
		StructureTemplateManager templates = new StructureTemplateManager();
		AtomicInteger clock = new AtomicInteger();
		int cities = 8;
		List<List<String>> alone = new ArrayList<>();
		// Reference runs with plain lists, before any threads exist, give each seed's expected
		// boxes.
		for (int seed = 0; seed < cities; seed++) {
			alone.add(boxes(build(templates, seed, new ArrayList<>())));
		}
		// All eight tasks wait here, so their builds start together and have the greatest chance
		// to overlap.
		CyclicBarrier barrier = new CyclicBarrier(cities);
		// One thread per city is required: with fewer threads, the tasks waiting at the barrier
		// would never be joined by the rest and would deadlock.
		ExecutorService pool = Executors.newFixedThreadPool(cities);
		try {
			List<Future<List<Integer>>> ticks = new ArrayList<>();
			List<List<StructurePiece>> built = new ArrayList<>();
			for (int seed = 0; seed < cities; seed++) {
				int s = seed;
				List<Integer> times = new ArrayList<>();
				// each add takes a tick of a shared clock and then lingers, so overlapping calls interleave their ticks
				List<StructurePiece> pieces = new ArrayList<>() {
					@Override
					public boolean add(StructurePiece piece) {
						// The tick is taken before the sleep, so a build running in between would
						// take ticks inside this city's range.
						times.add(clock.getAndIncrement());
						try {
							// The 2 ms pause widens the window in which another city could add.
							Thread.sleep(2);
						} catch (InterruptedException e) {
							// shutdownNow interrupts a sleeping add, which turns up here as this
							// exception.
							throw new IllegalStateException(e);
						}
						return super.add(piece);
					}
				};
				built.add(pieces);
				ticks.add(pool.submit(() -> {
					barrier.await();
					build(templates, s, pieces);
					return times;
				}));
			}
			for (int seed = 0; seed < cities; seed++) {
				List<Integer> times = ticks.get(seed).get();
				// Contiguous ticks such as 10 to 14 for five adds give 14 - 10 = 4 = size - 1,
				// while interleaved ticks such as 10, 12, 13 give 3 against 2. A city with no
				// pieces would make get fail here.
				assertEquals(times.size() - 1, times.get(times.size() - 1) - times.get(0), "another city was built inside call " + seed);
				// Building under contention must not change what a city produces.
				assertEquals(alone.get(seed), boxes(built.get(seed)));
			}
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void templateAndPlacementListsAreSynchronized() {
		StructureTemplate.StructureBlockInfo jigsaw = new StructureTemplate.StructureBlockInfo(new BlockPos(1, 0, 0), Direction.NORTH, "pool");
		StructureTemplate.StructureEntityInfo entity = new StructureTemplate.StructureEntityInfo(new BlockPos(1, 1, 1), "shulker");
		StructureTemplate template = new StructureTemplate(new BlockPos(3, 3, 3), List.of(jigsaw), List.of(entity));
		assertEquals(SYNCHRONIZED, template.palettes().getClass());
		// The jigsaw block must end up in a single palette.
		assertEquals(List.of(new StructureTemplate.Palette(List.of(jigsaw))), template.palettes());
		assertEquals(SYNCHRONIZED, template.entityInfos().getClass());
		assertEquals(List.of(entity), template.entityInfos());

		StructureProcessor first = new StructureProcessor() {}, second = new StructureProcessor() {};
		// Both processors are passed at construction and must come back in the same order.
		StructurePlaceSettings settings = new StructurePlaceSettings(Rotation.NONE, first, second);
		assertEquals(SYNCHRONIZED, settings.getProcessors().getClass());
		assertEquals(List.of(first, second), settings.getProcessors());
	}

	private static List<StructurePiece> build(StructureTemplateManager templates, int seed, List<StructurePiece> pieces) {
		// A fresh random from the seed makes the reference and the concurrent runs of one seed
		// produce identical pieces.
		LegacyRandomSource random = new LegacyRandomSource(seed);
		// Each city starts 32 blocks further along x than the previous one.
		EndCityPieces.startHouseTower(templates, new BlockPos(seed * 32, 60, 0), Rotation.getRandom(random), pieces, random);
		return pieces;
	}

	private static List<String> boxes(List<StructurePiece> pieces) {
		// Boxes are compared through their string form, which is enough to tell pieces apart.
		return pieces.stream().map(piece -> piece.getBoundingBox().toString()).toList();
	}
}
