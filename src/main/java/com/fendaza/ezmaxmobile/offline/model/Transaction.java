package com.fendaza.ezmaxmobile.offline.model;

import java.util.Date;

import net.sf.json.JSONObject;

/**
 * Offline transaction model
 */
public class Transaction {
	/**
	 * transactionId is the numeric id. txId is a separate String id, and both are exported by
	 * toJSONObject.
	 */
	private long transactionId;
	private String entityId;
	private String entityName;
	private String txId;
	private String txEntityId;
	private String txEntityName;
	private String txRequest;
	/**
	 * The timestamp is held twice, as text and as a Date. The setters do not keep the two in step,
	 * so callers set each one they need.
	 */
	private String txTimestamp;
	private Date txDateTime;
	/**
	 * txHashCode and parentTxHashCode are not written by toJSONObject, so the JSON form does not
	 * carry them.
	 */
	private String txHashCode;
	private String parentTxHashCode;
	private String syncAction;
	private String userId;
	private String memo;
	private String status;
	private String responseMessage;
	
	/**
	 * Gets the transaction id
	 * @return long
	 */
	public long getTransactionId() {
		return transactionId;
	}

	/**
	 * Sets the transaction id
	 * @param transactionId
	 */
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Gets the entity id
	 * @return String
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * Sets the entity id
	 * @param entityId
	 */
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Gets the entity name
	 * @return String
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * Sets the entity name
	 * @param entityName
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Gets the transaction id
	 * @return String
	 */
	public String getTxId() {
		// This is the String txId, not the numeric transactionId.
		return txId;
	}

	/**
	 * Sets the transaction id
	 * @param String
	 */
	public void setTxId(String txId) {
		this.txId = txId;
	}

	/**
	 * Gets the transaction entity id
	 * @return String
	 */
	public String getTxEntityId() {
		return txEntityId;
	}

	/**
	 * Sets the transaction entity id
	 * @param String
	 */
	public void setTxEntityId(String txEntityId) {
		this.txEntityId = txEntityId;
	}

	/**
	 * Gets the transaction entity mappage name
	 * @return String
	 */
	public String getTxEntityName() {
		// This is the transaction's own entity name, separate from entityName.
		return txEntityName;
	}

	/**
	 * Sets the transaction entity mappage name
	 * @param String
	 */
	public void setTxEntityName(String txEntityName) {
		this.txEntityName = txEntityName;
	}

	/**
	 * Returns the request parameters
	 * @return String
	 */
	public String getTxRequest() {
		return txRequest;
	}

	/**
	 * Sets the request parameters
	 * @param String
	 */
	public void setTxRequest(String txRequest) {
		this.txRequest = txRequest;
	}

	/**
	 * Gets the transaction timestamp
	 * @return String
	 */
	public String getTxTimestamp() {
		return txTimestamp;
	}

	/**
	 * Sets the transaction timestamp
	 * @param String
	 */
	public void setTxTimestamp(String txTimestamp) {
		this.txTimestamp = txTimestamp;
	}

	/**
	 * Gets the transaction timestamp
	 * @return Date
	 */
	public Date getTxDateTime() {
		return txDateTime;
	}

	/**
	 * Sets the transaction timestamp
	 * @param Date
	 */
	public void setTxDateTime(Date txDateTime) {
		this.txDateTime = txDateTime;
	}

	/**
	 * Gets the transaction hash code
	 * @return String
	 */
	public String getTxHashCode() {
		return txHashCode;
	}

	/**
	 * Sets the transaction hash code
	 * @param String
	 */
	public void setTxHashCode(String txHashCode) {
		this.txHashCode = txHashCode;
	}

	/**
	 * Gets the parent transaction hash code
	 * @return String
	 */
	public String getParentTxHashCode() {
		return parentTxHashCode;
	}

	/**
	 * Sets the parent transaction hash code
	 * @param String
	 */
	public void setParentTxHashCode(String parentTxHashCode) {
		this.parentTxHashCode = parentTxHashCode;
	}

	/**
	 * Gets the synchronization action
	 * @return String
	 */
	public String getSyncAction() {
		return syncAction;
	}

	/**
	 * Sets the synchronization action
	 * @param String
	 */
	public void setSyncAction(String syncAction) {
		this.syncAction = syncAction;
	}

	/**
	 * Returns the user id who made the transaction
	 * @return String
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets the transaction user id
	 * @param String
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns transaction memo
	 * @return String
	 */
	public String getMemo() {
		return memo;
	}

	/**
	 * Sets the transaction memo
	 * @param String
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * Returns transaction status
	 * @return String
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the transaction status
	 * @param String
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the response message for the transaction synchronization
	 * @return String
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Sets the response message of the transaction synchronization
	 * @param String
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	/**
	 * Returns the transaction data as JSONObject
	 * @return JSONObject
	 */
	public JSONObject toJSONObject(){
		// Copies every field except the two hash codes. An unset transactionId is written as 0,
		// because a long field defaults to 0.
		JSONObject json = new JSONObject();
		
		json.put("transactionId", transactionId);
		json.put("entityId", entityId);
		json.put("entityName", entityName);
		json.put("txId", txId);
		json.put("txEntityId", txEntityId);
		json.put("txEntityName", txEntityName);
		json.put("txRequest", txRequest);
		json.put("txTimestamp", txTimestamp);
		json.put("txDateTime", txDateTime);
		json.put("syncAction", syncAction);
		json.put("userId", userId);
		json.put("memo", memo);
		json.put("status", status);
		json.put("responseMessage", responseMessage);
		
		return json;
	}
}
