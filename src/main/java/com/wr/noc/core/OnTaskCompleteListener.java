package com.wr.noc.core;

/**
 * Told on the main thread when a Task started through an AsyncTaskManager ends or is cancelled.
 */
public interface OnTaskCompleteListener {
	void onTaskComplete(Task task);
}
