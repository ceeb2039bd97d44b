/*
 * Supplies the noise generator's aquifer fluid picker as one comparison: positions below min(-54,
 * sea level) get the lavaLevel status and every other position gets defaultLevel. Both statuses
 * are built once per call and shared by every lookup of the returned picker.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.aquifer;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(NoiseBasedChunkGenerator.class)
public class MixinNoiseChunkGenerator {
    @Overwrite
    private static Aquifer.FluidPicker m_247703_(NoiseGeneratorSettings chunkGeneratorSettings) {
        Aquifer.FluidStatus lavaLevel = new Aquifer.FluidStatus(-54, Blocks.f_49991_.m_49966_());
        int seaLevel = chunkGeneratorSettings.f_64444_();
        Aquifer.FluidStatus defaultLevel = new Aquifer.FluidStatus(seaLevel, chunkGeneratorSettings.f_64441_());
        // With sea level 63, min is -54, so y = -55 picks lavaLevel and y = -54 picks
        // defaultLevel; with sea level -60, only y below -60 picks lavaLevel.
        int min = Math.min(-54, seaLevel);

        // lava below the lower of the two levels, the default fluid everywhere else
        return (x, y, z) -> y < min ? lavaLevel : defaultLevel;
    }
}
