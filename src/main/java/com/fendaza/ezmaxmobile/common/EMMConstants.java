/*
 * Shared string constants: message-level codes, license and user-check result names, session
 * attribute keys, a default document type and a home name.
 */
package com.fendaza.ezmaxmobile.common;

public class EMMConstants {
	
	public final static String EZMAXMOBILE = "EZMAXMOBILE";
	
	/**
	 * The four message levels are distinct one-letter values rather than their names, so a level
	 * is matched by comparing with these constants.
	 */
	public final static String ERROR = "a";
	public final static String WARNING = "b";
	public final static String INFO = "c";
	public final static String SUCCESS = "d";
	
	/**
	 * Each of these check-result constants has a value equal to its own name.
	 */
	public final static String INVALIDLICENSE = "INVALIDLICENSE";
	public final static String INVALIDUSER = "INVALIDUSER";
	public final static String BLOCKEDUSER = "BLOCKEDUSER";
	public final static String EXPIREDLICENSE = "EXPIREDLICENSE";
	public final static String NOTINEMMGROUP = "NOTINEMMGROUP";
	public final static String EXCEEDVALIDLICENSELIMIT = "EXCEEDVALIDLICENSELIMIT";
	
	//Default session attribute names
	public final static String DEFAULTSCID = "DEFAULT_SC_ID";
	public final static String CURRENTAPPNAME = "CURRENTAPPNAME";
	public final static String CURRENTMBONAME = "CURRENTMBONAME";
	public final static String CURRENTMBOLIST = "CURRENTMBOLIST";
	public final static String CURRENTMBOSET = "CURRENTMBOSET";
	public final static String WFASSIGNMENT = "WFASSIGNMENT";
	public final static String ADVANCEDSEARCHMBO = "ADVANCEDSEARCHMBO";
	
	public final static String DEFAULT_DOCTYPE = "Images";
	
	public static final String HOME = "home";
	
	public static final String UAAPPLICATIONKEY = "YOUR_UA_APPLICATION_KEY";
	public static final String UAAPPLICATIONSECRET = "YOUR_UA_APPLICATION_SECRET";
}
