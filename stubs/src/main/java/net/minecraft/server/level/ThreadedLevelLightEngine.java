// Stand-in for Minecraft's ThreadedLevelLightEngine: lighting is not simulated; passed through only.
package net.minecraft.server.level;

/**
 * Empty here; the game's engine computes block and sky light.
 */
public class ThreadedLevelLightEngine {
}
