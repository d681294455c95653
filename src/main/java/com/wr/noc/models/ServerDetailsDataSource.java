/*
 * Writes a server's calculated details into three tables. The caller opens the source before any
 * other call and closes it afterwards. createServerDetails writes one server_details row, then one
 * row per service and one per custom service, each carrying the backend server_id.
 * emptyServerDetailsTable clears all three tables for every server. No transaction is used, so
 * each insert stands alone.
 */
package com.wr.noc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.wr.noc.classes.CustomServices;
import com.wr.noc.classes.ServerDetails;
import com.wr.noc.classes.Services;

/**
 * The calculated details of a server, with its services and custom services.
 */
public class ServerDetailsDataSource {

	private final DatabaseHelper dbHelper;
	/**
	 * Null until open(); any data call made before open throws a NullPointerException.
	 */
	private SQLiteDatabase database;

	public ServerDetailsDataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes the database taken in open().
		dbHelper.close();
	}

	/**
	 * Clears the details of every server, not of a single one.
	 */
	public void emptyServerDetailsTable() {
		database.delete("server_details", null, null);
		database.delete("server_details_services", null, null);
		database.delete("server_details_custom_services", null, null);
	}

	public void createServerDetails(ServerDetails serverDetails) {
		ContentValues values = new ContentValues();
		values.put("server_id", serverDetails.serverId);
		values.put("title", serverDetails.serverTitle);
		values.put("url", serverDetails.serverUrl);
		values.put("ip", serverDetails.serverIp);
		values.put("enabled", serverDetails.enabled);
		values.put("fetch_interval", serverDetails.fetchInterval);
		values.put("services_total", serverDetails.totalServices);
		values.put("services_down", serverDetails.downServices);
		values.put("services_was_down", serverDetails.wasDownServices);
		values.put("uptime", serverDetails.upTime);
		values.put("downtime", serverDetails.downTime);
		values.put("response_time_average", serverDetails.responseTimeAverage);
		values.put("response_time_max", serverDetails.responseTimeMax);
		values.put("response_time_min", serverDetails.responseTimeMin);
		values.put("max_custom_services", serverDetails.maxCustomServices);
		// insert returns the new row id, or -1 on failure; the child rows below do not use it and
		// refer to the server by server_id.
		serverDetails.id = database.insert("server_details", null, values);

		for (Services services : serverDetails.services) {
			values = new ContentValues();
			values.put("server_id", serverDetails.serverId);
			values.put("service_type", services.serviceType);
			values.put("title", services.serviceTitle);
			values.put("enabled", services.enabled);
			// Without a summary the status, timestamp, uptime, downtime and response time columns
			// stay NULL.
			if (services.summary != null) {
				values.put("status", services.summary.status);
				values.put("status_ts", services.summary.statusTs);
				values.put("uptime", services.summary.upTime);
				values.put("downtime", services.summary.downTime);
				// The response time is written only when there is both a summary and a request
				// time.
				if (services.summary.requestTime != null) {
					values.put("response_time_average", services.summary.requestTime.avg);
				}
			}
			// Each insert commits on its own, so a failure midway leaves the rows written so far.
			database.insert("server_details_services", null, values);
		}

		for (CustomServices customServices : serverDetails.customServices) {
			values = new ContentValues();
			values.put("server_id", serverDetails.serverId);
			values.put("custom_service_id", customServices.customServiceId);
			values.put("title", customServices.customServiceTitle);
			values.put("enabled", customServices.enabled);
			values.put("connection_alert", customServices.connectionAlert);
			values.put("protocol", customServices.protocol);
			values.put("port", customServices.port);
			values.put("analysis", customServices.analysis);
			values.put("send_data", customServices.sendData);
			values.put("regex", customServices.regularExpression);
			values.put("analysis_alert_title", customServices.analysisAlertTitle);
			values.put("analysis_alert_body", customServices.analysisAlertBody);
			values.put("analysis_alert_body_false", customServices.analysisAlertBodyFalse);
			// Custom services keep only status, uptime and downtime from their summary; they have
			// no status_ts or response time column.
			if (customServices.summary != null) {
				values.put("status", customServices.summary.status);
				values.put("uptime", customServices.summary.upTime);
				values.put("downtime", customServices.summary.downTime);
			}
			database.insert("server_details_custom_services", null, values);
		}
	}
}
