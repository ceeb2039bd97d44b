// Stand-in for Minecraft's CaveSurface: which side of a cave a stone depth check measures from.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface {
	FLOOR,
	CEILING
}
