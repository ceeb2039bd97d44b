// Stand-in for Minecraft's ProtoChunk: a chunk while it is being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ProtoChunk extends ChunkAccess {
	private volatile ChunkStatus status = ChunkStatus.EMPTY;

	public ProtoChunk(ChunkPos pos, int minY, int height) {
		super(pos, minY, height);
	}

	@Override
	public ChunkStatus m_6415_() { return status; }

	/**
	 * Minecraft's setStatus also marks the chunk unsaved.
	 */
	public void m_7150_(ChunkStatus status) { this.status = status; }
}
