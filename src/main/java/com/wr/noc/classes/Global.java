/*
 * Static strings shared by all code in the process, each starting as an empty string rather than
 * null, so a read before any write gives empty text.
 */
package com.wr.noc.classes;

public class Global {
	public static String registrationResult = "";
	public static String registrationResultString = "";
	public static String responceResult = "";
	public static String responceResultString = "";
	public static String responceResultData = "";
	public static String PHPSESSID = "";
	public static String responceResultServer = "";
	public static String regIdGCM = "";
}
