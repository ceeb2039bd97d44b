// Stand-in for Minecraft's BiomeManager: the biome at a block position, taken from one of the eight
// noise-biome nodes around it, the one nearest after a seeded jitter of each node.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
	private final NoiseBiomeSource noiseBiomeSource;
	private final long seed;

	public BiomeManager(NoiseBiomeSource noiseBiomeSource, long seed) {
		this.noiseBiomeSource = noiseBiomeSource;
		this.seed = seed;
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		// nodes sit at quart centers, so the cell's lower corner is (pos - 2) >> 2
		int x = pos.m_123341_() - 2;
		int y = pos.m_123342_() - 2;
		int z = pos.m_123343_() - 2;
		int qx = x >> 2;
		int qy = y >> 2;
		int qz = z >> 2;
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < 8; i++) {
			int dx = i >> 2 & 1;
			int dy = i >> 1 & 1;
			int dz = i & 1;
			long hash = hash(qx + dx, qy + dy, qz + dz);
			double ox = (x & 3) - 4 * dx + jitter(hash);
			double oy = (y & 3) - 4 * dy + jitter(hash >>> 10);
			double oz = (z & 3) - 4 * dz + jitter(hash >>> 20);
			double distance = ox * ox + oy * oy + oz * oz;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return noiseBiomeSource.m_203495_(qx + (best >> 2 & 1), qy + (best >> 1 & 1), qz + (best & 1));
	}

	private long hash(int qx, int qy, int qz) {
		long h = seed ^ BlockPos.m_121882_(qx, qy, qz) * 0x9E3779B97F4A7C15L;
		h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
		return h ^ h >>> 29;
	}

	/** Ten bits of the hash as an offset in [-1.8, 1.8) blocks. */
	private static double jitter(long bits) {
		return ((bits & 1023L) / 1024.0 - 0.5) * 3.6;
	}

	public interface NoiseBiomeSource {
		Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
	}
}
