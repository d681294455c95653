/*
 * Pairs a record id and a server id with that server's list of Summary entries.
 */
package com.wr.noc.classes;

import java.util.ArrayList;

public class ServerSummary {
	public long id;
	public long server_id;
	public ArrayList<Summary> summary;
}
