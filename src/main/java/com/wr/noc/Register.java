/*
 * Sign-up screen that checks the form locally and sends a RegisterUser Task through
 * AsyncTaskManager. The register button needs all three fields filled, matching email entries and
 * a password of at least six characters before onRunButtonClick builds the request. On success,
 * onTaskComplete returns to Login with a REGISTRATION_RESULT extra that Login shows in onResume. A
 * failed or cancelled task leaves the user on this screen.
 */
package com.wr.noc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.core.AsyncTaskManager;
import com.wr.noc.core.OnTaskCompleteListener;
import com.wr.noc.core.Task;

public class Register extends Activity implements OnTaskCompleteListener {
	
	private EditText emailField;
	private EditText passwordField;
	private EditText reEmailField;
	private AsyncTaskManager mAsyncTaskManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches a task kept by onRetainNonConfigurationInstance across a configuration
        // change.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
		emailField= (EditText)findViewById(R.id.emailField);
		passwordField= (EditText)findViewById(R.id.passwordField);
		reEmailField= (EditText)findViewById(R.id.reEmailField);
		
		Button loginButton = (Button) findViewById(R.id.loginButton2);
    	loginButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Finishing first drops this screen from the stack before Login is brought
    			// forward.
    			finish();
                Intent i = new Intent(Register.this, Login.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
    		}
    	});
    	
    	Button registerButton = (Button) findViewById(R.id.registerButton2);
		registerButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				try {
	    			// Checks run in order and the first failure shows its own toast: required
	    			// fields, then email match, then password length.
	    			if (CommonFunctions.isNotNullOrEmpty(emailField.getText().toString()) && CommonFunctions.isNotNullOrEmpty(reEmailField.getText().toString()) && CommonFunctions.isNotNullOrEmpty(passwordField.getText().toString())) {
	    				if (emailField.getText().toString().equals(reEmailField.getText().toString())) {
	    					// length > 5 means at least six characters; e.g. abcde is rejected and
	    					// abcdef passes.
	    					if (passwordField.getText().toString().length() > 5) {
	    						onRunButtonClick(null);
	    					} else {
	    						Toast.makeText(Register.this, getResources().getString(R.string.validate_pass_length), Toast.LENGTH_LONG).show();
	    					}
	    				} else {
	    					Toast.makeText(Register.this, getResources().getString(R.string.validate_re_email), Toast.LENGTH_LONG).show();
	    				}
	    			} else {
	    				Toast.makeText(Register.this, getResources().getString(R.string.validate_required), Toast.LENGTH_LONG).show();
	    			}
	    		} catch (Exception e) {
	    			CommonFunctions.NewLog("e", "Register error: " + e.toString());
				}
    		}
    	});
	}
	
	/*
     * Register
     */
	public void onRunButtonClick(View view){
		// reg_email is sent as typed, while the password passes through Uri.encode, so characters
		// such as & or = in it do not split the request parameters.
		mAsyncTaskManager.setupTask(new Task(getResources(), this, getResources().getString(R.string.registering) + " " + getResources().getString(R.string.please_wait), "RegisterUser", 0L, "reg_email=" + emailField.getText().toString() + "&reg_pass=" + Uri.encode(passwordField.getText().toString())));
   	 }
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running task to the next instance after a configuration change.
        return mAsyncTaskManager.retainTask();
    }
	
	public void onTaskComplete(Task task) {
		if (!task.isCancelled()) {
			Boolean result = null;
			try {
				// A failed get leaves result null, which is treated as failure.
				result = task.get();
			} catch (Exception e) {
				CommonFunctions.NewLog("e", "ServersStatus onTaskComplete error: " + e.toString());
			}
			// Failure needs no branch here; the user simply stays on the form.
			if (result != null && result) {
				finish();
				Intent i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Login reads this extra in onResume and shows it as a toast.
				i.putExtra("REGISTRATION_RESULT", getResources().getString(R.string.registration_successful));
				startActivity(i);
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
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
