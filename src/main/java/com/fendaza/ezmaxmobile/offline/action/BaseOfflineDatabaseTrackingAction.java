/*
 * Struts actions under the /dbtrack namespace that list, search, show and delete offline database
 * requests through the injected OfflineDatabaseService. The Spring bean is prototype scoped, so
 * each request gets a fresh instance, and databaseRequest and databaseRequests hold only that
 * call's input and result for the JSP pages. Failures become an error message instead of being
 * thrown. The view error path and delete both answer by redirecting back to the list.
 */
package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.offline.EMMOfflineConstants;
import com.fendaza.ezmaxmobile.offline.model.DatabaseRequest;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Namespace("/dbtrack")
@ResultPath("/")
public class BaseOfflineDatabaseTrackingAction extends BaseAction {


	private static final long serialVersionUID = 1L;

	@Autowired
	private OfflineDatabaseService offlineDatabaseService;

	/**
	 * Status choices COMP, ERROR and PROCESS, filled in the constructor and exposed by the getter,
	 * so every new instance starts with the same three entries.
	 */
	private List<String> offlineDatabaseStatusList = new ArrayList<String>();

	/**
	 * Bound from request parameters for search and delete, and replaced by the loaded request in
	 * view.
	 */
	private DatabaseRequest databaseRequest;
	private List<DatabaseRequest> databaseRequests;

	public BaseOfflineDatabaseTrackingAction() {
		offlineDatabaseStatusList.add(EMMOfflineConstants.COMP);
		offlineDatabaseStatusList.add(EMMOfflineConstants.ERROR);
		offlineDatabaseStatusList.add(EMMOfflineConstants.PROCESS);
	}

	/**
	 * Lists the user's database requests, matching the quick search on type or status.
	 */
	@Action(value = "list", results = { @Result(name = SUCCESS, location = "list.jsp"),
			@Result(name = ERROR, location = "list.jsp") })
	public String list() {
		try {
			// user, search and pagination are inherited from BaseAction; on any exception the same
			// list page is shown with the message and with databaseRequests left null.
			databaseRequests = offlineDatabaseService.listByUser(user, search, pagination);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Lists the database requests matching the type, user and status of the criteria.
	 */
	@Action(value = "search", results = { @Result(name = SUCCESS, location = "list.jsp"),
			@Result(name = ERROR, location = "list.jsp") })
	public String searchRequests() {
		try {
			// The bound databaseRequest acts as the search criteria, and the failure handling
			// matches list.
			databaseRequests = offlineDatabaseService.search(user, databaseRequest, pagination);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	@Action(value = "view", results = { @Result(name = SUCCESS, location = "view.jsp"),
			@Result(name = ERROR, location = "list.action?ts=0", type = "redirect") })
	public String view() {
		// A loaded request whose database id is 0 counts as not found, so the user is redirected
		// to the list with a message instead of seeing an empty view.
		databaseRequest = offlineDatabaseService.getRequestById(id);
		if (databaseRequest.getDatabaseid() == 0) {
			setMessage(new EZMessage("No Record Found", "a"));
			return ERROR;
		}
		return SUCCESS;
	}

	@Action(value = "delete", results = { @Result(name = SUCCESS, location = "list.action?ts=0", type = "redirect") })
	public String deleteRequest() {
		try {
			// The redirect to the list happens whether or not the delete succeeds; a failure only
			// sets the message.
			offlineDatabaseService.delete(databaseRequest);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		return SUCCESS;
	}

	/*
	 * Getters and setters
	 * ----------------
	 */

	public OfflineDatabaseService getOfflineDatabaseService() {
		return offlineDatabaseService;
	}

	public void setOfflineDatabaseService(OfflineDatabaseService offlineDatabaseService) {
		this.offlineDatabaseService = offlineDatabaseService;
	}

	public List<String> getOfflineDatabaseStatusList() {
		return offlineDatabaseStatusList;
	}

	public void setOfflineDatabaseStatusList(List<String> offlineDatabaseStatusList) {
		this.offlineDatabaseStatusList = offlineDatabaseStatusList;
	}

	public DatabaseRequest getDatabaseRequest() {
		return databaseRequest;
	}

	public void setDatabaseRequest(DatabaseRequest databaseRequest) {
		this.databaseRequest = databaseRequest;
	}

	public List<DatabaseRequest> getDatabaseRequests() {
		return databaseRequests;
	}
}
