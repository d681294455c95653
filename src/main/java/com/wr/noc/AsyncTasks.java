/*
 * Background worker that chooses one of three jobs by a lowercase event name. "refresh servers"
 * and "add server" call ServersController, and "generate notification" reads a status message and
 * posts a notification for that server and service. A non-empty progress message makes
 * onPreExecute show a dialog, which onPostExecute or a failure path dismisses. After "add server",
 * onPostExecute opens ServerListActivity. If the server in a status message is not in the local
 * store, the job runs a nested refresh and waits for it.
 */
package com.wr.noc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.wr.noc.classes.Server;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.controllers.ServersController;
import com.wr.noc.helpers.NotificationCompatHelper;
import com.wr.noc.models.ServersDataSource;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTasks extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
	
	private Context mContext;
	private String mProgressDialogMsg = "";
	private String mEvent;
	private ProgressDialog dialog;
	private Server mServer;
	private String mServerInfo;
	private String mServerStatus;

	/**
	 * ProgressDialogMsg may be null, which leaves the message empty and so shows no dialog.
	 * mEventStr must not be null. Both strings are lowercased with Locale.US, so event names match
	 * regardless of case.
	 */
	@SuppressLint("DefaultLocale") public AsyncTasks(Context context, String ProgressDialogMsg, String mEventStr, String mServerInfoStr) {
		mContext = context;
		if( ProgressDialogMsg != null ) {
			mProgressDialogMsg = ProgressDialogMsg.toLowerCase(Locale.US);
		}
		mEvent = mEventStr.toLowerCase(Locale.US);
		mServerInfo = mServerInfoStr;
	}
	
	@Override
	protected void onPreExecute() {
		
		// With an empty message, dialog stays null, which is why every dismiss is guarded by this
		// same test.
		if( !mProgressDialogMsg.equals("") ) {
			dialog = ProgressDialog.show(mContext, "", mProgressDialogMsg + ". " + mContext.getResources().getString(R.string.please_wait), true);
		}
		
	}
	
	@Override
	protected Void doInBackground(Void... unused) {
		
		if( mEvent.equals("refresh servers") ) {
			
			try {
				
				ServersController serversController = new ServersController(mContext);
		    	serversController.GetServers();
				
			} catch (Exception e) {
				
				CommonFunctions.NewLog("e", "GetServerStatus doInBackground refresh servers error " + e.toString());
				// After cancel(true), onPostExecute does not run, so the dialog is dismissed here
				// instead.
				cancel(true);
				if( !mProgressDialogMsg.equals("") ) {
					dialog.dismiss();
				}
			}
			
		} else if( mEvent.equals("add server") ) {
			
			try {
				
				ServersController serversController = new ServersController(mContext);
				serversController.AddServer(mServerInfo);
				
			} catch (Exception e) {
				
				CommonFunctions.NewLog("e", "GetServerStatus doInBackground refresh servers add server error " + e.toString());
				cancel(true);
				if( !mProgressDialogMsg.equals("") ) {
					dialog.dismiss();
				}
			}
			
		} else if( mEvent.equals("generate notification") ) {
			
			try {
			
				// mServerInfo must be a JSON object with server_id, server_status and
				// service_title. A missing key ends the job in the JSONException catch, and no
				// notification is posted.
				JSONObject jObject = new JSONObject(mServerInfo);
				
				CommonFunctions.NewLog("i", "GetServerStatus doInBackground mServerInfo: " + mServerInfo);
				String serverId = jObject.getString("server_id").trim().toString();
				mServerStatus = jObject.getString("server_status").trim().toString();
				String service = jObject.getString("service_title").trim().toString();
				
				ServersDataSource datasource = new ServersDataSource(mContext);
				datasource.open();
				
				mServer = datasource.getByServerId(serverId);
				
				// An id of 0 is taken to mean the server is not in the local store.
				if( mServer.getId() != 0 ) {
					
			    	mServer = datasource.getByServerId(serverId);
					
					String statusStr = " "  + mContext.getResources().getString(R.string.service_up);
					int logoInt = R.drawable.ic_server_status_green;
					
					// Status 0 means down, shown with the red icon; any other number means up,
					// shown with the green icon.
					if( Integer.parseInt(mServerStatus.trim().toString()) == 0 ) {
						
						statusStr = " " + mContext.getResources().getString(R.string.service_down);
						logoInt = R.drawable.ic_server_status_red;
						
					}
					
					String notificationMessage = service + statusStr;
					int notificationId = service.hashCode();
					CommonFunctions.NewLog("i", "ServerListFragment notifyDataSetChanged bundleExtras AsyncTask Server ID: " + serverId);
					// Distinct notification id per server, service and status
					int intMessage = notificationId + (int) mServer.getServerId();
					intMessage = intMessage + Integer.parseInt(mServerStatus);
					
					NotificationCompatHelper notification = new NotificationCompatHelper(mContext, service + statusStr, mServer.getTitle() + " " + notificationMessage, mServer.getTitle() + " " + service + statusStr, intMessage, logoInt);
			    	notification.createNotification();
					
				} else {
					
					try {

						// Runs synchronously inside this background call, with no dialog, and
						// waits at most 10 seconds. It runs on the pool: the serial executor is busy with this task.
						new AsyncTasks(mContext, null, "refresh servers", "").executeOnExecutor(THREAD_POOL_EXECUTOR).get(10000, TimeUnit.MILLISECONDS);
						
					} catch (InterruptedException e) {
						
						CommonFunctions.NewLog("e", "asynctask InterruptedException error: " + e.toString());
					} catch (ExecutionException e) {
						
						CommonFunctions.NewLog("e", "asynctask ExecutionException error: " + e.toString());
					} catch (TimeoutException e) {
						
						CommonFunctions.NewLog("e", "asynctask TimeoutException error: " + e.toString());  
					}
					
				}
				datasource.close();
				
			} catch (JSONException e) {
				
				CommonFunctions.NewLog("e", "asynctask generate notification error: " + e.toString());
			}
			
		}
		
        return null;
		
	}

	@Override
	protected void onPostExecute(Void unused) {
		
		try {
			
			if( !mProgressDialogMsg.equals("") ) {
				dialog.dismiss();
			}
			
			// Only the add event navigates; the other events end after the dialog closes.
			if( mEvent.equals("add server") ) {
				
				Intent i = new Intent(mContext, ServerListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(i);
				
			}
			
			if( !mProgressDialogMsg.equals("") ) {
				dialog.dismiss();
			}
			
			
		} catch (Exception e) {
			
			CommonFunctions.NewLog("e", "AsyncTask onPostExecute error: " + e.toString());
			cancel(true);
			if( !mProgressDialogMsg.equals("") ) {
				dialog.dismiss();
			}
			
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
		try {
			
			cancel(true);
			if( !mProgressDialogMsg.equals("") ) {
				dialog.dismiss();
			}
			dialog.dismiss();
			
		} catch (Exception e) {
			
			CommonFunctions.NewLog("e", "AsyncTasks onCancel error " + e.toString());
			cancel(true);
			if( !mProgressDialogMsg.equals("") ) {
				dialog.dismiss();
			}
		}
		
	}
	
}
