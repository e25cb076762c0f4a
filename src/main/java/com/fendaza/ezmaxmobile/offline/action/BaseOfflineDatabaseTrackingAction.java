package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.offline.EMMOfflineConstants;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the status list below is never shared
 * between instances.
 */
@Component
@Scope("prototype")
@Namespace("/dbtrack")
@ResultPath("/")
public class BaseOfflineDatabaseTrackingAction extends BaseAction {


	private static final long serialVersionUID = 1L;

	@Autowired
	private OfflineDatabaseService offlineDatabaseService;

	private List<String> offlineDatabaseStatusList = new ArrayList<String>();

	/**
	 * Fills the offline database status choices in the fixed order COMP, ERROR, PROCESS; the
	 * setter replaces the whole list rather than adding to it.
	 */
	public BaseOfflineDatabaseTrackingAction() {
		offlineDatabaseStatusList.add(EMMOfflineConstants.COMP);
		offlineDatabaseStatusList.add(EMMOfflineConstants.ERROR);
		offlineDatabaseStatusList.add(EMMOfflineConstants.PROCESS);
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
}
