package com.wr.noc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.common.CommonFunctions;

public class GCMRegistration {
	
	private Context mContext;
    AsyncTask<Void, Void, Void> mRegisterTask;
    
    public GCMRegistration(Context context) {
    	mContext = context;
	}
    
    public String GCMRegister() {
    	
    	checkNotNull("http://app.example/", "SERVER_URL");
        checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(mContext);
        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(mContext);
        final String regId = GCMRegistrar.getRegistrationId(mContext);
        if (regId.equals("")) {
        	// Automatically registers application on startup.
        	CommonFunctions.NewLog("i","regId empty");
        	GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            CommonFunctions.NewLog("i", "Already registered " + regId);
            if (GCMRegistrar.isRegisteredOnServer(mContext)) {
            	CommonFunctions.NewLog("i", "already_registered on server");
            } else {
            	CommonFunctions.NewLog("i", "not isRegisteredOnServer");
            }
        }
    	return GCMRegistrar.getRegistrationId(mContext);
    }
    
    /**
     * Checks whether a reference is {@code null}.
     * @throws NullPointerException if the reference is {@code null}.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException("name: " + name);
        }
    }
    
}
