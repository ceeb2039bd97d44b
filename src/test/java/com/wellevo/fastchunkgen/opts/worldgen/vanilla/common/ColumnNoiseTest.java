/*
 * Checks that a noise chunk's final density, rebuilt with column and point noises, matches the
 * router's. chunk builds the noise chunk for a chunk position, finalDensity reads its private
 * final density, and parts collects every function reachable from a root. The helpers are also
 * used by FlatColumnMemosTest and SlicePoolTest.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class ColumnNoiseTest {
	static NoiseChunk chunk(RandomState random, int chunkX, int chunkZ, Blender blender) {
		// The proto chunk spans y -64 with height 256; the fluid picker answers null.
		return NoiseChunk.forChunk(new ProtoChunk(new ChunkPos(chunkX, chunkZ), -64, 256), random,
				DensityFunctions.BeardifierMarker.INSTANCE, NoiseGeneratorSettings.overworldLike(), (x, y, z) -> null, blender);
	}

	/** The chunk's final density, as the chunk maps the router's. */
	static DensityFunction finalDensity(NoiseChunk chunk) throws ReflectiveOperationException {
		// The field is looked up by name, so renaming it makes this throw rather than return
		// another function.
		Field field = NoiseChunk.class.getDeclaredField("finalDensity");
		field.setAccessible(true);
		return (DensityFunction) field.get(chunk);
	}

	/** Every function under root, also under the caches and interpolators a noise chunk puts in place of markers. */
	static Set<DensityFunction> parts(DensityFunction root) {
		Set<DensityFunction> seen = new HashSet<>();
		// Only the visit matters: the tree that m_207456_ rebuilds is discarded, and the visitor
		// returns each function unchanged.
		root.m_207456_(new DensityFunction.Visitor() {
			@Override
			public DensityFunction m_214017_(DensityFunction function) {
				// seen.add is false for a function met before, so a shared subtree is walked once;
				// marked functions have their wrapped function walked so it reaches the set too.
				if (seen.add(function) && function instanceof DensityFunctions.MarkerOrMarked marked) {
					marked.m_207056_().m_207456_(this);
				}
				return function;
			}
		});
		return seen;
	}

	/**
	 * A noise chunk's final density holds column and point noises in place of the router's y-free and
	 * repeated subtrees, and gives the router's own values inside and around the chunk, at every y
	 * (on the 4-block grid, where the chunk's flat caches sample).
	 */
	@Test
	void hoistedFinalDensityGivesTheRoutersValues() throws ReflectiveOperationException {
		RandomState random = RandomState.create(NoiseGeneratorSettings.overworldLike(), 14L);
		// Chunk (3, -2) covers x 48 to 63 and z -32 to -17; the loops below run from x 40 to 68
		// and z -40 to -12, so points on every side of the chunk are sampled.
		NoiseChunk chunk = chunk(random, 3, -2, Blender.m_190153_());
		DensityFunction hoisted = finalDensity(chunk);
		Set<DensityFunction> parts = parts(hoisted);
		assertTrue(parts.stream().anyMatch(ColumnNoise.class::isInstance));
		assertTrue(parts.stream().anyMatch(PointNoise.class::isInstance));

		// The reference is the router's function as is, never mapped through the chunk.
		DensityFunction plain = random.router().f_209391_();
		for (int x = 40; x < 72; x += 4) {
			for (int z = -40; z < -8; z += 4) {
				// y steps by 23 from -64 to 183, so heights do not line up with the cell height.
				for (int y = -64; y < 192; y += 23) {
					DensityFunction.FunctionContext context = new DensityFunction.SinglePointContext(x, y, z);
					assertEquals(plain.m_207386_(context), hoisted.m_207386_(context), context::toString);
				}
			}
		}
	}
}
