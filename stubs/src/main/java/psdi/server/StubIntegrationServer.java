// Stand-in for the server's integration endpoint (mxe.int.webappurl; no server here): a small HTTP server in this JVM over the seeded H2 database.
package psdi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXAccessException;
import psdi.util.MXException;

/**
 * POST {mxe.int.webappurl}/wf/{process}, Basic authorization (or MAXAUTH) of a MAXUSER, body
 * &lt;Initiate{process}&gt;&lt;{OBJ}MboKey&gt;&lt;{OBJ}&gt;&lt;{KEY}&gt;value&lt;/{KEY}&gt;...: starts the process on that record.
 * Answers the new instance, or a body holding "Error" and the reason (HTTP 401 when the sign-in fails).
 * Started on the port of the property the first time the property is read (StubServer.getProperty).
 */
public class StubIntegrationServer {
	private static final Set<Integer> PORTS = new HashSet<Integer>();

	static synchronized void start(String url) {
		int port = -1;
		try {
			URL u = new URL(url);
			port = u.getPort();
			if (!"localhost".equals(u.getHost()) || !PORTS.add(port)) return;
			HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s.createContext(u.getPath() + "/wf/", StubIntegrationServer::initiate);
			s.start();
		} catch (IOException e) {
			PORTS.remove(port);
		}
	}

	private static List<Element> children(Node n) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
		return l;
	}

	static void initiate(HttpExchange x) throws IOException {
		int code = 200;
		String reply;
		MXAbstractClientSession session = new MXAbstractClientSession();
		try {
			String process = x.getRequestURI().getPath().substring(x.getHttpContext().getPath().length());
			String auth = x.getRequestHeaders().getFirst("Authorization");
			auth = auth != null && auth.startsWith("Basic ") ? auth.substring(6) : x.getRequestHeaders().getFirst("MAXAUTH");
			String user = auth == null ? ":" : new String(Base64.getDecoder().decode(auth.trim()), StandardCharsets.UTF_8);
			session.setUserName(user.substring(0, Math.max(user.indexOf(':'), 0)));
			session.setPassword(user.substring(user.indexOf(':') + 1));
			session.connect();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement();
			Element rec = children(children(root).get(0)).get(0);
			MboSetRemote set = session.getMboSet(rec.getLocalName());
			set.setQbeExactMatch(true);
			for (Element k : children(rec)) {
				if (!StubMeta.columns(set.getName()).containsKey(k.getLocalName())) throw new MXException("system", "noattribute", new Object[] { k.getLocalName(), set.getName() });
				set.setQbe(k.getLocalName(), k.getTextContent());
			}
			MboRemote mbo = set.count() == 1 ? set.getMbo(0) : null;
			if (mbo == null) throw new MXException("system", "norecord", new Object[] { set.getName(), rec.getTextContent() });
			MboRemote wf = new StubWorkflowService(session).initiateWorkflow(process, mbo);
			reply = "<InitiateWFResponse><WFINSTANCE><WFID>" + wf.getLong("WFID") + "</WFID><OWNERID>" + mbo.getUniqueIDValue() + "</OWNERID></WFINSTANCE></InitiateWFResponse>";
		} catch (Exception e) {
			if (e instanceof MXAccessException) code = 401;
			reply = "<Error><message>" + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</message></Error>";
		} finally {
			session.disconnect();
		}
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
