/*
 * Summary filled by Server: up and down time as strings plus resource data, with downTime starting
 * empty.
 */
package com.wr.noc.classes;

public class NewSummary {
	public String upTime;
	//"upTime": "99.0"
	public String downTime = "";

	public ResourceData resourceData = new ResourceData();
}
