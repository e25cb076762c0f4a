// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import psdi.app.signature.SignatureServiceRemote;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** SIGNATURE service: declared only, since no job of the app reaches getQueriesForUser (BaseAction.listQueries and retrieveQueries have no caller). */
public class StubSignatureService implements SignatureServiceRemote {
	final MXAbstractClientSession session;
	public StubSignatureService(MXAbstractClientSession session) { this.session = session; }
	public MboSetRemote getQueriesForUser(String app, UserInfo ui) throws MXException { throw new MXException("system", "notimplemented"); }
}
