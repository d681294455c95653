/*
 * Turns a server's services JSON into per-service state. setServices sorts each service into down,
 * waiting, up or disabled groups of parallel lists. For a service with a summary, setSummary
 * records request times, status codes, timestamps and CPU and RAM readings in maps keyed by
 * service id or by server and service. Each summary status is also folded into shared colour flags
 * that pick the server status icon. mergeServices then concatenates the four groups into the
 * combined lists read by the index-based getters, so it must run after setServices and before
 * those getters. Parsing errors are logged, not thrown.
 */
package com.wr.noc.classes;

import com.wr.noc.R;
import com.wr.noc.common.CommonFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	
	private long id;
	private long server_id;
	private String title;
	private String url;
	private String ip;
	private int enabled;
	
	private String services;
	private double fetch_interval;
	/**
	 * Combined lists, empty until mergeServices appends each group's lists in the same order, so
	 * their entries line up by index as far as the group lists do.
	 */
	public List<String> serviceID = new ArrayList<String>();
	private List<String> serviceType = new ArrayList<String>();
	private List<String> serviceTSLastChange = new ArrayList<String>();
	private List<Boolean> summaryAvailable = new ArrayList<Boolean>();
	/**
	 * Keyed by serverID, a hyphen and the service id; for example, server 12 and service "7" give
	 * "12-7". Holds the parsed is_custom value. mCPU, mRam and requestTime use the same key, while
	 * serviceEnabled, serviceStatus and newSummary use the service id alone.
	 */
	public Map<String,Integer> isCustom = new HashMap<String,Integer>(); 
	public Map<String,CPU> mCPU = new HashMap<String,CPU>();
	public Map<String,Ram> mRam = new HashMap<String,Ram>();
	
	/**
	 * Down group, for enabled "1" and status "0". For each service, setServices appends an id, a
	 * title and a summary flag, plus a "0" timestamp placeholder when there is no summary.
	 */
	public List<String> downServiceID = new ArrayList<String>();
	private List<String> downServiceType = new ArrayList<String>();
	private List<String> downServiceTSLastChange = new ArrayList<String>();
	private List<Boolean> downSummaryAvailable = new ArrayList<Boolean>();
	
	/**
	 * Up group, for enabled "1" and status "1"; filled the same way as the down group.
	 */
	public List<String> upServiceID = new ArrayList<String>();
	private List<String> upServiceType = new ArrayList<String>();
	private List<String> upServiceTSLastChange = new ArrayList<String>();
	private List<Boolean> upSummaryAvailable = new ArrayList<Boolean>();
	
	/**
	 * Disabled group, for enabled "0" whatever the status value is.
	 */
	public List<String> disabledServiceID = new ArrayList<String>();
	private List<String> disabledServiceType = new ArrayList<String>();
	private List<String> disabledServiceTSLastChange = new ArrayList<String>();
	private List<Boolean> disabledSummaryAvailable = new ArrayList<Boolean>();
	
	/**
	 * Waiting group, for enabled "1" and status "-1".
	 */
	public List<String> waitingServiceID = new ArrayList<String>();
	private List<String> waitingServiceType = new ArrayList<String>();
	private List<String> waitingServiceTSLastChange = new ArrayList<String>();
	private List<Boolean> waitingSummaryAvailable = new ArrayList<Boolean>();
	
	/**
	 * One NewSummary per service id, holding upTime and downTime from its summary; a later service
	 * with the same id replaces the entry.
	 */
	public Map<String,NewSummary> newSummary = new HashMap<String,NewSummary>(); 
	// Statuses
	public Map<String,Integer> serviceEnabled = new HashMap<String,Integer>(); 
	/**
	 * Maps a service id to the integer status read from its summary's status key; getServiceStatus
	 * looks it up through a combined index.
	 */
	public Map<String,Integer> serviceStatus = new HashMap<String,Integer>();
	public Map<String,ResourceData> resourceData = new HashMap<String,ResourceData>();
	public Map<String,RequestTime> requestTime = new HashMap<String,RequestTime>();
	private int waiting_for_data;
	
	// Server Statuses
	public Boolean serverStatusGreen = true;
	/**
	 * Shared across all setSummary calls: any status above 0 sets yellow, and any other status
	 * clears green. Neither flag is ever reset in this class, so one such service affects the icon
	 * chosen after every later summary.
	 */
	public Boolean serverStatusYellow = false;
	/**
	 * Drawable resource id of the server status icon; it stays red unless setSummary picks green
	 * or yellow.
	 */
	public int serverStatus = R.drawable.ic_server_status_red;
	
	/**
	 * getGeneralServiceStatus returns this list itself, so changes a caller makes show up here.
	 */
	private List<Boolean> generalServiceStatus = new ArrayList<Boolean>();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getServerId() {
		return server_id;
	}
	public void setServerId(long server_id) {
		this.server_id = server_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getEnabled() {
		return enabled;
	}
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
	public void setWaitingForData(int waiting_for_data) {
		this.waiting_for_data = waiting_for_data;
	}
	public int getWaitingForData() {
		return waiting_for_data;
	}
	public String getServices() {
		return services;
	}
	/**
	 * Stores the raw JSON, then walks its keys; each key maps to a service object whose enabled,
	 * status, id, title, summary and is_custom strings decide where it is filed. A service
	 * matching none of the four enabled/status cases is recorded only in isCustom. Calling this
	 * again appends to the existing lists rather than replacing them.
	 */
	public void setServices(String services, long serverID) {
		this.services = services;
		
		try {
			CommonFunctions.NewLog("i", "Server setServices this.services: " + this.services);
			
			// A malformed services string fails here, and the outer catch logs it, so this call
			// adds nothing.
			JSONObject servicesObject = new JSONObject(this.services);
			
			Iterator<?> keys = servicesObject.keys();
			while( keys.hasNext() ){
					
				// Per-service try: a missing key or a bad number in one service logs an error and
				// moves on to the next, but entries already appended for that service stay.
				try{
		            String currentDynamicKey = (String)keys.next();
		            JSONObject currentDynamicValue = servicesObject.getJSONObject(currentDynamicKey);
		            
		            // The branches are tested in order, so enabled "0" goes to the disabled group
		            // whatever its status. The code passed to setSummary (0 down, 1 up, -1
		            // disabled, 2 waiting) picks which timestamp list receives status_ts.
		            if(currentDynamicValue.getString("enabled").trim().toString().equals("1") && currentDynamicValue.getString("status").trim().toString().equals("0")){
		            	 this.downServiceID.add(currentDynamicValue.getString("id").trim().toString());
		            	 this.downServiceType.add(currentDynamicValue.getString("title").trim().toString());
		            	 this.serviceEnabled.put(currentDynamicValue.getString("id").trim().toString(), Integer.parseInt(currentDynamicValue.getString("enabled").trim().toString()));
		            	 
		            	// A summary of "0" means there is none: a "0" timestamp placeholder and
		            	// false are stored, and setSummary is not called.
		            	if(currentDynamicValue.getString("summary").trim().toString().equals("0")){
		            		this.downServiceTSLastChange.add("0");
		            		this.downSummaryAvailable.add(false);
		            		
		            	} else {
		            		// setSummary appends this service's status_ts, if the summary has one,
		            		// to downServiceTSLastChange.
		            		setSummary(currentDynamicValue.getString("summary").trim().toString(),currentDynamicValue.getString("id").trim().toString(), serverID, 0);
		                	this.downSummaryAvailable.add(true);
		            	}
		            } else if(currentDynamicValue.getString("enabled").trim().toString().equals("1") && currentDynamicValue.getString("status").trim().toString().equals("1")){
		            	this.upServiceID.add(currentDynamicValue.getString("id").trim().toString());
		            	this.upServiceType.add(currentDynamicValue.getString("title").trim().toString());
		            	this.serviceEnabled.put(currentDynamicValue.getString("id").trim().toString(), Integer.parseInt(currentDynamicValue.getString("enabled").trim().toString()));
		            	
		            	if(currentDynamicValue.getString("summary").trim().toString().equals("0")){
		            		this.upServiceTSLastChange.add("0");
		            		this.upSummaryAvailable.add(false);
		            		
		            	} else {
		                	setSummary(currentDynamicValue.getString("summary").trim().toString(),currentDynamicValue.getString("id").trim().toString(), serverID, 1);
		                	this.upSummaryAvailable.add(true);
		            	}
		            	
		            }  else if(currentDynamicValue.getString("enabled").trim().toString().equals("0")){
		            	this.disabledServiceID.add(currentDynamicValue.getString("id").trim().toString());
		            	this.disabledServiceType.add(currentDynamicValue.getString("title").trim().toString());
		            	this.serviceEnabled.put(currentDynamicValue.getString("id").trim().toString(), Integer.parseInt(currentDynamicValue.getString("enabled").trim().toString()));
		            	
		            	if(currentDynamicValue.getString("summary").trim().toString().equals("0")){
		            		this.disabledServiceTSLastChange.add("0");
		            		this.disabledSummaryAvailable.add(false);
		            		
		            	} else {
		                	setSummary(currentDynamicValue.getString("summary").trim().toString(),currentDynamicValue.getString("id").trim().toString(), serverID, -1);
		                	this.disabledSummaryAvailable.add(true);
		            	}
		            	
		            } else if(currentDynamicValue.getString("enabled").trim().toString().equals("1") && currentDynamicValue.getString("status").trim().toString().equals("-1")){
		            	
		            	CommonFunctions.NewLog("i", "waiting_for_data_true");
		            	
		            	 this.waitingServiceID.add(currentDynamicValue.getString("id").trim().toString());
		            	 this.waitingServiceType.add(currentDynamicValue.getString("title").trim().toString());
		            	 this.serviceEnabled.put(currentDynamicValue.getString("id").trim().toString(), Integer.parseInt(currentDynamicValue.getString("enabled").trim().toString()));
		            	 
		            	if(currentDynamicValue.getString("summary").trim().toString().equals("0")){
		            		this.waitingServiceTSLastChange.add("0");
		            		this.waitingSummaryAvailable.add(false);
		            		
		            	} else {
		            		// 2 makes setSummary file status_ts into the waiting list.
		            		setSummary(currentDynamicValue.getString("summary").trim().toString(),currentDynamicValue.getString("id").trim().toString(), serverID, 2);
		                	this.waitingSummaryAvailable.add(true);
		            	}
		            }
			            
		            // Runs after the group branches, so a non-numeric is_custom still leaves the
		            // service in its group; this value is parsed without trimming.
		            this.isCustom.put(String.valueOf(serverID)+"-"+currentDynamicValue.getString("id").trim().toString(), Integer.parseInt(currentDynamicValue.getString("is_custom")));
				} catch(Exception e) {
					CommonFunctions.NewLog("e", "Server setServices while error: " + e.toString());
				}
			}
		} catch(Exception e){
			CommonFunctions.NewLog("e", "Server setServices error: " + e.toString());
		}
	}
	
	/**
	 * Parses one service's summary JSON and dispatches on each key: request_time, upTime,
	 * downTime, status, status_ts and resource_data. Other keys are ignored apart from storing the
	 * NewSummary. The serviceStatus argument is the group code from setServices, not the summary's
	 * own status value.
	 */
	private void setSummary(String summary, String serviceID, long serverID, int serviceStatus){
		JSONObject summaryObject = null;
		try {
			summaryObject = new JSONObject(summary);
		} catch (JSONException e1) {
			CommonFunctions.NewLog("e", "Server setSummary summaryObject error: " + e1.toString());
		}
		
		Iterator<?> keys = summaryObject.keys();
		// One NewSummary per call, filled across iterations and stored under serviceID after every
		// key, so the map entry exists even when later keys fail.
		NewSummary newSummary = new NewSummary();
		
		while (keys.hasNext()) {
			try {
				RequestTime requestTime = new RequestTime();
				String currentDynamicKey = (String) keys.next();
				CommonFunctions.NewLog("i", "Server setSummary while currentDynamicKey: " + currentDynamicKey);

				// request_time is a nested object. max and min are parsed to doubles while avg is
				// kept as trimmed text, so a non-numeric max or min drops the whole entry.
				if(currentDynamicKey.equals("request_time")){
					CommonFunctions.NewLog("i", "Server setSummary request_time newSummary.requestTime");
					
                	JSONObject currentDynamicValue = summaryObject.getJSONObject(currentDynamicKey);
					
					requestTime.max = Double.parseDouble(currentDynamicValue.getString("max").trim().toString());
					requestTime.min = Double.parseDouble(currentDynamicValue.getString("min").trim().toString());
					requestTime.avg = currentDynamicValue.getString("avg").trim().toString();
					
					// Keyed like isCustom, for example "12-7"; a later summary for the same pair
					// replaces it.
					this.requestTime.put(String.valueOf(serverID)+"-"+serviceID, requestTime);
					
				} else if (currentDynamicKey.equals("upTime")) {
					newSummary.upTime = summaryObject.getString("upTime").trim().toString();
					CommonFunctions.NewLog("i", "Server setSummary upTime newSummary.upTime: " + newSummary.upTime);

				} else if (currentDynamicKey.equals("downTime")) {
					newSummary.downTime = summaryObject.getString("downTime").trim().toString();
					CommonFunctions.NewLog("i", "Server setSummary downTime");

				} else if (currentDynamicKey.equals("status")) {
					 this.serviceStatus.put(serviceID, Integer.parseInt(summaryObject.getString("status").trim().toString()));
					
					// Any positive status turns yellow on, and zero or a negative status turns
					// green off. Example: statuses 1 and 0 across two services leave yellow true
					// and green false, giving the yellow icon. Only 0 leaves both flags off and
					// the icon red. Only 1 keeps green.
					if (Integer.parseInt(summaryObject.getString("status").trim().toString()) > 0){
						CommonFunctions.NewLog("i", "Server setSummary while status > 0 ");
						this.serverStatusYellow = true;
					} else {
						CommonFunctions.NewLog("i", "Server setSummary while status > 0 else");
						this.serverStatusGreen = false;
					}
					CommonFunctions.NewLog("i", "Server setSummary while status: " + summaryObject.getString("status").trim().toString());

				}  else if (currentDynamicKey.equals("status_ts")) {
					CommonFunctions.NewLog("i", "Server setSummary while status_ts: " + summaryObject.getString("status_ts").trim().toString());
					
					// The group code from setServices picks the list; any other code drops the
					// timestamp.
					if (serviceStatus == 0){ 
						downServiceTSLastChange.add(summaryObject.getString("status_ts").trim().toString());
						
					} else if (serviceStatus == 1){
						upServiceTSLastChange.add(summaryObject.getString("status_ts").trim().toString());
						
					} else if (serviceStatus == -1){
						disabledServiceTSLastChange.add(summaryObject.getString("status_ts").trim().toString());
						
					} else if (serviceStatus == 2){
						waitingServiceTSLastChange.add(summaryObject.getString("status_ts").trim().toString());
						
					}
					
				} else if (currentDynamicKey.equals("resource_data")) {
					CommonFunctions.NewLog("i", "Server setSummary resource_data");

					String resourceData = summaryObject.getString(currentDynamicKey);
				
					// An empty resource_data string skips CPU and RAM parsing.
					if (!resourceData.isEmpty()){
						setResourceData(resourceData,  serverID, serviceID, serviceStatus);
					}
				}
				
				this.newSummary.put(serviceID, newSummary);
				
			} catch (Exception e) {
				CommonFunctions.NewLog("e", "Server setSummary while error: " + e.toString());
			}
		}
		// Green is checked first, so yellow shows only once some status was not positive; with
		// neither flag set, the previous icon stays.
		if (this.serverStatusGreen){
			CommonFunctions.NewLog("i", "Server setSummary while status > 0 else green");
			this.serverStatus = R.drawable.ic_server_status_green;
		} else if (this.serverStatusYellow){
			CommonFunctions.NewLog("i", "Server setSummary while status > 0 else yellow");
			this.serverStatus = R.drawable.ic_server_status_yellow;
		}
	}

	/**
	 * Expects resource_data to hold a cpuram value, which in turn holds cpu and ram values, each
	 * parsed again from its string form. Only JSONException is caught here; a
	 * NumberFormatException reaches setSummary's catch. CPU is stored before RAM, so a bad ram
	 * part leaves the CPU entry in place.
	 */
	private void setResourceData(String resourceData, long serverID, String serviceID, int serviceStatus){
		try {
			JSONObject resourceDataJObject = new JSONObject(resourceData);
			JSONObject cPURamJObject = new JSONObject(resourceDataJObject.getString("cpuram"));
			
			JSONObject cPUJObject = new JSONObject(cPURamJObject.getString("cpu"));
			CPU cPU = new CPU(); 
			// Keys "1", "2" and "3" fill the 1, 5 and 15 minute fields, and "percentage" fills the
			// live usage; for example, "2.15" becomes 2.15.
			cPU.cPULast1Min = Double.parseDouble(cPUJObject.getString("1"));
			cPU.cPULast5Min = Double.parseDouble(cPUJObject.getString("2"));
			cPU.cPULast15Min = Double.parseDouble(cPUJObject.getString("3"));
			cPU.LiveCPUPrecentageUsage = Double.parseDouble(cPUJObject.getString("percentage"));
			this.mCPU.put((String.valueOf(serverID)+ "-" + serviceID), cPU);
			
			JSONObject ramJObject = new JSONObject(cPURamJObject.getString("ram"));
			Ram ram = new Ram(); 
			ram.totalUsed = Double.parseDouble(ramJObject.getString("total_used"));
			this.mRam.put((String.valueOf(serverID)+ "-" + serviceID), ram);
			
		} catch (JSONException e) {
			CommonFunctions.NewLog("e", "Server setResourceData error: " + e.toString());
		}
	}
	
	/**
	 * Size of the combined list, which is zero until mergeServices runs.
	 */
	public int getServiceTypeSize(){
		return this.serviceType.size();
	}
	public int getUpServiceTypeSize(){
		return this.upServiceType.size();
	}
	public int getDisabledServiceTypeSize(){
		return this.disabledServiceType.size();
	}
	public int getServiceTSLastChangeSize(){
		return this.serviceTSLastChange.size();
	}
	public int getServiceStatusSize(){
		
		return this.serviceStatus.size();
	}
	
	public String getServiceType(int location){
		return this.serviceType.get(location);
	}
	
	/**
	 * Maps a combined index to its service id, then to that service's summary status. Returns null
	 * for a service without a status, and throws for an index past the end of serviceID.
	 */
	public Integer getServiceStatus(int location){
		return this.serviceStatus.get(this.serviceID.get(location));
	}
	
	public List<Boolean> getGeneralServiceStatus(){
		return this.generalServiceStatus;
	}
	public double getFetch_interval() {
		return fetch_interval;
	}
	public void setFetch_interval(Double d) {
		this.fetch_interval = d;
	}

	/**
	 * Appends rather than rebuilds, so a second call duplicates every entry. Down services come
	 * first, then waiting, up and disabled, which is the order the index-based getters see.
	 */
	public void mergeServices(){
		
		// Create a join services list
		this.serviceID.addAll(downServiceID);
		this.serviceID.addAll(waitingServiceID);
		this.serviceID.addAll(upServiceID);
		this.serviceID.addAll(disabledServiceID);
		
		this.serviceType.addAll(downServiceType);
		this.serviceType.addAll(waitingServiceType);
		this.serviceType.addAll(upServiceType);
		this.serviceType.addAll(disabledServiceType);
		
		this.serviceTSLastChange.addAll(downServiceTSLastChange);
		this.serviceTSLastChange.addAll(waitingServiceTSLastChange);
		this.serviceTSLastChange.addAll(upServiceTSLastChange);
		this.serviceTSLastChange.addAll(disabledServiceTSLastChange);
		
		this.summaryAvailable.addAll(downSummaryAvailable);
		this.summaryAvailable.addAll(waitingSummaryAvailable);
		this.summaryAvailable.addAll(upSummaryAvailable);
		this.summaryAvailable.addAll(disabledSummaryAvailable);
	}
}
