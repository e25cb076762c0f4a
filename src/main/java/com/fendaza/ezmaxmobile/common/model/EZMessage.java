package com.fendaza.ezmaxmobile.common.model;

import java.io.Serializable;

/**
 * A message shown to the user. The type is "a" (error), "b" (info), "c" (workflow directions)
 * or "d" (success).
 */
public class EZMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private String type;

	public EZMessage(String message, String type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
