// Stand-in for Minecraft's StructureTemplateManager: loads templates by name, once each. The
// templates are built in: a name gives a size, jigsaw blocks and entities.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureEntityInfo;

public class StructureTemplateManager {
	private static final String STREETS = "village/streets", HOUSES = "village/houses";

	private final Map<String, StructureTemplate> templates = new ConcurrentHashMap<>();

	public StructureTemplate getOrCreate(String name) {
		return templates.computeIfAbsent(name, StructureTemplateManager::create);
	}

	private static StructureTemplate create(String name) {
		return switch (name) {
			case "village/center" -> template(7, 4, 7, List.of(jigsaw(3, 0, 0, Direction.NORTH, STREETS),
					jigsaw(3, 0, 6, Direction.SOUTH, STREETS), jigsaw(0, 0, 3, Direction.WEST, STREETS),
					jigsaw(6, 0, 3, Direction.EAST, STREETS)));
			case "village/street_straight" -> template(3, 1, 5, List.of(jigsaw(1, 0, 0, Direction.NORTH, STREETS),
					jigsaw(1, 0, 4, Direction.SOUTH, HOUSES)));
			case "village/street_corner" -> template(3, 1, 3, List.of(jigsaw(1, 0, 0, Direction.NORTH, STREETS),
					jigsaw(2, 0, 1, Direction.EAST, HOUSES), jigsaw(1, 0, 2, Direction.SOUTH, HOUSES)));
			case "village/house_small" -> template(3, 3, 3, List.of(jigsaw(1, 0, 0, Direction.NORTH, null)));
			case "village/house_big" -> template(5, 4, 4, List.of(jigsaw(2, 0, 0, Direction.NORTH, null),
					jigsaw(4, 0, 2, Direction.EAST, STREETS)));
			case "end_city/base_floor" -> template(8, 4, 8, List.of());
			case "end_city/tower_floor" -> template(6, 4, 6, List.of());
			case "end_city/tower_top" -> template(6, 2, 6, List.of());
			case "end_city/ship" -> new StructureTemplate(new BlockPos(5, 3, 7), List.of(),
					List.of(new StructureEntityInfo(new BlockPos(2, 1, 3), "shulker")));
			// An unknown name throws here, and since the exception leaves computeIfAbsent, nothing
			// is cached for it. The game's getOrCreate instead makes and caches a new empty
			// template.
			default -> throw new IllegalArgumentException("no template " + name);
		};
	}

	private static StructureTemplate template(int x, int y, int z, List<StructureBlockInfo> jigsaws) {
		return new StructureTemplate(new BlockPos(x, y, z), jigsaws, List.of());
	}

	private static StructureBlockInfo jigsaw(int x, int y, int z, Direction facing, String pool) {
		return new StructureBlockInfo(new BlockPos(x, y, z), facing, pool);
	}
}
