package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.db.DBException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.db.service.DatabaseService;
import com.fendaza.ezmaxmobile.domain.service.DomainService;
import com.fendaza.ezmaxmobile.json.preprocessors.NullDefaultValueProcessor;
import com.fendaza.ezmaxmobile.json.preprocessors.TimestampValueProcessor;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.login.service.LoginServiceImpl;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.DatabaseRequest;
import com.fendaza.ezmaxmobile.offline.model.EMMAction;
import com.fendaza.ezmaxmobile.offline.model.EMMEntity;
import com.fendaza.ezmaxmobile.offline.model.EMMIndex;
import com.fendaza.ezmaxmobile.offline.model.EMMSelection;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.offline.model.OfflineDatabaseConfig;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineConfigParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

import psdi.mbo.SqlFormat;

/**
 * Prototype scope gives each lookup or injection point a new instance, so the mutable user,
 * mockRequest, cacheEnabled and tableQueryMap fields belong to that one instance rather than to
 * the application.
 */
@Scope("prototype")
@Component
public class OfflineDatabaseServiceImpl implements OfflineDatabaseService {
	// Logger for this class
	private static Log log = LogFactory.getLog(OfflineDatabaseServiceImpl.class);

	/**
	 * The domain, offline, cache and database services below are handed to every action class by
	 * invoke, so actions see the same collaborators as this service.
	 */
	private DomainService domainService;

	private OfflineService offlineService;

	/**
	 * Besides being passed to actions, the cache service decides in each createTable variant
	 * whether an existing table is dropped: a non-null object cached under the table name forces a
	 * DROP before the CREATE.
	 */
	private OfflineDataCacheService offlineDataCacheService;
	
	private DatabaseService dbService;
	
	private WebApplicationContext applicationContext;

	/**
	 * Set by the constructor and replaced by the logged-in user in the token variant of
	 * callAction; it is injected into actions and used to build the saved-query map and to format
	 * saved where clauses.
	 */
	private User user;

	/**
	 * Copied into each action by invoke; while true, the SelectQuery importTable overloads skip
	 * the saved-query import.
	 */
	private Boolean mockRequest = false;
	
	/**
	 * Each cacheSQLite overload sets this to true, and while it stays true the SelectQuery
	 * importTable overloads skip the saved-query import for this instance.
	 */
	private Boolean cacheEnabled = false;
	
	/**
	 * Built lazily from the user's id on the first saved-query import and then kept for the life
	 * of the instance, keyed by entity name; portlets flagged bad in it stay flagged for later
	 * tables.
	 */
	private HashMap<String, List<OfflinePortlet>> tableQueryMap;
	
	/**
	 * Created in the constructor rather than injected; it supplies unique keys for table creation,
	 * entity maps and timeouts for saved queries, and is also injected into actions.
	 */
	private OfflineSavedQueryXMLService offlineSavedQueryXMLService;
	
	private OfflineSavedQueryService offlineSavedQueryService;

	/**
	 * Formats Timestamp values written into SQLite; the constructor sets its zone to GMT so the
	 * literal 'Z' suffix matches the zone of the digits.
	 */
	private DateFormat gmtFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private TimeZone gmtTime = TimeZone.getTimeZone("GMT");

	/**
	 * Name of the extra TEXT column that createDeltaTable adds; the delta importTable writes the
	 * replace key into it for replace rows and the delete key for delete rows.
	 */
	private static final String TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME = "TXDBACTION";

	private static final String TX_DELTA_RECORD_DELETE_KEY = "D";

	private static final String TX_DELTA_RECORD_REPLACE_KEY = "R";

	/**
	 * Table and column names for the transaction-time table: one column holds the formatted time
	 * and the other the pattern used to format it, so a reader can parse the text back.
	 */
	private static final String TX_TIMESTAMP_TABLE_NAME = "TBL_TXTIME";

	private static final String TX_TIMESTAMP_COLUMN_NAME = "TXTIMESTAMP";

	private static final String TX_TIMESTAMPFORMAT_COLUMN_NAME = "TXTIMESTAMPFORMAT";

	private static final String TX_TIMESTAMPFORMAT_COLUMN_VALUE = "MM/dd/yyyy HH:mm:ss";
	
	/**
	 * Table with one TEXT column that setInternalServerTable fills with one row per table name.
	 */
	private static final String INT_TABLENAMES_TABLE_NAME = "TBL_SERVER_TABLE";
	
	private static final String INT_TABLENAMES_COLUMN_NAME = "TABLENAME";

	/**
	 * Spring supplies all six arguments; the two saved-query services are built here, the XML one
	 * first because the other one takes it as an argument.
	 */
	@Autowired
	public OfflineDatabaseServiceImpl(User user,
			DomainService domainService, OfflineService offlineService,
			OfflineDataCacheService offlineDataCacheService, DatabaseService dbService,
			WebApplicationContext applicationContext){
		this.user = user;
		this.domainService = domainService;
		this.offlineService = offlineService;
		this.offlineDataCacheService = offlineDataCacheService;
		this.dbService = dbService;
		this.applicationContext = applicationContext;
		// Must happen before any Timestamp is formatted, otherwise values would be written in the
		// JVM's default zone while still ending in 'Z'.
		gmtFormat.setTimeZone(gmtTime);
		offlineSavedQueryXMLService = new OfflineSavedQueryXMLServiceImpl(applicationContext);
		offlineSavedQueryService = new OfflineSavedQueryServiceImpl(offlineService,offlineSavedQueryXMLService);
		
	}

	/**
	 * Runs the action only when both bean and method names are non-empty; otherwise it returns
	 * without doing anything, using whatever user and mockRequest this instance already holds.
	 */
	public void callAction(EMMAction action, Connection conn, String jsonParam)
			throws Exception {
		String beanName = action.getBeanName();
		String methodName = action.getMethodName();
		if (beanName != null && beanName.length() > 0 && methodName != null
				&& methodName.length() > 0) {
			invoke(beanName, methodName, conn, jsonParam);
		}
	}

	/**
	 * A token holding pipe-separated parts is split as it is; a token with no pipe is first
	 * decrypted with DesEncrypter and the result split. The first two parts go to the login call,
	 * so for a plain token "a|b" login receives "a" and "b". A null token skips everything.
	 */
	public void callAction(String beanName, String methodName, Connection conn,
			String token, String jsonParam, Boolean mockRequest) throws Exception {
		if (token != null) {
			String[] arr = token.split("\\|");
			// One element means the token contained no pipe, which is the case taken to mean it is
			// encrypted.
			if(arr.length<=1){
				DesEncrypter enc = DesEncrypter.getInstance();
				String unEncryptedValue = enc.decrypt(token);
				arr = unEncryptedValue.split("\\|");
			}
			try {
				// Stored before logging in so that invoke can pass the flag on to the action.
				setMockRequest(mockRequest);
				// Login
				LoginServiceImpl loginService = new LoginServiceImpl();
				// Replaces this instance's user, so later calls on the same instance, including
				// saved-query imports, run as the logged-in user.
				user = loginService.login(arr[0], arr[1]);

				// The action runs only when login returned a user with a non-empty username in
				// addition to non-empty bean and method names.
				if (beanName != null && beanName.length() > 0 && methodName != null
						&& methodName.length() > 0 && user != null
						&& user.getUsername() != null && user.getUsername().length() > 0) {
					// Success by this point
					invoke(beanName, methodName, conn, jsonParam);
				}
			} catch (LoginException ex) {
				// A login failure is only logged; the method returns normally and the action is
				// not run.
				log.error(ex);
			}
		}
	}
	
	/**
	 * The class name is this package's name with ".service" replaced by ".action" plus the bean
	 * name, for example com.fendaza.ezmaxmobile.offline.action.SomeBean, and it is created through
	 * its no-argument constructor. Every injected field is looked up on the direct superclass
	 * only, so the action must extend the class that declares all twelve of them; any missing
	 * field raises NoSuchFieldException, which is wrapped below.
	 */
	private void invoke(String beanName, String methodName, Connection conn, String jsonParam)
			throws OfflineException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("beanName: ").append(beanName)
					.toString());
			log.debug(new StringBuilder("methodName: ").append(methodName)
					.toString());
		}
		try {

			// Get the current Package Name
			Package thisPackage = this.getClass().getPackage();
			// String.replace changes every ".service" occurrence in the name, not only the last
			// segment.
			String thisPackageName = thisPackage.getName();
			// Modify the Package name to replace ".service" with ".action" for
			// our reflection purposes
			thisPackageName = thisPackageName.replace(".service", ".action");

			Class<?> classOfflineDB = Class
					.forName(new StringBuilder(thisPackageName).append(".")
							.append(beanName).toString());
			// Instantiate the OfflineDB or Entity Class
			Object obj = classOfflineDB.newInstance();

			// Get the Fields
			Field userField = classOfflineDB.getSuperclass().getDeclaredField
					("user");
			Field offlineServiceField = classOfflineDB.getSuperclass()
					.getDeclaredField("offlineService");
			Field domainServiceField = classOfflineDB.getSuperclass()
					.getDeclaredField("domainService");
			Field offlineDataCacheServiceField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"offlineDataCacheService");
			Field offlineDatabaseServiceField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"offlineDatabaseService");
			Field databaseServiceField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"dbService");
			Field connectionField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"conn");
			Field appContextField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"applicationContext");
			Field sqliteEnabledField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"sqliteEnabled");
			Field jsonParamField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"jsonParam");
			Field mockRequestField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"mockRequest");
			
			Field offlineSavedQueryXMLServiceField = classOfflineDB
					.getSuperclass().getDeclaredField(
							"offlineSavedQueryXMLService");

			// Needed because getDeclaredField also returns private fields, and setting them
			// without access would throw IllegalAccessException.
			userField.setAccessible(true);
			offlineDatabaseServiceField.setAccessible(true);
			connectionField.setAccessible(true);
			offlineServiceField.setAccessible(true);
			domainServiceField.setAccessible(true);
			offlineDataCacheServiceField.setAccessible(true);
			databaseServiceField.setAccessible(true);
			appContextField.setAccessible(true);
			sqliteEnabledField.setAccessible(true);
			jsonParamField.setAccessible(true);
			mockRequestField.setAccessible(true);
			offlineSavedQueryXMLServiceField.setAccessible(true);
			
			// set User to the OfflineDB
			userField.set(obj, this.user);
			// send db connection
			connectionField.set(obj, conn);
			// give the action access to this service
			offlineDatabaseServiceField.set(obj, this);
			offlineServiceField.set(obj, this.offlineService);
			domainServiceField.set(obj, this.domainService);
			offlineDataCacheServiceField.set(obj,
					this.offlineDataCacheService);
			databaseServiceField.set(obj,
					this.dbService);
			appContextField.set(obj,
					this.applicationContext);
			// Always set to true here.
			sqliteEnabledField.set(obj,
					true);
			jsonParamField.set(obj,
					jsonParam);
			mockRequestField.set(obj,
					this.mockRequest);
			
			offlineSavedQueryXMLServiceField.set(obj, this.offlineSavedQueryXMLService);
			// Get the method
			Method method = obj.getClass().getDeclaredMethod(methodName);
			// Invoke the method
			method.invoke(obj);
		} catch (Exception ex) {
			// An exception thrown inside the action arrives wrapped in InvocationTargetException;
			// its cause is unwrapped so the OfflineException carries the action's own message.
			if (ex instanceof InvocationTargetException) {
				throw new OfflineException(ex.getCause().getMessage(), ex.getCause());
			} else {
				String err = ex.getMessage();
				// Reflection errors such as ClassNotFoundException may have no message, so a fixed
				// text is used instead of a null or empty one.
				if (err == null || err.length() == 0) {
					err = "Error processing request.";
				}
				throw new OfflineException(err, ex);
			}
		} 
	}
	
	/**
	 * Issues one CREATE INDEX per entry and commits them together. For name IDX_A and value WONUM
	 * on table WORKORDER the statement is "CREATE INDEX IDX_A ON WORKORDER (WONUM);". Entries with
	 * an empty name or value are skipped, and any failure, including a null list, is logged rather
	 * than thrown.
	 */
	public void createIndexes(Connection conn, String table, List<EMMIndex> idxs) {
		PreparedStatement ps = null;
		try {
			// With auto-commit off, the indexes created before the commit below become visible
			// together.
			conn.setAutoCommit(false);
			Iterator<EMMIndex> iiter = idxs.iterator();
			while (iiter.hasNext()) {
				EMMIndex index = iiter.next();
				String indexName = index.getName();
				String indexValue = index.getValue();
				if (indexName == null || indexName.length() == 0
						|| indexValue == null || indexValue.length() == 0) {
					continue;
				}
				ps = conn.prepareStatement(new StringBuilder("CREATE INDEX ")
						.append(indexName).append(" ON ").append(table)
						.append(" (").append(indexValue).append(");")
						.toString());
				ps.execute();
			}
			conn.commit();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtils.closeQuietly(ps);
		}

	}

	/**
	 * Synchronized on this instance so that the notifyAll in the finally block is legal; without
	 * holding the monitor it would throw IllegalMonitorStateException. The table is imported into
	 * the temporary cache file once if its name is a selection and once more if it is also an
	 * entity, each time followed by that entry's indexes. Names are looked up case-sensitively and
	 * unknown names import nothing.
	 */
	public synchronized void cacheSQLite(String table, String sql){
		Connection conn = null;
		
		OfflineUtils.buildFolderStructure();
		String cacheFilename = OfflineUtils.getTempCacheFilename(false);
		
		try {
			// Turned on before importing so importTable leaves out the saved-query rows when
			// filling the cache file.
			setCacheEnabled(true);
			// Temp DB Connection
			conn = getConnection(cacheFilename);
			// Get the OfflineConfig Object
			OfflineConfigParser ocp = new OfflineConfigParser();
			ServletContext context = applicationContext.getServletContext();
			// The offline configuration is parsed again on every call rather than stored.
			OfflineConfig oc = ocp.parse(context);
			EMMSelection selection;
			EMMEntity entity;
			// First we must check if the Table is an emm:selection and go down that path
			// so that we can ensure that emm:selections get tested first
			Map<String, EMMSelection> selections = oc.getSelections();
			selection = selections.get(table);
			if (selection != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql);
				// Add Indexes
				List<EMMIndex> idxs = selection.getIndexes();
				createIndexes(conn, table, idxs);
			}
			Map<String, EMMEntity> entities = oc.getEntities();
			entity = entities.get(table);
			if (entity != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql);
				// Add Indexes
				List<EMMIndex> idxs = entity.getIndexes();
				createIndexes(conn, table, idxs);
			}
			
		} catch (Exception e) {
			// Failures are only logged, so the caller sees a normal return even when nothing was
			// cached.
			log.error(e);
		} finally {
			// Closing quietly also covers the case where getConnection returned null after a
			// failed connect.
			DbUtils.closeQuietly(conn);
			// Wakes every thread waiting on this instance's monitor once caching ends, whether it
			// succeeded or not.
			notifyAll();
		}
	}
	/**
	 * Same flow as the String overload, but the rows come from a SelectQuery through the unpaged
	 * importTable, and failures are logged with their stack trace.
	 */
	public synchronized void cacheSQLite(String table, SelectQuery sql){
		
		Connection conn = null;
		
		OfflineUtils.buildFolderStructure();
		String cacheFilename = OfflineUtils.getTempCacheFilename(false);
		
		try {
			setCacheEnabled(true);
			// Temp DB Connection
			conn = getConnection(cacheFilename);
			
			// Get the OfflineConfig Object
			OfflineConfigParser ocp = new OfflineConfigParser();
			ServletContext context = applicationContext.getServletContext();
			OfflineConfig oc = ocp.parse(context);
			EMMSelection selection;
			EMMEntity entity;
			// First we must check if the Table is an emm:selection and go down that path
			// so that we can ensure that emm:selections get tested first
			Map<String, EMMSelection> selections = oc.getSelections();
			selection = selections.get(table);
			if (selection != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql);
				// Add Indexes
				List<EMMIndex> idxs = selection.getIndexes();
				createIndexes(conn, table, idxs);
			}
			Map<String, EMMEntity> entities = oc.getEntities();
			entity = entities.get(table);
			if (entity != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql);
				// Add Indexes
				List<EMMIndex> idxs = entity.getIndexes();
				createIndexes(conn, table, idxs);
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtils.closeQuietly(conn);
			notifyAll();
		}
	}
	
	
	/**
	 * Paged version: the pagination goes to importTable, which fetches everything at once when
	 * pagination is null or returns all pages, and page by page otherwise. cacheEnabled is set
	 * before the try, so it is set even if the config parse fails.
	 */
	@Override
	public synchronized void cacheSQLite(String table, SelectQuery sql, Pagination pagination){
		setCacheEnabled(true);
		Connection conn = null;
		
		OfflineUtils.buildFolderStructure();
		String cacheFilename = OfflineUtils.getTempCacheFilename(false);
		
		try {
			// Temp DB Connection
			conn = getConnection(cacheFilename);
			
			// Get the OfflineConfig Object
			OfflineConfigParser ocp = new OfflineConfigParser();
			ServletContext context = applicationContext.getServletContext();
			OfflineConfig oc = ocp.parse(context);
			EMMSelection selection;
			EMMEntity entity;
			// First we must check if the Table is an emm:selection and go down that path
			// so that we can ensure that emm:selections get tested first
			Map<String, EMMSelection> selections = oc.getSelections();
			selection = selections.get(table);
			if (selection != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql, pagination);
				// Add Indexes
				List<EMMIndex> idxs = selection.getIndexes();
				createIndexes(conn, table, idxs);
			}
			Map<String, EMMEntity> entities = oc.getEntities();
			entity = entities.get(table);
			if (entity != null) {
				// It exists with this same name (case sensitive)
				importTable(conn, table, sql, pagination);
				// Add Indexes
				List<EMMIndex> idxs = entity.getIndexes();
				createIndexes(conn, table, idxs);
			}
			
		} catch (Exception e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(conn);
			notifyAll();
		}
	}

	/**
	 * Builds "CREATE TABLE IF NOT EXISTS" with an _id INTEGER PRIMARY KEY AUTOINCREMENT column
	 * followed by one TEXT column per JSON key. Keys WONUM and STATUS give (_id INTEGER PRIMARY
	 * KEY AUTOINCREMENT, WONUM TEXT, STATUS TEXT). An empty or null object produces a table with
	 * only _id.
	 */
	private void createTable(Connection conn, String table, JSONObject jsonObj)
			throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (jsonObj == null || jsonObj.isEmpty()) {
			createBlankTable(conn, table);
			return;
		}

		PreparedStatement ps = null;
		StringBuilder sbCreateTable = new StringBuilder();
		try {
			conn.setAutoCommit(false);
			// A cached object under the table name causes a DROP first, so the table is rebuilt
			// with the new columns; without one, IF NOT EXISTS leaves an existing table and its
			// rows as they are.
			Object ocache = offlineDataCacheService.getObjByCacheKey(table);
			sbCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(table)
					.append("\n");
			sbCreateTable.append("(\n");
			sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sbCreateTable.append("\n");
			if (ocache != null) {
				ps = conn.prepareStatement(new StringBuilder(
						"DROP TABLE IF EXISTS ").append(table).toString());
				ps.execute();
			}
			StringBuilder sbCol = new StringBuilder();
			for (Iterator itr = jsonObj.keys(); itr.hasNext();) {
				String column = (String) itr.next();
				sbCol.append(column).append(" TEXT");
				if (itr.hasNext()) {
					sbCol.append(", ");
				}
				sbCol.append("\n");
			}
			if (!sbCol.toString().equalsIgnoreCase("")) {
				sbCreateTable.append(sbCol.toString());
				sbCreateTable.append(")");
				ps = conn.prepareStatement(sbCreateTable.toString());
				ps.execute();
			}
			conn.commit();
		} catch (OfflineException e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Same as the JSON variant, but the columns come from a comma-separated list used as written,
	 * so "WONUM,STATUS" gives WONUM TEXT and STATUS TEXT columns. An empty list produces a table
	 * with only _id.
	 */
	private void createTable(Connection conn, String table, String columns)
			throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (columns == null || columns.isEmpty()) {
			createBlankTable(conn, table);
			return;
		}
		PreparedStatement ps = null;
		StringBuilder sbCreateTable = new StringBuilder();
		try {
			conn.setAutoCommit(false);
			Object ocache = offlineDataCacheService
					.getObjByCacheKey(table);
			sbCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(table)
					.append("\n");
			sbCreateTable.append("(\n");
			sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sbCreateTable.append("\n");
			if (ocache != null) {
				ps = conn.prepareStatement(new StringBuilder(
						"DROP TABLE IF EXISTS ").append(table).toString());
				ps.execute();
			}
			StringBuilder sbCol = new StringBuilder();

			// The names are not trimmed or upper-cased here, unlike addJsonColumns and the INSERT
			// builders, which upper-case them.
			String[] columnArray = columns.split(",");
			if (columnArray == null || columnArray.length <= 0) {
				createBlankTable(conn, table);
				return;
			}
			for (int i = 0; i < columnArray.length; i++) {
				String column = columnArray[i];
				sbCol.append(column).append(" TEXT");
				if ((i != (columnArray.length - 1))) {
					sbCol.append(", ");
				}
				sbCol.append("\n");
			}
			if (!sbCol.toString().equalsIgnoreCase("")) {
				sbCreateTable.append(sbCol.toString());
				sbCreateTable.append(")");
				ps = conn.prepareStatement(sbCreateTable.toString());
				ps.execute();
			}
			conn.commit();
		} catch (OfflineException e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Creates a table holding only the _id key column, dropping any existing one first when the
	 * cache service holds an object for that name; the other create methods fall back to it when
	 * they have no columns.
	 */
	private void createBlankTable(Connection conn, String table)
			throws SQLException {
		PreparedStatement ps = null;
		StringBuilder sbCreateTable = new StringBuilder();
		try {
			conn.setAutoCommit(false);
			Object ocache = offlineDataCacheService
					.getObjByCacheKey(table);
			sbCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(table)
					.append("\n");
			sbCreateTable.append("(\n");
			sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT ");
			sbCreateTable.append("\n");
			if (ocache != null) {
				ps = conn.prepareStatement(new StringBuilder(
						"DROP TABLE IF EXISTS ").append(table).toString());
				ps.execute();
			}
			sbCreateTable.append(")");
			ps = conn.prepareStatement(sbCreateTable.toString());
			ps.execute();
			conn.commit();
		} catch (OfflineException e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
			if (log.isDebugEnabled()) {
				// Logged at info level but only when debug is enabled; the count is always 0
				// because the table has just been created empty.
				log.info(new StringBuilder(String.valueOf(table)).append(": ").append(0));
			}
		}
	}

	/**
	 * Columns come from the query's dynamic properties, each as TEXT, with any ROWNUM property
	 * left out so it never becomes a column. Unlike the other create methods this one also catches
	 * and logs every other exception rather than letting SQLException reach the caller.
	 */
	private void createTable(Connection conn, String table,
			DynaProperty[] properties) throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (properties == null || properties.length == 0) {
			createBlankTable(conn, table);
			return;
		}
		PreparedStatement ps = null;
		StringBuilder sbCreateTable = new StringBuilder();
		try {
			conn.setAutoCommit(false);
			Object ocache = offlineDataCacheService
					.getObjByCacheKey(table);
			sbCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(table)
					.append("\n");
			sbCreateTable.append("(\n");
			sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sbCreateTable.append("\n");
			if (ocache != null) {
				ps = conn.prepareStatement(new StringBuilder(
						"DROP TABLE IF EXISTS ").append(table).toString());
				ps.execute();
			}
			StringBuilder sbCol = new StringBuilder();
			for (int i = 0; i < properties.length; i++) {
				String column = properties[i].getName();
				if (column.equals("ROWNUM")) {
					continue;
				}
				sbCol.append(column).append(" TEXT");
				if (i != (properties.length - 1)) {
					sbCol.append(", ");
				}
				sbCol.append("\n");
			}
			// When the XML service names a unique key for the table, a UNIQUE constraint is
			// appended; a key "WONUM,SITEID" adds ", UNIQUE (WONUM,SITEID)". Because rows are
			// later written with REPLACE INTO, a new row with the same key values replaces the
			// stored one instead of adding a second copy.
			String uniqueKey = offlineSavedQueryXMLService.returnUniqueColumnForTable(table);
			if(uniqueKey!=null&&!uniqueKey.isEmpty()){
				sbCol.append(", ").append("\n").append(new StringBuilder("UNIQUE (").append(uniqueKey).append(")").toString()).append("\n");
			}
			
			if (!sbCol.toString().equalsIgnoreCase("")) {
				sbCreateTable.append(sbCol.toString());
				sbCreateTable.append(")");
				ps = conn.prepareStatement(sbCreateTable.toString());
				ps.execute();
			}
			conn.commit();
		} catch (OfflineException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Same column layout as the DynaProperty createTable without the UNIQUE constraint, plus the
	 * TXDBACTION TEXT column that records whether each delta row is a replace or a delete.
	 */
	private void createDeltaTable(Connection conn, String table,
			DynaProperty[] properties) throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (properties == null || properties.length == 0) {
			createBlankTable(conn, table);
			return;
		}
		PreparedStatement ps = null;
		StringBuilder sbCreateTable = new StringBuilder();
		try {
			conn.setAutoCommit(false);
			Object ocache = offlineDataCacheService
					.getObjByCacheKey(table);
			sbCreateTable.append("CREATE TABLE IF NOT EXISTS ").append(table)
					.append("\n");
			sbCreateTable.append("(\n");
			sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sbCreateTable.append("\n");
			if (ocache != null) {
				ps = conn.prepareStatement(new StringBuilder(
						"DROP TABLE IF EXISTS ").append(table).toString());
				ps.execute();
			}
			StringBuilder sbCol = new StringBuilder();
			for (int i = 0; i < properties.length; i++) {
				String column = properties[i].getName();
				if (column.equals("ROWNUM")) {
					continue;
				}
				sbCol.append(column).append(" TEXT");
				if (i != (properties.length - 1)) {
					sbCol.append(", ");
				}
				sbCol.append("\n");
			}
			sbCol.append(", ").append(TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME)
					.append(" TEXT\n");
			if (!sbCol.toString().equalsIgnoreCase("")) {
				sbCreateTable.append(sbCol.toString());
				sbCreateTable.append(")");
				ps = conn.prepareStatement(sbCreateTable.toString());
				ps.execute();
			}
			conn.commit();
		} catch (OfflineException e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	private void addDeltaColumns(Connection conn, String table,
			CustomRowSetDynaClass replaceDyna,
			CustomRowSetDynaClass deleteDyna) throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (replaceDyna == null && deleteDyna == null) {
			return;
		}
		PreparedStatement ps = null;
		Set<String> missingcolums = new HashSet<String>();
		Set<String> querycolumns = new HashSet<String>();
		List<String> tablecolumns = new ArrayList<String>();
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(new StringBuilder("PRAGMA table_info('")
					.append(table).append("')").toString());
			ResultSet rs = ps.executeQuery();
			
			if (replaceDyna != null) {
				DynaProperty[] replace = replaceDyna.getDynaProperties();
				for (int i = 0; i < replace.length; i++) {
					String col = replace[i].getName();
					querycolumns.add(col);
				}
			}
			if (deleteDyna != null) {
				DynaProperty[] delete = deleteDyna.getDynaProperties();
				for (int j = 0; j < delete.length; j++) {
					String col = delete[j].getName();
					querycolumns.add(col);
				}
			}
			while(rs.next()){
				String result = rs.getString(2);
				tablecolumns.add(result);
			}
			for(String column : querycolumns){
				boolean found = false;
				for(String col : tablecolumns){
					if(col.equals(column)){
						found = true;
						break;
					}
				}
				if(!found){
					missingcolums.add(column);
				}
			}
			// The missing names sit in a HashSet, so the order in which columns are added, and
			// thus their order in the table, is not defined.
			if(missingcolums.size()>0){
				for(String col : missingcolums){
					ps = conn.prepareStatement(new StringBuilder("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(col).append(" TEXT").toString());
					ps.execute();
				}
			}
			conn.commit();
		} catch (SQLException e) {
			// SQLException is rewrapped as DBException with the same message.
			throw new DBException(e.getMessage(), e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}
	
	/**
	 * Single-result-set version of addDeltaColumns, run after createTable so that a table kept by
	 * IF NOT EXISTS gains any columns the new query returns; any exception becomes a DBException.
	 */
	private void addInitColumns(Connection conn, String table,
			CustomRowSetDynaClass dyna) throws SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (dyna == null) {
			return;
		}
		PreparedStatement ps = null;
		Set<String> missingcolums = new HashSet<String>();
		Set<String> querycolumns = new HashSet<String>();
		List<String> tablecolumns = new ArrayList<String>();
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(new StringBuilder("PRAGMA table_info('")
					.append(table).append("')").toString());
			ResultSet rs = ps.executeQuery();
			
			if (dyna != null) {
				DynaProperty[] replace = dyna.getDynaProperties();
				for (int i = 0; i < replace.length; i++) {
					String col = replace[i].getName();
					querycolumns.add(col);
				}
			}
			while(rs.next()){
				String result = rs.getString(2);
				tablecolumns.add(result);
			}
			for(String column : querycolumns){
				boolean found = false;
				for(String col : tablecolumns){
					if(col.equals(column)){
						found = true;
						break;
					}
				}
				if(!found){
					missingcolums.add(column);
				}
			}
			if(missingcolums.size()>0){
				for(String col : missingcolums){
					ps = conn.prepareStatement(new StringBuilder("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(col).append(" TEXT").toString());
					ps.execute();
				}
			}
			conn.commit();
		} catch (Exception e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Column names from the comma-separated list are upper-cased before being compared with the
	 * table's columns, matching the upper-cased names the list-based INSERT statements use; an
	 * empty list or table name returns without a query.
	 */
	private void addJsonColumns(Connection conn, String table,
			String columns) throws SQLException {
		if (table == null || table.length() == 0
				|| columns == null || columns.length() == 0) {
			return;
		}
		PreparedStatement ps = null;
		Set<String> missingcolums = new HashSet<String>();
		Set<String> querycolumns = new HashSet<String>();
		List<String> tablecolumns = new ArrayList<String>();
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(new StringBuilder("PRAGMA table_info('")
					.append(table).append("')").toString());
			ResultSet rs = ps.executeQuery();

			String[] columnArray = columns.split(",");
			for (int i = 0; i < columnArray.length; i++) {
				String col = columnArray[i].toUpperCase();
				querycolumns.add(col);
			}
			
			while(rs.next()){
				String result = rs.getString(2);
				tablecolumns.add(result);
			}
			for(String column : querycolumns){
				boolean found = false;
				for(String col : tablecolumns){
					if(col.equals(column)){
						found = true;
						break;
					}
				}
				if(!found){
					missingcolums.add(column);
				}
			}
			if(missingcolums.size()>0){
				for(String col : missingcolums){
					ps = conn.prepareStatement(new StringBuilder("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(col).append(" TEXT").toString());
					ps.execute();
				}
			}
			conn.commit();
		} catch (Exception e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Fetches every row in one call, creates the table from the result's metadata, adds missing
	 * columns and writes the rows with REPLACE INTO. Saved-query rows follow only when the offline
	 * start center is enabled, this instance is not caching and the request is not a mock. Any
	 * failure is logged and not rethrown.
	 */
	public void importTable(Connection conn, String table, SelectQuery query) {
		if (table == null || table.length() <= 0) {
			return;
		}

		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);

		CustomRowSetDynaClass rsdc = null;
		try {
			rsdc = offlineService.getDynaClassBySql(query,
					pagination);
			createTable(conn, table, rsdc.getDynaProperties());
			
			addInitColumns(conn, table, rsdc);
			importTable(conn, table, rsdc);
			
			// Add the rows matched by the user's saved queries
			if(MaximoHelper.getInstance().isOfflineStartCenterEnabled()&& !getCacheEnabled() && !isMockRequest()){
				addSavedQueryToDB(conn, table, query, null);
			}
		} catch (Exception e) {
			log.error(e);
		}  finally{
			rsdc = null;
		}
	}


	@SuppressWarnings("unchecked")
	public void importTable(Connection conn, String table,
			SelectQuery query, Pagination pagination) throws Exception {
		if (table == null || table.length() <= 0) {
			return;
		}

		// No pagination, or one asking for all pages, falls back to the single-fetch overload.
		if (pagination == null || pagination.isReturnPageAll()) {
			// the saved-query rows are added by importTable(conn, table, query) itself
			importTable(conn, table, query);
		} else {
			CustomRowSetDynaClass rsdc = null;
			try {
				// The loop always fetches page 1 and keeps going while the previous page came back
				// full. With a page size of 100 and 237 rows it fetches 100, 100 and 37 and stops;
				// with exactly 200 rows a third fetch returns 0 rows and ends it.
				long length = pagination.getPageSize();
				for (long page = 1; page == 1
						|| (rsdc.getRows().size() == length); page++) {
					// The caller's query object is changed in place, so after the loop it still
					// carries the last page and limit set here.
					query.page(page).fetchLimit(length);
					rsdc = offlineService.getDynaClassBySql(query,
							pagination);
					// Table creation and column checks use the first page's metadata only; later
					// pages are inserted into that layout.
					if (page == 1) {
						createTable(conn, table, rsdc.getDynaProperties());
						addInitColumns(conn, table, rsdc);
					}
					importTable(conn, table, rsdc);
				}
				// The same pagination is passed on, so saved queries are paged as well.
				if(MaximoHelper.getInstance().isOfflineStartCenterEnabled()&& !getCacheEnabled() && !isMockRequest()){
					addSavedQueryToDB(conn, table, query, pagination);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			} finally{
				rsdc = null;
			} 
		}
	}

	/**
	 * Same single-fetch flow as the SelectQuery overload but from raw SQL; no saved-query rows are
	 * added here.
	 */
	public void importTable(Connection conn, String table, String sql) {
		if (table == null || table.length() <= 0) {
			return;
		}

		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);

		CustomRowSetDynaClass rsdc = null;
		try {
			rsdc = offlineService.getDynaClassBySql(sql, pagination);
			createTable(conn, table, rsdc.getDynaProperties());
			addInitColumns(conn, table, rsdc);
			importTable(conn, table, rsdc);
		} catch (Exception e) {
			log.error(e);
		} finally {
			rsdc = null;
		}
	}

	/**
	 * Delete rows are fetched first, and only when a delete query is present and renders to
	 * non-empty SQL; then the replace rows. The delta table is created from the replace result's
	 * metadata, columns from both results are added, and the rows are written with their
	 * TXDBACTION marks. Failures are logged.
	 */
	public void importTable(Connection conn, String table,
			SelectQuery sqlQueryToReplace, SelectQuery sqlQueryToDelete) {
		if (table == null || table.length() <= 0
				|| (sqlQueryToReplace == null && sqlQueryToDelete == null)) {
			return;
		}

		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);

		CustomRowSetDynaClass replace = null;
		CustomRowSetDynaClass delete = null;
		try {
			if (sqlQueryToDelete != null
					&& sqlQueryToDelete.toString().length() > 0) {
				delete = offlineService.getDynaClassBySql(sqlQueryToDelete,
						pagination);
			}
			replace = offlineService.getDynaClassBySql(sqlQueryToReplace,
					pagination);
			createDeltaTable(conn, table, replace.getDynaProperties());
			addDeltaColumns(conn, table, replace, delete);
			importTable(conn, table, replace, delete);
		} catch (Exception e) {
			log.error(e);
		} finally {
			replace = null;
			delete = null;
		}
	}
	
	/**
	 * Paged delta import: each query is fetched again only while its own previous page came back
	 * full, and the loop runs while either one's last page was full. The table is created and
	 * widened from page 1 only.
	 */
	@SuppressWarnings("unchecked")
	public void importTable(Connection conn, String table,
			SelectQuery sqlQueryToReplace, SelectQuery sqlQueryToDelete,
			Pagination pagination) {
		if (table == null || table.length() <= 0
				|| (sqlQueryToReplace == null && sqlQueryToDelete == null)) {
			return;
		}

		if (pagination == null || pagination.isReturnPageAll()) {
			importTable(conn, table, sqlQueryToReplace, sqlQueryToDelete);
		} else {

			CustomRowSetDynaClass replace = null;
			CustomRowSetDynaClass delete = null;
			try {
				long length = pagination.getPageSize();
				for (long page = 1; page == 1
						|| (replace.getRows().size() == length)
						|| (delete != null && delete.getRows().size() == length); page++) {

					// Page and limit are set on both queries in every pass; the delete query is
					// executed only when its previous page was full.
					if (sqlQueryToDelete != null) {
						sqlQueryToDelete.page(page).fetchLimit(length);
					}
					sqlQueryToReplace.page(page).fetchLimit(length);
					// Check to see if the delete result set was maxed
					if (sqlQueryToDelete != null
							&& sqlQueryToDelete.toString().length() > 0
							&& ((page == 1) || (delete.getRows().size() == length))) {
						delete = offlineService.getDynaClassBySql(
								sqlQueryToDelete, pagination);
					}
					// Check to see if the replace result set was maxed
					if ((page == 1)
							|| (replace.getRows().size() == length)) {
						replace = offlineService.getDynaClassBySql(
								sqlQueryToReplace, pagination);
					}

					if (page == 1) {
						createDeltaTable(conn, table,
								replace.getDynaProperties());
						addDeltaColumns(conn, table, replace,
								delete);
					}
					importTable(conn, table, replace, delete);
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				replace = null;
				delete = null;
			}
		}
	}

	/**
	 * Raw-SQL delta import: the replace SQL must be non-empty or nothing happens, while the delete
	 * SQL is optional.
	 */
	public void importTable(Connection conn, String table,
			String sqlQueryToReplace, String sqlQueryToDelete) {
		if (table == null || table.length() <= 0
				|| sqlQueryToReplace == null || sqlQueryToReplace.length() <= 0) {
			return;
		}

		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);

		CustomRowSetDynaClass replace = null;
		CustomRowSetDynaClass delete = null;
		try {
			if (sqlQueryToDelete != null && sqlQueryToDelete.length() > 0) {
				delete = offlineService.getDynaClassBySql(sqlQueryToDelete,
						pagination);
			}
			replace = offlineService.getDynaClassBySql(sqlQueryToReplace,
					pagination);
			createDeltaTable(conn, table, replace.getDynaProperties());
			addDeltaColumns(conn, table, replace, delete);
			importTable(conn, table, replace, delete);
		} catch (Exception e)
		{
			log.error(e);
		} finally {
			replace = null;
			delete = null;
		}
	}

	/**
	 * Builds the column list from the class's declared fields (not inherited ones), leaving out
	 * serialVersionUID; fields serialVersionUID, wonum and status give "wonum,status". The order
	 * follows getDeclaredFields, which the JVM does not specify.
	 */
	public void importTable(Connection conn, String table, List rows,
			Class mboClass) throws DBException, SQLException {
		StringBuilder columns = new StringBuilder();
		Field[] fields = mboClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase("serialVersionUID")) {
				continue;
			}
			columns.append(fields[i].getName());
			if (i != (fields.length - 1)) {
				columns.append(",");
			}
		}
		importTable(conn, table, rows, columns.toString());
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public void importTable(Connection conn, String table, List rows)
			throws DBException, SQLException {
		if (table == null || table.length() == 0) {
			return;
		}
		if (rows == null || rows.size() == 0) {
			createBlankTable(conn, table);
			return;
		}

		PreparedStatement ps = null;
		try {
			try {
			JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(rows.get(0));
			createTable(conn, table, jsonObj);

			conn.setAutoCommit(false);
			StringBuilder sbInsertTable = new StringBuilder();
			sbInsertTable.append("INSERT INTO ").append(table).append("\n");
			sbInsertTable.append("(\n");
			int count = 0;
			// count ends up as the number of keys and sets how many placeholders follow; three
			// keys give "?, ?, ?".
			for (Iterator itr = jsonObj.keys(); itr.hasNext(); count++) {
				String column = (String) itr.next();
				sbInsertTable.append(column);
				if (itr.hasNext()) {
					sbInsertTable.append(", ");
				}
				sbInsertTable.append("\n");
			}
			sbInsertTable.append(") VALUES (");
			for (int i = 0; i < count; i++) {
				sbInsertTable.append("?");
				if (i < (count - 1)) {
					sbInsertTable.append(", ");
				}
			}
			sbInsertTable.append(")\n");
			ps = conn.prepareStatement(sbInsertTable.toString());

			for (int i = 0; i < rows.size(); i++) {
				JSONObject jsonRow = (JSONObject) JSONSerializer.toJSON(rows
						.get(i));
				int count2 = 0;
				for (Iterator itr = jsonObj.keys(); itr.hasNext(); count2++) {
					String strKey = (String) itr.next();
					String value = null;
					// A nested object with an emmDateFormat member stands for a date, and that
					// member's text is stored instead of the whole object.
					JSONObject jsonChildObj = jsonRow.optJSONObject(strKey);
					if (jsonChildObj != null
							&& jsonChildObj.has("emmDateFormat")) {
						value = String
								.valueOf(jsonChildObj.get("emmDateFormat"));
					} else {
						value = String.valueOf(jsonRow.get(strKey));
					}
					// The text "null" becomes SQL NULL when JSON null is supported and an empty
					// string otherwise; a value that really is the string "null" is treated the
					// same way.
					if (value.equals("null")
							&& MaximoHelper.getInstance()
									.isJsonSupportsNull()) {
						value = null;
					} else if (value.equals("null")
							&& !MaximoHelper.getInstance()
									.isJsonSupportsNull()) {
						value = "";
					}
					ps.setObject((count2 + 1), value);
				}
				ps.executeUpdate();
			}
			conn.commit();
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		} finally{
			DbUtils.closeQuietly(ps);
			// With debug on, the row count of the table is logged after the insert, whether or not
			// it succeeded.
			if (log.isDebugEnabled()) {
				ps = conn.prepareStatement(new StringBuilder(
						"select count(*) from ").append(table).toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					log.info(new StringBuilder(table).append(": ").append(
							rs.getInt(1)));
				}
				DbUtils.closeQuietly(null, ps, rs);
			}
		}

	}

	/**
	 * Creates or widens the table from the comma-separated column list, then inserts one row per
	 * list item. Items are turned into JSON with getJsonConfig, so null numbers and strings and
	 * SQL date types are handled by the registered processors. The INSERT names columns in upper
	 * case, but values are looked up by the name as given, so the JSON keys must match the list's
	 * spelling; a key absent from a row binds NULL. This is a plain INSERT, so repeated imports
	 * add rows.
	 */
	@SuppressWarnings("unchecked")
	public void importTable(Connection conn, String table, List rows,
			String columns) throws DBException, SQLException {
		if (table == null || table.length() == 0) {
			return;
		}

		PreparedStatement ps = null;
		try {
			try {
			createTable(conn, table, columns);
			// Runs even when there are no rows, so an empty list still leaves the table with all
			// listed columns.
			addJsonColumns(conn, table, columns);

			if (rows != null && rows.size() > 0) {
				String[] columnArray = columns.split(",");
				if (columnArray == null || columnArray.length <= 0) {
					return;
				}
				conn.setAutoCommit(false);
				StringBuilder sbInsertTable = new StringBuilder();
				sbInsertTable.append("INSERT INTO ").append(table).append("\n");
				sbInsertTable.append("(\n");
				StringBuilder sbValues = new StringBuilder();
				for (int i = 0; i < columnArray.length; i++) {
					String column = columnArray[i].toUpperCase();
					sbInsertTable.append(column);
					sbValues.append("?");
					if ((i != (columnArray.length - 1))) {
						sbInsertTable.append(",");
						sbValues.append(",");
					}
				}
				sbInsertTable.append(") VALUES (");
				sbInsertTable.append(sbValues.toString());
				sbInsertTable.append(")\n");
				ps = conn.prepareStatement(sbInsertTable.toString());

				for (int i = 0; i < rows.size(); i++) {
					JSONObject jsonRow = (JSONObject) JSONSerializer.toJSON(
							rows.get(i), getJsonConfig());
					for (int j = 0; j < columnArray.length; j++) {
						String column = columnArray[j];
						String value = null;
						if (jsonRow.has(column)) {
							JSONObject jsonChildObj = jsonRow.optJSONObject(column);
							if (jsonChildObj != null
									&& jsonChildObj.has("emmDateFormat")) {
								value = String.valueOf(jsonChildObj
										.get("emmDateFormat"));
							} else {
								value = String.valueOf(jsonRow.get(column));
							}
							if (value.equals("null")
									&& MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = null;
							} else if (value.equals("null")
									&& !MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = "";
							}
						}
						ps.setObject((j + 1), value);
					}
					ps.executeUpdate();
				}
				conn.commit();

			}
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		} finally{
			DbUtils.closeQuietly(ps);
			if (log.isDebugEnabled()) {
				ps = conn.prepareStatement(new StringBuilder(
						"select count(*) from ").append(table).toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					log.info(new StringBuilder(table).append(": ").append(
							rs.getInt(1)));
				}
				DbUtils.closeQuietly(null, ps, rs);
			}
		}

	}
	
	/**
	 * Same as the List overload, except the rows are already JSON objects, so no JsonConfig is
	 * applied and the values are read as they are.
	 */
	@Override
	public void importTable(Connection conn, String table,
			JSONArray jsonArray, String columns) throws DBException, SQLException {
		if (table == null || table.length() == 0) {
			return;
		}

		PreparedStatement ps = null;
		try {
			try {
			createTable(conn, table, columns);
			addJsonColumns(conn, table, columns);

			if (jsonArray != null && jsonArray.size() > 0) {
				String[] columnArray = columns.split(",");
				if (columnArray == null || columnArray.length <= 0) {
					return;
				}
				conn.setAutoCommit(false);
				StringBuilder sbInsertTable = new StringBuilder();
				sbInsertTable.append("INSERT INTO ").append(table).append("\n");
				sbInsertTable.append("(\n");
				StringBuilder sbValues = new StringBuilder();
				for (int i = 0; i < columnArray.length; i++) {
					String column = columnArray[i].toUpperCase();
					sbInsertTable.append(column);
					sbValues.append("?");
					if ((i != (columnArray.length - 1))) {
						sbInsertTable.append(",");
						sbValues.append(",");
					}
				}
				sbInsertTable.append(") VALUES (");
				sbInsertTable.append(sbValues.toString());
				sbInsertTable.append(")\n");
				ps = conn.prepareStatement(sbInsertTable.toString());

				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonRow = jsonArray.getJSONObject(i);
					for (int j = 0; j < columnArray.length; j++) {
						String column = columnArray[j];
						String value = null;
						if (jsonRow.has(column)) {
							JSONObject jsonChildObj = jsonRow.optJSONObject(column);
							if (jsonChildObj != null
									&& jsonChildObj.has("emmDateFormat")) {
								value = String.valueOf(jsonChildObj
										.get("emmDateFormat"));
							} else {
								value = String.valueOf(jsonRow.get(column));
							}
							if (value.equals("null")
									&& MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = null;
							} else if (value.equals("null")
									&& !MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = "";
							}
						}
						ps.setObject((j + 1), value);
					}
					ps.executeUpdate();
				}
				conn.commit();

			}
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		} finally{
			DbUtils.closeQuietly(ps);
			if (log.isDebugEnabled()) {
				ps = conn.prepareStatement(new StringBuilder(
						"select count(*) from ").append(table).toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					log.info(new StringBuilder(table).append(": ").append(
							rs.getInt(1)));
				}
				DbUtils.closeQuietly(null, ps, rs);
			}
		}

	}

	/**
	 * Writes each row with REPLACE INTO using the first row's properties as the column list,
	 * leaving out ROWNUM; an empty result returns without touching the table. A separate parameter
	 * counter is used because skipping ROWNUM would otherwise leave a gap between property index
	 * and placeholder index.
	 */
	@SuppressWarnings("unchecked")
	private void importTable(Connection conn, String table,
			CustomRowSetDynaClass rsdc) throws DBException, SQLException {
		List<DynaBean> rows = rsdc.getRows();
		if(rows.size() == 0)
			return;
		PreparedStatement ps = null;
		try {
			try {
			conn.setAutoCommit(false);
			StringBuilder sbInsertTable = new StringBuilder();
			sbInsertTable.append("REPLACE INTO ").append(table).append("\n");
			sbInsertTable.append("(\n");
			DynaBean dynaRow = rows.get(0);
			DynaProperty[] properties = dynaRow.getDynaClass()
					.getDynaProperties();
			for (int i = 0; i < properties.length; i++) {
				String propName = properties[i].getName();
				if (propName.equals("ROWNUM")) {
					continue;
				}
				sbInsertTable.append(propName);
				if (i != (properties.length - 1)) {
					sbInsertTable.append(", ");
				}
				sbInsertTable.append("\n");
			}
			sbInsertTable.append(") VALUES (");
			for (int i = 0; i < properties.length; i++) {
				String propName = properties[i].getName();
				if (propName.equals("ROWNUM")) {
					continue;
				}
				sbInsertTable.append("?");
				if (i != (properties.length - 1)) {
					sbInsertTable.append(", ");
				}

			}
			sbInsertTable.append(")\n");
			ps = conn.prepareStatement(sbInsertTable.toString());

			for (int i = 0; i < rows.size(); i++) {
				int count = 1;
				dynaRow = rows.get(i);
				properties = dynaRow.getDynaClass().getDynaProperties();
				for (int j = 0; j < properties.length; j++) {
					String propName = properties[j].getName();
					String type = properties[j].getType().toString();
					if (propName.equals("ROWNUM")) {
						continue;
					}
					String value = "";

					// The type is compared by its Class.toString text, so only values declared
					// exactly as java.sql.Timestamp are written in the GMT pattern; other values
					// are stored as their String.valueOf text.
					if (type.equals("class java.sql.Timestamp")
							&& dynaRow.get(propName) != null) {
						value = String.valueOf(gmtFormat
								.format((Timestamp) dynaRow.get(propName)));
					} else {
						value = String.valueOf(dynaRow.get(propName));
					}
					if (value.equals("null")
							&& MaximoHelper.getInstance()
									.isJsonSupportsNull()) {
						value = null;
					} else if (value.equals("null")
							&& !MaximoHelper.getInstance()
									.isJsonSupportsNull()) {
						value = "";
					}
					ps.setObject(count, value);
					count++;
				}
				ps.executeUpdate();
			}
			conn.commit();
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		} finally{
			DbUtils.closeQuietly(ps);
			if (log.isDebugEnabled()) {
				ps = conn.prepareStatement(new StringBuilder(
						"select count(*) from ").append(table).toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					log.info(new StringBuilder(table).append(": ").append(
							rs.getInt(1)));
				}
				DbUtils.closeQuietly(null, ps, rs);
			}
		}

	}

	private void importTable(Connection conn, String table,
			CustomRowSetDynaClass replace, CustomRowSetDynaClass delete)
			throws DBException, SQLException {
		List<DynaBean> replacerows = null;
		List<DynaBean> deleterows = null;
		List<String> tablecolumns = new ArrayList<String>();
		if (replace != null) {
			replacerows = replace.getRows();
		}
		if (delete != null) {
			deleterows = delete.getRows();
		}
		if (replace == null && delete == null) {
			return;
		} else if (replacerows != null && deleterows != null
				&& replacerows.size() == 0 && deleterows.size() == 0) {
			return;
		}
		PreparedStatement ps = null;
		try {
			try {
			conn.setAutoCommit(false);
			ps = conn
					.prepareStatement(new StringBuilder("PRAGMA table_info('")
							.append(table).append("')").toString());
			ResultSet rs = ps.executeQuery();

			StringBuilder sbInsertTable = new StringBuilder();
			sbInsertTable.append("REPLACE INTO ").append(table).append("\n");
			sbInsertTable.append("(\n");
			StringBuilder sbHelper = new StringBuilder();
			while (rs.next()) {
				String result = rs.getString(2);
				if (result.equals("ROWNUM") || result.equals("_id")) {
					continue;
				}
				tablecolumns.add(result);
			}
			DbUtils.closeQuietly(null, ps, rs);
			for (Iterator<String> iterator = tablecolumns.iterator(); iterator
					.hasNext();) {
				String result = iterator.next();
				sbInsertTable.append(result);
				sbHelper.append("?");
				if (iterator.hasNext()) {
					sbInsertTable.append(", ");
					sbHelper.append(", ");
				}
			}
			sbInsertTable.append(") VALUES (");
			sbInsertTable.append(sbHelper.toString());
			sbInsertTable.append(")\n");
			ps = conn.prepareStatement(sbInsertTable.toString());

			if (replace != null) {
				for (int i = 0; i < replacerows.size(); i++) {
					DynaBean dynaRow = replacerows.get(i);
					DynaProperty[] properties = dynaRow.getDynaClass()
							.getDynaProperties();
					int count = 1;
					for (Iterator<String> columns = tablecolumns.iterator(); columns
							.hasNext(); count++) {
						String col = columns.next();
						// A table column that this row's properties do not contain keeps the empty
						// string, for example a column added from the delete result when writing a
						// replace row.
						String value = "";
						DynaProperty prop = find(properties, col);
						if (prop != null) {
							if (prop.getType().toString().equals("class java.sql.Timestamp")
									&& dynaRow.get(col) != null) {
								value = String.valueOf(gmtFormat
										.format((Timestamp) dynaRow.get(col)));
							} else {
								value = String.valueOf(dynaRow.get(col));
							}
							if (value.equals("null")
									&& MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = null;
							} else if (value.equals("null")
									&& !MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = "";
							}
						}
						// The action column is always overwritten with the replace key, whatever
						// the query returned for it.
						if (col.equals(TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME)) {
							value = TX_DELTA_RECORD_REPLACE_KEY;
						}
						ps.setObject(count, value);
					}
					ps.executeUpdate();
				}
			}
			if (delete != null) {
				for (int i = 0; i < deleterows.size(); i++) {
					DynaBean dynaRow = deleterows.get(i);
					DynaProperty[] properties = dynaRow.getDynaClass()
							.getDynaProperties();
					int count = 1;
					for (Iterator<String> columns = tablecolumns.iterator(); columns
							.hasNext(); count++) {
						String col = columns.next();
						String value = "";
						DynaProperty prop = find(properties, col);
						if (prop != null) {
							if (prop.getType().toString().equals("class java.sql.Timestamp")
									&& dynaRow.get(col) != null) {
								value = String.valueOf(gmtFormat
										.format((Timestamp) dynaRow.get(col)));
							} else {
								value = String.valueOf(dynaRow.get(col));
							}
							if (value.equals("null")
									&& MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = null;
							} else if (value.equals("null")
									&& !MaximoHelper.getInstance()
											.isJsonSupportsNull()) {
								value = "";
							}
						}
						// Same as for replace rows, but the action column gets the delete key.
						if (col.equals(TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME)) {
							value = TX_DELTA_RECORD_DELETE_KEY;
						}
						ps.setObject(count, value);
					}
					ps.executeUpdate();
				}
			}
			conn.commit();
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		} finally {
			DbUtils.closeQuietly(ps);
			if (log.isDebugEnabled()) {
				ps = conn.prepareStatement(new StringBuilder(
						"select count(*) from ").append(table).toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					log.info(new StringBuilder(table).append(": ").append(
							rs.getInt(1)));
				}
				DbUtils.closeQuietly(null, ps, rs);
			}
		}

	}

	/**
	 * Creates the transaction-time table with its two TEXT columns; IF NOT EXISTS leaves an
	 * existing table and its rows as they are.
	 */
	public void createTXTimeTable(Connection conn) {
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(new StringBuilder(
					"CREATE TABLE IF NOT EXISTS ")
					.append(TX_TIMESTAMP_TABLE_NAME)
					.append(" ( ")
					.append(TX_TIMESTAMP_COLUMN_NAME)
					.append(" TEXT, ")
					.append(TX_TIMESTAMPFORMAT_COLUMN_NAME)
					.append(" TEXT )").toString());
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}
	
	public void createInternalServerTable(Connection conn){
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(new StringBuilder(
					"CREATE TABLE IF NOT EXISTS ")
					.append(INT_TABLENAMES_TABLE_NAME)
					.append(" ( ")
					.append(INT_TABLENAMES_COLUMN_NAME)
					.append(" TEXT)").toString());
			ps.execute();
			conn.commit();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}
	
	/**
	 * Makes sure the table exists, then inserts one row per name in a single commit. Nothing is
	 * removed or checked for duplicates first, so a second call with the same names adds them
	 * again; errors, including a null array, are logged.
	 */
	public void setInternalServerTable(Connection conn, String[] tableNames){
		PreparedStatement ps = null;

		try {
			createInternalServerTable(conn);
			conn.setAutoCommit(false);

			StringBuilder sbInsertTable = new StringBuilder();
			sbInsertTable.append("INSERT INTO ")
					.append(INT_TABLENAMES_TABLE_NAME).append("\n");
			sbInsertTable.append("(\n");
			sbInsertTable.append(INT_TABLENAMES_COLUMN_NAME);
			sbInsertTable.append("\n");
			sbInsertTable.append(") VALUES (");
			sbInsertTable.append("?");
			sbInsertTable.append(")\n");
			ps = conn.prepareStatement(sbInsertTable.toString());
			for(int i=0;i<tableNames.length;i++){
				String name = tableNames[i];
				ps.setObject(1, name);
				ps.executeUpdate();
			}
			conn.commit();
		} catch (Exception e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}	
	}
	
	/**
	 * Adds a row holding the time formatted as MM/dd/yyyy HH:mm:ss together with that pattern. The
	 * formatter uses the JVM's default time zone, unlike the GMT formatter used for row data, and
	 * every call adds a new row rather than replacing the old one.
	 */
	public void setTXTimeStamp(Connection conn, Date timestamp) {
		PreparedStatement ps = null;

		try {
			createTXTimeTable(conn);
			conn.setAutoCommit(false);

			StringBuilder sbInsertTable = new StringBuilder();
			sbInsertTable.append("INSERT INTO ")
					.append(TX_TIMESTAMP_TABLE_NAME).append("\n");
			sbInsertTable.append("(\n");
			sbInsertTable.append(TX_TIMESTAMP_COLUMN_NAME);
			sbInsertTable.append(",\n");
			sbInsertTable.append(TX_TIMESTAMPFORMAT_COLUMN_NAME);
			sbInsertTable.append("\n");
			sbInsertTable.append(") VALUES (");
			sbInsertTable.append("?,?");
			sbInsertTable.append(")\n");
			ps = conn.prepareStatement(sbInsertTable.toString());

			DateFormat df = new SimpleDateFormat(TX_TIMESTAMPFORMAT_COLUMN_VALUE);
			ps.setObject(1, df.format(timestamp));
			ps.setObject(2, TX_TIMESTAMPFORMAT_COLUMN_VALUE);
			ps.executeUpdate();
			conn.commit();

		} catch (Exception e) {
			log.error(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}

	}

	/**
	 * Builds a jdbc:sqlite: URL from the file's absolute path and connects through a reflectively
	 * loaded org.sqlite.JDBC driver with properties from OfflineDatabaseConfig, without going
	 * through DriverManager. On any failure it logs and returns null, so callers must expect a
	 * null connection.
	 */
	public Connection getConnection(String filename) {
		File file = new File(filename);

		String url = new StringBuilder("jdbc:sqlite:").append(
				file.getAbsolutePath()).toString();
		Connection conn = null;
		try {
			OfflineDatabaseConfig config = new OfflineDatabaseConfig();
			Properties info = config.toProperties();
			Driver d = (Driver) Class.forName("org.sqlite.JDBC").newInstance();
			conn = d.connect(url, info);
		} catch (Exception e) {
			log.error(e);
		}
		return conn;
	}

	/**
	 * Linear search returning the first property whose name matches exactly (case-sensitive), or
	 * null when none does.
	 */
	private DynaProperty find(DynaProperty[] properties, String prop) {
		DynaProperty property = null;
		for (int i = 0; i < properties.length; i++) {
			if (prop.equals(properties[i].getName())) {
				property = properties[i];
				break;
			}
		}
		return property;
	}

	/**
	 * Reads columns by position, so the order of dbrequests' columns must match the eight setters
	 * below; rows come in ascending status order. On error it logs through java.util.logging and
	 * returns whatever rows were read, never null.
	 */
	public List<DatabaseRequest> getRequestsByUser(User user) {
		List<DatabaseRequest> databaseRequestList = new ArrayList<DatabaseRequest>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "SELECT * FROM dbrequests WHERE userid = ? ORDER BY status asc";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, user.getUserId());
			rs = ps.executeQuery();
			while (rs.next()) {
				DatabaseRequest req = new DatabaseRequest();
				req.setDatabaseid(rs.getLong(1));
				req.setReqtype(rs.getString(2));
				req.setStatus(rs.getString(3));
				req.setUrl(rs.getString(4));
				req.setReqdate(rs.getString(5));
				req.setSyncdate(rs.getString(6));
				req.setUserid(rs.getString(7));
				req.setMessage(rs.getString(8));
				databaseRequestList.add(req);
			}
			return databaseRequestList;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
					ex.getMessage(), ex);
			return databaseRequestList;
		} finally {
			DbUtils.closeQuietly(conn, ps, rs);
		}
	}

	public List<DatabaseRequest> getAllRequests() {
		List<DatabaseRequest> databaseRequestList = new ArrayList<DatabaseRequest>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "SELECT * FROM dbrequests ORDER BY status asc";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				DatabaseRequest req = new DatabaseRequest();
				req.setDatabaseid(rs.getLong(1));
				req.setReqtype(rs.getString(2));
				req.setStatus(rs.getString(3));
				req.setUrl(rs.getString(4));
				req.setReqdate(rs.getString(5));
				req.setSyncdate(rs.getString(6));
				req.setUserid(rs.getString(7));
				req.setMessage(rs.getString(8));
				databaseRequestList.add(req);
			}
			return databaseRequestList;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
					ex.getMessage(), ex);
			return databaseRequestList;
		} finally {
			DbUtils.closeQuietly(conn, ps, rs);
		}
	}

	/**
	 * Returns a new, empty DatabaseRequest rather than null when no row matches; if more than one
	 * row matched, the last one read would overwrite the earlier values.
	 */
	public DatabaseRequest getRequestById(long id) {
		DatabaseRequest req = new DatabaseRequest();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "SELECT * FROM dbrequests WHERE dbautokeyid = ? ";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				req.setDatabaseid(rs.getLong(1));
				req.setReqtype(rs.getString(2));
				req.setStatus(rs.getString(3));
				req.setUrl(rs.getString(4));
				req.setReqdate(rs.getString(5));
				req.setSyncdate(rs.getString(6));
				req.setUserid(rs.getString(7));
				req.setMessage(rs.getString(8));
			}
			return req;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
					ex.getMessage(), ex);
			return req;
		} finally {
			DbUtils.closeQuietly(conn, ps, rs);
		}

	}

	/**
	 * Deletes by database id and commits explicitly after the update; any failure, including a
	 * null request, becomes a BaseMaximoException.
	 */
	public void delete(DatabaseRequest req) throws BaseMaximoException {
		Connection conn = null;
		try {
			conn = DBUtils.getConnection();
			QueryRunner run = new QueryRunner();
			String sql = "DELETE FROM dbrequests WHERE dbautokeyid=?";
			run.update(conn, sql, req.getDatabaseid());
			conn.commit();
		} catch (Exception ex) {
			throw new BaseMaximoException(ex.getMessage(), ex);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Builds one WHERE clause from the non-empty filter fields and uses it for both the list query
	 * and the count query, so the total matches the filtered list. Page 3 with size 20 gives start
	 * 40 and limit 20; the skipping happens in listBySQL while reading rows, not in SQL.
	 */
	public List<DatabaseRequest> search(User user, DatabaseRequest request,
			Pagination pagination) throws BaseMaximoException {
		List<DatabaseRequest> requests = new ArrayList<DatabaseRequest>();
		try {
			int start = (pagination.getCurrentPageNum() - 1)
					* pagination.getPageSize();
			int limit = pagination.getPageSize();

			String listsql = "SELECT * FROM dbrequests ";
			String countsql = "SELECT count(*) FROM dbrequests ";
			String subsql = "";
			List<String> paramKeys = new ArrayList<String>();
			List<Object> paramValues = new ArrayList<Object>();

			if (request != null) {
				if (request.getReqtype() != null
						&& request.getReqtype().length() != 0) {
					paramKeys.add("REQTYPE=?");
					paramValues.add(request.getReqtype());
				}
				if (request.getUserid() != null
						&& request.getUserid().length() != 0) {
					paramKeys.add("USERID=?");
					paramValues.add(request.getUserid());
				}
				if (request.getStatus() != null
						&& request.getStatus().length() != 0) {
					paramKeys.add("STATUS=?");
					paramValues.add(request.getStatus());
				}
			}

			// The first key gets WHERE and later ones AND; reqtype and status filters give " WHERE
			// REQTYPE=?  AND  STATUS=? ", and the values list keeps the same order as the
			// placeholders.
			for (String key : paramKeys) {
				if (subsql.length() == 0) {
					subsql += " WHERE ";
				} else if (subsql.length() > 0) {
					subsql += " AND ";
				}
				subsql += " " + key + " ";
			}
			listsql += subsql + " ORDER BY REQDATE DESC ";
			countsql += subsql;
			requests = listBySQL(listsql, paramValues, start, limit);
			pagination.setTotal(countBySQL(countsql, paramValues));

			return requests;
		} catch (Exception ex) {
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
	}

	/**
	 * Runs the count query with the given parameters in order and returns 0 when the query yields
	 * no row.
	 */
	public int countBySQL(String sql, final List<?> params)
			throws BaseMaximoException {
		int count = 0;
		Connection conn = null;
		try {
			conn = DBUtils.getConnection();
			ResultSetHandler<Integer> h = new ResultSetHandler<Integer>() {
				public Integer handle(ResultSet rs) throws SQLException {
					if (!rs.next()) {
						return 0;
					}
					return rs.getInt(1);
				}
			};
			QueryRunner run = new QueryRunner();
			count = run.query(conn, sql, h, params.toArray(new Object[params
					.size()]));
		} catch (Exception ex) {
			throw new BaseMaximoException(ex.getMessage(), ex);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return count;
	}

	/**
	 * Reads the result from its first row, skips the first start rows and collects rows until
	 * limit are held; start 40 and limit 20 skip rows 0 to 39 and return rows 40 to 59. Rows are
	 * built by column name through convert.
	 */
	public List<DatabaseRequest> listBySQL(String sql, final List<?> params,
			final int start, final int limit) throws BaseMaximoException {
		List<DatabaseRequest> requests = new ArrayList<DatabaseRequest>();

		Connection conn = null;
		try {
			conn = DBUtils.getConnection();

			ResultSetHandler<List<DatabaseRequest>> h = new ResultSetHandler<List<DatabaseRequest>>() {
				public List<DatabaseRequest> handle(ResultSet rs)
						throws SQLException {
					List<DatabaseRequest> requests = new ArrayList<DatabaseRequest>();
					int idx = 0;
					while (rs.next()) {
						if (idx >= start) {
							requests.add(convert(rs));
							if (requests.size() >= limit) {
								break;
							}
						}
						idx++;
					}
					return requests;
				}
			};
			QueryRunner run = new QueryRunner();
			requests = run.query(conn, sql, h, params.toArray(new Object[params
					.size()]));
		} catch (Exception ex) {
			throw new BaseMaximoException(ex.getMessage(), ex);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return requests;
	}

	/**
	 * Lists the user's own requests, newest first, with the same start and limit arithmetic as
	 * search, optionally filtered by a text matched against REQTYPE or STATUS.
	 */
	public List<DatabaseRequest> listByUser(User user, String search,
			Pagination pagination) throws BaseMaximoException {
		List<DatabaseRequest> requests = new ArrayList<DatabaseRequest>();

		try {
			int start = (pagination.getCurrentPageNum() - 1)
					* pagination.getPageSize();
			int limit = pagination.getPageSize();

			String listsql = "SELECT * FROM dbrequests ";
			String countsql = "SELECT count(*) FROM dbrequests ";
			String subsql = "";
			List<String> paramKeys = new ArrayList<String>();
			List<Object> paramValues = new ArrayList<Object>();
			// with transaction polling on, rows carry the user's unique id (OfflineUtils.createUniqueId), with or without a device id
			paramKeys.add("(USERID = ? OR USERID LIKE ? ESCAPE '\\')");
			paramValues.add(OfflineUtils.createUniqueId(user, null));
			// The backslash escapes the underscore so LIKE treats it as a literal character; for
			// an id U1 this matches U1_ABC but not U10.
			paramValues.add(OfflineUtils.createUniqueId(user, null) + "\\_%");
			if (search != null && search.length() > 0) {
				paramKeys.add("(REQTYPE like ? or STATUS like ?)");
				// The search text is upper-cased and wrapped in % on both sides, so "app" matches
				// any REQTYPE or STATUS containing APP.
				paramValues.add("%" + search.toUpperCase() + "%");
				paramValues.add("%" + search.toUpperCase() + "%");
			}
			for (String key : paramKeys) {
				if (subsql.length() == 0) {
					subsql += " WHERE ";
				} else if (subsql.length() > 0) {
					subsql += " AND ";
				}
				subsql += " " + key + " ";
			}
			listsql += subsql + " ORDER BY REQDATE DESC ";
			countsql += subsql;
			requests = listBySQL(listsql, paramValues, start, limit);
			pagination.setTotal(countBySQL(countsql, paramValues));

			return requests;
		} catch (Exception ex) {
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
	}
	
	// Imports the rows matched by the user's saved queries into the table
	@SuppressWarnings("unchecked")
	private void addSavedQueryToDB(Connection conn, String table, SelectQuery query, Pagination pagination) throws Exception{
				//Add all saved queries
				if(tableQueryMap==null){
					// Built only once per instance, so a change to the user's saved queries is not
					// seen until a new instance is used or the map is replaced.
					setTableQueryMap(offlineSavedQueryService.buildQueryMap(user.getUserId()));
				}
				
				String where = "";
				
				// Maps entity names to their id columns for this table; a null map means nothing
				// is added.
				HashMap<String,String> transentityMap = offlineSavedQueryXMLService.buildTransentityMap(table);
				if(transentityMap!=null){
					Iterator<String> entityNameIterator = transentityMap.keySet().iterator();
					while(entityNameIterator.hasNext()){
						String entityName = entityNameIterator.next();
						String entityId = transentityMap.get(entityName);
						// A name that is not a server table is swapped for its mapped online
						// table, which may be null or empty and is then skipped by the check
						// below.
						if(!offlineSavedQueryService.verifyMaximoTable(entityName))
							entityName = offlineSavedQueryXMLService.findOnlineTableMap(entityName);
						
						if(entityName!=null&&!entityName.isEmpty()&&entityId!=null&&!entityId.isEmpty()){
							String alternativeKey = offlineSavedQueryXMLService.findAlternativeSearchKey(entityName);
							// An alternative search key, when one is configured, is used as the
							// join column in place of the mapped id.
							if(alternativeKey!=null&&alternativeKey.length()>0)
								entityId = alternativeKey;
							if(tableQueryMap.containsKey(entityName)){
								List<OfflinePortlet> portletList = tableQueryMap.get(entityName);
								Iterator<OfflinePortlet> it = portletList.iterator();
								while(it.hasNext()){
									OfflinePortlet offlinePortlet = it.next();
									//Test for pulldown
									if(!offlineSavedQueryXMLService.checkQueryForPulldown(offlinePortlet))
										offlinePortlet.setIsBad(true);
									// For a usable portlet the where clause is upper-cased, ORDER
									// BY, LIMIT and OFFSET clauses with comma-separated terms are
									// removed, and it is formatted with the user's session info;
									// "STATUS='WAPPR' ORDER BY WONUM,SITEID" becomes
									// "STATUS='WAPPR'".
									if(!offlinePortlet.getIsBad()){
										where = new SqlFormat(user.getSession().getUserInfo(),offlinePortlet.getWhereClause().toUpperCase().replaceAll("ORDER BY [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "").replaceAll("LIMIT [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "").replaceAll("OFFSET [^,\\s)]*(?:\\s*,\\s*[^,\\s)]+)*", "")).format().toUpperCase().trim();
										
										// Removes exactly the five letters of a leading WHERE,
										// because the text is passed to a query builder's where
										// call.
										if(where.startsWith("WHERE"))
											where=where.substring(5);
										
										// A FROM entry without an alias makes split(" ")[1] throw,
										// which the IndexOutOfBoundsException handler below turns
										// into a bad portlet.
										try{
											//Test that query from table is the same table as queries you are testing against
											String[] fromsArray = query.getFroms().iterator().next().trim().split(",");
											// From a FROM entry "S.WORKORDER W, S.ASSET A" the
											// first item gives table S.WORKORDER and alias W.
											String fromAlias = fromsArray[0].trim();
											
											String fromTable = fromAlias.split(" ")[0];
											fromAlias = fromAlias.split(" ")[1];
											
											// Only a saved query on the same table as the import
											// query is used; the comparison is case-insensitive
											// against schema, dot and the portlet's table name.
											if(fromTable.equalsIgnoreCase(new StringBuilder(String.valueOf(MaximoHelper.getInstance().getDbSchema())).append(".").append(offlinePortlet.getTableName()).toString())){
												// Columns, FROM items and joins are copied into new
												// collections so the inner join added below does not
												// change the caller's query.
												SelectQuery tempSelectQuery = new SelectQuery();
												tempSelectQuery.column(new ArrayList(query.getColumns()));
												tempSelectQuery.setFroms(new ArrayList<>(query.getFroms()));
												tempSelectQuery.setJoins(new LinkedHashMap<>(query.getJoins()));

												// The saved query becomes a subquery aliased
												// TEMPTBL, so only rows whose key appears in its
												// result are kept; with key WONUM and alias W the
												// join condition is "TEMPTBL.WONUM = W.WONUM".
												tempSelectQuery.innerJoin(new SelectQuery().column(entityId).from(offlinePortlet.getTableName()).where(where), "TEMPTBL", new StringBuilder("TEMPTBL.").append(entityId).append(" = ").append(fromAlias).append(".").append(entityId).toString());
	
												CustomRowSetDynaClass rsdc = null;
												log.debug(new StringBuilder("EXECUTING SAVED QUERY : ").append(offlinePortlet.getId()).toString());
												// A saved query that fails the record-limit check is
												// marked bad and is then skipped for every later
												// table on this instance.
												if(offlineSavedQueryService.checkRecordLimit(tempSelectQuery)){
													if (pagination == null || pagination.isReturnPageAll()) {
														try{
														rsdc = offlineService.getDynaClassBySql(tempSelectQuery,
																pagination, offlineSavedQueryXMLService.getTimeout());
														// Rows go through REPLACE INTO, so when the table
														// has a UNIQUE key a row returned by both the main
														// query and a saved query is stored once.
														importTable(conn, table, rsdc);	
														}catch (Exception e) {
															// A failed saved query only marks its portlet bad
															// and logs; the remaining portlets still run.
															offlinePortlet.setIsBad(true);
															e.printStackTrace();
															log.error(e);
														} 
													}else{
														try{
														long length = pagination.getPageSize();
														// Same full-page loop as the paged importTable: keep
														// fetching while the previous page of the saved
														// query came back full.
														for (long pageOffline = 1; pageOffline == 1	|| (rsdc.getRows().size() == length); pageOffline++) {
															tempSelectQuery.page(pageOffline).fetchLimit(length);
															rsdc = offlineService.getDynaClassBySql(tempSelectQuery,
																	pagination, offlineSavedQueryXMLService.getTimeout());
															importTable(conn, table, rsdc);	
														}
														}catch (Exception e) {
															offlinePortlet.setIsBad(true);
															e.printStackTrace();
															log.error(e);
														} 
													}
												}else{
													log.debug("Passed record limit - QUERYID :"+offlinePortlet.getId());
													offlinePortlet.setIsBad(true);
												}
											}
										}catch(IndexOutOfBoundsException e){
											offlinePortlet.setIsBad(true);
											log.error(new StringBuilder("No Alias provided for table ").append(table).toString());
											log.error(e);
										}
									}	
								}
							}
						}
					}
				}
			
	}
	
	/**
	 * Maps a dbrequests row by column name; unlike the positional readers above it also fills the
	 * position value.
	 */
	private DatabaseRequest convert(ResultSet rs) throws SQLException {
		DatabaseRequest dr = new DatabaseRequest();
		dr.setDatabaseid(rs.getLong("dbautokeyid"));
		dr.setReqtype(rs.getString("reqtype"));
		dr.setStatus(rs.getString("status"));
		dr.setUrl(rs.getString("url"));
		dr.setReqdate(rs.getString("reqdate"));
		dr.setSyncdate(rs.getString("syncdate"));
		dr.setUserid(rs.getString("userid"));
		dr.setMessage(rs.getString("message"));
		dr.setPosition(rs.getInt("position"));
		return dr;
	}
	
	/**
	 * Builds a fresh config on every call: NullDefaultValueProcessor handles null values of
	 * String, Integer, Float, BigDecimal, Long and Double, and TimestampValueProcessor formats
	 * java.sql.Date, Time and Timestamp values.
	 */
	private JsonConfig getJsonConfig() {
		JsonConfig config = new JsonConfig();
		config.registerDefaultValueProcessor(String.class,
				new NullDefaultValueProcessor());
		config.registerDefaultValueProcessor(Integer.class,
				new NullDefaultValueProcessor());
		config.registerDefaultValueProcessor(Float.class,
				new NullDefaultValueProcessor());
		config.registerDefaultValueProcessor(BigDecimal.class,
				new NullDefaultValueProcessor());
		config.registerDefaultValueProcessor(Long.class,
				new NullDefaultValueProcessor());
		config.registerDefaultValueProcessor(Double.class,
				new NullDefaultValueProcessor());
		// Formats Dates/Times in EZMAXMobile format so that it can be
		// inserted into a database
		config.registerJsonValueProcessor(java.sql.Date.class,
				new TimestampValueProcessor());
		config.registerJsonValueProcessor(Time.class,
				new TimestampValueProcessor());
		config.registerJsonValueProcessor(Timestamp.class,
				new TimestampValueProcessor());
		return config;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public HashMap<String, List<OfflinePortlet>> getTableQueryMap() {
		return tableQueryMap;
	}

	/**
	 * Replacing the map also discards which portlets were flagged bad; a null map is rebuilt on
	 * the next saved-query import.
	 */
	public void setTableQueryMap(
			HashMap<String, List<OfflinePortlet>> tableQueryMap) {
		this.tableQueryMap = tableQueryMap;
	}

	public Boolean isMockRequest() {
		return mockRequest;
	}

	public void setMockRequest(Boolean mockRequest) {
		this.mockRequest = mockRequest;
	}

	public Boolean getCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Setting this back to false lets the SelectQuery importTable overloads add saved-query rows
	 * again.
	 */
	public void setCacheEnabled(Boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	

}
