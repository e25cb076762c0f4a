package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.db.DBException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.db.service.DatabaseService;
import com.fendaza.ezmaxmobile.domain.service.DomainService;
import com.fendaza.ezmaxmobile.mbo.MboTemplate;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.DomainSTD;
import com.fendaza.ezmaxmobile.offline.model.EMMCacheSize;
import com.fendaza.ezmaxmobile.offline.model.EMMDBModel;
import com.fendaza.ezmaxmobile.offline.service.OfflineDataCacheService;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryXMLService;
import com.fendaza.ezmaxmobile.offline.service.OfflineService;
import com.fendaza.ezmaxmobile.offline.util.DateTimeParser;
import com.fendaza.ezmaxmobile.user.model.User;
import com.opensymphony.xwork2.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Base InitAction for offline JDBC queries methods
 */
@Namespace("/offline")
@ResultPath("/")
@Component
@Scope("prototype")
public class BaseOfflineInitAction extends ActionSupport {

	private static final long serialVersionUID = 1L;
	// class logger
	private static Log log = LogFactory.getLog(BaseOfflineInitAction.class);

	/**
	 * Every delta row carries TXDBACTION set to R (replace) or D (delete), so the client knows how
	 * to apply it.
	 */
	private static final String TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME = "TXDBACTION";
	private static final String TX_DELTA_RECORD_DELETE_KEY = "D";
	private static final String TX_DELTA_RECORD_REPLACE_KEY = "R";
	
	@Autowired
	protected User user;
	@Autowired
	protected DomainService domainService;
	@Autowired
	protected OfflineService offlineService;
	@Autowired
	protected OfflineDataCacheService offlineDataCacheService;
	@Autowired
	protected OfflineDatabaseService offlineDatabaseService;
	@Autowired
	protected WebApplicationContext applicationContext;
	@Autowired
	public DatabaseService dbService;
	@Autowired
	protected OfflineSavedQueryXMLService offlineSavedQueryXMLService;
	
	/*
	 * json input and output
	 */
	protected String jsonParam;
	protected InputStream jsonResult;

	/*
	 * SQLite connection
	 */
	protected Connection conn;
	
	/*
	 * Is SQlite enabled
	 */
	private boolean sqliteEnabled = false;

	/*
	 * Set if test mock request used. If set to true, SelectQuery based queries return empty recordsets. 
	 */
	private Boolean mockRequest = false;
	
	/*
	 * Materialized MboTemplate object
	 */
	protected MboTemplate mboTemplate = new MboTemplate();

	/*
	 * Materialized json data pagination object
	 */
	protected Pagination pagination = MaximoHelper.getInstance()
			.getPagination();



	/**
	 * Init SQLite db
	 */
	public void initdb() {
		try {
			// The database model is initialised before the saved-query XML. Both steps run only in
			// offline mode.
			if (MaximoHelper.getInstance().isOfflineModeEnabled()) {
				EMMDBModel.initdb();
				offlineSavedQueryXMLService.initXMLForDerby();
			}
		} catch (SQLException se) {
			// Initialisation errors are logged and swallowed, so the caller continues.
			log.error(se);
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * DB Cleanup
	 */
	public void dbCleanup() {
		try {
			// Cleanup errors are logged and swallowed.
			EMMDBModel.cleanupTrans();
		} catch (SQLException se) {
			log.error(se);
		}
	}
	
	@Action(value = "getTxTimeStamp", results = { @Result(name = "success", type = "stream", params = { "inputName", "jsonResult" }) })
	public String getTxTimeStamp() {
		JSONObject jsonObj = new JSONObject();
		// The format uses the JVM default time zone.
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		try {
			// The server date is preferred. If the remote call fails, the user's last login time
			// is used instead.
			jsonObj.element("TXTIMESTAMP", df.format(user.getSession().getMXServerRemote().getDate()));	
		} catch (RemoteException e) {
			jsonObj.element("TXTIMESTAMP", df.format(user.getLastLoginTime()));
		} catch (MXException e) {
			jsonObj.element("TXTIMESTAMP", df.format(user.getLastLoginTime()));
		}
		// The bytes use the platform default charset and are streamed through the jsonResult
		// result.
		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		return SUCCESS;
	}
	
	/**
	 * Returns user's last sync time from the "synctime" value of jsonParam
	 * as a db specific date time sql expression.
	 * 
	 * @return DB Date time sql query predicate if date has been provided,
	 *         null if jsonParam is a null object
	 * @throws ParseException
	 * @throws OfflineException 
	 */
	protected String getUserLastSyncDateTime() throws ParseException,
			OfflineException {

		String lastSyncDbDT = null;
		JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
		// A JSON null parameter means no sync filter, and null is returned.
		if (jsonParamObj.isNullObject()) {
			return null;
		}
		// A missing synctime key also returns null. A present but empty value throws instead.
		if (jsonParamObj.has("synctime")) {
			String lastSyncDT = jsonParamObj.getString("synctime");
			if (lastSyncDT == null || lastSyncDT.length() == 0) {
				throw new IllegalArgumentException(
						"User previous sync time not provided!");
			}
			Date dateAfter = DateTimeParser.parseDateTime(lastSyncDT);
			String strEMMDbType = MaximoHelper.getInstance().getDbType();
			if (strEMMDbType.equalsIgnoreCase("ORACLE")
					|| strEMMDbType.equalsIgnoreCase("DB2")) {
				// Oracle and DB2 get a TO_DATE literal with a two-digit year and minutes only.
				// Seconds of the sync time are dropped, so the predicate is precise to the minute.
				DateFormat formatter = new SimpleDateFormat("MM-dd-yy HH:mm");
				lastSyncDbDT = new StringBuilder(" TO_DATE('")
						.append(formatter.format(dateAfter))
						.append("', 'MM-DD-YY HH24:MI') ").toString();
			} else {
				// All other database types use the Maximo SqlFormat timestamp function.
				lastSyncDbDT = SqlFormat.getTimestampFunction(dateAfter);
			}
		}
		return lastSyncDbDT;

	}

	/**
	 * Format date or time field as a string using the configured db date
	 * format and db time format.
	 * 
	 * Supported for ORACLE and MS SQL Server databases.
	 * 
	 * Note: for other databases the column is returned as is
	 * 
	 * @param sqlQueryColName
	 *            : sql query field name
	 * @param sqlColAlias
	 *            : initial sql query field is represented in resulting sql as
	 *            this alias
	 * @return sql column expression with alias
	 */
	protected String getSqlDateColDispFormat(String sqlQueryColName,
			String sqlColAlias) {

		String strDTColSql = null;
		String strEMMDbType = MaximoHelper.getInstance().getDbType();
		String strEMMDbDateFormat = MaximoHelper.getInstance().getDbDateFormat();
		String strEMMDbTimeFormat = MaximoHelper.getInstance().getDbTimeFormat();
		
		if (strEMMDbType.equalsIgnoreCase("ORACLE")) {
			String strOraDTFormat = new StringBuilder(String.valueOf(strEMMDbDateFormat))
					.append(" ").append(strEMMDbTimeFormat).toString();
			// The date and time formats are joined with a space and trimmed. If both are empty,
			// the Oracle default pattern applies.
			strOraDTFormat = strOraDTFormat.trim();
			if (strOraDTFormat == null || strOraDTFormat.length() == 0) {
				strOraDTFormat = "yyyy/mm/dd hh24:mi:ss";
			}
			strDTColSql = new StringBuilder("to_char(").append(sqlQueryColName)
					.append(", '").append(strOraDTFormat).append("') AS ")
					.append(sqlColAlias).toString();
		} else if (strEMMDbType.equalsIgnoreCase("SQLSERVER")) {
			String strSQLDateFormat = null;
			String strSQLTimeFormat = null;
			// 1. get date format
			if (strEMMDbDateFormat.equalsIgnoreCase("mm/dd/yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 101)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("mm-dd-yyyy")) {
				// Numeric styles are reused, and REPLACE swaps their separator for the configured
				// one. Style 101 with '/' replaced by '-' gives the mm-dd-yyyy layout.
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 101), '/', '-')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("mm.dd.yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 101), '/', '.')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yyyy/mm/dd")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 120), '-', '/')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yyyy-mm-dd")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 120)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yyyy.mm.dd")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 120), '-', '.')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yy/mm/dd")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 102), '.', '/')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yy-mm-dd")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 102), '.', '-')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("yy.mm.dd")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 102)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd/mm/yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 103)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd-mm-yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 103), '/', '-')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd.mm.yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 103), '/', '.')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd.mm.yy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 104)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd/mm/yy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 105), '-', '/')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd-mm-yy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 105)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd mon yy")) {
				// The two-digit and four-digit year settings map to the same style 106, so their
				// output is identical. The same holds for the style 107 pairs below.
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 106)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd mon yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 106)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd-mon-yy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 106), ' ', '-')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("dd-mon-yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"REPLACE(CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 106), ' ', '-')").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("Mon dd, yy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 107)").toString();
			} else if (strEMMDbDateFormat.equalsIgnoreCase("Mon dd, yyyy")) {
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(20), ").append(sqlQueryColName)
						.append(", 107)").toString();
			} else {
				// Any unrecognised date format falls back to style 101.
				strSQLDateFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 101)").toString();
			}

			// 2. get time format
			if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi")) {
				// CONVERT(VARCHAR(5), '2007-07-03 16:01:35.520', 108) - hh:mi
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(5), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm")) {
				// CONVERT(VARCHAR(5), '2007-07-03 16:01:35.520', 108) - hh:mm
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(5), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh24:mi")) {
				// CONVERT(VARCHAR(5), '2007-07-03 16:01:35.520', 108) -
				// hh24:mi
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(5), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh24:mm")) {
				// CONVERT(VARCHAR(5), '2007-07-03 16:01:35.520', 108) -
				// hh24:mm
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(5), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi:ss")) {
				// Convert(VARCHAR(10),'2007-12-05 15:51:34.320',108) -
				// hh:mi:ss
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm:ss")) {
				// Convert(VARCHAR(10),'2007-12-05 15:51:34.320',108) -
				// hh:mm:ss
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh24:mi:ss")) {
				// Convert(VARCHAR(10),'2007-12-05 15:51:34.320',108) -
				// hh24:mi:ss
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh24:mm:ss")) {
				// Convert(VARCHAR(10),'2007-12-05 15:51:34.320',108) -
				// hh24:mm:ss
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 108)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi am")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mi am
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm am")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mm am
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi pm")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mi pm
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm pm")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mm pm
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh12:mi")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh12:mi
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh12:mm")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),100),7),5)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh12:mm
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",100),7),5)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi:ss am")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),109),14),8)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mi:ss am
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",109),14),8)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm:ss am")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),109),14),8)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mm:ss am
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",109),14),8)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mi:ss pm")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),109),14),8)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mi:ss pm
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",109),14),8)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else if (strEMMDbTimeFormat.equalsIgnoreCase("hh:mm:ss pm")) {
				// ltrim(left(right(CONVERT(VARCHAR, getDate(),109),14),8)) + '
				// ' + Right(CONVERT( VARCHAR, getDate(), 109),2)- hh:mm:ss pm
				strSQLTimeFormat = new StringBuilder(
						"LTRIM(LEFT(RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName)
						.append(",109),14),8)) + ' ' + RIGHT(CONVERT(VARCHAR, ")
						.append(sqlQueryColName).append(
								", 109),2)").toString();
			} else {
				// Convert(VARCHAR(10),'2007-12-05 15:51:34.320',108) -
				// hh:mm:ss
				strSQLTimeFormat = new StringBuilder(
						"CONVERT(VARCHAR(10), ").append(sqlQueryColName)
						.append(", 108)").toString();
			}
			
			// The date and time parts are concatenated inside parentheses so the AS alias applies
			// to the whole expression.
			String strSQLDTFormat = new StringBuilder("(").append(
					strSQLDateFormat).append(" + ' ' + ").append(
					strSQLTimeFormat).append(")").toString();
			strDTColSql = new StringBuilder(strSQLDTFormat).append(" AS ")
					.append(sqlColAlias).toString();
		} else {
			// other databases: column returned as is with alias
			strDTColSql = new StringBuilder(String.valueOf(sqlQueryColName)).append(" AS ")
					.append(sqlColAlias).toString();
		}

		return strDTColSql;
	}

	/**
	 * Returns sql query string column based on LARGE text BLOB or CLOB db
	 * object. For databases other than Oracle and SQL Server the column is
	 * returned as is.
	 * 
	 * @param sqlQueryColName
	 * @param sqlColAlias
	 * @param textLength
	 * @return sql column expression with alias
	 */
	protected String getSqlLargeTextColToString(String sqlQueryColName,
			String sqlColAlias, int textLength) {

		String strLargeTextSql = null;
		String strEMMDbType = MaximoHelper.getInstance().getDbType();

		if (strEMMDbType.equalsIgnoreCase("ORACLE")) {
			// for oracle cast CLOB values to string
			if (textLength > 4000) {
				// string has max length of 4000 characters in Oracle db
				textLength = 4000;
			}
			strLargeTextSql = new StringBuilder("CAST(").append(sqlQueryColName)
					.append(" AS VARCHAR2(").append(String.valueOf(textLength))
					.append(")) AS ").append(sqlColAlias).toString();
		} else if (strEMMDbType.equalsIgnoreCase("SQLSERVER")) {
			// for SQL Server convert column values to varchar
			strLargeTextSql = new StringBuilder("CONVERT(VARCHAR(")
					.append(String.valueOf(textLength)).append("), ")
					.append(sqlQueryColName).append(") AS ").append(sqlColAlias).toString();
		} else {
			// for other databases return as is
			strLargeTextSql = new StringBuilder(String.valueOf(sqlQueryColName)).append(" AS ")
					.append(sqlColAlias).toString();
		}

		return strLargeTextSql;
	}
	
	/**
	 * Returns sql query string column based on db numeric type converted to
	 * a string. For databases other than Oracle and SQL Server the column is
	 * returned as is.
	 * 
	 * @param sqlQueryColName
	 * @param sqlColAlias
	 * @param textLength
	 * @return sql column expression with alias
	 */
	protected String getSqlNumericColToString(String sqlQueryColName,
			String sqlColAlias, int textLength) {

		String strNumSql = null;
		String strEMMDbType = MaximoHelper.getInstance().getDbType();

		if (strEMMDbType.equalsIgnoreCase("ORACLE")) {
			// for oracle cast numeric values to VARCHAR2
			if (textLength >= 4000) {
				// string has max length of 4000 characters in Oracle db
				textLength = 4000;
			}
			strNumSql = new StringBuilder("CAST(").append(sqlQueryColName)
					.append(" AS VARCHAR2(").append(String.valueOf(textLength))
					.append(")) AS ").append(sqlColAlias).toString();
		} else if (strEMMDbType.equalsIgnoreCase("SQLSERVER")) {
			// for SQL Server convert column values to varchar
			strNumSql = new StringBuilder("CONVERT(VARCHAR(")
					.append(String.valueOf(textLength)).append("), ")
					.append(sqlQueryColName).append(") AS ").append(sqlColAlias).toString();
		} else {
			// for other databases return as is
			strNumSql = new StringBuilder(String.valueOf(sqlQueryColName)).append(" AS ")
					.append(sqlColAlias).toString();
		}

		return strNumSql;
	}
	
	/**
	 * Implements caching of data returned by passed in sql query (sql location
	 * query)
	 * 
	 * 1. for JDBC mode sql query result set records are fetched page by page
	 * (page size from emmCacheSize) and cached in memory in json arrays, with
	 * results count and page size as pagination object
	 * 2. for SQLite mode - cache key is marked as "SQLITE" and records are
	 * handed to the offline database service.
	 * 
	 * @param cacheKey  cache key to save
	 * @param sqlQuery  sql query to cache
	 * @param emmCacheSize web cache size
	 * @throws OfflineException 
	 */
	protected void cacheSqlResultJson(String cacheKey, SelectQuery sqlQuery, EMMCacheSize emmCacheSize) 
			throws OfflineException {

		// With offline mode off, caching returns silently, unlike the getters, which throw
		// OfflineException. The argument checks below are skipped in that case too.
		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Started caching ").append(cacheKey)
					.append(" task ...").toString());
		}

		if (cacheKey == null || cacheKey.length() == 0) {
			throw new IllegalArgumentException("Illegal cache key argument!");
		}
		if (sqlQuery == null || sqlQuery.toString().length() == 0) {
			throw new IllegalArgumentException("Illegal Sql location query argument!");
		}

		// The global SQLite setting from MaximoHelper decides here, not this action's
		// sqliteEnabled flag. This branch sits outside the try, so its exceptions reach the
		// caller.
		if (MaximoHelper.getInstance().isSqliteEnabled()) {
			// mark cache entry as SQLite
			offlineDataCacheService.updateMapObject(cacheKey, "SQLITE");
			// direct import to SQLite
			offlineDatabaseService.cacheSQLite(cacheKey, sqlQuery, pagination);
		} else {
			// cache in memory page by page
			try {
				// An unrecognised cache size falls back to 5000. A null emmCacheSize makes the
				// switch throw, and that is logged and passed on below.
				int cachePageSize = 5000;
				switch (emmCacheSize) {
				case CACHE_SIZE_500:
					cachePageSize = 500;
					break;
				case CACHE_SIZE_1000:
					cachePageSize = 1000;
					break;
				case CACHE_SIZE_2000:
					cachePageSize = 2000;
					break;
				case CACHE_SIZE_3000:
					cachePageSize = 3000;
					break;
				case CACHE_SIZE_4000:
					cachePageSize = 4000;
					break;
				case CACHE_SIZE_5000:
					cachePageSize = 5000;
					break;
				default:
					cachePageSize = 5000;
					break;
				}
				int currentPage = 1;
				// This local pagination shadows the field. It drives the page-by-page database
				// fetch, starting at page 1.
				Pagination pagination = new Pagination();
				pagination.setCurrentPageNum(currentPage);
				pagination.setPageSize(cachePageSize);
				// first db fetch
				List<Object> listRows = offlineService.listDBResultBySql(
						sqlQuery, pagination);
				// any results to fetch, initial db fetch produced results
				if (listRows.size() > 0) {
					// The loop fetches the next database page until a fetch returns no rows.
					while (listRows.size() > 0) {
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Caching ")
									.append(cacheKey).append("..., Size: ")
									.append(listRows.size()).append(" Page: ")
									.append(pagination.getCurrentPageNum()).toString());
						}
						// initialize pagination before caching
						Pagination paginationCache = new Pagination(
								currentPage, listRows.size(), pagination.getPageSize());
						// The pagination entry under cacheKey holds the count of all rows. Only
						// the first fetch stores it, as the first value stored for a key is kept.
						offlineDataCacheService.updateMapObject(cacheKey,
								new Pagination(currentPage, pagination.getTotal(), pagination.getPageSize()));
						for (int page = 1; page <= paginationCache.getTotalPageNum(); page++) {
							JSONArray jsonArr = new JSONArray();
							// Rows for cache page p run from (p - 1) * size through p * size - 1.
							// At size 500, page 2 covers indices 500 to 999 and stops early at the
							// end of the list.
							for (int i = (page - 1) * pagination.getPageSize(); i < listRows
									.size(); i++) {
								DynaBean dynaRow = (DynaBean) listRows.get(i);
								JSONObject jsonRowObj = new JSONObject();
								addToJSONObject(jsonRowObj, dynaRow);
								jsonArr.add(jsonRowObj);
								if (i >= (page * pagination.getPageSize() - 1)) {
									break;
								}
							}
							// Each cache page is stored under "cacheKey|n", n counting on from this
							// fetch's page, which is the key getCachedSqlResultJson reads.
							offlineDataCacheService.updateMapObject(
									new StringBuilder(cacheKey).append("|").append(String.valueOf(currentPage + page - 1))
											.toString(), jsonArr);
						}
						// get next page ...
						currentPage = currentPage + 1;
						pagination.setCurrentPageNum(currentPage);
						listRows = offlineService.listDBResultBySql(sqlQuery,
								pagination);
					}
				} else {
					// An empty result still stores a pagination entry with total 0, so readers
					// find an entry under cacheKey.
					Pagination paginationCache = new Pagination(currentPage,
							listRows.size(), pagination.getPageSize());
					offlineDataCacheService.updateMapObject(cacheKey,
							paginationCache);
				}
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Finished caching ")
							.append(cacheKey).append(" task ...").toString());
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				throw new OfflineException(ex.getMessage(), ex);
			}
		}
	}
	
	/*
	 * Deprecated - NO Pagination params
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	@Deprecated
	protected void cacheSqlResultJson(String cacheKey, String sqlQuery, EMMCacheSize emmCacheSize) 
			throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Started caching ").append(cacheKey)
					.append(" task ...").toString());
		}

		if (cacheKey == null || cacheKey.length() == 0) {
			throw new IllegalArgumentException("Illegal cache key argument!");
		}
		if (sqlQuery == null || sqlQuery.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal Sql location query argument!");
		}

		if (MaximoHelper.getInstance().isSqliteEnabled()) {
			// mark cache entry as SQLite
			offlineDataCacheService.updateMapObject(cacheKey, "SQLITE");
			// direct import to SQLite
			offlineDatabaseService.cacheSQLite(cacheKey, sqlQuery);
		} else {
			// cache in memory, using a cache key per cache page where each
			// page holds one json array
			Pagination paginationCache = null;
			try {
				Pagination pagination = new Pagination();
				// get all rows in a single page
				pagination.setReturnPageAll(true);
				// The deprecated variant reads every row in one fetch, then splits the list into
				// cache pages.
				List<Object> listRows = offlineService.listDBResultBySql(
						sqlQuery, pagination);
				// rows per cached json array page
				int cachePageSize = 5000;
				// This switch runs inside the try, so a null size is logged rather than thrown.
				switch (emmCacheSize) {
				case CACHE_SIZE_500:
					cachePageSize = 500;
					break;
				case CACHE_SIZE_1000:
					cachePageSize = 1000;
					break;
				case CACHE_SIZE_2000:
					cachePageSize = 2000;
					break;
				case CACHE_SIZE_3000:
					cachePageSize = 3000;
					break;
				case CACHE_SIZE_4000:
					cachePageSize = 4000;
					break;
				case CACHE_SIZE_5000:
					cachePageSize = 5000;
					break;
				default:
					cachePageSize = 5000;
					break;
				}
				// The pagination entry is written before the pages. A reader that arrives mid-loop
				// can find the entry while a page key is still missing.
				paginationCache = new Pagination(1, listRows.size(),
						cachePageSize);
				offlineDataCacheService.updateMapObject(cacheKey,
						paginationCache);
				for (int page = 1; page <= paginationCache.getTotalPageNum(); page++) {

					JSONArray jsonArr = new JSONArray();
					// For 1200 rows at 500 per page, page 3 starts at index 1000 and stops at the
					// end of the list, holding 200 rows.
					for (int i = (page - 1) * cachePageSize; i < listRows.size(); i++) {
						DynaBean dynaRow = (DynaBean) listRows.get(i);
						JSONObject jsonRowObj = new JSONObject();
						addToJSONObject(jsonRowObj, dynaRow);
						jsonArr.add(jsonRowObj);
						if (i >= (page * cachePageSize - 1)) {
							break;
						}
					}

					offlineDataCacheService.updateMapObject(new StringBuilder(
							cacheKey).append("|").append(String.valueOf(page))
							.toString(), jsonArr);
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Finished caching ")
								.append(cacheKey).append("|")
								.append(String.valueOf(page)).append(", count: ")
								.append(jsonArr.size()).toString());
					}
				}
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Finished caching ")
							.append(cacheKey).append(" task ...").toString());
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Get cached json result using the cache key as result name.
	 * 
	 * @param cacheKey cache key
	 * @param pagination pagination object
	 * @return cached json object
	 * @throws OfflineException 
	 */
	protected JSONObject getCachedSqlResultJson(String cacheKey, Pagination pagination) 
			throws OfflineException {
		// The cache key doubles as the json result name.
		return getCachedSqlResultJson(cacheKey, cacheKey, pagination);
	}
	
	/**
	 * Get cached json result page for the current page of the given
	 * pagination object. Page size and total are taken from the cached
	 * pagination object.
	 * 
	 * @param jsonResultName result json array name
	 * @param cacheKey cache key used by business method caching the json result
	 * @param pagination pagination object
	 * @return cached json object for caching key
	 * @throws OfflineException 
	 */
	protected JSONObject getCachedSqlResultJson(String jsonResultName, String cacheKey, Pagination pagination) 
			throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException("Illegal json result name argument!");
		}

		if (cacheKey == null || cacheKey.length() == 0) {
			throw new IllegalArgumentException("Illegal cache key argument!");
		}

		JSONObject jsonObj = new JSONObject();
		try {

			Pagination paginationCache = (Pagination) offlineDataCacheService.getObjByCacheKey(cacheKey);
			JSONArray jsonArrPage = (JSONArray) offlineDataCacheService.getObjByCacheKey(
					new StringBuilder(cacheKey).append("|").append(String.valueOf(pagination.getCurrentPageNum())).toString());

			// Only a positive cached page size overrides the caller's. The total always comes from
			// the cache. If nothing is cached under cacheKey, or the key holds the "SQLITE"
			// marker, the cast or the dereference throws. That exception is logged, and the
			// returned object then has no jsonResultName element.
			if (paginationCache.getPageSize() > 0) {
				// use cached page size
				pagination.setPageSize(paginationCache.getPageSize());
			}
			pagination.setTotal(paginationCache.getTotal());

			// A missing page still yields an empty array, so the result name is present whenever
			// the pagination entry exists.
			if (jsonArrPage == null)
				jsonArrPage = new JSONArray();
			jsonObj.element(jsonResultName, jsonArrPage);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return jsonObj;

	}
	
	/**
	 * Invokes offline service to execute sql query
	 * 
	 * @param jsonResultName
	 * @param sqlQuery
	 * @return
	 * @throws Exception 
	 */
	protected JSONObject getSqlResultJson(String jsonResultName, SelectQuery sqlQuery) 
			throws Exception {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return getSqlResultJson(jsonResultName, sqlQuery, pagination);
	}
	
	/**
	 * Get json result for Pagination enabled sql query 
	 * 
	 * @param jsonResultName
	 * @param sqlQuery
	 * @param pagination
	 * @return
	 * @throws Exception 
	 */
	protected JSONObject getSqlResultJson(String jsonResultName,
			SelectQuery sqlQuery, Pagination pagination) 
					throws Exception {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		JSONObject jsonObj = new JSONObject();
		// The argument checks run only on the JDBC path. The SQLite path hands its arguments on as
		// given.
		if (!isSqliteEnabled()) {
			// query database directly
			if (jsonResultName == null || jsonResultName.length() == 0) {
				throw new IllegalArgumentException(
						"Illegal json result name argument!");
			}
			if (sqlQuery == null || sqlQuery.toString().length() == 0) {
				throw new IllegalArgumentException("Illegal Sql query argument!");
			}
			List<Object> sqlRows = offlineService.listDBResultBySql(sqlQuery, pagination);
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < sqlRows.size(); i++) {
				JSONObject jsonRowObj = new JSONObject();
				DynaBean dynaRow = (DynaBean) sqlRows.get(i);
				addToJSONObject(jsonRowObj, dynaRow);
				jsonArr.add(jsonRowObj);
			}
			jsonObj.element(jsonResultName, jsonArr);

		} else {
			// Mock requests apply only on the SQLite path. The query gets a where list holding
			// only 1=2, so the import receives no rows.
			if (isMockRequest()) {
				// mock request: make the query return no rows
				LinkedList<String> whereList = new LinkedList<String>();
				whereList.add("1=2");
				sqlQuery.setWheres(whereList);
			}
			// import sql resultset into SQLite table
			offlineDatabaseService.importTable(getConnection(), jsonResultName, sqlQuery, pagination);
		}
		return jsonObj;
		
	}
	
	/*
	 * SQL result set in json array, all rows in one page
	 */
	protected JSONObject getSqlResultJson(String jsonResultName,
			String sqlQuery) 
					throws OfflineException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return getSqlResultJson(jsonResultName, sqlQuery, pagination);
	}

	/*
	 * SQL result set in json array using the given pagination
	 */
	protected JSONObject getSqlResultJson(String jsonResultName,
			String sqlQuery, Pagination pagination) 
					throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		JSONObject jsonObj = new JSONObject();
		if (!isSqliteEnabled()) {
			if (jsonResultName == null || jsonResultName.length() == 0) {
				throw new IllegalArgumentException(
						"Illegal json result name argument!");
			}
			if (sqlQuery == null || sqlQuery.length() == 0) {
				throw new IllegalArgumentException(
						"Illegal Sql query argument!");
			}
			List<Object> sqlRows = offlineService.listDBResultBySql(sqlQuery, pagination);
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < sqlRows.size(); i++) {
				JSONObject jsonRowObj = new JSONObject();
				DynaBean dynaRow = (DynaBean) sqlRows.get(i);
				addToJSONObject(jsonRowObj, dynaRow);
				jsonArr.add(jsonRowObj);
			}
			jsonObj.element(jsonResultName, jsonArr);

		} else {
			// use SQLite db for storing recordset
			offlineDatabaseService.importTable(getConnection(), jsonResultName, sqlQuery);
		}
		return jsonObj;

	}

	/*
	 * countSqlQuery is not used; all rows are returned in one page.
	 */
	protected JSONObject getSqlResultJson(String jsonResultName,
			String sqlQuery, String countSqlQuery) 
					throws OfflineException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return getSqlResultJson(jsonResultName, sqlQuery, pagination);
	}

	/**
	 * SQL result set in json array (for web client)
	 * 
	 * @param jsonResultName
	 *            result json array name
	 * @param sqlQuery
	 *            : sql query to execute
	 * @param countSqlQuery
	 *            : count sql query
	 * @param pagination
	 * @return json result; empty when SQLite is enabled, records are then
	 *         stored in SQLite database table
	 * @throws OfflineException 
	 */
	protected JSONObject getSqlResultJson(String jsonResultName,
			String sqlQuery, String countSqlQuery, Pagination pagination) 
					throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}
		
		JSONObject jsonObj = new JSONObject();
		if (!isSqliteEnabled()) {
			if (jsonResultName == null || jsonResultName.length() == 0) {
				throw new IllegalArgumentException(
						"Illegal json result name argument!");
			}
			if (sqlQuery == null || sqlQuery.length() == 0) {
				throw new IllegalArgumentException(
						"Illegal Sql query argument!");
			}
			// Only this overload passes countSqlQuery on. The three-argument one drops it.
			List<Object> sqlRows = offlineService.listDBResultBySql(sqlQuery, countSqlQuery,
					pagination);
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < sqlRows.size(); i++) {
				JSONObject jsonRowObj = new JSONObject();
				DynaBean dynaRow = (DynaBean) sqlRows.get(i);
				// This overload builds rows inline, not through addToJSONObject. Nulls become "",
				// timestamps use String.valueOf rather than the GMT format, and the JSON-null
				// setting is ignored.
				DynaProperty[] properties = dynaRow.getDynaClass().getDynaProperties();
				for (int j = 0; j < properties.length; j++) {
					String propName = properties[j].getName();
					String propValue = "";
					if (dynaRow.get(propName) != null)
					    propValue = String.valueOf(dynaRow.get(propName));
					jsonRowObj.element(propName, propValue);
				}
				jsonArr.add(jsonRowObj);
			}
			jsonObj.element(jsonResultName, jsonArr);

		} else {
			// use SQLite db for storing recordset
			offlineDatabaseService.importTable(getConnection(), jsonResultName, sqlQuery);
		}
		return jsonObj;
		
	}
	
	/**
	 * Get delta updates records fetch method returns JSON result record set for records listed in sql query.
	 * 
	 * @see TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME
	 * @see TX_DELTA_RECORD_DELETE_KEY
	 * @see TX_DELTA_RECORD_REPLACE_KEY
	 * @param jsonResultName
	 * @param sqlQueryToReplace
	 * @return
	 * @throws OfflineException 
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			SelectQuery sqlQueryToReplace) 
					throws OfflineException {
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace, new Pagination());
	}

	/*
	 * JSON result with paging support for delta updates.
	 * 
	 * TXDBACTION = R
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			SelectQuery sqlQueryToReplace, Pagination pagination) 
					throws OfflineException {
		// A null delete query means replace rows only.
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace, null, pagination);
	}
	
	/*
	 * Get delta updates records to replace/delete fetch method returns JSON
	 * result recordset for records listed in sql queries.
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			SelectQuery sqlQueryToReplace, SelectQuery sqlQueryToDelete) 
					throws OfflineException {
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace,
				sqlQueryToDelete, new Pagination());
	}

	/**
	 * Get json result for Pagination enabled sql query
	 * 
	 * @param jsonResultName
	 * @param sqlQueryToReplace
	 * @param sqlQueryToDelete
	 * @param pagination
	 * @return
	 * @throws OfflineException 
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			SelectQuery sqlQueryToReplace, SelectQuery sqlQueryToDelete,
			Pagination pagination) 
					throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}
		JSONObject jsonObj = new JSONObject();

		// Unlike getSqlResultJson, the arguments are checked before choosing the JDBC or SQLite
		// path.
		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal json result name argument!");
		}
		if (sqlQueryToReplace == null
				|| sqlQueryToReplace.toString().length() == 0) {
			throw new IllegalArgumentException(
					"Illegal Sql query argument! - Missing sql query to replace records");
		}

		if (!isSqliteEnabled()) {
			// make a pagination copy
			Pagination paginationR = new Pagination();
			paginationR.setPageSize(pagination.getPageSize());
			paginationR.setCurrentPageNum(pagination.getCurrentPageNum());
			List<Object> sqlRowsToReplace = offlineService
					.listDBResultBySql(sqlQueryToReplace, paginationR);
			List<Object> sqlRowsToDelete = null;
			Pagination paginationD = new Pagination();
			paginationD.setPageSize(pagination.getPageSize());
			paginationD.setCurrentPageNum(pagination.getCurrentPageNum());
			// A null or empty delete query is skipped. Only replace rows are returned then, but
			// paginationD is still read for the totals.
			if (sqlQueryToDelete != null
					&& sqlQueryToDelete.toString().length() != 0) {
				sqlRowsToDelete = offlineService
						.listDBResultBySql(sqlQueryToDelete, paginationD);
			}
			JSONArray jsonArr = new JSONArray();
			// Replace rows come first, then delete rows. The TXDBACTION tag is set before the row
			// columns are copied in.
			for (int i = 0; i < sqlRowsToReplace.size(); i++) {
				JSONObject jsonRowObj = new JSONObject();
				jsonRowObj.element(
						BaseOfflineInitAction.TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME,
						BaseOfflineInitAction.TX_DELTA_RECORD_REPLACE_KEY);
				DynaBean dynaRow = (DynaBean) sqlRowsToReplace.get(i);
				addToJSONObject(jsonRowObj, dynaRow);
				jsonArr.add(jsonRowObj);
			}
			if (sqlRowsToDelete != null && sqlRowsToDelete.size() > 0) {
				for (int i = 0; i < sqlRowsToDelete.size(); i++) {
					JSONObject jsonRowObj = new JSONObject();
					jsonRowObj
							.element(
									BaseOfflineInitAction.TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME,
									BaseOfflineInitAction.TX_DELTA_RECORD_DELETE_KEY);
					DynaBean dynaRow = (DynaBean) sqlRowsToDelete.get(i);
					addToJSONObject(jsonRowObj, dynaRow);
					jsonArr.add(jsonRowObj);
				}
			}
			jsonObj.element(jsonResultName, jsonArr);
			// Both queries were paged with the same page size and page number, so the combined
			// total is the sum of their totals and the page count is whichever query has more
			// pages. For example, 120 rows to replace and 30 to delete at 50 per page give a total
			// of 150, and the three replace pages win over the single delete page.
			pagination.setTotal(paginationR.getTotal() + paginationD.getTotal());
			pagination.setTotalPageNum(paginationR.getTotalPageNum() > paginationD
					.getTotalPageNum() ? paginationR.getTotalPageNum()
					: paginationD.getTotalPageNum());

		} else {
			// On the SQLite path, the caller's pagination totals are left unchanged.
			offlineDatabaseService.importTable(getConnection(), jsonResultName,
					sqlQueryToReplace, sqlQueryToDelete);
		}

		return jsonObj;

	}
	
	/*
	 * Get delta updates records to replace fetch method returns JSON result
	 * recordset for records listed in the sql query.
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			String sqlQueryToReplace) 
					throws OfflineException {
		// The empty delete query is treated as absent by the length check in the four-argument
		// overload.
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace, "");
	}

	/*
	 * JSON result with paging support for delta updates.
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			String sqlQueryToReplace, Pagination pagination) 
					throws OfflineException {
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace, "",
				pagination);
	}
	
	/*
	 * Get delta updates records to update and delete fetch method
	 * returns JSON result recordset for records listed in sql queries.
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			String sqlQueryToReplace, String sqlQueryToDelete) 
					throws OfflineException {
		Pagination pagination = new Pagination();
		// The String variants default to returning everything in one page. The SelectQuery
		// variants default to a plain new Pagination.
		pagination.setReturnPageAll(true);
		return getDeltaSqlResultJson(jsonResultName, sqlQueryToReplace,
				sqlQueryToDelete, pagination);
	}

	/**
	 * Fetch method returns offline JSON result recordset for records listed in
	 * sql queries.
	 * 
	 * @param jsonResultName
	 * @param sqlQueryToReplace
	 * @param sqlQueryToDelete
	 * @param pagination
	 * @return json result
	 * @throws OfflineException 
	 */
	protected JSONObject getDeltaSqlResultJson(String jsonResultName,
			String sqlQueryToReplace, String sqlQueryToDelete,
			Pagination pagination) 
					throws OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}
		
		JSONObject jsonObj = new JSONObject();
		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal json result name argument!");
		}
		if (sqlQueryToReplace == null || sqlQueryToReplace.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal Sql query argument! - Missing sql query to replace records");
		}
		// Unlike the SelectQuery variant, this one fetches every row of both queries and pages the
		// merged array afterwards. Replace rows therefore always fill the earlier pages and delete
		// rows the later ones.
		if (!isSqliteEnabled()) {
			// fetch all rows, paging is applied to the combined json array
			Pagination paginationR = new Pagination();
			paginationR.setReturnPageAll(true);
			List<Object> sqlRowsToReplace = offlineService
					.listDBResultBySql(sqlQueryToReplace, paginationR);
			List<Object> sqlRowsToDelete = null;
			if (sqlQueryToDelete != null && sqlQueryToDelete.length() != 0) {
				Pagination paginationD = new Pagination();
				paginationD.setReturnPageAll(true);
				sqlRowsToDelete = offlineService
						.listDBResultBySql(sqlQueryToDelete, paginationD);
			}
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < sqlRowsToReplace.size(); i++) {
				JSONObject jsonRowObj = new JSONObject();
				jsonRowObj.element(
						BaseOfflineInitAction.TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME,
						BaseOfflineInitAction.TX_DELTA_RECORD_REPLACE_KEY);
				DynaBean dynaRow = (DynaBean) sqlRowsToReplace.get(i);
				addToJSONObject(jsonRowObj, dynaRow);
				jsonArr.add(jsonRowObj);
			}
			if (sqlRowsToDelete != null && sqlRowsToDelete.size() > 0) {
				for (int i = 0; i < sqlRowsToDelete.size(); i++) {
					JSONObject jsonRowObj = new JSONObject();
					jsonRowObj
							.element(
									BaseOfflineInitAction.TX_DELTA_ACTION_KEY_JSON_ELEMENT_NAME,
									BaseOfflineInitAction.TX_DELTA_RECORD_DELETE_KEY);
					DynaBean dynaRow = (DynaBean) sqlRowsToDelete.get(i);
					addToJSONObject(jsonRowObj, dynaRow);
					jsonArr.add(jsonRowObj);
				}
			}
			if (!pagination.isReturnPageAll()) {
				JSONArray jsonArrPage = new JSONArray();
				// The combined array is sliced in memory from (page - 1) * size through page *
				// size - 1. Page 2 at size 50 copies indices 50 to 99, or fewer if the array ends
				// sooner. A page past the end copies nothing.
				for (int i = (pagination.getCurrentPageNum() - 1)
						* pagination.getPageSize(); i < jsonArr.size(); i++) {
					jsonArrPage.add(jsonArr.get(i));
					if (i >= (pagination.getPageSize()
							* pagination.getCurrentPageNum() - 1)) {
						break;
					}
				}
				jsonObj.element(jsonResultName, jsonArrPage);
			} else {
				jsonObj.element(jsonResultName, jsonArr);
				// When everything is returned in one page, the page size is set to the row count
				// so the client sees a single page. An empty result leaves the existing page size
				// untouched.
				if (jsonArr.size() > 0) {
					pagination.setPageSize(jsonArr.size());
				}
			}
			// The total is always the combined replace and delete count, whether or not a slice
			// was returned.
			pagination.setTotal(jsonArr.size());
		} else {
			offlineDatabaseService.importTable(getConnection(), jsonResultName,
					sqlQueryToReplace, sqlQueryToDelete);
		}

		return jsonObj;

	}
	
	
	/**
	 * Retrieves standard domain values for the given domain id with all
	 * values in one page.
	 * 
	 * @param jsonResultName result json array name
	 * @param domainId  domain id
	 * @return
	 * @throws RemoteException 
	 * @throws MXException 
	 * @throws OfflineException 
	 */
	protected JSONObject getStdDomainValuesJson(String jsonResultName,
			String domainId) 
			throws RemoteException, MXException, OfflineException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		// Empty sort strings are passed through unchanged, with all values in one page.
		return getStdDomainValuesJson(jsonResultName, domainId, "", "", pagination);
	}

	protected JSONObject getStdDomainValuesJson(String jsonResultName,
			String domainId, String sortBy, String sortDir) 
			throws RemoteException, MXException, OfflineException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return getStdDomainValuesJson(jsonResultName, domainId, sortBy, sortDir, pagination);
	}
	
	/**
	 * Get EMM standard domain values json using domain id, sort by and sort direction.
	 * 
	 * @param jsonResultName
	 * @param domainId
	 * @param sortBy
	 * @param sortDir
	 * @param pagination
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 * @throws OfflineException 
	 */
	protected JSONObject getStdDomainValuesJson(String jsonResultName, String domainId,
			String sortBy, String sortDir, Pagination pagination)
			throws RemoteException, MXException, OfflineException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		JSONObject jsonObj = new JSONObject();
		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException("Illegal json result name argument!");
		}
		if (domainId == null || domainId.length() == 0) {
			throw new IllegalArgumentException("Illegal sql result name argument!");
		}
		if (domainId == null || domainId.length() == 0) {
			throw new IllegalArgumentException("Illegal sql result name argument!");
		}
		
		List<DomainSTD> domainValuesList = offlineService.listStdDomainValues(domainId, sortBy, sortDir, pagination);
		JSONArray jsonArr = JSONArray.fromObject(domainValuesList);
		// Either a null list or a null conversion yields an empty array, so the result name is
		// always present.
		if (domainValuesList == null || jsonArr == null) {
			jsonArr = new JSONArray();
		}
		jsonObj.element(jsonResultName, jsonArr);

		return jsonObj;

	}
	
	/**
	 * Returns JSONObject wrapping jsonResultName around the list of json
	 * serialized objects. When SQLite is enabled the objects are imported
	 * into SQLite using the mbo class and an empty json object is returned.
	 * 
	 * @param jsonResultName
	 * @param listObjs list of objects to convert
	 * @param mboClass
	 * @return JSON representation of object
	 * @throws OfflineException
	 * @throws DBException
	 * @throws SQLException 
	 */
	protected JSONObject convertObjListToJson(String jsonResultName, List listObjs,
			Class mboClass) 
			throws OfflineException, DBException, SQLException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		JSONObject jsonObj = new JSONObject();
		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException("Illegal json result name argument!");
		}
		// A null or empty list returns an object without the result name element. Nothing is
		// imported into SQLite in that case either.
		if (listObjs == null || listObjs.size() <= 0) {
			return jsonObj;
		}
		
		if (!isSqliteEnabled()) {
			// serialize BO fields in json array
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < listObjs.size(); i++) {
				JSONObject jsonTempItemObj = (JSONObject) JSONSerializer
						.toJSON(listObjs.get(i));
				JSONObject jsonFormattedObj = new JSONObject();
				for (Iterator itr = jsonTempItemObj.keys(); itr.hasNext();) {
					String strKey = (String) itr.next();
					String strValue = null;
					JSONObject jsonChildObj = jsonTempItemObj.optJSONObject(strKey);
					// A nested object carrying emmDateFormat is flattened to that value. Every
					// other value is turned into a string, so all output values are strings.
					if (jsonChildObj != null && jsonChildObj.has("emmDateFormat")) {
						strValue = String.valueOf(jsonChildObj
								.get("emmDateFormat"));
					} else {
						strValue = String.valueOf(jsonTempItemObj.get(strKey));
					}
					jsonFormattedObj.element(strKey, strValue);
				}
				jsonArr.add(jsonFormattedObj);
			}
			jsonObj.element(jsonResultName, jsonArr);

		} else {
			offlineDatabaseService.importTable(getConnection(), jsonResultName, listObjs, mboClass);
		}
		
		return jsonObj;

	}

	/**
	 * Prefer using overloaded method using mbo class. Returns JSONObject
	 * wrapping jsonResultName around list of json serialized objects in a
	 * listObjs list.
	 * 
	 * <br/>
	 * EMM specific date format has the property "emmDateFormat" set.
	 * 
	 * @param listObjs
	 * 
	 * @return
	 * @throws OfflineException 
	 * @throws SQLException 
	 * @throws DBException 
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	protected JSONObject convertObjListToJson(String jsonResultName,
			List listObjs) 
					throws OfflineException, DBException, SQLException {

		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}

		JSONObject jsonObj = new JSONObject();
		if (jsonResultName == null || jsonResultName.length() == 0) {
			throw new IllegalArgumentException(
					"Illegal json result name argument!");
		}
		if (listObjs == null || listObjs.size() <= 0) {
			return jsonObj;
		}
		if (!isSqliteEnabled()) {
			// serialize BO fields in json array
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < listObjs.size(); i++) {
				JSONObject jsonTempItemObj = (JSONObject) JSONSerializer
						.toJSON(listObjs.get(i));
				JSONObject jsonFormattedObj = new JSONObject();
				for (Iterator itr = jsonTempItemObj.keys(); itr.hasNext();) {
					String strKey = (String) itr.next();
					String strValue = null;
					JSONObject jsonChildObj = jsonTempItemObj
							.optJSONObject(strKey);
					if (jsonChildObj != null
							&& jsonChildObj.has("emmDateFormat")) {
						strValue = String.valueOf(jsonChildObj
								.get("emmDateFormat"));
					} else {
						strValue = String.valueOf(jsonTempItemObj.get(strKey));
					}
					jsonFormattedObj.element(strKey, strValue);
				}
				jsonArr.add(jsonFormattedObj);
			}
			jsonObj.element(jsonResultName, jsonArr);

		} else {
			offlineDatabaseService.importTable(getConnection(), jsonResultName, listObjs);
		}
		
		return jsonObj;

	}

	/**
	 * Converts result record set row into JSON object 
	 * 
	 * @param jsonRowObj  JSON object receiving the row values
	 * @param dynaRow dyna bean - result record row
	 */
	@SuppressWarnings("unchecked")
	private void addToJSONObject(JSONObject jsonRowObj, DynaBean dynaRow) {

		DynaProperty[] properties = dynaRow.getDynaClass().getDynaProperties();
		
		// A new SimpleDateFormat is built per call because the class is not thread-safe.
		// Timestamps come out as UTC in the yyyy-MM-ddTHH:mm:ss.SSSZ layout.
		DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        gmtFormat.setTimeZone(gmtTime);
        
        // When JSON null is supported, null columns become JSON null. Otherwise they become "".
        if(MaximoHelper.getInstance().isJsonSupportsNull()){
	        for (int j = 0; j < properties.length; j++) {
				String propName = properties[j].getName();
				String propValue = "";
				if (dynaRow.get(propName) != null) {
				    propValue = String.valueOf(dynaRow.get(propName));
					// The type is matched by exact class name, so only java.sql.Timestamp columns
					// get the GMT format.
					if (properties[j].getType().toString()
							.equals("class java.sql.Timestamp")
							&& dynaRow.get(propName) != null) {
						jsonRowObj.element(propName, gmtFormat
								.format((Timestamp) dynaRow
										.get(propName)));
	
					} else {
						jsonRowObj.element(propName, propValue);
					}
				} else {
					jsonRowObj.put(propName, JSONNull.getInstance());
				}
			}
		
        } else {
			for (int j = 0; j < properties.length; j++) {
				String propName = properties[j].getName();
				String propValue = "";
				if (dynaRow.get(propName) != null)
				    propValue = String.valueOf(dynaRow.get(propName));
				if (properties[j].getType().toString()
						.equals("class java.sql.Timestamp")
						&& dynaRow.get(propName) != null) {
					jsonRowObj.element(propName, gmtFormat
							.format((Timestamp) dynaRow
									.get(propName)));
	
				} else {
					jsonRowObj.element(propName, propValue);
				}
			}
        }
	}
	
	/**
	 * This only acts when this action's SQLite flag is set. Otherwise it does nothing.
	 */
	protected void addJsonArrayToDatabase(String jsonResultName, JSONArray jsonArray, String columns) throws OfflineException, DBException, SQLException{
		if (!MaximoHelper.getInstance().isOfflineModeEnabled()) {
			throw new OfflineException("Application is not set up for offline mode.  Please check the application settings.");
		}
		// The columns string is passed to the import unchanged.
		if (isSqliteEnabled()) {
			offlineDatabaseService.importTable(getConnection(), jsonResultName, jsonArray, columns);
		}	
	}

	public String getJsonParam() {
		return jsonParam;
	}

	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	public InputStream getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(InputStream jsonResult) {
		this.jsonResult = jsonResult;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	/**
	 * This per-action flag decides the query methods. Caching uses the global MaximoHelper setting
	 * instead.
	 */
	public boolean isSqliteEnabled() {
		return sqliteEnabled;
	}

	public void setSqliteEnabled(boolean sqliteEnabled) {
		this.sqliteEnabled = sqliteEnabled;
	}

	/**
	 * The connection is used only by the SQLite import paths.
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * Setting null here makes the unboxing in the mock check of getSqlResultJson throw.
	 */
	public Boolean isMockRequest() {
		return mockRequest;
	}

	public void setMockRequest(Boolean mockRequest) {
		this.mockRequest = mockRequest;
	}

}
