/*
 * Holds one domain value as six string fields, each with a getter and a setter and no other logic.
 * Every field starts null until it is set.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * One value of a domain for the offline database. The property names are the column names.
 */
public class DomainSTD extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String domainid;
	private String value;
	private String maxvalue;
	private String description;
	private String siteid;
	private String orgid;

	/**
	 * The upper-case accessor names give JavaBeans property names such as DOMAINID and VALUE,
	 * because a name whose first two letters are capitals is not decapitalised. The lower-case
	 * field names play no part in those property names.
	 */
	public String getDOMAINID() {
		return domainid;
	}

	public void setDOMAINID(String domainid) {
		this.domainid = domainid;
	}

	public String getVALUE() {
		return value;
	}

	public void setVALUE(String value) {
		this.value = value;
	}

	public String getMAXVALUE() {
		return maxvalue;
	}

	public void setMAXVALUE(String maxvalue) {
		this.maxvalue = maxvalue;
	}

	public String getDESCRIPTION() {
		return description;
	}

	public void setDESCRIPTION(String description) {
		this.description = description;
	}

	public String getSITEID() {
		return siteid;
	}

	public void setSITEID(String siteid) {
		this.siteid = siteid;
	}

	public String getORGID() {
		return orgid;
	}

	public void setORGID(String orgid) {
		this.orgid = orgid;
	}
}
