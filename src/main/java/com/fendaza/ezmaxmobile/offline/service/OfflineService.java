/*
 * Declares the offline data operations. A select can be given as a SelectQuery or as a SQL string,
 * optionally with a separate count query, and its rows come back either as a list or as a
 * CustomRowSetDynaClass. A domain's values can also be listed as DomainSTD objects. In the
 * implementation shown, the SQL list overloads record a row total in the Pagination argument,
 * while the getDynaClassBySql overloads never touch it.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.DomainSTD;

import java.util.List;

public interface OfflineService {
	
	List<Object> listDBResultBySql(final SelectQuery sqlQuery) throws OfflineException;
	
	List<Object> listDBResultBySql(final SelectQuery sqlQuery,final Pagination pagination) throws OfflineException;
	
	List<Object> listDBResultBySql(final String sqlQuery) throws OfflineException;
	
	List<Object> listDBResultBySql(final String sqlQuery,final Pagination pagination) throws OfflineException;
	
	List<Object> listDBResultBySql(final String sqlQuery,final String countSqlQuery) throws OfflineException;
	
	List<Object> listDBResultBySql(final String sqlQuery,final String countSqlQuery,final Pagination pagination) throws OfflineException;
	
	List<DomainSTD> listStdDomainValues(final String domainId) throws OfflineException;
	
	/**
	 * In the implementation, order must be a plain column name and dir empty, ASC or DESC (any
	 * case); an empty order means no sorting.
	 */
	List<DomainSTD> listStdDomainValues(final String domainId,final String order,final String dir,final Pagination pagination) throws OfflineException ;
	
	CustomRowSetDynaClass getDynaClassBySql(final SelectQuery sqlQuery,final Pagination pagination) throws OfflineException;
	
	CustomRowSetDynaClass getDynaClassBySql(final String sqlQuery,final Pagination pagination) throws OfflineException;
	
	CustomRowSetDynaClass getDynaClassBySql(SelectQuery sqlQuery, Pagination pagination, String timeoutStr) throws OfflineException;
	
	CustomRowSetDynaClass getDynaClassBySql(SelectQuery sqlQuery, Pagination pagination, String timeoutStr, String recordlimit) throws OfflineException;


}
