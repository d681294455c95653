/*
 * Login screen that signs a user in against the server and remembers credentials between visits.
 * onCreate fills the fields from the PREFS shared preferences and starts a login at once when both
 * the remember and auto-login flags are set; onStop writes those values back. A login runs as a
 * LoginUser Task through AsyncTaskManager, which is carried across rotation by the
 * retained-instance pair. onTaskComplete either opens ServerListActivity or shows the server's
 * reply. Registration results come back from Register as an intent extra, which onResume shows.
 */
package com.wr.noc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;

public class Login extends Activity implements OnTaskCompleteListener {
	
    private EditText emailField;
    private EditText passwordField;
    private CheckBox rememberEmailPasswordCheckBox;
    private CheckBox loginAutomaticallyCheckBox;
    private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Owns the running login task; onRetainNonConfigurationInstance hands it across configuration
	 * changes, and onCreate picks it up again.
	 */
	private AsyncTaskManager mAsyncTaskManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Passes any task retained by a previous instance, e.g. after rotation, to the manager so
        // its completion still reaches onTaskComplete here.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        // PREFS is the same store MainActivity reads at startup, so the key names here must stay
        // in step with it.
        settings = getSharedPreferences("PREFS", MODE_PRIVATE);
        rememberEmailPasswordCheckBox = (CheckBox) findViewById(R.id.rememberEmailPasswordCheckBox);
        loginAutomaticallyCheckBox = (CheckBox) findViewById(R.id.loginAutomaticallyCheckBox);
        passwordField = (EditText)findViewById(R.id.passwordField);
        emailField = (EditText)findViewById(R.id.emailField);
        
        emailField.setText(settings.getString("emailFieldValue", ""));
        passwordField.setText(settings.getString("passwordFieldValue", ""));
        
        // Flags are stored as isChecked or an empty string; auto-login is only considered when the
        // remember flag is set, matching the check in MainActivity.
        if(!"".equals(settings.getString("rememberEmailPasswordCheckBoxValue", ""))) {
        	rememberEmailPasswordCheckBox.setChecked(true);
        	if(!"".equals(settings.getString("loginAutomaticallyCheckBoxValue", ""))) {
        		loginAutomaticallyCheckBox.setChecked(true);
        		// Auto-login runs the normal login path, so the network and empty-field checks
        		// still apply.
        		onRunButtonClick(null);
        	}
        }

        Button loginButton = (Button) findViewById(R.id.loginButton1);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRunButtonClick(null);
            }
        });
        
        Button registerButton = (Button) findViewById(R.id.registerButton1);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Login.this, Register.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing Register instance instead of
				// stacking another one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
        
        TextView forgotPasswordButton = (TextView) findViewById(R.id.forgotPasswordTextView);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/forgot"));
            	startActivity(browserIntent);
            }
        });
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see the REGISTRATION_RESULT extra when
        // Register brings back this existing instance with CLEAR_TOP and SINGLE_TOP.
        setIntent(intent);
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        // The toast shows whenever the current intent has extras; the value is the registration
        // message that Register puts there.
        Bundle extras = getIntent().getExtras();
	    if (extras != null) {
		      String value = extras.getString("REGISTRATION_RESULT");
		      Toast.makeText(this, value, Toast.LENGTH_LONG).show();
	    }
    }
    
    /*
     * Login
     */
	private void login() {
		editor = settings.edit();
		editor.putString("emailFieldValue", "");
		editor.putString("passwordFieldValue", "");
		
		// The network is checked first, then both fields must be non-empty; either failure only
		// shows a toast and no task starts.
		if (CommonFunctions.haveNetworkConnection(getApplicationContext())) {
			if (CommonFunctions.isNotNullOrEmpty(emailField.getText().toString()) && CommonFunctions.isNotNullOrEmpty(passwordField.getText().toString())) {
				// The request sends the email as typed and, in pass, CommonFunctions.md5 of the
				// password with md5 left empty; e.g. a password abc is sent as the MD5 of abc, not
				// as the text.
				mAsyncTaskManager.setupTask(new Task(getResources(), this, getResources().getString(R.string.logging_in) + " " + getResources().getString(R.string.please_wait), "LoginUser", 0L, "email=" + emailField.getText().toString() + "&md5=&pass=" + CommonFunctions.md5(passwordField.getText().toString())));
			} else { 
				Toast.makeText(this, getResources().getString(R.string.fill_email_pass), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
		}
	}
	
	public void onRunButtonClick(View view){
		login();
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returning the task keeps it alive through a configuration change; the next instance
        // collects it through handleRetainedTask.
        return mAsyncTaskManager.retainTask();
    }
	
	public void onTaskComplete(Task task) {
		if (!task.isCancelled()) {
			// A failure inside task.get leaves result null, which is handled as a failed login.
			Boolean result = null;
			try {
				result = task.get();
			} catch (Exception e) {
				CommonFunctions.NewLog("e", "Login onTaskComplete error: " + e.toString());
			}
			if (result != null && result) {
				// Finishing first removes Login from the back stack, so Back from the server list
				// does not return here.
				finish();
				Intent i = new Intent(this, ServerListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				Toast.makeText(this, Global.responceResultString, Toast.LENGTH_LONG).show();
			}
			Global.registrationResultString = "";
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pre_login_menu, menu);
		return true;	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.contactUsAndSupport:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/#contact"));
				startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		// Runs on every stop, so the saved state reflects the checkboxes when the screen was left,
		// not when a login succeeded.
		editor = settings.edit();
		if(rememberEmailPasswordCheckBox.isChecked()) {
			editor.putString("rememberEmailPasswordCheckBoxValue", "isChecked");
			editor.putString("emailFieldValue", emailField.getText().toString());
			editor.putString("passwordFieldValue", passwordField.getText().toString());
			
			if(loginAutomaticallyCheckBox.isChecked()) {
				editor.putString("loginAutomaticallyCheckBoxValue", "isChecked");
			} else {
				editor.putString("loginAutomaticallyCheckBoxValue", "");
			}
		} else {
			// Turning remember off keeps the old auto-login value, but every reader ignores that
			// value while the remember value is empty.
			editor.putString("rememberEmailPasswordCheckBoxValue", "");
			editor.putString("emailFieldValue", "");
			editor.putString("passwordFieldValue", "");
		}
		// commit writes synchronously, so the values are stored before MainActivity can read them
		// on a later start.
		editor.commit();
		
		EasyTracker.getInstance(this).activityStop(this);
	}
}
