/*
 * Reads and updates rows of a TRANSACTIONS table through Apache Commons DbUtils, and replays
 * stored transactions through OfflineSyncService. The list and search methods build a WHERE clause
 * from optional filters, then hand it to listBySQL and countBySQL. Each of those opens its own
 * connection, closes it in finally, and maps rows with convert(ResultSet). The status-changing
 * methods run one UPDATE and commit it. reprocess and editAndReprocess reload the row by id, pass
 * it to process (which converts it to an EMMTransEntity for offlineSyncService), and mark it
 * PROCESSED only if that call returns normally.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;
import com.fendaza.ezmaxmobile.offline.model.Transaction;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance; apart from the injected service the
 * class keeps no fields, so instances share nothing.
 */
@Scope("prototype")
@Component
public class TransactionServiceImpl implements TransactionService 
{
	/**
	 * Used only by process; reprocess and editAndReprocess depend on it through that call.
	 */
	@Autowired
	protected OfflineSyncService offlineSyncService;
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#getTransactionErrorsByUser(com.fendaza.ezmaxmobile.user.model.User)
	 */
	@Override
	public JSONArray getTransactionErrorsByUser(User user) throws BaseMaximoException
	{
		JSONArray jsonArray = new JSONArray();
		List<Transaction> transactions = new ArrayList<Transaction>();
		List<Object> paramValues = new ArrayList<Object>();
		StringBuilder builder = new StringBuilder();
		
		try 
		{
			// The status is a literal in the SQL, so the user id is the only bound parameter.
			builder.append("SELECT * FROM TRANSACTIONS ");
			builder.append("WHERE USERID = ? ");
			builder.append("AND STATUS = 'ERROR'");
			
			paramValues.add(user.getUserId());
			
			// The unpaged overload is used, so every ERROR row for the user is returned. A null
			// user fails at getUserId and is rethrown wrapped below.
			transactions = this.listBySQL(builder.toString(), paramValues);
			
			Iterator<Transaction> txnIterator = transactions.iterator();
			while(txnIterator.hasNext())
			{
				Transaction transaction = txnIterator.next();
				jsonArray.add(transaction.toJSONObject());
			}
		}
		catch(Exception ex)
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		
		return jsonArray;
	}

	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#listByUser(com.fendaza.ezmaxmobile.user.model.User, java.lang.String, com.fendaza.ezmaxmobile.common.pagination.Pagination, boolean)
	 */
	@Override
	public List<Transaction> listByUser(User user, String search, Pagination pagination, boolean includeAll) throws BaseMaximoException
	{
		List<Transaction> transactions = new ArrayList<Transaction>();
		
		try 
		{
			// Page numbers start at 1: page 3 with page size 20 gives start 40, so the page holds
			// rows 41 to 60 of the ordered result. A negative start skips nothing, because idx <
			// start never holds in listBySQL.
			int start = (pagination.getCurrentPageNum()-1)*pagination.getPageSize();
			int limit = pagination.getPageSize();
			
			String listsql = "SELECT * FROM TRANSACTIONS ";
			String countsql = "SELECT count(*) FROM TRANSACTIONS ";
			
			String subsql = "";
			List<String> paramKeys = new ArrayList<String>();
			List<Object> paramValues = new ArrayList<Object>();
			// The same pattern is added twice, once for each placeholder, so paramValues stays in
			// step with the ? marks in the order the keys are joined.
			if(search!=null&& search.length()>0)
			{
				paramKeys.add("(ENTITYID like ? or ENTITYNAME like ?)");
				paramValues.add("%"+search+"%");
				paramValues.add("%"+search+"%");
			}
			
			// Non-admin users are limited to their own rows; for admins no user condition is
			// added.
			if(!user.isMaxAdmin())
			{
				paramKeys.add("USERID=?");
				paramValues.add(user.getUserId());
			}
			
			if(!includeAll)
			{
				// This condition has no placeholder, so nothing is added to paramValues.
				paramKeys.add("STATUS = 'ERROR'");
			}
			
			// The first key is prefixed with WHERE and every later one with AND. For example,
			// search "pump" by a non-admin with includeAll false gives WHERE (ENTITYID like ? or
			// ENTITYNAME like ?) AND USERID=? AND STATUS = 'ERROR', bound to %pump%, %pump% and
			// the user id. With no keys, no WHERE is added.
			for(String key: paramKeys)
			{
				if(subsql.length()==0)
				{
					subsql += " WHERE ";
				}
				else if(subsql.length()>0)
				{
					subsql += " AND ";
				}
				subsql += " "+key+" ";
			}
			
			// Paging skips rows in Java over this ordered result, so the timestamp order decides
			// which rows fall on each page. The count query shares the filter but needs no
			// ordering.
			listsql += subsql+" ORDER BY TXTIMESTAMP ASC ";
			countsql += subsql;
			
			transactions = listBySQL(listsql, paramValues,start,limit);
			// The total comes from a separate count query with the same values and is written into
			// the caller's pagination object.
			pagination.setTotal(countBySQL(countsql, paramValues));
		}
		catch(Exception ex)
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		
		return transactions;
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#findById(long)
	 */
	@Override
	public Transaction findById(long id) throws BaseMaximoException
	{
		Transaction transaction = null;
		
		Connection conn = null;
		try
		{
			conn = getConnection();
			
			// Only the first row is mapped; when no row has the id, the caller gets null.
			ResultSetHandler<Transaction> h = new ResultSetHandler<Transaction>() 
			{
	            public Transaction handle(ResultSet rs) throws SQLException 
	            {
	            	if(rs.next())
	            	{
	            		return convert(rs); 
	            	}
	            	else
	            	{
	            		return null;
	            	}
	            }
	        };
	        QueryRunner run = new QueryRunner();
			transaction = run.query(conn, "SELECT * FROM TRANSACTIONS WHERE TRANSACTIONSID=?", h, id);
		}
		catch(Exception ex)
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return transaction;
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#search(com.fendaza.ezmaxmobile.user.model.User, com.fendaza.ezmaxmobile.offline.model.Transaction, com.fendaza.ezmaxmobile.common.pagination.Pagination, boolean)
	 */
	@Override
	public List<Transaction> search(User user, Transaction transaction, Pagination pagination, boolean includeAll) throws BaseMaximoException 
	{
		List<Transaction> transactions = new ArrayList<Transaction>();
		
		try 
		{
			int start = (pagination.getCurrentPageNum()-1)*pagination.getPageSize();
			int limit = pagination.getPageSize();
			
			String listsql = "SELECT * FROM TRANSACTIONS ";
			String countsql = "SELECT count(*) FROM TRANSACTIONS ";
			
			String subsql = "";
			List<String> paramKeys = new ArrayList<String>();
			List<Object> paramValues = new ArrayList<Object>();
			
			// A null probe applies only the user and status restrictions below.
			if(transaction!=null)
			{
				if(transaction.getEntityName()!=null && transaction.getEntityName().length()!=0)
				{
					paramKeys.add("ENTITYNAME=?");
					paramValues.add(transaction.getEntityName());
				}
				// For a non-admin user this condition is ANDed with the USERID=? added further
				// down, so a probe naming another user matches no rows.
				if(transaction.getUserId()!=null && transaction.getUserId().length()!=0)
				{
					paramKeys.add("USERID=?");
					paramValues.add(transaction.getUserId());
				}
				// When includeAll is false this is ANDed with STATUS = 'ERROR', so a probe status
				// other than ERROR matches nothing.
				if(transaction.getStatus()!=null && transaction.getStatus().length()!=0)
				{
					paramKeys.add("STATUS=?");
					paramValues.add(transaction.getStatus());
				}
			}
			
			if(!user.isMaxAdmin())
			{
				paramKeys.add("USERID=?");
				paramValues.add(user.getUserId());
			}
			
			if(!includeAll)
			{
				paramKeys.add("STATUS = 'ERROR'");
			}
			
			for(String key: paramKeys)
			{
				if(subsql.length()==0)
				{
					subsql += " WHERE ";
				}
				else if(subsql.length()>0)
				{
					subsql += " AND ";
				}
				subsql += " "+key+" ";
			}
			
			listsql += subsql+" ORDER BY TXTIMESTAMP ASC ";
			countsql += subsql;
			
			transactions = listBySQL(listsql, paramValues,start,limit);
			pagination.setTotal(countBySQL(countsql, paramValues));
		}
		catch(Exception ex)
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		
		return transactions;
	}
	
	/**
	 * Runs a count query and returns its first column, or 0 when the query yields no row.
	 */
	public int countBySQL(String sql, List<?> params) throws BaseMaximoException 
	{
		int count = 0;
		Connection conn = null;
		try 
		{
			conn = getConnection();
			ResultSetHandler<Integer> h = new ResultSetHandler<Integer>() 
			{
	            public Integer handle(ResultSet rs) throws SQLException 
	            {
	            	if(!rs.next()) 
	            	{ 
	            		return 0; 
	            	}
	            	else
	            	{
	            		return rs.getInt(1);
	            	}
	            } 
	        };
	        QueryRunner run = new QueryRunner();
	        // The list becomes the varargs array in placeholder order, so params must match the ?
	        // marks one for one.
	        count = run.query(conn, sql, h, params.toArray(new Object[params.size()]));
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return count;
	}
	
	/**
	 * Skips the first start rows of the result and returns at most limit rows.
	 */
	public List<Transaction> listBySQL(String sql, List<?> params,final int start, final int limit) throws BaseMaximoException 
	{
		List<Transaction> transactions = new ArrayList<Transaction>();
		Connection conn = null;
		try 
		{
			conn = getConnection();
			ResultSetHandler<List<Transaction>> h = new ResultSetHandler<List<Transaction>>() 
			{
	            public List<Transaction> handle(ResultSet rs) throws SQLException 
	            {
	            	List<Transaction> transactions = new ArrayList<Transaction>();
	            	int idx = 0;
	            	// The whole result is streamed from the database. For example, start 40 and
	            	// limit 20 steps past 40 rows, collects the next 20, and returns as soon as
	            	// the list is full.
	            	while (rs.next()) 
	            	{
	            		if(idx<start) 
		            	{ 
		            		idx++;
		            		continue;
		            	}
	            		transactions.add(convert(rs));
	            		if(transactions.size()>=limit)
	            		{
	            			return transactions;
	            		}
	                }
	            	return transactions;
	            }
	        };
	        QueryRunner run = new QueryRunner();
	        transactions = run.query(conn, sql, h, params.toArray(new Object[params.size()]));
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return transactions;
	}
	
	/**
	 * Unpaged variant: maps every row the query returns.
	 */
	public List<Transaction> listBySQL(String sql, List<?> params) throws BaseMaximoException 
	{
		List<Transaction> transactions = new ArrayList<Transaction>();
		Connection conn = null;
		try 
		{
			conn = getConnection();
			ResultSetHandler<List<Transaction>> h = new ResultSetHandler<List<Transaction>>() 
			{
	            public List<Transaction> handle(ResultSet rs) throws SQLException 
	            {
	            	List<Transaction> transactions = new ArrayList<Transaction>();
	            	while (rs.next()) 
	            	{
	            		transactions.add(convert(rs));
	                }
	            	return transactions;
	            }
	        };
	        QueryRunner run = new QueryRunner();
	        transactions = run.query(conn, sql, h, params.toArray(new Object[params.size()]));
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
		
		return transactions;
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#changeStatus(com.fendaza.ezmaxmobile.offline.model.Transaction)
	 */
	@Override
	public void changeStatus(Transaction transaction) throws BaseMaximoException 
	{
		Connection conn = null;
		try 
		{
			conn = getConnection();
	        QueryRunner run = new QueryRunner();
	        // Writes both status and memo from the argument, matching on TRANSACTIONSID.
	        String sql = "UPDATE TRANSACTIONS SET STATUS=?, MEMO=? WHERE TRANSACTIONSID=?";
	        run.update(conn, sql, transaction.getStatus(), transaction.getMemo(), transaction.getTransactionId());
	        // Each writing method commits on its own connection, so each update stands alone and
	        // shares no transaction with another call.
	        conn.commit();
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#delete(com.fendaza.ezmaxmobile.offline.model.Transaction)
	 */
	@Override
	public void delete(Transaction transaction) throws BaseMaximoException 
	{
		Connection conn = null;
		try 
		{
			conn = getConnection();
	        QueryRunner run = new QueryRunner();
	        String sql = "UPDATE TRANSACTIONS SET STATUS=?, MEMO=? WHERE TRANSACTIONSID=?";
	        // The row is kept and only marked DELETED, which drops it out of the ERROR-only
	        // listings.
	        run.update(conn, sql, "DELETED",transaction.getMemo(), transaction.getTransactionId());
	        conn.commit();
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#reprocess(com.fendaza.ezmaxmobile.offline.model.Transaction, com.fendaza.ezmaxmobile.user.model.User)
	 */
	@Override
	public void reprocess(Transaction transaction,User user) throws BaseMaximoException 
	{
		Connection conn = null;
		try 
		{
			// Reloads the stored row, so only the id of the argument is used and the stored
			// request is what gets replayed. An unknown id gives null, which fails in process and
			// is rethrown wrapped.
			transaction = findById(transaction.getTransactionId());
			this.process(transaction);
			
			conn = getConnection();
	        QueryRunner run = new QueryRunner();
	        String sql = "UPDATE TRANSACTIONS SET STATUS=?, MEMO=? WHERE TRANSACTIONSID=?";
	        // Reached only if process returned normally; a failed replay leaves the stored status
	        // untouched. The memo written back is the stored one.
	        run.update(conn, sql, "PROCESSED",transaction.getMemo(), transaction.getTransactionId());
	        conn.commit();
		} 
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.TransactionService#editAndReprocess(com.fendaza.ezmaxmobile.offline.model.Transaction, com.fendaza.ezmaxmobile.user.model.User)
	 */
	@Override
	public void editAndReprocess(Transaction transaction,User user) throws BaseMaximoException 
	{
		Connection conn = null;
		try 
		{
			// The edited request is kept before the variable is replaced by the reloaded row.
			// Every other field then comes from the database.
			String txRequest = transaction.getTxRequest();
			transaction = findById(transaction.getTransactionId());
			transaction.setTxRequest(txRequest);
			this.process(transaction);
			
			conn = getConnection();
	        QueryRunner run = new QueryRunner();
	        String sql = "UPDATE TRANSACTIONS SET TXREQUEST=?, STATUS=?, MEMO=? WHERE TRANSACTIONSID=?";
	        // The edited request is saved together with PROCESSED only after a successful replay;
	        // on failure the old request stays stored.
	        run.update(conn, sql, transaction.getTxRequest(), "PROCESSED",transaction.getMemo(), transaction.getTransactionId());
	        conn.commit();
		}
		catch (Exception ex) 
		{
			throw new BaseMaximoException(ex.getMessage(), ex);
		}
		finally
		{
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Every call obtains a new connection from DBUtils, which is why each public method closes its
	 * own in finally.
	 */
	private static Connection getConnection() throws Exception 
    {
    	return DBUtils.getConnection();
    }
	
	/**
	 * Reads the current row by column name, so the caller must already have moved the cursor with
	 * next().
	 */
	private Transaction convert(ResultSet rs) throws SQLException
	{
		Transaction t = new Transaction();
		t.setTransactionId(rs.getLong("TRANSACTIONSID"));
		t.setEntityId(rs.getString("ENTITYID"));
		t.setEntityName(rs.getString("ENTITYNAME"));
		t.setTxId(rs.getString("TXID"));
		t.setTxEntityId(rs.getString("TXENTITYID"));
		t.setTxEntityName(rs.getString("TXENTITYNAME"));
		t.setTxRequest(rs.getString("TXREQUEST"));
		t.setTxTimestamp(rs.getString("TXTIMESTAMP"));
		t.setTxHashCode(rs.getString("TXHASHCODE"));
		t.setParentTxHashCode(rs.getString("PARENTTXHASHCODE"));
		t.setSyncAction(rs.getString("SYNCACTION"));
		t.setUserId(rs.getString("USERID"));
		t.setMemo(rs.getString("MEMO"));
		t.setStatus(rs.getString("STATUS"));
		t.setResponseMessage(rs.getString("RESPONSEMESSAGE"));
		return t;
	}
	
	/**
	 * Maps the stored row onto the sync entity. The numeric id becomes a string (42 becomes "42")
	 * and the user id fills the user token.
	 */
	private EMMTransEntity convert(Transaction transaction)
	{
		EMMTransEntity transEntity = new EMMTransEntity();
		transEntity.setEntityId(transaction.getEntityId());
		transEntity.setEntityName(transaction.getEntityName());
		transEntity.setId(transaction.getTransactionId()+"");
		transEntity.setSyncAction(transaction.getSyncAction());
		transEntity.setTransEntityId(transaction.getTxEntityId());
		transEntity.setTransEntityName(transaction.getTxEntityName());
		transEntity.setTransJsonRequest(transaction.getTxRequest());
		transEntity.setTransTimeStamp(transaction.getTxTimestamp());
		transEntity.setUserToken(transaction.getUserId());
		return transEntity;
	}
	
	/**
	 * Makes no database write; callers record the outcome afterwards. Exceptions from
	 * offlineSyncService pass through unwrapped.
	 */
	public void process(Transaction transaction) throws BaseMaximoException
	{
		EMMTransEntity transEntity = convert(transaction);
		offlineSyncService.processTransaction(transEntity);
	}
}
