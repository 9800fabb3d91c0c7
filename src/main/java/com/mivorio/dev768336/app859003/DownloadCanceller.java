/*
 * Holds a one-way cancel flag; it is volatile, so a cancel made on one thread is seen by a reader
 * on another.
 */
package com.mivorio.dev768336.app859003;

public class DownloadCanceller implements CancelToken {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
