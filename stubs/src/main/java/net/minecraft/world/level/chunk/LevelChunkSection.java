// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states in a paletted container.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final PalettedContainer<BlockState> states;
	private int nonAir;
	/**
	 * Only this stub keeps this count; Minecraft's section does not count acquisitions.
	 */
	private int acquired;

	/**
	 * Minecraft's section also holds a biome container, which this one lacks.
	 */
	public LevelChunkSection() {
		this.states = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_());
	}

	public BlockState m_62982_(int x, int y, int z) {
		return states.get(x, y, z);
	}

	public BlockState m_62991_(int x, int y, int z, BlockState state, boolean lock) {
		if (lock) {
			m_62981_();
		}
		try {
			BlockState previous = states.getAndSet(x, y, z, state);
			nonAir += (state.m_60795_() ? 0 : 1) - (previous.m_60795_() ? 0 : 1);
			return previous;
		} finally {
			if (lock) {
				m_63006_();
			}
		}
	}

	public boolean m_188008_() { return nonAir == 0; }

	public synchronized void m_62981_() {
		acquired++;
		states.m_63084_();
	}

	public synchronized void m_63006_() {
		acquired--;
		states.m_63120_();
	}

	/** How many acquisitions are not yet released. */
	public synchronized int acquired() { return acquired; }

	public PalettedContainer<BlockState> getStates() { return states; }
}
