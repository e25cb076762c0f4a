// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.StubMeta;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** Server of one session: properties from MAXPROPVALUE, services by name. */
public class StubServer implements MXServerRemote {
	final MXAbstractClientSession session;
	public StubServer(MXAbstractClientSession session) { this.session = session; }
	public Date getDate() { return new Date(); }
	public String getProperty(String name, UserInfo ui) throws MXException {
		List<Map<String, Object>> l = StubMeta.query("SELECT PROPVALUE FROM MAXPROPVALUE WHERE PROPNAME=?", name);
		// Reading mxe.int.webappurl here also starts the in-JVM integration listener on that URL's
		// port, a side effect the real server's getProperty does not have; there, reading a
		// property only returns its value.
		if ("mxe.int.webappurl".equals(name) && !l.isEmpty()) StubIntegrationServer.start((String) l.get(0).get("PROPVALUE"));
		return l.isEmpty() ? null : (String) l.get(0).get("PROPVALUE");
	}
	public Properties getConfig(UserInfo ui) throws MXException {
		Properties p = new Properties();
		for (Map<String, Object> r : StubMeta.query("SELECT PROPNAME, PROPVALUE FROM MAXPROPVALUE WHERE PROPVALUE IS NOT NULL")) p.put(r.get("PROPNAME"), r.get("PROPVALUE"));
		return p;
	}
	public String getBaseLang() throws MXException {
		String l = getProperty("mxe.baselang", null);
		return l == null ? "EN" : l;
	}
	public Object lookup(String service) throws MXException {
		if ("SECURITY".equals(service)) return new StubSecurityService();
		if ("WORKFLOW".equals(service)) return new StubWorkflowService(session);
		if ("BIRTREPORT".equals(service)) return new StubReportService(session);
		if ("SIGNATURE".equals(service)) return new StubSignatureService(session);
		if ("PARSER".equals(service)) return new StubParserService(session);
		throw new MXException("system", "notbound", new Object[] { service });
	}
}
