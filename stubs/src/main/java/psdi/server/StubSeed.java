// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Called by the H2 INIT of maximo.db.url on every connection: lets VALUE be a column name, loads maxdb/seed.sql once per in-memory database. */
public class StubSeed {
	public static synchronized void seed(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute("SET NON_KEYWORDS VALUE");
			try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='MAXUSER'")) {
				if (r.next() && r.getInt(1) > 0) return;
			}
			s.execute("RUNSCRIPT FROM 'classpath:maxdb/seed.sql'");
		}
	}
}
