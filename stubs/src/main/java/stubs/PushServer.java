// Stand-in for the push notification server (not available here): a small HTTP server on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stores the notifications pushed to it (/API/push) and answers the lists (/notification/listall by
 * alias "client_person" or tag "client_group", /notification/listhistory by refnum) and the mark-read
 * (/notification/display) from them. Start: java -cp ... stubs.PushServer 8091 [token]
 */
public class PushServer {
	public final List<JSONObject> notifications = new ArrayList<JSONObject>();
	private final String token;
	private final HttpServer http;

	public PushServer(int port, String token) throws IOException {
		this.token = token;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }
	public void stop() { http.stop(0); }

	private synchronized String answer(String path, Map<String, String> q) {
		if (token != null && !token.equals(q.get("token"))) return null;
		JSONArray page = new JSONArray();
		if (path.equals("/API/push")) {
			JSONObject n = JSONObject.fromObject(q.get("jsonParam"));
			n.element("id", notifications.size() + 1).element("sentdate", new Date().getTime()).element("read", false);
			notifications.add(n);
			return n.toString();
		}
		int max = Integer.parseInt(q.getOrDefault("max", "0")), offset = Integer.parseInt(q.getOrDefault("offset", "0")), skipped = 0;
		for (int i = notifications.size() - 1; i >= 0 && (max <= 0 || page.size() < max); i--) {
			JSONObject n = notifications.get(i);
			boolean match;
			if (path.equals("/notification/listhistory")) {
				match = n.optString("refnum").equals(q.get("refnum"));
			} else if (path.equals("/notification/listall") || path.equals("/notification/display")) {
				match = forAlias(n, q.get("alias")) || Arrays.asList(q.getOrDefault("tag", "").split(",")).contains(n.optString("client") + "_" + n.optString("group", "-"));
				if (path.endsWith("display")) {
					if (!match || n.getInt("id") != Integer.parseInt(q.get("id"))) continue;
					return n.element("read", true).element("readby", q.get("readby")).element("readdate", new Date().getTime()).toString();
				}
			} else {
				return null;
			}
			if (match && skipped++ >= offset) page.add(n);
		}
		return path.endsWith("display") ? "{}" : page.toString();
	}

	private static boolean forAlias(JSONObject n, String alias) {
		for (String p : n.optString("person").split(",")) if ((n.optString("client") + "_" + p.trim()).equalsIgnoreCase(alias)) return true;
		return false;
	}

	private void handle(HttpExchange ex) throws IOException {
		String body;
		try {
			body = answer(ex.getRequestURI().getPath(), RegistryServer.query(ex.getRequestURI().getRawQuery()));
		} catch (Throwable e) {
			e.printStackTrace();
			body = null;
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + body);
		RegistryServer.reply(ex, body == null ? 404 : 200, body == null ? "not found" : body);
	}

	/** args: port [token] */
	public static void main(String[] args) throws IOException {
		new PushServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("Push stand-in at http://localhost:" + args[0]);
	}
}
