/*
 * Request time statistics: max and min as doubles starting at -1, and avg as text starting "null".
 */
package com.wr.noc.classes;

public class RequestTime {
	
	public double max = -1;
	public double min = -1;
	public String avg = "null";
}
