// Stand-in for Minecraft's VerticalAnchor: a block y given absolutely or relative to the world's bottom.
package net.minecraft.world.level.levelgen;

/**
 * No below-top anchor exists here, unlike in Minecraft.
 */
public interface VerticalAnchor {
	/** The block y this anchor stands for in the given height range. */
	int m_142322_(WorldGenerationContext context);

	static VerticalAnchor absolute(int y) {
		return new Absolute(y);
	}

	static VerticalAnchor aboveBottom(int offset) {
		return new AboveBottom(offset);
	}

	record Absolute(int y) implements VerticalAnchor {
		@Override
		public int m_142322_(WorldGenerationContext context) {
			return y;
		}
	}

	record AboveBottom(int offset) implements VerticalAnchor {
		@Override
		public int m_142322_(WorldGenerationContext context) {
			return context.m_142201_() + offset;
		}
	}
}
