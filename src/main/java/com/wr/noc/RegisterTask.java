/*
 * Sends a GCM registration ID to the app server on a background thread and unregisters the device
 * from GCM when the server call reports failure. It can also act as a dialog's cancel listener to
 * stop itself.
 */
package com.wr.noc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.api.ServerUtilities;
import com.wr.noc.common.CommonFunctions;

public class RegisterTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {

	private String mRegId;
	private Context mContext;
	
	private ProgressDialog dialog;

	public RegisterTask(Context context, String regId) {
		mContext = context;
		mRegId = regId;
	}

	protected void onPreExecute() {
		CommonFunctions.NewLog("i", "RegisterTask onPreExecute");
    }

    // Registers the device on the app server in the background
    protected Void doInBackground(Void... params) {
    	boolean registered = ServerUtilities.register(mContext, mRegId);
        // Registration with the app server failed, so unregister the device from GCM.
        if (!registered) {
            GCMRegistrar.unregister(mContext);
        }
        
    	return null;
    }
 
    protected void onPostExecute(Void result) {
    	CommonFunctions.NewLog("i", "RegisterTask onPostExecute");
    }
	
	/**
	 * cancel(true) interrupts doInBackground if it is running; the dialog dismissed is the one
	 * passed in, not the field.
	 */
	public void onCancel(DialogInterface dialog) {
		try {
			cancel(true);
			dialog.dismiss();
		} catch (Exception e) {
			CommonFunctions.NewLog("e", "RegisterTask onPostExecute cancel error: " + e.toString());
		}
    }
}
