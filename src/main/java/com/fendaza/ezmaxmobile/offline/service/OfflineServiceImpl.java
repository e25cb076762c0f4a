/*
 * Runs SQL selects against the Maximo database and reads domain values through a Maximo session.
 * Most SQL methods take a connection from MaximoDatabaseHelper; one overload connects through a
 * JDBC driver built from MaximoHelper settings. Each method loads the rows into a
 * CustomRowSetDynaClass while the result set is open, then closes connection, statement and result
 * set in a finally block. The SQL list methods store a total in the caller's Pagination, and two
 * of them first run a count when that total is 0. Domain values come from MAXDOMAIN plus one of
 * three value sets chosen by DOMAINTYPE, and a lazily built MboTemplate translates them to
 * DomainSTD.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.mbo.MboTemplate;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.DomainSTD;
import com.fendaza.ezmaxmobile.offline.translator.DomainSTDMboTranslator;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.app.system.ALNValueRemote;
import psdi.app.system.ALNValueSetRemote;
import psdi.app.system.MXValueRemote;
import psdi.app.system.MXValueSetRemote;
import psdi.app.system.MaxDomainSetRemote;
import psdi.app.system.NUMValueRemote;
import psdi.app.system.NUMValueSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * Prototype scope gives every injection point its own instance, so the cached mboTemplate and the
 * injected user belong to that one consumer.
 */
@Scope(value = "prototype")
@Component
public class OfflineServiceImpl implements OfflineService {

	private static Log log = LogFactory.getLog(OfflineServiceImpl.class);
	
	private static final String MAXDOMAIN_BUSINESS_OBJECT_NAME = "MAXDOMAIN";
	
	private static final String ALNDOMAINVALUE_BUSINESS_OBJECT_NAME = "ALNDOMAINVALUE";
	
	private static final String NUMDOMAINVALUE_BUSINESS_OBJECT_NAME = "NUMDOMAINVALUE";
	
	private static final String SYNONYMDOMAIN_BUSINESS_OBJECT_NAME = "SYNONYMDOMAIN";
	
	/**
	 * Only a bare identifier may pass as a sort column: a letter or underscore, then letters,
	 * digits, _, ., $ or #. For example "wonum" and "t.value" match, while "value desc" or "a;b"
	 * do not.
	 */
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.$#]*");
	
	/**
	 * Built on the first listStdDomainValues call and reused afterwards; its mbo name is
	 * overwritten on each call to match the domain type.
	 */
	private MboTemplate mboTemplate;
		

	@Autowired
	public OfflineServiceImpl(final User user) {
		// The user's name and password open the MXSession in listStdDomainValues.
		this.user = user;
	}
	
	@Autowired
	protected User user;
	
	@Override
	public List<Object> listDBResultBySql(final SelectQuery sqlQuery) throws OfflineException {
		// The fresh Pagination's defaults decide the page size and whether every row is returned.
		return listDBResultBySql(sqlQuery, new Pagination());
	}
	
	@Override
	public List<Object> listDBResultBySql(final SelectQuery sqlQuery,final Pagination pagination) throws OfflineException {
		List<Object> listSqlResult = new ArrayList<>();
		// The IllegalArgumentException is thrown outside the try, so it reaches the caller
		// unwrapped rather than as an OfflineException.
		if(sqlQuery != null && (!sqlQuery.toString().equals("")) ) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				
				log.debug("### QUERY ###");
				
				//count sql result's total
				int recordCount = pagination.getTotal();
				// A total of 0 means not yet counted, so the count query runs. A caller that
				// reuses a Pagination across pages skips the recount, but an empty result is
				// recounted on every call.
				if(recordCount == 0) {
					log.debug(sqlQuery.toCountString());
					List<Object> sqlCount = new ArrayList<>();
					Statement stmtCount = conn.createStatement();
					ResultSet rsCount = stmtCount.executeQuery(sqlQuery.toCountString());
					// The count's first row must expose a COUNT column; its value is turned into
					// text and parsed, so any numeric column type works.
					CustomRowSetDynaClass rsdcCount = new CustomRowSetDynaClass(rsCount, false, true);	
					rsCount.close();
					stmtCount.close();	
					sqlCount = rsdcCount.getRows();	//count sqlRes
					DynaBean dynaBean = (DynaBean)sqlCount.get(0);
					recordCount = Integer.parseInt(String.valueOf(dynaBean.get("COUNT")));
				}
				
				// With no rows the main query is skipped, and an empty list comes back with total
				// 0.
				if(recordCount > 0) {
					stmt = conn.createStatement();
					// When all rows are requested, the limit is the whole count; otherwise it is
					// one page. For example, with a page size of 20 and page 3, the query is
					// limited to 20 rows of page 3.
					sqlQuery.fetchLimit(pagination.isReturnPageAll() ? recordCount : pagination.getPageSize())
					.page(pagination.getCurrentPageNum());
					
					log.debug(sqlQuery.toString());
					rs = stmt.executeQuery(sqlQuery.toString());
					rsdc = new CustomRowSetDynaClass(rs, false, true);
					listSqlResult = rsdc.getRows();
				}
				
				log.debug("### END QUERY ###");
				   
				// Stored even when the total came in preset, so the caller sees the value actually
				// used.
				pagination.setTotal(recordCount);
				
			} catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
		return listSqlResult;
	}
	
	@Override
	public CustomRowSetDynaClass getDynaClassBySql(final String sqlQuery,final Pagination pagination) throws OfflineException {
		// The pagination argument is not read here: the whole result set is loaded in one pass.
		if(sqlQuery != null && sqlQuery.length() != 0) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				stmt = conn.createStatement();
				log.debug(sqlQuery);
				rs = stmt.executeQuery(sqlQuery);
				// Built while the result set is still open, since finally closes it before the row
				// set is returned.
				rsdc = new CustomRowSetDynaClass(rs, false, true);
			}catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
			return rsdc;
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
	}

	@Override
	public CustomRowSetDynaClass getDynaClassBySql(SelectQuery sqlQuery, Pagination pagination) throws OfflineException {
		// Same as the String overload but takes the SQL from SelectQuery.toString(); pagination is
		// ignored and the SQL is not logged.
		if(sqlQuery != null && sqlQuery.toString().length() != 0 ) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlQuery.toString());
				rsdc = new CustomRowSetDynaClass(rs, false, true);
			}catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
			return rsdc;
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
	}
	
	@Override
	public CustomRowSetDynaClass getDynaClassBySql(SelectQuery sqlQuery, Pagination pagination, String timeoutStr) throws OfflineException {
		if(sqlQuery != null && sqlQuery.toString().length() != 0 ) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				stmt = conn.createStatement();
				
				// no timeout given: the query still runs, with no limit
				if (timeoutStr == null || timeoutStr.length() == 0) {
					timeoutStr = "0";
				}
				// After the defaulting above, this condition always holds.
				if (timeoutStr!=null && timeoutStr.length()>0) {
					int timeout = 0;
					try {
						// The value is in seconds per JDBC: "30" limits the query to 30 seconds.
						timeout = Integer.parseInt(timeoutStr);
						stmt.setQueryTimeout(timeout);
						
						log.debug(sqlQuery);
						rs = stmt.executeQuery(sqlQuery.toString());
						rsdc = new CustomRowSetDynaClass(rs, false, true);
					} catch(NumberFormatException e) {
						// This OfflineException is raised inside the outer try, so the
						// catch(Exception) below logs it and wraps it in a second OfflineException
						// with the same message.
						throw new OfflineException(new StringBuilder("Error parsing SQ_TIMEOUT in file ").append(MaximoHelper.getInstance().getStartCenterBackUpFileName()).append(":  Please provide a valid integer value").toString());
					}finally {
						DbUtils.closeQuietly(conn,stmt,rs);
					}
				}
			}catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
			return rsdc;
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
	}
	
	/**
	 * Runs the query over a fresh driver connection; returns null on SQL errors.
	 */
	@Override
	public CustomRowSetDynaClass getDynaClassBySql(SelectQuery sqlQuery, Pagination pagination, String timeoutStr, String recordlimit) throws OfflineException{
		// The recordlimit argument is not read in this body.
		if(sqlQuery != null && sqlQuery.toString().length() != 0 ) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			SelectQuery countTemp = new SelectQuery();
			countTemp.column("COUNT(*) AS CNT");
			countTemp.setFroms(sqlQuery.getFroms());
			countTemp.setWheres(sqlQuery.getWheres());
			
			//connect db
			String driver = MaximoHelper.getInstance().getDbDriver();
			String url = MaximoHelper.getInstance().getDbURL();
			String username = MaximoHelper.getInstance().getDbUsername();
			String password = MaximoHelper.getInstance().getDbPassword();
			
			try { 
				
				Properties props = new Properties();
				props.put("user", username);
				props.put("password", password);
				Driver d = (Driver)Class.forName(driver).newInstance();
				conn = d.connect(url, props);
				stmt = conn.createStatement();
				// The timeout is applied only when given. A non-numeric value throws
				// NumberFormatException, which the generic catch turns into an OfflineException
				// instead of a null result.
				if (timeoutStr!=null && timeoutStr.length()>0) {
					stmt.setQueryTimeout(Integer.parseInt(timeoutStr));
				}
				rs = stmt.executeQuery(sqlQuery.toString());
				rsdc = new CustomRowSetDynaClass(rs, false, true);
			}catch(SQLException e) {
				log.error(new StringBuilder("SqlException Error Code:").append(e.getErrorCode()).toString());
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				// SQLException alone yields null (after logging the vendor error code), so callers
				// must check for null as well as catch OfflineException.
				return null;
			} catch(Exception e) {
				// Covers failures to load or instantiate the driver class and bad timeout strings.
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
			return rsdc;
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
	}
	
	/**
	 * get list of result
	 */
	@Override
	public List<Object> listDBResultBySql(final String sqlQuery) throws OfflineException {
		// The fresh Pagination's defaults decide the page size and whether the whole result is
		// returned.
		return listDBResultBySql(sqlQuery, new Pagination());
	}
	
	@Override
	public List<Object> listDBResultBySql(final String sqlQuery,final Pagination pagination) throws OfflineException {
		List<Object> listSqlResult = new ArrayList<>();
		if(sqlQuery != null && sqlQuery.length() != 0 ) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				stmt = conn.createStatement();
				log.debug("### QUERY ###");
				log.debug(sqlQuery);
				log.debug("### END QUERY ###");
				rs = stmt.executeQuery(sqlQuery);
				rsdc = new CustomRowSetDynaClass(rs, false, true);
				// Paging happens in memory: the full result is fetched, then one page is copied
				// out.
				if(!pagination.isReturnPageAll()) {
					List<Object> listSqlResultAll = rsdc.getRows();	
					// The page starts at (page - 1) * size and stops after index size * page - 1.
					// For example, page 2 of size 10 copies indices 10 to 19, and a start beyond
					// the row count yields an empty list.
					for(int i = (pagination.getCurrentPageNum() - 1) * pagination.getPageSize(); i < listSqlResultAll.size(); i++) {  
						listSqlResult.add(listSqlResultAll.get(i));
						if(i >= pagination.getPageSize() * pagination.getCurrentPageNum() - 1) break;
					}
					// The total is the full row count, not the page length.
					pagination.setTotal(listSqlResultAll.size());
				} else {
					listSqlResult = rsdc.getRows();	
					// The page size is set to the row count only when rows exist, so it never
					// becomes 0.
					if(listSqlResult.size() > 0) {
						pagination.setPageSize(listSqlResult.size());
					}
					pagination.setTotal(listSqlResult.size());
				}
			}catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			}finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
		return listSqlResult;
	}
	
	@Override
	public List<Object> listDBResultBySql(final String sqlQuery,final String countSqlQuery) throws OfflineException {
		return listDBResultBySql(sqlQuery, countSqlQuery, new Pagination());
	}
	
	@Override 
	public List<Object> listDBResultBySql(final String sqlQuery,final String countSqlQuery, final Pagination pagination) throws OfflineException {
		List<Object> listSqlResult = new ArrayList<>();
		// Both queries are required; if either is null or empty, an unwrapped
		// IllegalArgumentException is thrown.
		if(sqlQuery != null && sqlQuery.length() != 0 && countSqlQuery != null && countSqlQuery.length() != 0) { 
			
			CustomRowSetDynaClass rsdc = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try { 
				MaximoDatabaseHelper.getInstance();
				conn = MaximoDatabaseHelper.getConnection();
				
				log.debug("### QUERY ###");
				
				//count sql result's total
				int recordCount = pagination.getTotal();
				// As with the SelectQuery overload, 0 means not yet counted, and the count query's
				// row must have a COUNT column.
				if(recordCount == 0) {
					List<Object> sqlCount = new ArrayList<>();
					Statement stmtCount = conn.createStatement();
					ResultSet rsCount = stmtCount.executeQuery(countSqlQuery);
					rsdc = new CustomRowSetDynaClass(rsCount, false, true);	
					rsCount.close();
					stmtCount.close();	
					sqlCount = rsdc.getRows();	//count sqlRes
					DynaBean dynaBean = (DynaBean)sqlCount.get(0);
					recordCount = Integer.parseInt(String.valueOf(dynaBean.get("COUNT")));
				}
				
				// The main query runs as given with no fetch limit, so the Pagination page fields
				// do not narrow the returned rows; only the total is updated.
				if(recordCount > 0) {
					stmt = conn.createStatement();
					log.debug(sqlQuery);
					rs = stmt.executeQuery(sqlQuery);
					rsdc = new CustomRowSetDynaClass(rs, false, true);
					rs.close();
					stmt.close();
					listSqlResult = rsdc.getRows();	//select sqlRes
				}
				
				log.debug("### END QUERY ###");
				   
				pagination.setTotal(recordCount);
				
			} catch(SQLException e) {
				log.error(new StringBuilder("SqlException:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} catch(Exception e) {
				log.error(new StringBuilder("Exception:").append(e.getMessage()).toString());
				log.error("Stacktrace:",e);
				throw new OfflineException(e.getMessage(),e);
			} finally {
				DbUtils.closeQuietly(conn,stmt,rs);
			}
		} else { 
			throw new IllegalArgumentException("Illegal Sql query argument!");
		}
		return listSqlResult;
	}
	
	@Override
    public List<DomainSTD> listStdDomainValues(final String domainId) throws OfflineException {
    	// Empty sort arguments mean the value set keeps its default order.
    	return listStdDomainValues(domainId, "", "", new Pagination());
    }

    @Override
    public List<DomainSTD> listStdDomainValues(final String domainId,final String sortBy,final String sortDir, final Pagination pagination) throws OfflineException {
	List<DomainSTD> domainValues = null;
	MXSession mxSession = null;
        try {
            mxSession = MaximoHelper.getInstance().getMXSession(user.getUsername(), user.getPassword());
            final MaxDomainSetRemote maxDomainSet = (MaxDomainSetRemote) mxSession.getMboSet(MAXDOMAIN_BUSINESS_OBJECT_NAME);
            // quotes are doubled so the id stays inside the SQL literal
            maxDomainSet.setWhere(new StringBuilder("DOMAINID='").append(String.valueOf(domainId).replace("'", "''")).append("'").toString());
            // reset re-queries the set so the new where clause applies before getMbo(0) reads the
            // first match.
            maxDomainSet.reset();
            final MboRemote maxDomain = maxDomainSet.getMbo(0);
            String domainType = "";
            if(maxDomain != null) {
                domainType = maxDomain.getString("DOMAINTYPE");
            } else {
                return null;
            }
            // Translator and user are fixed on first use; only the mbo name changes between calls.
            if(mboTemplate == null) {
            	mboTemplate = new MboTemplate();
            	mboTemplate.setTranslator(new DomainSTDMboTranslator());
            	mboTemplate.setUser(user);
            } 
            if(domainType.equalsIgnoreCase("NUMERIC")) {
            	mboTemplate.setMboName(NUMDOMAINVALUE_BUSINESS_OBJECT_NAME);
                final NUMValueSetRemote numDomainSet = (NUMValueSetRemote) maxDomain.getMboSet(NUMDOMAINVALUE_BUSINESS_OBJECT_NAME);
                // An invalid sort column or direction makes orderByClause throw
                // IllegalArgumentException, which escapes unwrapped; the finally block still frees
                // the session.
                if(!sortBy.equals("")) {
                	numDomainSet.setOrderBy(orderByClause(sortBy, sortDir));
                }
                int i = 0;
                // The loop starts at (page - 1) * size and reads nothing when the page size is 0
                // or less. For example, page 3 of size 5 starts at offset 10 and stops after 5
                // values unless all values are requested.
                for(NUMValueRemote numDomain = (NUMValueRemote) numDomainSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize()); numDomain != null && pagination.getPageSize() > 0; numDomain = (NUMValueRemote) numDomainSet.moveNext()) {
    				if(domainValues == null) domainValues = new ArrayList<>();
    				DomainSTD domain = (DomainSTD) mboTemplate.getTranslator().translate(numDomain);
    				domainValues.add(domain);
    				if(!pagination.isReturnPageAll()) {
    					i ++;
    					if(i > pagination.getPageSize() - 1) break;
    				}
                }
                // i counts only when paging, so the total is set only for a paged, non-empty read;
                // count() gives the size of the whole set.
                if(i > 0) pagination.setTotal(numDomainSet.count());
                return domainValues;
            } else if (domainType.equalsIgnoreCase("SYNONYM")) {
            	mboTemplate.setMboName(SYNONYMDOMAIN_BUSINESS_OBJECT_NAME);
                final MXValueSetRemote mxDomainSet = (MXValueSetRemote) maxDomain.getMboSet(SYNONYMDOMAIN_BUSINESS_OBJECT_NAME);
                if(!sortBy.equals("")) {
                	mxDomainSet.setOrderBy(orderByClause(sortBy, sortDir));
                }
                int i = 0;
                for(MXValueRemote mxDomain = (MXValueRemote) mxDomainSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize()); mxDomain != null && pagination.getPageSize() > 0 ; mxDomain =  (MXValueRemote) mxDomainSet.moveNext()) {
    				if(domainValues == null) domainValues = new ArrayList<>();
    				DomainSTD domain = (DomainSTD) mboTemplate.getTranslator().translate(mxDomain);
    				domainValues.add(domain);
    				if(!pagination.isReturnPageAll()) {
    					i ++;
    					if(i > pagination.getPageSize() - 1) break;
    				}
                }
                if(i > 0) pagination.setTotal(mxDomainSet.count());
                return domainValues;
            } else { 
            	mboTemplate.setMboName(ALNDOMAINVALUE_BUSINESS_OBJECT_NAME);
                final ALNValueSetRemote alnDomainSet = (ALNValueSetRemote) maxDomain.getMboSet(ALNDOMAINVALUE_BUSINESS_OBJECT_NAME);
                if(!sortBy.equals("")) {
                	alnDomainSet.setOrderBy(orderByClause(sortBy, sortDir));
                }
                
                int i = 0;
                for(ALNValueRemote alnDomain = (ALNValueRemote) alnDomainSet.moveTo((pagination.getCurrentPageNum() - 1) *  pagination.getPageSize()); alnDomain != null && pagination.getPageSize() > 0 ; alnDomain = (ALNValueRemote) alnDomainSet.moveNext()) {
    				if(domainValues == null) domainValues = new ArrayList<>();
    				DomainSTD domain = (DomainSTD) mboTemplate.getTranslator().translate(alnDomain);
    				domainValues.add(domain);
    				if(!pagination.isReturnPageAll()) {
    					i ++;
    					if(i > pagination.getPageSize() - 1) break;
    				}
                }
                if(i > 0) pagination.setTotal(alnDomainSet.count());
                return domainValues;
            }
        } catch(MXException e) {
		log.error(new StringBuilder("MXException:").append(e.getMessage()).toString());
		log.error("Stacktrace:",e);
		throw new OfflineException(e.getMessage(),e);
        } catch(RemoteException e) {
		log.error(new StringBuilder("RemoteException:").append(e.getMessage()).toString());
		log.error("Stacktrace:",e);
		throw new OfflineException(e.getMessage(),e);
        } catch (LoginException e) {
        	throw new OfflineException(e.getMessage(),e);
        } finally {
		// Runs on every exit, including the early null return and unwrapped
		// IllegalArgumentExceptions.
		MaximoHelper.getInstance().freeMXSession(mxSession);
        }
        
    }

    /**
     * Builds the ORDER BY text from a validated column and an optional direction. For example,
     * ("wonum ", "desc") gives " wonum desc", and ("wonum", null) gives " wonum " with no
     * direction.
     */
    private static String orderByClause(final String sortBy, final String sortDir) {
        final String column = sortBy.trim();
        if(!SORT_COLUMN_PATTERN.matcher(column).matches()) {
            throw new IllegalArgumentException("Illegal sort column argument!");
        }
        final String dir = sortDir == null ? "" : sortDir.trim();
        if(dir.length() != 0 && !dir.equalsIgnoreCase("ASC") && !dir.equalsIgnoreCase("DESC")) {
            throw new IllegalArgumentException("Illegal sort direction argument!");
        }
        return new StringBuilder(" ").append(column).append(" ").append(dir).toString();
    }

}
