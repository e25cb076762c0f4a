// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.rmi.RemoteException;
import psdi.client.MXAbstractClientSession;
import psdi.common.parse.ParserServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

/** PARSER service: a condition is a where clause on the record's row; no condition is true, no record matches none. */
public class StubParserService implements ParserServiceRemote {
	final MXAbstractClientSession session;
	public StubParserService(MXAbstractClientSession session) { this.session = session; }
	public boolean getBoolean(String expression, MboRemote mbo) throws MXException, RemoteException {
		if (expression == null || expression.trim().length() == 0) return true;
		if (mbo == null) return false;
		return StubMeta.one("SELECT 1 FROM " + mbo.getName() + " WHERE " + mbo.getUniqueIDName() + "=? AND (" + expression + ")", mbo.getUniqueIDValue()) != null;
	}
}
