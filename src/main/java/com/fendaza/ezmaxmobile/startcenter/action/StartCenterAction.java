/*
 * Serves the start center. main shows the page, profile makes the signed-in user's MAXUSER row the
 * current record for the profile page, and /main redirects to main.action. profile turns any
 * failure into a message and a redirect back to main.
 */
package com.fendaza.ezmaxmobile.startcenter.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboSetRemote;

/**
 * The home page of the signed-in user.
 */
@Component
@Scope("prototype")
@Namespace("/startcenter")
public class StartCenterAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	@Action(value = "main", results = { @Result(name = "success", location = "main.jsp") })
	public String execute() {
		return SUCCESS;
	}

	/**
	 * The user's own record (MAXUSER) as the current record: default insert site, password and photo.
	 */
	@Action(value = "profile", results = { @Result(name = "success", location = "profile.jsp"),
			@Result(name = "error", location = "main.action", type = "redirect") })
	public String profile() {
		try {
			MboSetRemote maxUserMboSet = user.getSession().getMboSet("MAXUSER");
			// With exact matching on, the QBE selects only the row whose USERID equals the user's
			// id, not rows that merely contain it, so row 0 is that user's own record.
			maxUserMboSet.setQbe("USERID", user.getUserId());
			maxUserMboSet.setQbeExactMatch(true);
			mbo = maxUserMboSet.getMbo(0);
			setMboSession("MAXUSER", mbo);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * The leading slash makes this an absolute action name outside the /startcenter namespace, so
	 * a bare /main request is redirected to the start center page.
	 */
	@Action(value = "/main", results = { @Result(name = "success", location = "/startcenter/main.action", type = "redirect") })
	public String home() {
		return SUCCESS;
	}
}
