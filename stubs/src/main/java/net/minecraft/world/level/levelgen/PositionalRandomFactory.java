// Stand-in for Minecraft's PositionalRandomFactory: randoms derived from a position or a name.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
	RandomSource m_213715_(int x, int y, int z);

	RandomSource m_214111_(String name);
}
