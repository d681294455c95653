/*
 * Runs one named backend operation on a background thread and turns the reply into true or false.
 * doInBackground picks a UserController or ServersController call by mOperation, and accepted
 * parses its reply and copies the result code and message into Global. onPostExecute reports the
 * task to its AsyncTaskManager, if one is attached. Between retainTask and handleRetainedTask no
 * manager is attached, so a task that ends in that gap is reported by setTaskManager when the next
 * manager attaches.
 */
package com.wr.noc.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.wr.noc.classes.Global;
import com.wr.noc.classes.Globals;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.controllers.UserController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One backend call, named by its operation. Its result is true when the backend accepted it.
 */
public class Task extends AsyncTask<Void, Void, Boolean> {

	private final Context mContext;
	private final String mMessage;
	private final String mOperation;
	/**
	 * Server id used only by DeleteServer; the short constructor sets it to 0.
	 */
	private final long mId;
	/**
	 * Request text handed to the controller; the custom protocol lookup also uses it to build its
	 * Globals key.
	 */
	private final String mData;
	/**
	 * Null while the task is detached between activities; onPostExecute then has no one to tell.
	 */
	private AsyncTaskManager mTaskManager;

	public Task(Resources resources, Context context, String message, String operation) {
		// For operations that need neither an id nor data, such as logout and GetServersServices.
		this(resources, context, message, operation, 0L, "");
	}

	public Task(Resources resources, Context context, String message, String operation, long id, String data) {
		mContext = context;
		mMessage = message;
		mOperation = operation;
		mId = id;
		mData = data;
	}

	String getMessage() {
		return mMessage;
	}

	/**
	 * Attaching to a manager after the task finished hands the result on at once.
	 */
	void setTaskManager(AsyncTaskManager taskManager) {
		mTaskManager = taskManager;
		// Delivers a result that onPostExecute could not hand on while detached. Cancelled tasks
		// are left out because AsyncTaskManager.onCancel has already reported them.
		if (mTaskManager != null && getStatus() == Status.FINISHED && !isCancelled()) {
			mTaskManager.onComplete(this);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		CommonFunctions.NewLog("i", "Task doInBackground " + mOperation);
		// Fresh controllers on each run, built on the task's context.
		UserController userController = new UserController(mContext);
		ServersController serversController = new ServersController(mContext);
		if ("LoginUser".equals(mOperation)) {
			return accepted(userController.LoginUser(mData));
		} else if ("RegisterUser".equals(mOperation)) {
			boolean registered = accepted(userController.RegisterUser(mData));
			// Copies what accepted has just set, so the registration outcome survives later calls
			// that overwrite responceResult.
			Global.registrationResult = Global.responceResult;
			Global.registrationResultString = Global.responceResultString;
			return registered;
		} else if ("logout".equals(mOperation)) {
			boolean loggedOut = accepted(userController.Logout());
			// The session is cleared even when the logout reply is refused or the call fails.
			Global.PHPSESSID = "";
			return loggedOut;
		} else if ("GetServersServices".equals(mOperation)) {
			// Returns the controller's own boolean, so the Global result fields are left as they
			// were.
			return serversController.GetServersServices();
		} else if ("DeleteServer".equals(mOperation)) {
			return accepted(serversController.DeleteServer(mId));
		} else if ("AddEditServer".equals(mOperation)) {
			return accepted(serversController.AddServer(mData));
		} else if ("AddEditCustomNotification".equals(mOperation)) {
			return accepted(serversController.AddEditCustomNotification(mData));
		} else if ("get_custom_protocol_details".equals(mOperation)) {
			// Get's return value is ignored; the reply is read back from Globals, e.g. mData "7"
			// reads the key "CustomProtocol7".
			serversController.Get(mOperation, mData);
			return accepted(Globals.getInstance().getStringData("CustomProtocol" + mData));
		} else if ("test_custom_check".equals(mOperation)) {
			serversController.Get(mOperation, mData);
			// Read back under one fixed key, whatever mData is.
			return accepted(Globals.getInstance().getStringData("CustomProtocoltest"));
		}
		// An unknown operation gives false and leaves Global untouched.
		CommonFunctions.NewLog("e", "Task unknown operation: " + mOperation);
		return false;
	}

	/**
	 * A reply is accepted when it is JSON whose first object has no result, or result "1"; the
	 * result and message reach Global. Any other text, such as a connection error, is refused.
	 */
	private boolean accepted(String reply) {
		try {
			Object json = new JSONTokener(reply).nextValue();
			// An empty array makes getJSONObject(0) throw, and a bare string or number fails the
			// cast; both end in the catch below.
			JSONObject first = json instanceof JSONArray ? ((JSONArray) json).getJSONObject(0) : (JSONObject) json;
			// A missing result counts as "1": "{}" is accepted, while
			// [{"result":"0","message":"Wrong e-mail or password"}] is refused with that message.
			Global.responceResult = first.optString("result", "1");
			Global.responceResultString = first.optString("message");
			return "1".equals(Global.responceResult);
		} catch (Exception e) {
			CommonFunctions.NewLog("e", "Task " + mOperation + " reply error: " + e.toString());
			Global.responceResult = "0";
			// String.valueOf turns a null reply into the text "null" instead of failing.
			Global.responceResultString = String.valueOf(reply);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A detached task keeps its result until setTaskManager attaches a manager.
		if (mTaskManager != null) {
			mTaskManager.onComplete(this);
		}
	}
}
