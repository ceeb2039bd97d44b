/*
 * Builds named daemon worker threads for a ForkJoinPool. Each worker is a C2MEForkJoinWorkerThread
 * that carries its own spline depth and spline point pool as plain fields, so code running on it
 * can reach its scratch without a ThreadLocal lookup.
 */
package com.wellevo.fastchunkgen.base.common.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the worker threads of a world generation pool; each worker carries its own density
 * function scratch.
 */
public final class C2MEForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
	/**
	 * Shared by every thread this factory makes, so names stay unique even when the pool creates
	 * workers concurrently.
	 */
	private final AtomicInteger serial = new AtomicInteger();
	private final String name;

	public C2MEForkJoinWorkerThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
		C2MEForkJoinWorkerThread thread = new C2MEForkJoinWorkerThread(pool);
		// incrementAndGet makes numbering start at 1: a factory named "gen" gives gen-1, gen-2 and
		// so on.
		thread.setName(name + "-" + serial.incrementAndGet());
		// As daemons, the workers never keep the JVM alive on their own.
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * The fields are unsynchronized and are meant to be touched only by the owning worker.
	 */
	public static final class C2MEForkJoinWorkerThread extends ForkJoinWorkerThread {
		/** Nesting depth of spline evaluations on this worker. */
		public int splineDepth;

		/** Pooled spline points by depth; never empty, so it can grow by doubling. */
		public Object[] splinePoints = new Object[4];

		C2MEForkJoinWorkerThread(ForkJoinPool pool) {
			super(pool);
		}
	}
}
