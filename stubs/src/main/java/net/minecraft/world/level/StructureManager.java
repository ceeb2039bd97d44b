// Stand-in for Minecraft's StructureManager: the structures of a level (here, of the region being
// generated) as the chunk steps see them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
	private final LevelAccessor level;

	public StructureManager(LevelAccessor level) {
		this.level = level;
	}

	/**
	 * The starts stored in the chunk and its eight neighbours: the stand-in's structures keep their
	 * pieces and beards within the 3x3 chunks around their start chunk.
	 */
	public List<StructureStart> startsNear(ChunkPos pos) {
		List<StructureStart> starts = new ArrayList<>();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				starts.addAll(level.m_6325_(pos.f_45578_ + dx, pos.f_45579_ + dz).getStarts());
			}
		}
		return starts;
	}
}
