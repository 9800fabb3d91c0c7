package com.mivorio.dev768336.app859003;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents made with them stay apart.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
