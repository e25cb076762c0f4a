// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security.ejb;

public interface AccessTokenProviderRemote extends java.rmi.Remote {
	AccessToken getAccessToken() throws java.rmi.RemoteException;
}
