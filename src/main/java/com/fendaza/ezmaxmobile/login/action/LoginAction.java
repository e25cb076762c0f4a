/*
 * Handles sign-in and sign-out: Struts hands in the request through setServletRequest and binds
 * username and password. login asks LoginService for a User and stores it in the session under
 * SESSION_USER, and logout ends that user's server session before discarding the HTTP session.
 * Failures come back as LoginException and are shown on login.jsp through errorMsg.
 */
package com.fendaza.ezmaxmobile.login.action;

import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.login.service.LoginService;
import com.fendaza.ezmaxmobile.user.model.User;
import com.opensymphony.xwork2.ActionSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The sign-in form, sign-in and sign-out. IdentityFilter redirects here when the session has no user.
 */
@Component
@Scope("prototype")
@Namespace("/login")
@ResultPath("/")
public class LoginAction extends ActionSupport implements ServletRequestAware {

	private static final long serialVersionUID = 1L;

	private HttpServletRequest request;
	@Autowired
	private LoginService loginService;

	private String username;
	private String password;
	private String errorMsg;

	@Action(value = "toLogin", results = { @Result(name = "success", location = "login.jsp") })
	public String toLogin() {
		return SUCCESS;
	}

	/**
	 * Signs in through LoginService: the session is built by the server, then the licence is checked.
	 * The page asked for before the sign-in (DEFAULT_PAGE) is opened by IdentityFilter afterwards.
	 */
	@Action(value = "login", results = { @Result(name = "success", location = "/startcenter/main.action", type = "redirect"),
			@Result(name = "input", location = "login.jsp") })
	public String login() {
		// A null or blank user name returns to the form before LoginService is called.
		if (username == null || username.trim().length() == 0) {
			errorMsg = "Please enter a user name.";
			return INPUT;
		}
		try {
			// The user name is trimmed, but the password is passed exactly as typed, including
			// null when the field is absent.
			User loginUser = loginService.login(username.trim(), password);
			request.getSession().setAttribute("SESSION_USER", loginUser);
			return SUCCESS;
		} catch (LoginException e) {
			errorMsg = e.getMessage();
			return INPUT;
		}
	}

	@Action(value = "logout", results = { @Result(name = "success", location = "toLogin.action", type = "redirect") })
	public String logout() {
		HttpSession session = request.getSession();
		try {
			// The attribute is null when no one signed in in this session, and it is passed to
			// logout as is.
			loginService.logout((User) session.getAttribute("SESSION_USER"));
		} catch (LoginException e) {
			errorMsg = e.getMessage();
		}
		// Runs whether or not logout threw, so the HTTP session is always dropped.
		session.invalidate();
		return SUCCESS;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
