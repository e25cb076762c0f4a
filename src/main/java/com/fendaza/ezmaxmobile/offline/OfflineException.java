package com.fendaza.ezmaxmobile.offline;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;

/**
 * Thrown when an offline build or upload fails.
 */
public class OfflineException extends BaseMaximoException {

	private static final long serialVersionUID = 1L;

	public OfflineException(String msg) {
		super(msg);
	}

	public OfflineException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
