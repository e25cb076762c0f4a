package com.fendaza.ezmaxmobile.common.model;

import java.io.Serializable;

/**
 * Base class of the models built from records of the server.
 */
public class BaseMaximoObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
