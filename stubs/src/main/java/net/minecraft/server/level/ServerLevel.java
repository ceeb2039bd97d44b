// Stand-in for Minecraft's ServerLevel: a level keeping its chunks in memory, with the world seed.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level {
	private final long seed;
	private final int minY, height;
	private final RandomState randomState;
	private final Map<ChunkPos, ChunkAccess> chunks = new ConcurrentHashMap<>();

	public ServerLevel(long seed, NoiseGeneratorSettings settings) {
		super("overworld", seed);
		this.seed = seed;
		this.minY = settings.noiseSettings().minY();
		this.height = settings.noiseSettings().height();
		this.randomState = RandomState.create(settings, seed);
	}

	public RandomState randomState() { return randomState; }

	public long getSeed() { return seed; }

	@Override
	public int m_141937_() { return minY; }

	@Override
	public int m_141928_() { return height; }

	/** The chunk at these chunk coordinates, created empty on first use. */
	@Override
	public ChunkAccess m_6325_(int chunkX, int chunkZ) {
		// The game's getChunk loads or generates the chunk to full status; this only creates an
		// empty proto chunk and keeps it.
		return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new ProtoChunk(pos, minY, height));
	}
}
