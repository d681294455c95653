/*
 * Holds a string-to-string map of partitions, starting empty.
 */
package com.wr.noc.classes;

import java.util.HashMap;
import java.util.Map;

public class Mount  {
	
	public Map<String,String> partitions = new HashMap<String,String>();
}
