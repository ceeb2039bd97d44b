/*
 * Holds the same spline scratch as the pool workers, one instance per other thread, created lazily
 * through a ThreadLocal on the thread's first call to fallback.
 */
package com.wellevo.fastchunkgen.base.common.util;

/**
 * Per-thread scratch for density function evaluation on threads that are not the mod's workers.
 */
public final class DensityScratch {
	/**
	 * withInitial builds a fresh instance the first time each thread asks, so no two threads share
	 * one.
	 */
	private static final ThreadLocal<DensityScratch> LOCAL = ThreadLocal.withInitial(DensityScratch::new);

	/** Nesting depth of spline evaluations on this thread. */
	public int splineDepth;

	/** Pooled spline points by depth; never empty, so it can grow by doubling. */
	public Object[] splinePoints = new Object[4];

	private DensityScratch() {
	}

	/** The calling thread's own scratch. */
	public static DensityScratch fallback() {
		return LOCAL.get();
	}
}
