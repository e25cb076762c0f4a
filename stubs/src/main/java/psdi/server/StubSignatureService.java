// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import psdi.app.signature.SignatureServiceRemote;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMboSet;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** SIGNATURE service: the saved queries (QUERY rows) of an application that are public or owned by the user. */
public class StubSignatureService implements SignatureServiceRemote {
	final MXAbstractClientSession session;
	public StubSignatureService(MXAbstractClientSession session) { this.session = session; }
	public MboSetRemote getQueriesForUser(String app, UserInfo ui) throws MXException {
		StubMboSet queries = (StubMboSet) session.getMboSet("QUERY");
		queries.setWhere("ispublic = :yes or owner = :&username&");
		queries.setQbe("APP", "=" + app);
		return queries;
	}
}
