/*
 * Holds the string keys and status values used by the offline sync and tracking code: the request
 * types INIT, DELTA and ATTACHMENT, JSON keys, and row statuses.
 */
package com.fendaza.ezmaxmobile.offline;

public class EMMOfflineConstants {
	
	public static final String EMMDOCINFO = "EMMDOCINFO";
	/**
	 * RECEIVED, PROCESSED and ERROR are the statuses offered by the transaction tracking action,
	 * and PROCESSED is also written when an attachment upload finishes.
	 */
	public static final String RECEIVED = "RECEIVED";
	public static final String PROCESSED = "PROCESSED";
	public static final String ERROR = "ERROR";
	public static final String COMP = "COMP";
	public static final String PROCESS = "PROCESS";
	public static final String POSITION = "POSITION";
	public static final String THRESHOLD = "THRESHOLD";
	public static final String STATUS = "STATUS";
	public static final String INIT_REQUEST_TYPE = "INIT";
	public static final String DELTA_REQUEST_TYPE = "DELTA";
	public static final String ATTACHMENT_REQUEST_TYPE = "ATTACHMENT";
	public static final String ACTION = "ACTION";
	public static final String CHECKSUM = "CHECKSUM";
	public static final String ATTACHMENTS = "ATTACHMENTS";
	public static final String ERRORS = "ERRORS";
	public static final String ERRORCOUNT = "ERRORCOUNT";
	public static final String TXNAUTOKEYMAP = "TXAUTOKEYMAP";


}
