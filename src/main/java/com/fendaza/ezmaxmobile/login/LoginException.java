package com.fendaza.ezmaxmobile.login;

/**
 * Thrown when a session with the server cannot be opened.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginException(String msg) {
		super(msg);
	}

	public LoginException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
