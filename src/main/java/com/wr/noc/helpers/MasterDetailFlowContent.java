/*
 * Turns the stored Server objects into the items that the server list and its detail screen show.
 * setContext rebuilds two static collections, the ordered ITEMS and ITEM_MAP keyed by server id,
 * so every caller shares one snapshot until the next rebuild. Each ServerItem reads the server's
 * status lists and the per-service maps, keyed "serverId-serviceId", into one
 * ServiceGroupItemEntity per service. Figures missing from the maps keep the "null" and -1
 * defaults.
 */
package com.wr.noc.helpers;

import com.wr.noc.R;
import com.wr.noc.classes.CPU;
import com.wr.noc.classes.NewSummary;
import com.wr.noc.classes.Ram;
import com.wr.noc.classes.RequestTime;
import com.wr.noc.classes.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of the server list and its detail screen, built from the stored servers.
 */
public class MasterDetailFlowContent {

	/**
	 * Follows the order of the list given to setContext.
	 */
	public static List<ServerItem> ITEMS = new ArrayList<ServerItem>();

	/**
	 * The items by their server id.
	 */
	public static Map<String, ServerItem> ITEM_MAP = new HashMap<String, ServerItem>();

	/**
	 * Both collections are cleared first so removed servers disappear. If two servers share an id,
	 * ITEMS keeps both and ITEM_MAP keeps the later one.
	 */
	public static void setContext(ArrayList<Server> servers) {
		ITEMS.clear();
		ITEM_MAP.clear();
		for (Server server : servers) {
			ServerItem item = new ServerItem(server);
			ITEMS.add(item);
			ITEM_MAP.put(item.id, item);
		}
	}

	/**
	 * One server of the list.
	 */
	public static class ServerItem {
		public String id;
		public String content;
		public String serverIP;
		public int serverStatusDrawable;
		public String onlineProtocols;
		public ServersListGroupEntity serversListGroupEntity = new ServersListGroupEntity();

		public ServerItem(Server server) {
			// Runs before serviceID, upServiceID, downServiceID and disabledServiceID are read
			// below.
			server.mergeServices();
			// The backend server id as text; it is the ITEM_MAP key and the detail screen's item
			// id.
			id = String.valueOf(server.getServerId());
			content = server.getTitle();
			serverIP = server.getIp();
			serverStatusDrawable = server.serverStatus;
			// Up services over enabled services, e.g. 3 up of 5 services with 1 disabled gives
			// "3/4".
			onlineProtocols = server.upServiceID.size() + "/" + (server.serviceID.size() - server.disabledServiceID.size());

			for (int i = 0; i < server.serviceID.size(); i++) {
				String serviceId = server.serviceID.get(i);
				// For server 12 and service "80" the key is "12-80". isCustom, requestTime, mCPU
				// and mRam use this key, while newSummary is keyed by the service id alone.
				String key = server.getServerId() + "-" + serviceId;
				ServiceGroupItemEntity service = new ServiceGroupItemEntity();
				service.serviceId = serviceId;
				service.serviceName = server.getServiceType(i);
				// A service missing from isCustom counts as 0.
				service.isCustom = server.isCustom.containsKey(key) ? server.isCustom.get(key) : 0;
				// Down wins over up when a service is in both lists; a service in neither list is
				// shown yellow.
				if (server.downServiceID.contains(serviceId)) {
					service.serviceStatusImage = R.drawable.ic_server_status_red;
				} else if (server.upServiceID.contains(serviceId)) {
					service.serviceStatusImage = R.drawable.ic_server_status_green;
				} else {
					service.serviceStatusImage = R.drawable.ic_server_status_yellow;
				}
				NewSummary summary = server.newSummary.get(serviceId);
				// An empty downTime leaves the "null" default.
				if (summary != null && summary.downTime.length() > 0) {
					service.downTime = summary.downTime;
				}
				RequestTime requestTime = server.requestTime.get(key);
				// Each missing map entry below keeps its field's default.
				if (requestTime != null) {
					service.responceTimeAvg = requestTime.avg;
				}
				CPU cpu = server.mCPU.get(key);
				if (cpu != null) {
					service.resourceLiveCPUPrecentageUsage = cpu.LiveCPUPrecentageUsage;
					service.resourceDataCPULast1Min = cpu.cPULast1Min;
					service.resourceDataCPULast5Min = cpu.cPULast5Min;
					service.resourceDataCPULast15Min = cpu.cPULast15Min;
				}
				Ram ram = server.mRam.get(key);
				if (ram != null) {
					service.totalUsedRam = ram.totalUsed;
				}
				serversListGroupEntity.serviceGroupItemEntity.add(service);
			}
		}
	}

	/**
	 * The services of one server, in Server.mergeServices' order.
	 */
	public static class ServersListGroupEntity {
		public List<ServiceGroupItemEntity> serviceGroupItemEntity = new ArrayList<ServiceGroupItemEntity>();
	}

	/**
	 * One service; "null" and -1 stand for figures the server did not report.
	 */
	public static class ServiceGroupItemEntity {
		public String serviceId;
		public String serviceName;
		public int isCustom;
		public int serviceStatusImage;
		/**
		 * "null" is literal text, not a null reference.
		 */
		public String downTime = "null";
		public String responceTimeAvg = "null";
		/**
		 * -1 marks a missing figure, since a real percentage or amount is not negative.
		 */
		public double resourceLiveCPUPrecentageUsage = -1;
		public double resourceDataCPULast1Min = -1;
		public double resourceDataCPULast5Min = -1;
		public double resourceDataCPULast15Min = -1;
		public double totalUsedRam = -1;
	}
}
