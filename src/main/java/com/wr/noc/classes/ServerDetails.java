/*
 * Plain data holder for one server: identity, URL and IP, service counts, fetch interval, uptime
 * and response time figures, plus its service and custom service lists.
 */
package com.wr.noc.classes;

import java.util.ArrayList;

public class ServerDetails {
	public long id;
	public int totalServices;
	public int downServices;
	public int wasDownServices;
	public double fetchInterval;
		
	public double upTime;
	public String downTime;
	public double responseTimeAverage;
	public double responseTimeMax;
	public double responseTimeMin;
	
	public long serverId;
	public String serverTitle;
	public String serverUrl;
	public String serverIp;
	public int enabled;
	public int maxCustomServices;
	public ArrayList<Services> services;
	public ArrayList<CustomServices> customServices;
}
