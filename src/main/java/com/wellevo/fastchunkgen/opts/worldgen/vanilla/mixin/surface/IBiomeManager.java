package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.surface;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link BiomeManager}'s {@code noiseBiomeSource}, the biome source
 * the manager resolves biomes from.
 */
@Mixin(BiomeManager.class)
public interface IBiomeManager {
	/**
	 * Getter only, with no setter, so the manager's biome source cannot be replaced through this
	 * interface.
	 */
	@Accessor("noiseBiomeSource")
	BiomeManager.NoiseBiomeSource fcg$getNoiseBiomeSource();
}
