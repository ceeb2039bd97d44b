// Stand-in for Minecraft's RandomSupport: fresh seeds.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
	/**
	 * The seed chain starts from the clock here, unlike Minecraft, which starts it from a fixed
	 * constant.
	 */
	private static final AtomicLong SEEDS = new AtomicLong(System.nanoTime());

	private RandomSupport() {
	}

	public static long m_224599_() {
		return SEEDS.updateAndGet(s -> s * 1181783497276652981L) ^ System.nanoTime();
	}
}
