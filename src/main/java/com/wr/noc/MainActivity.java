/*
 * Startup screen that starts GCM registration and then decides where the user goes. When the
 * remember and auto-login flags are set, a network connection exists and an email and password are
 * saved, it runs a LoginUser Task and waits. Every other path finishes this activity and opens
 * Login. onTaskComplete sends a successful login to ServerListActivity and anything else,
 * including a cancel, back to Login.
 */
package com.wr.noc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;

public class MainActivity extends Activity implements OnTaskCompleteListener {
	private AsyncTaskManager mAsyncTaskManager;
    private Intent i;
	private Bundle bundleExtras;
    
    AsyncTask<Void, Void, Void> mRegisterTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        /* GCM registration */
		GCMRegistration gCMRegistration = new GCMRegistration(this);
		// The registration ID returned here is not kept; registration proceeds through
		// GCMRegistrar and the callbacks in GCMIntentService.
		gCMRegistration.GCMRegister();
        
        /* Login */
        final SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
		// The checks are nested so each failure has its own else, and all four fallbacks do the
		// same thing: finish and open Login.
		if (!"".equals(settings.getString("rememberEmailPasswordCheckBoxValue", ""))) {
	        if (CommonFunctions.haveNetworkConnection(getApplicationContext())) {
	    		if (!"".equals(settings.getString("loginAutomaticallyCheckBoxValue", ""))) {
	    			if (!"".equals(settings.getString("emailFieldValue", "")) && !"".equals(settings.getString("passwordFieldValue", ""))) {
	    				// The request mirrors Login's, built from the saved values instead of
	    				// fields; the saved password is hashed with CommonFunctions.md5 before
	    				// sending.
	    				mAsyncTaskManager.setupTask(new Task(getResources(), this, getResources().getString(R.string.logging_in) + " " + getResources().getString(R.string.please_wait), "LoginUser", 0L, "email=" + settings.getString("emailFieldValue", "") + "&md5=&pass=" + CommonFunctions.md5(settings.getString("passwordFieldValue", "")) ));
	    			} else {
	    				finish();
	    				i = new Intent(this, Login.class);
	    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
	    			}
	    		} else {
	    			finish();
		        	i = new Intent(this, Login.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
	    		}
	        } else {
	        	finish();
	        	i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
	        }
		} else {
			finish();
        	i = new Intent(this, Login.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
    }

	public void onTaskComplete(Task task) {
		if (task.isCancelled()) {
			// A cancelled login falls back to the manual Login screen.
			finish();
			i = new Intent(this, Login.class);
			bundleExtras = getIntent().getExtras();
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			
		} else {
			// A null result from a failed get is treated like a rejected login.
			Boolean result = null;
			try {
				result = task.get();
			} catch (Exception e) {
				CommonFunctions.NewLog("e", "Login onTaskComplete error: " + e.toString());
			}
			if (result != null && result) {
				finish();	
				i = new Intent(this, ServerListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				finish();
				i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			Global.registrationResultString = "";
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
}
