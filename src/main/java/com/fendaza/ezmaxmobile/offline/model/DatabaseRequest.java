/*
 * Plain bean with one getter and setter per column and no logic. Dates and status are strings
 * taken and returned as given, so their formats and allowed values depend on the code that fills
 * them.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * A queued request to build an offline database (one dbrequests row).
 */
public class DatabaseRequest extends BaseObject {

	private static final long serialVersionUID = 1L;

	private long databaseid;
	private String reqtype;
	private String status;
	private String url;
	/**
	 * Kept as text, not parsed; comparing two of these dates compares strings.
	 */
	private String reqdate;
	private String syncdate;
	private String userid;
	private String message;
	/**
	 * An int that stays 0 unless set; nothing here derives it from the other requests.
	 */
	private int position;

	public long getDatabaseid() {
		return databaseid;
	}

	public void setDatabaseid(long databaseid) {
		this.databaseid = databaseid;
	}

	public String getReqtype() {
		return reqtype;
	}

	public void setReqtype(String reqtype) {
		this.reqtype = reqtype;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReqdate() {
		return reqdate;
	}

	public void setReqdate(String reqdate) {
		this.reqdate = reqdate;
	}

	public String getSyncdate() {
		return syncdate;
	}

	public void setSyncdate(String syncdate) {
		this.syncdate = syncdate;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
