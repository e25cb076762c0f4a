/*
 * Reads Maximo record sets on behalf of the injected user and turns them into lists for lookups
 * and general-ledger account entry. The lookup and plain listing methods page over a set the
 * caller passes in, optionally narrowing it with an OR search across several fields. The GL
 * methods open their own GLCONFIGURE and GLCOMPONENTS sets, scoped to the user's organization.
 * GLCONFIGURE rows, ordered by GLORDER, give each account segment's length and delimiter.
 * preGLFilterSQL combines that template with the account typed so far to limit one segment's
 * choices to combinations in the chart of accounts. Failures inside the queries are logged and
 * rethrown as BaseMaximoException.
 */
package com.fendaza.ezmaxmobile.domain.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.model.TotalCount;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.domain.model.LookUp;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Prototype scope gives each injection point its own instance, bound to the User passed to the
 * constructor.
 */
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class DomainServiceImpl implements DomainService {

	private static Log log = LogFactory.getLog(DomainServiceImpl.class);

	/**
	 * Supplies the session that opens sets and translates MXException messages. It also supplies
	 * the organization id that scopes every GL query.
	 */
	private User user;

	@Autowired
	public DomainServiceImpl(User user) {
		this.user = user;
	}

	@Override
	public List<MboRemote> listDomainValuesByMbo(String sql, MboSetRemote mboSet) throws BaseMaximoException {
		
		// Uses the page number and size of a newly built Pagination. The result is null when that
		// page holds no rows.
		return this.listDomainValuesByMbo(sql, mboSet, "", "", new Pagination());
	}

	@Override
	public List<LookUp> listDomainValuesByMbo(String fieldName, String search, String lookupSourceField, String dispFlds, String searchFlds, MboSetRemote mboSet) throws BaseMaximoException {
		
		return this.listDomainValuesByMbo(fieldName, search, lookupSourceField, dispFlds, searchFlds, mboSet, "", "", new Pagination());
	}

	@Override
	public List<MboRemote> listDomainValuesByMbo(String sql, MboSetRemote mboSet, String orderby, String where, Pagination pagination) throws BaseMaximoException {
		// Stays null until a row is found. So an empty page, or a page size of zero or less,
		// returns null rather than an empty list.
		List<MboRemote> domainValues = null;
		try {
			MboSetRemote domainSet = mboSet;
			// Converts a one-based page number into a zero-based start row: page 3 with size 20
			// starts at row 40 and collects rows 40 to 59.
			MboRemote domain = domainSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (domain != null && pagination.getPageSize() > 0) {
				if (domainValues == null) {
					domainValues = new ArrayList<MboRemote>();
				}
				domainValues.add(domain);

				i++;
				// Breaks as soon as i equals the page size, before moveNext, so the cursor never
				// moves past the page's last row.
				if (i > pagination.getPageSize() - 1) {
					break;
				}

				domain = domainSet.moveNext();
			}
			// The total is refreshed only when the page held rows; otherwise the Pagination keeps
			// its earlier total.
			if (i > 0) {
				pagination.setTotal(domainSet.count());
			}
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			// MXException messages are translated through the user's session and logged at debug
			// level, while the other cases log at error level.
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return domainValues;
	}
	
	@Override
	public List<LookUp> listDomainValuesByMbo(String fieldName, String search, String lookupSourceField, String dispFlds, String searchFlds, MboSetRemote mboSet, String orderby, String where, Pagination pagination) throws BaseMaximoException {
		// Unlike the MboRemote variant, this returns an empty list, not null, when the set is null
		// or the page is empty.
		List<LookUp> domainValues = new ArrayList<LookUp>();
		
		try {
			MboSetRemote domainSet = mboSet;
			
			if (domainSet == null) {
				return domainValues;
			}
			
			if(search != null && search.length()>0) {
				// Moves the set's complete where clause, including any earlier QBE, into its where
				// clause before resetQbe clears the QBE. The search therefore narrows the existing
				// filter rather than replacing it. These changes are made on the caller's own set.
				domainSet.setWhere(domainSet.getCompleteWhere()); 
				domainSet.resetQbe();
				
				// searchFlds must be non-null whenever search is non-empty. Each comma-separated
				// field gets the same search text. setQbeOperatorOr lets a row match on any one
				// field, and reset requeries with the new filter.
				String [] searchFldsArray = searchFlds.split(",");
				domainSet.setQbe(searchFldsArray, search);
				domainSet.setQbeOperatorOr();
				domainSet.reset();
			}
			
			MboRemote domain = domainSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			while (domain != null && pagination.getPageSize() > 0) {
				
				LookUp lookup = new LookUp();
				
				// lookupSourceField names the attribute whose value is returned to the caller as
				// the chosen lookup value.
				lookup.setLookupSourceFieldValue(domain.getString(lookupSourceField));
				List<String> dispValues = new ArrayList<String>();
				
				// The first display field adds its bare value, and each later field is prefixed
				// with its attribute title and ": ". Blank entries are skipped, so
				// "VALUE,,DESCRIPTION" yields the VALUE string, then the DESCRIPTION title, a
				// colon and its value. The test is on the index, so a blank first entry gives
				// every remaining field a title.
				String [] dispFldsArray = dispFlds.split(",");
				int dleng = dispFldsArray.length;
				for(int j=0; j<dleng; j++) {
					if(dispFldsArray[j] != null && !dispFldsArray[j].equalsIgnoreCase("")) {
						if(j == 0) {
							dispValues.add(domain.getString(dispFldsArray[j]));
						}
						else {
							dispValues.add(domain.getMboValueInfoStatic(dispFldsArray[j]).getTitle()
									+ ": " + domain.getString(dispFldsArray[j]));
						}
					}
				}
				
				lookup.setUniqueId(domain.getUniqueIDValue());
				lookup.setDisplayValues(dispValues);
				
				domainValues.add(lookup);
				i++;
				if (i > pagination.getPageSize() - 1) {
					break;
				}
				domain = domainSet.moveNext();
			}
			if (i > 0) {
				pagination.setTotal(domainSet.count());
			}
			// Runs only after the page and its count have been read without an exception.
			domainSet.reset();
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return domainValues;
	}
	
	@Override
	public String getGLAccountTemplate() throws BaseMaximoException {
		
		// Stays empty when the organization has no GLCONFIGURE rows.
		String glaccount = "";
		
		try {
			MboSetRemote glConfigSet = user.getSession().getMboSet("GLCONFIGURE");
			
			// An exact-match QBE on ORGID keeps only the user's organization, and ordering by
			// GLORDER puts the segments in account order.
			glConfigSet.setQbe("ORGID", user.getOrgId());
			glConfigSet.setQbeExactMatch(true);
			glConfigSet.setOrderBy("GLORDER");
			
			// compCt tells which row is last, so no delimiter follows the final segment. Lengths
			// 4, 3 and 2 with delimiter "-" give "????-???-??".
			int compCt = glConfigSet.count();
			MboRemote glConfig = glConfigSet.moveFirst();
			int j = 1;
			
			while (glConfig != null)
			{
				int compLeng = glConfig.getInt("GLLENGTH");
				
				for(int i=0; i<compLeng; i++)
					glaccount += "?";
				
				if(j < compCt)
					glaccount += glConfig.getString("DELIMITER");
					
				glConfig = glConfigSet.moveNext();
				j++;
			}
			// This set is private to the method, so it is closed once the template is built.
			glConfigSet.close();
		
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return glaccount;
	}
	
	@Override
	public List<MboRemote> getGLAccountConfigures() throws BaseMaximoException {
		
		// Holds every GLCONFIGURE row of the organization in GLORDER order, or nothing when there
		// are none.
		List<MboRemote> glConfigures = new ArrayList<MboRemote>();
		
		try {
			MboSetRemote glConfigSet = user.getSession().getMboSet("GLCONFIGURE");
			
			glConfigSet.setQbe("ORGID", user.getOrgId());
			glConfigSet.setQbeExactMatch(true);
			glConfigSet.setOrderBy("GLORDER");
				
			MboRemote glConfig = glConfigSet.moveFirst();
			
			while (glConfig != null)
			{	
				glConfigures.add(glConfig);
				
				glConfig = glConfigSet.moveNext();
			}
		
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return glConfigures;
	}
	
	public String getGLAccountDelimiter() throws BaseMaximoException {
		
		// Only the first row by GLORDER supplies the delimiter. The result stays empty when the
		// organization has no rows.
		String glDelimiter = "";
		
		try {
			MboSetRemote glConfigSet = user.getSession().getMboSet("GLCONFIGURE");
			
			glConfigSet.setQbe("ORGID", user.getOrgId());
			glConfigSet.setQbeExactMatch(true);
			glConfigSet.setOrderBy("GLORDER");
				
			MboRemote glConfig = glConfigSet.moveFirst();
			    
				if(glConfig != null) {
					glDelimiter = glConfig.getString("DELIMITER");
				}
				glConfigSet.close();

		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return glDelimiter;
	}
	
	/**
	 * Returns every GLCONFIGURE row for the organization in GLORDER order.
	 */
	public List<MboRemote> getGLComponents(int glOrder) throws BaseMaximoException {
		
		List<MboRemote> glComponents = new ArrayList<MboRemote>();
		
		try {
			MboSetRemote glConfigSet = user.getSession().getMboSet("GLCONFIGURE");
			
			glConfigSet.setQbe("ORGID", user.getOrgId());
			glConfigSet.setQbeExactMatch(true);
			glConfigSet.setOrderBy("GLORDER");
				
			MboRemote glConfig = glConfigSet.moveFirst();
			    
			while (glConfig != null)
			{
				
				glComponents.add(glConfig);
				
				glConfig = glConfigSet.moveNext();
		
			}
			
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return glComponents;
	}
	
	/**
	 * Pages through the active GLCOMPONENTS rows of segment glOrder for the organization, paging
	 * the same way as listDomainValuesByMbo. It returns null for an empty page.
	 */
	public List<MboRemote> listGLComponents(int glOrder, Pagination pagination) throws BaseMaximoException {
		List<MboRemote> glComponents = null;
		try {
			MboSetRemote glCompSet = user.getSession().getMboSet("GLCOMPONENTS");
			
			// setQbe takes text, so the segment number is passed as a string and matched exactly
			// through setQbeExactMatch.
			glCompSet.setQbe("GLORDER", Integer.toString(glOrder));
			glCompSet.setQbe("ACTIVE", "1");
			glCompSet.setQbe("ORGID", user.getOrgId());
			glCompSet.setQbeExactMatch(true);
			
			MboRemote glComp = glCompSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			
			int i = 0;
			while (glComp != null && pagination.getPageSize() > 0) {
				if (glComponents == null) {
					glComponents = new ArrayList<MboRemote>();
				}
				glComponents.add(glComp);

				i++;
				if (i > pagination.getPageSize() - 1) {
					break;
				}

				glComp = glCompSet.moveNext();
			}
			if (i > 0) {
				pagination.setTotal(glCompSet.count());
			}

		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		return glComponents;
	}
	
	/**
	 * The caller gives an absolute start row and size rather than a Pagination. The total goes
	 * into totalCount before paging, so it is set even when the page is empty.
	 */
	public List<MboRemote> searchGLComponent(String searchGLString, int glOrder, int startRow, int pageSize, TotalCount totalCount) throws BaseMaximoException {
		List<MboRemote> glComponents = new ArrayList<MboRemote>();
		try {
			MboSetRemote glCompSet = user.getSession().getMboSet("GLCOMPONENTS");
			
			// The fixed filters go in the where clause. COMPTEXT and COMPVALUE both receive the
			// search text as QBE joined by OR, so a component matches on either its text or its
			// value.
			glCompSet.setWhere("GLORDER=" + glOrder +  " and ORGID='" + user.getOrgId() + "' and ACTIVE=1");
			glCompSet.setQbe("COMPTEXT", searchGLString);
			glCompSet.setQbe("COMPVALUE", searchGLString);
			glCompSet.setQbeOperatorOr();
			
			totalCount.value = glCompSet.count();
			
			MboRemote glComp = glCompSet.moveTo(startRow);
			while (glComp != null && pageSize > 0) {
				glComponents.add(glComp);
				
				if (pageSize > 0) {
					// Stops once the list reaches pageSize, before the cursor moves any further.
					if (glComponents.size() >= pageSize) {
						break;
					}
				}
				
				glComp = glCompSet.moveNext();
			}

		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		
		return glComponents;
	}
	
	@Override
	public List<MboRemote> listGLComponents(int glOrder, String currentGL, Pagination pagination) throws BaseMaximoException {
		List<MboRemote> glComponents = null;
		try {
			MboSetRemote glCompSet = user.getSession().getMboSet("GLCOMPONENTS");
			
			// A non-empty currentGL limits the choices to component values found in active
			// chart-of-accounts rows. Those rows must agree with the segments already filled in.
			if(currentGL != null && !currentGL.equalsIgnoreCase("")) {
				String sql = " compvalue in ( " + preGLFilterSQL(currentGL, glOrder) + ")";
				
				glCompSet.setWhere(sql);
			}
			
			// These QBE filters apply together with the where clause set above.
			glCompSet.setQbe("GLORDER", Integer.toString(glOrder));
			glCompSet.setQbe("ORGID", user.getOrgId());
			glCompSet.setQbe("ACTIVE", "1");
			glCompSet.setQbeExactMatch(true);
			
			// Same paging as listDomainValuesByMbo: a one-based page becomes a zero-based start
			// row, and the result is null when nothing is found.
			MboRemote glComp = glCompSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			
			int i = 0;
			while (glComp != null && pagination.getPageSize() > 0) {
				if (glComponents == null) {
					glComponents = new ArrayList<MboRemote>();
				}
				glComponents.add(glComp);

				i++;
				if (i > pagination.getPageSize() - 1) {
					break;
				}

				glComp = glCompSet.moveNext();
			}
			if (i > 0) {
				pagination.setTotal(glCompSet.count());
			}

		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
		return glComponents;
	}
	
	@Override
	public List<MboRemote> searchGLComponent(String searchGLString, int glOrder,  String currentGL, Pagination pagination) throws BaseMaximoException {
		List<MboRemote> glComponents = null;
		try {
			MboSetRemote glCompSet = user.getSession().getMboSet("GLCOMPONENTS");
			// The organization, active flag and GLORDER go into the where clause so they combine
			// with the optional chart-of-accounts subquery. That leaves QBE free for the OR search
			// on text and value.
			String sql = "GLORDER=" + glOrder + " and ORGID='" + user.getOrgId() + "' and ACTIVE=1";
			if(currentGL != null && !currentGL.equalsIgnoreCase(""))
				sql = sql + " and compvalue in ( " + preGLFilterSQL(currentGL, glOrder) + ")";
			glCompSet.setWhere(sql);
			glCompSet.setQbe("COMPTEXT", searchGLString);
			glCompSet.setQbe("COMPVALUE", searchGLString);
			glCompSet.setQbeOperatorOr();
				
			MboRemote glComp = glCompSet.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			
			int i = 0;
			while (glComp != null && pagination.getPageSize() > 0) {
				if (glComponents == null) {
					glComponents = new ArrayList<MboRemote>();
				}
				glComponents.add(glComp);

				i++;
				if (i > pagination.getPageSize() - 1) {
					break;
				}

				glComp = glCompSet.moveNext();
			}
			if (i > 0) {
				pagination.setTotal(glCompSet.count());
			}
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new BaseMaximoException(msg, e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BaseMaximoException(e.getMessage(), e);
		}

		return glComponents;
	}
	
	/*
	 * Builds a subquery on the chart of accounts selecting the values of the
	 * component at glOrder, restricted by the other components already set in currentGL.
	 */
	private String preGLFilterSQL(String currentGL, int glOrder) throws BaseMaximoException {
		
		// split takes a regular expression, so Pattern.quote makes a delimiter such as "." match
		// only itself and not any character.
		String delimiter = getGLAccountDelimiter();
		if(delimiter != null) {
			delimiter = Pattern.quote(delimiter);
		}
		// In the template, each unfilled segment is a run of "?", one per character of its length.
		String glAccountTemplate = getGLAccountTemplate();
		String sql = "";
		
			// glOrder is a zero-based segment index, but the chart-of-accounts columns count from
			// 1 with two digits. So glOrder 0 selects glcomp01 and glOrder 9 selects glcomp10.
			if(glOrder+1 >= 10) {
				sql = "select glcomp" + (glOrder+1) + " from chartofaccounts where active=1 and orgid='" + user.getOrgId() + "'";
			} else {
				sql = "select glcomp0" + (glOrder+1) + " from chartofaccounts where active=1 and orgid='" + user.getOrgId() + "'";
			}
		
		// Segments pair with template segments by position, and the loop stops at the shorter of
		// the two arrays.
		String [] glComponentsArray = currentGL.split(delimiter);
		String [] glAccountTemplateArray = glAccountTemplate.split(delimiter);
		int gleng = glComponentsArray.length;
		for(int i=0; i<gleng && i<glAccountTemplateArray.length; i++) {
			
				// The segment being chosen adds no condition of its own.
				if(glOrder == i) {
					continue;
				}

			String glcomp = glComponentsArray[i];
			// A segment equal to its template placeholder is still blank and is skipped. With
			// template "????-???", currentGL "1000-???" and glOrder 1, only segment 0 counts, and
			// the query gains " and glcomp01='1000' ".
			if(glcomp != null && !glcomp.equalsIgnoreCase(glAccountTemplateArray[i])) {
				// Single quotes are doubled so that a quote inside a segment value stays inside
				// the SQL string literal.
				String escapedComp = glcomp.replace("'", "''");
				if(i+1 >= 10) {
					sql = sql + " and glcomp" + (i+1) + "='" + escapedComp + "' ";
				} else {
					sql = sql + " and glcomp0" + (i+1) + "='" + escapedComp + "' ";
				}
			}
		}
		
		return sql;
	}
}
