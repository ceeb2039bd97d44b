/*
 * Mixin accessor reading the private function field of NoiseChunk's CacheOnce; a caller casts a
 * CacheOnce instance to this interface.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.mixin.fill;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheOnce")
public interface ICacheOnce {
    @Accessor("function")
    DensityFunction fcg$function();
}
