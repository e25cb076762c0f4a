package com.fendaza.ezmaxmobile.startcenter.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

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

	@Action(value = "/main", results = { @Result(name = "success", location = "/startcenter/main.action", type = "redirect") })
	public String home() {
		return SUCCESS;
	}
}
