/*
 * Reads the picker that NoiseBasedChunkGenerator keeps in its private globalFluidPicker field. It
 * checks that water at sea level gives way to lava one block below the lower of -54 and sea level.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.aquifer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.junit.jupiter.api.Test;

class FluidPickerTest {
	@Test
	void lavaBelowTheLowerOfMinus54AndSeaLevel() throws Exception {
		NoiseGeneratorSettings settings = NoiseGeneratorSettings.overworldLike();
		Aquifer.FluidPicker sea63 = picker(settings);
		// At sea level 63, min(-54, 63) = -54, so y -55 is lava and y -54 is water topped at 63.
		assertSame(Blocks.f_49991_.m_49966_(), sea63.m_183538_(5, -55, 9).fluidType());
		assertEquals(new Aquifer.FluidStatus(63, Blocks.WATER.m_49966_()), sea63.m_183538_(5, -54, 9));

		// These are the same settings except the last argument, sea level, which is -60: min(-54,
		// -60) = -60, so lava starts at -61.
		Aquifer.FluidPicker seaMinus60 = picker(new NoiseGeneratorSettings(settings.noiseSettings(), settings.f_64440_(),
				settings.f_64441_(), settings.noiseRouter(), settings.surfaceRule(), settings.spawnTarget(), -60));
		assertSame(Blocks.f_49991_.m_49966_(), seaMinus60.m_183538_(0, -61, 0).fluidType());
		assertEquals(new Aquifer.FluidStatus(-60, Blocks.WATER.m_49966_()), seaMinus60.m_183538_(0, -60, 0));
	}

	private static Aquifer.FluidPicker picker(NoiseGeneratorSettings settings) throws ReflectiveOperationException {
		Field picker = NoiseBasedChunkGenerator.class.getDeclaredField("globalFluidPicker");
		picker.setAccessible(true);
		return (Aquifer.FluidPicker) picker.get(new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworldLike(), new Holder.Direct<>(settings)));
	}
}
