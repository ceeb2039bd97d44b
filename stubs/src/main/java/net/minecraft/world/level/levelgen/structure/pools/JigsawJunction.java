// Stand-in for Minecraft's JigsawJunction: where a jigsaw piece's child attaches; the beardifier
// smooths the terrain around it.
package net.minecraft.world.level.levelgen.structure.pools;

public final class JigsawJunction {
	private final int sourceX, sourceGroundY, sourceZ;

	/**
	 * The game's constructor also takes deltaY and a destination projection.
	 */
	public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
		this.sourceX = sourceX;
		this.sourceGroundY = sourceGroundY;
		this.sourceZ = sourceZ;
	}

	/** getSourceX */
	public int m_210252_() { return sourceX; }

	/** getSourceGroundY */
	public int m_210257_() { return sourceGroundY; }

	/** getSourceZ */
	public int m_210258_() { return sourceZ; }
}
