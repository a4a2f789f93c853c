package com.jalvedex.utils;

/**
 * A posted task that can be called off before it runs.
 */
public abstract class CancelableTask implements Runnable {
	/**
	 * Volatile, so a cancel made on another thread is seen by the thread that runs the task.
	 */
	private volatile boolean canceled;

	protected abstract void runTask();

	public final void run() {
		if (!canceled) runTask();
	}

	public static void cancelTask(CancelableTask task) {
		if (task != null) {
			// The flag also stops a run that removeCallbacks() no longer reaches.
			task.canceled = true;
			ViewUtils.getHandler().removeCallbacks(task);
		}
	}
}
