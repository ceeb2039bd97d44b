/*
 * Checks FlatColumnMemos. The first test maps the continents function through two chunks and
 * compares the resulting flat caches with the plain function at columns far outside both chunks.
 * The second test uses a flat cache whose answer can be swapped. It checks that a blended chunk
 * computes afresh, and that a remembered column noticing the changed answer makes
 * FlatColumnMemos.of give null.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class FlatColumnMemosTest {
	/** Two chunks' continents flat caches answer outside columns from one memo with computed values, at another y. */
	@Test
	void rememberedColumnsEqualComputedOnes() {
		RandomState random = RandomState.create(NoiseGeneratorSettings.overworldLike(), 17L);
		DensityFunction plain = random.router().f_209386_();
		for (int chunkX = 0; chunkX < 2; chunkX++) {
			// The noise chunk serves as the visitor, so the continents function comes back wrapped
			// as the chunk maps it.
			DensityFunction continents = plain.m_207456_(ColumnNoiseTest.chunk(random, chunkX, 0, Blender.m_190153_()));
			assertEquals("net.minecraft.world.level.levelgen.NoiseChunk$FlatCache", continents.getClass().getName());
			// Columns from x -300 to -105 lie far from chunks 0 and 1 (x 0 to 31), so they are
			// answered from outside the chunk.
			for (int x = -300; x < -100; x += 5) {
				for (int z = 40; z < 60; z += 2) {
					// y is 90 * chunkX - z, so z 40 gives y -40 for chunk 0 and y 50 for chunk 1:
					// the second chunk asks the same columns at another y.
					DensityFunction.FunctionContext context = new DensityFunction.SinglePointContext(x, 90 * chunkX - z, z);
					assertEquals(plain.m_207386_(context), continents.m_207386_(context), context::toString);
				}
			}
		}
		// The memos for this state still exist after both chunks, so nothing switched them off.
		assertNotNull(FlatColumnMemos.of(random));
	}

	/** A changed answer switches memos off, but a chunk with blending or a y gradient is never remembered. */
	@Test
	void changedAnswerSwitchesMemosOff() {
		RandomState random = RandomState.create(NoiseGeneratorSettings.overworldLike(), 18L);
		// A one-element array lets the holder's lambda see the answer replaced later.
		DensityFunction[] answer = {DensityFunctions.constant(1.0)};
		DensityFunction changing = DensityFunctions.flatCache(new DensityFunctions.HolderHolder(() -> answer[0]));
		// The gradient runs from -1 at y -64 to 1 at y 64, so y 0 gives 0.0 and y 32 gives 0.5, as
		// checked below.
		DensityFunction gradient = DensityFunctions.flatCache(new DensityFunctions.YClampedGradient(-64, 64, -1.0, 1.0));

		// An anonymous Blender rather than the empty one makes this chunk a blended one.
		DensityFunction blended = ColumnNoiseTest.chunk(random, 0, 0, new Blender() {}).m_214017_(changing);
		NoiseChunk chunk = ColumnNoiseTest.chunk(random, 0, 0, Blender.m_190153_());
		DensityFunction cached = chunk.m_214017_(changing);
		DensityFunction column = chunk.m_214017_(gradient);
		DensityFunction.FunctionContext low = new DensityFunction.SinglePointContext(500, 0, 500);
		DensityFunction.FunctionContext high = new DensityFunction.SinglePointContext(500, 32, 500);
		// Different values at two heights show the gradient's column depends on y.
		assertEquals(0.0, column.m_207386_(low));
		assertEquals(0.5, column.m_207386_(high));
		assertEquals(1.0, blended.m_207386_(low));
		assertEquals(1.0, cached.m_207386_(low));

		answer[0] = DensityFunctions.constant(2.0);
		// The blended chunk computes the new answer at once, and this alone leaves the memos in
		// place.
		assertEquals(2.0, blended.m_207386_(low));
		assertNotNull(FlatColumnMemos.of(random));
		// The plain chunk's cache also gives 2.0, and this read is what makes the next call return
		// null.
		assertEquals(2.0, cached.m_207386_(low));
		assertNull(FlatColumnMemos.of(random));
	}
}
