/*
 * Checks cell classing in a noise chunk and, end to end, that the mod leaves generated chunks
 * unchanged. The first test drives a NoiseChunk by hand in the order chunk filling needs: start,
 * then per x slice of cells an advance, each cell selected from the top down, per-block y, x and z
 * updates, and a swap, then stop. It requires AIR cells to give the air state at every block,
 * SOLID cells to give null, and only NORMAL cells to be filled. The second test generates chunks
 * through Example in this JVM and compares them with a new JVM run without the agent.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class CellBoundsTest {
	@Test
	void cellsClassedAirOrSolidHoldOnlyAirOrTheDefaultBlock() {
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		BlockState air = Blocks.f_50016_.m_49966_(), lava = Blocks.f_49991_.m_49966_(), water = Blocks.WATER.m_49966_();
		// Below y -54 the picker answers lava with level -54, elsewhere water with level 63.
		Aquifer.FluidPicker picker = (x, y, z) -> new Aquifer.FluidStatus(y < -54 ? -54 : 63, y < -54 ? lava : water);
		NoiseChunk noise = NoiseChunk.forChunk(new ProtoChunk(new ChunkPos(0, 0), -64, 256), RandomState.create(settings, 1),
				DensityFunctions.BeardifierMarker.INSTANCE, settings, picker, Blender.m_190153_());
		CellBounds.Cells cells = (CellBounds.Cells) noise;
		int width = cells.fcg$cellWidth(), height = cells.fcg$cellHeight();
		// Counts per mode, indexed by the mode itself, so every mode must lie in 0 to 2.
		int[] modes = new int[3];
		// Sorting is switched on before the chunk starts so that every cell selected below carries
		// a mode.
		cells.fcg$beginCellSorting(true);
		noise.m_188791_();
		// With a cell width of 4, for example, there are 4 cells along x and 4 along z in the
		// 16-block chunk.
		for (int cellX = 0; cellX < 16 / width; cellX++) {
			noise.m_188749_(cellX);
			for (int cellZ = 0; cellZ < 16 / width; cellZ++) {
				// Cells are visited from the top down; a cell height of 8 would give 32 cells over
				// the 256-block height.
				for (int cellY = 256 / height - 1; cellY >= 0; cellY--) {
					noise.m_188810_(cellY, cellZ);
					int mode = cells.fcg$cellMode();
					modes[mode]++;
					// Only NORMAL cells may be filled; AIR and SOLID cells must answer without
					// filling.
					assertEquals(mode == CellBounds.NORMAL, cells.fcg$cellsFilled());
					// Runs only for AIR and SOLID cells, walking the cell's blocks from its top y
					// down.
					for (int y = height - 1; mode != CellBounds.NORMAL && y >= 0; y--) {
						// The chunk starts at y -64, so with a cell height of 8, cellY 0 and y 0
						// give -64 and cellY 8 and y 3 give 3; the second argument is the block's
						// fraction through the cell.
						noise.m_209191_((cellY - 8) * height + y, (double) y / height);
						for (int x = 0; x < width; x++) {
							noise.m_209230_(cellX * width + x, (double) x / width);
							for (int z = 0; z < width; z++) {
								noise.m_209241_(cellZ * width + z, (double) z / width);
								BlockState state = cells.fcg$interpolatedState();
								if (mode == CellBounds.AIR) {
									assertSame(air, state);
								} else {
									// A SOLID cell answers null, which by the test's name leaves
									// the block to the default block.
									assertNull(state);
								}
							}
						}
					}
				}
			}
			// The swap closes each x slice before the next advance.
			noise.m_188804_();
		}
		noise.m_209248_();
		// All three modes must occur, so both branches of the block check and the NORMAL path are
		// exercised.
		assertTrue(modes[CellBounds.AIR] > 0 && modes[CellBounds.SOLID] > 0 && modes[CellBounds.NORMAL] > 0);
	}

	/** Also on a chunk that a village's pieces reach: its cells are bounded with the village's beard. */
	@Test
	void exampleGivesTheSameChunksWithAndWithoutTheMod() throws Exception {
		// Fixed seed 424242; chunk (0, 2) is the one the village's pieces reach, and (-11, -4) is
		// a second chunk.
		Example example = new Example(424242L);
		List<String> withMod = example.generate(List.of(new ChunkPos(0, 2), new ChunkPos(-11, -4)));
		Set<Block> blocks = new HashSet<>();
		// Block z 37 lies in chunk z 2 (blocks 32 to 47), and y runs over the whole height from
		// -64 to 191.
		for (int y = -64; y < 192; y++) {
			blocks.add(example.chunk(new ChunkPos(0, 2)).m_8055_(new BlockPos(5, y, 37)).m_60734_());
		}
		// Stone, air and bedrock together show the column runs from the floor through ground into
		// open air.
		assertTrue(blocks.containsAll(List.of(Blocks.STONE, Blocks.f_50016_, Blocks.BEDROCK)), blocks::toString);
		// Without options the child runs the game alone; only lines starting with "chunk " are
		// compared, so any other output may differ.
		assertEquals(withMod, run(List.of(), "424242", "0,2", "-11,-4").stream().filter(line -> line.startsWith("chunk ")).toList());
	}

	/** Runs the example in a new JVM with these JVM options (none: the game alone, without the mod's agent); its output. */
	static List<String> run(List<String> options, String... args) throws Exception {
		// The child uses the same java executable as this JVM; orElseThrow fails the test when the
		// command is unknown.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
		command.addAll(options);
		// The same class path lets the child load Example and the game classes.
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), Example.class.getName()));
		command.addAll(List.of(args));
		// Error output is merged in, so a failing child's messages end up in lines and in the
		// failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = out.readLine()) != null; ) {
				lines.add(line);
			}
		}
		// All output is read before waiting, so the child never blocks on a full pipe; a nonzero
		// exit fails with the whole output.
		assertEquals(0, process.waitFor(), String.join("\n", lines));
		return lines;
	}
}
