// Stand-in for Minecraft's StructureStart: one structure begun in a chunk, with its pieces and the
// way it adjusts the terrain.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
	/**
	 * In the game this comes from the start's structure, not the start.
	 */
	private final TerrainAdjustment terrainAdjustment;
	private final List<StructurePiece> pieces;

	public StructureStart(TerrainAdjustment terrainAdjustment, List<StructurePiece> pieces) {
		this.terrainAdjustment = terrainAdjustment;
		this.pieces = List.copyOf(pieces);
	}

	public TerrainAdjustment getTerrainAdjustment() {
		return terrainAdjustment;
	}

	public List<StructurePiece> getPieces() {
		return pieces;
	}
}
