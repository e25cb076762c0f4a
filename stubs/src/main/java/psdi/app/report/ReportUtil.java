// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.report;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import psdi.util.MXException;

public class ReportUtil {
	public static String convertOnceToSchedule(Date date, Locale locale, TimeZone tz) throws MXException { throw new MXException("system", "notimplemented"); }
}
