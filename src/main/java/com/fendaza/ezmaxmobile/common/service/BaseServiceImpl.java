/*
 * Implements the shared service operations on the session held by the injected User. Each method
 * opens or receives an MBO set, filters or positions it, and returns records or strings.
 * Name-based overloads resolve the set from the session and delegate to the set-based ones, so the
 * logic lives in one place. Inside the try blocks, remote errors are logged at error level, Maximo
 * errors are first turned into a readable message through the session, and anything else is
 * wrapped with its own message, all as BaseMaximoException. Paging and quick search share one
 * page-walking loop and write the row count back into the Pagination they work on.
 */
package com.fendaza.ezmaxmobile.common.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.EMMTool;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup, so each
 * consumer gets its own service object.
 */
@Component
@Scope("prototype")
public abstract class BaseServiceImpl implements BaseService {
	private static Log		log		= LogFactory.getLog(BaseServiceImpl.class);

	/**
	 * Accepted sort field: starts with a letter or underscore, then letters, digits, underscores
	 * or dots, so "wonum" and "asset.description" pass while anything with spaces, commas or
	 * quotes fails.
	 */
	private static final Pattern	SORT_FIELD	= Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/**
	 * Set both by field injection and by the constructor; every session lookup here goes through
	 * it except the overloads that receive their own User.
	 */
	@Autowired
	protected User	user;

	@Autowired
	public BaseServiceImpl(User user) {
		super();
		this.user = user;
	}

	@Override
	public MboSetRemote getMboSet(String mboName) throws BaseMaximoException, MXException {
		// The lookup is not inside a try, so an MXException from the session reaches the caller
		// unwrapped.
		return this.user.getSession().getMboSet(mboName);
	}

	@Override
	public MboRemote findById(String mboName, long uniqueIDValue) throws BaseMaximoException, MXException {
		// The set is resolved outside any try, which is why this overload declares MXException;
		// the lookup by id itself is delegated.
		return findById(this.user.getSession().getMboSet(mboName), uniqueIDValue);
	}

	@Override
	public MboRemote findById(MboSetRemote mboSet, long uniqueIDValue) throws BaseMaximoException {

		MboRemote obj = null;
		// A null set gives null rather than an exception.
		if (mboSet == null) {
			return null;
		}
		// RemoteException is caught first and logged at error level, MXException next so its
		// message can be resolved through the session, and any other exception last; the same
		// chain repeats in the methods below.
		try {
			log.debug("findById - MboSetRemote:" + mboSet.getName() + " Unique ID:" + uniqueIDValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			obj = mboSet.getMboForUniqueId(uniqueIDValue);
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			// The text is built by MaximoExceptionUtil from the field user's session and becomes
			// the message of the wrapped exception.
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
		return obj;
	}

	@Override
	public MboRemote getZombieMbo(String mboName) throws BaseMaximoException {
		MboRemote obj = null;
		try {
			MboSetRemote mboSet = this.user.getSession().getMboSet(mboName);
			// Returns the set's zombie record; unlike add(), no addAtEnd call is made on the set.
			obj = mboSet.getZombie();
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
		return obj;
	}

	@Override
	public MboRemote getFakeMbo(String mboName) throws BaseMaximoException {
		MboRemote obj = null;
		try {
			MboSetRemote mboSet = this.user.getSession().getMboSet(mboName);
			// Uses addFakeAtEnd, not the addAtEnd call that add() makes.
			obj = mboSet.addFakeAtEnd();
			// ORGID and SITEID are filled from the user only when the object's definition has
			// those attributes, so objects without them never get a setValue call for them.
			if (obj.getMboValueInfoStatic("ORGID") != null) {
				obj.setValue("ORGID", this.user.getOrgId());
			}
			if (obj.getMboValueInfoStatic("SITEID") != null) {
				obj.setValue("SITEID", this.user.getSiteId());
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
		return obj;
	}

	@Override
	public MboRemote add(String mboName) throws BaseMaximoException {
		try {
			// Resolves the set from the field user's session and delegates; the getMboSet call is
			// what can raise the MXException caught here.
			return this.add(this.user.getSession().getMboSet(mboName));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
	}
	
	@Override
	public MboRemote add(String mboName, User user) throws BaseMaximoException {
		try {
			// The parameter shadows the field, so both the set and the MXException message below
			// come from the passed user's session.
			return this.add(user.getSession().getMboSet(mboName));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
	}

	@Override
	public MboRemote add(MboSetRemote mboSet) throws BaseMaximoException {

		MboRemote obj = null;
		try {
			log.debug("add - MboSetRemote:" + mboSet.getName()); //$NON-NLS-1$
			// Appends a new record at the end of the set and returns it.
			obj = mboSet.addAtEnd();
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
		return obj;
	}

	@Override
	public List<MboRemote> paginateMboSet(MboSetRemote mboSetRemote, Pagination pagination)
			throws BaseMaximoException {

		// A null set gives null without touching pagination.
		if (mboSetRemote == null) {
			return null;
		}

		// A default Pagination replaces null, so the total set below goes to this local object and
		// the caller never sees it.
		if (pagination == null) {
			pagination = new Pagination();
		}

		List<MboRemote> list = null;

		try {

			// Sorting applies only for a non-empty sortBy; reset after setOrderBy re-runs the
			// query so moveTo below walks the new order.
			if ((pagination.getSortBy() != null) && (pagination.getSortBy().length() > 0)) {
				String orderBy = buildOrderBy(pagination.getSortBy(), pagination.getSortOrder());
				if (orderBy != null) {
					mboSetRemote.setOrderBy(orderBy);
					mboSetRemote.reset();
				} else {
					// An order rejected by buildOrderBy is skipped and the set keeps its existing
					// order.
					log.debug("paginateMboSet - ignoring unsupported sort:" + pagination.getSortBy()); //$NON-NLS-1$
				}
			}
			// move to the position
			MboRemote mboRemote = mboSetRemote.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			// moveTo takes a zero-based offset: page 3 with page size 20 starts at offset 40, and
			// at most rows 40 to 59 are collected.
			int i = 0;
			// A page size of zero or less collects nothing; the list is created only on the first
			// row, so an empty page returns null rather than an empty list.
			while ((mboRemote != null) && (pagination.getPageSize() > 0)) {
				if (list == null) {
					list = new ArrayList<MboRemote>();
				}
				list.add(mboRemote);
				i++;
				// Stops as soon as i reaches the page size, so moveNext is never called past the
				// last wanted row; with size 20 the 20th row ends the loop.
				if (i > (pagination.getPageSize() - 1)) {
					break;
				}
				mboRemote = mboSetRemote.moveNext();
			}
			// The total is written only when the page held rows; an empty page leaves the total
			// unchanged and skips count().
			if (i > 0) {
				pagination.setTotal(mboSetRemote.count());
			}

		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return list;

	}

	@Override
	public List<MboRemote> quickSearch(String mboName, String searchFlds, String search, Pagination pagination)
			throws BaseMaximoException {
		List<MboRemote> list = null;

		// A default Pagination is created here as well, so the delegate always receives a non-null
		// one.
		if (pagination == null) {
			pagination = new Pagination();
		}

		try {
			list = quickSearch(this.user.getSession().getMboSet(mboName), searchFlds, search, pagination);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);

		}
		return list;

	}

	@Override
	public List<MboRemote> quickSearch(MboSetRemote mboSet, String searchFlds, String search, Pagination pagination)
			throws BaseMaximoException {

		List<MboRemote> list = null;

		if (pagination == null) {
			pagination = new Pagination();
		}

		try {
			log.debug("quickSearch - mboSet:" + mboSet.getName() + "searchFlds:" + searchFlds + "search:" + search); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
			// A null field list becomes empty; splitting "" yields one empty field name, while
			// "DESCRIPTION,STATUS" yields two.
			if (searchFlds == null) {
				searchFlds = "";
			}
			String[] searchFldsArray = searchFlds.split(","); //$NON-NLS-1$
			log.debug("quickSearch - SQL Where:" + mboSet.getUserAndQbeWhere()); //$NON-NLS-1$
			// The same search value is set as QBE on every listed field, then the operator is
			// switched to OR so a record matching any one field qualifies; reset re-runs the query
			// with that condition.
			mboSet.setQbe(searchFldsArray, search);
			mboSet.setQbeOperatorOr();
			log.debug("quickSearch - SQL Where After Qbe Operator Or:" + mboSet.getUserAndQbeWhere()); //$NON-NLS-1$
			mboSet.reset();

			// move to the position
			MboRemote mboRemote = mboSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			// Paging follows the same offset, break and total rules as paginateMboSet, including
			// null for an empty page, but no sortBy is applied here.
			int i = 0;
			while ((mboRemote != null) && (pagination.getPageSize() > 0)) {
				if (list == null) {
					list = new ArrayList<MboRemote>();
				}
				list.add(mboRemote);
				i++;
				if (i > (pagination.getPageSize() - 1)) {
					break;
				}
				mboRemote = mboSet.moveNext();
			}
			if (i > 0) {
				pagination.setTotal(mboSet.count());
			}

		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return list;

	}

	/**
	 * Returns the saved query's where clause and its order by part.
	 */
	@Override
	public String[] getQueryByQueryIdWithOrderBy(long queryId) throws BaseMaximoException {

		String clause = ""; //$NON-NLS-1$
		String[] parsedQuery = null;

		try {
			// Reads the saved query row from the QUERY set; the id is a long, so the where text
			// built from it holds only a number.
			MboSetRemote querySetRemote = this.user.getSession().getMboSet("QUERY");
			String sql = " queryid = " + queryId;
			querySetRemote.setWhere(sql);
			log.debug("getQueryByQueryId - SQL Where:" + sql); //$NON-NLS-1$
			querySetRemote.reset();
			MboRemote queryRemote = querySetRemote.moveFirst();
			if (queryRemote != null) {
				clause = queryRemote.getString("CLAUSE"); //$NON-NLS-1$
				log.debug("getQueryByQueryId - SQL Clause:" + clause); //$NON-NLS-1$
				// Element 0 of the parse result is used as the where part; a null parse result
				// falls back to the whole clause with an empty second element.
				parsedQuery = EMMTool.parseWhereClause(clause);
				if (parsedQuery != null) {
					clause = parsedQuery[0];
				}else {
					parsedQuery =  new String[] {clause, ""};
				}
				// Dynamic variables are substituted only in the where part; the second element is
				// returned as parsed.
				clause = replaceDynamicVarInQuery(clause);
				parsedQuery[0] = clause;
				log.debug("getQueryByQueryId - SQL Clause:" + clause); //$NON-NLS-1$
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		// Stays null when no QUERY row has the id, whereas getQueryByQueryId returns an empty
		// string in that case.
		return parsedQuery;
	}
	
	@Override
	public String getQueryByQueryId(long queryId) throws BaseMaximoException {

		String clause = ""; //$NON-NLS-1$

		try {
			MboSetRemote querySetRemote = this.user.getSession().getMboSet("QUERY");
			String sql = " queryid = " + queryId;
			querySetRemote.setWhere(sql);
			log.debug("getQueryByQueryId - SQL Where:" + sql); //$NON-NLS-1$
			querySetRemote.reset();
			MboRemote queryRemote = querySetRemote.moveFirst();
			if (queryRemote != null) {
				clause = queryRemote.getString("CLAUSE"); //$NON-NLS-1$
				log.debug("getQueryByQueryId - SQL Clause:" + clause); //$NON-NLS-1$
				// Same lookup and substitution as getQueryByQueryIdWithOrderBy, but only element 0
				// of the parse is kept; when parsing yields null the full clause is used.
				String[] parsedQuery = EMMTool.parseWhereClause(clause);
				if (parsedQuery != null) {
					clause = parsedQuery[0];
				}
				clause = replaceDynamicVarInQuery(clause);
				log.debug("getQueryByQueryId - SQL Clause:" + clause); //$NON-NLS-1$
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		return clause;
	}

	@Override
	public String getTbNameByQueryId(long queryId) throws BaseMaximoException {

		try {
			MboSetRemote querySetRemote = this.user.getSession().getMboSet("QUERY");
			// Filters with QBE on QUERYID, where the two clause lookups above use setWhere.
			querySetRemote.setQbe("QUERYID", Long.toString(queryId));
			log.debug("getTbNameByQueryId - SQL Where:" + querySetRemote.getUserAndQbeWhere()); //$NON-NLS-1$
			querySetRemote.reset();
			MboRemote queryRemote = querySetRemote.moveFirst();
			if (queryRemote == null) {
				return null;
			}
			// The table name comes from the first row of the query's MAXAPPS set; null is returned
			// when either the query row or that first row is missing.
			MboSetRemote appsSetRemote = queryRemote.getMboSet("MAXAPPS");
			MboRemote appRemote = appsSetRemote.getMbo(0);
			if (appRemote == null) {
				return null;
			}
			return appRemote.getString("MAINTBNAME");

		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}
	
	@Override
	public String findDefaultPathByDocType(String docType) throws BaseMaximoException{
		String dir ="";
		try {
			MboSetRemote mboSet = this.user.getSession().getMboSet("DOCTYPES");
			// Exact-match QBE on DOCTYPE; the first matching row's DEFAULTFILEPATH is returned, or
			// an empty string when nothing matches.
			mboSet.setQbe("DOCTYPE", docType);
			mboSet.setQbeExactMatch(true);
			MboRemote mbo = mboSet.moveFirst();
			if(mbo != null){
				dir = mbo.getString("DEFAULTFILEPATH");
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		return dir;
	}
	
	@Override
	public String findDefaultPathByDocType(String docType, User user) throws BaseMaximoException{
		String dir ="";
		try {
			// Same lookup as the one-argument overload, but through the passed user's session,
			// which also resolves the MXException message below.
			MboSetRemote mboSet = user.getSession().getMboSet("DOCTYPES");
			mboSet.setQbe("DOCTYPE", docType);
			mboSet.setQbeExactMatch(true);
			MboRemote mbo = mboSet.moveFirst();
			if(mbo != null){
				dir = mbo.getString("DEFAULTFILEPATH");
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage()); //$NON-NLS-1$
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + msg); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage()); //$NON-NLS-1$
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		return dir;
	}

	/**
	 * Returns the ORDER BY text, or null to reject the sort: sortBy is trimmed and must match
	 * SORT_FIELD, and sortOrder must be blank, asc or desc in any case. For example " wonum " with
	 * "DESC" gives "wonum DESC", "wonum" with null gives "wonum", and "wonum,status", or "wonum"
	 * with "down", gives null.
	 */
	private static String buildOrderBy(String sortBy, String sortOrder) {
		String field = sortBy.trim();
		if (!SORT_FIELD.matcher(field).matches()) {
			return null;
		}
		String order = (sortOrder == null) ? "" : sortOrder.trim();
		if (order.length() == 0) {
			return field;
		}
		if (order.equalsIgnoreCase("asc") || order.equalsIgnoreCase("desc")) {
			return field + " " + order;
		}
		return null;
	}

	/**
	 * Substitutes placeholders case-insensitively: :USER becomes the quoted user id, :&PERSONID&
	 * the quoted person id, :&USERNAME& the quoted upper-cased username, and :&NO&/:NO and
	 * :&YES&/:YES become 0 and 1. With user id ABC, "owner = :user and active = :YES" becomes
	 * "owner = 'ABC' and active = 1".
	 */
	protected String replaceDynamicVarInQuery(String clause) {

		// The patterns have no word boundary, so each also rewrites a matching prefix of a longer
		// token, for example the :NO in :NOTE.
		clause = clause.replaceAll("(?i):USER", "'" + this.user.getUserId() + "'");
		clause = clause.replaceAll("(?i):&PERSONID&", "'" + this.user.getPersonId() + "'");
		clause = clause.replaceAll("(?i):&USERNAME&", "'" + this.user.getUsername().toUpperCase() + "'");
		clause = clause.replaceAll("(?i):&NO&", "0");
		clause = clause.replaceAll("(?i):&YES&", "1");
		clause = clause.replaceAll("(?i):NO", "0");
		clause = clause.replaceAll("(?i):YES", "1");

		return clause;
	}

}
