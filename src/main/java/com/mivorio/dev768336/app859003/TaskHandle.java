package com.mivorio.dev768336.app859003;

import android.os.Handler;
import android.os.Looper;

/**
 * A task repeated on the main thread: the owner posts task and sets running; each run does the
 * work and, while running is set, posts itself again after interval milliseconds.
 */
public class TaskHandle {

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long interval = 500;
	public boolean running;

	public TaskHandle(final Runnable work) {
		task = new Runnable() {
			@Override
			public void run() {
				work.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
