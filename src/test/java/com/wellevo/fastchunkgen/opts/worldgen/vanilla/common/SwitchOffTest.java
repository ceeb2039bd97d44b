/*
 * Feeds each shortcut an input built to disagree with the game's own code: a block whose name
 * changes after its first read, a climate point moved after its tree is built, and a surface rule
 * and a density function that answer differently on every call. Each test checks that the value
 * returned is the game's and that later calls take the game's path. The switches are global: once
 * COLUMN is broken, ColumnClimate.cache hands back its input.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;
import com.wellevo.fastchunkgen.opts.chunkio.common.DirectBlockStatesTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;

import org.junit.jupiter.api.Test;

/** Shortcuts whose check finds the game's answer differs: they give the game's answer and stay off (own JVM). */
class SwitchOffTest {
	/**
	 * A section whose direct tag names a block other than the codec's is saved the codec's way, and
	 * so is the next section, whose palette the direct tag would order differently.
	 */
	@Test
	void savingFallsBackToTheCodec() throws ReflectiveOperationException {
		// the direct tag is made first and keeps the name read first
		Block renamed = new Block("before") {
			// Counts reads, so the first read gives before and every later one gives after.
			private int reads;

			@Override
			public String name() {
				return reads++ == 0 ? "before" : "after";
			}
		};
		// A height of 32 from y 0 makes two sections: y 0 falls in the first, and y 16 and 31 fall
		// in the second, where stone is set before dirt.
		ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), 0, 32);
		chunk.m_6978_(new BlockPos(0, 0, 0), renamed.m_49966_(), false);
		chunk.m_6978_(new BlockPos(0, 31, 0), Blocks.STONE.m_49966_(), false);
		chunk.m_6978_(new BlockPos(0, 16, 0), Blocks.DIRT.m_49966_(), false);
		ListTag sections = ChunkSerializer.write(null, chunk).m_128437_("sections", 10);
		for (int i = 0; i < 2; i++) {
			// The codec runs after the save and so reads after; the saved tag equals it only if
			// saving fell back to the codec.
			Object codec = DirectBlockStatesTest.codec().encodeStart(NbtOps.f_128958_, chunk.m_183278_(i).getStates()).result().orElseThrow();
			assertEquals(codec, ((CompoundTag) sections.get(i)).m_128423_("block_states"));
		}
	}

	private static Climate.ParameterPoint point(long temperature, long temperatureMax) {
		Climate.Parameter zero = new Climate.Parameter(0, 0);
		return new Climate.ParameterPoint(new Climate.Parameter(temperature, temperatureMax), zero, zero, zero, zero, zero, 0);
	}

	/**
	 * Once a point moves after the tree was built, a sampled lookup answers the brute-force search's
	 * value, and later lookups take the game's search, which keeps the first of two tied points.
	 */
	@Test
	void climateLookupsFallBackToTheGameSearch() {
		// Kept mutable so that far can be replaced after the ParameterList is built.
		List<Pair<Climate.ParameterPoint, String>> points = new ArrayList<>(List.of(Pair.of(point(0, 0), "narrow"),
				Pair.of(point(0, 10), "wide"), Pair.of(point(1000, 1000), "far")));
		Climate.ParameterList<String> list = new Climate.ParameterList<>(points);
		Climate.TargetPoint tie = new Climate.TargetPoint(0, 0, 0, 0, 0, 0);
		Climate.TargetPoint there = new Climate.TargetPoint(1000, 0, 0, 0, 0, 0);
		Climate.TargetPoint wide = new Climate.TargetPoint(10, 0, 0, 0, 0, 0);
		// the flat tree keeps the leaf this thread found last on a tie
		assertEquals("wide", list.findValueIndex(wide));
		// At 0 both narrow and wide contain the target, so the two tie.
		assertEquals("wide", list.findValueIndex(tie));
		// far moves from 1000 to -5000: for the target at 1000, wide's range ends 990 away and far
		// is now 6000 away, so brute force answers wide.
		points.set(2, Pair.of(point(-5000, -5000), "far"));
		String found = "far";
		// Loops until a sampled check catches the stale answer, for at most a million lookups.
		for (int i = 0; i < 1_000_000 && found.equals("far"); i++) {
			found = list.findValueIndex(there);
		}
		assertEquals("wide", found);
		assertEquals("wide", list.findValueIndex(wide));
		// After the switch, the game's search answers the tie with narrow, the first one listed.
		assertEquals("narrow", list.findValueIndex(tie));
	}

	/**
	 * A rule that answers differently each time makes the canary see the fold differ: the block
	 * written is the full rules' second answer, and from then on each block asks the rules once.
	 */
	@Test
	void surfaceFoldSwitchesOff() {
		List<BlockPos> asked = new ArrayList<>();
		SurfaceRules.RuleSource changing = context -> (x, y, z) -> {
			asked.add(new BlockPos(x, y, z));
			// Odd call counts give sand and even ones give gravel, so no two calls in a row agree.
			return asked.size() % 2 == 1 ? Blocks.SAND.m_49966_() : Blocks.GRAVEL.m_49966_();
		};
		SurfaceRules.RuleSource belowZero = new SurfaceRules.TestRuleSource(new SurfaceRules.NotConditionSource(
				new SurfaceRules.YConditionSource(VerticalAnchor.absolute(0), 0, false)), new SurfaceRules.BlockRuleSource(Blocks.SAND.m_49966_()));
		SurfaceTest.Terrain terrain = SurfaceTest.terrain(6);
		SurfaceTest.build(new SurfaceSystem(NoiseGeneratorSettings.overworldLike().f_64440_(), 42L), terrain,
				new SurfaceRules.SequenceRuleSource(List.of(belowZero, changing)));
		// The fold and the canary's full rules both ask about this same block.
		assertEquals(asked.get(0), asked.get(1));
		// Gravel is the second answer, so the written block holds the full rules' result.
		assertSame(Blocks.GRAVEL.m_49966_(), terrain.chunk().m_8055_(asked.get(0)));
		// Once the fold is switched off, each position is asked once, so the next two asks differ.
		assertNotEquals(asked.get(2), asked.get(3));
	}

	/**
	 * A y-free function that answers differently each time is found out by the sampled checks,
	 * though each cache, like one chunk's, serves under 4096 hits: column climate caches switch off,
	 * and column and point caches give the fresh answer when their check comes due.
	 */
	@Test
	void columnCachesSwitchOff() {
		double[] calls = {0};
		// Each read of the holder builds a constant from the counter, so successive answers are 0,
		// 1, 2 and so on.
		DensityFunction changing = new DensityFunctions.HolderHolder(() -> DensityFunctions.constant(calls[0]++));
		DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(0, 0, 0);
		boolean columnFresh = false;
		boolean pointFresh = false;
		// Each of the 200 fresh caches of each kind is hit 1001 times, which keeps every cache
		// under 4096 hits while the sampled checks add up across caches.
		for (int chunk = 0; chunk < 200; chunk++) {
			DensityFunction climate = ColumnClimate.cache(changing, changing);
			DensityFunction column = new ColumnNoise(changing, 0, 0, 16);
			DensityFunction point = new PointNoise(changing);
			double columnFirst = column.m_207386_(at);
			double pointFirst = point.m_207386_(at);
			for (int i = 0; i < 1000; i++) {
				climate.m_207386_(at);
				columnFresh |= column.m_207386_(at) != columnFirst;
				pointFresh |= point.m_207386_(at) != pointFirst;
			}
		}
		assertTrue(ShortcutVerify.COLUMN.broken());
		// Once COLUMN is broken, cache returns its input itself.
		assertSame(changing, ColumnClimate.cache(changing, changing));
		assertTrue(columnFresh);
		assertTrue(pointFresh);
	}
}
