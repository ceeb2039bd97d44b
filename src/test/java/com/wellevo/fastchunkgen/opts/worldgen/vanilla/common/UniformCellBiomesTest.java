package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface.IBiomeManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.junit.jupiter.api.Test;

class UniformCellBiomesTest {
	/**
	 * Over an area wider than the cell table, every position gets the manager's own biome, and the
	 * manager is asked exactly for the positions whose cell has corners of both biomes.
	 */
	@Test
	void answersAsTheManagerAndAsksItOnlyForMixedCells() {
		BiomeManager manager = new BiomeManager((qx, qy, qz) -> qx + qz < 8 ? Biome.PLAINS : Biome.DESERT, 5L);
		BiomeManager.NoiseBiomeSource source = ((IBiomeManager) manager).fcg$getNoiseBiomeSource();
		List<BlockPos> asked = new ArrayList<>();
		UniformCellBiomes biomes = new UniformCellBiomes(source, pos -> {
			asked.add(pos);
			return manager.getBiome(pos);
		});
		List<BlockPos> mixed = new ArrayList<>();
		for (int x = -8; x < 40; x++) {
			for (int y = 0; y < 8; y++) {
				for (int z = -8; z < 40; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					Holder<Biome> biome = biomes.apply(pos);
					assertSame(manager.getBiome(pos), biome);
					int cell = (x - 2 >> 2) + (z - 2 >> 2);
					if (cell == 6 || cell == 7) {
						mixed.add(pos);
					}
				}
			}
		}
		assertEquals(mixed, asked);
	}
}
