/*
 * Builds layered terrain for chunks along x, runs SurfaceSystem.buildSurface and topMaterial over
 * it, and compares the result with a reference built another way. The reference is a fresh system,
 * hand-unfolded sequences, a ProtoChunk subclass with overridden accessors, or a plain
 * BiomeManager. The static helpers share one RandomState, one biome layout and one height context,
 * and SwitchOffTest reuses terrain and build.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface_rules.ISurfaceRulesContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class SurfaceTest {
	private static final NoiseGeneratorSettings SETTINGS = NoiseGeneratorSettings.overworldLike();
	private static final RandomState RANDOM = RandomState.create(SETTINGS, 42L);
	/**
	 * The biome depends on quart x alone: (qx & 2) == 0 gives desert for quarts 0 and 1 and plains
	 * for 2 and 3, and so on, so at four blocks a quart it flips every eight blocks.
	 */
	private static final BiomeManager BIOMES = new BiomeManager((qx, qy, qz) -> (qx & 2) == 0 ? Biome.DESERT : Biome.PLAINS, 42L);
	private static final WorldGenerationContext HEIGHT = new WorldGenerationContext(-64, 256);

	record Terrain(ProtoChunk chunk, NoiseChunk noise) {
	}

	/** Stone up to a little above the preliminary surface, with single air pockets, and water up to sea level. */
	static Terrain terrain(int chunkX) {
		return terrain(new ProtoChunk(new ChunkPos(chunkX, 0), -64, 256));
	}

	private static Terrain terrain(ProtoChunk chunk) {
		// chunkX is read from the chunk itself, so a subclass passed in gets the same terrain that
		// terrain(int) gives for its position.
		int chunkX = chunk.m_7697_().f_45578_;
		NoiseChunk noise = NoiseChunk.forChunk(chunk, RANDOM, DensityFunctions.BeardifierMarker.INSTANCE, SETTINGS,
				(x, y, z) -> new Aquifer.FluidStatus(63, Blocks.WATER.m_49966_()), Blender.m_190153_());
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
			for (int z = 0; z < 16; z++) {
				// top rises 0 to 4 above the preliminary surface: at x 0, z 1, floorMod(3, 5) is
				// 3, so top is the surface plus 3.
				int top = noise.preliminarySurfaceLevel(x, z) + Math.floorMod(x * 7 + z * 3, 5);
				// Filling up to the higher of top and 63 puts water from top to 62 where top is
				// below 63, and none where top is at or above it.
				for (int y = -64; y < Math.max(top, 63); y++) {
					// Pockets stay more than three blocks below top; x 0, y 0, z 0 gives
					// floorMod(0, 11) = 0, a pocket wherever top exceeds 3.
					boolean pocket = y < top - 3 && Math.floorMod(x + y * 3 + z * 5, 11) == 0;
					BlockState state = y >= top ? Blocks.WATER.m_49966_() : pocket ? Blocks.f_50016_.m_49966_() : Blocks.STONE.m_49966_();
					chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
				}
			}
		}
		return new Terrain(chunk, noise);
	}

	static void build(SurfaceSystem system, Terrain terrain, SurfaceRules.RuleSource rules) {
		build(system, BIOMES, terrain, rules);
	}

	private static void build(SurfaceSystem system, BiomeManager biomes, Terrain terrain, SurfaceRules.RuleSource rules) {
		system.buildSurface(RANDOM, biomes, null, HEIGHT, terrain.chunk(), terrain.noise(), rules);
	}

	/**
	 * Covers y -64 to 191, the chunk's whole height, with the low four bits of i as the x offset
	 * and the high four as z, so two lists are equal only if every position matches.
	 */
	private static List<BlockState> blocks(ProtoChunk chunk) {
		List<BlockState> blocks = new ArrayList<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int minX = chunk.m_7697_().m_45604_();
		for (int y = -64; y < 192; y++) {
			for (int i = 0; i < 256; i++) {
				blocks.add(chunk.m_8055_(pos.m_122178_(minX + (i & 15), y, i >> 4)));
			}
		}
		return blocks;
	}

	/**
	 * The rule tree is built once, from one context, for two chunks in a row and a top material; the
	 * second chunk and the top material come out as a fresh surface system makes them.
	 */
	@Test
	void reusesTheRuleTreeAcrossCalls() {
		// Records each context the tree is applied with; a single entry after two builds and a
		// topMaterial call shows that the tree was built once.
		List<SurfaceRules.Context> applied = new ArrayList<>();
		SurfaceRules.RuleSource rules = context -> {
			applied.add(context);
			return SETTINGS.surfaceRule().apply(context);
		};
		SurfaceSystem system = new SurfaceSystem(SETTINGS.f_64440_(), 42L);
		build(system, terrain(0), rules);
		Terrain second = terrain(1);
		build(system, second, rules);
		BlockPos top = new BlockPos(20, 80, 5);
		BlockState material = system.topMaterial(rules, RANDOM, second.chunk(), second.noise(), BIOMES::getBiome, null, HEIGHT, top)
				.orElse(null);
		assertEquals(1, applied.size());

		// Builds the reference: identical chunk-1 terrain, surfaced by a system that has served no
		// earlier chunk.
		Terrain fresh = terrain(1);
		SurfaceSystem freshSystem = new SurfaceSystem(SETTINGS.f_64440_(), 42L);
		build(freshSystem, fresh, SETTINGS.surfaceRule());
		assertEquals(blocks(fresh.chunk()), blocks(second.chunk()));
		assertSame(freshSystem.topMaterial(SETTINGS.surfaceRule(), RANDOM, fresh.chunk(), fresh.noise(), BIOMES::getBiome, null,
				HEIGHT, top).orElse(null), material);
	}

	/** The rule sources with every sequence replaced by a plain first-match list, which nothing folds. */
	private static SurfaceRules.RuleSource unfolded(SurfaceRules.RuleSource source) {
		// A test is rebuilt around the same condition with its inner rule unfolded, so sequences
		// under tests are replaced too.
		if (source instanceof SurfaceRules.TestRuleSource test) {
			return new SurfaceRules.TestRuleSource(test.f_189808_(), unfolded(test.f_189809_()));
		}
		// Any other source passes through as it is, so only sequences reached through tests and
		// sequences are replaced.
		if (!(source instanceof SurfaceRules.SequenceRuleSource sequence)) {
			return source;
		}
		List<SurfaceRules.RuleSource> children = sequence.f_189697_().stream().map(SurfaceTest::unfolded).toList();
		// Each child is applied to the context once; per block the rule tries them in order and
		// returns the first non-null state, or null if none matches.
		return context -> {
			List<SurfaceRules.SurfaceRule> rules = children.stream().map(child -> child.apply(context)).toList();
			return (x, y, z) -> rules.stream().map(rule -> rule.m_183550_(x, y, z)).filter(state -> state != null)
					.findFirst().orElse(null);
		};
	}

	/**
	 * Folded sequences give the blocks of the full ones at every y and stone depth; a sequence of one
	 * rule, or of rules nothing rules out, is left as the game builds it.
	 */
	@Test
	void foldsSequencesToTheSameBlocks() {
		Terrain folded = terrain(2);
		Terrain full = terrain(2);
		build(new SurfaceSystem(SETTINGS.f_64440_(), 42L), folded, SETTINGS.surfaceRule());
		// Both sides use the same chunk x and a fresh system, so only the folding can make their
		// blocks differ.
		build(new SurfaceSystem(SETTINGS.f_64440_(), 42L), full, unfolded(SETTINGS.surfaceRule()));
		assertEquals(blocks(full.chunk()), blocks(folded.chunk()));

		SurfaceRules.RuleSource sand = new SurfaceRules.BlockRuleSource(Blocks.SAND.m_49966_());
		SurfaceRules.RuleSource belowZero = new SurfaceRules.TestRuleSource(new SurfaceRules.NotConditionSource(
				new SurfaceRules.YConditionSource(VerticalAnchor.absolute(0), 0, false)), sand);
		List<SurfaceRules.SurfaceRule> built = new ArrayList<>();
		SurfaceRules.RuleSource rules = context -> {
			// Three sequences are built from one context: a y test before an unconditional sand,
			// which is the one expected to fold; a single rule; and two rules with no condition.
			for (List<SurfaceRules.RuleSource> list : List.of(List.of(belowZero, sand), List.of(belowZero), List.of(sand, sand))) {
				built.add(new SurfaceRules.SequenceRuleSource(list).apply(context));
			}
			// topMaterial uses only the first rule; the other two are built just so their classes
			// can be inspected.
			return built.get(0);
		};
		new SurfaceSystem(SETTINGS.f_64440_(), 42L).topMaterial(rules, RANDOM, folded.chunk(), folded.noise(), BIOMES::getBiome,
				null, HEIGHT, new BlockPos(32, 70, 0));
		// The nest host is SurfaceFold for SurfaceFold and for every class nested in it, so any
		// rule class declared inside it counts as folded.
		assertSame(SurfaceFold.class, built.get(0).getClass().getNestHost());
		assertNotSame(SurfaceFold.class, built.get(1).getClass().getNestHost());
		assertNotSame(SurfaceFold.class, built.get(2).getClass().getNestHost());
	}

	/**
	 * The surface step writes a plain proto chunk's sections and heightmaps directly, to the blocks
	 * and heights that a subclass, served by its own methods, gets.
	 */
	@Test
	void writesProtoChunkSectionsDirectly() throws ReflectiveOperationException {
		Terrain direct = terrain(3);
		List<String> calls = new ArrayList<>();
		Terrain own = terrain(new ProtoChunk(new ChunkPos(3, 0), -64, 256) {
			@Override
			public BlockState m_8055_(BlockPos at) {
				calls.add("get");
				return super.m_8055_(at);
			}

			@Override
			public BlockState m_6978_(BlockPos at, BlockState state, boolean moved) {
				calls.add("set");
				return super.m_6978_(at, state, moved);
			}
		});
		// terrain already logged set calls while filling the chunk; clearing the list leaves only
		// the calls made by buildSurface.
		calls.clear();
		build(new SurfaceSystem(SETTINGS.f_64440_(), 42L), direct, SETTINGS.surfaceRule());
		build(new SurfaceSystem(SETTINGS.f_64440_(), 42L), own, SETTINGS.surfaceRule());
		// The subclass ran through its own overridden accessors, so its blocks and heights are the
		// reference for the plain chunk.
		assertTrue(calls.contains("get") && calls.contains("set"));
		assertEquals(blocks(own.chunk()), blocks(direct.chunk()));
		// Every heightmap type the status gives is compared column by column, with the low four
		// bits of i as x and the high four as z.
		for (Heightmap.Types type : ChunkStatus.EMPTY.m_62500_()) {
			for (int i = 0; i < 256; i++) {
				assertEquals(own.chunk().m_6005_(type).getFirstAvailable(i & 15, i >> 4),
						direct.chunk().m_6005_(type).getFirstAvailable(i & 15, i >> 4));
			}
		}
		// the heightmaps SurfaceWrites.set raised, remembered by the chunk for its status
		Field heightmapStatus = ProtoChunk.class.getDeclaredField("fcg$heightmapStatus");
		heightmapStatus.setAccessible(true);
		assertSame(ChunkStatus.EMPTY, heightmapStatus.get(direct.chunk()));
	}

	/** A manager over source that counts the quart x of every position it is asked for. */
	private static BiomeManager counting(BiomeManager.NoiseBiomeSource source, List<Integer> askedQuartX) {
		return new BiomeManager(source, 42L) {
			@Override
			public Holder<Biome> getBiome(BlockPos pos) {
				// (value - 2) >> 2 gives the lower of the two quart corners a lookup blends
				// between: 10 gives 8 >> 2 = 2, since the shift binds after the subtraction.
				askedQuartX.add(pos.m_123341_() - 2 >> 2);
				return super.getBiome(pos);
			}
		};
	}

	/**
	 * The surface step's biome lookups give the manager's biomes, and ask the manager only in cells
	 * whose corners differ, also on the next chunk, whose pooled context is given its own lookup.
	 */
	@Test
	void looksUpBiomesByUniformCells() {
		BiomeManager.NoiseBiomeSource first = (qx, qy, qz) -> (qx & 2) == 0 ? Biome.DESERT : Biome.PLAINS;
		BiomeManager.NoiseBiomeSource second = (qx, qy, qz) -> (qx + 1 & 2) == 0 ? Biome.DESERT : Biome.PLAINS;
		// A one-element array lets the rule lambda see the manager that is swapped between the two
		// builds.
		BiomeManager[] expected = {new BiomeManager(first, 42L)};
		List<Integer> checked = new ArrayList<>();
		SurfaceRules.RuleSource rules = context -> {
			SurfaceRules.SurfaceRule rule = SETTINGS.surfaceRule().apply(context);
			ISurfaceRulesContext lookup = (ISurfaceRulesContext) (Object) context;
			return (x, y, z) -> {
				BlockPos pos = new BlockPos(x, y, z);
				assertSame(expected[0].getBiome(pos), lookup.fcg$getBiomeGetter().apply(pos));
				checked.add(x);
				return rule.m_183550_(x, y, z);
			};
		};
		SurfaceSystem system = new SurfaceSystem(SETTINGS.f_64440_(), 42L);
		List<Integer> askedFirst = new ArrayList<>();
		List<Integer> askedSecond = new ArrayList<>();
		build(system, counting(first, askedFirst), terrain(4), rules);
		// The second chunk uses the shifted layout, so a pooled context still holding the first
		// lookup would fail the check.
		expected[0] = new BiomeManager(second, 42L);
		build(system, counting(second, askedSecond), terrain(5), rules);
		assertTrue(checked.stream().anyMatch(x -> x >= 80));
		assertFalse(askedFirst.isEmpty() || askedSecond.isEmpty());
		// First layout: quarts 0 and 1 are desert and 2 and 3 are plains, so corners differ only
		// across 1 to 2 and 3 to 4, in cells whose lower quart is odd.
		assertTrue(askedFirst.stream().allMatch(qx -> (qx & 1) == 1));
		// Second layout: (qx + 1) & 2 gives desert, plains, plains, desert for quarts 0 to 3, so
		// corners differ across 0 to 1 and 2 to 3, where the lower quarts are even.
		assertTrue(askedSecond.stream().allMatch(qx -> (qx & 1) == 0));
	}
}
