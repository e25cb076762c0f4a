package com.fendaza.ezmaxmobile.offline.action;

/**
 * Provides the data of the path-form actions that OfflineSqlDataProviderAction does not have,
 * read through the server's business objects. No action of offlineconfig.xml needs one yet.
 *
 */
public class OfflineMboDataProviderAction extends BaseOfflineInitAction {
	/**
	 * Default SerialVersion ID for this Serializable class.
	 */
	private static final long serialVersionUID = 1L;
}
