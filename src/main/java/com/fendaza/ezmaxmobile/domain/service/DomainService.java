/*
 * Declares the queries the rest of the program calls for lookups and general-ledger entry. They
 * page over a record set the caller supplies, as raw records or as LookUp rows with display text,
 * and they build or search GL account segments.
 */
package com.fendaza.ezmaxmobile.domain.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.domain.model.LookUp;

import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

public interface DomainService {
	
	/**
	 * In DomainServiceImpl, each shorter overload forwards to its paged form with empty order and
	 * where values and a new Pagination.
	 */
	public List<MboRemote> listDomainValuesByMbo(String sql, MboSetRemote mboSet) throws BaseMaximoException;
	
	public List<LookUp> listDomainValuesByMbo(String fieldName, String search, String lookupSourceField, String dispFlds, String searchFlds, MboSetRemote mboSet) throws BaseMaximoException;
	
	public List<LookUp> listDomainValuesByMbo(String fieldName, String search, String lookupSourceField, String dispFlds, String searchFlds, MboSetRemote mboSet, String orderby, String where, Pagination pagination) throws BaseMaximoException;

	public List<MboRemote> listDomainValuesByMbo(String sql, MboSetRemote mboSet, String orderby, String where, Pagination pagination) throws BaseMaximoException;
	
	public String getGLAccountTemplate() throws BaseMaximoException;
	
	public List<MboRemote> getGLAccountConfigures() throws BaseMaximoException;
	
	/**
	 * glOrder picks the account segment. currentGL, the account typed so far, narrows the choices
	 * to combinations found in the chart of accounts.
	 */
	public List<MboRemote> listGLComponents(int glOrder, String currentGL, Pagination pagination) throws BaseMaximoException;

	public List<MboRemote> searchGLComponent(String glFilter, int glOrder, String currentGL, Pagination pagination) throws BaseMaximoException;
}
