// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.util;

public class MXAccessException extends MXException {
	public MXAccessException(String group, String key) { super(group, key); }
}
