/*
 * Holds disk readings as a Mount, created eagerly so it starts non-null.
 */
package com.wr.noc.classes;

public class Disk {
	public Mount mount = new Mount();
}
