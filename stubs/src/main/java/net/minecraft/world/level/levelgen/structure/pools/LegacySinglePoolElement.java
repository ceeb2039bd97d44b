// Stand-in for Minecraft's LegacySinglePoolElement: a single element of the older pool format. Its
// differences from a single element are in placing blocks, which is not stood in.
package net.minecraft.world.level.levelgen.structure.pools;

public class LegacySinglePoolElement extends SinglePoolElement {
	public LegacySinglePoolElement(String template) {
		super(template);
	}
}
