/*
 * Receives Google Cloud Messaging callbacks and turns them into app actions. Registration hands
 * the device ID to RegisterTask, which posts it to the app server. Unregistration tells the server
 * only when the server had the device. Each push message is parsed as JSON and routed by its first
 * non-timestamp key to one of three paths: a server sync plus list-refresh broadcast, a custom
 * notification, or a generic notification task. Errors are logged and shown through
 * CommonUtilities.displayMessage.
 */
package com.wr.noc;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.api.ServerUtilities;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.common.CommonUtilities;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.helpers.NotificationCompatHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
 /**
  * Holds the most recently parsed push payload. Each onMessage call replaces it before reading
  * keys, while generateCustomNotification parses its own local copy instead.
  */
 private JSONObject jObject;
 
    public GCMIntentService() {
        // The library uses the sender ID given here for this service; it is the same string
        // GCMRegistration passes to GCMRegistrar.register.
        super("YOUR_GCM_SENDER_ID");
        
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The registrationId argument is not used; the ID is read back from GCMRegistrar, and
        // RegisterTask makes the server call inside doInBackground rather than on this callback.
        mRegisterTask = new RegisterTask(context, GCMRegistrar.getRegistrationId(context));
        mRegisterTask.execute(null, null, null);
    }
    private AsyncTask<Void, Void, Void> mRegisterTask;
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Only a device the server knows about is removed there. RegisterTask's failure path
        // unregisters from GCM while the server flag is still unset, and that callback lands in
        // the else branch.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made on
            // ServerUtilities when the registration to the server failed.
            CommonFunctions.NewLog("i", "GCMIntentService Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message").toString();
        CommonFunctions.NewLog("i", "GCMIntentService onMessage: "+ message);
        
        try {
			// A payload that is not valid JSON is logged and dropped, so no notification or sync
			// happens for it.
			jObject = new JSONObject(message);
		} catch (JSONException e) {
			CommonFunctions.NewLog("e", "GCMIntentService onMessage error: "+ e.toString());
			return;
		}
        
        // Only the first key other than "timestamp" is handled
        for (Iterator<String> iter = jObject.keys(); iter.hasNext();) {
			// Key order comes from JSONObject's iterator; e.g.
			// {"timestamp":1,"sync":"sync_servers"} skips timestamp, handles sync, then the break
			// below stops the loop.
			String currentDynamicKey = iter.next();
			
			if(!currentDynamicKey.equals("timestamp")) {
				if (currentDynamicKey.equals("sync")) {
					
					try {
						String currentDynamicValue = jObject.getString(currentDynamicKey);
						// Only the exact value sync_servers, after trimming, triggers a sync; any
						// other sync value is ignored but still ends the loop.
						if((currentDynamicValue.trim()).toString().equals("sync_servers")){
							
							// A ServersController is built with the context, then a broadcast
							// notifies receivers registered for the refresh action.
							new ServersController(context);
							sendMessage();
						}
					}catch (JSONException e) {
						CommonFunctions.NewLog("e", "GCMIntentService onMessage currentDynamicValue error: "+ e.toString());
					} catch (Exception e) {
						CommonFunctions.NewLog("e", "GCMIntentService onMessage currentDynamicValue Exception error: "+ e.toString());
					}
				} else if (currentDynamicKey.equals("custom_notification")) {
					// The whole raw message is passed because generateCustomNotification re-parses
					// it to reach the nested custom_notification value.
					generateCustomNotification(context, message);
				} else {
					// Any other key sends the full raw JSON to AsyncTasks under the generate
					// notification action.
					new AsyncTasks(context, null, "generate notification", message).execute();
				}
				
				break;
			}
		}

        
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        CommonFunctions.NewLog("i", "GCMIntentService Received deleted messages notification");
        // The count of discarded messages is formatted into the gcm_deleted string resource.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        new AsyncTasks(this, null, "generate notification", message);
    }

    @Override
    public void onError(Context context, String errorId) {
        CommonFunctions.NewLog("e", "GCMIntentService Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        CommonFunctions.NewLog("e", "GCMIntentService Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // The superclass return value decides whether the library retries the failed operation.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Show the custom notification
     * @param context
     * @param message json as String
     */
    private void generateCustomNotification(Context context, String message) {
    	CommonFunctions.NewLog("i", "GCMIntentService generateCustomNotificgenerateNotificationation : " + message);
    	JSONObject jObject;
        
		try {
			jObject = new JSONObject(message);
			// The custom_notification value is read as a string and parsed again, so it must
			// itself hold a JSON object; a missing message key throws here and nothing is shown.
			String custom_notification = ((jObject.getString("custom_notification")).trim()).toString();
			JSONObject customNotificationjObject = new JSONObject(custom_notification);
			
			String notificationMessage  = ((customNotificationjObject.getString("message")).trim()).toString();

			// The title defaults to the custom_notification resource string and is replaced
			// whenever the payload carries a title, even an empty one.
			String notificationText = getResources().getString(R.string.custom_notification);
			if (customNotificationjObject.has("title")) {
				notificationText = (customNotificationjObject.getString("title").trim()).toString();
			}
			
			// A non-blank url selects the constructor that also takes the link; this branch shows
			// the notification without checking that title or message are non-empty.
			if (customNotificationjObject.has("url") && customNotificationjObject.getString("url").trim().length() > 0) {
				CommonFunctions.NewLog("i", "GCMIntentService GCMIntentServicegenerateCustomNotification NotificationHelper");
				String gotoURL  = ((customNotificationjObject.getString("url")).trim()).toString();
				
				NotificationCompatHelper notificationCompatHelper = new NotificationCompatHelper(context, notificationText, notificationMessage, gotoURL);
				notificationCompatHelper.createNotification();
				
			} else {
				CommonFunctions.NewLog("i", "GCMIntentService GCMIntentServicegenerateCustomNotification NotificationCompatHelper");
				// Without a url, an empty title or message suppresses the notification; e.g.
				// {"title":"","message":"x"} shows nothing.
				if (notificationText.length() > 0 && notificationMessage.length() > 0) {
					NotificationCompatHelper notificationCompatHelper = new NotificationCompatHelper(context, notificationText, notificationMessage);
					notificationCompatHelper.createNotification();
				}
			}

		} catch (JSONException e) {
			CommonFunctions.NewLog("e", "GCMIntentService generateCustomNotification error: "+ e.toString());
		}
    }
    
    private void sendMessage() {
		// Receivers registered for the custom-event-name action get a MESSAGE extra of Refresh
		// list; sendBroadcast sends it system-wide, not through a local broadcast.
		Intent intent = new Intent("custom-event-name");
		// add data
		intent.putExtra("MESSAGE", "Refresh list");
		sendBroadcast(intent);
	}

}
