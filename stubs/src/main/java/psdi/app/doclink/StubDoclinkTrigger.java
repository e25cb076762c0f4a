// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.doclink;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.h2.tools.TriggerAdapter;

/** Fills DOCLINKS.DESCRIPTION and WEBURL of a new row from its DOCINFO row and mxe.doclink.pathNN (local prefix=URL prefix), as the server shows them. */
public class StubDoclinkTrigger extends TriggerAdapter {
	public void fire(Connection con, ResultSet oldRow, ResultSet newRow) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT I.DESCRIPTION, COALESCE((SELECT SUBSTRING(P.PROPVALUE, LOCATE('=', P.PROPVALUE) + 1)"
				+ " || REPLACE(SUBSTRING(I.URLNAME, LOCATE('=', P.PROPVALUE)), '\\', '/') FROM MAXPROPVALUE P WHERE P.PROPNAME LIKE 'mxe.doclink.path%'"
				+ " AND LOCATE(SUBSTRING(P.PROPVALUE, 1, LOCATE('=', P.PROPVALUE) - 1), I.URLNAME) = 1 ORDER BY P.PROPNAME FETCH FIRST 1 ROW ONLY), I.URLNAME)"
				+ " FROM DOCINFO I WHERE I.DOCINFOID = ?")) {
			ps.setObject(1, newRow.getObject("DOCINFOID"));
			try (ResultSet r = ps.executeQuery()) {
				if (r.next()) {
					newRow.updateString("DESCRIPTION", r.getString(1));
					newRow.updateString("WEBURL", r.getString(2));
				}
			}
		}
	}
}
