/*
 * Defines the app's SQLite schema of four tables: the servers list, one details row per server,
 * and that server's services and custom services. The details tables refer to a server by the
 * backend's server_id, not by _id. ServersDataSource and ServerDetailsDataSource each create their
 * own helper on the same database name.
 */
package com.wr.noc.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the servers of the list and the calculated details of one server.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "noc.db";
	/**
	 * Raising this makes onUpgrade drop and recreate every table.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// server_id is the backend's id, separate from the local _id; services holds the service
		// text as stored, which Server.setServices parses on reading.
		db.execSQL("CREATE TABLE servers (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, title TEXT, url TEXT, ip TEXT, "
				+ "enabled INTEGER, services TEXT, fetch_interval REAL, waiting_for_data INTEGER)");
		// One row per server's calculated figures; the two tables below refer to it by server_id.
		db.execSQL("CREATE TABLE server_details (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, title TEXT, url TEXT, ip TEXT, "
				+ "enabled INTEGER, fetch_interval REAL, services_total INTEGER, services_down INTEGER, services_was_down INTEGER, "
				+ "uptime REAL, downtime TEXT, response_time_average REAL, response_time_max REAL, response_time_min REAL, "
				+ "max_custom_services INTEGER)");
		db.execSQL("CREATE TABLE server_details_services (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, service_type TEXT, "
				+ "title TEXT, enabled INTEGER, status INTEGER, status_ts INTEGER, uptime REAL, downtime TEXT, response_time_average TEXT)");
		db.execSQL("CREATE TABLE server_details_custom_services (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, "
				+ "custom_service_id INTEGER, title TEXT, enabled INTEGER, connection_alert INTEGER, protocol INTEGER, port INTEGER, "
				+ "analysis INTEGER, send_data TEXT, regex TEXT, analysis_alert_title TEXT, analysis_alert_body TEXT, "
				+ "analysis_alert_body_false TEXT, status INTEGER, uptime REAL, downtime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade drops all four tables and rebuilds them empty, losing all stored rows.
		db.execSQL("DROP TABLE IF EXISTS servers");
		db.execSQL("DROP TABLE IF EXISTS server_details");
		db.execSQL("DROP TABLE IF EXISTS server_details_services");
		db.execSQL("DROP TABLE IF EXISTS server_details_custom_services");
		onCreate(db);
	}
}
