/*
 * Keeps the saved-query XML document (root EZMAXMOBILE_OFFLINE_SQ_DEF) both as the SAVEDQUERYXML
 * row of XMLTABLE and as a file in the offline XML folder, and serves lookups and edits on it.
 * initXMLForDerby seeds that row first, from the file if present or from a built default. Later
 * reads of the document go through getSavedQueryDocument, which re-parses the row on every call
 * and keeps the cached DOM only while its lastmodified stamp is at least as new. Edits change that
 * cached DOM, raise the modified flag and call commitToXMLFile, which stamps the time, writes the
 * file and the row, then lowers the flag. verifyQueryAgainstXML pulls online saved queries into
 * the document and probes their clauses on a local connection, while the update* methods copy
 * offline-ready clauses into local tables.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.admintool.model.XmlObject;
import com.fendaza.ezmaxmobile.admintool.model.XmlProperties;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.login.service.LoginServiceImpl;
import com.fendaza.ezmaxmobile.offline.model.EMMDBModel;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import psdi.mbo.SqlFormat;

/**
 * Prototype scope gives each Spring lookup its own instance, so the cached documents and the
 * modified flag belong to one instance and are not shared between callers.
 */
@Scope("prototype")
@Component
public class OfflineSavedQueryXMLServiceImpl implements OfflineSavedQueryXMLService {

	private static Log log = LogFactory
			.getLog(OfflineSavedQueryXMLServiceImpl.class);
	/**
	 * Gate for commitToXMLFile: nothing is written while it is false. Editing methods set it, and
	 * only a successful commit clears it.
	 */
	private boolean savedQueryDocumentModified;
	/**
	 * Built once at class load. The file is written on every successful commit but read only by
	 * initXMLForDerby, and only when the database row is missing.
	 */
	private static String savedQueryDocumentFileName = OfflineUtils
			.getXmlFolder()
			+ File.separator
			+ OfflineUtils.SAVEDQUERY_XML_FILENAME
			+ ".xml";
	/**
	 * Cached DOM that edits are made on. getSavedQueryDocument swaps it out when the stored copy
	 * carries a newer lastmodified value, so uncommitted edits last only while the stamps stay in
	 * that order.
	 */
	private Document savedQueryDocument;
	/**
	 * Parsed from disk on first use and never reloaded; used read-only for the entity and column
	 * lookups.
	 */
	private Document offlineConfigDocument;

	@Autowired
	private OfflineService offlineService;
	@Autowired
	protected WebApplicationContext applicationContext;
	@Autowired
	protected User user;

	/**
	 * The context is also needed by getOfflineConfigDocument to locate the offline config file
	 * through the servlet context.
	 */
	@Autowired
	public OfflineSavedQueryXMLServiceImpl(
			WebApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Checks to see if the XMLTABLE table exists in the database,
	 * if it doesn't it will first create it and then it will populate the table
	 * with the saved query xml document (read from the file or built as a default)
	 *
	 * @throws Exception
	 */
	@Override
	public void initXMLForDerby() throws Exception {
		// Without a connection the method returns quietly, leaving the table neither checked nor
		// seeded.
		Connection conn = null;		
		try {
			conn = DBUtils.getConnection();
		} catch (SQLException e2) {
			e2.printStackTrace();
			return;
		}
		
		// The probe query fails with SQLException when XMLTABLE does not exist, and that failure
		// is the signal to create the table. Errors from the creation itself are only printed.
		try {
			log.debug("############ FINDING XML Table #########");
			PreparedStatement ps = conn
					.prepareStatement("SELECT DOCUMENTNAME FROM XMLTABLE");
			ps.execute();
		} catch (SQLException e) {
			try {
				log.debug("############ Creating XML Table #########");
				EMMDBModel.createXMLTable();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		}

		try {

			// An existing SAVEDQUERYXML row is left as it is, so the file never overwrites what
			// the database already holds.
			PreparedStatement ps = conn
					.prepareStatement("SELECT DOCUMENTNAME FROM XMLTABLE WHERE DOCUMENTNAME = 'SAVEDQUERYXML'");
			ps.execute();

			CustomRowSetDynaClass rsdc = new CustomRowSetDynaClass(
					ps.getResultSet(), false, true);
			if (rsdc.getRows().size() == 0) {

				File xmlDocument = new File(savedQueryDocumentFileName);
				if (xmlDocument.exists()) {
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory
							.newInstance();
					// External general and parameter entities are switched off before parsing the
					// file.
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = builderFactory
							.newDocumentBuilder();
					Document xmlDoc = builder.parse(savedQueryDocumentFileName);
					
					// strip line breaks before storing the document in the database
					 TransformerFactory tf = TransformerFactory.newInstance();
			            Transformer transformer = tf.newTransformer();
			            StringWriter writer = new StringWriter();            
			            transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			            
			            // Removes every CR and LF, so "a\r\nb" becomes "ab". Other whitespace,
			            // such as spaces between tags, stays in place.
			            String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
			            		            
			            QueryRunner run = new QueryRunner();
			            
			            String sql = "INSERT INTO XMLTABLE (DOCUMENTNAME, DOCUMENT) VALUES ('SAVEDQUERYXML', ?)";
			            
			            run.update(conn, sql, output);
			            conn.commit();
					
					// The finally block closes the connection again; closeQuietly accepts an
					// already closed connection.
					DbUtils.closeQuietly(conn);
				} else {
					// Its millisecond value becomes the root's lastmodified attribute, which
					// compareCachedDocumentToDB compares as a long.
					Date date = new Date();
					// build a new xml and insert into derby
					DocumentBuilderFactory docFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

					// root elements
					Document doc = docBuilder.newDocument();
					Element root = doc
							.createElement("EZMAXMOBILE_OFFLINE_SQ_DEF");
					root.setAttribute("lastmodified", String.valueOf(date.getTime()));
					Element tableMaps = doc.createElement("TABLE_MAPS");
					// SAVED_QUERY_MAPS is appended first, so the children come out in the order
					// SAVED_QUERY_MAPS, TABLE_MAPS, SQ_EXEC_CONFIG.
					root.appendChild(doc.createElement("SAVED_QUERY_MAPS"));

					Element tableMap = doc.createElement("TABLE");
					Element onlineTable = doc.createElement("ONLINE");
					Element offlineTable = doc.createElement("OFFLINE");

					// The single default table mapping pairs online TICKET with offline SR;
					// findOnlineTableMap("SR") reads it back as "TICKET".
					onlineTable.setAttribute("maximotablename", "TICKET");
					offlineTable.setAttribute("transentityname", "SR");

					tableMap.appendChild(onlineTable);
					tableMap.appendChild(offlineTable);

					tableMaps.appendChild(tableMap);

					// Default execution settings: clause-name prefixes, timeout 30, record limit
					// 5000 and the supported app list, which the getters and
					// getOnlineQueriesResultSetList read later.
					Element configRoot = doc.createElement("SQ_EXEC_CONFIG");
					Element sqPrefix = doc.createElement("SQ_PREFIX");
					sqPrefix.setTextContent("EMM_,EZMM_");
					configRoot.appendChild(sqPrefix);
					
					Element sqTimeout = doc.createElement("SQ_TIMEOUT");
					sqTimeout.setTextContent("30");
					configRoot.appendChild(sqTimeout);
					
					Element sqRecordLimit = doc.createElement("SQ_RECORDLIMIT");
					sqRecordLimit.setTextContent("5000");
					configRoot.appendChild(sqRecordLimit);
					
					Element sqSupportedApps = doc.createElement("SQ_SUPPORTEDAPPS");
					sqSupportedApps.setTextContent("WOTRACK,SR,INVENTOR,ASSET");
					configRoot.appendChild(sqSupportedApps);

					root.appendChild(tableMaps);
					root.appendChild(configRoot);

					doc.appendChild(root);

					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					StringWriter writer = new StringWriter();
					
					transformer.transform(new DOMSource(doc), new StreamResult(
							writer));

					// strip line breaks before storing the document in the
					// database
					String output = writer.getBuffer().toString()
							.replaceAll("\n|\r", "");

					QueryRunner run = new QueryRunner();

					String sql = "INSERT INTO XMLTABLE (DOCUMENTNAME, DOCUMENT) VALUES ('SAVEDQUERYXML', ?)";

					run.update(conn, sql, output);
					conn.commit();

					DbUtils.closeQuietly(conn);

					// The probe statement is closed only on this branch.
					DbUtils.closeQuietly(ps);
				}
				
			}

		} catch (SQLException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
			
		} catch (SAXException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
		} catch (TransformerException e) {
			e.printStackTrace();
			log.error(e);
			throw new Exception(e);
		} finally{
			DbUtils.closeQuietly(conn);
		}		
	}

	/**
	 * Loads the saved queries of the supported apps from the online database,
	 * adds the ones missing from the saved query xml and updates the ones that
	 * have changed
	 * 
	 * @throws Exception
	 */
	@Override
	public void verifyQueryAgainstXML(ServletContext context, Connection conn)
			throws Exception {

		// Each row carries QUERYID, CLAUSE, DESCRIPTION, CLAUSENAME, APP, MAINTBNAME and
		// EXTENDSOBJECT from the union query.
		List<DynaBean> onlineQueries = getOnlineQueriesResultSetList();
		for (int i = 0; i < onlineQueries.size(); i++) {
			DynaBean row = onlineQueries.get(i);

			// Ids are matched as strings, so a null QUERYID is looked up as the text "null".
			Node queryNode = findXMLQueryNodeByID(String.valueOf(row
					.get("QUERYID")));
			if (queryNode == null) {// for query found in online that isn't
									// found
									// in offline, add to offline
				addQueryToXML(row);
				// The probe runs after the node is added. findXMLQueryNodeByID then gets the
				// cached DOM back, because the cache's stamp still equals the stored one, so the
				// new uncommitted node is found.
				testQueryAgainstSQLite(String.valueOf(row.get("QUERYID")), conn);
				if (!this.isSavedQueryDocumentModified()) {
					this.setSavedQueryDocumentModified(true);
				}
			} else {
				// check the existing query node in offline to see if it has
				// been modified
				checkExistingQueryNodeHasBeenModified(queryNode, row, conn);

			}
			// The commit runs once per row but writes only when this row or an earlier one raised
			// the flag, so unchanged rows cost nothing.
			commitToXMLFile(getSavedQueryDocument(), "");
		}
	}

	/**
	 * Returns true only when the query's OFFLINE child has pulldownenabled equal to "Y" (any
	 * case), and false when no query has this portlet's id. Only element children named OFFLINE
	 * count, and the last one found wins.
	 */
	@Override
	public boolean checkQueryForPulldown(OfflinePortlet offlinePortlet)
			throws Exception {

		// find the query node by id
		Node node = findXMLQueryNodeByID(String.valueOf(offlinePortlet.getId()));

		if (node != null) {
			Node offlineNode = null;
			NodeList childrenNodes = node.getChildNodes();

			for (int i = 0; i < childrenNodes.getLength(); i++) {
				Node childNode = childrenNodes.item(i);
				if (childNode.getNodeName().equalsIgnoreCase("OFFLINE")
						&& childNode.getNodeType() == Node.ELEMENT_NODE) {
					offlineNode = childNode;
				}
			}

			if (offlineNode.getAttributes().getNamedItem("pulldownenabled")
					.getNodeValue().equalsIgnoreCase("Y")) {
				return true;
			} else {
				return false;
			}
		}

		else {
			return false;
		}
	}

	/**
	 * Looks in the offline config document for any element whose name attribute equals tableName,
	 * then for COLUMN elements under its COLUMNS that carry a uniquekey attribute. It returns the
	 * text of the first match, or "" when there is none.
	 */
	@Override
	public String returnUniqueColumnForTable(String tableName) throws Exception {
		String uniqueKey = "";
		XPath xPath = XPathFactory.newInstance().newXPath();
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("tableName", tableName);
		// Binding tableName as $tableName keeps the value out of the expression text, so quotes in
		// a table name cannot break the XPath.
		bindVariables(xPath, variables);
		try {
			NodeList nodes = (NodeList) xPath.compile(
					"//*[@name=$tableName]" + "/COLUMNS//COLUMN[@uniquekey]").evaluate(
							this.getOfflineConfigDocument(), XPathConstants.NODESET);
			
			Node node = nodes.item(0);
			
			if (node != null){
				uniqueKey = node.getTextContent();
			}

		} catch (XPathExpressionException e) {
			// The logged expression quotes the value only for readability; the one evaluated uses
			// the bound variable.
			log.error("XPATH QUERY ERROR -  Query executed : //*[@name='"
					+ tableName + "']" + "/COLUMNS//COLUMN[@uniquekey]. Verify "
					+ OfflineUtils
							.getOfflineConfigXMLFilePath(applicationContext
									.getServletContext()) + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}

		return uniqueKey;
	}

	/**
	 * Logs in from the token and, for every query whose OFFLINE has both flags "Y", writes the
	 * translated clause into the PORTLET row with the same QUERYID. Nothing happens for a null
	 * token.
	 */
	@Override
	@SuppressWarnings("resource")
	public void updateOfflinePortletTable(String token, Connection conn)
			throws Exception {
		PreparedStatement stmt = null;
		try {
			if (token != null) {
				String[] arr = token.split("\\|");
				// A token with no "|" is decrypted first, and the plain text is split on "|". The
				// first two fields are passed to the login.
				if (arr.length <= 1) {
					DesEncrypter enc = DesEncrypter.getInstance();
					String unEncryptedValue = enc.decrypt(token);
					arr = unEncryptedValue.split("\\|");
				}
				// The login supplies the session UserInfo that SqlFormat needs below; a failed
				// login surfaces as the wrapped LoginException.
				user = new LoginServiceImpl().login(arr[0], arr[1]);

				// grab all offline ready query nodes
				NodeList offlineReadyNodes = findOfflineReadyNodes();

				// get the query string out of each node for offline update it +
				// the queryid from the node
				for (int i = 0; i < offlineReadyNodes.getLength(); i++) {

					// Relies on ONLINE being the first child and OFFLINE the last, which is how
					// addQueryToXML builds each SAVED_QUERY.
					Node onlineNode = offlineReadyNodes.item(i).getFirstChild();
					Node offlineNode = offlineReadyNodes.item(i).getLastChild();

					String where = "";

					// The offline clause wins when it has any text; otherwise the online clause is
					// used.
					if (offlineNode.getTextContent().equals("")
							|| offlineNode.getTextContent().length() < 1) {
						where = onlineNode.getTextContent();
					} else {
						where = offlineNode.getTextContent();
					}

					// ORDER BY, LIMIT and OFFSET are removed together with their comma-separated
					// item lists, and the patterns match upper case only. "STATUS='X' ORDER BY A,
					// B" becomes "STATUS='X' ". The result then goes through SqlFormat,
					// upper-casing and trimming, and a leading WHERE is dropped.
					String translatedWhereClause = removeExtraWhere(new SqlFormat(
							user.getSession().getUserInfo(),
							where.replaceAll(
									"ORDER BY [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "")
									.replaceAll(
											"LIMIT [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*",
											"")
									.replaceAll(
											"OFFSET [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*",
											"")).format().toUpperCase()
							.trim());

					String sql = "UPDATE PORTLET SET OFFLINEREADY = \"Y\", CLAUSE = ? WHERE QUERYID = ?";

					// A new statement is prepared for each node.
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, translatedWhereClause);
					stmt.setString(2, offlineReadyNodes.item(i).getAttributes()
							.getNamedItem("id").getNodeValue());

					stmt.execute();

					// Committing after each node keeps earlier rows updated even if a later node
					// fails.
					conn.commit();
				}
			}
		} catch (LoginException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			if (stmt != null){
				DbUtils.closeQuietly(stmt);
			}
		}

	}

	/**
	 * Logs in the user from the token and marks a default start center if
	 * none is marked yet
	 * 
	 * @param token
	 * @param conn
	 * @throws Exception
	 */
	@Override
	@SuppressWarnings("resource")
	public void updateOfflineStartCenterTable(String token, Connection conn)
			throws Exception {
		// Statement shared by the lookup and the update below.
		Statement stmt = null;
		try {
			if (token != null) {
				String[] arr = token.split("\\|");
				// Same token rule as updateOfflinePortletTable: a token without "|" is decrypted
				// before splitting.
				if (arr.length <= 1) {
					DesEncrypter enc = DesEncrypter.getInstance();
					String unEncryptedValue = enc.decrypt(token);
					arr = unEncryptedValue.split("\\|");
				}
				user = new LoginServiceImpl().login(arr[0], arr[1]);

				// look for a default start center
				stmt = conn.createStatement();
				String queryForDefault = "SELECT * FROM STARTCENTER WHERE ISDEFAULT ='1'";
				stmt.execute(queryForDefault);

				// Runs only when no start center has ISDEFAULT = '1'. The row that sorts first by
				// DESCRIPTION then becomes the default; an empty table updates nothing.
				if (!stmt.getResultSet().next()) {
					// update start center for new default if applicable
					String updateSql = "UPDATE STARTCENTER SET ISDEFAULT = \"1\" WHERE SCCONFIGID IN (SELECT SCCONFIGID FROM STARTCENTER ORDER BY DESCRIPTION LIMIT 1)";
					stmt.execute(updateSql);
					conn.commit();
				}
			}

		} catch (LoginException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			if (stmt != null){
				DbUtils.closeQuietly(stmt);
			}
		}

	}

	/**
	 * Same flow as updateOfflinePortletTable but targets the QUERY table, and one prepared
	 * statement is reused for every node.
	 */
	@Override
	@SuppressWarnings("resource")
	public void updateOfflineQueryTable(String token, Connection conn)
			throws Exception {
		PreparedStatement stmt = null;
		try {
			if (token != null) {
				String[] arr = token.split("\\|");
				if (arr.length <= 1) {
					DesEncrypter enc = DesEncrypter.getInstance();
					String unEncryptedValue = enc.decrypt(token);
					arr = unEncryptedValue.split("\\|");
				}
				user = new LoginServiceImpl().login(arr[0], arr[1]);

				String sql = "UPDATE QUERY SET OFFLINEREADY = \"Y\", CLAUSE = ? WHERE QUERYID = ?";

				stmt = conn.prepareStatement(sql);

				// grab all offline ready query nodes
				NodeList offlineReadyNodes = findOfflineReadyNodes();

				// get the query string out of each node for offline update it +
				// the queryid from the node
				for (int i = 0; i < offlineReadyNodes.getLength(); i++) {
					
					Node onlineNode = offlineReadyNodes.item(i).getFirstChild();
					Node offlineNode = offlineReadyNodes.item(i).getLastChild();
					
					String where = "";
					
					// The offline clause wins when it has text; otherwise the online clause is
					// used.
					if(offlineNode.getTextContent().equals("") || offlineNode.getTextContent().length() < 1){
						where = onlineNode.getTextContent();
					}
					else{
						where = offlineNode.getTextContent();
					}

					// Same translation as for PORTLET: upper-case ORDER BY, LIMIT and OFFSET lists
					// are stripped, then formatting with the user's info, upper-casing, trimming
					// and removal of a leading WHERE.
					String translatedWhereClause = removeExtraWhere(new SqlFormat(user.getSession().getUserInfo(), 
						where.replaceAll("ORDER BY [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "").replaceAll("LIMIT [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "").replaceAll("OFFSET [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", ""))
                        .format().toUpperCase().trim());

					stmt.setString(1, translatedWhereClause);
					stmt.setString(2, offlineReadyNodes.item(i).getAttributes()
							.getNamedItem("id").getNodeValue());

					stmt.execute();

					conn.commit();
				}
			}

		} catch (LoginException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			if (stmt != null) {
				DbUtils.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Returns the SQ_EXEC_CONFIG element of the current saved-query document, or null when it is
	 * absent.
	 */
	@Override
	public Node getSavedQueryConfigNode() throws Exception {
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile(
					"/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG").evaluate(
					getSavedQueryDocument(), XPathConstants.NODESET);

			Node node = nodes.item(0);

			return node;

		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG. Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Overwrites the text of whichever of SQ_PREFIX, SQ_TIMEOUT, SQ_RECORDLIMIT and
	 * SQ_SUPPORTEDAPPS exist, matched ignoring case; missing children are not created. The commit
	 * is then forced by raising the flag.
	 */
	@Override
	public void setSavedQueryConfigNode(XmlProperties properties) throws Exception {

		Node node = getSavedQueryConfigNode();

		NodeList configNodes = node.getChildNodes();
		for (int i = 0; i < configNodes.getLength(); i++) {
			Node configNode = configNodes.item(i);
			if (configNode.getNodeName().equalsIgnoreCase("SQ_PREFIX")) {
				configNode.setTextContent(properties.getQueryPrefix());				
			} 
			else if (configNode.getNodeName().equalsIgnoreCase("SQ_TIMEOUT")) {
				configNode.setTextContent(properties.getTimeout());
			}
			else if (configNode.getNodeName().equalsIgnoreCase("SQ_RECORDLIMIT")) {
				configNode.setTextContent(properties.getRecordLimit());
			}
			else if(configNode.getNodeName().equalsIgnoreCase("SQ_SUPPORTEDAPPS")){
				configNode.setTextContent(properties.getSupportedApps());
			}
		}
		
		this.setSavedQueryDocumentModified(true);
		commitToXMLFile(getSavedQueryDocument(), ""); 
	}

	/**
	 * Turns the comma list in SQ_PREFIX into OR'd LIKE tests. "EMM_,EZMM_" gives " Q.CLAUSENAME
	 * LIKE 'EMM_%' OR  Q.CLAUSENAME LIKE 'EZMM_%'", and a missing or empty node gives "". In SQL
	 * LIKE, "_" in a prefix matches any single character.
	 */
	@Override
	public String getUserDefinedQueryPrefix() throws Exception {
		try {
			String result = "";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath
					.compile(
							"/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_PREFIX")
					.evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
			Node node = nodes.item(0);

			if (node != null && !node.getTextContent().isEmpty()) {
				String[] queryArray = node.getTextContent().split(",");

				for (int i = 0; i < queryArray.length; i++) {
					result += " Q.CLAUSENAME LIKE '" + queryArray[i] + "%'";
					if (i + 1 < queryArray.length) {
						result += " OR ";
					}
				}
			}
			return result;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_PREFIX . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Maps transentityname to transentitykey for each element under the named ENTITY that carries
	 * both attributes. When two elements share a transentityname, the later value overwrites the
	 * earlier one.
	 */
	@Override
	public HashMap<String, String> buildTransentityMap(String tableName) throws Exception {
		try {
			HashMap<String, String> transentityMap = new HashMap<String, String>();
			int c = 0;
			XPath xPath = XPathFactory.newInstance().newXPath();
			HashMap<String, String> variables = new HashMap<String, String>();
			variables.put("tableName", tableName);
			bindVariables(xPath, variables);
			NodeList nodes = (NodeList) xPath.compile(
					"/EZMAXMOBILE_OFFLINE_PROPERTIES/ENTITY_DEFS/ENTITY"
							+ "[@name=$tableName]"
							+ "//*[@transentityname and @transentitykey]")
					.evaluate(this.getOfflineConfigDocument(), XPathConstants.NODESET);
			// The loop walks the node set until item returns null past its end.
			for (Node node = nodes.item(c); node != null; node = nodes
					.item(c++)) {

				NamedNodeMap attributeMap = node.getAttributes();
				
				Node transentityname = attributeMap
								.getNamedItem("transentityname");
				Node transentitykey = attributeMap.getNamedItem("transentitykey");
				
				if (transentityname != null && transentitykey != null) {
					transentityMap.put(transentityname.getNodeValue(), transentitykey.getNodeValue());
				}
			}
			return transentityMap;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_PROPERTIES/ENTITY_DEFS/ENTITY" + "[@name='"
					+ tableName + "']" + "/SYNC_ACTIONS/@transentityname | "
					+ "/EZMAXMOBILE_OFFLINE_PROPERTIES/ENTITY_DEFS/ENTITY" + "[@name='"
					+ tableName + "']" + "/SYNC_ACTIONS/ACTION/@transentityname. Verify "
					+ OfflineUtils
					.getOfflineConfigXMLFilePath(applicationContext
							.getServletContext()) + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	/**
	 * Reverse lookup from an offline entity name to the ONLINE maximotablename of the first
	 * matching TABLE. The default document maps "SR" to "TICKET", and no match gives "".
	 */
	@Override
	public String findOnlineTableMap(String transEntityName) throws Exception {
		try {
			String onlineTable = "";
			XPath xPath = XPathFactory.newInstance().newXPath();
			HashMap<String, String> variables = new HashMap<String, String>();
			variables.put("transEntityName", transEntityName);
			bindVariables(xPath, variables);
			NodeList nodes = (NodeList) xPath
					.compile(
							"/EZMAXMOBILE_OFFLINE_SQ_DEF/TABLE_MAPS/TABLE"
									+ "[(./OFFLINE[@transentityname=$transEntityName])]"
									+ "/ONLINE/@maximotablename").evaluate(
							this.getSavedQueryDocument(), XPathConstants.NODESET);
			
			Node node = nodes.item(0);

			if (node != null) {
				onlineTable = node.getNodeValue();
			}

			return onlineTable;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/TABLE_MAPS/TABLE"
					+ "[(./OFFLINE[@transentityname='" + transEntityName + "'])]"
					+ "/ONLINE/@maximotablename . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Same match as findOnlineTableMap but reads ONLINE's altsearchkey attribute. The default
	 * document sets none, so it yields "".
	 */
	@Override
	public String findAlternativeSearchKey(String transEntityName)
			throws Exception {
		try {
			String alternativeKey = "";
			XPath xPath = XPathFactory.newInstance().newXPath();
			HashMap<String, String> variables = new HashMap<String, String>();
			variables.put("transEntityName", transEntityName);
			bindVariables(xPath, variables);
			NodeList nodes = (NodeList) xPath
					.compile(
							"/EZMAXMOBILE_OFFLINE_SQ_DEF/TABLE_MAPS/TABLE"
									+ "[(./OFFLINE[@transentityname=$transEntityName])]"
									+ "/ONLINE/@altsearchkey").evaluate(
							this.getSavedQueryDocument(), XPathConstants.NODESET);
			
			Node node = nodes.item(0);
			
			if (node != null){
				alternativeKey = node.getNodeValue();
			}

			return alternativeKey;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/TABLE_MAPS/TABLE"
					+ "[(./OFFLINE[@transentityname='" + transEntityName + "'])]"
					+ "/ONLINE/@altsearchkey . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	@Override
	public List<XmlObject> searchXML(String search, String searchFlds, int type) throws Exception {
		try {
			List<XmlObject> xmlList = new ArrayList<XmlObject>();
			XPath xPath = XPathFactory.newInstance().newXPath();
			String queryString = "";
			if (search != null && !search.isEmpty()) {
				HashMap<String, String> variables = new HashMap<String, String>();
				variables.put("search", search);
				String[] searchArray = searchFlds.split(",");
				for (int i = 0; i < searchArray.length; i++) {
					String fieldVariable = "field" + i;
					// Field names are trimmed and bound as $field0, $field1 and so on, and the
					// search text as $search. contains is case-sensitive.
					variables.put(fieldVariable, searchArray[i].trim());
					queryString += "/EZMAXMOBILE_OFFLINE_SQ_DEF/"
							+ "SAVED_QUERY_MAPS/SAVED_QUERY" 
							+ "[contains(@*[name()=$" + fieldVariable
							+ "],$search)" + 
							addTypeFilter(type,true) + "]";
					if (i < searchArray.length - 1) {
						queryString += " | ";
					}
				}
				bindVariables(xPath, variables);
			} else {
				queryString = "/EZMAXMOBILE_OFFLINE_SQ_DEF/"
						+ "SAVED_QUERY_MAPS/SAVED_QUERY" + 
						addTypeFilter(type,false);
			}

			// A union node-set holds each node once and comes back in document order, so a query
			// matching several fields appears once.
			NodeList nodes = (NodeList) xPath.compile(queryString).evaluate(
					getSavedQueryDocument(), XPathConstants.NODESET);
			
			for (int i = 0; i < nodes.getLength(); i++) {
				XmlObject xmlobj = new XmlObject();
				Node node = nodes.item(i);
				NamedNodeMap attributeMap = node.getAttributes();
				// Attribute names are compared ignoring case, so the lower-case attributes written
				// by addQueryToXML fill these fields. A non-numeric id makes parseInt throw.
				for (int k = 0; k < attributeMap.getLength(); k++) {
					Node attributeNode = attributeMap.item(k);

					if (attributeNode.getNodeName().equalsIgnoreCase(
							"MAINTBNAME")) {
						xmlobj.setTable(attributeNode.getNodeValue());
					} 
					else if (attributeNode.getNodeName().equalsIgnoreCase(
							"ID")) {
						xmlobj.setId(Integer.parseInt(attributeNode.getNodeValue()));
					} 
					else if (attributeNode
							.getNodeName().equalsIgnoreCase("APP")) {
						xmlobj.setApp(attributeNode.getNodeValue());
					} 
					else if (attributeNode.getNodeName().equalsIgnoreCase(
							"DESCRIPTION")) {
						xmlobj.setDescription(attributeNode.getNodeValue());
					} 
					else if (attributeNode.getNodeName().equalsIgnoreCase(
							"CLAUSENAME")) {
						xmlobj.setClauseName(attributeNode.getNodeValue());
					}
				}

				NodeList childrenNodes = node.getChildNodes();
				for (int c = 0; c < childrenNodes.getLength(); c++) {
					Node childNode = childrenNodes.item(c);
					if (childNode.getNodeName().equalsIgnoreCase("ONLINE")) {
						xmlobj.setOnlineClause(childNode.getTextContent());
					}
					if (childNode.getNodeName().equalsIgnoreCase("OFFLINE")) {
						xmlobj.setOfflineClause(childNode.getTextContent());
						// Both sqliteready and pulldownenabled must exist on OFFLINE; a missing
						// one throws, and the catch-all below wraps it.
						xmlobj.setIsOfflineReady(childNode.getAttributes().getNamedItem("sqliteready").getNodeValue());
						xmlobj.setPulldownEnabled(childNode.getAttributes().getNamedItem("pulldownenabled").getNodeValue());
					}
				}
				xmlList.add(xmlobj);
			}

			return xmlList;
		} catch (Exception e) {
			log.error(e);
			throw new Exception(e);
		}
	}

	/**
	 * Requires a SAVED_QUERY with xmlObj's id. pulldownenabled first takes xmlObj's setting; a
	 * passed test then forces both flags to "Y", while a failed test sets only sqliteready to "N".
	 * Pulldown false with pass true ends as Y/Y. The offline clause text is replaced and the
	 * commit forced.
	 */
	@Override
	public void commitOfflineQuery(XmlObject xmlObj, Boolean pass)
			throws Exception {
		Node node = findXMLQueryNodeByID(String.valueOf(xmlObj.getId()));
		Node offlineNode = node.getLastChild();
		Node offlineReady = offlineNode.getAttributes().getNamedItem(
				"sqliteready");
		Node pulldownEnabled = offlineNode.getAttributes().getNamedItem(
				"pulldownenabled");
		if (xmlObj.getPulldownEnabled()) {
			pulldownEnabled.setNodeValue("Y");
		} else {
			pulldownEnabled.setNodeValue("N");
		}
		// make sure the offlineready tag exists
		if (offlineReady != null && pulldownEnabled != null) {
			if (pass) {
				offlineReady.setNodeValue("Y");
				pulldownEnabled.setNodeValue("Y");
			} else {
				offlineReady.setNodeValue("N");
			}
		}

		offlineNode.setTextContent(xmlObj.getOfflineClause());
		this.setSavedQueryDocumentModified(true);
		commitToXMLFile(getSavedQueryDocument(), "");
	}

	@Override
	public void enable_disableQuery(String id, Boolean toggle) throws Exception {
		Node node = findXMLQueryNodeByID(id);
		Node offlineNode = node.getLastChild();
		Node pulldownenabled = offlineNode.getAttributes().getNamedItem(
				"pulldownenabled");
		if (pulldownenabled != null) {
			if (toggle) {
				pulldownenabled.setNodeValue("Y");
			} else {
				pulldownenabled.setNodeValue("N");
			}
			this.setSavedQueryDocumentModified(true);
			commitToXMLFile(getSavedQueryDocument(), "");
		}
	}

	/**
	 * Returns the first SAVED_QUERY whose id attribute equals id as a string ("12" does not match
	 * "012"), or null when none does.
	 */
	@Override
	public Node findXMLQueryNodeByID(String id) throws Exception {
		XPath xPath = XPathFactory.newInstance().newXPath();
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("id", id);
		bindVariables(xPath, variables);
		try {

			NodeList nodes = (NodeList) xPath.compile(
					"/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY"
							+ "[@id=$id]").evaluate(getSavedQueryDocument(),
					XPathConstants.NODESET);

			Node node = nodes.item(0);

			return node;

		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY"
					+ "[@id='" + id + "'] . Verify " + savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Builds an SQL IN-list that always starts with '' so it is never empty. "WOTRACK,SR" gives
	 * "'','WOTRACK','SR'", and a missing or empty node gives "''".
	 */
	@Override
	public String getSupportedAppsString() throws Exception {
		try {
			String result = "''";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_SUPPORTEDAPPS").evaluate(getSavedQueryDocument(), XPathConstants.NODESET);

			Node node = nodes.item(0);

			if (node != null && !node.getTextContent().isEmpty()) {
				String[] appArray = node.getTextContent().split(",");

				for (int i = 0; i < appArray.length; i++) {
					result += ",'" + appArray[i] + "'";
				}
			}
			
			return result;
			
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_SUPPORTEDAPPS . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	/**
	 * Same IN-list form over every SAVED_QUERY id, for example "'','12','15'"; an empty document
	 * gives "''".
	 */
	public String getQueryIdList() throws Exception{
		try{
			String result = "''";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY/@id").evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
			
			for (int i = 0; i < nodes.getLength(); i++) {
				result += ",'" + nodes.item(i).getNodeValue() + "'";
			}
			
			return result;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY/@id . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Re-reads and parses the stored document on every call, then decides whether the cached DOM
	 * or the fresh parse is returned.
	 */
	@Override
	public Document getSavedQueryDocument() throws Exception{
		try {
			
			String clobAsString = "";
			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Connection conn = DBUtils.getConnection();
			
			// Reads DOCUMENT from every XMLTABLE row; the loop keeps the last row's text. With no
			// rows the string stays "" and the parse throws SAXException.
			PreparedStatement ps = conn.prepareStatement("SELECT DOCUMENT AS DATA FROM XMLTABLE");
			ps.execute();

			
			CustomRowSetDynaClass rsdc = new CustomRowSetDynaClass(ps.getResultSet(), false, true);
			
			List<DynaBean> queryList = rsdc.getRows();
			for(int i = 0; i < queryList.size(); i++){
				DynaBean row = queryList.get(i);
				Clob xmlClob = (Clob) row.get("DATA");
				clobAsString = IOUtils.toString(xmlClob.getCharacterStream());
			}
			
			Document xmlDoc = builder.parse(new InputSource(new StringReader(clobAsString)));
			
			DbUtils.closeQuietly(conn);
			
			// First call adopts the parse. If the cache's lastmodified is at least the stored one
			// (for example 1700 against 1700), the cache is kept with its uncommitted edits. If
			// the stored one is newer (1000 cached against 1500 stored), the fresh parse replaces
			// the cache and those edits are dropped.
			if (savedQueryDocument == null){
				this.setSavedQueryDocument(xmlDoc);
				return xmlDoc;
			} else if (compareCachedDocumentToDB(savedQueryDocument, xmlDoc)){
				return savedQueryDocument;
			} else {
				this.setSavedQueryDocument(xmlDoc);
				return xmlDoc;
			}
			
		} catch (FileNotFoundException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (ParserConfigurationException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (SAXException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (IOException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (SQLException e){
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	@Override
	public void setSavedQueryDocument(Document savedQueryDocument) {
		this.savedQueryDocument = savedQueryDocument;
	}

	/**
	 * Parsed once from the path OfflineUtils derives from the servlet context, with external
	 * entities off; parse and I/O failures are wrapped.
	 */
	public Document getOfflineConfigDocument() throws Exception {
		try{

			if (offlineConfigDocument == null){

				String fullFilePath = OfflineUtils
						.getOfflineConfigXMLFilePath(applicationContext
								.getServletContext());

				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();

				this.setOfflineConfigDocument(builder.parse(new FileInputStream(fullFilePath)));
			}

			return offlineConfigDocument;
		} catch(ParserConfigurationException e){
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch(FileNotFoundException e){
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch(SAXException e){
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch(IOException e){
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	public void setOfflineConfigDocument(Document offlineConfigDocument) {
		this.offlineConfigDocument = offlineConfigDocument;
	}

	/**
	 * Returns SQ_TIMEOUT's text unchecked, or "30" when the node is missing or empty. An XPath
	 * error is only printed and also yields "30".
	 */
	@Override
	public String getTimeout() throws Exception {
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_TIMEOUT").evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
			Node node = nodes.item(0);
			
			if (node == null || node.getTextContent().isEmpty()){
				return "30";
			} else {
				
				return node.getTextContent();
			}
			
		} catch (XPathExpressionException e) {
			e.printStackTrace();

		}
		
		return "30";
	}
	
	/**
	 * Returns SQ_RECORDLIMIT's text, or "10000" when the node is missing or empty or the XPath
	 * fails. The seeded document carries 5000, so the fallback applies only when that node is
	 * absent or blank.
	 */
	@Override
	public String getRecordLimit() throws Exception {
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/SQ_EXEC_CONFIG/SQ_RECORDLIMIT").evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
			Node node = nodes.item(0);
			
			if (node == null || node.getTextContent().isEmpty()){
				return "10000";
			} else {
				
				return node.getTextContent();
			}
			
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return "10000";
	}

	/**
	 * Grabs all xml entries for admin tool
	 * @return xmlList - a List of XmlObjects
	 * @throws Exception
	 */
	@Override
	public List<XmlObject> getNonVerifiedXMLList() throws Exception  {
		// Same attribute and child mapping as searchXML with no filter. Only XPath errors are
		// wrapped here; a missing OFFLINE attribute or non-numeric id propagates unwrapped.
		try {

			List<XmlObject> xmlList = new ArrayList<XmlObject>();
			XPath xPath = XPathFactory.newInstance().newXPath();
			String queryString = ("/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY");

			NodeList nodes = (NodeList) xPath.compile(queryString).evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
				
			for (int i = 0; i < nodes.getLength(); i++) {
				XmlObject xmlobj = new XmlObject();
				Node node = nodes.item(i);
				NamedNodeMap attributeMap = node.getAttributes();
				for (int k = 0; k < attributeMap.getLength(); k++) {
					Node attributeNode = attributeMap.item(k);

					if (attributeNode.getNodeName().equalsIgnoreCase(
							"MAINTBNAME")) {
						xmlobj.setTable(attributeNode.getNodeValue());
					} else if (attributeNode.getNodeName().equalsIgnoreCase(
							"ID")) {
						xmlobj.setId(Integer.parseInt(attributeNode
								.getNodeValue()));
					} else if (attributeNode
							.getNodeName().equalsIgnoreCase("APP")) {
						xmlobj.setApp(attributeNode.getNodeValue());
					} else if (attributeNode.getNodeName().equalsIgnoreCase(
							"DESCRIPTION")) {
						xmlobj.setDescription(attributeNode.getNodeValue());
					} else if (attributeNode.getNodeName().equalsIgnoreCase(
							"CLAUSENAME")) {
						xmlobj.setClauseName(attributeNode.getNodeValue());
					}
				}

				NodeList childrenNodes = node.getChildNodes();
				for (int c = 0; c < childrenNodes.getLength(); c++) {
					Node childNode = childrenNodes.item(c);
					if (childNode.getNodeName().equalsIgnoreCase("ONLINE")) {
						xmlobj.setOnlineClause(childNode.getTextContent());
					}
					if (childNode.getNodeName().equalsIgnoreCase("OFFLINE")) {
						xmlobj.setOfflineClause(childNode.getTextContent());
						xmlobj.setIsOfflineReady(childNode.getAttributes()
								.getNamedItem("sqliteready").getNodeValue());
						xmlobj.setPulldownEnabled(childNode.getAttributes()
								.getNamedItem("pulldownenabled").getNodeValue());
					}
				}
				xmlList.add(xmlobj);
			}

			return xmlList;

			
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS/SAVED_QUERY" + " . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}

	}

	/**
	 * The resolver looks variables up by local name in the map; an unknown name resolves to null.
	 * It must be set before compile so that $name references in the expression resolve.
	 */
	private static void bindVariables(XPath xPath, final Map<String, String> values) {
		xPath.setXPathVariableResolver(new XPathVariableResolver() {
			@Override
			public Object resolveVariable(QName variableName) {
				return values.get(variableName.getLocalPart());
			}
		});
	}

	/**
	 * Drops a leading upper-case "WHERE" but keeps the space after it, so "WHERE A=1" becomes "
	 * A=1". Callers upper-case first where needed.
	 */
	private String removeExtraWhere(String whereClause) {
		if (whereClause.startsWith("WHERE")) {
			whereClause = whereClause.substring(5);
		}
		return whereClause;
	}

	/**
	 * Selects SAVED_QUERY nodes whose OFFLINE has both sqliteready and pulldownenabled equal to
	 * "Y"; these feed both local table updates.
	 */
	private NodeList findOfflineReadyNodes() throws Exception {
		try{
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS"			
					+ "/SAVED_QUERY"
						+ "[./OFFLINE[@sqliteready = 'Y' and @pulldownenabled='Y']]")
					.evaluate(getSavedQueryDocument(),XPathConstants.NODESET);	
			
			return nodes;
		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS"			
					+ "/SAVED_QUERY"
						+ "[./OFFLINE[@sqliteready = 'Y' and @pulldownenabled='Y']]" + " . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Compares a stored query with its online row. When the clause changed, it resets the offline
	 * side and probes it again; when the description changed, it copies the new one.
	 */
	private void checkExistingQueryNodeHasBeenModified(Node queryNode,
			DynaBean row, Connection conn) throws Exception {
		try {
			Node onlineChild = null;
			Node offlineChild = null;
			NodeList childrenNodes = queryNode.getChildNodes();
			for (int i = 0; i < childrenNodes.getLength(); i++) {
				Node childNode = childrenNodes.item(i);
				if (childNode.getNodeName().equalsIgnoreCase("ONLINE")
						&& childNode.getNodeType() == Node.ELEMENT_NODE) {
					onlineChild = childNode;
				}
				if (childNode.getNodeName().equalsIgnoreCase("OFFLINE")
						&& childNode.getNodeType() == Node.ELEMENT_NODE) {
					offlineChild = childNode;
				}
			}

			// Line breaks and tabs are removed from the node text but turned into spaces in the
			// row's clause. Since addQueryToXML stores clauses already space-normalised, unchanged
			// clauses end up identical on both sides.
			String queryFromNode = onlineChild.getTextContent()
					.replaceAll("\\n", "").replaceAll("\\t", "");
			String clause = String.valueOf(row.get("CLAUSE"))
					.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\t", " ");

			// Different hash codes guarantee different strings, and that is what triggers the
			// reset here.
			if (queryFromNode.hashCode() != clause.hashCode()) {
				// On a change the offline clause is cleared and both flags go to "N" until the
				// probe below passes.
				onlineChild.setTextContent(clause);
				offlineChild.setTextContent("");
				// Both attributes receive "N", so which index holds which name does not matter
				// here.
				Node offlineready = offlineChild.getAttributes().item(0);
				Node pulldownenabled = offlineChild.getAttributes().item(1);
				offlineready.setNodeValue("N");
				pulldownenabled.setNodeValue("N");
				offlineChild.getAttributes().setNamedItem(offlineready);
				offlineChild.getAttributes().setNamedItem(pulldownenabled);
				testQueryAgainstSQLite(
						queryNode.getAttributes().getNamedItem("id")
								.getNodeValue(), conn);

				if (!this.isSavedQueryDocumentModified()) {
					this.setSavedQueryDocumentModified(true);
				}
			}

			// A null DESCRIPTION compares unequal and is stored as the text "null".
			if (!queryNode.getAttributes().getNamedItem("description")
					.getTextContent().equals(row.get("DESCRIPTION"))) {
				Node tempDescNode = queryNode.getAttributes().getNamedItem(
						"description");
				tempDescNode.setNodeValue(String.valueOf(row.get("DESCRIPTION")));
				queryNode.getAttributes().setNamedItem(tempDescNode);

				if (!this.isSavedQueryDocumentModified()) {
					this.setSavedQueryDocumentModified(true);
				}
			}

		} catch (DOMException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		}

	}

	/**
	 * Create and add new query to offline xml table
	 * 
	 * @param row
	 * @throws Exception
	 */
	private void addQueryToXML(DynaBean row) throws Exception {
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Fetching the document first ensures savedQueryDocument is the current cache, so the
			// new elements are created by the same document they are appended to.
			NodeList nodes = (NodeList) xPath.compile(
					"/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS").evaluate(
					this.getSavedQueryDocument(), XPathConstants.NODESET);

			Node savedQueryMapNode = nodes.item(0);

			if (savedQueryMapNode != null) {

				Element queryNode = savedQueryDocument
						.createElement("SAVED_QUERY");
				Element onlineNode = savedQueryDocument.createElement("ONLINE");

				// breaks and tabs as spaces, as checkExistingQueryNodeHasBeenModified compares the clause
				onlineNode.setTextContent(String.valueOf(row.get("CLAUSE")).replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\t", " "));

				Element offlineNode = savedQueryDocument
						.createElement("OFFLINE");
				offlineNode.setTextContent("");

				// Values go through String.valueOf, so a null column is stored as "null".
				queryNode.setAttribute("id",
						String.valueOf(row.get("QUERYID")));
				queryNode.setAttribute("clausename",
						String.valueOf(row.get("CLAUSENAME")));
				queryNode.setAttribute("description",
						String.valueOf(row.get("DESCRIPTION")));
				queryNode.setAttribute("app",
						String.valueOf(row.get("APP")));
				
				if(String.valueOf(row.get("EXTENDSOBJECT")).isEmpty() || String.valueOf(row.get("EXTENDSOBJECT")).equalsIgnoreCase("NULL")){
					queryNode.setAttribute("maintbname",
							String.valueOf(row.get("MAINTBNAME")));
				} else {
					queryNode.setAttribute("maintbname",
						String.valueOf(row.get("MAINTBNAME")));
				}

				// New queries start with both flags "N"; testQueryAgainstSQLite may raise them to
				// "Y".
				offlineNode.setAttribute("sqliteready", "N");
				offlineNode.setAttribute("pulldownenabled", "N");

				// ONLINE is appended before OFFLINE, which is the order the getFirstChild and
				// getLastChild callers rely on.
				queryNode.appendChild(onlineNode);
				queryNode.appendChild(offlineNode);
				savedQueryMapNode.appendChild(queryNode);
			}

		} catch (XPathExpressionException e) {
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/SAVED_QUERY_MAPS . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}

	}

	/**
	 * Runs "SELECT * FROM <maintbname> WHERE <clause>" on the given connection. Success sets both
	 * flags to "Y", and an SQLException leaves them as they were; an unknown id does nothing.
	 */
	private void testQueryAgainstSQLite(String id, Connection conn)
			throws Exception {

		Node node = findXMLQueryNodeByID(id);

		if (node != null) {
			Node onlineNode = null;
			Node offlineNode = null;

			NodeList childrenNodes = node.getChildNodes();

			for (int i = 0; i < childrenNodes.getLength(); i++) {
				Node childNode = childrenNodes.item(i);
				if (childNode.getNodeName().equalsIgnoreCase("ONLINE")
						&& childNode.getNodeType() == Node.ELEMENT_NODE) {
					onlineNode = childNode;
				}
				if (childNode.getNodeName().equalsIgnoreCase("OFFLINE")
						&& childNode.getNodeType() == Node.ELEMENT_NODE) {
					offlineNode = childNode;
				}
			}

			// The probe uses the ONLINE clause with its dynamic variables replaced. "ASSIGNEDTO =
			// :USER AND HISTORYFLAG = :NO" on WORKORDER runs as "SELECT * FROM WORKORDER WHERE
			// ASSIGNEDTO = '' AND HISTORYFLAG = 0".
			String offlineWhereClause = removeExtraWhere(replaceDynamicVarInQuery(onlineNode
					.getTextContent()));

			Statement stmt = conn.createStatement();

			String sql = "SELECT * FROM "
					+ node.getAttributes().getNamedItem("maintbname")
							.getNodeValue() + " WHERE "
					+ offlineWhereClause;

			try {
				stmt.execute(sql);
				Node offlineready = offlineNode.getAttributes()
						.getNamedItem("sqliteready");
				Node pulldownenabled = offlineNode.getAttributes()
						.getNamedItem("pulldownenabled");
				offlineready.setNodeValue("Y");
				pulldownenabled.setNodeValue("Y");
			} catch (SQLException e) {
				return;
			}
		}
	}

	/**
	 * Collects candidate online queries as a UNION of two selects, both limited to the supported
	 * apps. The first takes queries referenced by start-center layouts; the second takes queries
	 * whose clause name matches a configured prefix. UNION drops rows that appear in both.
	 */
	private List<DynaBean> getOnlineQueriesResultSetList() throws Exception {
		SelectQuery firstQuery = new SelectQuery()
		.column("APPS.APP","APPS.MAINTBNAME")
		.column("OBJECT.EXTENDSOBJECT")
		.column("Q.QUERYID", "Q.CLAUSE", "Q.DESCRIPTION", "Q.CLAUSENAME")
		.from("SCCONFIG SC")
		.innerJoin("LAYOUT L", "SC.SCCONFIGID = L.SCCONFIGID")
		.innerJoin("QUERY Q","Q.CLAUSENAME = L.QUERYCLAUSENAME AND Q.OWNER = L.QUERYOWNER AND Q.APP = L.QUERYAPP")
		.innerJoin("MAXAPPS APPS","APPS.APP = Q.APP")
		.innerJoin("MAXOBJECT OBJECT","APPS.MAINTBNAME = OBJECT.OBJECTNAME")
		.where("APPS.APP IN (" + this.getSupportedAppsString() + ")");
		
		SelectQuery secondQuery = new SelectQuery()
		.column("APPS.APP","APPS.MAINTBNAME")
		.column("OBJECT.EXTENDSOBJECT")
		.column("Q.QUERYID", "Q.CLAUSE", "Q.DESCRIPTION", "Q.CLAUSENAME")
		.from("QUERY Q")
		.innerJoin("MAXAPPS APPS","APPS.APP = Q.APP")
		.innerJoin("MAXOBJECT OBJECT","APPS.MAINTBNAME = OBJECT.OBJECTNAME")
		.where("APPS.APP IN (" + this.getSupportedAppsString() + ")");
		
		// The prefix test narrows only the second select; queries on start-center layouts are kept
		// whatever their clause name. With no prefixes, the second select takes every query of the
		// supported apps.
		if(this.getUserDefinedQueryPrefix().length() > 0){
			secondQuery.and("(" + this.getUserDefinedQueryPrefix() + ")");
		}
		
		String sqlString = firstQuery.toString() + " UNION " + secondQuery.toString();
		
		log.debug("QUERY LIST : " + sqlString);
		
		CustomRowSetDynaClass rsdc = offlineService.getDynaClassBySql(sqlString, new Pagination());
		
		return rsdc.getRows();
	}

	/**
	 * Create default xml file
	 * 
	 * @param fullFilePath
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private void generateDefaultXMLFile(String fullFilePath) throws Exception {
		try {


			// build a new xml
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("EZMAXMOBILE_OFFLINE_SQ_DEF");
			Element tableMaps = doc.createElement("TABLE_MAPS");
			root.appendChild(doc.createElement("SAVED_QUERY_MAPS"));

			Element tableMap = doc.createElement("TABLE");
			Element onlineTable = doc.createElement("ONLINE");
			Element offlineTable = doc.createElement("OFFLINE");

			onlineTable.setAttribute("maximotablename", "TICKET");
			offlineTable.setAttribute("transentityname", "SR");

			tableMap.appendChild(onlineTable);
			tableMap.appendChild(offlineTable);

			tableMaps.appendChild(tableMap);

			Element configRoot = doc.createElement("SQ_EXEC_CONFIG");
			Element sqPrefix = doc.createElement("SQ_PREFIX");
			sqPrefix.setTextContent("EMM_,EZMM_");
			configRoot.appendChild(sqPrefix);
			
			Element sqTimeout = doc.createElement("SQ_TIMEOUT");
			sqTimeout.setTextContent("30");
			configRoot.appendChild(sqTimeout);
			
			Element sqRecordLimit = doc.createElement("SQ_RECORDLIMIT");
			sqRecordLimit.setTextContent("1000");
			configRoot.appendChild(sqRecordLimit);
			
			Element sqSupportedApps = doc.createElement("SQ_SUPPORTEDAPPS");
			sqSupportedApps.setTextContent("WOTRACK,SR,INVENTOR,ASSET");
			configRoot.appendChild(sqSupportedApps);

			root.appendChild(tableMaps);
			root.appendChild(configRoot);

			doc.appendChild(root);

			commitToXMLFile(doc, fullFilePath);

		} catch (ParserConfigurationException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Replaces the dynamic variables in a query with something the user can run
	 * to verify the query against sqlite
	 * 
	 * @param clause
	 * @return the clause with the dynamic variables replaced
	 */
	protected String replaceDynamicVarInQuery(String clause) {
		clause = clause.replaceAll("(?i):USER", "''");
		clause = clause.replaceAll("(?i):&PERSONID&", "''");
		clause = clause.replaceAll("(?i):&USERNAME&", "''");
		clause = clause.replaceAll("(?i):&NO&", "0");
		clause = clause.replaceAll("(?i):&YES&", "1");
		clause = clause.replaceAll("(?i):NO", "0");
		clause = clause.replaceAll("(?i):YES", "1");
		clause = clause.replaceAll("(?i):&OWNER&", "''");
		clause = clause.replaceAll("(?i):&APPNAME&", "''");
		clause = clause.replaceAll("(?i):&MBONAME&", "''");
		clause = clause.replaceAll("(?i):&DATE&", "''");
		clause = clause.replaceAll("(?i):&DATETIME&", "''");
		clause = clause.replaceAll("(?i):&SEQUENCE&", "''");
		clause = clause.replaceAll("(?i):&HOSTNAME&", "''");
		clause = clause.replaceAll("(?i):&UNIQUEID&", "''");
		return clause;
	}

	/**
	 * Write the xml document to the saved query file and to XMLTABLE if it
	 * has been modified
	 * 
	 * @param doc
	 * @param fullFilePath
	 * @throws Exception 
	 */
	private void commitToXMLFile(Document doc, String fullFilePath) throws Exception {
		try {
			if (this.isSavedQueryDocumentModified()) {
				Date date = new Date();
				// The stamp goes onto the document returned by getSavedQueryDocument, the same
				// cached object every caller passes in. Stamping before serialising gives the file
				// and the row the new time, so afterwards the cache and the stored copy compare
				// equal and the cache is kept.
				updateXMLModifiedDate(date);
				Connection conn = DBUtils.getConnection();
				
				   TransformerFactory tf = TransformerFactory.newInstance();
		            Transformer derbyTransformer = tf.newTransformer();
		            Transformer xmlFileTransformer = tf.newTransformer();
		            StringWriter writer = new StringWriter();            		           
		            derbyTransformer.transform(new DOMSource(doc), new StreamResult(writer));		            
			        
			        xmlFileTransformer.transform(new DOMSource(doc), new StreamResult(new File(savedQueryDocumentFileName)));
	            
			      // strip line breaks before storing the document in the database
		            String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
		            		            
		            QueryRunner run = new QueryRunner();
		            
		            String sql = "UPDATE XMLTABLE SET DOCUMENT=? WHERE DOCUMENTNAME = 'SAVEDQUERYXML'";
		            
		            run.update(conn, sql, output);		          
		            
		            conn.commit();
		            		            
		            DbUtils.closeQuietly(conn);

				// Cleared only after both writes and the commit succeed; on an exception the flag
				// stays set, so the next commit writes again.
				this.setSavedQueryDocumentModified(false);
			}
		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (TransformerConfigurationException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		} catch (TransformerException e) {
			log.error(e);
			e.printStackTrace();
			throw new Exception(e);
		}
		
	}

	/**
	 * Takes an integer representing the type of list to pull from the XML and
	 * adds the specific filter to the xPath XML query based on whether or not
	 * the initial search is blank or not
	 * 
	 * @param type
	 * @param and
	 * @return the filter to append to the xPath query
	 */

	private String addTypeFilter(int type, boolean and) {
		String filter = "";
		switch (type) {
		// any other type: no filter
		// offline ready list, make sure sqliteready is "Y"
		case 3:
			if (and) {
				filter += " and ./OFFLINE[@sqliteready= 'Y']";
			} else {
				filter += "[ ./OFFLINE[@sqliteready= 'Y']]";
			}
			break;
		// pulldown list, make sure pulldownenabled is "Y"
		case 2:
			if (and) {
				filter += " and ./OFFLINE[@pulldownenabled= 'Y']";
			} else {
				filter += "[ ./OFFLINE[@pulldownenabled= 'Y']]";
			}
			break;
		default:
			break;
		}
		return filter;
	}
	
	/**
	 * Updates the lastModified Date attribute in the savedquery.xml document
	 * @param date
	 * @throws Exception 
	 */
	private void updateXMLModifiedDate(Date date) throws Exception{
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/@lastmodified").evaluate(getSavedQueryDocument(), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
	            Node lastModifiedNode = nodes.item(i);
	            lastModifiedNode.setNodeValue(String.valueOf(date.getTime()));
	        }
		} catch(XPathExpressionException e){
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/@lastmodified . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}     
	}
	
	/**
	 * Compares the last modified date of the cached document to the document in the DB
	 * @param cachedDocument
	 * @param dbDocument
	 * @return true if the cached document is at least as recent as the one in the DB
	 * @throws Exception 
	 */
	private boolean compareCachedDocumentToDB(Document cachedDocument, Document dbDocument) throws Exception{
		try{
			
			String cachedModifiedDate = "0";
			String dbModifiedDate = "0";
			
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList cachednodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/@lastmodified").evaluate(cachedDocument, XPathConstants.NODESET);
			for (int i = 0; i < cachednodes.getLength(); i++) {
	            Node lastModifiedNode = cachednodes.item(i);
	            cachedModifiedDate = lastModifiedNode.getNodeValue();
	        }
			
			NodeList dbnodes = (NodeList) xPath.compile("/EZMAXMOBILE_OFFLINE_SQ_DEF/@lastmodified").evaluate(dbDocument, XPathConstants.NODESET);
			for (int i = 0; i < dbnodes.getLength(); i++) {
	            Node lastModifiedNode = dbnodes.item(i);
	            dbModifiedDate = lastModifiedNode.getNodeValue();
	        }
			
			if(Long.valueOf(cachedModifiedDate) >= Long.valueOf(dbModifiedDate)){
				return true;
			} else {
				return false;
			}
		} catch(XPathExpressionException e){
			log.error("XPATH QUERY ERROR -  Query executed : "
					+ "/EZMAXMOBILE_OFFLINE_SQ_DEF/@lastmodified . Verify "
					+ savedQueryDocumentFileName + " is well formed");
			e.printStackTrace();
			throw new Exception(e);
		}  
	}

	@Override
	public boolean isSavedQueryDocumentModified() {
		return savedQueryDocumentModified;
	}

	public void setSavedQueryDocumentModified(boolean savedQueryDocumentModified) {
		this.savedQueryDocumentModified = savedQueryDocumentModified;
	}

}
