/*
 * Tells the server about this device's GCM registration id by sending one UDP datagram holding a
 * JSON array of the session id (or "NOT_LOGGED"), "android_client" and the id. register retries up
 * to MAX_ATTEMPTS with doubling delays and sets GCMRegistrar's registered-on-server flag on
 * success; unregister tries once, adding "unregister" as a fourth element, and clears the flag. No
 * reply is read, so success means only that the packet was sent.
 */
package com.wr.noc.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.R;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.common.CommonUtilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;

public class ServerUtilities {

	
	/**
	 * Maximum number of retries to register on the server.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/**
	 * Initial delay before first retry, without jitter.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * Supplies up to one second of jitter for the first retry delay.
	 */
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, final String regId) {
		String serverIp = PreferenceManager.getDefaultSharedPreferences(context).getString("server_ip", "203.0.113.10");
		String[] params = { Global.PHPSESSID.length() == 0 ? "NOT_LOGGED" : Global.PHPSESSID, "android_client", regId};

		// The delay starts between 2000 and 2999 ms and doubles after each failure, e.g. 2500,
		// 5000, 10000, 20000; at most four sleeps happen across five attempts.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				CommonUtilities.displayMessage(context, context.getString(
						R.string.server_registering,
						i, MAX_ATTEMPTS));
				
				post(serverIp, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				String message = context.getString(R.string.server_registered);
				CommonUtilities.displayMessage(context, message);
				return true;
			} catch (IOException e) {
				// The last failure ends the loop without sleeping.
				if (i == MAX_ATTEMPTS) {
					CommonFunctions.NewLog("i", "ServerUtilities register MAX_ATTEMPTS");
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag and gives up without showing the error message.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff = backoff * 2;
			}
		}
		String message = context.getString(R.string.server_register_error,
		MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message);
		return false;
	}

	/**
	 * Tells the server to forget this device, the way register announces it.
	 */
	public static void unregister(final Context context, final String regId) {
		String serverIp = PreferenceManager.getDefaultSharedPreferences(context).getString("server_ip", "203.0.113.10");
		// Same layout as register plus a trailing "unregister" marker.
		String[] params = { Global.PHPSESSID.length() == 0 ? "NOT_LOGGED" : Global.PHPSESSID, "android_client", regId, "unregister"};
		try {
			post(serverIp, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			CommonFunctions.NewLog("e", "ServerUtilities unregister error: " + e.toString());
		}
	}

	// Sends the parameters as a JSON array in a single UDP packet
	private static void post(String endpoint, String[] params) throws IOException {
		JSONArray mJSONArray;
		InetAddress serverendpoint = null;
		try {
			// A failed lookup is only logged and leaves serverendpoint null.
			serverendpoint = InetAddress.getByName(endpoint);
		} catch (Exception e) {
			CommonFunctions.NewLog("e", "ServerUtilities post getByName error: " + e.toString());
		}
		DatagramSocket socket = new DatagramSocket();
		mJSONArray = new JSONArray(Arrays.asList(params));
		try 
		{ 
		    // Encodes the JSON text with the platform default charset.
		    byte[] buf = mJSONArray.toString().getBytes(); 
		    DatagramPacket packet = new DatagramPacket(buf, buf.length, serverendpoint, 1030); 
		    socket.send(packet); 
		} 
		catch(Exception e) 
		{
			CommonFunctions.NewLog("e", "ServerUtilities UDP post error: " + e.toString());
			// Wraps every send failure as IOException so register's catch retries it.
			throw new IOException(e);
		}
		finally
		{
			CommonFunctions.NewLog("i", "ServerUtilities post finally");
			if(socket != null)
			{
				CommonFunctions.NewLog("i", "ServerUtilities post finally socket != null");
				// The socket is closed whether or not the send succeeded.
				socket.close();
			}
		}
	}

}
