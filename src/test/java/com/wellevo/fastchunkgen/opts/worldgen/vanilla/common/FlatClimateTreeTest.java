/*
 * Compares the game's lookup m_204254_ with findValueIndex on a list of random climate points. It
 * also checks how a tie resolves on an exact ParameterList and on an anonymous subclass.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.level.biome.Climate;

import org.junit.jupiter.api.Test;

class FlatClimateTreeTest {
	/** Every lookup answers a value as near to the target as the brute-force search's. */
	@Test
	void lookupsMatchTheBruteForceSearch() {
		// Seed 13 fixes the 300 points and 5000 targets, so a failure repeats exactly.
		Random random = new Random(13);
		List<Pair<Climate.ParameterPoint, Integer>> points = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			points.add(Pair.of(new Climate.ParameterPoint(range(random), range(random), range(random), range(random),
					range(random), range(random), random.nextInt(500)), i));
		}
		Climate.ParameterList<Integer> list = new Climate.ParameterList<>(points);
		for (int i = 0; i < 5000; i++) {
			Climate.TargetPoint target = new Climate.TargetPoint(value(random), value(random), value(random),
					value(random), value(random), value(random));
			// Fitness is compared instead of the answers themselves, since two points at equal
			// distance may both be right.
			assertEquals(points.get(list.m_204254_(target)).getFirst().fitness(target),
					points.get(list.findValueIndex(target)).getFirst().fitness(target));
		}
	}

	/**
	 * Two points that both hold a target tie: the flat tree keeps the leaf this thread found last,
	 * while a subclass, which gets no flat tree, keeps the game's search and its first point.
	 */
	@Test
	void aSubclassKeepsTheGameSearch() {
		Climate.ParameterList<String> exact = new Climate.ParameterList<>(tiedPoints());
		Climate.ParameterList<String> subclass = new Climate.ParameterList<>(tiedPoints()) {
		};
		for (Climate.ParameterList<String> list : List.of(exact, subclass)) {
			// Temperature 10 is only inside the wide range 0 to 10, so every list must answer
			// "wide".
			assertEquals("wide", list.findValueIndex(new Climate.TargetPoint(10, 0, 0, 0, 0, 0)));
		}
		// The all-zero target lies in both points, a tie: the exact list answers "wide", while the
		// subclass answers "narrow" with both lookups.
		Climate.TargetPoint tie = new Climate.TargetPoint(0, 0, 0, 0, 0, 0);
		assertEquals("wide", exact.findValueIndex(tie));
		assertEquals("narrow", subclass.findValueIndex(tie));
		assertEquals("narrow", subclass.m_204254_(tie));
	}

	private static List<Pair<Climate.ParameterPoint, String>> tiedPoints() {
		Climate.Parameter zero = new Climate.Parameter(0, 0);
		return List.of(Pair.of(new Climate.ParameterPoint(zero, zero, zero, zero, zero, zero, 0), "narrow"),
				Pair.of(new Climate.ParameterPoint(new Climate.Parameter(0, 10), zero, zero, zero, zero, zero, 0), "wide"));
	}

	private static long value(Random random) {
		// Values fall in -12000 to 11999.
		return random.nextInt(24000) - 12000;
	}

	private static Climate.Parameter range(Random random) {
		long min = value(random);
		// A range is up to 5999 wide, so its top can reach 17998.
		return new Climate.Parameter(min, min + random.nextInt(6000));
	}
}
