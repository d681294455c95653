/*
 * Per-service summary data: uptime, down time text, status, status timestamp, connection and
 * request times, and a service name.
 */
package com.wr.noc.classes;

public class Summary {
	public double upTime;
	public String downTime = "";
	public int status;
	public int statusTs;
	public ConnectionTime connectionTime;
	public RequestTime requestTime;
	public String serviceName;
	
}
