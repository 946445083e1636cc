/*
 * Hands out request codes from one process-wide atomic counter. The first call gives 1, and
 * concurrent callers never get the same value.
 */
package com.mivorio.dev603083.app835516;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two pending intents of the app replace each other.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	private IdGenerator() {
	}

	/**
	 * A request code not handed out before in this process.
	 */
	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
