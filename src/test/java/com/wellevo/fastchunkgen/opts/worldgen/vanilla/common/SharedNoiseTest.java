/*
 * Two noise chunks of one RandomState at chunk (2, -1) exchange work through SharedNoise. The test
 * first checks which routers and functions count as shareable and that another cell height gives
 * no SharedNoise. It then puts a column from one chunk's interpolators under key 7, takes it twice
 * into the other chunk with values equal to that chunk's own, and finds it gone on the third take.
 * Levels are put and read back by key, and a never-hoisted router is not shareable.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill.INoiseInterpolator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class SharedNoiseTest {
	private static final NoiseGeneratorSettings SETTINGS = NoiseGeneratorSettings.overworldLike();

	/**
	 * For a state whose chunk router the walk finds shareable, a column put from one chunk's
	 * interpolators is taken into another chunk's at the same place with the slots it computes
	 * itself, until its sharers have taken it; levels read back; another shape gets no shared
	 * state, and a router of unwrapped markers is not shareable.
	 */
	@Test
	void columnsAndLevelsPassBetweenChunksOfOneState() throws ReflectiveOperationException {
		RandomState random = RandomState.create(SETTINGS, 11L);
		NoiseChunk from = noise(random), to = noise(random);
		// Both chunks' private interpolator lists are read by reflection.
		List<NoiseChunk.NoiseInterpolator> fromSlots = field(from, "f_188725_"), toSlots = field(to, "f_188725_");
		// The hoisted router is mapped through the chunk that will take columns, so its markers
		// become that chunk's interpolators and caches.
		NoiseRouter router = ColumnMarker.hoist(random, random.router()).m_224412_(to);
		SharedNoise shared = SharedNoise.of(random, -64, 256, to.cellWidth(), to.cellHeight());
		// Twice the cell height gives no SharedNoise for this state.
		assertNull(SharedNoise.of(random, -64, 256, to.cellWidth(), to.cellHeight() * 2));
		assertTrue(shared.columnsShareable(toSlots, router, field(to, "cellCaches")));
		assertTrue(shared.levelsShareable(router.f_209390_()));
		assertTrue(SharedNoise.isYFree(router.f_209386_()));
		assertFalse(SharedNoise.isYFree(router.f_209388_()));

		from.m_188791_();
		to.m_188791_();
		// The slot's own values are saved and the slot is filled with NaN, so any value the take
		// leaves unwritten fails the comparison.
		double[] own = slot(toSlots).clone();
		Arrays.fill(slot(toSlots), Double.NaN);
		shared.putColumn(7L, 3, fromSlots, true, 2, 40L, false);
		for (int take = 0; take < 2; take++) {
			// Each take returns the 40 given at the put and refills the slot with values equal to
			// the chunk's own.
			assertEquals(40L, shared.takeColumn(7L, toSlots, true, 2, false));
			assertArrayEquals(own, slot(toSlots));
		}
		// After two takes the column is gone and the take answers -1.
		assertEquals(-1L, shared.takeColumn(7L, toSlots, true, 2, false));
		from.m_209248_();
		to.m_209248_();

		shared.putLevel(5L, 48);
		assertEquals(48, shared.level(5L));
		// Key 6 was never put, so it reads as NO_LEVEL.
		assertEquals(SharedNoise.NO_LEVEL, shared.level(6L));

		// A second state, seed 12, whose router is never hoisted, so its markers stay unwrapped.
		RandomState raw = RandomState.create(SETTINGS, 12L);
		SharedNoise unshared = SharedNoise.of(raw, -64, 256, to.cellWidth(), to.cellHeight());
		assertFalse(unshared.columnsShareable(toSlots, raw.router(), List.of()));
		assertFalse(unshared.levelsShareable(raw.router().f_209390_()));
	}

	private static NoiseChunk noise(RandomState random) {
		return NoiseChunk.forChunk(new ProtoChunk(new ChunkPos(2, -1), -64, 256), random, DensityFunctions.BeardifierMarker.INSTANCE,
				SETTINGS, (x, y, z) -> new Aquifer.FluidStatus(63, Blocks.WATER.m_49966_()), Blender.m_190153_());
	}

	private static double[] slot(List<NoiseChunk.NoiseInterpolator> interpolators) {
		// The third row of the first interpolator's slice0 is the slot compared above.
		return ((INoiseInterpolator) interpolators.get(0)).fcg$slice0()[2];
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(NoiseChunk noise, String name) throws ReflectiveOperationException {
		Field field = NoiseChunk.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(noise);
	}
}
