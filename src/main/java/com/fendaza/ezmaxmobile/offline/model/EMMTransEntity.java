/*
 * Records one uploaded offline transaction as nine string fields with plain accessors and no
 * logic. The fields cover who sent it, which entity and transaction entity it touches, the request
 * body, its time and its sync action.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * One uploaded offline transaction.
 */
public class EMMTransEntity extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Stored with each transaction; nothing in this class ties it to a signed-in user.
	 */
	private String userToken;
	private String entityName;
	private String entityId;
	private String transEntityName;
	private String transEntityId;
	/**
	 * Holds the request as JSON text; nothing here parses or validates it.
	 */
	private String transJsonRequest;
	/**
	 * A string rather than a date type, so this class enforces no format or time zone.
	 */
	private String transTimeStamp;
	/**
	 * Free text, with no fixed set of values enforced here.
	 */
	private String syncAction;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getTransEntityName() {
		return transEntityName;
	}

	public void setTransEntityName(String transEntityName) {
		this.transEntityName = transEntityName;
	}

	public String getTransEntityId() {
		return transEntityId;
	}

	public void setTransEntityId(String transEntityId) {
		this.transEntityId = transEntityId;
	}

	public String getTransJsonRequest() {
		return transJsonRequest;
	}

	public void setTransJsonRequest(String transJsonRequest) {
		this.transJsonRequest = transJsonRequest;
	}

	public String getTransTimeStamp() {
		return transTimeStamp;
	}

	public void setTransTimeStamp(String transTimeStamp) {
		this.transTimeStamp = transTimeStamp;
	}

	public String getSyncAction() {
		return syncAction;
	}

	public void setSyncAction(String syncAction) {
		this.syncAction = syncAction;
	}
}
