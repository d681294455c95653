/*
 * Wraps a CPURam bundle, created eagerly so it starts non-null.
 */
package com.wr.noc.classes;

public class ResourceData {
	
	public CPURam cPURam = new CPURam();
}
