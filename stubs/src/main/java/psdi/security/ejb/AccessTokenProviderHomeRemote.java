// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security.ejb;

public interface AccessTokenProviderHomeRemote extends java.rmi.Remote {
	AccessTokenProviderRemote create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
