// Stand-in for Minecraft's ChunkHolder: only its failure type is named, as the other side of a step's result.
package net.minecraft.server.level;

public class ChunkHolder {
	public interface ChunkLoadingFailure {
	}
}
