// Stand-in for Minecraft's BoundingBox: an axis-aligned box of blocks, both corners inclusive.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public class BoundingBox {
	private final int minX, minY, minZ, maxX, maxY, maxZ;

	public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		// Inverted corners are swapped silently here; Minecraft's constructor also swaps them, but
		// reports an error first.
		this.minX = Math.min(minX, maxX);
		this.minY = Math.min(minY, maxY);
		this.minZ = Math.min(minZ, maxZ);
		this.maxX = Math.max(minX, maxX);
		this.maxY = Math.max(minY, maxY);
		this.maxZ = Math.max(minZ, maxZ);
	}

	public static BoundingBox fromCorners(BlockPos a, BlockPos b) {
		return new BoundingBox(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
	}

	public int m_162395_() { return minX; }

	public int m_162396_() { return minY; }

	public int m_162398_() { return minZ; }

	public int m_162399_() { return maxX; }

	public int m_162400_() { return maxY; }

	public int m_162401_() { return maxZ; }

	public boolean intersects(BoundingBox other) {
		return maxX >= other.minX && minX <= other.maxX && maxY >= other.minY && minY <= other.maxY
				&& maxZ >= other.minZ && minZ <= other.maxZ;
	}

	/** Whether the box meets the columns from (minX, minZ) to (maxX, maxZ). */
	public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
		return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
	}

	public boolean isInside(BoundingBox other) {
		return other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY
				&& other.minZ >= minZ && other.maxZ <= maxZ;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ
				&& b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
	}

	@Override
	public int hashCode() {
		return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
	}

	@Override
	public String toString() {
		return "[" + minX + " " + minY + " " + minZ + " .. " + maxX + " " + maxY + " " + maxZ + "]";
	}
}
