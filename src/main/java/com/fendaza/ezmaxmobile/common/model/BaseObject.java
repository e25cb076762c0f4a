package com.fendaza.ezmaxmobile.common.model;

import java.io.Serializable;

/**
 * Base class of the offline configuration models.
 */
public class BaseObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
