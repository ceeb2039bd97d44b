// Stand-in for Minecraft's SectionPos: conversions between block and 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {
	}

	public static int m_123171_(int block) { return block >> 4; }

	public static int m_123207_(int block) { return block & 15; }

	/** The section of a block position packed into a long (22 bits x, 22 bits z, 20 bits y). */
	public static long m_175568_(BlockPos pos) {
		return ((long) (pos.m_123341_() >> 4) & 0x3FFFFFL) << 42 | ((long) (pos.m_123343_() >> 4) & 0x3FFFFFL) << 20
				| (long) (pos.m_123342_() >> 4) & 0xFFFFFL;
	}
}
