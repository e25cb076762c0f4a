/*
 * Stores offline-sync bookkeeping in a Derby database through a pooled DBCP DataSource that is
 * built once, when the class is loaded. Uploaded transactions are keyed by the int hashCode of the
 * first entity JSON in their request. trackTransaction inserts a RECEIVED row,
 * updateTransactionStatus moves it on, and findProcessedTransaction checks for PROCESSED. Auto-key
 * rows map offline values to server values under a parent's hash, and findAutoKeyMap resolves them
 * through the transactions table. Other tables hold a per-user queue of database requests with
 * positions, and document links per device; each query or update method opens its own connection,
 * commits its own writes and logs failures rather than throwing them.
 */
package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;
import com.fendaza.ezmaxmobile.user.model.User;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton whose only instance is created eagerly in a static field; all state lives in the
 * static datasource, so the instance methods and the static getConnection() share one pool.
 */
public class DBUtils {

	private static Log log = LogFactory.getLog(DBUtils.class);

	/**
	 * Created during class initialization, so the constructor, and with it the pool, runs the
	 * first time any member of DBUtils is touched, including the static getConnection().
	 */
	private static DBUtils dbUtils = new DBUtils();	
	private final static String EMBEDDED_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * {DB_NAME} is replaced by the configured or default name; ./ makes the path relative to the
	 * working directory and create=true lets Derby create the database when it is absent, e.g.
	 * name mydb gives jdbc:derby:./mydb;create=true.
	 */
	private final static String DB_URL = "jdbc:derby:./{DB_NAME};create=true";
	private final static String NETWORK_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";
	/**
	 * The configured connection text is appended directly after this prefix, so it must carry the
	 * host, port and database part of a Derby client URL.
	 */
	private final static String DB_NETWORK_URL = "jdbc:derby://";
	private final static String DB_DEFAULT_NAME = "ezmaxmobile";
	private final static String DB_USERNAME = "emmadmin";
	private final static String DB_PASSWORD = "emmadmin";
	/**
	 * Assigned by the constructor while dbUtils is being initialized; it has no initializer of its
	 * own, because one declared after dbUtils would run afterwards and reset it.
	 */
	private static DataSource datasource;	

	private DBUtils() {

		Properties props = new Properties();
	 
		// A non-empty connection string selects the network client driver; otherwise the embedded
		// driver opens the database files locally.
		if (MaximoHelper.getInstance().getDbConnection() != null && !MaximoHelper.getInstance().getDbConnection().equals("")){
			props.setProperty("driverClassName", NETWORK_DRIVER_CLASS);
			props.setProperty("url", DB_NETWORK_URL + MaximoHelper.getInstance().getDbConnection());
		} else {
			props.setProperty("driverClassName", EMBEDDED_DRIVER_CLASS);
		    if (MaximoHelper.getInstance().getEmmDbName() != null && !MaximoHelper.getInstance().getEmmDbName().equals(""))
		    	props.setProperty("url", DB_URL.replace("{DB_NAME}", MaximoHelper.getInstance().getEmmDbName()));
		    else
		    	props.setProperty("url", DB_URL.replace("{DB_NAME}", DB_DEFAULT_NAME));
		}
		// Configured credentials are used only as a pair: if either the username or the password
		// is null or empty, both fall back to the built-in defaults.
		if (MaximoHelper.getInstance().getEmmDbUsername() != null && !MaximoHelper.getInstance().getEmmDbUsername().equalsIgnoreCase("") &&
				(MaximoHelper.getInstance().getEmmDbPassword() != null && !MaximoHelper.getInstance().getEmmDbPassword().equalsIgnoreCase(""))){
			props.setProperty("username", MaximoHelper.getInstance().getEmmDbUsername());
			props.setProperty("password", MaximoHelper.getInstance().getEmmDbPassword());
		 } else {
			props.setProperty("username", DB_USERNAME);
			props.setProperty("password", DB_PASSWORD); 
		 }
		// Pooled connections start with auto-commit off, so each write method below calls commit()
		// explicitly after its statement.
		props.setProperty("defaultAutoCommit","false");
		

		try {
			datasource = BasicDataSourceFactory.createDataSource(props);
		} catch (Exception e) {
			// The original cause is dropped; because this runs inside static initialization, the
			// JVM reports it as ExceptionInInitializerError and later uses of the class fail with
			// NoClassDefFoundError.
			throw new RuntimeException("Cannot create datasource instance.");
		}
	}

	public static DBUtils getInstance() {
		return dbUtils;
	}
	
	/**
	 * Static, but it depends on datasource, which class initialization sets before this can run;
	 * the caller owns the returned connection and must close it.
	 */
	public static Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}

	/**
	 * Returns true only when a transactions row with this entity's hash has status PROCESSED; any
	 * error, including a request without the expected entity array, yields false, the same as not
	 * processed.
	 */
	public boolean findProcessedTransaction(EMMTransEntity txn) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			String entityName = txn.getEntityName();
			// File uploads carry their entity under EMMDOCINFO rather than under the transaction's
			// entity name; trackTransaction and updateTransactionStatus make the same
			// substitution, so all three compute the same key.
			if (txn.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD"))
				entityName = "EMMDOCINFO";
			
			JSONObject jsonTxn = getUploadedEntityJson(entityName, txn.getTransJsonRequest());
			String sql = "SELECT status, responsemessage FROM transactions  WHERE txhashcode = ? AND status = ?";
			log.debug("Find Processed Txn: " + jsonTxn.toString().hashCode());
			ps = conn.prepareStatement(sql);
			// The key is the int String.hashCode of the entity's JSON text, so it matches only if
			// the serialized entity is identical to the one trackTransaction hashed.
			ps.setObject(1, jsonTxn.toString().hashCode());
			ps.setObject(2, "PROCESSED");
			rs = ps.executeQuery();
			// No row means the transaction was either never tracked or has a status other than
			// PROCESSED.
			if (!rs.next())
				return false;
			else
				log.debug("Processed Txn Found");
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Resolves an offline value to its server value; the first query follows entity hash to
	 * transactions.parenttxhashcode to transautokeys.hashcode, finding keys recorded against this
	 * transaction's parent, or against itself when it was tracked without a parent. Returns null
	 * when nothing matches or on error.
	 */
	public String findAutoKeyMap(JSONObject entity, String parentField, String offlineValue, User user) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "SELECT servervalue FROM transautokeys  WHERE hashcode = (SELECT parenttxhashcode FROM transactions WHERE txhashcode = ?) AND field = ? AND offlinevalue = ? AND userid = ?";
			log.debug("Find AutoKey field: " + parentField + ", offlineValue: " + offlineValue + ", user: " + user.getUserId());
			ps = conn.prepareStatement(sql);
			// entity must be the same first-entity JSON that trackTransaction hashed, otherwise
			// the subquery finds no transaction and the first lookup returns no row.
			ps.setObject(1, entity.toString().hashCode());
			ps.setObject(2, parentField);
			ps.setObject(3, offlineValue);
			ps.setObject(4, user.getUserId());
			rs = ps.executeQuery();
			if (rs.next()) {
				log.debug("Found: serverValue: " + rs.getString("servervalue"));
				return rs.getString("servervalue");
			} else {
				log.debug("AutoKey Not Found... Trying last value: " + parentField + ", offlineValue: " + offlineValue + ", user: " + user.getUserId());
				// The fallback ignores the transaction link: among all rows for this field,
				// offline value and user, only the one with the highest transautokeyid is read.
				sql = "SELECT servervalue FROM transautokeys  WHERE field = ? AND offlinevalue = ? AND userid = ? ORDER BY transautokeyid DESC";
				ps = conn.prepareStatement(sql);
				ps.setObject(1, parentField);
				ps.setObject(2, offlineValue);
				ps.setObject(3, user.getUserId());
				rs = ps.executeQuery();
				if (rs.next()){
					log.debug("Found: serverValue: " + rs.getString("servervalue"));
					return rs.getString("servervalue");
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return null;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return null;
	}

	/**
	 * Records one offline-to-server mapping under the hash of entity; findAutoKeyMap's first query
	 * finds it only when entity is the uploaded entity of the transaction that its children name
	 * as parent, since that hash is what trackTransaction stores in parenttxhashcode.
	 */
	public boolean insertTransactionAutoKey(JSONObject entity, String entityName, String field, String offlineValue, String serverValue, User user) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {

			log.debug("Save AutoKey Entity: " + entityName + ", field: " + field + ", offlineValue: " + offlineValue + ", serverValue: " + serverValue + ", user: " + user.getUserId());
			conn = getConnection();
			String sql = "INSERT INTO transautokeys  (hashcode, entity, field, offlinevalue, servervalue, userid)  VALUES (?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, entity.toString().hashCode());
			ps.setObject(2, entityName);
			ps.setObject(3, field);
			ps.setObject(4, offlineValue);
			ps.setObject(5, serverValue);
			ps.setObject(6, user.getUserId());
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Derives the key as findProcessedTransaction does; returns false when no row has it, that is
	 * the transaction was never tracked, or on error.
	 */
	public boolean updateTransactionStatus(EMMTransEntity txn, String status, String responseMessage) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			String entityName = txn.getEntityName();
			if (txn.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD"))
				entityName = "EMMDOCINFO";
			
			JSONObject jsonTxn = getUploadedEntityJson(entityName, txn.getTransJsonRequest());
			
			String sql = "UPDATE transactions SET status = ?, responsemessage = ? WHERE txhashcode = ?";
			log.debug("Update Transaction Status: " + status + ", responseMessage: " + responseMessage + ", codeId: " + jsonTxn.toString().hashCode());
			ps = conn.prepareStatement(sql);
			ps.setObject(1, status);
			ps.setObject(2, responseMessage);
			ps.setObject(3, jsonTxn.toString().hashCode());
			int result = ps.executeUpdate();
			// The commit runs before the row-count check, so even a zero-row update ends its
			// transaction before false is returned.
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Same update as the overload above, but uniqueId is bound as the txhashcode value as it
	 * stands instead of being derived from a request, so the caller supplies the key.
	 */
	public boolean updateTransactionStatus(String uniqueId, String status, String responseMessage) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "UPDATE transactions SET status = ?, responsemessage = ? WHERE txhashcode = ?";
			log.debug("Update Transaction Status: " + status + ", responseMessage: " + responseMessage + ", id: " + uniqueId);
			ps = conn.prepareStatement(sql);
			ps.setObject(1, status);
			ps.setObject(2, responseMessage);
			ps.setObject(3, uniqueId);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Inserts a RECEIVED row for txn unless a row with the same hash already exists, so repeated
	 * uploads of the same entity are tracked once and still return true; it returns false only on
	 * error.
	 */
	public boolean trackTransaction(EMMTransEntity txn, EMMTransEntity parentTxn, User user) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			
			String entityName = txn.getEntityName();
			if (txn.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD"))
				entityName = "EMMDOCINFO";
			
			JSONObject jsonTxn = getUploadedEntityJson(entityName, txn.getTransJsonRequest());
			
			// a top-level transaction is its own parent, as the sync service tracks the first one of an upload
			if (parentTxn == null)
				parentTxn = txn;
			// The parent key uses the same EMMDOCINFO substitution; for a top-level transaction it
			// equals the child's own hash.
			String parentEntityName = parentTxn.getEntityName();
			if (parentTxn.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD"))
				parentEntityName = "EMMDOCINFO";
			
			JSONObject jsonParentTxn = getUploadedEntityJson(parentEntityName, parentTxn.getTransJsonRequest());
			
			String sql = "SELECT 1 FROM transactions WHERE txhashcode = ?";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, jsonTxn.toString().hashCode());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()){
				// The existence-check statement and result set are closed here because ps is
				// reassigned next and the finally block closes only the last statement.
				DbUtils.closeQuietly(null, ps, rs);
				//do insert
				log.debug("Track Trans - Entity ID: " + txn.getTransEntityId() + ", entityName: " + txn.getTransEntityName() + ", action: " + txn.getSyncAction() + ", txnHash: " + jsonTxn.toString().hashCode() + ", parentTxnHash: " + jsonParentTxn.toString().hashCode() + ", user: " + user.getUserId());
				sql = "INSERT INTO transactions  (txid, entityid, entityname, txentityid, txentityname, syncaction, txrequest, txtimestamp, txhashcode, parenttxhashcode, userid, status, txdate, txtime)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(sql);
				ps.setObject(1, txn.getId());
				ps.setObject(2, txn.getEntityId());
				// Stores the transaction's own entity name, not the EMMDOCINFO name used for
				// hashing.
				ps.setObject(3, txn.getEntityName());
				ps.setObject(4, txn.getTransEntityId());
				ps.setObject(5, txn.getTransEntityName());
				ps.setObject(6, txn.getSyncAction());
				ps.setObject(7, txn.getTransJsonRequest());
				ps.setObject(8, txn.getTransTimeStamp());
				ps.setObject(9, jsonTxn.toString().hashCode());
				if (parentTxn != null)
					ps.setObject(10, jsonParentTxn.toString().hashCode());
				ps.setObject(11, user.getUserId());
				// Each new row starts as RECEIVED; updateTransactionStatus later sets the status
				// that findProcessedTransaction compares with PROCESSED.
				ps.setObject(12, "RECEIVED");
				// Date and time come from one reading of the server clock, split into a SQL DATE
				// column and a SQL TIME column.
				Date serverDate = new Date(new java.util.Date().getTime());
				Time serverTime = new Time(serverDate.getTime());
				ps.setObject(13, serverDate);
				ps.setObject(14, serverTime);
				ps.executeUpdate();
				conn.commit();
			}
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Appends one queue entry; pos is stored as given, so the caller chooses the queue position,
	 * and duplicates are not checked here.
	 */
	public boolean insertDatabaseRequest(String reqtype, String status, String url, String reqdate, String syncdate, String userid, String message, int pos) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {

			log.debug("Save Database Request: request: " + reqtype + ", status: " + status + ", url: " + url + ", request date: " + reqdate + ", last sync date: " + syncdate + ", userid: " + userid + ", message: " + message + ", position: " + pos);
			conn = getConnection();
			
			String sql = "INSERT INTO dbrequests  (reqtype, status, url, reqdate, syncdate, userid, message, position)  VALUES (?,?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, reqtype);
			ps.setObject(2, status);
			ps.setObject(3, url);
			ps.setObject(4, reqdate);
			ps.setObject(5, syncdate);
			ps.setObject(6, userid);
			ps.setObject(7, message);
			ps.setObject(8, pos);
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Rows are matched by userid and syncdate, and every matching row is updated; false means none
	 * matched or an error occurred.
	 */
	public boolean updateDatabaseRequest(String userid, String syncdate, String status, String url, String message) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "UPDATE dbrequests SET status = ?, url = ?, message = ? WHERE userid = ? AND syncdate = ?";
			log.debug("Update Database Request Status: " + status + ", url: " + url + ", userid: " + userid + ", syncdate: " + syncdate + ", message: " + message);
			ps = conn.prepareStatement(sql);
			ps.setObject(1, status);
			ps.setObject(2, url);
			ps.setObject(3, message);
			ps.setObject(4, userid);
			ps.setObject(5, syncdate);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Same match as the overload above, but the message column is left unchanged.
	 */
	public boolean updateDatabaseRequest(String userid, String syncdate, String status, String url) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			
			String sql = "UPDATE dbrequests SET status = ?, url = ? WHERE userid = ? AND syncdate = ?";
			log.debug("Update Database Request Status: " + status + ", url: " + url + ", userid: " + userid + ", syncdate: " + syncdate);
			ps = conn.prepareStatement(sql);
			ps.setObject(1, status);
			ps.setObject(2, url);
			ps.setObject(3, userid);
			ps.setObject(4, syncdate);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	/**
	 * Adds reqtype to the match, so entries of different types that share a user and sync date are
	 * updated separately.
	 */
	public boolean updateDatabaseRequest(String userid, String syncdate, String status, String url, String reqtype, String message) {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "UPDATE dbrequests SET status = ?, url = ?, message = ? WHERE userid = ? AND syncdate = ? AND reqtype = ?";
			log.debug("Update Database Request Status: " + status + ", url: " + url + ", userid: " + userid + ", syncdate: " + syncdate + ", reqtype: " + reqtype);
			ps = conn.prepareStatement(sql);
			ps.setObject(1, status);
			ps.setObject(2, url);
			ps.setObject(3, message);
			ps.setObject(4, userid);
			ps.setObject(5, syncdate);
			ps.setObject(6, reqtype);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	/**
	 * Shifts the queue forward from the entry found by userid and syncdate: every row in the
	 * table, for any user, at or after that entry's position and above 1 loses one. Example:
	 * positions 1,2,3,4 with the entry at 2 become 1,1,2,3. If no entry matches, the subquery is
	 * NULL, no row changes and false is returned.
	 */
	@Deprecated
	public boolean updateQueuePosition(String userid, String syncdate) {
 		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "UPDATE dbrequests SET position = position - 1 WHERE position > 1 and position >= (SELECT position FROM dbrequests where userid = ? and syncdate = ?)";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, userid);
			ps.setObject(2, syncdate);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	/**
	 * Same shift, but the entry is located by userid, reqtype and syncdate.
	 */
	public boolean updateQueuePosition(String userid, String reqtype, String syncdate) {
				Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "UPDATE dbrequests SET position = position - 1 WHERE position > 1 and position >= (SELECT position FROM dbrequests where userid = ? and reqtype = ? and syncdate = ?)";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, userid);
			ps.setObject(2, reqtype);
			ps.setObject(3, syncdate);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Deletes every entry with this url and returns true even when none matched, unlike the update
	 * methods.
	 */
	public boolean deleteDatabaseRequest(String url) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {

			log.debug("Delete Database Request: request: url: " + url);
			conn = getConnection();
			
			String sql = "DELETE FROM dbrequests WHERE url = ?";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, url);
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Each row overwrites json, so when several rows match, the last one read wins, and null is
	 * returned when none match; this overload leaves out the message column.
	 */
	public JSONObject getDatabaseRequest(String userid, String syncdate) {
		Connection conn = null;
		PreparedStatement ps = null;
		JSONObject json = null;
		try {

			conn = getConnection();
			
			String sql = "SELECT reqtype, status, url, reqdate, syncdate, userid, position FROM dbrequests WHERE userid = ? AND syncdate = ?";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, userid);
			ps.setObject(2, syncdate);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				json = new JSONObject();
				json.put("reqtype", rs.getString(1));
				json.put("status", rs.getString(2));
				json.put("url", rs.getString(3));
				json.put("reqdate", rs.getString(4));
				json.put("syncdate", rs.getString(5));
				json.put("userid", rs.getString(6));
				json.put("position", rs.getInt(7));
			}
			return json;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			// An error part-way through returns the object built so far, which may be only partly
			// filled, or null if no row was reached.
			return json;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Same lookup narrowed by reqtype; this overload also returns the message column.
	 */
	public JSONObject getDatabaseRequest(String userid, String reqtype, String syncdate) {
		Connection conn = null;
		PreparedStatement ps = null;
		JSONObject json = null;
		try {

			conn = getConnection();
			
			String sql = "SELECT reqtype, status, url, reqdate, syncdate, userid, position, message FROM dbrequests WHERE userid = ? AND reqtype = ? AND syncdate = ?";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, userid);
			ps.setObject(2, reqtype);
			ps.setObject(3, syncdate);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				json = new JSONObject();
				json.put("reqtype", rs.getString(1));
				json.put("status", rs.getString(2));
				json.put("url", rs.getString(3));
				json.put("reqdate", rs.getString(4));
				json.put("syncdate", rs.getString(5));
				json.put("userid", rs.getString(6));
				json.put("position", rs.getInt(7));
				json.put("message", rs.getString(8));
			}
			return json;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return json;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Lists every mapping stored under entity's hash as column, old and new objects, meaning
	 * field, offline value and server value; the array is empty when nothing matches, and on error
	 * it holds whatever was collected before the error.
	 */
	public JSONArray getTransactionAutoKeyValues(JSONObject entity) {
		Connection conn = null;
		PreparedStatement ps = null;
		JSONArray arr = new JSONArray();
		try {
			conn = getConnection();
			String sql = "SELECT field, offlinevalue, servervalue FROM transautokeys WHERE hashcode = ? ";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, entity.toString().hashCode());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				JSONObject json = new JSONObject();
				json.put("column", rs.getString(1));
				json.put("old", rs.getString(2));
				json.put("new", rs.getString(3));
				arr.add(json);
			}
			return arr;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return arr;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
	}

	// Returns the first entity of the array named entityElementName in the request JSON
	protected JSONObject getUploadedEntityJson(String entityElementName, String jsonRequest) throws OfflineException {
		// json-lib throws if the text is not a JSON object or the named array is missing; callers
		// catch this and return their failure value.
		JSONObject jsonReqObj = JSONObject.fromObject(jsonRequest);

		JSONArray jsonEntities = jsonReqObj.getJSONArray(entityElementName);
		return jsonEntities.getJSONObject(0);
	}
	
	
	/**
	 * Links one document id and record id to a device id; duplicates are not checked.
	 */
	public boolean insertEMMDocTrans(String docinfoid, String uid, String id) {

		Connection conn = null;
		PreparedStatement ps = null;
		try {

			log.debug("Save EMMDocTrans: docinfoid: " + docinfoid + ", usrdeviceid: " + uid + ", _id: " + id);
			conn = getConnection();
			String sql = "INSERT INTO emmdoctrans  (docinfoid, usrdeviceid, id)  VALUES (?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, docinfoid);
			ps.setObject(2, uid);
			ps.setObject(3, id);
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	/**
	 * Removes every link for the device; returns false when there were none or on error.
	 */
	public boolean deleteEMMDocTrans(String uid) {
 		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String sql = "DELETE FROM emmdoctrans WHERE usrdeviceid = ?";
			log.debug("Delete EMM Doc Transaction for usrdeviceid: " + uid);
			ps = conn.prepareStatement(sql);
			ps.setObject(1, uid);
			int result = ps.executeUpdate();
			conn.commit();
			if (result <= 0)
				return false;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,ex);
			return false;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	/**
	 * Returns the device's links as _id and docinfoid objects, the same ids insertEMMDocTrans
	 * stored; the array is empty when there are none, or on an error before the first row.
	 */
	public JSONArray getEMMDocTrans(String uid) {
		Connection conn = null;
		PreparedStatement ps = null;
		JSONArray jsonArr = new JSONArray();
		try {
			conn = getConnection();
			String sql = "SELECT id, docinfoid FROM emmdoctrans WHERE usrdeviceid = ?";
			ps = conn.prepareStatement(sql);
			ps.setObject(1, uid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				JSONObject json = new JSONObject();
				json.put("_id", rs.getString(1));
				json.put("docinfoid", rs.getString(2));
				jsonArr.add(json);
			}
			return jsonArr;
		} catch (Exception ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return jsonArr;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(conn);
		}
	}

}
