// Stand-in for Minecraft's JvmProfiler: records chunk generation durations while running.
package net.minecraft.util.profiling.jfr;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.profiling.jfr.callback.ProfiledDuration;
import net.minecraft.world.level.ChunkPos;

public final class JvmProfiler {
	public static final JvmProfiler f_185340_ = new JvmProfiler();

	public final AtomicLong finished = new AtomicLong();

	/** Starts a chunk generation event; its duration ends when finished. */
	public ProfiledDuration m_183559_(ChunkPos pos, String dimension, String status) {
		// Never null in this stub; the game's profiler returns null when no recording is running.
		return finished::incrementAndGet;
	}
}
