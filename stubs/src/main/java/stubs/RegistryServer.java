// Stand-in for the load-balancing registry server (not available here): a small HTTP server on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.sf.json.JSONObject;

/**
 * Keeps the servers it is given (name=host:port[:node]), the users the app tells it about (add/remove),
 * blocked servers, the cache/cleanup turns and the resource MD5, and answers the registry calls from them,
 * under /emmreg. Start: java -cp ... stubs.RegistryServer 8090 server1=localhost:8080
 */
public class RegistryServer {
	/** a server: host, port, node, blocked, users on it */
	public static class Server {
		public String host, port, node;
		public boolean blocked;
		public final Set<String> users = new TreeSet<String>();
	}

	public final Map<String, Server> servers = new LinkedHashMap<String, Server>();
	public final Map<String, String> userServer = new HashMap<String, String>();
	public final List<String> calls = new ArrayList<String>();
	public String md5 = "";
	private long lastCache, lastCleanup;
	private final HttpServer http;

	public RegistryServer(int port, String... specs) throws IOException {
		for (String s : specs) {
			String[] nv = s.split("=", 2), hp = nv[1].split(":");
			Server sv = new Server();
			sv.host = hp[0];
			sv.port = hp[1];
			sv.node = hp.length > 2 ? hp[2] : null;
			servers.put(nv[0], sv);
		}
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/emmreg/", this::handle);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }
	public void stop() { http.stop(0); }

	private synchronized String answer(String path, Map<String, String> q) {
		String name = q.get("name"), user = q.get("user");
		Server sv = name == null ? null : servers.get(name);
		long now = System.currentTimeMillis();
		calls.add(path + " " + name + " " + user);
		switch (path) {
		case "/rest/connect":
			String pick = userServer.get(user);
			if (pick == null || !servers.containsKey(pick) || servers.get(pick).blocked) {
				pick = null;
				for (Map.Entry<String, Server> e : servers.entrySet())
					if (!e.getValue().blocked && (pick == null || e.getValue().users.size() < servers.get(pick).users.size())) pick = e.getKey();
				if (pick == null) return new JSONObject().element("ERROR", "No server is available for " + user + ".").toString();
				userServer.put(user, pick);
			}
			Server p = servers.get(pick);
			JSONObject o = new JSONObject().element("HOST", p.host).element("PORT", p.port).element("SERVER", pick);
			return (p.node != null ? o.element("NODE", p.node) : o).toString();
		case "/load/add":
			if (sv != null) { sv.users.add(user); userServer.put(user, name); }
			return "";
		case "/load/remove":
			if (sv != null) sv.users.remove(user);
			return "";
		case "/load/block":
		case "/load/unblock":
			if (sv != null) sv.blocked = path.endsWith("/block");
			return "";
		case "/load/refresh":
			for (Server s : servers.values()) if (!s.blocked) return "true";
			return "false";
		case "/rest/cache":
		case "/rest/cleanup":
			// one server of the cluster at a time: the turn is given once per interval (ms)
			long interval = Long.parseLong(q.containsKey("interval") ? q.get("interval") : "0");
			boolean cache = path.endsWith("cache"), may = now - (cache ? lastCache : lastCleanup) >= interval;
			if (may && cache) lastCache = now;
			if (may && !cache) lastCleanup = now;
			return String.valueOf(may);
		case "/rest/md5":
			if (q.containsKey("update")) md5 = q.get("update");
			return md5;
		case "/rest/status":
			JSONObject st = new JSONObject();
			for (Map.Entry<String, Server> e : servers.entrySet()) st.element(e.getKey(), new JSONObject().element("host", e.getValue().host).element("port", e.getValue().port)
					.element("blocked", e.getValue().blocked).element("users", e.getValue().users));
			return st.element("md5", md5).toString();
		default:
			return null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/emmreg".length()), body;
		try {
			body = answer(path, query(ex.getRequestURI().getRawQuery()));
		} catch (Throwable e) {
			e.printStackTrace();
			body = null;
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body);
		reply(ex, body == null ? 404 : 200, body == null ? "not found" : body);
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) for (String p : raw.split("&")) {
			String[] nv = p.split("=", 2);
			q.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
		}
		return q;
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
		ex.close();
	}

	/** args: port, then servers name=host:port[:node] */
	public static void main(String[] args) throws IOException {
		String[] specs = new String[args.length - 1];
		System.arraycopy(args, 1, specs, 0, specs.length);
		new RegistryServer(Integer.parseInt(args[0]), specs);
		System.out.println("Registry stand-in at http://localhost:" + args[0] + "/emmreg, servers " + String.join(" ", specs));
	}
}
