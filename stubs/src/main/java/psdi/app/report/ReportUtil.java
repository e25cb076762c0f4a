// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.report;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import psdi.util.MXException;

public class ReportUtil {
	/** The schedule of a cron task instance that runs once, at date in the time zone tz: "once yyyy-MM-dd HH:mm:ss tz". */
	public static String convertOnceToSchedule(Date date, Locale locale, TimeZone tz) throws MXException {
		SimpleDateFormat f = new SimpleDateFormat("'once 'yyyy-MM-dd HH:mm:ss", locale);
		f.setTimeZone(tz);
		return f.format(date) + " " + tz.getID();
	}
}
