/*
 * Holds one RAM reading, the total used value, which Server parses as a double.
 */
package com.wr.noc.classes;

public class Ram  {
	public double totalUsed;
	/*
	"ram": {
	"total_used": "0.86"
	}
	*/
}
