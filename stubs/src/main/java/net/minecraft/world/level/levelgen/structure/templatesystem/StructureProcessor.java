// Stand-in for Minecraft's StructureProcessor: a step that changes a template's blocks as they are
// placed. Placing is not stood in, so a processor here is only held by the place settings.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class StructureProcessor {
}
