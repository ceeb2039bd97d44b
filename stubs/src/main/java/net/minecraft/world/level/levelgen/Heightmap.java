// Stand-in for Minecraft's Heightmap: per column, one above the highest block a type accepts.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Column heights in this stub only rise: unlike Minecraft, an unaccepted block at the top never
 * lowers the column.
 */
public class Heightmap {
	public enum Types {
		WORLD_SURFACE_WG(state -> !state.m_60795_()),
		OCEAN_FLOOR_WG(state -> !state.m_60795_() && state.m_60819_().m_76178_()),
		WORLD_SURFACE(state -> !state.m_60795_()),
		OCEAN_FLOOR(state -> !state.m_60795_() && state.m_60819_().m_76178_());

		final Predicate<BlockState> accepts;

		Types(Predicate<BlockState> accepts) {
			this.accepts = accepts;
		}
	}

	private final Types type;
	private final int[] heights = new int[256];

	public Heightmap(ChunkAccess chunk, Types type) {
		this.type = type;
		Arrays.fill(heights, chunk.m_141937_());
	}

	/** Raises the column to y + 1 when the state is accepted above the current height; true if it rose. */
	public boolean m_64249_(int x, int y, int z, BlockState state) {
		int i = (z & 15) << 4 | x & 15;
		if (y < heights[i] || !type.accepts.test(state)) {
			return false;
		}
		heights[i] = y + 1;
		return true;
	}

	public int getFirstAvailable(int x, int z) { return heights[(z & 15) << 4 | x & 15]; }
}
