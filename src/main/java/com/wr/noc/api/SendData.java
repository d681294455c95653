/*
 * Sends one form-encoded POST to the server URL held in preferences and returns the response text.
 * The caller's parameters are extended with the controller, function, client type, GCM
 * registration id and version. The PHP session id shared in Global.PHPSESSID is sent as a cookie
 * when set; a "login" call clears it first and stores the new one from the response. Failures come
 * back as the exception text, not as null.
 */
package com.wr.noc.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.wr.noc.classes.Global;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.common.CommonUtilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SendData {
	public static String SendDataToServer(String controlerName, String functionName, String parametersData, Context context) {
		String body = null;
		// parametersData goes first and must already be URL-encoded; the values appended here are
		// not encoded, so "a=1" becomes "a=1&controller=...&ver=...".
		String parameters = parametersData + "&controller=" + controlerName + "&function=" + functionName
				+ "&json=&client_type=android_client" + "&client_id=" + GCMRegistrar.getRegistrationId(context)
				+ "&ver=" + CommonUtilities.VER;

		CommonFunctions.NewLog("i", "SendData SendDataToServer controller: " + controlerName + " function: " + functionName);
		String response = "";
		URL url;
		try {
			url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "https://noc.example/ajax.php"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// Login starts without a cookie so the server issues a new session.
			if("login".equals(functionName)){
				Global.PHPSESSID = "";
			}
			if(Global.PHPSESSID.length() == 0){
				CommonFunctions.NewLog("e", "PHPSESSID is null");
			} else {
				connection.setRequestProperty("Cookie", "PHPSESSID=" + Global.PHPSESSID);
			}
			connection.setRequestMethod("POST");
			// Only the connect wait is limited, to 60 seconds; reading has no timeout set.
			connection.setConnectTimeout(60 * 1000);

			OutputStreamWriter writer = new OutputStreamWriter(
					connection.getOutputStream());

			writer.write(parameters);
			writer.flush();
			writer.close();
			InputStream responseStream = connection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					responseStream);
			BufferedReader br = new BufferedReader(inputStreamReader);
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				CommonFunctions.NewLog("i", "SendDataToServer - while line: " + line);
				CommonFunctions.NewLog("i", "SendDataToServer - while line in reverse: " + new StringBuffer(line).reverse());
				// Each line gets a "\n", so the body always ends with a newline when any line was
				// read.
				sb.append(line + "\n");
			}
			body = sb.toString();
			// After login, keep the session id from the returned cookies
			if("login".equals(functionName.trim())){
				List<String> cookies = connection.getHeaderFields().get("set-cookie");

			    // Keeps the text between the prefix and the first ";", e.g. "PHPSESSID=abc123;
			    // path=/" gives "abc123"; with several such cookies the last one wins.
			    for(int i = 0; cookies != null && i < cookies.size(); i++){
			    	if(!cookies.get(i).startsWith("PHPSESSID=")) continue;
			    	Global.PHPSESSID = cookies.get(i).replaceAll("PHPSESSID=", "");
			    	Global.PHPSESSID = Global.PHPSESSID.replaceAll("; path=/", "");
			    	Global.PHPSESSID = Global.PHPSESSID.split(";")[0];
			    }
			    
			}
			
			inputStreamReader.close();

			br.close();
			response = body;

		} catch (Exception e) {
			CommonFunctions.NewLog("e", "SendData ToServer error " + e);
			// Callers get the exception text in place of a body.
			response = e.toString();
		}
		
		return response;
	}
}
