/*
 * Registers the Forge mod under the id fastchunkgen; its constructor does nothing, so loading the
 * mod has no side effects.
 */
package com.wellevo.fastchunkgen;

import net.minecraftforge.fml.common.Mod;

/**
 * The mod's entry point. All of its work is done by its mixins, which Forge applies from the
 * configs named in the jar's manifest, so construction has nothing to set up.
 */
@Mod("fastchunkgen")
public class FastChunkGen {
	public FastChunkGen() {
	}
}
