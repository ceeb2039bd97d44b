// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (its rotation and the
// processors its blocks go through).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
	private final Rotation rotation;
	private final List<StructureProcessor> f_74370_;

	/**
	 * The game's settings start empty and take setRotation, while here the rotation is fixed once
	 * built.
	 */
	public StructurePlaceSettings(Rotation rotation, StructureProcessor... processors) {
		this.rotation = rotation;
		this.f_74370_ = new ArrayList<>();
		for (StructureProcessor processor : processors) {
			addProcessor(processor);
		}
	}

	public StructurePlaceSettings addProcessor(StructureProcessor processor) {
		f_74370_.add(processor);
		return this;
	}

	public Rotation getRotation() {
		return rotation;
	}

	public List<StructureProcessor> getProcessors() {
		return f_74370_;
	}
}
