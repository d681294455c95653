/*
 * Plain data holder for a custom service check: alert texts, flags, protocol, port, data to send,
 * a regular expression and its Summary.
 */
package com.wr.noc.classes;

public class CustomServices {
	public long customServiceId;
	public int enabled;
	public String analysisAlertTitle;
	public String analysisAlertBody;
	public String customServiceTitle;
	public int connectionAlert;
	public int analysis;
	public String analysisAlertBodyFalse;

	public String regularExpression;
	public int protocol;
	public String sendData;
	public int port;
	public Summary summary;
}
