/*
 * Screen for creating or editing one monitored server. When it is started with extras, onCreate
 * loads the server with the id in SERVER_ID from ServersDataSource. It then fills the title,
 * address, interval spinner, service checkboxes and enabled checkbox from that record. Without
 * extras the form starts empty and serverId stays 0. The save button calls writeJSON, which reads
 * the form back into a JSON object and hands it to AsyncTaskManager as a Task. onTaskComplete then
 * reopens ServerListActivity and asks it to refresh.
 */
package com.wr.noc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.wr.noc.classes.Global;
import com.wr.noc.classes.Server;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;
import com.wr.noc.models.ServersDataSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditServer extends Activity implements OnTaskCompleteListener {
	
    private EditText serverTitleField;
	private EditText serverDomainField;
	private Spinner timeIntervalSpinner;
	private CheckBox hTTP_1CheckBox;
	private CheckBox fTPCheckBox;
	private CheckBox sMTPCheckBox;
	private CheckBox mySQLDatabaseCheckBox;
	private CheckBox subversionCheckBox;
	private CheckBox proxy8080CheckBox;
	private CheckBox hTTPSCheckBox;
	private CheckBox pingCheckBox;
	private CheckBox enabledCheckBox;
	private Bundle bundleExtras;
	/**
	 * 0 marks a new server. onCreate sets it from the SERVER_ID extra, and writeJSON sends it as
	 * id and uses it to choose between the adding and editing progress messages.
	 */
	private long serverId = 0;
	private ServersDataSource datasource;
	private AsyncTaskManager mAsyncTaskManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CommonFunctions.NewLog("i","AddEditServer onCreate START");
        
		setContentView(R.layout.server_add_edit);
        
        // The manager must exist before handleRetainedTask is called.
        // getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance gave the
        // previous instance, so a save still running when the screen is recreated is reattached
        // here instead of lost.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
	    mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
	    
		serverTitleField = (EditText) findViewById(R.id.serverTitleField);
	    serverDomainField = (EditText) findViewById(R.id.serverDomainField);
		timeIntervalSpinner = (Spinner) findViewById(R.id.timeIntervalSpinner);
		
		// The spinner labels come from time_interval_array. The same labels are matched when
		// loading and split when saving, so the text format of that array ties those steps
		// together.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.time_interval_array, R.layout.spinner_item);
		timeIntervalSpinner.setAdapter(adapter);
		
		hTTP_1CheckBox = (CheckBox) findViewById(R.id.hTTP_1CheckBox);
		fTPCheckBox = (CheckBox) findViewById(R.id.fTPCheckBox);
		hTTPSCheckBox = (CheckBox) findViewById(R.id.hTTPSCheckBox);
		mySQLDatabaseCheckBox = (CheckBox) findViewById(R.id.mySQLDatabaseCheckBox);
		pingCheckBox = (CheckBox) findViewById(R.id.pingCheckBox);
		proxy8080CheckBox = (CheckBox) findViewById(R.id.proxy8080CheckBox);
		sMTPCheckBox = (CheckBox) findViewById(R.id.sMTPCheckBox);
		subversionCheckBox = (CheckBox) findViewById(R.id.subversionCheckBox);
		enabledCheckBox = (CheckBox) findViewById(R.id.enabledCheckBox);
		
    	bundleExtras = getIntent().getExtras();
		
		if( bundleExtras != null ) {
			
			// getLong returns 0 when the key is absent, so extras without SERVER_ID look up server
			// 0.
			serverId = bundleExtras.getLong("SERVER_ID");
		
			datasource = new ServersDataSource(this);
			datasource.open();
			
			// The data source is opened for this single lookup and closed straight after; it is
			// not kept open for the activity's lifetime.
			Server server = datasource.getByServerId(String.valueOf(serverId));
			datasource.close();
			
			serverTitleField.setText(server.getTitle());
			serverDomainField.setText(server.getUrl());
			
			String timeIntervalStrings[] = getResources().getStringArray(R.array.time_interval_array);
			int item_count = timeIntervalStrings.length;
				
			CommonFunctions.NewLog("i", "AddEditServer oncreate item_count: " + server.getFetch_interval());
			// Select the spinner entry matching the stored interval (seconds) in minutes
			for (int item_pos = 0; item_pos < item_count; item_pos++) {
				
				// The stored interval is divided by 60 and truncated to whole minutes, then
				// compared with both the plural and the singular label. For example, 300 gives 5
				// and matches "5 " plus the minutes string, while 90 gives 1.5, truncated to 1,
				// and can match the singular form. If no label matches, the spinner keeps its
				// default first entry.
				if( timeIntervalStrings[item_pos].equals(String.valueOf((int)(server.getFetch_interval() / 60.0)) + " " + getResources().getString(R.string.minutes)) == true ) {
					
					timeIntervalSpinner.setSelection(item_pos);
					break;
					
				} else if( timeIntervalStrings[item_pos].equals(String.valueOf((int)(server.getFetch_interval() / 60.0)) + " " + getResources().getString(R.string.minute)) == true ) {
					
					timeIntervalSpinner.setSelection(item_pos);
					break;
					
				}
			}
			
			String services = server.getServices();
			
			// Every status starts false, so a missing or malformed entry leaves its box unchecked.
			Boolean hTTP_1Status = false;
			Boolean fTPStatus = false;
			Boolean sMTPStatus = false;
			Boolean mySQLDatabaseStatus = false;
			Boolean subversionStatus = false;
			Boolean proxy8080Status = false;
			Boolean hTTPSStatus = false;
			Boolean pingStatus = false;
			Boolean enabled = false;
			
			try {
				
				CommonFunctions.NewLog("i","addeditserver String services: " + services);
				
				// If services cannot be parsed as a JSON object, the outer catch runs and every
				// service box stays unchecked.
				JSONObject jObject = new JSONObject(services);
				
				try {
					
					// getString turns the value under each service key into text, which is parsed
					// again as an object. A missing key or non-object text throws JSONException,
					// caught just below, so only this service is left unchecked.
					JSONObject hTTP_1Object = new JSONObject(jObject.getString("http_1").trim().toString()); 
	
					// Only an enabled value of exactly 1 checks the box; 0 or any other number
					// clears it. A non-numeric value throws NumberFormatException, which the inner
					// catch does not take. Control then jumps to the outer catch, and every
					// service after this one stays unchecked.
					if( Integer.parseInt(hTTP_1Object.get("enabled").toString()) == 1  ) {
						
						hTTP_1Status = true;
						
					} else {
						
						hTTP_1Status = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate hTTP_1Status error: " + e.toString());
					hTTP_1Status = false;
					
				}
				
				try {
					
					JSONObject fTPObject = new JSONObject(jObject.getString("ftp").trim().toString()); 
	
					if( Integer.parseInt(fTPObject.get("enabled").toString()) == 1  ) {
						
						fTPStatus = true;
						
					} else {
						
						fTPStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate fTPStatus error: " + e.toString());
					fTPStatus = false;
					
				}
				
				try {
					
					JSONObject sMTPObject = new JSONObject(jObject.getString("smtp").trim().toString()); 
	
					if( Integer.parseInt(sMTPObject.get("enabled").toString()) == 1  ) {
						
						sMTPStatus = true;
						
					} else {
						
						sMTPStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate sMTPStatus error: " + e.toString());
					sMTPStatus = false;
					
				}
				
				try {
					
					JSONObject mySQLDatabaseObject = new JSONObject(jObject.getString("mysql_database").trim().toString()); 
	
					if( Integer.parseInt(mySQLDatabaseObject.get("enabled").toString()) == 1  ) {
						
						mySQLDatabaseStatus = true;
						
					} else {
						
						mySQLDatabaseStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate hTTP_1Status error: " + e.toString());
					mySQLDatabaseStatus = false;
					
				}
				
				try {
					
					JSONObject subversionObject = new JSONObject(jObject.getString("svn").trim().toString()); 
	
					if( Integer.parseInt(subversionObject.get("enabled").toString()) == 1  ) {
						
						subversionStatus = true;
						
					} else {
						
						subversionStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate sVNStatus error: " + e.toString());
					subversionStatus = false;
					
				}
				
				try {
					
					JSONObject proxy8080Object = new JSONObject(jObject.getString("proxy_8080").trim().toString()); 
	
					if( Integer.parseInt(proxy8080Object.get("enabled").toString()) == 1  ) {
						
						proxy8080Status = true;
						
					} else {
						
						proxy8080Status = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate proxy8080Status error: " + e.toString());
					proxy8080Status = false;
					
				}
				
				try {
					
					JSONObject hTTPSObject = new JSONObject(jObject.getString("https").trim().toString()); 
	
					if( Integer.parseInt(hTTPSObject.get("enabled").toString()) == 1  ) {
						
						hTTPSStatus = true;
						
					} else {
						
						hTTPSStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate hTTPSStatus error: " + e.toString());
					hTTPSStatus = false;
					
				}
				
				try {
					
					JSONObject pingObject = new JSONObject(jObject.getString("ping").trim().toString()); 
	
					if( Integer.parseInt(pingObject.get("enabled").toString()) == 1  ) {
						
						pingStatus = true;
						
					} else {
						
						pingStatus = false;
						
					}
					
				} catch (JSONException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer oncreate pingStatus error: " + e.toString());
					pingStatus = false;
					
				}
				
			} catch (Exception e) {
				
				CommonFunctions.NewLog("e", "AddEditServer oncreate services jObject error: " + e.toString());
				
			}
			
			hTTP_1CheckBox.setChecked(hTTP_1Status);
			fTPCheckBox.setChecked(fTPStatus);
			sMTPCheckBox.setChecked(sMTPStatus);
			mySQLDatabaseCheckBox.setChecked(mySQLDatabaseStatus);
			subversionCheckBox.setChecked(subversionStatus);
			proxy8080CheckBox.setChecked(proxy8080Status);
			hTTPSCheckBox.setChecked(hTTPSStatus);
			pingCheckBox.setChecked(pingStatus);
			
			// The box is checked only when the stored enabled value, as trimmed text, is exactly
			// "1".
			if( String.valueOf(server.getEnabled()).trim().equals("1") ) {
				
				enabled = true;
				
			} else {
				
				enabled = false;
				
			}
			
			enabledCheckBox.setChecked(enabled);
			
		}
		
		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// writeJSON only queues the save; the screen changes later, when
					// onTaskComplete runs.
					writeJSON();
				} catch (InterruptedException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer saveButton onClick InterruptedException error: " + e.toString());
				} catch (ExecutionException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer saveButton onClick ExecutionException error: " + e.toString());
				} catch (TimeoutException e) {
					
					CommonFunctions.NewLog("e", "AddEditServer saveButton onClick TimeoutException error: " + e.toString());  
				}
				
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	
				// Leaves without saving. CLEAR_TOP with SINGLE_TOP brings an existing
				// ServerListActivity forward and finishes the activities above it, including this
				// one.
				Intent i = new Intent(AddEditServer.this, ServerListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
			}
		});
		
    }
	
	/**
	 * Builds the save request from the current form. services is the checked keys joined by "|" in
	 * a fixed order, using the same keys onCreate reads. For example, HTTP, SMTP and ping checked
	 * give "http_1|smtp|ping", and no boxes checked give an empty string.
	 */
	public void writeJSON() throws InterruptedException, ExecutionException, TimeoutException {
		
		JSONObject serverJObject = new JSONObject();
		String servicesString = "";
		Boolean servicesAdded = false;
		
		if( hTTP_1CheckBox.isChecked() ) {
			
			servicesString += "http_1";
			servicesAdded = true;
			
		}
		
		if( fTPCheckBox.isChecked() ) {
			
			// servicesAdded puts the separator only between entries, never before the first.
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "ftp";
			servicesAdded = true;
			
		}
		
		if( sMTPCheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "smtp";
			servicesAdded = true;
			
		}
		
		if( mySQLDatabaseCheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "mysql_database";
			servicesAdded = true;
			
		}
		
		if( subversionCheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "svn";
			servicesAdded = true;
			
		}
		
		if( proxy8080CheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "proxy_8080";
			servicesAdded = true;
			
		}
		
		if( hTTPSCheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			servicesString += "https";
			servicesAdded = true;
			
		}
		
		if( pingCheckBox.isChecked() ) {
			
			if( servicesAdded ) {
				servicesString += "|";
			}
			// Ping is the last entry, so the flag is not updated after it.
			servicesString += "ping";
			
		}
		
		// The chosen label is split on " Minute" and the part before it is sent as fetch_interval,
		// in minutes. "5 Minutes" splits into "5" and "s", and "1 Minute" gives "1". A label
		// without that text is sent whole, trimmed.
		String caption = " Minute";
		String theTimeInterval = timeIntervalSpinner.getSelectedItem().toString();
		String[] timeIntervalInMinutes = theTimeInterval.split(caption);
		
		try {
			
			// For a new server this sends "0".
			serverJObject.put("id", String.valueOf(serverId));
			serverJObject.put("title", serverTitleField.getText().toString());
			serverJObject.put("url", serverDomainField.getText().toString());
			// enabled is sent as the text "true" or "false", not as 1 or 0.
			serverJObject.put("enabled", String.valueOf(enabledCheckBox.isChecked()));
			serverJObject.put("services", servicesString);
			serverJObject.put("fetch_interval", timeIntervalInMinutes[0].trim().toString());
			
		} catch (JSONException e) {
			
			CommonFunctions.NewLog("e", "error writeJSON: " + e.toString());
			
		}
		
		String progressBarMsg = getResources().getString(R.string.adding_server) + "...";
		
		// A positive id means an existing record is being edited, so the editing message replaces
		// the adding one.
		if( serverId > 0 ) {
			progressBarMsg = getResources().getString(R.string.editing_server) + "...";
		}
		
		// The payload is "data=" followed by the JSON text. The outcome comes back through
		// onTaskComplete.
		mAsyncTaskManager.setupTask(new Task(getResources(), getApplicationContext(), progressBarMsg, "AddEditServer", 0, "data=" + serverJObject.toString()));
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
	    // Passes the running task to the next instance, where handleRetainedTask in onCreate picks
	    // it up.
	    return mAsyncTaskManager.retainTask();
	}
	
	@Override
	public void onTaskComplete(Task task) {
		
		// A cancelled save is only logged, and the user stays on this screen with the form intact.
		if( task.isCancelled() ) {
			
			CommonFunctions.NewLog("i", "addeditserver onTaskComplete task cancel");
			
		} else {
			
			try {
				
				// get() rethrows any failure from the task. The catch then skips reopening the
				// list, and so does a refusal, whose message is shown.
				Boolean result = task.get();
				if( !result ) {
					Toast.makeText(this, Global.responceResultString, Toast.LENGTH_LONG).show();
					return;
				}

				Intent i = new Intent(getApplicationContext(), ServerListActivity.class);
				// REFRESH asks the list to reload so the saved server shows. With these flags an
				// existing list instance is reused instead of a new one being stacked.
				i.putExtra("REFRESH", true);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
			} catch (Exception e) {
				
				CommonFunctions.NewLog("e", "AddEditServer onTaskComplete error: " + e.toString());
				
			}
			
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// activityStart and activityStop are paired in onStart and onStop so EasyTracker sees when
		// this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}
   
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
