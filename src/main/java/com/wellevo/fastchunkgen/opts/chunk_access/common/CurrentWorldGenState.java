/*
 * Lets code deep in generation find the WorldGenRegion its thread is working on without passing it
 * along. A caller sets the region before a step and clears it afterwards, in that order, on the
 * same thread.
 */
package com.wellevo.fastchunkgen.opts.chunk_access.common;

import net.minecraft.server.level.WorldGenRegion;

/**
 * The region each thread is generating, recorded for the length of one chunk status step.
 */
public final class CurrentWorldGenState {
	private static final ThreadLocal<WorldGenRegion> CURRENT_REGION = new ThreadLocal<>();

	private CurrentWorldGenState() {
	}

	public static void setCurrentRegion(WorldGenRegion region) {
		CURRENT_REGION.set(region);
	}

	public static void clearCurrentRegion() {
		// remove drops the thread's entry instead of storing null, so a pooled thread does not
		// keep the region reachable.
		CURRENT_REGION.remove();
	}

	/** The region the calling thread is generating, or null outside a status step. */
	public static WorldGenRegion getCurrentRegion() {
		return CURRENT_REGION.get();
	}
}
