// Stand-in for Minecraft's NoiseSettings: the world's height range and noise cell size.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
	public int cellWidth() { return noiseSizeHorizontal * 4; }

	public int cellHeight() { return noiseSizeVertical * 4; }
}
