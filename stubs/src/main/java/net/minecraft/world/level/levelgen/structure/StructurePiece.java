// Stand-in for Minecraft's StructurePiece: one part of a structure and the box it fills (placing
// its blocks is not stood in; the beardifier reads the box).
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
	protected final BoundingBox boundingBox;

	protected StructurePiece(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
}
