/*
 * Fetches server lists, per-server details and custom-check replies from the remote API through
 * SendData.SendDataToServer, and either stores the parsed JSON through local data sources or hands
 * the raw reply back to the caller. GetServers and GetServersServices both write one server row
 * per entry through ServersDataSource. GetServerDetailsList builds a single ServerDetails object,
 * using ExtractSummary for each service's summary, and replaces the server-details table with it.
 * The context, the JSON scratch objects and the data sources are static fields, so every instance
 * shares them. When CommonUtilities.DEBUG is set, raw replies are also written to private app
 * files.
 */
package com.wr.noc.controllers;

import android.content.Context;

import com.wr.noc.api.SendData;
import com.wr.noc.classes.ConnectionTime;
import com.wr.noc.classes.CustomServices;
import com.wr.noc.classes.Global;
import com.wr.noc.classes.Globals;
import com.wr.noc.classes.RequestTime;
import com.wr.noc.classes.ServerDetails;
import com.wr.noc.classes.Services;
import com.wr.noc.classes.Summary;
import com.wr.noc.common.CommonFunctions;
import com.wr.noc.common.CommonUtilities;
import com.wr.noc.models.ServerDetailsDataSource;
import com.wr.noc.models.ServersDataSource;
import com.wr.noc.models.ServersSummaryDataSource;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersController {
    
    /**
     * Each data source field gets a fresh instance before every open/close cycle, so no open
     * handle is carried from one call to the next.
     */
    private static ServersDataSource serversDataSource;
    private static ServersSummaryDataSource serversSummaryDataSource;
    /**
     * Shared scratch JSON holders; jObject is reassigned several times while one reply is parsed,
     * so what it points at depends on the last assignment above the line that reads it.
     */
    private static JSONArray jArray;
    private static JSONObject jObject;
    private static ServerDetailsDataSource serverDetailsDataSource;
    private static Context mContext = null;
    
    /**
     * mContext is static, so this assignment replaces the context for every ServersController
     * instance, not only the one being built.
     */
    public ServersController(Context mContext){
        this.mContext = mContext;
    }
    
    /**
     * Requests the user's servers and writes one row per server entry; any network, JSON or number
     * error ends the whole run and is only logged, so entries parsed before the failure stay
     * stored and later ones are not written.
     */
    public void GetServers(){
        String jsonResult = "[]";
        try {
            jsonResult = SendData.SendDataToServer("user", "get_servers", "x=1", mContext);
            CommonFunctions.NewLog("i", "ServersController GetServers reply: "+jsonResult);
            // With DEBUG (LOGLEVEL above 0) the raw reply overwrites a private file named
            // get_servers; a write failure is logged and parsing still goes on.
            if (CommonUtilities.DEBUG) {
                String FILENAME = "get_servers";
                try {
                    FileOutputStream fos = mContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    byte[] bytes = jsonResult.getBytes();
                    fos.write(bytes);
                    fos.close();
                } catch (Exception e) {
                    CommonFunctions.NewLog("e", "ServersController GetServers reply error: "+e.toString());
                }
            }
            // The reply must be a JSON array; each element is an object holding a result string
            // and a servers member that is itself a JSON object keyed by server id.
            JSONArray jArrayUser = new JSONArray(jsonResult);

            CommonFunctions.NewLog("i", "ServersController GetServers replyJArray length: "+jsonResult.length());
            
            for (int i = 0; i < jArrayUser.length(); i++) {
            	CommonFunctions.NewLog("i", "ServersController GetServers for: "+jArrayUser.get(i).toString());
                
                // Each element is re-parsed from its string form; its result and servers strings
                // are copied into Global for other code to read.
                jObject = new JSONObject(jArrayUser.get(i).toString());
                Global.responceResult = jObject.getString("result").trim().toString();
                
                CommonFunctions.NewLog("i", "ServersController GetServers result: "+Global.responceResult);
                
                Global.responceResultServer = jObject.getString("servers").trim().toString();
                
                // jObject now holds the servers map, for example {"12":{"title":...}}, whose keys
                // become the numeric server ids.
                jObject = new JSONObject(jObject.getString("servers").trim().toString());
				Iterator<?> keys = jObject.keys();
				while (keys.hasNext()) {
					String currentDynamicKey = (String) keys.next();
					JSONObject currentDynamicValue = jObject.getJSONObject(currentDynamicKey);
					String serverTitle = currentDynamicValue.getString("title").trim().toString();
					String serverURL = currentDynamicValue.getString("url").trim().toString(); 
					String serverIP = currentDynamicValue.getString("ip").trim().toString();
					// Numeric fields arrive as strings and are parsed here; a non-numeric value
					// throws NumberFormatException, which the outer catch turns into a logged stop
					// of the whole loop.
					int serverEnabled = Integer.parseInt(currentDynamicValue.getString("enabled").trim().toString());
					String serverServices = currentDynamicValue.getString("services").trim().toString();
					double serverFetchInterval = Double.parseDouble(currentDynamicValue.getString("fetch_interval").trim().toString());
					int waitingForData = Integer.parseInt(currentDynamicValue.getString("waiting_for_data").trim().toString());
					
					//Add the data to DB
					serversDataSource = new ServersDataSource(mContext);
					// A new data source is opened and closed around every single insert rather
					// than once for the loop.
					serversDataSource.open();
					// The dynamic key is parsed as the server id, so key "12" becomes 12; a key
					// that is not a number aborts the remaining entries.
					serversDataSource.createServer(
							Integer.parseInt(currentDynamicKey.trim().toString()), 
							serverTitle, 
							serverURL, 
							serverIP, 
							serverEnabled, 
							serverServices, 
							serverFetchInterval, 
							waitingForData);					
					serversDataSource.close();					
				}
            }
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "ServersController GetServers error: "+e.toString());
        }
    }
    
    /**
     * Sends id=<mId> to the delete task and returns the raw reply unparsed; nothing is caught
     * here, so any runtime exception from SendDataToServer reaches the caller.
     */
    public String DeleteServer(long mId){
        String jsonResult = "[]";
        String mData = "id="+mId;
        jsonResult = SendData.SendDataToServer("server", "delete", mData, mContext);
        return jsonResult;
    }
    
    /**
     * mServerInfo is passed through as the request data, so the caller must build the encoded
     * key=value pairs; the reply is returned as-is.
     */
    public String AddServer(String mServerInfo){
        String jsonResult = "[]";
        jsonResult = SendData.SendDataToServer("server", "add_edit_server", mServerInfo, mContext);
        return jsonResult;
    }
    /**
     * Same pass-through as AddServer, aimed at the update_custom_check task.
     */
    public String AddEditCustomNotification(String mServerInfo){
        String jsonResult = "[]";
        jsonResult = SendData.SendDataToServer("server", "update_custom_check", mServerInfo, mContext);
        return jsonResult;
    }
    /**
     * serverId is passed straight through as the request data string. On a positive result the
     * stored details table is emptied, one ServerDetails record is parsed from the reply, and it
     * is inserted at the end.
     */
    public void GetServerDetailsList(String serverId){
    	String jsonResult = "[]";
        try {
        	jsonResult = SendData.SendDataToServer("server", "get_calculated_server", serverId, mContext);
            if (CommonUtilities.DEBUG) {
                String FILENAME = "get_calculated_server";
                try {
                    FileOutputStream fos = mContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    byte[] bytes = jsonResult.getBytes();
                    fos.write(bytes);
                    fos.close();
                } catch (Exception e) {
                    CommonFunctions.NewLog("e", "ServersController get_calculated_server reply error: "+e.toString());
                }
            }
            jObject = new JSONObject(jsonResult);
            // result is read as a string and parsed; a value of 0 or less leaves the stored table
            // untouched.
            int result = Integer.parseInt(jObject.getString("result"));
            
            if(result > 0){

                // The table is cleared before parsing, so if a required field later fails, the
                // outer catch leaves the table empty rather than still holding the previous
                // record.
                serverDetailsDataSource = new ServerDetailsDataSource(mContext);
                serverDetailsDataSource.open();
                serverDetailsDataSource.emptyServerDetailsTable();
                serverDetailsDataSource.close();
                
                ServerDetails serverDetails = new ServerDetails();
                serverDetails.services = new ArrayList<Services>();
                serverDetails.customServices = new ArrayList<CustomServices>();
                
            	// data is itself a JSON string holding the server's fields, so it is parsed again
            	// into jObject.
            	String data = jObject.getString("data");
            	jObject = new JSONObject(data);
		        
		        serverDetails.serverId = Long.parseLong(jObject.getString("id"));
		        serverDetails.serverTitle = jObject.getString("title");
		        serverDetails.serverUrl = jObject.getString("url");
		        serverDetails.serverIp = jObject.getString("ip");
		        serverDetails.enabled = Integer.parseInt(jObject.getString("enabled"));
		        // Optional maps are checked with has(); a missing services, custom_services or
		        // disabled_services key just leaves the matching list empty. A services value that
		        // is not a JSON object, though, reaches the outer catch and drops the whole
		        // record.
		        if(jObject.has("services")){
				    JSONObject servicesJObject = new JSONObject(jObject.getString("services"));
				    Iterator<?> keys = servicesJObject.keys();
					while (keys.hasNext()) {
						// The try sits inside the loop and keys.next() runs before anything that
						// can throw, so a malformed service is logged and skipped, the iterator
						// still advances and the other services are still read.
						try {
							Services services = new Services();
					    	String currentDynamicKey = (String) keys.next();
							String service = servicesJObject.getString(currentDynamicKey);
							JSONObject serviceJObject = new JSONObject(service); 
					    	
					        services.serviceType = serviceJObject.getString("id");
					        services.serviceTitle = serviceJObject.getString("title");
					        // Services from this map are marked 1; entries from disabled_services
					        // below get 0, and both kinds go into the same services list.
					        services.enabled = 1;
					        services.summary = ExtractSummary(serviceJObject.getString("summary"));
					        
					        serverDetails.services.add(services);
					    } catch (Exception e) {
		            		CommonFunctions.NewLog("e", "servicesJObject Services while error: "+e.toString());
		                }
			        }
		        }
				// These counts are required: a missing key or a non-numeric value throws, and
				// through the outer catch the record is never stored.
				serverDetails.fetchInterval = Double.parseDouble(jObject.getString("fetch_interval"));
				serverDetails.totalServices = Integer.parseInt(jObject.getString("services_total"));
				serverDetails.downServices = Integer.parseInt(jObject.getString("services_down"));
				serverDetails.wasDownServices = Integer.parseInt(jObject.getString("services_was_down"));

				if(jObject.has("custom_services")){
					
					// This extra try means a custom_services value that is not a JSON object is
					// logged and skipped, and the rest of the record is still built.
					try {

		            	JSONObject customServicesJObject = new JSONObject(jObject.getString("custom_services"));
					    Iterator<?> keys = customServicesJObject.keys();
					    while (keys.hasNext()) {
							
					    	try {
								CustomServices customServices = new CustomServices();
						    	String currentDynamicKey = (String) keys.next();
								String customService = customServicesJObject.getString(currentDynamicKey);
								JSONObject customServiceJObject = new JSONObject(customService);
						    	
								customServices.customServiceId = Long.parseLong(customServiceJObject.getString("id"));
								customServices.customServiceTitle = customServiceJObject.getString("title");
								customServices.enabled = Integer.parseInt(customServiceJObject.getString("enabled"));
								customServices.connectionAlert = Integer.parseInt(customServiceJObject.getString("connection_alert"));
								// prot, port and analysis must be integer strings; one bad value
								// drops only this custom service.
								customServices.protocol = Integer.parseInt(customServiceJObject.getString("prot"));
								customServices.port = Integer.parseInt(customServiceJObject.getString("port"));
								customServices.analysis = Integer.parseInt(customServiceJObject.getString("analysis"));
								customServices.sendData = customServiceJObject.getString("send_data");
								customServices.regularExpression = customServiceJObject.getString("regex");
								customServices.analysisAlertTitle = customServiceJObject.getString("analysis_alert_title");
								customServices.analysisAlertBody = customServiceJObject.getString("analysis_alert_body");
								customServices.analysisAlertBodyFalse = customServiceJObject.getString("analysis_alert_body_false");
								
								customServices.summary = ExtractSummary(customServiceJObject.getString("summary"));
								
								serverDetails.customServices.add(customServices);
					    	} catch (Exception e2) {
			            		CommonFunctions.NewLog("e", "customServicesJObject Custom Services while error: "+e2.toString());
			                }
					    }
		            } catch (Exception e1) {
	            		CommonFunctions.NewLog("e", "customServicesJObject Custom Services error: "+e1.toString());
	                }
		        }
		        
		        
		        if(jObject.has("disabled_services")){
		            JSONObject disabledServicesJObject = new JSONObject(jObject.getString("disabled_services"));
				    Iterator<?> keys = disabledServicesJObject.keys();
					while (keys.hasNext()) {
						try {

							Services services = new Services();
					    	String currentDynamicKey = (String) keys.next();
					    	
							String disabledService = disabledServicesJObject.getString(currentDynamicKey);
							JSONObject disabledServiceJObject = new JSONObject(disabledService);
					    	
					    	// Disabled entries use their map key as the service type instead of an
					    	// id field, and are given no summary.
					    	services.serviceType = currentDynamicKey;
					        services.serviceTitle = disabledServiceJObject.getString("title");
					        services.enabled = 0;
					        
					        serverDetails.services.add(services);
					    } catch (Exception e) {
		            		CommonFunctions.NewLog("e", "disabledServicesJObject Disabled Services while error: "+e.toString());
		                }
			        }
		        }
		        // downtime is kept as a string, while uptime and the three response times are
		        // parsed to doubles and are required.
		        serverDetails.upTime = Double.parseDouble(jObject.getString("uptime"));
		        serverDetails.downTime = jObject.getString("downtime");
		        serverDetails.responseTimeAverage = Double.parseDouble(jObject.getString("response_time_average"));
		        serverDetails.responseTimeMax = Double.parseDouble(jObject.getString("response_time_max"));
		        serverDetails.responseTimeMin = Double.parseDouble(jObject.getString("response_time_min"));
		        serverDetails.maxCustomServices = Integer.parseInt(jObject.getString("max_custom_services"));

				// The record is written only after every required field has parsed, using a fresh
				// data source instance.
				serverDetailsDataSource = new ServerDetailsDataSource(mContext);
                serverDetailsDataSource.open();
                serverDetailsDataSource.createServerDetails(serverDetails);                
                serverDetailsDataSource.close();
            }
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "ServersController GetServerDetailsList error: "+e.toString());
        }
    }
    /**
     * Turns a summary JSON string into a Summary. A JSONException is logged and the partly filled
     * object is returned, so a JSON error never yields null; a NumberFormatException is not caught
     * here and reaches the caller's per-service catch.
     */
    public Summary ExtractSummary(String serverSummary) {
    	Summary summaryObject = new Summary();
	    try {
	        JSONObject summaryJObject = new JSONObject(serverSummary);
	        ConnectionTime connectionTime = new ConnectionTime();
	        RequestTime requestTime = new RequestTime();

	        // connection_time and request_time are required nested objects; if either is missing
	        // or malformed, the method returns before any Summary field is set.
	        JSONObject connectionTimeJObject = new JSONObject(summaryJObject.getString("connection_time"));
	        JSONObject requestTimeJObject = new JSONObject(summaryJObject.getString("request_time"));
	        
	        // Connection times stay strings while request max and min are parsed to doubles; avg
	        // stays a string in both.
	        connectionTime.max = connectionTimeJObject.getString("max");
	        connectionTime.min = connectionTimeJObject.getString("min");
	        connectionTime.avg = connectionTimeJObject.getString("avg");
	        
	        requestTime.max = Double.parseDouble(requestTimeJObject.getString("max"));
	        requestTime.min = Double.parseDouble(requestTimeJObject.getString("min"));
	        requestTime.avg = requestTimeJObject.getString("avg");
	                    	
	        // upTime, downTime and status_ts are read only when present, status is required; the
	        // two time objects are attached after status, so a missing status leaves them unset.
	        if(summaryJObject.has("upTime"))summaryObject.upTime = Double.parseDouble(summaryJObject.getString("upTime").trim());
	        if(summaryJObject.has("downTime"))summaryObject.downTime = summaryJObject.getString("downTime").trim();
	        summaryObject.status = Integer.parseInt(summaryJObject.getString("status").trim());
	        if(summaryJObject.has("status_ts"))summaryObject.statusTs = Integer.parseInt(summaryJObject.getString("status_ts").trim());
	        summaryObject.connectionTime = connectionTime;
	        summaryObject.requestTime = requestTime;
	   
	    	
	    } catch (JSONException e) {
    		CommonFunctions.NewLog("e", "ServersController ExtractServerSummary error: "+e.toString());
	    }  

	    return summaryObject;
    }
    
    
    /**
     * Expects an array of flat objects read with typed getters. Any failure stops the remaining
     * entries and gives false.
     */
    public boolean GetServersServices(){
        String jsonResult = "[]";
        try {
            jsonResult = SendData.SendDataToServer("user", "get_server_services", "x=1", mContext);
            // In DEBUG the reply is saved under a name ending in the yyyy-MMM-d date, so there is
            // one file per day and each later call that day overwrites it.
            if (CommonUtilities.DEBUG) {
                String FILENAME = "get_server_services_";
                try {
                	
            		Calendar c = Calendar.getInstance(); 
            		SimpleDateFormat df = new SimpleDateFormat("yyyy-MMM-d");
            		String formattedDate = df.format(c.getTime());
            		
                    FILENAME += formattedDate;
                    FileOutputStream fos = mContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    byte[] bytes = jsonResult.getBytes();
                    fos.write(bytes);
                    fos.close();
                } catch (Exception e) {
                    CommonFunctions.NewLog("e", "ServersController GetServersSummary reply error: "+e.toString());
                }
            }
            jArray = new JSONArray(jsonResult);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                
                int serverId = jsonObject.getInt("id");
                String serverTitle = jsonObject.getString("title");
                String serverURL = jsonObject.getString("url");
                String serverIP = jsonObject.getString("ip");
                int serverEnabled = jsonObject.getInt("enabled");
                double serverFetchInterval = jsonObject.getDouble("fetch_interval");
                String serverServices = jsonObject.getString("services");

                // waiting_for_data is a JSON boolean in this reply and is stored as 1 or 0, the
                // same integer form GetServers passes to createServer.
                int waitingForData = 0;
                
                if(jsonObject.getBoolean("waiting_for_data")){
                	waitingForData = 1;
                }
                
                //Add the data to DB
                serversDataSource = new ServersDataSource(mContext);
                serversDataSource.open();
                serversDataSource.createServer(serverId, serverTitle, serverURL, serverIP, serverEnabled, serverServices, serverFetchInterval, waitingForData);
                serversDataSource.close();
            }
            // true is returned only after every entry has been written.
            return true;
        }
        catch (Exception e) {
            CommonFunctions.NewLog("e", "ServersController GetServersServices error: "+e.toString());
            
            // In DEBUG the exception text goes to one fixed file name, overwriting any earlier
            // error; a failure while writing it is silently ignored.
            if (CommonUtilities.DEBUG) {
                String FILENAME = "get_server_services_error";
                try {
                    FileOutputStream fos = mContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                    byte[] bytes = e.toString().getBytes();
                    fos.write(bytes);
                    fos.close();
                } catch (Exception e1) {}
            }
            return false;
        }
    }


    /**
     * Generic server-task call: mData is appended after x=1&, so it must already be encoded
     * key=value pairs. The reply is kept only for the two task names below; for any other task it
     * is dropped after the optional debug dump.
     */
    public void Get(String mTask, String mData){
        String jsonResult = "[]";
        CommonFunctions.NewLog("i", "ServersController "+mTask);
        jsonResult = SendData.SendDataToServer("server", mTask, "x=1&"+mData, mContext);
        if (CommonUtilities.DEBUG) {
            try {
            	
        		Calendar c = Calendar.getInstance(); 
        		SimpleDateFormat df = new SimpleDateFormat("yyyy-MMM-d");
        		String formattedDate = df.format(c.getTime());
            	
                // The debug file is named after the task plus the date, so different tasks do not
                // overwrite each other's dumps.
                String FILENAME = mTask+"_"+formattedDate;
            	
                FileOutputStream fos = mContext.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
                byte[] bytes = jsonResult.getBytes();
                fos.write(bytes);
                fos.close();
            } catch (Exception e) {
                CommonFunctions.NewLog("e", "ServersController "+mTask+" reply error: "+e.toString());
            }
        }
        
        if("get_custom_protocol_details".equals(mTask)){
            Globals g = Globals.getInstance();
            CommonFunctions.NewLog("i", "ServersController CustomProtocolmData - reply: CustomProtocol"+mData+" - "+jsonResult);
            // The key is CustomProtocol followed by the raw mData, so mData id=3 gives key
            // CustomProtocolid=3; readers must rebuild exactly the same string.
            g.setData("CustomProtocol"+mData, jsonResult);
            
        }else if("test_custom_check".equals(mTask)){
            Globals g = Globals.getInstance();
            CommonFunctions.NewLog("i", "ServersController CustomProtocolmData - reply: CustomProtocol"+mData+" - "+jsonResult);
            // All test_custom_check replies share one fixed key, so each test replaces the
            // previous result.
            g.setData("CustomProtocoltest", jsonResult);
        }

    }

}
