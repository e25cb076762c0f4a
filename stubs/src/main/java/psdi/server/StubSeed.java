// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

/**
 * Called by the H2 INIT of maximo.db.url on every connection: lets VALUE be a column name, loads maxdb/seed.sql once per in-memory database.
 * As the server is up before the app, the web container opens the database once at start (META-INF/services), before two connections can race.
 */
public class StubSeed implements ServletContainerInitializer {
	public void onStartup(Set<Class<?>> classes, ServletContext ctx) throws ServletException {
		try {
			StubMeta.query("SELECT COUNT(*) FROM MAXUSER");
		} catch (MXException e) {
			throw new ServletException(e);
		}
	}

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
