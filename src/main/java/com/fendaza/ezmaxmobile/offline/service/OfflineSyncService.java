package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.user.model.User;

import javax.servlet.ServletContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import psdi.mbo.MboRemote;

public interface OfflineSyncService {

	public abstract String processTransaction(EMMTransEntity txEntity)
			throws OfflineException;

	/**
	 * Two upload overloads exist; the second also takes the server name, context path and port of
	 * the request.
	 */
	public abstract JSONObject uploadOfflineTransactions(String jsonParam);

	void processOfflineTransactions(String deviceId, String jsonParam, ServletContext context, String token) throws OfflineException;

	public abstract User getUser();

	public abstract void setUser(User user);

	public abstract OfflineConfig getOfflineConfig();

	public abstract void setOfflineConfig(OfflineConfig offlineConfig);

	public abstract JSONArray getTransactionAutoKeyMapArray(String deviceId, String jsonParam, ServletContext context);

	JSONObject convertRequestEntityToJSON(String entityElementName, String jsonRequest)
			throws OfflineException;

	JSONObject uploadOfflineTransactions(String jsonParam, String serverName, String contextPath, int serverPort);

	/**
	 * Takes separate column names for the transaction entity and for the auto-key mapping lookup.
	 */
	String getAutoKeyMap(JSONObject transEntity, String autoKeyColumn,
			String autoKeyTransentitycolumn);
	
	void saveAutoKeyMap(String entityName, JSONObject transEntity, MboRemote mboServer);
}
