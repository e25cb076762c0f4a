/*
 * Declares the shared data-access operations services run against a Maximo session. They cover
 * obtaining MBO sets, finding a record by unique id, creating new, zombie or fake records, paging
 * and quick-searching sets, turning a saved query id into a where clause or table name, and
 * looking up a document type's default file path. Most operations come as overloads taking either
 * a set name or an existing set, and some also take an explicit User.
 */
package com.fendaza.ezmaxmobile.common.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.user.model.User;

import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface BaseService {  
	/**
	 * Only this method and findById(String, long) declare MXException; every other operation
	 * declares just BaseMaximoException.
	 */
	public MboSetRemote getMboSet(String mboName) throws BaseMaximoException, MXException;
	public MboRemote findById(String mboName, long uniqueIDValue) throws BaseMaximoException, MXException ;
	public MboRemote findById(MboSetRemote ms, long uniqueIDValue) throws BaseMaximoException ;
	public MboRemote getZombieMbo(String mboName) throws BaseMaximoException ;
	public MboRemote getFakeMbo(String mboName) throws BaseMaximoException ;
	public MboRemote add(String mboName) throws BaseMaximoException ;
	public MboRemote add(String mboName, User user) throws BaseMaximoException ;
	public MboRemote add(MboSetRemote ms) throws BaseMaximoException ;
	public List<MboRemote> paginateMboSet(MboSetRemote ms, Pagination pagination) throws BaseMaximoException ;
	public List<MboRemote> quickSearch(String mboName, String searchFlds, String search, Pagination pagination) throws BaseMaximoException ;
	public List<MboRemote> quickSearch(MboSetRemote ms, String searchFlds, String search, Pagination pagination) throws BaseMaximoException ;
	public String[] getQueryByQueryIdWithOrderBy(long queryId) throws BaseMaximoException ;
	public String getQueryByQueryId(long queryId) throws BaseMaximoException ;
	public String getTbNameByQueryId(long queryId) throws BaseMaximoException ;
	public String findDefaultPathByDocType(String docType) throws BaseMaximoException;
	public String findDefaultPathByDocType(String docType, User user) throws BaseMaximoException;
}
