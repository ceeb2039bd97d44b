// Stand-in for Minecraft's SharedConstants: the debug switch for void terrain.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
	/** Debug setting: chunks beyond this chunk distance from the origin are left empty; off when negative. */
	public static int debugVoidTerrainDistance = Integer.getInteger("stubs.voidTerrainDistance", -1);

	private SharedConstants() {
	}

	public static boolean m_183707_(ChunkPos pos) {
		return debugVoidTerrainDistance >= 0
				&& Math.max(Math.abs(pos.f_45578_), Math.abs(pos.f_45579_)) > debugVoidTerrainDistance;
	}
}
