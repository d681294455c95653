/*
 * Stores the server list in the servers table and reads it back as Server objects. open() must
 * come before the other calls. A refresh is emptyServersTable followed by one createServer per
 * server. getAllServers and getByServerId order rows by the local _id, which follows insertion
 * order.
 */
package com.wr.noc.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wr.noc.classes.Server;

import java.util.ArrayList;

/**
 * The servers table: the list as the backend last sent it.
 */
public class ServersDataSource {

	private final DatabaseHelper dbHelper;
	/**
	 * Null until open(); any data call made before open throws a NullPointerException.
	 */
	private SQLiteDatabase database;

	public ServersDataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void emptyServersTable() {
		// Removes every row. AUTOINCREMENT never reuses old _id values, so rows inserted later
		// still sort after earlier ones.
		database.delete("servers", null, null);
	}

	/**
	 * Nothing checks for duplicates: the same serverId inserted twice gives two rows.
	 */
	public void createServer(int serverId, String title, String url, String ip, int enabled, String services,
			double fetchInterval, int waitingForData) {
		ContentValues values = new ContentValues();
		values.put("server_id", serverId);
		values.put("title", title);
		values.put("url", url);
		values.put("ip", ip);
		values.put("enabled", enabled);
		values.put("services", services);
		values.put("fetch_interval", fetchInterval);
		values.put("waiting_for_data", waitingForData);
		database.insert("servers", null, values);
	}

	public ArrayList<Server> getAllServers() {
		ArrayList<Server> servers = new ArrayList<Server>();
		// Ordered by _id, so the list comes back in the order the servers were inserted.
		Cursor cursor = database.query("servers", null, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			servers.add(cursorToServer(cursor));
		}
		cursor.close();
		return servers;
	}

	/**
	 * An unknown id gives an empty Server whose getId() is 0.
	 */
	public Server getByServerId(String serverId) {
		Server server = new Server();
		// The id is passed as a bound argument; if several rows match, the one with the lowest _id
		// is used.
		Cursor cursor = database.query("servers", null, "server_id = ?", new String[] { serverId }, null, null, "_id");
		if (cursor.moveToFirst()) {
			server = cursorToServer(cursor);
		}
		cursor.close();
		return server;
	}

	private Server cursorToServer(Cursor cursor) {
		Server server = new Server();
		server.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		server.setServerId(cursor.getLong(cursor.getColumnIndexOrThrow("server_id")));
		server.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		server.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
		server.setIp(cursor.getString(cursor.getColumnIndexOrThrow("ip")));
		server.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")));
		server.setFetch_interval(cursor.getDouble(cursor.getColumnIndexOrThrow("fetch_interval")));
		server.setWaitingForData(cursor.getInt(cursor.getColumnIndexOrThrow("waiting_for_data")));
		// Comes after setServerId so that getServerId() returns this row's backend id.
		server.setServices(cursor.getString(cursor.getColumnIndexOrThrow("services")), server.getServerId());
		return server;
	}
}
