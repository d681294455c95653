package com.wr.noc.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs one Task at a time behind a cancelable progress dialog and tells the listener when it ends.
 * A running task can be handed to the activity recreated after a configuration change.
 */
public final class AsyncTaskManager implements DialogInterface.OnCancelListener {

	private final OnTaskCompleteListener mTaskCompleteListener;
	private final ProgressDialog mProgressDialog;
	private Task mAsyncTask;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mTaskCompleteListener = taskCompleteListener;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
	}

	public void setupTask(Task asyncTask) {
		mAsyncTask = asyncTask;
		mAsyncTask.setTaskManager(this);
		showProgress();
		mAsyncTask.execute();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Task task = mAsyncTask;
		if (task != null) {
			task.cancel(true);
			onComplete(task);
		}
	}

	/**
	 * Called by the task on the main thread once its result is in.
	 */
	void onComplete(Task task) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mAsyncTask = null;
		mTaskCompleteListener.onTaskComplete(task);
	}

	/**
	 * Detaches the running task so that the next activity can take it over; null when none runs.
	 */
	public Object retainTask() {
		if (mAsyncTask != null) {
			mAsyncTask.setTaskManager(null);
		}
		return mAsyncTask;
	}

	/**
	 * Takes over a task handed on by retainTask. Anything else, null included, is ignored.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof Task) {
			mAsyncTask = (Task) instance;
			showProgress();
			mAsyncTask.setTaskManager(this);
		}
	}

	private void showProgress() {
		mProgressDialog.setMessage(mAsyncTask.getMessage());
		mProgressDialog.show();
	}
}
