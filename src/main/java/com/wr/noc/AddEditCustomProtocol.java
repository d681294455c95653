/*
 * Loads one custom protocol check of a server into an edit form, then saves the edited check or
 * runs a connection test with it. On start it parses a reply cached in Globals under
 * "CustomProtocol" + "id=<serverId>"; if there is none, or no entry in it has the service's id, it
 * starts a fetch task whose completion parses the same key. Save and Test both go through
 * writeJSON, which sets the shared operation field and then starts a Task. onTaskComplete picks
 * its branch from that field, so the field must name the task that is running. The analyse-data
 * checkbox recolours and locks the five analysis inputs.
 */
package com.wr.noc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.wr.noc.classes.Global;
import com.wr.noc.classes.Globals;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity for adding or editing a Custom Protocol check
 */
public class AddEditCustomProtocol extends Activity implements
        OnTaskCompleteListener {

	/**
	 * Extras of the launching intent. When they are null nothing is loaded, serverId stays 0 and
	 * the form starts empty.
	 */
	private Bundle bundleExtras;

	private long serverId = 0;
	/**
	 * Full service id from the SERVICE_ID extra. jsonToObject keeps the part after its last '_' in
	 * serviceId.
	 */
	private String serviceFullId = "0";
	/**
	 * Stays "0" until jsonToObject reaches a reply whose result is "1". writeJSON sends it as
	 * "id", so a save made before that sends "0".
	 */
	private String serviceId = "0";
	
	/**
	 * Set to "id=<serverId>" and used both as the fetch query and as the cache key suffix. For
	 * example, serverId 42 gives "id=42" and the key "CustomProtocolid=42".
	 */
	private String parameters = "";

	private AsyncTaskManager mAsyncTaskManager;	
	/**
	 * Name of the last task started. It is saved in onSaveInstanceState and restored in onCreate
	 * so that onTaskComplete still picks the right branch after a configuration change.
	 */
	private String operation;
	
	/**
	 * Starts true, so onCreate refetches only when jsonToObject actually ran its search loop and
	 * found no match. A reply whose result is not "1", or one that fails to parse before the loop,
	 * leaves it true.
	 */
	private Boolean foundCP = true;

	private EditText ruleTitleField;
	private EditText portField;
	private CheckBox enabledCheckBox;
	private RadioGroup protocolRadioGroup;
	private CheckBox connectionAlertNotificationCheckBox;
	private CheckBox analyseDataCheckBox;
	private EditText sendField;
	private EditText regularExpressionField;
	private EditText notificationTitleField;
	private EditText textOnMatchField;
	private EditText textOnFailField;
	
	private TextView sendLable;
	private TextView regularExpressionLable;
	private TextView notificationTitleLable;
	private TextView textOnMatchLable;
	private TextView textOnFailLable;
	private TextView customProtocolDescriptionTextView;

	/**
	 * Both colours are read from the layout's initial text colours. The send label's starting
	 * colour therefore defines the greyed-out look used by ifAnalyseDataChecked.
	 */
	private int enabledColor;
	private int disabledColor;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.custom_protocol_add_edit);
		
		ruleTitleField = (EditText) findViewById(R.id.ruleTitleField);
		portField = (EditText) findViewById(R.id.portField);
		enabledCheckBox = (CheckBox) findViewById(R.id.enabledCheckBox);
		protocolRadioGroup = (RadioGroup) findViewById(R.id.protocolRadioGroup);
		connectionAlertNotificationCheckBox = (CheckBox) findViewById(R.id.connectionAlertNotificationCheckBox);
		analyseDataCheckBox = (CheckBox) findViewById(R.id.analyseDataCheckBox);
		sendLable = (TextView) findViewById(R.id.sendLable);
		sendField = (EditText) findViewById(R.id.sendField);
		regularExpressionLable = (TextView) findViewById(R.id.regularExpressionLable);
		regularExpressionField = (EditText) findViewById(R.id.regularExpressionField);
		notificationTitleLable = (TextView) findViewById(R.id.notificationTitleLable);
		notificationTitleField = (EditText) findViewById(R.id.notificationTitleField);
		textOnMatchLable = (TextView) findViewById(R.id.textOnMatchLable);
		textOnMatchField = (EditText) findViewById(R.id.textOnMatchField);
		textOnFailLable = (TextView) findViewById(R.id.textOnFailLable);
		textOnFailField = (EditText) findViewById(R.id.textOnFailField);
		customProtocolDescriptionTextView = (TextView) findViewById(R.id.customProtocolDescriptionTextView);
		
		
		// Read before anything recolours sendLable. After ifAnalyseDataChecked runs, the label's
		// current colour would no longer be the layout default.
		enabledColor = customProtocolDescriptionTextView.getCurrentTextColor();
		disabledColor = sendLable.getCurrentTextColor();

		
		
		// Manager for the background tasks, retained across configuration changes.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Restored before the retained task is handed back, because onTaskComplete branches on
		// operation and the retained task may complete into this new instance.
		if (savedInstanceState != null) {
			operation = savedInstanceState.getString("operation");
		}
		// Pairs with onRetainNonConfigurationInstance. A task started before a rotation is
		// reattached here instead of being started again.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		bundleExtras = getIntent().getExtras();
		if (bundleExtras != null) {
			// this is running if ServerId is passed as an argument

			serverId = bundleExtras.getLong("SERVER_ID");
			serviceFullId = bundleExtras.getString("SERVICE_ID");

			CommonFunctions.NewLog("i", "serverId - serviceFullId: " + serverId
					+ " " + serviceFullId);

			// Only serverId goes into the query. The check to edit is picked afterwards, from the
			// returned entries, by serviceId.
			parameters = "id=" + serverId;
			
			Globals g = Globals.getInstance();
			
			// A reply left by an earlier fetch for the same server fills the form without a
			// network call.
			String reply = g
					.getStringData("CustomProtocol" + parameters);
			
			CommonFunctions.NewLog("i", "CustomProtocol"+parameters+" - reply: " + reply);
			
			if (reply == null) {
				getCustomProtocols();
			} else {
				jsonToObject(reply);
				// if not found go and get the info anyway
				if (!foundCP) {
					getCustomProtocols();
				}
			}
			
			
			
		}

		Button saveButton = (Button) findViewById(R.id.saveButton);
		// Save path. writeJSON(false) starts the save task, and the checked exceptions it declares
		// are only logged here.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					writeJSON(false);
				} catch (InterruptedException e) {
					CommonFunctions.NewLog("e", "error onClick InterruptedException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				} catch (ExecutionException e) {
					CommonFunctions.NewLog("e", "onClick ExecutionException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				} catch (TimeoutException e) {
					CommonFunctions.NewLog("e", "error onClick TimeoutException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				}
				
			}

		});

		Button testConnectionButton = (Button) findViewById(R.id.testConnectionButton);
		// Same as Save except that writeJSON(true) starts the test task, and the form stays open
		// afterwards.
		testConnectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					writeJSON(true);
				} catch (InterruptedException e) {
					CommonFunctions.NewLog("e", "error onClick InterruptedException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				} catch (ExecutionException e) {
					CommonFunctions.NewLog("e", "onClick ExecutionException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				} catch (TimeoutException e) {
					CommonFunctions.NewLog("e", "error onClick TimeoutException writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				}

			}

		});
		
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes back to the server list. CLEAR_TOP with SINGLE_TOP reuses the existing list
				// instance and finishes the activities above it, this one included.
				Intent i = new Intent(AddEditCustomProtocol.this,
						ServerListActivity.class);
				i .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivity(i);
			}

		});
		
		// Clicks by the user re-run the enable or disable pass. Programmatic setChecked calls do
		// not reach this listener.
		analyseDataCheckBox.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	
		    	ifAnalyseDataChecked();
		    }

		});
		
		
	}

	/**
	 * Starts the fetch of all custom protocols for serverId. onTaskComplete then reads the reply
	 * from Globals under "CustomProtocol" + parameters and passes it to jsonToObject.
	 */
	private void getCustomProtocols() {
		String progresBarMsg = getResources().getString(R.string.refreshing)
				+ "...";
		
		operation = "get_custom_protocol_details";
		
		Task mTask = new Task(getResources(), getApplicationContext(), progresBarMsg, operation, 0, parameters);
		
		// Kick off the task.
		mAsyncTaskManager.setupTask(mTask);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running task to the framework across a configuration change. onCreate takes it
		// back with handleRetainedTask.
		return mAsyncTaskManager.retainTask();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that onCreate can restore which kind of task is in flight.
		outState.putString("operation", operation);
	}
	
	/**
	 * Dispatches on operation rather than on the task, because every task reports through this one
	 * callback. A cancelled task is only logged.
	 */
	@Override
	public void onTaskComplete(Task task) {
		if (task.isCancelled()) {
			CommonFunctions.NewLog("i",
					"AddEditCustomNotification onTaskComplete task cancel");
		} else if (operation.equals("AddEditCustomNotification")) {
			try {
				Boolean result = task.get();
				// A failed save shows the server's message from Global.responceResultString and
				// leaves the form open for another try.
				if (!result) {
					Toast.makeText(this, Global.responceResultString, Toast.LENGTH_LONG).show();
					return;
				}
				
				Globals g = Globals.getInstance();
				
				// Drops the cached list so that the next time this form opens it fetches data that
				// includes the saved change, rather than the pre-save copy.
				g.removeStringData("CustomProtocol"+parameters);
				
				Intent i = new Intent(getApplicationContext(), ServerListActivity.class);
				i .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
	            startActivity(i);
			} catch (Exception e) {
				CommonFunctions.NewLog("e", "AddEditCustomNotification "
						+ operation + " onTaskComplete error: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());

			}
		} else if (operation.equals("get_custom_protocol_details")) {
			try {
				// A false response leaves the form as it is. Only a true response reads and parses
				// the cache.
				Boolean response = task.get();
				
				if (response) {
					// only if we have results do we proceed
					Globals g = Globals.getInstance();
					String reply = g.getStringData("CustomProtocol"+parameters);
					CommonFunctions.NewLog("i", "CustomProtocol"+parameters+" - reply onTaskComplete: " + reply);
					jsonToObject(reply);	
					
				}

			} catch (Exception e) {
				CommonFunctions.NewLog("e", "AddEditCustomNotification "
						+ operation + " onTaskComplete error: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());

			}
		} else if (operation.equals("test_custom_check")) {
			try {
				Boolean result = task.get();
				if (result) {
					// only if we have results do we proceed
					
					Globals g = Globals.getInstance();
					// The test reply sits under a fixed key that is not specific to any server. It
					// is a JSON object, and optString returns an empty string for any of its three
					// fields that is missing.
					String reply = g.getStringData("CustomProtocoltest");
					CommonFunctions.NewLog("i", "CustomProtocoltest: " + reply);
					JSONObject serverJObjectReply = new JSONObject(reply);
					
					// The dialog cannot be cancelled, so the user must press OK to close it. The
					// form stays unchanged afterwards.
					new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.connection_reply))
					.setMessage(
							getResources().getString(R.string.message) + ": " +serverJObjectReply.optString("message")
							+ "\n"
							+ getResources().getString(R.string.connection_result) + ": " +serverJObjectReply.optString("connection_result")
							+ "\n"
							+ getResources().getString(R.string.server_reply) + ": " +serverJObjectReply.optString("server_reply"))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).setIcon(R.drawable.ic_launcher).show();
					
					
					
				}

			} catch (Exception e) {
				CommonFunctions.NewLog("e", "AddEditCustomNotification "
						+ operation + " onTaskComplete error: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());

			}
		} else {
			// Also reached when the task finished under an operation name that none of the
			// branches above handle.
			CommonFunctions.NewLog("e",
					"AddEditCustomNotification onTaskComplete Unkown operation: "
							+ operation);
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// Builds the JSON payload and starts the save or test task
	public void writeJSON(boolean test) throws InterruptedException,
			ExecutionException, TimeoutException {
		// Every value is sent as a string, and flags are encoded as "1" or "0".
		JSONObject serverJObject = new JSONObject();

		try {
			serverJObject.put("id", serviceId);
			serverJObject.put("title", ruleTitleField.getText().toString());
			serverJObject.put("enabled", enabledCheckBox.isChecked() ? "1"
					: "0");
			serverJObject.put("port", portField.getText().toString());
			// getProt gives "1" for TCP, "2" for UDP, or "" when no radio button is checked.
			serverJObject.put("prot",
					getProt(protocolRadioGroup.getCheckedRadioButtonId()));
			serverJObject.put("connection_alert",
					connectionAlertNotificationCheckBox.isChecked() ? "1" : "0");
			serverJObject.put("analysis", analyseDataCheckBox.isChecked() ? "1"
					: "0");
			
			// The five analysis fields are sent only when analysis is on. Otherwise the keys are
			// left out, not sent empty.
			if (analyseDataCheckBox.isChecked()) {
				serverJObject.put("send_data", sendField.getText().toString());
				serverJObject.put("regex", regularExpressionField
						.getText().toString());
				serverJObject.put("analysis_alert_title",
						notificationTitleField.getText().toString());
				serverJObject.put("analysis_alert_body",
						textOnMatchField.getText().toString());
				serverJObject.put("analysis_alert_body_false",
						textOnFailField.getText().toString());
			}

		} catch (JSONException e) {
			CommonFunctions.NewLog("e", "error writeJSON: " + e.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		}

		String data = null;
		try {
			// The JSON goes inside a form-style query, so it is URL-encoded. For example,
			// {"id":"12"} becomes %7B%22id%22%3A%2212%22%7D.
			data = URLEncoder.encode(serverJObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			CommonFunctions.NewLog("e", "error writeJSON: " + e1.toString() + " " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		}

		CommonFunctions.NewLog("i", "AddEditCustomNotification serverJObject.toString(): " + data);
		CommonFunctions.NewLog("i", "AddEditCustomNotification serverId: " + serverId);
		
		// Test and save send the same "id=<serverId>&data=<encoded JSON>" query. They differ only
		// in the progress text and in the operation name that onTaskComplete will branch on.
		if (test) {
			String progresBarMsg = getResources().getString(R.string.test_connection) + "...";
			operation = "test_custom_check";
			
			Task mTask = new Task(getResources(), getApplicationContext(), progresBarMsg, operation,
					0, "id=" + serverId + "&data=" + data);
			
			mAsyncTaskManager.setupTask(mTask);

		} else {
            String progresBarMsg = getResources().getString(R.string.saving) + "...";
            operation = "AddEditCustomNotification";
            
            Task mTask = new Task(getResources(), getApplicationContext(), progresBarMsg, operation, 0, "id=" + serverId + "&data=" + data);
			
            mAsyncTaskManager.setupTask(mTask);
		}
	}

	/**
	 * Expects a JSON array whose first element holds "result" and "data". data must be a string
	 * that itself contains a JSON object of entries under arbitrary keys, each entry an object
	 * with an integer "id".
	 */
	private void jsonToObject(String reply) {

		try {
			JSONArray serverJArray = new JSONArray(reply);
			JSONObject serverJObject = serverJArray.getJSONObject(0);

			CommonFunctions.NewLog("i", "jsonToObject serverJObject: " + serverJObject);

			CommonFunctions.NewLog("i", "jsonToObject serverJObject result: " + serverJObject.get("result"));

			// equals("1") matches only the string "1". A numeric 1 in result fails the test, and
			// the form is left untouched.
			if (serverJObject.get("result").equals("1")) {
				CommonFunctions.NewLog("i", "jsonToObject serverJObject data: " + serverJObject.get("data"));
				
				// The cast requires data to be a JSON string. If data is a nested object, a
				// ClassCastException reaches the outer catch and foundCP keeps its old value.
				String server_data = (String) serverJObject.get("data");

				CommonFunctions.NewLog("i", "x123 " + server_data);

				JSONObject serverJObjectData = new JSONObject(server_data);
				// service id is the part after the last '_'
				serviceId = serviceFullId.substring(serviceFullId.lastIndexOf('_')+1);
				
				CommonFunctions.NewLog("i", "x1234 "
						+ serviceId);
				
				// Get an iterator
			    Iterator<String> keys = serverJObjectData.keys();

			    // Look through all keys for the matching custom protocol
			    foundCP = false;
			    
			    while (keys.hasNext()){

			        try {
			            // Get the key
			            String currentDynamicKey = keys.next();

			            CommonFunctions.NewLog("i", "jsonToObject currentDynamicKey: " + currentDynamicKey);
			            CommonFunctions.NewLog("i", "jsonToObject currentDynamicKey 2: " + currentDynamicKey);
			            
			            // optJSONObject returns null for values that are not objects, so those
			            // keys are skipped.
			            JSONObject currentDynamicValue = serverJObjectData.optJSONObject(currentDynamicKey);
			            
			            CommonFunctions.NewLog("i", "jsonToObject currentDynamicValue 12313: " + currentDynamicValue);
			            
			            if (currentDynamicValue != null) {
			            	CommonFunctions.NewLog("i", "jsonToObject setting has");
			            	// getInt throws when "id" is missing. The inner catch then logs the
			            	// error and the loop moves on to the next key.
			            	int currentID = currentDynamicValue.getInt("id");

			            	
			            	CommonFunctions.NewLog("i", "jsonToObject currentID: " + currentID+ " = "+serviceId);
							
							
							// Compared as integers, so "012" in serviceId still matches an id of
							// 12.
							if (Integer.parseInt(serviceId) == currentID) {
								
								foundCP = true;
								CommonFunctions.NewLog("i", "jsonToObject currentID 2: " + currentID+ " = "+serviceId+ " ++ " + currentDynamicValue);

								CommonFunctions.NewLog("i", "jsonToObject currentID title: " + currentDynamicValue.opt("title"));

								
								// Each text value must be a JSON string. A number here, for
								// example a numeric port, throws a ClassCastException into the
								// inner catch. By then foundCP is already true and the fields
								// before it are filled, and the loop continues with the next key.
								ruleTitleField.setText((CharSequence) currentDynamicValue
										.opt("title"));

								CommonFunctions.NewLog("i", "jsonToObject setting 01");
								
								portField.setText((CharSequence) currentDynamicValue
										.opt("port"));

								CommonFunctions.NewLog("i", "jsonToObject setting 02");
								
								sendField.setText((CharSequence) currentDynamicValue
										.opt("send_data"));
								
								CommonFunctions.NewLog("i", "jsonToObject setting 03");

								regularExpressionField.setText((CharSequence) currentDynamicValue
										.opt("regex"));
								
								CommonFunctions.NewLog("i", "jsonToObject setting 04");

								notificationTitleField
										.setText((CharSequence) currentDynamicValue
												.opt("analysis_alert_title"));
								
								CommonFunctions.NewLog("i", "jsonToObject setting 05");

								textOnMatchField.setText((CharSequence) currentDynamicValue
										.opt("analysis_alert_body"));
								
								CommonFunctions.NewLog("i", "jsonToObject setting 06");

								textOnFailField.setText((CharSequence) currentDynamicValue
										.opt("analysis_alert_body_false"));
								
								CommonFunctions.NewLog("i", "jsonToObject setting 07");

								boolean result;
								
								CommonFunctions.NewLog("i", "jsonToObject set enabled: " + currentDynamicValue
										.opt("enabled"));
								CommonFunctions.NewLog("i", "jsonToObject set prot: " + currentDynamicValue
										.opt("prot"));
								
								// optInt accepts 1 or "1". A missing or unparsable value reads as
								// 0, which leaves the box unchecked.
								if (1 == currentDynamicValue
										.optInt("enabled")) {
									result = true;
								} else {
									result = false;
								}
								
								CommonFunctions.NewLog("i", "jsonToObject setting 08");
								enabledCheckBox
										.setChecked(result);
								
								CommonFunctions.NewLog("i", "jsonToObject setting 09");
								
								// Only prot 1 selects TCP. Any other value, including a missing
								// one, selects UDP, which matches getProt's codes of 1 for TCP and
								// 2 for UDP.
								protocolRadioGroup
										.check(currentDynamicValue.optInt("prot") == 1 ? R.id.tCPRadioButton
												: R.id.uDPRadioButton);
								
								CommonFunctions.NewLog("i", "jsonToObject setting 10");

								if (1 == currentDynamicValue
										.optInt("connection_alert")) {
									result = true;
								} else {
									result = false;
								}
								
								
								CommonFunctions.NewLog("i", "jsonToObject setting 11");
								connectionAlertNotificationCheckBox
										.setChecked(result);
								CommonFunctions.NewLog("i", "jsonToObject setting 12");
								
								if (1 == currentDynamicValue
										.optInt("analysis")) {
									result = true;
								} else {
									result = false;
								}

								CommonFunctions.NewLog("i", "jsonToObject setting 13");
								analyseDataCheckBox
										.setChecked(result);
								CommonFunctions.NewLog("i", "jsonToObject setting 14");
								
								// setChecked does not trigger the click listener, so the enable or
								// disable pass is run here by hand to match the loaded flag.
								ifAnalyseDataChecked();
								CommonFunctions.NewLog("i", "jsonToObject setting 15");
								
								// Stops at the first matching entry. Any later entry with the same
								// id is ignored.
								return;
							}
						}
			            
			        } catch (Exception e) {
			            // Something went wrong!
			        	CommonFunctions.NewLog("e", "jsonToObject error while: " + e.toString());
			        }
			    }

			}

		} catch (Exception e) {
			CommonFunctions.NewLog("e", "jsonToObject error: " + e.toString());
		}

	}
	
	/**
	 * Turns the checked radio button id into the protocol code that jsonToObject reads back.
	 */
	private String getProt(int id) {
		String prot = ""; // 1 - TCP, 2 - UDP
		switch (id) {
		case R.id.tCPRadioButton:
			prot = "1";
			break;
		case R.id.uDPRadioButton:
			prot = "2";
			break;
		default:
			break;
		}
		return prot;

	}

	
	/**
	 * Greys out or restores the five analysis labels and toggles whether their fields can take
	 * focus by touch. Text already in the fields is kept either way, and writeJSON omits it while
	 * analysis is off.
	 */
	private void ifAnalyseDataChecked() {
		CommonFunctions.NewLog("i", "AddEditCustomProtocol ifAnalyseDataChecked");
		
		if (analyseDataCheckBox.isChecked()) {
			CommonFunctions.NewLog("i", "analyseDataCheckBox: true");
			
			sendLable.setTextColor(enabledColor);
			sendField.setFocusableInTouchMode(true);
			regularExpressionLable.setTextColor(enabledColor);
			regularExpressionField.setFocusableInTouchMode(true);
			notificationTitleLable.setTextColor(enabledColor);
			notificationTitleField.setFocusableInTouchMode(true);
			textOnMatchLable.setTextColor(enabledColor);
			textOnMatchField.setFocusableInTouchMode(true);
			textOnFailLable.setTextColor(enabledColor);
			textOnFailField.setFocusableInTouchMode(true);
		} else {
			CommonFunctions.NewLog("i", "analyseDataCheckBox: false");
			
			sendLable.setTextColor(disabledColor);
			sendField.setFocusableInTouchMode(false);
			regularExpressionLable.setTextColor(disabledColor);
			regularExpressionField.setFocusableInTouchMode(false);
			notificationTitleLable.setTextColor(disabledColor);
			notificationTitleField.setFocusableInTouchMode(false);
			textOnMatchLable.setTextColor(disabledColor);
			textOnMatchField.setFocusableInTouchMode(false);
			textOnFailLable.setTextColor(disabledColor);
			textOnFailField.setFocusableInTouchMode(false);
		}
	}
	
	
}
