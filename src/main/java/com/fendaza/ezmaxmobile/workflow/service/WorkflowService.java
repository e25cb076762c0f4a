/*
 * Declares the workflow operations offered on Maximo records: looking up a record's assignments
 * and workflow instances, advancing or starting its workflow, reading the inbox page by page, and
 * auto-starting a process. Every method takes or returns Maximo objects as MboRemote or
 * MboSetRemote and reports failures through BaseMaximoException.
 */
package com.fendaza.ezmaxmobile.workflow.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;

import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

public interface WorkflowService {

	public MboRemote getActiveAssignment(MboRemote mboRemote) throws BaseMaximoException;
	
	public MboRemote getWFInstance(MboRemote mboRemote, boolean active) throws BaseMaximoException;
	
	public String completeAssignment(MboRemote mboRemote, String memo, boolean isAccept) throws BaseMaximoException;
	
	public void initiateWorkflow(String processName, MboRemote target) throws BaseMaximoException;
	
	public List<MboRemote> getInboxAssignments() throws BaseMaximoException;
	
	public List<MboRemote> getInboxAssignments(Pagination pagination) throws BaseMaximoException;
	
	public MboSetRemote getActions(MboRemote mbo) throws BaseMaximoException;
	
	public String getAutoInitProcess(MboRemote mbo) throws BaseMaximoException;
	
	public void executeAutoInit(MboRemote mbo) throws BaseMaximoException;
	
}
