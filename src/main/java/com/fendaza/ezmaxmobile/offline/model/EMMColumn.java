/*
 * Holds one column configuration entry as five string fields (name, autokey, autokeyprefix,
 * displaykey, uniqueKey), each read and written through a plain getter and setter with no checks
 * or defaults, so any value never set stays null.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * Maps a "column" configuration entry as a simple java object.
 *
 */
public class EMMColumn extends BaseObject {

	private static final long serialVersionUID = 1L;
	
	private String name;

	private String autokey;

	private String autokeyprefix;

	private String displaykey;

	/**
	 * Under JavaBeans naming this property is uniqueKey in camel case, while the other key
	 * properties are all lowercase.
	 */
	private String uniqueKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAutokey() {
		return autokey;
	}

	public void setAutokey(String autokey) {
		this.autokey = autokey;
	}

	public String getAutokeyprefix() {
		return autokeyprefix;
	}

	public void setAutokeyprefix(String autokeyprefix) {
		this.autokeyprefix = autokeyprefix;
	}

	public String getDisplaykey() {
		return displaykey;
	}

	public void setDisplaykey(String displaykey) {
		this.displaykey = displaykey;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	
}
