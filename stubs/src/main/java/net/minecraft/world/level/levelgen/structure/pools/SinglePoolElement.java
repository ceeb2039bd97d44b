// Stand-in for Minecraft's SinglePoolElement: a pool element placing one template.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
	private final String template;

	public SinglePoolElement(String template) {
		this.template = template;
	}

	public String templateName() {
		return template;
	}

	/** Shuffles the template's jigsaw blocks with nextInt(n), nextInt(n - 1), ..., nextInt(2) for n blocks. */
	@Override
	public List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager templates, BlockPos pos, Rotation rotation,
			RandomSource random) {
		List<StructureTemplate.StructureBlockInfo> jigsaws = templates.getOrCreate(template).jigsaws(pos, rotation);
		for (int i = jigsaws.size() - 1; i > 0; i--) {
			jigsaws.set(i, jigsaws.set(random.m_188503_(i + 1), jigsaws.get(i)));
		}
		return jigsaws;
	}

	@Override
	public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
		return templates.getOrCreate(template).getBoundingBox(new StructurePlaceSettings(rotation), pos);
	}

	@Override
	public String toString() {
		// Prints the class's simple name, such as SinglePoolElement[name]; the game's elements
		// print as Single[...] or LegacySingle[...].
		return getClass().getSimpleName() + "[" + template + "]";
	}
}
