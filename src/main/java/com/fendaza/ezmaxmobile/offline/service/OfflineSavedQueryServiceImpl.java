package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Builds the offline saved queries from the Maximo start center and query tables
 * and maps them to the tables they query.
 */
@Scope("prototype")
@Component
public class OfflineSavedQueryServiceImpl implements OfflineSavedQueryService {

	/**
	 * Invalid record-limit values are only logged at debug level.
	 */
	private static Log log = LogFactory.getLog(OfflineSavedQueryServiceImpl.class);

	@Autowired
	private OfflineSavedQueryXMLService offlineSavedQueryXMLService;

	@Autowired
	private OfflineService offlineService;

	/**
	 * The constructor sets the same fields that are marked for field injection, so either route
	 * fills them.
	 */
	@Autowired
	public OfflineSavedQueryServiceImpl(OfflineService offlineService, OfflineSavedQueryXMLService offlineSavedQueryXMLService){
		this.offlineService = offlineService;
		this.offlineSavedQueryXMLService = offlineSavedQueryXMLService;
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal
	 */
	private static String escapeSqlLiteral(String value) {
		// For example, O'Brien becomes O''Brien. A null value becomes the text null, because
		// String.valueOf is used.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * verifies entity name with the maximo database
	 */
	@Override
	public boolean verifyMaximoTable(String transEntityName) throws OfflineException {
		SelectQuery tableQuery = new SelectQuery();
		String tableQueryString = tableQuery.column("*")
		                       			    .from("MAXTABLE")
		                       			    .where("TABLENAME = '"+escapeSqlLiteral(transEntityName)+"'")
		                       			    .toString();
		CustomRowSetDynaClass tableSet = this.offlineService.getDynaClassBySql(tableQueryString,new Pagination());
		// Exactly one matching MAXTABLE row counts as verified. Zero rows, or more than one,
		// returns false.
		if(tableSet.getRows().size()==1)
			return true;
		return false;
	}
	
	/**
	 * Returns map that associates the key of the offline db table imported with
	 * all of the resulting portlet container objects
	 * from the query result set.
	 * @param  userId, String
	 * @return HashMap
	 * @throws Exception
	 */
	@Override
	public HashMap<String, List< OfflinePortlet >> buildQueryMap(String userid) throws Exception {
		
		//Get query result set
		List<DynaBean> queryResultSet = this.getUserPortletResultSet(userid);
		
		//build the query map from query result set
		HashMap<String, List< OfflinePortlet >> savedQueryMap = new HashMap<String, List< OfflinePortlet >>();
		
		// Rows are grouped by table name. Each list keeps the order the rows came back in.
		for(int i=0; i< queryResultSet.size(); i++){
			DynaBean row = queryResultSet.get(i);
			OfflinePortlet offlinePortlet;
			offlinePortlet = configureOfflinePortlet(row);
			
			if(savedQueryMap.containsKey(offlinePortlet.getTableName())){
				// This branch covers a key that is present but mapped to null.
				if(savedQueryMap.get(offlinePortlet.getTableName()) != null){
					savedQueryMap.get(offlinePortlet.getTableName()).add(offlinePortlet);
				}else{
					ArrayList< OfflinePortlet > temp = new ArrayList< OfflinePortlet >();
					temp.add(offlinePortlet);
					savedQueryMap.put(offlinePortlet.getTableName(), temp);
				}
			}else{
				ArrayList< OfflinePortlet > temp = new ArrayList< OfflinePortlet >();
				temp.add(offlinePortlet);
				savedQueryMap.put(offlinePortlet.getTableName(), temp);
			}
		}
		return savedQueryMap;
	}
	
	/**
	 * builds the offline portlet object from the
	 * rowsetDynaclass object
	 * @param  row, DynaBean
	 * @return OfflinePortlet
	 */
	private OfflinePortlet configureOfflinePortlet(DynaBean row) {
		//build the portlet
		OfflinePortlet offlinePortlet = new OfflinePortlet();
		// QUERYID must read as a whole number, or Long.valueOf throws NumberFormatException.
		offlinePortlet.setId(Long.valueOf(String.valueOf(row.get("QUERYID"))));
		offlinePortlet.setWhereClause(String.valueOf(row.get("CLAUSE")));
		offlinePortlet.setTitle(String.valueOf(row.get("CLAUSENAME")));
		// String.valueOf turns a null column into the text null, which this check treats as
		// absent. With EXTENDSOBJECT set, the portlet targets that object and the view's where
		// clause is added, each in parentheses so that an OR binds inside it. For example,
		// status='WAPPR' becomes (status='WAPPR') AND (woclass='WORKORDER').
		if((!String.valueOf(row.get("EXTENDSOBJECT")).isEmpty()&&(!(String.valueOf(row.get("EXTENDSOBJECT")).equalsIgnoreCase("NULL"))))){
			offlinePortlet.setTableName(String.valueOf(row.get("EXTENDSOBJECT")));
			offlinePortlet.setWhereClause("("+offlinePortlet.getWhereClause()+") AND ("+String.valueOf(row.get("VIEWWHERE"))+")");
		}else
			offlinePortlet.setTableName(String.valueOf(row.get("MAINTBNAME")));
		return offlinePortlet;
	}

	/**
	 * Returns the query result set of all the potential offline ezmax mobile queries.
	 * Accounts for start center queries of the user and user defined queries.
	 * @param  userId, String
	 * @return List<DynaBean>
	 * @throws Exception
	 */
	@Override
	public List<DynaBean> getUserPortletResultSet(String userid) throws Exception{
		// Queries placed on the user's start center layouts.
		SelectQuery firstQuery = new SelectQuery()
			.column("APPS.APP","APPS.MAINTBNAME")
			.column("OBJECT.EXTENDSOBJECT")
			.column("Q.QUERYID","Q.CLAUSE","Q.DESCRIPTION","Q.CLAUSENAME")
			.column("V.VIEWWHERE")
			.from("SCCONFIG SC")
			.innerJoin("LAYOUT L", "SC.SCCONFIGID = L.SCCONFIGID")
			.innerJoin("QUERY Q", "Q.CLAUSENAME = L.QUERYCLAUSENAME AND Q.OWNER = L.QUERYOWNER AND Q.APP = L.QUERYAPP")
			.innerJoin("MAXAPPS APPS", "APPS.APP = Q.APP")
			.innerJoin("MAXOBJECT OBJECT", "APPS.MAINTBNAME = OBJECT.OBJECTNAME")
			.leftJoin("MAXVIEW V", "OBJECT.ISVIEW = '1' AND OBJECT.persistent = '1' and v.viewname = object.entityname")
			.where("SC.USERID = '"+escapeSqlLiteral(userid)+"'");
		// The supported apps string is inserted as-is, so it must already be a quoted, comma
		// separated list.
		if(this.offlineSavedQueryXMLService.getSupportedAppsString().length() > 0)
			firstQuery.and("APPS.APP IN ("+this.offlineSavedQueryXMLService.getSupportedAppsString()+")");
		
		// Queries picked by the user-defined prefix condition, for any owner.
		SelectQuery secondQuery = new SelectQuery()
			.column("APPS.APP", "APPS.MAINTBNAME")
			.column("OBJECT.EXTENDSOBJECT")
			.column("Q.QUERYID", "Q.CLAUSE", "Q.DESCRIPTION", "Q.CLAUSENAME")
			.column("V.VIEWWHERE")
			.from("QUERY Q")
			.innerJoin("MAXAPPS APPS", "APPS.APP = Q.APP")
			.innerJoin("MAXOBJECT OBJECT", "APPS.MAINTBNAME = OBJECT.OBJECTNAME")
			.leftJoin("MAXVIEW V", "OBJECT.ISVIEW = '1' AND OBJECT.persistent = '1' and v.viewname = object.entityname");
		// The parentheses keep any OR inside the prefix from binding with the app filter added
		// after it.
		if(this.offlineSavedQueryXMLService.getUserDefinedQueryPrefix().length() >0)
			secondQuery.where("("+this.offlineSavedQueryXMLService.getUserDefinedQueryPrefix()+")");
		if(this.offlineSavedQueryXMLService.getSupportedAppsString().length() > 0){
			// The app filter becomes the first condition when no prefix was added.
			if(secondQuery.getWheres().size() > 0)
				secondQuery.and("APPS.APP IN(" + this.offlineSavedQueryXMLService.getSupportedAppsString()+")");
			else
				secondQuery.where("APPS.APP IN(" + this.offlineSavedQueryXMLService.getSupportedAppsString()+")");
		}
		// UNION drops duplicate rows, such as a query that is both on a start center and matched
		// by the prefix.
		String sqlString = firstQuery.toString()+" UNION "+secondQuery.toString();
		CustomRowSetDynaClass rsdc = this.offlineService.getDynaClassBySql(sqlString,new Pagination());
		
		return rsdc.getRows();
		
	}

	/**
	 * (non-Javadoc)
	 * @see com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryService#checkRecordLimit(com.fendaza.ezmaxmobile.db.SelectQuery)
	 */
	@Override
	public boolean checkRecordLimit(SelectQuery selectquery) throws Exception {
		String recordlimitStr = this.offlineSavedQueryXMLService.getRecordLimit();
		// A limit that is negative or not an integer makes every query fail the check.
		int recordlimit = 0;
		try{
			recordlimit = Integer.valueOf(recordlimitStr);
			if(recordlimit<0){
				log.debug("Error SQ_RECORDLIMIT in file "+MaximoHelper.getInstance().getStartCenterBackUpFileName()+":  value is less than 0");
				return false;
			}
		}catch(NumberFormatException e){
			log.debug("Error parsing SQ_RECORDLIMIT in file "+MaximoHelper.getInstance().getStartCenterBackUpFileName()+":  Please provide a valid integer value");
			return false;
		}
		//get the count for the selectQuery
		MaximoDatabaseHelper.getInstance();
		// The connection is closed before the rows are read, so rsdc must already hold them.
		Connection conn = MaximoDatabaseHelper.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		CustomRowSetDynaClass rsdc = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(selectquery.toCountString());
			rsdc = new CustomRowSetDynaClass(rs,false,true);
		} finally {
			DbUtils.closeQuietly(conn, stmt, rs);
		}
		List<DynaBean> rows = rsdc.getRows();
		// A count query that returns no row passes the check.
		if(rows.size() == 0)
			return true;
		DynaBean dynaRow = rows.get(0);
		// Relies on toCountString naming its result column COUNT.
		String countStr = String.valueOf(dynaRow.get("COUNT"));
		int count = 0;
		try{
			count = Integer.valueOf(countStr);
		}catch(NumberFormatException e){
			log.debug("Error retrieving count from query :");
			log.debug(selectquery.toCountString());
			return false;
		}
		
		// The comparison is strict. With a limit of 500, a count of 499 passes and 500 fails, and
		// a limit of 0 fails every query.
		if(count < recordlimit)
			return true;

		
		return false;
	}
	


}
