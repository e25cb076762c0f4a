/*
 * Carries out Maximo workflow operations for the User given to the constructor, whose session
 * supplies the top-level MBO sets and the remote workflow service looked up under the name
 * WORKFLOW. Methods query a record's assignments and instances, complete or start workflows, and
 * page through the inbox. executeAutoInit chains the others: it checks for active instances, then
 * calls getAutoInitProcess, then initiateWorkflow. Most methods return null for a null record, and
 * each turns RemoteException and MXException into BaseMaximoException, the latter with a message
 * resolved against the user's session.
 */
package com.fendaza.ezmaxmobile.workflow.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.service.BaseServiceImpl;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WFAssignmentSetRemote;
import psdi.workflow.WFInstanceSetRemote;
import psdi.workflow.WorkFlowServiceRemote;

/**
 * Prototype scope makes Spring build a fresh instance for each injection, so each instance stays
 * bound to the one User passed to its constructor.
 */
@Scope("prototype")
@Component
public class WorkflowServiceImpl extends BaseServiceImpl implements WorkflowService {

	private static Log log = LogFactory.getLog(WorkflowServiceImpl.class);

	/**
	 * Appears only in the permission-failure log messages of getActiveAssignment.
	 */
	private final static String BUSINESS_OBJECT_NAME = "WFASSIGNMENT";

	/**
	 * Spring injects the current User and the superclass keeps it as the inherited user field used
	 * throughout this class.
	 */
	@Autowired
	public WorkflowServiceImpl(User user) {
		super(user);
	}

	@Override
	public MboRemote getActiveAssignment(MboRemote mboRemote) throws BaseMaximoException {
		if (mboRemote == null) {
			return null;
		}
		
		try {
			// Matches assignments owned by this record (object name plus unique ID) whose status
			// is any value that the WFASGNSTATUS synonym domain maps to ACTIVE, so synonyms of
			// ACTIVE match too.
			String where = "ownertable = '" + mboRemote.getName() + "' and wfassignment.ownerid = " + mboRemote.getUniqueIDValue() + " and assignstatus in (select value from synonymdomain where domainid='WFASGNSTATUS' and maxvalue='ACTIVE')";
			
			// The set is created from the record itself under the relationship name $WFASSIGN with
			// the where clause above.
			MboSetRemote assignmentSet = mboRemote.getMboSet("$WFASSIGN", "WFASSIGNMENT", where);
			// Narrows to assignments whose ASSIGNCODE exactly equals the user's person ID; reset
			// re-runs the query so these QBE filters apply before isEmpty is checked.
			assignmentSet.setQbe("ASSIGNCODE", user.getPersonId());
			assignmentSet.setQbeExactMatch(true);
			assignmentSet.reset();
			
			// When several assignments match, only the first is returned.
			return assignmentSet.isEmpty() ? null : assignmentSet.getMbo(0);
		} catch (NullPointerException e) {
			// A NullPointerException is logged as missing permission to WFASSIGNMENT and yields
			// null instead of an exception; the catch-all for other Exceptions below does the
			// same.
			log.error("User '" + user.getUsername() + "' does not have permissions to " + BUSINESS_OBJECT_NAME + ".  NullPointerException, Stacktrace:", e);
			return null;
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			// The MXException text is resolved through the user's session, logged at debug level
			// and carried as the message of the thrown BaseMaximoException.
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("User '" + user.getUsername() + "' does not have permissions to " + BUSINESS_OBJECT_NAME + ".  Exception, Stacktrace:", e);
			return null;
		}
	}

	@Override
	public MboRemote getWFInstance(MboRemote mboRemote, boolean active) throws BaseMaximoException {
		if (mboRemote == null) {
			return null;
		}
		
		try {
			// Selects WFINSTANCE rows by owner table and owner ID; sorting by STARTTIME DESC makes
			// getMbo(0) the latest-started instance, so of two instances started one after the
			// other, the second is returned.
			MboSetRemote instanceSet = user.getSession().getMboSet("WFINSTANCE");
			instanceSet.setQbe("OWNERTABLE", mboRemote.getName());
			instanceSet.setQbe("OWNERID", Long.toString(mboRemote.getUniqueIDValue()));
			instanceSet.setOrderBy("STARTTIME DESC");
			// With active false no ACTIVE filter is added, so an instance that is no longer active
			// can be returned.
			if (active) {
				instanceSet.setQbe("ACTIVE", "1");
			}
			
			return instanceSet.isEmpty() ? null : instanceSet.getMbo(0);
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			// Unlike getActiveAssignment, every failure here is wrapped and thrown rather than
			// turned into null.
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}

	@Override
	public String completeAssignment(MboRemote mboRemote, String memo, boolean isAccept)
			throws BaseMaximoException {
		if (mboRemote == null) {
			return null;
		}
		
		try {
			String processName = null;
			// The workflow service is looked up from the server by the name WORKFLOW on each call.
			WorkFlowServiceRemote wfServiceRemote = (WorkFlowServiceRemote) user.getSession().getMXServerRemote().lookup("WORKFLOW");
			WFInstanceSetRemote wfInstanceSetRemote = wfServiceRemote.getActiveInstances(mboRemote);
			// Only the first active instance is used; null is returned when there is none, when
			// its PROCESSNAME is empty, or when isActiveProcess reports the process inactive for
			// this object name and user info.
			if (wfInstanceSetRemote.count() > 0) {
				processName = wfInstanceSetRemote.getMbo(0).getString("PROCESSNAME");
				
				if (processName.length() != 0) {
					boolean activeProcess = wfServiceRemote.isActiveProcess(processName, mboRemote.getName(),
							mboRemote.getUserInfo());
		
						if (activeProcess) {
							// Completes the first assignment in the instance's ACTIVEASSIGNMENTS
							// set, passing memo and isAccept through unchanged, then returns the
							// process name.
							WFAssignmentSetRemote wfAssignmentSetRemote = (WFAssignmentSetRemote) wfInstanceSetRemote.getMbo(0)
									.getMboSet("ACTIVEASSIGNMENTS");
		
							WFAssignmentRemote wfAssignmentRemote = (WFAssignmentRemote) wfAssignmentSetRemote
									.getMbo(0);
		
							wfServiceRemote.completeAssignment(wfAssignmentRemote, memo, isAccept);
		
							return processName;
						}
					}
				}
			return null;
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}

	@Override
	public void initiateWorkflow(String processName, MboRemote target) throws BaseMaximoException {
		// A null target returns without doing anything; processName is passed to the workflow
		// service without checks.
		if (target == null) {
			return;
		}
		
		try {
			WorkFlowServiceRemote wfServiceRemote = (WorkFlowServiceRemote) user.getSession().getMXServerRemote().lookup("WORKFLOW");
			wfServiceRemote.initiateWorkflow(processName, target);
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}

	@Override
	public List<MboRemote> getInboxAssignments() throws BaseMaximoException {
		// Passes null, which the paged overload replaces with a default Pagination.
		return getInboxAssignments(null);
	}

	@Override
	public List<MboRemote> getInboxAssignments(Pagination pagination) throws BaseMaximoException {
		// Stays null unless at least one row is collected, so an empty page returns null rather
		// than an empty list.
		List<MboRemote> list = null;
		
		if (pagination == null) {
			pagination = new Pagination();
		}
		
		try {
			WFAssignmentSetRemote wfAssignmentSetRemote = (WFAssignmentSetRemote) user.getSession().getMboSet("WFASSIGNMENT");
			// Loads inbox assignments into the session's WFASSIGNMENT set before it is traversed.
			wfAssignmentSetRemote.getInboxAssignments();

			// Page numbers start at 1: page 3 with page size 20 moves to row (3 - 1) * 20 = 40,
			// and the loop below does not run if moveTo returns null.
			MboRemote mboRemote = wfAssignmentSetRemote.moveTo((pagination.getCurrentPageNum() - 1) * pagination.getPageSize());
			int i = 0;
			
			while (mboRemote != null && pagination.getPageSize() > 0)
			{
				if (list == null) {
					list = new ArrayList<MboRemote>();
				}
				list.add(mboRemote);
				
				i++;
				// With page size 20 the break fires once i reaches 20; the loop also ends when
				// moveNext returns null, and a page size of 0 or less collects nothing.
				if (i > pagination.getPageSize()-1) {
					break;
				}
				
				mboRemote = wfAssignmentSetRemote.moveNext();
			}
			
			// The total is recorded only when the page had at least one row, so an empty page
			// leaves the Pagination total unchanged.
			if (i > 0) {
				pagination.setTotal(wfAssignmentSetRemote.count());
			}

			return list;
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}

	@Override
	public MboSetRemote getActions(MboRemote mboRemote) throws BaseMaximoException {
		if (mboRemote == null) {
			return null;
		}
		
		try {			
			// Returns the set reached through the record's ACTIONS relationship.
			return mboRemote.getMboSet("ACTIONS");
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}

	@Override
	public String getAutoInitProcess(MboRemote mbo) throws BaseMaximoException {
		String process = null;
		if (mbo == null) {
			return null;
		}
		
		try {
			MboSetRemote autInitSetRemote = user.getSession().getMboSet("WFPROCESS");
			// Looks for WFPROCESS rows flagged for auto-initiation whose OBJECTNAME equals the
			// record's object name; when several match, the first row's PROCESSNAME is used.
			autInitSetRemote.setWhere("AUTOINITIATE = 1 AND OBJECTNAME = '" + mbo.getName() + "'");
			if (!autInitSetRemote.isEmpty()) {
				process = autInitSetRemote.getMbo(0).getString("PROCESSNAME");
			}
			// The set is closed once the name has been read, as only the string is returned.
			autInitSetRemote.close();
			
			return process;
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}
	
	@Override
	public void executeAutoInit(MboRemote mbo) throws BaseMaximoException {
		try {
			// A workflow is started only when the record has no active instance, so a record
			// already in a workflow is left as it is.
			WorkFlowServiceRemote wfServiceRemote = (WorkFlowServiceRemote) user.getSession().getMXServerRemote().lookup("WORKFLOW");
			MboSetRemote instances = wfServiceRemote.getActiveInstances(mbo);
			if (instances.isEmpty()) {
				String processName = getAutoInitProcess(mbo);
				// Null and empty process names both skip initiation.
				if (processName != null && !processName.equals("")) {
					initiateWorkflow(processName, mbo);
				}
			}
		} catch (RemoteException e) {
			log.error("RemoteException:" + e.getMessage());
			log.error("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		} catch (MXException e) {
			String reason = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug("MXException:" + reason);
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(reason, e);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage());
			log.debug("Stacktrace:", e);
			throw new BaseMaximoException(e.getMessage(), e);
		}
	}
}
