// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.util;

public class MXSystemException extends MXException {
	public MXSystemException(String group, String key) { super(group, key); }
	public MXSystemException(String group, String key, Throwable t) { super(group, key, t); }
	public MXSystemException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
