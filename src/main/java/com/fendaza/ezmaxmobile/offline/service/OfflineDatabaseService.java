package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.db.DBException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.offline.model.DatabaseRequest;
import com.fendaza.ezmaxmobile.offline.model.EMMAction;
import com.fendaza.ezmaxmobile.offline.model.EMMIndex;
import com.fendaza.ezmaxmobile.user.model.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * Interface for the offline database service
 */
public interface OfflineDatabaseService {

	/**
	 * Call EMM action
	 * @param action
	 * @param conn
	 * @param jsonParam
	 * @throws Exception
	 */
	public void callAction(EMMAction action, Connection conn, String jsonParam) throws Exception;
	
	/**
	 * Call action
	 * @param beanName
	 * @param methodName
	 * @param conn
	 * @param token
	 * @param jsonParam
	 * @param mockRequest
	 * @throws Exception
	 */
	public void callAction(final String beanName, final String methodName, final Connection conn, final String token, final String jsonParam, Boolean mockRequest) throws Exception;

	/**
	 * Cache data to the offline database
	 * @param tableName
	 * @param sql
	 */
	void cacheSQLite(String tableName, String sql);
	
	/**
	 * Cache data to the offline database
	 * @param tableName
	 * @param table
	 */
	void cacheSQLite(String tableName, SelectQuery table);

	/**
	 * Cache data to the offline database
	 * @param tableName
	 * @param table
	 * @param pagination
	 */
	void cacheSQLite(String tableName, SelectQuery table, Pagination pagination);
	
	/**
	 * Import Table
	 * @param con
	 * @param tableName
	 * @param sql
	 */
	void importTable(final Connection con, final String tableName, final String sql);
	
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param from
	 */
	void importTable(final Connection con, final String tableName, final SelectQuery from);
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param replaceQuery
	 * @param deleteQuery
	 */
	public void importTable(Connection con, String tableName, final SelectQuery replaceQuery, final SelectQuery deleteQuery);
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param replaceSql
	 * @param deleteSql
	 */
	public void importTable(Connection con, String tableName, final String replaceSql, final String deleteSql);
	/**
	 * Import table
	 * @param connection
	 * @param tableName
	 * @param from
	 * @param pagination
	 * @throws Exception
	 */
	public void importTable(Connection connection, String tableName, SelectQuery from, Pagination pagination) throws Exception;
	
	/**
	 * Deprecated in favour of the other List overloads, which also take a column list or a
	 * class. All importTable overloads load rows into the named table through the given
	 * connection. They differ only in the source: SQL text, a SelectQuery with an optional delete
	 * query or Pagination, a JSONArray, or a list of entities.
	 */
	@Deprecated
	public void importTable(Connection connection, String tableName, List rows) throws DBException, SQLException;
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param jsonArray
	 * @param columns
	 * @throws DBException
	 * @throws SQLException
	 */
	void importTable(final Connection con, final String tableName, final JSONArray jsonArray, String columns) throws DBException, SQLException;
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param rows
	 * @param columns
	 * @throws DBException
	 * @throws SQLException
	 */
	void importTable(final Connection con, final String tableName, final List rows, String columns) throws DBException, SQLException;
	/**
	 * Import table
	 * @param con
	 * @param tableName
	 * @param rows
	 * @param mboClass
	 * @throws DBException
	 * @throws SQLException
	 */
	void importTable(final Connection con, final String tableName, final List rows, Class mboClass) throws DBException, SQLException;
	
	/**
	 * Creates indexes
	 * @param con
	 * @param tableName
	 * @param indexes
	 * @throws SQLException
	 */
	public void createIndexes(Connection con, String tableName, final List<EMMIndex> indexes) throws SQLException;
	
	/**
	 * Sets the time stamp
	 * @param con
	 * @param date
	 */
	public void setTXTimeStamp(final Connection con, final Date date);
	
	/**
	 * Create the TIMETABLE
	 * @param con
	 */
	public void createTXTimeTable(final Connection con);
	
	/**
	 * Create server module table
	 * @param connection
	 */
	public void createInternalServerTable(final Connection connection);
	
	/**
	 * Fills the server module table
	 * @param connection
	 * @param tablePrefixes
	 */
	public void setInternalServerTable(final Connection connection, String[] tablePrefixes);

	/**
	 * Gets a SQLite connection
	 * @return Connection
	 * @throws DBException
	 * @param filename
	 */
	Connection getConnection(String filename) throws DBException;
	
	/**
	 * Returns the user
	 * @return User
	 */
	public User getUser();

	/**
	 * Sets User
	 * @param user
	 */
	public void setUser(User user);

	/**
	 * Lists database requests by User
	 * @param user
	 * @param search
	 * @param pagination
	 * @return List<DatabaseRequest>
	 */
	public List<DatabaseRequest> listByUser(User user, String search, Pagination pagination) throws BaseMaximoException;
	
	/**
	 * Lists database requests
	 * @param user
	 * @param databaseRequest
	 * @param pagination
	 * @return List<DatabaseRequest>
	 */
	public List<DatabaseRequest> search(User user, DatabaseRequest databaseRequest, Pagination pagination) throws BaseMaximoException;
	
	/**
	 * Deletes a database request
	 * @param databaseRequest
	 */
	public void delete(DatabaseRequest databaseRequest) throws BaseMaximoException;	
	
	/**
	 * Gets database requests by User
	 * @param user
	 * @return List<DatabaseRequest>
	 */
	public List<DatabaseRequest> getRequestsByUser(User user);
	
	/**
	 * Gets database requests
	 * @return List<DatabaseRequest>
	 */
	public List<DatabaseRequest> getAllRequests();
			
	/**
	 * Gets a database request by ID
	 * @return DatabaseRequest
	 */
	public DatabaseRequest getRequestById(long id);
}
