/*
 * Wraps one string value so that Globals can store it in its map.
 */
package com.wr.noc.classes;

public class DataTypes {
	public String typeString;
}
