/*
 * Checked exception that MboTemplate throws for every query failure, keeping the original as its
 * cause.
 */
package com.fendaza.ezmaxmobile.mbo;

public class MboException extends Exception {

	private static final long serialVersionUID = 1L;

	public MboException() {
		super();
	}

	public MboException(String message) {
		super(message);
	}

	public MboException(String message, Throwable cause) {
		super(message, cause);
	}

	public MboException(Throwable cause) {
		super(cause);
	}
	
}
