/*
 * Holds one service's type, title, enabled flag and Summary.
 */
package com.wr.noc.classes;

public class Services {
	public Summary summary;	  
	
	public String serviceType; 
	public String serviceTitle; 
	public int enabled; 
	
}
