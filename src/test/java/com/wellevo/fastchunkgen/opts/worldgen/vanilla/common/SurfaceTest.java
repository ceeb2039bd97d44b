package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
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
	private static final BiomeManager BIOMES = new BiomeManager((qx, qy, qz) -> (qx & 2) == 0 ? Biome.DESERT : Biome.PLAINS, 42L);
	private static final WorldGenerationContext HEIGHT = new WorldGenerationContext(-64, 256);

	private record Terrain(ProtoChunk chunk, NoiseChunk noise) {
	}

	/** Stone up to a little above the preliminary surface, with single air pockets, and water up to sea level. */
	private static Terrain terrain(int chunkX) {
		ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, 0), -64, 256);
		NoiseChunk noise = NoiseChunk.forChunk(chunk, RANDOM, DensityFunctions.BeardifierMarker.INSTANCE, SETTINGS,
				(x, y, z) -> new Aquifer.FluidStatus(63, Blocks.WATER.m_49966_()), Blender.m_190153_());
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
			for (int z = 0; z < 16; z++) {
				int top = noise.preliminarySurfaceLevel(x, z) + Math.floorMod(x * 7 + z * 3, 5);
				for (int y = -64; y < Math.max(top, 63); y++) {
					boolean pocket = y < top - 3 && Math.floorMod(x + y * 3 + z * 5, 11) == 0;
					BlockState state = y >= top ? Blocks.WATER.m_49966_() : pocket ? Blocks.f_50016_.m_49966_() : Blocks.STONE.m_49966_();
					chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
				}
			}
		}
		return new Terrain(chunk, noise);
	}

	private static void build(SurfaceSystem system, Terrain terrain, SurfaceRules.RuleSource rules) {
		system.buildSurface(RANDOM, BIOMES, null, HEIGHT, terrain.chunk(), terrain.noise(), rules);
	}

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

		Terrain fresh = terrain(1);
		SurfaceSystem freshSystem = new SurfaceSystem(SETTINGS.f_64440_(), 42L);
		build(freshSystem, fresh, SETTINGS.surfaceRule());
		assertEquals(blocks(fresh.chunk()), blocks(second.chunk()));
		assertSame(freshSystem.topMaterial(SETTINGS.surfaceRule(), RANDOM, fresh.chunk(), fresh.noise(), BIOMES::getBiome, null,
				HEIGHT, top).orElse(null), material);
	}

	/** The rule sources with every sequence replaced by a plain first-match list, which nothing folds. */
	private static SurfaceRules.RuleSource unfolded(SurfaceRules.RuleSource source) {
		if (source instanceof SurfaceRules.TestRuleSource test) {
			return new SurfaceRules.TestRuleSource(test.f_189808_(), unfolded(test.f_189809_()));
		}
		if (!(source instanceof SurfaceRules.SequenceRuleSource sequence)) {
			return source;
		}
		List<SurfaceRules.RuleSource> children = sequence.f_189697_().stream().map(SurfaceTest::unfolded).toList();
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
		build(new SurfaceSystem(SETTINGS.f_64440_(), 42L), full, unfolded(SETTINGS.surfaceRule()));
		assertEquals(blocks(full.chunk()), blocks(folded.chunk()));

		SurfaceRules.RuleSource sand = new SurfaceRules.BlockRuleSource(Blocks.SAND.m_49966_());
		SurfaceRules.RuleSource belowZero = new SurfaceRules.TestRuleSource(new SurfaceRules.NotConditionSource(
				new SurfaceRules.YConditionSource(VerticalAnchor.absolute(0), 0, false)), sand);
		List<SurfaceRules.SurfaceRule> built = new ArrayList<>();
		SurfaceRules.RuleSource rules = context -> {
			for (List<SurfaceRules.RuleSource> list : List.of(List.of(belowZero, sand), List.of(belowZero), List.of(sand, sand))) {
				built.add(new SurfaceRules.SequenceRuleSource(list).apply(context));
			}
			return built.get(0);
		};
		new SurfaceSystem(SETTINGS.f_64440_(), 42L).topMaterial(rules, RANDOM, folded.chunk(), folded.noise(), BIOMES::getBiome,
				null, HEIGHT, new BlockPos(32, 70, 0));
		assertSame(SurfaceFold.class, built.get(0).getClass().getNestHost());
		assertNotSame(SurfaceFold.class, built.get(1).getClass().getNestHost());
		assertNotSame(SurfaceFold.class, built.get(2).getClass().getNestHost());
	}

	/**
	 * On a plain proto chunk, reads and writes go to the section at the y and raise the status's
	 * heightmaps; outside the height they give void air; a subclass is served by its own methods.
	 */
	@Test
	void writesProtoChunkSectionsDirectly() {
		ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), -64, 256);
		chunk.m_7150_(ChunkStatus.SURFACE);
		Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
		Heightmap surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
		BlockPos pos = new BlockPos(3, 70, 5);
		BlockState sand = Blocks.SAND.m_49966_();
		assertSame(Blocks.f_50016_.m_49966_(), SurfaceWrites.set(chunk, pos, sand, false));
		assertSame(sand, chunk.m_183278_(chunk.m_151564_(70)).m_62982_(3, 70 & 15, 5));
		assertSame(sand, SurfaceWrites.get(chunk, pos));
		assertEquals(71, oceanFloor.getFirstAvailable(3, 5));
		assertEquals(71, surface.getFirstAvailable(3, 5));
		assertSame(Blocks.f_50626_.m_49966_(), SurfaceWrites.get(chunk, new BlockPos(3, 192, 5)));
		assertSame(Blocks.f_50626_.m_49966_(), SurfaceWrites.set(chunk, new BlockPos(3, -65, 5), sand, false));

		List<String> calls = new ArrayList<>();
		ProtoChunk own = new ProtoChunk(new ChunkPos(0, 0), -64, 256) {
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
		};
		SurfaceWrites.set(own, pos, sand, false);
		assertSame(sand, SurfaceWrites.get(own, pos));
		assertEquals(List.of("set", "get"), calls);
	}
}
