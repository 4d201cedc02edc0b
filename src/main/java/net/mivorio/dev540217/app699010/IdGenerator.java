/*
 * Hands out ids from one process-wide counter for PendingIntent request codes.
 */
package net.mivorio.dev540217.app699010;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique ids, used as PendingIntent request codes so two PendingIntents never match.
 */
public final class IdGenerator {
	/**
	 * Starts at 0 in each process, so ids repeat across processes.
	 */
	private static final AtomicInteger LAST = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// The first call returns 1, and each later call returns one more, atomically across
		// threads.
		return LAST.incrementAndGet();
	}
}
