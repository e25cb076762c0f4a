package com.fendaza.ezmaxmobile.common.db;

/**
 * Thrown when an offline database cannot be opened or changed.
 */
public class DBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DBException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
