/*
 * Reads the notifications of the signed-in user through PushUtil and parses the returned text into
 * a JSONArray for main.jsp. markRead tells PushUtil the id is read and redirects back to
 * main.action so the list is read again.
 */
package com.fendaza.ezmaxmobile.notification.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.common.util.PushUtil;

import net.sf.json.JSONArray;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The user's push notifications (the page a notification opens) with mark-read.
 */
@Component
@Scope("prototype")
@Namespace("/notification")
public class NotificationAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private JSONArray notifications;

	@Action(value = "main", results = { @Result(name = SUCCESS, location = "main.jsp") })
	public String execute() {
		// the push server answers null when it cannot be reached
		String list = new PushUtil().getNotifications(user);
		if (list == null) {
			setMessage(new EZMessage("The notifications cannot be read.", "a"));
		} else {
			notifications = JSONArray.fromObject(list);
		}
		// Returns SUCCESS either way, so on failure main.jsp shows the error message in place of
		// the list and notifications stays null.
		return SUCCESS;
	}

	@Action(value = "markread", results = { @Result(name = SUCCESS, location = "main.action", type = "redirect") })
	public String markRead() {
		// user and id are inherited fields; no result of the call is checked.
		new PushUtil().markRead(user, id);
		return SUCCESS;
	}

	public JSONArray getNotifications() {
		return notifications;
	}
}
