// Stand-in for Minecraft's TerrainAdjustment: how a structure's pieces shape the terrain around
// them through the beardifier.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
	NONE, BURY, BEARD_THIN, BEARD_BOX, ENCAPSULATE
}
