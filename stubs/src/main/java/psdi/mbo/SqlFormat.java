// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.util.Date;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** Fills the bind variables (:USER, :&PERSONID&, ...) of a where clause with literals. */
public class SqlFormat {
	private final UserInfo ui;
	private final String sql;
	public SqlFormat(UserInfo ui, String sql) { this.ui = ui; this.sql = sql; }
	public String format() throws MXException { return StubMeta.bind(sql, null, ui, null); }
	public static String getTimestampFunction(Date d) { return StubMeta.literal(d); }
}
