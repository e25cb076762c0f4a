package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.MaximoHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates as strings. If the requested pattern fails, it falls back to the configured
 * default pattern, and returns null if that also fails.
 */
public class DateTimeFormatter {
	/**
	 * TIMEZONE_GMT string constant
	 */
	private static final String TIMEZONE_GMT = "GMT";

	/**
	 * DATE_FORMAT_ISO default format
	 */
    private static final String DATE_FORMAT_ISO_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * No time zone is set here, so output is in the JVM default zone. A null format makes the
     * SimpleDateFormat constructor throw, which sends it to the default-pattern fallback.
     */
    @Deprecated
    public static String formatDateTime(Date date, String format){
    	if(date == null){
    		date = new Date();
    	}
    	String formattedDate = null;
    	DateFormat dateFormat = null;
    	try {
    		// try to format the date based on the given format
    		dateFormat = new SimpleDateFormat(format);
    		formattedDate = dateFormat.format(date);
    	} catch (Exception e1) {
			try {
				// try to format the date based on default format
				String strEMMDateFormatDefault = MaximoHelper.getInstance().getEmmDefaultDateTimeFormat();
				dateFormat = new SimpleDateFormat(strEMMDateFormatDefault);
				formattedDate = dateFormat.format(date);
			} catch (Exception e) {
				// ignore error
			}
		}
    	return formattedDate;
    }
    
    /**
     * Format the current date
     */
    public static String formatToTimeZone(){
    	return formatToTimeZone(new Date(), null, null);
    }
    
    /**
     * Format the given date
     * @param date
     * @return
     */
    public static String formatToTimeZone(Date date){
    	return formatToTimeZone(date, null, null);
    }
    
    /**
     * Format the given date to the GMT timezone based on the given format
     * @param date
     * @return
     */
    public static String formatToTimeZone(Date date, String format){
    	return formatToTimeZone(date, format, null);
    }    
    
    /**
     * Format the given date to the given timezone based on the given format
     * @param date
     * @return
     */
    public static String formatToTimeZone(Date date, String format, String timeZone){
    	// A null date means the current time.
    	if(date == null){
    		date = new Date();
    	}
    	// An empty or null format or zone falls back to the ISO pattern in GMT.
    	if(format == null || format.length() == 0){
    		format = DATE_FORMAT_ISO_DEFAULT;
    	}
    	if(timeZone == null || timeZone.length() == 0){
    		timeZone = TIMEZONE_GMT;
    	}
    	String formattedDate = null;
    	DateFormat dateFormat = null;
    	TimeZone zone = null;
    	// An invalid pattern makes the SimpleDateFormat constructor throw. An unknown zone ID does
    	// not throw, because TimeZone.getTimeZone returns GMT for it.
    	try {
    		// try to format the date based on the given (or iso default) format
    		dateFormat = new SimpleDateFormat(format);
            zone = TimeZone.getTimeZone(timeZone);
            dateFormat.setTimeZone(zone);
			formattedDate = dateFormat.format(date);
		} catch (Exception e1) {
			// The fallback formats in the requested zone too.
			// If this also fails, the method returns null.
			try {
				// try to format the date based on default format
				String strEMMDateFormatDefault = MaximoHelper.getInstance().getEmmDefaultDateTimeFormat();
				dateFormat = new SimpleDateFormat(strEMMDateFormatDefault);
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
				formattedDate = dateFormat.format(date);
			} catch (Exception e) {
				// ignore error
			}
		}
    	return formattedDate;
    }    
}
