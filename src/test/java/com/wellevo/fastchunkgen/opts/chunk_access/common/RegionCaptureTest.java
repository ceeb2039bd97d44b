/*
 * Runs one custom ChunkStatus step over a 3 by 3 chunk list. Its task records the chunk it is
 * given and the region CurrentWorldGenState holds at that moment, then returns a future that is
 * still pending. While the task runs, the region must be centred on the middle chunk. Once the
 * step returns, the region must be cleared, although the chunk's status is still EMPTY. Completing
 * the future must then raise the chunk's status to the step, count one finished event and pass the
 * chunk through as the result.
 */
package com.wellevo.fastchunkgen.opts.chunk_access.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.profiling.jfr.JvmProfiler;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.junit.jupiter.api.Test;

class RegionCaptureTest {
	@Test
	void stepRecordsRegionAndRaisesStatusWhenTaskCompletes() {
		ServerLevel level = new ServerLevel(7, NoiseGeneratorSettings.overworldLike());
		List<ChunkAccess> chunks = new ArrayList<>();
		// Row-major order, z * 3 + x, puts the centre chunk (1, 1) at index 4.
		for (int z = 0; z < 3; z++) {
			for (int x = 0; x < 3; x++) {
				chunks.add(level.m_6325_(x, z));
			}
		}
		CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> pending = new CompletableFuture<>();
		Object[] seen = new Object[2];
		ChunkStatus step = new ChunkStatus("test", ChunkStatus.SURFACE, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG),
				(status, executor, world, generator, templates, light, full, region, chunk) -> {
					seen[0] = chunk;
					seen[1] = CurrentWorldGenState.getCurrentRegion();
					// Returning an incomplete future lets the test observe the state between the
					// task's return and its completion.
					return pending;
				});
		// Baseline, so that exactly one more finished event can be asserted.
		long finished = JvmProfiler.f_185340_.finished.get();

		// Runnable::run runs the step on the test thread, so seen is filled by the time this
		// returns.
		CompletableFuture<?> result = step.m_280308_(Runnable::run, level, null, null, null, null, chunks);
		assertSame(chunks.get(4), seen[0]);
		assertEquals(chunks.get(4).m_7697_(), ((WorldGenRegion) seen[1]).getCenter());
		// The region is cleared as soon as the task returns, even though its future has not
		// completed.
		assertNull(CurrentWorldGenState.getCurrentRegion());
		assertSame(ChunkStatus.EMPTY, chunks.get(4).m_6415_());

		pending.complete(Either.left(chunks.get(4)));
		// The status rises only when the task's future completes.
		assertSame(step, chunks.get(4).m_6415_());
		assertEquals(finished + 1, JvmProfiler.f_185340_.finished.get());
		assertSame(chunks.get(4), ((Either<?, ?>) result.join()).left().orElseThrow());
	}
}
