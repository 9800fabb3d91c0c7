package com.mivorio.dev768336.app859003;

/**
 * Lets another thread ask a running load, save or download to stop.
 */
public interface CancelToken {
	void cancel();

	boolean isCancelled();
}
