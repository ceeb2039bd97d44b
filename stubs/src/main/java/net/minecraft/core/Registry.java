// Stand-in for Minecraft's Registry: only named as a parameter type by the surface system.
package net.minecraft.core;

/**
 * Unlike the game's Registry, this declares no methods at all.
 */
public interface Registry<T> {
}
