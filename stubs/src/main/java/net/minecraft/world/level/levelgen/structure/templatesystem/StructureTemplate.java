// Stand-in for Minecraft's StructureTemplate: a structure's stored blocks and entities. Its blocks
// here are only its jigsaw blocks, each facing out of the template's box and naming the pool its
// children come from.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
	private final List<Palette> f_74482_;
	private final List<StructureEntityInfo> f_74483_;
	private final BlockPos size;

	public StructureTemplate(BlockPos size, List<StructureBlockInfo> blocks, List<StructureEntityInfo> entities) {
		this.size = size;
		this.f_74482_ = new ArrayList<>();
		this.f_74482_.add(new Palette(List.copyOf(blocks)));
		this.f_74483_ = new ArrayList<>(entities);
	}

	public List<Palette> palettes() {
		return f_74482_;
	}

	public List<StructureEntityInfo> entityInfos() {
		return f_74483_;
	}

	/** The box the template fills when placed at pos with the settings' rotation. */
	public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
		// The game's box also applies the settings' mirror and turns about their rotation pivot,
		// while here only the rotation counts, turning about pos.
		Rotation rotation = settings.getRotation();
		BlockPos far = rotation.rotate(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1));
		return BoundingBox.fromCorners(pos, new BlockPos(pos.m_123341_() + far.m_123341_(),
				pos.m_123342_() + far.m_123342_(), pos.m_123343_() + far.m_123343_()));
	}

	/** The jigsaw blocks of the first palette, moved to where the template placed at pos with the rotation puts them. */
	public List<StructureBlockInfo> jigsaws(BlockPos pos, Rotation rotation) {
		List<StructureBlockInfo> placed = new ArrayList<>();
		for (StructureBlockInfo info : f_74482_.get(0).blocks()) {
			BlockPos at = rotation.rotate(info.pos());
			placed.add(new StructureBlockInfo(new BlockPos(pos.m_123341_() + at.m_123341_(), pos.m_123342_() + at.m_123342_(),
					pos.m_123343_() + at.m_123343_()), rotation.rotate(info.facing()), info.pool()));
		}
		return placed;
	}

	public record StructureBlockInfo(BlockPos pos, Direction facing, String pool) {
	}

	public record StructureEntityInfo(BlockPos pos, String entity) {
	}

	public record Palette(List<StructureBlockInfo> blocks) {
	}
}
