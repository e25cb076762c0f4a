/*
 * Formats SQL timestamp, date and time values for json-lib output as GMT strings with milliseconds
 * and a trailing Z, and turns null into JSON null. For object properties, Byte[] values also
 * become null. Any other value is cast to String.
 */
package com.fendaza.ezmaxmobile.json.preprocessors;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.sf.json.JSONNull;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

public class TimestampValueProcessor implements JsonValueProcessor {

	private DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	public TimestampValueProcessor() {
		// The pattern writes Z as a literal, so the output is a correct UTC time only because the
		// formatter's zone is set to GMT here.
		gmtFormat.setTimeZone(gmtZone);
	}

	@Override
	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		if (value == null) {
			return JSONNull.getInstance();
		} else if (value instanceof Timestamp) {
			return gmtFormat.format((Timestamp) value);
		} else if (value instanceof Date) {
			return gmtFormat.format((Date) value);
		} else if (value instanceof Time) {
			return gmtFormat.format((Time) value);
		} else {
			return ((String) value).toString();
		}
	}

	@Override
	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		if (value == null) {
			return JSONNull.getInstance();
		} else if (value instanceof Timestamp) {
			return gmtFormat.format((Timestamp) value);
		} else if (value instanceof Date) {
			return gmtFormat.format((Date) value);
		} else if (value instanceof Byte[]) {
			return JSONNull.getInstance();
		} else if (value instanceof Time) {
			return gmtFormat.format((Time) value);
		} else {
			return ((String) value).toString();
		}
	}

}
