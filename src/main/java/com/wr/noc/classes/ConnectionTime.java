/*
 * Connection time statistics kept as strings, starting at "-1" for max and min and "null" for avg.
 */
package com.wr.noc.classes;

public class ConnectionTime {
	public String max = "-1";
	public String min = "-1";
	public String avg = "null";
}
