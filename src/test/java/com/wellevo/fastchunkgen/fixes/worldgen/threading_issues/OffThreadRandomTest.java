/*
 * Checks which RandomSource ServerLevel.getRandom returns, depending on the calling thread. The
 * level's own thread keeps one LegacyRandomSource, while other threads get a
 * SingleThreadedRandomSource of their own. That per-thread random is shared across levels and
 * differs between threads.
 */
package com.wellevo.fastchunkgen.fixes.worldgen.threading_issues;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;

import org.junit.jupiter.api.Test;

class OffThreadRandomTest {
	@Test
	void otherThreadsGetTheirOwnRandom() {
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		ServerLevel first = new ServerLevel(1, settings), second = new ServerLevel(2, settings);
		RandomSource own = first.getRandom();
		assertInstanceOf(LegacyRandomSource.class, own);
		// The owning thread gets the same instance on every call.
		assertSame(own, first.getRandom());

		// Both calls run on one common pool thread, so asserting they are the same shows the
		// random is per thread, not per level.
		RandomSource[] worker = CompletableFuture.supplyAsync(() -> new RandomSource[] {first.getRandom(), second.getRandom()}).join();
		assertInstanceOf(SingleThreadedRandomSource.class, worker[0]);
		assertSame(worker[0], worker[1]);
		// Runnable::run runs the supplier on the test thread itself, so the level's own random
		// comes back.
		RandomSource third = CompletableFuture.supplyAsync(first::getRandom, Runnable::run).join();
		assertSame(own, third);
		// A brand-new thread gets a random different from the pool thread's.
		RandomSource other = CompletableFuture.supplyAsync(first::getRandom, r -> new Thread(r).start()).join();
		assertNotSame(worker[0], other);
	}
}
