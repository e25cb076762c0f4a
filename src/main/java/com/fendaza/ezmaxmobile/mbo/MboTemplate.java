/*
 * Runs queries against one named Maximo object set through a user's session and turns each
 * returned record into a model object with the configured translator. The list and find overloads
 * funnel into a few worker methods. These apply QBE filters, a raw where clause or both, plus an
 * optional order-by, then walk one page of rows starting at (currentPageNum - 1) * pageSize.
 * Overloads without a Pagination build one marked return-all, so the walk runs to the end of the
 * set.
 */
package com.fendaza.ezmaxmobile.mbo;

import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class MboTemplate {

	/**
	 * Passed to getMboSet, so it selects the object set that every query reads.
	 */
	private String mboName;
	private User user;
	/**
	 * Applied to each row read by the list and multi-row find methods. The single-row find methods
	 * return the raw record instead.
	 */
	private MboTranslator translator;

	/**
	 * Leaves all fields null, so the setters must run before querying. Otherwise the resulting
	 * NullPointerException comes back wrapped in MboException.
	 */
	public MboTemplate() {

	}

	public MboTemplate(String mboName, User user, MboTranslator translator) {
		this.mboName = mboName;
		this.user = user;
		this.translator = translator;
	}

	/**
	 * Whole set with no filter and no ordering; the empty map adds no QBE conditions.
	 */
	public List<Object> list() throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(Collections.emptyMap(), null, pagination);
	}

	public List<Object> list(Pagination pagination) throws MboException {
		return list(Collections.emptyMap(), null, pagination);
	}

	public List<Object> list(String orderBy) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(Collections.emptyMap(), orderBy, pagination);
	}

	public List<Object> list(String orderBy, Pagination pagination) throws MboException {
		return list(Collections.emptyMap(), orderBy, pagination);
	}

	public List<Object> list(String paramName, String paramValue) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(paramName, paramValue, null, pagination);
	}

	public List<Object> list(String paramName, String paramValue, Pagination pagination) throws MboException {
		return list(paramName, paramValue, null, pagination);
	}

	public List<Object> list(String paramName, String paramValue, String orderBy) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(paramName, paramValue, orderBy, pagination);
	}

	/**
	 * Wraps the single name/value pair in a map so it follows the multi-parameter path.
	 */
	public List<Object> list(String paramName, String paramValue, String orderBy, Pagination pagination) throws MboException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(paramName, paramValue);
		return list(map, orderBy, pagination);
	}

	public List<Object> list(Map<String, String> params) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(params, null, pagination);
	}

	public List<Object> list(Map<String, String> params, Pagination pagination) throws MboException {
		return list(params, null, pagination);
	}

	public List<Object> list(Map<String, String> params, String orderBy) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return list(params, orderBy, pagination);
	}

	/**
	 * Defaults to exact QBE matching.
	 */
	public List<Object> list(Map<String, String> params, String orderBy, Pagination pagination) throws MboException {
		return list(params, orderBy, pagination, true);
	}

	/**
	 * Each map entry becomes a QBE condition on the attribute named by its key. The start row is
	 * (currentPageNum - 1) * pageSize, e.g. page 3 with size 20 starts at row 40. In paged mode
	 * the counter stops the loop after pageSize rows. In return-all mode the counter stays at zero
	 * and rows are read until moveNext returns null. A page size of zero or less yields an empty
	 * list.
	 */
	public List<Object> list(Map<String, String> params, String orderBy, Pagination pagination, boolean exact) throws MboException {
		List<Object> list = new ArrayList<Object>();
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			if (params != null) {
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					mboSet.setQbe(key, params.get(key));
				}
			}
			// An empty string is treated like null, and no order-by is applied.
			if (orderBy != null && orderBy.length() != 0) {
				mboSet.setOrderBy(orderBy);
			}
			mboSet.setQbeExactMatch(exact);
			MboRemote mboRemote = mboSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (mboRemote != null && pagination.getPageSize() > 0) {
				Object obj = translator.translate(mboRemote);
				list.add(obj);
				if (!pagination.isReturnPageAll()) {
					i++;
					// Breaks once i reaches pageSize, e.g. size 20 stops right after the twentieth
					// translated row.
					if (i > (pagination.getPageSize() - 1))
						break;
				}
				mboRemote = mboSet.moveNext();
			}
			if (i > 0 && pagination.isReturnPageAll())
				pagination.setPageSize(mboSet.count());
			// The total comes from count() over the whole filtered set, not the page. It is
			// written only when the counter advanced, that is in paged mode with at least one row
			// read.
			if (i > 0)
				pagination.setTotal(mboSet.count());
			mboSet.close();
		} catch (MXException e) {
			// Every failure, including runtime ones, is rethrown as MboException with the original
			// message and cause.
			throw new MboException(e.getMessage(), e);
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return list;
	}
	
	public List<Object> listBySqlWhere(String sqlWhere) throws MboException{
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return listBySqlWhere(sqlWhere, null, pagination);
	}
	
	public List<Object> listBySqlWhere(String sqlWhere, Pagination pagination) throws MboException{
		return listBySqlWhere(sqlWhere, null, pagination);
	}
	
	public List<Object> listBySqlWhere(String sqlWhere, String orderBy) throws MboException{
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return listBySqlWhere(sqlWhere, orderBy, pagination);
	}
	
	/**
	 * Same paging walk as the map-based list, but the filter is a raw SQL where clause passed
	 * straight to setWhere, with exact matching forced on.
	 */
	public List<Object> listBySqlWhere(String sqlWhere, String orderBy, Pagination pagination) throws MboException{
		List<Object> list = new ArrayList<Object>();
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			mboSet.setWhere(sqlWhere);
			if (orderBy != null && orderBy.length() != 0) {
				mboSet.setOrderBy(orderBy);
			}
			mboSet.setQbeExactMatch(true);
			MboRemote mboRemote = mboSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (mboRemote != null && pagination.getPageSize() > 0) {
				Object obj = translator.translate(mboRemote);
				list.add(obj);
				if (!pagination.isReturnPageAll()) {
					i++;
					if (i > (pagination.getPageSize() - 1))
						break;
				}
				mboRemote = mboSet.moveNext();
			}
			if (i > 0 && pagination.isReturnPageAll())
				pagination.setPageSize(mboSet.count());
			if (i > 0)
				pagination.setTotal(mboSet.count());
			mboSet.close();
		} catch (MXException e) {
			throw new MboException(e.getMessage(), e);
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Returns the first exactly matching record itself, untranslated, or null when none matches. A
	 * null or empty value returns null before the session is touched, so blank values cannot be
	 * searched for.
	 */
	public MboRemote find(String key, String value) throws MboException {
		if (value == null || value.equals("")) {
			return null;
		}
		MboRemote obj = null;
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			mboSet.setQbe(key, value);
			mboSet.setQbeExactMatch(true);
			MboRemote mbo = mboSet.moveFirst();
			if (mbo != null) {
				obj = mbo;
			}
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (MXException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return obj;
	}

	/**
	 * Applies all entries as exact QBE conditions. A null or empty map adds no filter, so the
	 * first record of the whole set is returned.
	 */
	public MboRemote find(Map<String, String> params) throws MboException {
		MboRemote obj = null;
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			if (params != null) {
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					mboSet.setQbe(key, params.get(key));
				}
			}
			mboSet.setQbeExactMatch(true);
			MboRemote mbo = mboSet.moveFirst();
			if (mbo != null) {
				obj = mbo;
			}
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (MXException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return obj;
	}

	public List<Object> find(String key, String value, String orderBy) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return find(key, value, orderBy, pagination);
	}

	/**
	 * A null or empty value returns null rather than an empty list. Unlike the other queries, this
	 * one never calls setQbeExactMatch.
	 */
	public List<Object> find(String key, String value, String orderBy, Pagination pagination) throws MboException {
		if (value == null || value.equals(""))
			return null;

		List<Object> list = new ArrayList<Object>();
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			mboSet.setQbe(key, value);
			if (orderBy != null && !orderBy.equals("")) {
				mboSet.setOrderBy(orderBy);
			}
			MboRemote mboRemote = mboSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (mboRemote != null && pagination.getPageSize() > 0) {
				Object obj = translator.translate(mboRemote);
				list.add(obj);
				if (!pagination.isReturnPageAll()) {
					i++;
					if (i > (pagination.getPageSize() - 1))
						break;
				}
				mboRemote = mboSet.moveNext();
			}
			if (i > 0 && pagination.isReturnPageAll())
				pagination.setPageSize(mboSet.count());
			if (i > 0)
				pagination.setTotal(mboSet.count());
			mboSet.close();
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (MXException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return list;
	}

	public List<Object> findBySqlWhere(Map<String, String> params, String sqlWhere, String orderBy, boolean exact, boolean isOr) throws MboException {
		Pagination pagination = new Pagination();
		pagination.setReturnPageAll(true);
		return findBySqlWhere(params, sqlWhere, orderBy, exact, isOr, pagination);
	}

	/**
	 * Combines QBE conditions from params with an optional raw where clause. isOr switches the QBE
	 * operator to OR, and exact controls full-value matching. Rows are then paged as in the
	 * map-based list.
	 */
	public List<Object> findBySqlWhere(Map<String, String> params, String sqlWhere, String orderBy, boolean exact, boolean isOr, Pagination pagination)
			throws MboException {
		List<Object> list = new ArrayList<Object>();
		try {
			MboSetRemote mboSet = user.getSession().getMboSet(mboName);
			if (params != null) {
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					mboSet.setQbe(key, params.get(key));
				}
			}
			// Empty where text is skipped, so only the QBE conditions filter the set.
			if (sqlWhere != null && !sqlWhere.equals(""))
				mboSet.setWhere(sqlWhere);
			if (isOr)
				mboSet.setQbeOperatorOr();
			mboSet.setQbeExactMatch(exact);
			if (orderBy != null && !orderBy.equals("")) {
				mboSet.setOrderBy(orderBy);
			}
			MboRemote mboRemote = mboSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (mboRemote != null && pagination.getPageSize() > 0) {
				Object obj = translator.translate(mboRemote);
				list.add(obj);
				if (!pagination.isReturnPageAll()) {
					i++;
					if (i > (pagination.getPageSize() - 1))
						break;
				}
				mboRemote = mboSet.moveNext();
			}
			if (i > 0 && pagination.isReturnPageAll())
				pagination.setPageSize(mboSet.count());
			if (i > 0)
				pagination.setTotal(mboSet.count());
			mboSet.close();
		} catch (RemoteException e) {
			throw new MboException(e.getMessage(), e);
		} catch (MXException e) {
			throw new MboException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MboException(e.getMessage(), e);
		}
		return list;
	}

	public String getMboName() {
		return mboName;
	}

	public void setMboName(String mboName) {
		this.mboName = mboName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public MboTranslator getTranslator() {
		return translator;
	}

	public void setTranslator(MboTranslator translator) {
		this.translator = translator;
	}

}
