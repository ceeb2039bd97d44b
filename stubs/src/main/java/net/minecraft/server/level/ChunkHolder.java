// Stand-in for Minecraft's ChunkHolder: only its failure marker is used.
package net.minecraft.server.level;

public class ChunkHolder {
	public interface ChunkLoadingFailure {
		ChunkLoadingFailure UNLOADED = new ChunkLoadingFailure() {
			@Override
			public String toString() { return "UNLOADED"; }
		};
	}
}
