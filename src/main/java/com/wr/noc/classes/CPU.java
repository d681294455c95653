/*
 * Holds a CPU reading: three load averages and a live usage percentage, which Server fills in.
 */
package com.wr.noc.classes;

public class CPU {
	public double cPULast1Min;
	public double cPULast5Min;
	public double cPULast15Min;
	public double LiveCPUPrecentageUsage;
	/*
	"cpu": {
	"1": "2.15",
	"2": "2.06",
	"3": "1.94",
	"percentage": "7.93"
	}
	*/
	
}
