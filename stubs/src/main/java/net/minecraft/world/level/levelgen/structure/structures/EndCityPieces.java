// Stand-in for Minecraft's EndCityPieces: builds an end city tower piece by piece. Like the game's
// tower generators, it keeps its state in a static field shared by every call, so two calls
// running at once spoil each other's cities.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EndCityPieces {
	/** Whether the tower being built carries the city's ship. */
	private static boolean shipCreated;

	/** A base floor, one to three tower floors and, on top, the ship if a floor chose to carry it, else a roof. */
	public static void startHouseTower(StructureTemplateManager templates, BlockPos pos, Rotation rotation, List<StructurePiece> pieces,
			RandomSource random) {
		shipCreated = false;
		pieces.add(new EndCityPiece(templates, "end_city/base_floor", pos, rotation));
		int floors = 1 + random.m_188503_(3);
		for (int floor = 0; floor < floors; floor++) {
			pieces.add(new EndCityPiece(templates, "end_city/tower_floor", offset(pos, rotation, 1, 4 + 4 * floor, 1), rotation));
			if (!shipCreated && random.m_188503_(3) == 0) {
				shipCreated = true;
			}
		}
		BlockPos top = offset(pos, rotation, 1, 4 + 4 * floors, shipCreated ? 0 : 1);
		pieces.add(new EndCityPiece(templates, shipCreated ? "end_city/ship" : "end_city/tower_top", top, rotation));
	}

	private static BlockPos offset(BlockPos pos, Rotation rotation, int x, int y, int z) {
		BlockPos turned = rotation.rotate(new BlockPos(x, y, z));
		return new BlockPos(pos.m_123341_() + turned.m_123341_(), pos.m_123342_() + turned.m_123342_(), pos.m_123343_() + turned.m_123343_());
	}

	public static class EndCityPiece extends StructurePiece {
		public EndCityPiece(StructureTemplateManager templates, String template, BlockPos pos, Rotation rotation) {
			super(templates.getOrCreate(template).getBoundingBox(new StructurePlaceSettings(rotation), pos));
		}
	}
}
