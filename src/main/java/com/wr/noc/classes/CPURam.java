/*
 * Bundles CPU, RAM and disk readings, each created eagerly so none starts null.
 */
package com.wr.noc.classes;

public class CPURam {
	public CPU cPU = new CPU();
	public Ram ram = new Ram();
	public Disk disk = new Disk();
}
