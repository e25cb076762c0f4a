package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.admintool.model.XmlObject;
import com.fendaza.ezmaxmobile.admintool.model.XmlProperties;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and edits the saved query XML. OfflineSavedQueryServiceImpl uses getSupportedAppsString
 * and getUserDefinedQueryPrefix inside SQL, and getRecordLimit for its record limit check.
 */
public interface OfflineSavedQueryXMLService {

	public void initXMLForDerby() throws Exception;

	public void verifyQueryAgainstXML(ServletContext servletContext, Connection conn) throws Exception;

	public String returnUniqueColumnForTable(String tableName) throws Exception;

	/**
	 * The result is wrapped in parentheses and used as a WHERE condition on QUERY Q, so it must be
	 * a valid SQL condition. When it has no characters, no prefix filter is applied.
	 */
	public String getUserDefinedQueryPrefix() throws Exception;

	public HashMap<String, String> buildTransentityMap(String tableName) throws Exception;

	public String findOnlineTableMap(String transEntityName) throws Exception;
	
	public String findAlternativeSearchKey(String transEntityName) throws Exception;

	public String getTimeout() throws Exception;
	
	/**
	 * Returned as text. checkRecordLimit treats a value that is not an integer, or is negative, as
	 * failing the limit.
	 */
	public String getRecordLimit() throws Exception;

	public List<XmlObject> getNonVerifiedXMLList() throws Exception;
	
	/**
	 * All three update methods write through the connection passed in by the caller.
	 */
	public void updateOfflinePortletTable(String token, Connection conn) throws Exception;

	public void updateOfflineStartCenterTable(String token, Connection conn) throws Exception;

	public void updateOfflineQueryTable(String token, Connection conn) throws Exception;
	
	/**
	 * Returns the document object containing the entire offline start center and page query info as a document object
	 * @return Document
	 * @throws Exception
	 */
	public Document getSavedQueryDocument() throws Exception;
	
	/**
	 * Sets a savedquery document object
	 * @param document
	 */
	public void setSavedQueryDocument(Document document);

	/**
	 * Returns a qouted comma seperated string of supported application names
	 * @return String
	 * @throws Exception
	 */
	public String getSupportedAppsString() throws Exception;
	
	/**
	 * Searches the saved query xml
	 * @param search, searchFlds, type
	 * @return List<XmlObject>
	 */
	public List<XmlObject> searchXML(String search, String searchFlds, int type) throws Exception;

	/**
	 * This method finds a query node in the saved query xml based on the queryID
	 * @param queryId
	 * @return
	 * @throws Exception
	 */
	public Node findXMLQueryNodeByID(String queryId) throws Exception;

	/**
	 * Checks the saved query xml for whether a query is marked to pulldown values instead of generating offline table
	 * @param offlinePortlet
	 * @return boolean
	 * @throws Exception
	 */
	public boolean checkQueryForPulldown(OfflinePortlet offlinePortlet) throws Exception;

	/**
	 * This commits the xml node or attribute data to the saved query xml
	 * @param xmlObject
	 * @param pass
	 * @throws Exception
	 */
	public void commitOfflineQuery(XmlObject xmlObject, Boolean pass) throws Exception;

	/**
	 * Enables or disables the query with the given id
	 * @param queryId
	 * @param enable
	 * @throws Exception
	 */
	public void enable_disableQuery(String queryId, Boolean enable) throws Exception;

	/**
	 * Returns true if xml document has been modified 
	 * prior to committing to the file
	 * @return boolean
	 */
	public boolean isSavedQueryDocumentModified();

	/**
	 * Returns the savedquery/configuration node
	 *  as a Node object
	 * from the
	 * SavedQuery document
	 * @return
	 * @throws Exception
	 */
	public Node getSavedQueryConfigNode() throws Exception;
	
	/**
	 * Sets global offline configuration properties from webconfig
	 * @param webconfigProperties
	 * @throws Exception 
	 */
	public void setSavedQueryConfigNode(XmlProperties webconfigProperties) throws Exception;

	
}
