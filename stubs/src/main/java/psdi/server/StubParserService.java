// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import psdi.client.MXAbstractClientSession;
import psdi.common.parse.ParserServiceRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** PARSER service; filled in by the workflow work. */
public class StubParserService implements ParserServiceRemote {
	final MXAbstractClientSession session;
	public StubParserService(MXAbstractClientSession session) { this.session = session; }
	public boolean getBoolean(String expression, MboRemote mbo) throws MXException { throw new MXException("system", "notimplemented"); }
}
