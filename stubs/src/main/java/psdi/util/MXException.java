// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.util;

public class MXException extends Exception {
	private final String group, key;
	private final Object[] params;
	private Throwable detail;
	public MXException(String group, String key) { this(group, key, null, null); }
	public MXException(String group, String key, Object[] params) { this(group, key, params, null); }
	public MXException(String group, String key, Throwable t) { this(group, key, null, t); }
	public MXException(String group, String key, Object[] params, Throwable t) {
		super(group + "#" + key);
		if (t != null) initCause(t);
		this.group = group; this.key = key; this.params = params; this.detail = t;
	}
	public String getErrorGroup() { return group; }
	public String getErrorKey() { return key; }
	public Object[] getParameters() { return params; }
	public Throwable getDetail() { return detail; }
	public String getMessage() { String m = psdi.mbo.StubMeta.message(group, key, params); return m != null ? m : super.getMessage(); }
}
