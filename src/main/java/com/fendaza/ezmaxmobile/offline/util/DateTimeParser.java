/*
 * Turns a date string into a Date by trying a chain of formats. It tries the configured default
 * (or the offline ISO pattern) in GMT first, then epoch milliseconds, then seven fixed dash and
 * slash patterns in the JVM default zone. All formatters are shared statics, so parsing goes
 * through the one synchronized method.
 */
package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.MaximoHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeParser {

	/**
	 * This is the fallback when no default format is configured, and parseDateTime sets its zone
	 * to GMT on each use.
	 */
	public static DateFormat dateFormatDefaultOffline = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private static DateFormat dateDashLong12Format = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm aaa");

	private static DateFormat dateDashLongFormat = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss");

	private static DateFormat dateDashShortFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	private static DateFormat dateSlashLong12Format = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm aaa");

	private static DateFormat dateSlashLongFormat = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm:ss");

	private static DateFormat dateSlashLong24Format = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");

	private static DateFormat dateSlashShortFormat = new SimpleDateFormat(
			"MM/dd/yyyy");

	/**
	 * Tries each pattern in a fixed order and returns the first successful result. Returns null
	 * for null or empty input, and throws the last ParseException when nothing matches. Calls
	 * take turns, as the formatters are shared and not thread-safe.
	 */
	public static synchronized Date parseDateTime(String dateString) throws ParseException {

		if (dateString == null || dateString.equals("")) {
			return null;
		}

		DateFormat dateEMMDefaultFormat = dateFormatDefaultOffline;
		String strEMMDateFormatDefault = MaximoHelper.getInstance().getEmmDefaultDateTimeFormat();
		// A non-empty configured format gets a fresh SimpleDateFormat on every call.
		if (strEMMDateFormatDefault != null && strEMMDateFormatDefault.length() > 0) {
			dateEMMDefaultFormat = new SimpleDateFormat(strEMMDateFormatDefault);
		}

		Date d = null;
		try {
			// GMT fits the literal trailing Z of the offline pattern, while the patterns below use
			// the JVM default zone.
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			dateEMMDefaultFormat.setTimeZone(gmtTime);
			d = dateEMMDefaultFormat.parse(dateString);
		} catch (ParseException eDefault) {

			try {
				Calendar cal = Calendar.getInstance();
				// A string of digits such as 86400000 is read as milliseconds since the epoch, one
				// day past it here.
				cal.setTimeInMillis(Long.valueOf(dateString).longValue());

				d = cal.getTime();
			} catch (NumberFormatException nfe) {

				try {
					// parse accepts a matching prefix and ignores trailing text, so within each
					// style longer patterns come first. Otherwise a date-only pattern would take a
					// full date-time string and drop its time.
					d = dateSlashLong24Format.parse(dateString);
				} catch (ParseException e1) {

					try {
						d = dateDashLong12Format.parse(dateString);
					} catch (ParseException e2) {

						try {
							d = dateDashLongFormat.parse(dateString);
						} catch (ParseException e3) {

							try {
								d = dateDashShortFormat.parse(dateString);
							} catch (ParseException e4) {

								try {
									d = dateSlashLong12Format.parse(dateString);
								} catch (ParseException e5) {

									try {
										d = dateSlashLongFormat
												.parse(dateString);
									} catch (ParseException e6) {

										d = dateSlashShortFormat
												.parse(dateString);
									}
								}
							}
						}
					}
				}
			}

		}

		return d;
	}
}
