// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.util;

public interface MXSessionImplFactory {
	MXSession getSession();
	MXSession getNewSession();
}
