package com.fendaza.ezmaxmobile.db;

/**
 * Thrown when a database request fails.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
