/*
 * Two daemon threads do the serving. One accepts TCP connections and gives each its own thread,
 * which reads a bare HTTP/1.1 request and its form body and routes controller/function through
 * handle. The other reads JSON arrays from datagrams and maps registration ids to a session's
 * user. The maps are shared by all these threads; the servers tree and each Srv, Stat and Check
 * under it are read and written while holding the Backend's monitor. Listing or showing servers
 * first probes them in their own threads outside that lock, records the results under it, and only
 * then builds the answer, so every answer carries a fresh measurement.
 */
package backend;

/*
 * A small working stand-in for the app's monitoring backend: it stands in for the real ajax.php
 * backend (form posts answered with JSON) and for its UDP device
 * registration (port 1030). It listens on 127.0.0.1 only and keeps users, sessions, servers and
 * custom checks in memory; every status and time it reports comes from a real probe of the host a
 * server points at. Plain JDK plus org.json. Run: java -cp <classes>:<android-all jar> backend.Backend [httpPort]
 */

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.*;
import org.json.*;
import static java.nio.charset.StandardCharsets.*;

public class Backend {
	/** Standard services: key, title, TCP port (-1: ping). */
	static final String[][] STD = {{"http_1", "HTTP", "80"}, {"ftp", "FTP", "21"}, {"smtp", "SMTP", "25"},
			{"mysql_database", "MySQL", "3306"}, {"svn", "SVN", "3690"}, {"proxy_8080", "Proxy 8080", "8080"},
			{"https", "HTTPS", "443"}, {"ping", "Ping", "-1"}};
	/**
	 * These are both the fields a custom check stores and the keys checkJson writes back;
	 * updateCheck copies exactly these from the posted data, and any that are missing are stored
	 * as "".
	 */
	static final String[] CHECK_FIELDS = {"title", "port", "prot", "enabled", "connection_alert", "analysis", "send_data",
			"regex", "analysis_alert_title", "analysis_alert_body", "analysis_alert_body_false"};
	/**
	 * Checked only when a new check is created in updateCheck, and reported to the app as
	 * max_custom_services.
	 */
	static final int MAX_CUSTOM = 10;
	/** Start of a form field; digits allowed after the first character because the login form sends "md5=". */
	static final Pattern KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*=");
	/**
	 * handle reaches this set only after the register/login/logout switch. Any other name is
	 * "Unknown function", and these need a session bound to a user. get_calculated_server is
	 * served by the default branch of the second switch.
	 */
	static final Set<String> NEEDS_USER = Set.of("user/get_server_services", "user/get_servers", "server/add_edit_server",
			"server/delete", "server/get_custom_protocol_details", "server/update_custom_check", "server/test_custom_check",
			"server/get_calculated_server");

	/** Registration id -> e-mail of the session's user, or "NOT_LOGGED". */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	final Map<String, String> users = new ConcurrentHashMap<>(); // e-mail -> md5 hex of the password
	final Map<String, String> sessions = new ConcurrentHashMap<>(); // PHPSESSID -> e-mail
	final Map<String, Map<Integer, Srv>> servers = new HashMap<>(); // e-mail -> id -> server; this guards it and all Srv/Stat/Check state
	/**
	 * These counters are shared by all users and never go back, so a server or check id is unique
	 * across the backend and is not reused after a delete.
	 */
	int nextServerId = 1, nextCheckId = 1;
	/**
	 * Port 0 lets the system pick a free port; httpPort and udpPort report the one actually bound.
	 */
	final int wantHttp, wantUdp;
	final SecureRandom rnd = new SecureRandom();
	/**
	 * running is volatile because stop clears it on the caller's thread while the two loops read
	 * it.
	 */
	ServerSocket http; DatagramSocket udp; Thread acceptor, receiver; volatile boolean running;

	/** What one service has measured: status, last change (unix s), times of successful probes in ms, up/down totals in ms. */
	static class Stat {
		/**
		 * status is -1 before the first probe, then 1 for up and 0 for down. last is the
		 * millisecond of the previous probe, and n counts successful probes, which drives the
		 * running averages.
		 */
		int status = -1, n; long ts, last, upMs, downMs; boolean wasDown;
		final double[] ct = new double[3], rt = new double[3]; // min, max, running average
	}
	static class Check { int id; final Map<String, String> f = new LinkedHashMap<>(); }
	static class Srv {
		int id; long interval; boolean enabled, local; // interval in seconds
		String title = "", url = "", ip = "";
		final Set<String> svc = new LinkedHashSet<>(); // chosen standard services
		final Map<String, Stat> st = new HashMap<>(); // service key (custom_<id> for checks) -> stats
		final Map<Integer, Check> checks = new LinkedHashMap<>();
	}
	/** Outcome of one probe or test: success, connect time, total time (ms), reply text, error. */
	record Ex(boolean ok, double ct, double rt, String reply, String err) {}

	/**
	 * No socket is opened until start.
	 */
	public Backend(int httpPort, int udpPort) { wantHttp = httpPort; wantUdp = udpPort; }

	public static void main(String[] args) throws Exception {
		// The HTTP port defaults to 8080 and UDP is always 1030; a non-numeric argument throws
		// NumberFormatException.
		Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 1030);
		b.start();
		System.out.println("Backend listening on http://127.0.0.1:" + b.httpPort() + "/ajax.php and udp://127.0.0.1:" + b.udpPort());
		// Joining the current thread never returns, which keeps the JVM alive, since every serving
		// thread is a daemon.
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = new ServerSocket(wantHttp, 50, lo);
		// If the UDP bind fails, the bound HTTP socket is closed before rethrowing, so no port
		// stays held by a half-started backend.
		try { udp = new DatagramSocket(new InetSocketAddress(lo, wantUdp)); } catch (IOException e) { http.close(); throw e; }
		// This is set before the loops start; otherwise they would see false and end at once.
		running = true;
		acceptor = daemon(this::acceptLoop, "backend-http");
		receiver = daemon(this::udpLoop, "backend-udp");
	}

	public int httpPort() { return http.getLocalPort(); }
	public int udpPort() { return udp.getLocalPort(); }

	/** Returns once both sockets are really closed (a socket closed while a thread waits in it closes when that thread leaves). */
	public void stop() {
		running = false;
		// Closing a socket makes a blocked receive or accept throw; each loop then sees isClosed
		// and returns. Each join waits at most 2 s, and errors here are ignored.
		udp.close();
		try { http.close(); acceptor.join(2000); receiver.join(2000); } catch (IOException | InterruptedException e) {}
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void log(String s) { System.out.println(s); }

	// ---- UDP device registration: [PHPSESSID or "NOT_LOGGED", "android_client", registration id (, "unregister")]

	void udpLoop() {
		// The buffer holds the largest UDP payload and is reused, since each packet is turned into
		// a String before the next receive.
		byte[] buf = new byte[65535];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try { udp.receive(p); } catch (IOException e) { if (udp.isClosed()) return; continue; }
			String s = new String(p.getData(), 0, p.getLength(), UTF_8);
			try {
				JSONArray a = new JSONArray(s);
				// getString(2) throws JSONException for an array shorter than 3 or for text that
				// is not an array; the datagram is then logged and skipped.
				String id = a.getString(2);
				if (a.length() > 3 && "unregister".equals(a.optString(3))) {
					devices.remove(id);
					log("UDP unregister device=" + id);
				} else {
					// An unknown session id binds the device to "NOT_LOGGED":
					// ["abc","android_client","R1"] with no session abc stores R1 -> NOT_LOGGED.
					String u = sessions.getOrDefault(a.getString(0), "NOT_LOGGED");
					devices.put(id, u);
					log("UDP register device=" + id + " client=" + a.optString(1) + " user=" + u);
				}
			} catch (JSONException e) { log("UDP ignored datagram: " + s); }
		}
	}

	// ---- HTTP: one connection per request, each on its own thread

	void acceptLoop() {
		while (running) {
			// Errors while the socket is still open are retried, and the loop ends once close has
			// happened.
			try { Socket c = http.accept(); daemon(() -> serve(c), "backend-req"); } catch (IOException e) { if (http.isClosed()) return; }
		}
	}

	void serve(Socket c) {
		// The try-with-resources closes the socket after one reply, as the Connection: close
		// header promises.
		try (c) {
			// A client that stops sending is cut off after 30 s without data.
			c.setSoTimeout(30000);
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			String reqLine = line(in);
			// The request line is not parsed further, so method, path and query string never
			// affect routing.
			if (reqLine == null || reqLine.isEmpty()) return;
			Map<String, String> h = new HashMap<>(); // lower-cased names, for lookup only
			for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
				int i = l.indexOf(':');
				if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
			}
			byte[] body = new byte[0];
			// The body is read only when Content-Length is given; readNBytes returns fewer bytes
			// if the stream ends early, and a non-numeric length throws and is only logged.
			if (h.containsKey("content-length")) body = in.readNBytes(Integer.parseInt(h.get("content-length")));
			Map<String, String> p = new HashMap<>();
			parse(new String(body, UTF_8), p);
			String[] cookie = {null};
			String reply;
			// Any exception from handle, such as malformed data JSON, becomes a result "0" answer,
			// still sent with status 200.
			try { reply = handle(p, sessionId(h.get("cookie")), cookie); } catch (Exception e) { reply = fail("Error: " + msg(e)); }
			byte[] b = reply.getBytes(UTF_8);
			// Content-Length counts the UTF-8 bytes of the body. A cookie header is sent only when
			// handle filled cookie[0], which login always does.
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n"
					+ (cookie[0] != null ? "set-cookie: PHPSESSID=" + cookie[0] + "; path=/; HttpOnly\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
			out.write(b);
			out.flush();
		} catch (Exception e) { log("HTTP error: " + msg(e)); }
	}

	/**
	 * Reads byte by byte up to LF and drops a trailing CR. It returns null only at end of stream
	 * with nothing read, so a last line without a newline is still returned.
	 */
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n') b.write(ch);
		if (ch < 0 && b.size() == 0) return null;
		String s = b.toString(ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	static String sessionId(String cookie) {
		// The first PHPSESSID cookie wins; substring(10) drops the 10 characters of "PHPSESSID=".
		for (String c : cookie == null ? new String[0] : cookie.split(";")) if (c.trim().startsWith("PHPSESSID=")) return c.trim().substring(10);
		return null;
	}

	/** key=value&...; a piece that does not start with "name=" is glued back onto the previous value (raw JSON holding '&'). */
	static void parse(String s, Map<String, String> p) {
		// For example "function=x&data={"a":"x&y"}" splits into three pieces. The third, y"}, is
		// not a name followed by '=', so it is glued back and data becomes {"a":"x&y"}. Pieces
		// with an empty key are dropped.
		String key = null;
		StringBuilder val = null;
		for (String piece : s.split("&", -1)) {
			if (key != null && !KEY.matcher(piece).lookingAt()) { val.append('&').append(piece); continue; }
			if (key != null && !key.isEmpty()) p.put(key, decode(val.toString()));
			int i = piece.indexOf('=');
			key = i < 0 ? piece : piece.substring(0, i);
			val = new StringBuilder(i < 0 ? "" : piece.substring(i + 1));
		}
		if (key != null && !key.isEmpty()) p.put(key, decode(val.toString()));
	}

	static String decode(String v) {
		// Raw JSON is kept as sent, so '+' and '%' inside it survive. A malformed percent escape
		// makes URLDecoder throw, and the value is then kept undecoded.
		if (v.startsWith("{") || v.startsWith("[")) return v;
		try { return URLDecoder.decode(v, UTF_8); } catch (IllegalArgumentException e) { return v; }
	}

	// ---- the ajax.php functions

	String handle(Map<String, String> p, String sid, String[] cookie) throws Exception {
		// A missing controller or function still gives a key such as "/", which ends as "Unknown
		// function".
		String f = p.getOrDefault("controller", "") + "/" + p.getOrDefault("function", "");
		String user = sid == null ? null : sessions.get(sid);
		log("HTTP " + f + " user=" + (user != null ? user : !p.getOrDefault("email", "").isEmpty() ? p.get("email") : p.getOrDefault("reg_email", "-")));
		switch (f) {
			case "user/register": {
				String email = p.getOrDefault("reg_email", "").trim();
				if (email.isEmpty()) return fail("E-mail is required");
				// putIfAbsent checks and inserts in one step, so two concurrent registrations of
				// one e-mail cannot both succeed. The stored value is the MD5 hex of reg_pass.
				if (users.putIfAbsent(email, md5(p.getOrDefault("reg_pass", ""))) != null) return fail("E-mail already registered");
				return arr(jo("result", "1", "message", "Registration successful"));
			}
			case "user/login": {
				// Like a PHP session, every login answer opens a new session; only a good password binds it to the user.
				String email = p.getOrDefault("email", "").trim(), hash = users.get(email);
				byte[] b = new byte[16];
				rnd.nextBytes(b);
				cookie[0] = HexFormat.of().formatHex(b);
				// The posted pass is compared with the stored hex digest, ignoring case, so a
				// login succeeds when it sends the MD5 hex of the password.
				if (hash == null || !hash.equalsIgnoreCase(p.getOrDefault("pass", "").trim())) return fail("Wrong e-mail or password");
				sessions.put(cookie[0], email);
				return arr(jo("result", "1", "message", "Logged in"));
			}
			case "user/logout":
				// Logging out without a session, or with an unknown one, still answers ok.
				if (sid != null) sessions.remove(sid);
				return ok();
		}
		if (!NEEDS_USER.contains(f)) return fail("Unknown function");
		if (user == null) return fail("Not logged in");
		// A missing or non-numeric id becomes -1, which matches no server.
		int id = toInt(p.get("id"));
		JSONObject data = new JSONObject(p.getOrDefault("data", "").isBlank() ? "{}" : p.get("data"));
		switch (f) {
			case "user/get_server_services": return serverServices(user);
			case "user/get_servers": return getServers(user);
			case "server/add_edit_server": return addEditServer(user, data);
			// Removing the Srv drops its stats and checks with it.
			case "server/delete": synchronized (this) { return mine(user).remove(id) != null ? ok() : fail("Unknown server"); }
			case "server/get_custom_protocol_details": return customDetails(user, id);
			case "server/update_custom_check": return updateCheck(user, id, data);
			case "server/test_custom_check": return testCheck(user, id, data);
			default: return calculated(user, id);
		}
	}

	/**
	 * The monitor is reentrant, so callers already holding it can use these. An unknown user gets
	 * an empty map, and so has no servers.
	 */
	synchronized Map<Integer, Srv> mine(String user) { return servers.computeIfAbsent(user, k -> new LinkedHashMap<>()); }
	synchronized Srv find(String user, int id) { return mine(user).get(id); }

	String addEditServer(String user, JSONObject d) {
		// ip starts as the host text and stays that way when resolution fails.
		String id = d.optString("id", "0").trim(), url = d.optString("url", "").trim(), host = host(url), ip = host;
		boolean local = false;
		if (!host.isEmpty()) try { // resolved outside the lock; an unresolvable host keeps its text
			InetAddress a = InetAddress.getByName(host);
			ip = a.getHostAddress();
			// local is true for loopback, the wildcard address or an address of one of this
			// machine's interfaces; it makes the answers carry this machine's resource data.
			local = a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (Exception e) {}
		long interval;
		// fetch_interval is in minutes and stored in seconds: "2.5" gives 150, the default "5"
		// gives 300, and unparsable text also gives 300.
		try { interval = Math.round(Double.parseDouble(d.optString("fetch_interval", "5").trim()) * 60); } catch (NumberFormatException e) { interval = 300; }
		String en = d.optString("enabled", "false").trim();
		synchronized (this) {
			Srv s;
			// An id of "" or "0" creates a server under the next global id; any other id must name
			// one of this user's servers.
			if (id.isEmpty() || id.equals("0")) mine(user).put((s = new Srv()).id = nextServerId++, s);
			else if ((s = find(user, toInt(id))) == null) return fail("Unknown server");
			if (!ip.equals(s.ip)) s.st.clear(); // another host: measure afresh
			s.title = d.optString("title", "");
			s.url = url;
			s.ip = ip;
			s.local = local;
			s.interval = interval;
			// Enabled is "true" in any case, or "1".
			s.enabled = en.equalsIgnoreCase("true") || en.equals("1");
			s.svc.clear();
			// For example "http_1|ftp|bogus" keeps http_1 and ftp. Unknown keys are dropped, and
			// answers list services in STD order whatever the order given.
			for (String k : d.optString("services", "").split("\\|")) for (String[] std : STD) if (std[0].equals(k.trim())) s.svc.add(std[0]);
			return ok();
		}
	}

	/** The host part of a bare host name or an http(s) URL. */
	static String host(String url) {
		try {
			String h = new URI(url.contains("://") ? url : "http://" + url).getHost();
			if (h != null) return h.startsWith("[") ? h.substring(1, h.length() - 1) : h;
		} catch (Exception e) {}
		// Used when URI fails or finds no host. It strips a scheme and cuts at the first '/', '?',
		// '#' or ':'.
		return url.replaceFirst("^[A-Za-z]+://", "").replaceFirst("[/?#:].*$", "");
	}

	synchronized String customDetails(String user, int id) {
		Srv s = find(user, id);
		if (s == null) return fail("Unknown server");
		JSONObject data = new JSONObject();
		// Keys are check ids as strings, while the id inside is a number; calculated writes it as
		// a string instead.
		for (Check c : s.checks.values()) put(data, "" + c.id, checkJson(c, true));
		return arr(jo("result", "1", "data", data.toString()));
	}

	static JSONObject checkJson(Check c, boolean intId) {
		JSONObject o = jo("id", intId ? (Object) c.id : "" + c.id);
		for (String k : CHECK_FIELDS) put(o, k, c.f.getOrDefault(k, ""));
		return o;
	}

	synchronized String updateCheck(String user, int serverId, JSONObject d) {
		Srv s = find(user, serverId);
		if (s == null) return fail("Unknown server");
		String id = d.optString("id", "0").trim();
		Check c;
		if (id.isEmpty() || id.equals("0")) {
			// The limit applies only when creating; editing an existing check is always allowed.
			if (s.checks.size() >= MAX_CUSTOM) return fail("At most " + MAX_CUSTOM + " custom checks per server");
			s.checks.put((c = new Check()).id = nextCheckId++, c);
		} else if ((c = s.checks.get(toInt(id))) == null) return fail("Unknown custom check");
		for (String k : CHECK_FIELDS) c.f.put(k, d.optString(k, ""));
		s.st.remove("custom_" + c.id); // port or protocol may have changed: measure afresh
		return ok();
	}

	String testCheck(String user, int serverId, JSONObject d) {
		String ip;
		synchronized (this) {
			Srv s = find(user, serverId);
			if (s == null) return fail("Unknown server");
			ip = s.ip;
		}
		// prot "2" means UDP; any other value means TCP.
		boolean udp = "2".equals(d.optString("prot"));
		int port = toInt(d.optString("port"));
		// The posted settings are tested, not the stored check, against the server's stored ip.
		// readAlways and 1500 ms mean a reply is read even when nothing is sent.
		Ex r = exchange(ip, port, udp, d.optString("send_data", ""), true, 1500);
		String message = r.ok ? "Connection successful" : "Connection failed", regex = d.optString("regex", "");
		if ("1".equals(d.optString("analysis")) && !regex.isEmpty()) {
			try {
				// find accepts a match anywhere in the reply. A failed connection has an empty
				// reply, which is what gets matched.
				boolean m = Pattern.compile(regex).matcher(r.reply).find();
				// For example, a match with an empty analysis_alert_body gives "Connection
				// successful. Match".
				String t = d.optString(m ? "analysis_alert_body" : "analysis_alert_body_false", "");
				message += ". " + (t.isEmpty() ? (m ? "Match" : "No match") : t);
			} catch (Exception e) { message += ". Invalid regular expression: " + msg(e); }
		}
		String result = r.ok ? "Connected to " + ip + ":" + port + " (" + (udp ? "UDP" : "TCP") + ") in " + fmt(r.rt) + " ms" : "Failed: " + r.err;
		// Unlike the other functions, this answer is a bare object rather than a one-element
		// array.
		return jo("message", message, "connection_result", result, "server_reply", r.reply.trim()).toString();
	}

	String serverServices(String user) throws InterruptedException {
		// Probing comes first, so the answer waits for the slowest probe of this user's servers.
		List<Srv> list = probeAll(user);
		JSONArray a = new JSONArray();
		synchronized (this) {
			// This answer gives enabled and fetch_interval as numbers and waiting_for_data as a
			// boolean; getServers gives all three as strings.
			for (Srv s : list) a.put(jo("id", s.id, "title", s.title, "url", s.url, "ip", s.ip, "enabled", s.enabled ? 1 : 0,
					"fetch_interval", s.interval, "services", services(s), "waiting_for_data", waiting(s)));
		}
		return a.toString();
	}

	String getServers(String user) throws InterruptedException {
		List<Srv> list = probeAll(user);
		JSONObject o = new JSONObject();
		synchronized (this) {
			for (Srv s : list) put(o, "" + s.id, jo("title", s.title, "url", s.url, "ip", s.ip, "enabled", s.enabled ? "1" : "0",
					"services", services(s), "fetch_interval", "" + s.interval, "waiting_for_data", waiting(s) ? "1" : "0"));
		}
		return arr(jo("result", "1", "servers", o));
	}

	String calculated(String user, int id) throws InterruptedException {
		Srv s = find(user, id);
		// Unlike fail, this answer is not wrapped in an array.
		if (s == null) return jo("result", "0", "message", "Unknown server").toString();
		probe(List.of(s));
		synchronized (this) {
			// The machine's resources are read once and attached to every summary of a local
			// server.
			String res = s.local ? resources() : null;
			JSONObject svcs = new JSONObject(), custom = new JSONObject(), disabled = new JSONObject();
			List<Stat> counted = new ArrayList<>(); // enabled services and checks
			for (String[] d : STD) {
				if (!s.svc.contains(d[0])) { put(disabled, d[0], jo("title", d[1])); continue; }
				put(svcs, d[0], jo("id", d[0], "title", d[1], "summary", summary(s.st.get(d[0]), res)));
				// A service that was never probed adds a null Stat here; it counts in
				// services_total but the loop below skips it.
				counted.add(s.st.get(d[0]));
			}
			for (Check c : s.checks.values()) {
				Stat st = s.st.get("custom_" + c.id);
				put(custom, "" + c.id, put(checkJson(c, false), "summary", summary(st, res)));
				// Disabled checks are still listed but not counted.
				if ("1".equals(c.f.get("enabled"))) counted.add(st);
			}
			int down = 0, was = 0, upN = 0, rtN = 0;
			double upSum = 0, avgSum = 0, max = 0, min = 0;
			long downMs = 0;
			for (Stat st : counted) {
				// record sets ts on the first probe, since -1 always differs from 0 or 1, so ts ==
				// 0 means never probed.
				if (st == null || st.ts == 0) continue;
				if (st.status == 0) down++;
				if (st.wasDown) was++;
				upSum += upPct(st);
				upN++;
				downMs += st.downMs;
				// A service that was never up counts toward uptime and downtime but has no times.
				// With response-time averages 4 and 6 the reported average is 5, whatever each
				// service's probe count.
				if (st.n == 0) continue;
				min = rtN == 0 ? st.rt[0] : Math.min(min, st.rt[0]);
				max = Math.max(max, st.rt[1]);
				avgSum += st.rt[2];
				rtN++;
			}
			return jo("result", "1", "data", jo("id", "" + s.id, "title", s.title, "url", s.url, "ip", s.ip, "enabled", s.enabled ? "1" : "0",
					"services", svcs, "fetch_interval", "" + s.interval, "services_total", "" + counted.size(), "services_down", "" + down,
					"services_was_down", "" + was, "custom_services", custom, "disabled_services", disabled,
					"uptime", String.format(Locale.US, "%.1f", upN > 0 ? upSum / upN : 0), "downtime", dur(downMs / 1000),
					"response_time_average", fmt(rtN > 0 ? avgSum / rtN : 0), "response_time_max", fmt(max), "response_time_min", fmt(min),
					"max_custom_services", "" + MAX_CUSTOM)).toString();
		}
	}

	/** The per-server services object: all 8 standard services, then custom_<id> for each check. */
	JSONObject services(Srv s) {
		String res = s.local ? resources() : null;
		JSONObject o = new JSONObject();
		// All 8 standard services are always listed, with enabled telling which ones were chosen.
		for (String[] d : STD) put(o, d[0], service(s, d[0], d[1], s.svc.contains(d[0]), false, res));
		for (Check c : s.checks.values())
			put(o, "custom_" + c.id, service(s, "custom_" + c.id, c.f.get("title"), "1".equals(c.f.get("enabled")), true, res));
		return o;
	}

	static JSONObject service(Srv s, String key, String title, boolean en, boolean custom, String res) {
		Stat st = s.st.get(key);
		// Status reads -1 whenever the server or service is disabled, even if stats remain from
		// earlier probes.
		return jo("id", key, "title", title, "enabled", en ? "1" : "0", "status", "" + (s.enabled && en && st != null ? st.status : -1),
				"summary", summary(st, res), "is_custom", custom ? "1" : "0");
	}

	/** An enabled service of an enabled server has not been measured yet. */
	static boolean waiting(Srv s) {
		if (!s.enabled) return false;
		List<String> keys = new ArrayList<>(s.svc);
		for (Check c : s.checks.values()) if ("1".equals(c.f.get("enabled"))) keys.add("custom_" + c.id);
		for (String k : keys) if (s.st.get(k) == null || s.st.get(k).status == -1) return true;
		return false;
	}

	static Object summary(Stat st, String res) {
		// A service never measured gets the string "0" instead of an object.
		if (st == null || st.ts == 0) return "0";
		JSONObject o = jo("status", "" + st.status, "status_ts", "" + st.ts, "request_time", times(st.rt), "connection_time", times(st.ct),
				"upTime", String.format(Locale.US, "%.1f", upPct(st)), "downTime", dur(st.downMs / 1000));
		return res == null ? o : put(o, "resource_data", res);
	}

	static JSONObject times(double[] a) { return jo("max", fmt(a[1]), "min", fmt(a[0]), "avg", fmt(a[2])); }
	/**
	 * For example upMs 9000 and downMs 1000 give 90.0. After only one probe no time has been
	 * summed, so it is 100 if up and 0 if down.
	 */
	static double upPct(Stat st) { long t = st.upMs + st.downMs; return t > 0 ? st.upMs * 100.0 / t : st.status == 1 ? 100 : 0; }
	/**
	 * 3725 s gives "1 h 2 min", 125 gives "2 min 5 s" and 42 gives "42 s".
	 */
	static String dur(long s) { return s >= 3600 ? s / 3600 + " h " + s % 3600 / 60 + " min" : s >= 60 ? s / 60 + " min " + s % 60 + " s" : s + " s"; }

	/** Load averages, CPU and RAM use of this machine, as the JSON string the app reads from resource_data. */
	static String resources() {
		try {
			// These files exist only on Linux; elsewhere the exception yields null and summaries
			// carry no resource_data.
			String[] load = Files.readString(Path.of("/proc/loadavg")).trim().split("\\s+");
			long total = 0, avail = 0;
			for (String l : Files.readAllLines(Path.of("/proc/meminfo"))) {
				String[] f = l.split("\\s+");
				// Both values are in kB. Used RAM is (total - avail) * 100 / total, so 8000000 and
				// 2000000 give 75.00.
				if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]);
				else if (f[0].equals("MemAvailable:")) avail = Long.parseLong(f[1]);
			}
			double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad() * 100;
			JSONObject c = jo("1", fmt(Double.parseDouble(load[0])), "2", fmt(Double.parseDouble(load[1])), "3", fmt(Double.parseDouble(load[2])),
					"percentage", fmt(Math.max(0, cpu)));
			return jo("cpuram", jo("cpu", c, "ram", jo("total_used", fmt(total > 0 ? (total - avail) * 100.0 / total : 0)))).toString();
		} catch (Exception e) { return null; }
	}

	// ---- probing

	List<Srv> probeAll(String user) throws InterruptedException {
		List<Srv> list;
		// A copy is taken so probing can iterate without the lock while other requests change the
		// map.
		synchronized (this) { list = new ArrayList<>(mine(user).values()); }
		probe(list);
		return list;
	}

	/** Probes every enabled service of every enabled server, in parallel and outside the lock, then records the outcomes. */
	void probe(List<Srv> list) throws InterruptedException {
		List<Runnable> jobs = new ArrayList<>();
		synchronized (this) {
			for (Srv s : list) {
				if (!s.enabled) continue;
				// The ip is read under the lock, so each probe uses the address as it was at this
				// moment.
				String ip = s.ip;
				for (String[] d : STD) {
					if (!s.svc.contains(d[0])) continue;
					int port = Integer.parseInt(d[2]);
					// Standard TCP services only connect; with nothing to send and readAlways
					// false, no reply is read.
					jobs.add(prober(s, d[0], port < 0 ? () -> ping(ip) : () -> exchange(ip, port, false, "", false, 500)));
				}
				for (Check c : s.checks.values()) {
					if (!"1".equals(c.f.get("enabled"))) continue;
					boolean udp = "2".equals(c.f.get("prot"));
					int port = toInt(c.f.get("port"));
					String send = c.f.getOrDefault("send_data", "");
					// A UDP check waits 1000 ms for a reply; a TCP check reads for 500 ms only
					// when it sends something.
					jobs.add(prober(s, "custom_" + c.id, () -> exchange(ip, port, udp, send, false, udp ? 1000 : 500)));
				}
			}
		}
		List<Thread> threads = new ArrayList<>();
		for (Runnable j : jobs) threads.add(daemon(j, "backend-probe"));
		// One thread per probe, all joined, so the call lasts about as long as the slowest probe.
		for (Thread t : threads) t.join();
	}

	Runnable prober(Srv s, String key, Supplier<Ex> probe) {
		return () -> {
			Ex r = probe.get();
			// The Stat is created on the first outcome for this key and updated under the lock.
			synchronized (this) { record(s.st.computeIfAbsent(key, k -> new Stat()), r, System.currentTimeMillis()); }
		};
	}

	/** The time since the previous probe counts for the status seen then; times come from successful probes only. */
	static void record(Stat st, Ex r, long now) {
		// For example status 1 at last = 1000 and now = 4000 adds 3000 to upMs. The first probe
		// (status -1) adds nothing.
		if (st.status == 1) st.upMs += now - st.last;
		else if (st.status == 0) st.downMs += now - st.last;
		if ((r.ok ? 1 : 0) != st.status) st.ts = now / 1000;
		st.status = r.ok ? 1 : 0;
		st.last = now;
		// A failure sets wasDown for good and leaves all times unchanged.
		if (!r.ok) { st.wasDown = true; return; }
		st.n++;
		acc(st.ct, r.ct, st.n);
		acc(st.rt, r.rt, st.n);
	}

	static void acc(double[] a, double v, int n) {
		// n = 1 with v = 10 gives min, max and average 10; then n = 2 with v = 20 gives min 10,
		// max 20 and average 10 + (20 - 10) / 2 = 15.
		a[0] = n == 1 ? v : Math.min(a[0], v);
		a[1] = Math.max(a[1], v);
		a[2] += (v - a[2]) / n;
	}

	static Ex ping(String host) {
		long t0 = System.nanoTime();
		try {
			// isReachable uses ICMP where the JVM may, and otherwise tries a TCP connection to
			// port 7.
			boolean ok = InetAddress.getByName(host).isReachable(1000);
			return new Ex(ok, ms(t0), ms(t0), "", ok ? null : "Host unreachable");
		} catch (Exception e) { return new Ex(false, 0, ms(t0), "", msg(e)); }
	}

	/**
	 * TCP: connect (1000 ms), send send_data if any, then read a reply if something was sent or readAlways is set.
	 * UDP: send send_data from a connected socket and wait for a reply; none (timeout, port unreachable) means down.
	 * JDK 17's connected datagram sockets silently drop empty datagrams, so an empty one goes out unconnected.
	 */
	static Ex exchange(String host, int port, boolean udp, String send, boolean readAlways, int timeout) {
		// A port of -1 from toInt on bad input ends here.
		if (port < 1 || port > 65535) return new Ex(false, 0, 0, "", "Invalid port " + port);
		long t0 = System.nanoTime();
		double ct = 0;
		byte[] out = send.getBytes(UTF_8);
		try {
			if (udp) try (DatagramChannel ch = DatagramChannel.open()) {
				InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(host), port);
				if (out.length == 0) ch.send(ByteBuffer.allocate(0), to);
				else ch.connect(to).write(ByteBuffer.wrap(out));
				DatagramSocket d = ch.socket();
				d.setSoTimeout(timeout);
				DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
				d.receive(p);
				// UDP has no connect step, so both times are the total time.
				return new Ex(true, ms(t0), ms(t0), new String(p.getData(), 0, p.getLength(), UTF_8), null);
			}
			try (Socket s = new Socket()) {
				// The connect timeout is always 1000 ms; timeout only bounds reading.
				s.connect(new InetSocketAddress(host, port), 1000);
				ct = ms(t0);
				if (out.length > 0) { s.getOutputStream().write(out); s.getOutputStream().flush(); }
				return new Ex(true, ct, ms(t0), out.length > 0 || readAlways ? readSome(s, timeout) : "", null);
			}
		} catch (Exception e) { return new Ex(false, ct, ms(t0), "", msg(e)); }
	}

	/** Reads until EOF, 64 KiB or a pause: the full timeout for the first bytes, 200 ms after them. */
	static String readSome(Socket s, int timeout) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		s.setSoTimeout(timeout);
		try {
			// The first read waits the full timeout, and each later read waits 200 ms. It stops at
			// end of stream, at a pause, or once 64 KiB is reached, which the last chunk can
			// exceed by up to 4095 bytes.
			for (int n; b.size() < 65536 && (n = s.getInputStream().read(buf)) > 0; s.setSoTimeout(200)) b.write(buf, 0, n);
		} catch (SocketTimeoutException e) {}
		return b.toString(UTF_8);
	}

	// ---- helpers

	static double ms(long t0) { return (System.nanoTime() - t0) / 1e6; }
	static String fmt(double v) { return String.format(Locale.US, "%.2f", v); }
	static String msg(Exception e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }
	static int toInt(String s) { try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; } }

	static String md5(String s) {
		// Every JDK provides MD5, so the checked exception is only rethrown unchecked.
		try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	/**
	 * The JSONException that put declares, for example for a non-finite number, is rethrown
	 * unchecked.
	 */
	static JSONObject put(JSONObject o, String k, Object v) { try { return o.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); } }
	static JSONObject jo(Object... kv) {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value, and each key must be a String.
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}


	/**
	 * Most answers share this form: a one-element array holding an object whose result is "1" or
	 * "0".
	 */
	static String arr(JSONObject o) { return new JSONArray().put(o).toString(); }
	static String ok() { return arr(jo("result", "1")); }
	static String fail(String message) { return arr(jo("result", "0", "message", message)); }
}
