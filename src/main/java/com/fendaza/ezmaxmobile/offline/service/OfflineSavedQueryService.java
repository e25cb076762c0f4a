package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;

/**
 * 
 * The interface for offlineSavedQueryService module
 */
public interface OfflineSavedQueryService {
	
	/**
	 * verifies entity name against maximo
	 * @param transEntityName
	 * @return
	 */
	public boolean verifyMaximoTable(String transEntityName) throws OfflineException;
	
	
	/**
	 * Returns map that associates the key of the offline db table imported with
	 * all of the resulting portlet container objects
	 * from the query result set.
	 * @param  userId, String
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap<String, List< OfflinePortlet >> buildQueryMap(String userId) throws Exception;
	
	
	/**
	 * Returns the query result set of all the potential offline ezmax mobile queries.
	 * Accounts for start center queries of the user and user defined queries.
	 * @param  userId, String
	 * @return List<DynaBean>
	 * @throws Exception
	 */
	public List<DynaBean> getUserPortletResultSet(String userId) throws Exception;
	
	
	/**
	 * Returns true if the record count of the SelectQuery
	 * is less than the value defined by SQ_RECORDLIMIT tag
	 * @throws Exception
	 */
	public boolean checkRecordLimit(SelectQuery selectquery)  throws Exception;

}
