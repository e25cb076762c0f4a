package com.fendaza.ezmaxmobile.user;

/**
 * Thrown when the profile of a user cannot be read.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
