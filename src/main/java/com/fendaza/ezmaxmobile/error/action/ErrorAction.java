/*
 * Struts binds the request parameter msg through setMsg, and execute returns SUCCESS to render
 * error.jsp, which reads the text back through getMsg; nothing is checked or stored.
 */
package com.fendaza.ezmaxmobile.error.action;

import com.opensymphony.xwork2.ActionSupport;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Shows the error message that IdentityFilter passes as msg.
 */
@Component
@Scope("prototype")
@Namespace("/error")
@ResultPath("/")
public class ErrorAction extends ActionSupport {

	private static final long serialVersionUID = 1L;

	private String msg;

	/**
	 * With the result path set to the root, error.jsp is looked up in the folder of the /error
	 * namespace rather than the default content folder.
	 */
	@Action(value = "error", results = { @Result(name = "success", location = "error.jsp") })
	public String execute() {
		return SUCCESS;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
