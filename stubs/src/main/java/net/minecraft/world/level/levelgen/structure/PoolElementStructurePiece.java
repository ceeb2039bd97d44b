// Stand-in for Minecraft's PoolElementStructurePiece: a jigsaw piece, placed from a pool element at
// a position and rotation, with the junctions its children attach at.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
	private final StructurePoolElement element;
	private final BlockPos position;
	private final Rotation rotation;
	private final int groundLevelDelta;
	private final List<JigsawJunction> junctions = new ArrayList<>();

	/**
	 * Unlike the game's constructor, this one takes no structure template manager and orders its
	 * arguments differently.
	 */
	public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box, int groundLevelDelta) {
		super(box);
		this.element = element;
		this.position = position;
		this.rotation = rotation;
		this.groundLevelDelta = groundLevelDelta;
	}

	/** getElement */
	public StructurePoolElement m_209918_() {
		return element;
	}

	public BlockPos getPosition() {
		return position;
	}

	public Rotation getRotation() {
		return rotation;
	}

	public int getGroundLevelDelta() {
		return groundLevelDelta;
	}

	public void addJunction(JigsawJunction junction) {
		junctions.add(junction);
	}

	public List<JigsawJunction> getJunctions() {
		return junctions;
	}
}
