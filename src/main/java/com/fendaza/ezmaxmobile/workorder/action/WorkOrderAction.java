package com.fendaza.ezmaxmobile.workorder.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/**
 * The work order application: the list, the record and the advanced search that the record actions
 * of BaseAction come back to.
 */
@Component
@Scope("prototype")
@Namespace("/workorder")
public class WorkOrderAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private static final String MBONAME = "WORKORDER";
	private static final String APPNAME = "WOTRACK";

	private boolean owner;

	/**
	 * Lists work orders a page at a time: the quick search, else the set of the saved query or the
	 * advanced search in the session, else all.
	 */
	@Action(value = "list", results = { @Result(name = SUCCESS, location = "list.jsp"),
			@Result(name = ERROR, location = "list.jsp") })
	public String execute() {
		try {
			setSessionObject("CURRENTAPPNAME", APPNAME);
			if (search != null && search.length() > 0) {
				mboList = simpleService.quickSearch(MBONAME, searchFlds == null ? "WONUM,DESCRIPTION" : searchFlds, search, pagination);
			} else {
				MboSetRemote set = (MboSetRemote) getSessionObject("CURRENTMBOSET");
				if (set == null) {
					set = user.getSession().getMboSet(MBONAME);
					set.setApp(APPNAME);
				}
				mboList = simpleService.paginateMboSet(set, pagination);
			}
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Opens the work order of id, or the one in the session, as the current record.
	 */
	@Action(value = "view", results = { @Result(name = SUCCESS, location = "view.jsp"),
			@Result(name = ERROR, location = "list.action", type = "redirect") })
	public String view() {
		try {
			populateMbo(MBONAME, APPNAME);
			setMboAppName(APPNAME);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Starts a communication log of the work order as the current record; sendcommlog sends it.
	 */
	@Action(value = "commlog", results = { @Result(name = SUCCESS, location = "commlog.jsp"),
			@Result(name = ERROR, location = "view.action", type = "redirect", params = { "id", "${id}" }) })
	public String commLog() {
		try {
			populateMbo(MBONAME, APPNAME);
			mbo = mbo.getMboSet("COMMLOG").add();
			setMboSession("COMMLOG", mbo);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Lists the saved queries of the application that the user may use, or only the user's own
	 * (owner=true); setquery applies one to the list.
	 */
	@Action(value = "queries", results = { @Result(name = SUCCESS, location = "queries.jsp"),
			@Result(name = ERROR, location = "queries.jsp") })
	public String queries() {
		return retrieveQueries(owner, APPNAME);
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	/**
	 * Shows the search form on a record with no row, whose fields setQbeValue fills; a POST lists the
	 * work orders that match.
	 */
	@Action(value = "advancedsearch", results = { @Result(name = INPUT, location = "advancedsearch.jsp"),
			@Result(name = SUCCESS, location = "list.action", type = "redirect"),
			@Result(name = ERROR, location = "advancedsearch.jsp") })
	public String advancedSearch() {
		try {
			MboRemote zombie = (MboRemote) getSessionObject("ADVANCEDSEARCHMBO");
			if (zombie == null) {
				zombie = simpleService.getZombieMbo(MBONAME);
				zombie.getThisMboSet().setApp(APPNAME);
				setSessionObject("ADVANCEDSEARCHMBO", zombie);
			}
			setMboSession(MBONAME, zombie);
			mbo = zombie;
			if ("POST".equalsIgnoreCase(request.getMethod())) {
				zombie.getThisMboSet().reset();
				setSessionObject("CURRENTMBOSET", zombie.getThisMboSet());
				return SUCCESS;
			}
			return INPUT;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}
}
