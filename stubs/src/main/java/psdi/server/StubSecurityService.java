// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import psdi.client.MXAbstractClientSession;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;

public class StubSecurityService implements SecurityServiceRemote {
	public void disconnectUser(UserInfo ui, int reason) { MXAbstractClientSession.disconnectUser(ui); }
}
