// Stand-in for Minecraft's WorldGenerationContext: the height range vertical anchors resolve against.
package net.minecraft.world.level.levelgen;

public class WorldGenerationContext {
	private final int minY;
	private final int height;

	public WorldGenerationContext(int minY, int height) {
		this.minY = minY;
		this.height = height;
	}

	/** The lowest block y of the world. */
	public int m_142201_() {
		return minY;
	}

	/** The world's height in blocks. */
	public int m_142208_() {
		return height;
	}
}
