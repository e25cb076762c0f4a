package com.fendaza.ezmaxmobile.report;

/**
 * Thrown when a report cannot be listed, run or sent.
 */
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
