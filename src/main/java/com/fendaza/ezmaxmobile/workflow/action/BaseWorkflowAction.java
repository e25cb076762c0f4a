/*
 * Struts actions under the /workflow namespace that move the current record through its workflow,
 * using state kept in the user's session. Each action finds its record in two steps: it reads the
 * session value CURRENTMBONAME, then loads the session object stored under that name. wfaction,
 * wfinput and processWorkflow pass the active assignment and the condition-filtered action list
 * between requests through the WFASSIGNMENT and WFACTIONS session entries. The user's chosen
 * action id arrives in newStatus for processWorkflow. The JSON endpoints list startable and
 * running processes, start a process by posting XML to the server's integration web app, and stop
 * a running instance, always answering through the jsonResult stream.
 */
package com.fendaza.ezmaxmobile.workflow.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.apache.struts2.convention.annotation.Results;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.common.parse.ParserServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WFInstanceRemote;
import psdi.workflow.WFInteractionRemote;

/**
 * The prototype scope gives each lookup a new instance, so per-request fields such as mbo and
 * newStatus are not shared between requests. Results without their own mapping use these defaults:
 * error goes to done.jsp, and the complete_ results carry the outcome when wfaction runs
 * processWorkflow itself.
 */
@Component
@Scope("prototype")
@Namespace("/workflow")
@ResultPath("/")
@Results({ @Result(name = "success", location = "inbox.jsp"), @Result(name = "error", location = "done.jsp"),
		@Result(name = "input", location = "wfaction.jsp"), @Result(name = "complete_success", location = "done.jsp"),
		@Result(name = "complete_input", location = "wfaction.jsp") })
public class BaseWorkflowAction extends BaseAction {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(BaseWorkflowAction.class);
	
	// Loads the inbox assignments for the current page into mboList. On failure it shows the
	// exception text as an error message and returns error.
	public String execute() {
		try {
			mboList = workflowService.getInboxAssignments(pagination);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return "error";
		}
		return "success";
	}

	// Does the same work as execute, but is bound to the explicit inbox action name.
	@Action("inbox")
	public String inbox() {
		try {
			mboList = workflowService.getInboxAssignments(pagination);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return "error";
		}
		return "success";
	}
	
	/* Workflow Process
	 * 
	 *  wfaction		: Checks if an MBO has a workflow and if a workflow or workflow
	 *  				action is waiting for user input.  If only one action is present
	 *  				for that instance of a workflow process then that action will be
	 *  				taken.  Else a list of potential actions will be presented.
	 *  wfinput			: If there are additional actions for a given workflow then they
	 *  				are presented as a list.
	 *  processWorkflow	: Takes the newStatus field and the active assignment and completes the
	 *  				action requested by the user.
	 *  initwfprocess	: Given the newStatus field starts the given workflow for the loaded
	 *  				MBO.
	 */

	@Action(value="wfaction",results={ @Result(name = "success", location = "wfaction.jsp")})
	public String wfaction() {
		// CURRENTMBONAME holds the session key under which the record object itself is stored.
		mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote)this.getSessionObject(mboName);
		try {
			setSessionObject("WFACTIONS", null);
			// A record owned by a workflow instance has any pending interaction completed and its
			// stored assignment cleared before its own workflow state is examined.
			if (mbo != null && mbo.getOwner() instanceof WFInstanceRemote) {
				WFInstanceRemote instance = (WFInstanceRemote) mbo.getOwner();
				if (instance.atInteraction()) {
					instance.interactionComplete();
				}
				setMboSession("WFASSIGNMENT",null);
				setSessionObject("CURRENTMBONAME", mboName);
			}
			// With no record in session, the empty action page is shown instead of an error.
			if (mbo == null) {
				return "success";
			}
			// Unsaved changes are saved first, so the workflow works on stored data. The session
			// copy is then replaced by the row refetched by unique id from the same set.
			if (mbo.toBeSaved()) {
				mbo.getThisMboSet().save();
				setSessionObject(mboName,mbo.getThisMboSet().getMboForUniqueId(mbo.getUniqueIDValue()));
			}
			// activeInstance is used only to word the message when the user has no assignment.
			MboRemote activeInstance = workflowService.getWFInstance(mbo, true);	
			MboRemote activeAssignment = workflowService.getActiveAssignment(mbo);
			if (activeAssignment != null) {
				WFInstanceRemote instance = ((WFAssignmentRemote)activeAssignment).getWFInstance();
				// When the instance has exactly one action and DISPLAYONE is off, that action is
				// taken without asking. For example, a lone action with ACTIONID 42 sets newStatus
				// to "42", and processWorkflow completes it.
				if (instance.getActions().count() == 1 && !activeAssignment.getBoolean("DISPLAYONE")) {
					// Ordering positive actions first decides which row getMbo(0) returns.
					instance.getActions().setOrderBy("ISPOSITIVE DESC, SEQUENCE");
					newStatus = String.valueOf(instance.getActions().getMbo(0).getInt("ACTIONID"));
					setSessionObject("WFASSIGNMENT", activeAssignment);
					String retvalStr = processWorkflow();
					// Here success and input become complete_success (done.jsp) and complete_input
					// (wfaction.jsp), while error passes through unchanged.
					if (retvalStr.equalsIgnoreCase("success")) {
						return "complete_" + retvalStr;
					} else if (retvalStr.equalsIgnoreCase("input")) {
						return "complete_" + retvalStr;
					} else {
						return retvalStr;
					}
				} else {
					// With several actions, or when DISPLAYONE is set, the condition-filtered list
					// is shown. The assignment is kept in session for the follow-up completion
					// request.
					instance.getActions().setOrderBy("ISPOSITIVE DESC, SEQUENCE");
					populateWorkflowActions(instance.getActions());
					setSessionObject("WFASSIGNMENT", activeAssignment);
					return "success";
				}
			} else {
				// No assignment for this user. The message tells apart a record with no active
				// workflow from one whose running process, named in the message, needs nothing
				// from this user.
				if (activeInstance == null) {
					setMessage(new EZMessage(mbo.getMessage("workflow","NothingToDo"), "b"));
				} else {
					setMessage(new EZMessage(mbo.getMessage("workflow", "SpecificNothing", activeInstance.getString("PROCESSNAME")),  "b"));
				}
				
				return "error";
			}
		} catch(MXException e) {
			// Workflow exceptions are turned into a localized message through the user's session
			// and logged at debug level only. Other exceptions are logged at error level.
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
			return "error";
		} catch(Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			log.error(e.getMessage(),e);
			return "error";
		}
	}

	@Action(value="wfinput",results={ @Result(name = "success", location = "wfaction.jsp")})
	public String wfinput() {
		// Reuses the action list that processWorkflow cached when it returned input. Otherwise it
		// rebuilds the list from the stored assignment. With neither entry present it returns
		// success with mboList as it is.
		mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote)this.getSessionObject(mboName);
		try {
			if(getSessionObject("WFACTIONS")!=null){
				mboList = (List<MboRemote>)getSessionObject("WFACTIONS");
				return "success";
			}
			else if (getSessionObject("WFASSIGNMENT") != null) {
				WFInstanceRemote instance = ((WFAssignmentRemote)getSessionObject("WFASSIGNMENT")).getWFInstance();
				populateWorkflowActions(instance.getActions());
			}
			return "success";
		} catch(MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
			return "error";
		} catch(Exception e) {
			// An unexpected failure drops the stored assignment, so a later processWorkflow does
			// not pick it up again.
			setSessionObject("WFASSIGNMENT",null);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			log.error(e.getMessage(),e);
			return "error";
		}
	}
	
	@Action(value="wfassignments",results={ @Result(name = "success", location = "assignments.jsp")})
	public String wfassignments() {
		// Fills the list for assignments.jsp from the current record's WFASSIGNMENT relationship.
		try {
			mboName = this.getSessionValueByName("CURRENTMBONAME");
			populateMboListByRelationship(mboName, "WFASSIGNMENT");
			return "success";
		} catch(MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
			return "error";
		} catch(Exception e) {
			setSessionObject("WFASSIGNMENT",null);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			log.error(e.getMessage(),e);
			return "error";
		}
	}
	
	// Both completeassignment and inputassignment only delegate to processWorkflow, so either form
	// submission runs the same completion path.
	@Action(value="completeassignment",results={ @Result(name = "success", location = "done.jsp")})
	public String completeassignment() {
		return processWorkflow();
	}
	
	@Action(value="inputassignment",results={ @Result(name = "success", location = "done.jsp")})
	public String inputassignment() {
		return processWorkflow();
	}
	
	@Action(value="processWorkflow",results={ @Result(name = "success", location = "done.jsp")})
	public String processWorkflow() {
		mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote)this.getSessionObject(mboName);
		try {
			setSessionObject("WFACTIONS", null);
			if (mbo != null) {
				// Uses the assignment stored by wfaction or wfinput if there is one. Otherwise it
				// takes the first row of the record's WFASSIGNMENT relationship.
				MboRemote activeAssignment = null;
				if (getSessionObject("WFASSIGNMENT") != null) {
					activeAssignment = (MboRemote)this.getSessionObject("WFASSIGNMENT");
				} else {
					activeAssignment = mbo.getMboSet("WFASSIGNMENT").getMbo(0);
				}

				WFInstanceRemote instance = ((WFAssignmentRemote)activeAssignment).getWFInstance();
				// newStatus must hold a numeric action id: "42" becomes 42. A non-numeric value
				// throws NumberFormatException, which reaches the generic error branch. memo goes
				// along as the completion memo.
				instance.completeWorkflowAssignment(activeAssignment.getInt("ASSIGNID"), Integer.parseInt(newStatus),memo);
				// At a stopping point the user's part is done. Only the first warning on the
				// record's set is shown, as an informational message.
				if (instance.atStoppingPoint()) {
					if(mbo.getThisMboSet().hasWarnings()) {
						MXException[] warnings = mbo.getThisMboSet().getWarnings();
						if(warnings.length>0) {
							String message = MaximoExceptionUtil.getMessage(user.getSession(), warnings[0]);
							setMessage(new EZMessage(message, "d"));
						}
					}
					setSessionObject("WFASSIGNMENT",null);
					return "success";
				} else if (instance.atInteraction()) {
					WFInteractionRemote interactionNode = instance.getInteraction();
					String direction = interactionNode.getString("DIRECTIONS") + " : " +  interactionNode.getString("DIRECTIONS_LONGDESCRIPTION");
					if (direction != null && !direction.equalsIgnoreCase("")) {
						setMessage(new EZMessage(direction, "c"));
					}
					// Both branches complete the interaction. When it cannot complete
					// automatically, the instance is checked again. If it is still running, the
					// controlled record is stored under its own name so the next page reads the
					// current copy.
					if (instance.canAutoCompleteInteraction()) {
						instance.interactionComplete();
						setSessionObject("WFASSIGNMENT",null);
						return "success";
					} else {
						instance.interactionComplete();
						// Can't autocomplete the next level, thus user needs to confirm.
						// Check to see if is now at a stopping point
						if (instance.atStoppingPoint()) {
							setSessionObject("WFASSIGNMENT",null);
							return "success";
						} else {
							MboRemote controlledMbo = instance.getControlledMbo();
							setSessionObject(controlledMbo.getName(), controlledMbo);
							return "success";
						}
					}
				} else {
					// The workflow now waits for another choice. The filtered actions are cached
					// in WFACTIONS, the assignment is kept, and input returns the user to
					// wfaction.jsp.
					instance.getActions().setOrderBy("ISPOSITIVE DESC, SEQUENCE");
					populateWorkflowActions(instance.getActions());
					setSessionObject("WFACTIONS", this.mboList);
					setSessionObject("WFASSIGNMENT", activeAssignment);
					return "input";
				}
			}
		} catch(MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
			return "error";
		} catch(Exception e) {
			setSessionObject("WFASSIGNMENT",null);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			log.error(e.getMessage(),e);
			return "error";
		}
		// Reached only when no record is in session.
		setSessionObject("WFASSIGNMENT",null);
		return "success";
	}

	@Action(value="initwfprocess",results={ @Result(name = "success", location = "done.jsp")})
	public String initwfprocess() {
		// newStatus carries a process name here, not an action id. After the record is saved, its
		// unique id goes into id and its session entry is removed.
		mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote) this.getSessionObject(mboName);
		try {
			if (mbo != null) {
				String processName = newStatus;
				workflowService.initiateWorkflow(processName, mbo);
				mbo.getThisMboSet().save();
				id = mbo.getUniqueIDValue();
				setSessionObject(mboName, null);
				setMessage(new EZMessage(mbo.getMessage("system", "saverecord"), "d"));
			}
			return "success";
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
			return "error";			
		} catch(Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			log.error(e.getMessage(),e);
			return "error";
		}
	}
	
	/**
	 * Get a list of all active WFProcesses that can be started off this Mbo, filters out the one that are already active
	 * 
	 * @return success
	 */
	@Action(value="getAllActiveWFProcess",results={ @Result(name = "success", type = "stream", params = { "inputName", "jsonResult" })})
	public String getAllActiveWFProcess() {
		// An empty array is placed in the stream first, so an early return still answers with
		// valid JSON.
		JSONArray jArray = new JSONArray();
		setJsonResult(new ByteArrayInputStream(jArray.toString().getBytes()));
		this.setMboName(this.getSessionValueByName("CURRENTMBONAME"));
		this.setMbo((MboRemote)this.getSessionObject(mboName));
		if (this.getMbo() == null) {
			return SUCCESS;
		}

		try {
			MboSetRemote msr = user.getSession().getMboSet("WFPROCESS");
			msr.setQbe("OBJECTNAME", this.getMbo().getName());
			msr.setQbe("ACTIVE", "1");
			msr.setQbe("ENABLED", "1");
			msr.setQbeExactMatch(true);			
			// The subquery drops processes that already have an active instance owned by this
			// record. The QBE settings limit the rest to active, enabled processes for this object
			// name.
			String whereClause = "PROCESSNAME NOT IN (SELECT PROCESSNAME FROM WFINSTANCE WHERE OWNERTABLE = '"+this.getMbo().getName()+"' AND OWNERID = "+this.getMbo().getUniqueIDValue()+" AND ACTIVE = 1)";
			
			msr.setWhere(whereClause);
			MboRemote mr = msr.moveFirst();
			JSONObject jobj = null;
			// Each remaining process becomes an object with PROCESSNAME and PROCESSDESC.
			while (mr!=null) {
				jobj = new JSONObject();
				jobj.element("PROCESSNAME", mr.getString("PROCESSNAME"));
				jobj.element("PROCESSDESC", mr.getString("PROCESSDESC"));
				jArray.add(jobj);
				mr = msr.moveNext();
			}
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			log.debug(msg,e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		setJsonResult(new ByteArrayInputStream(jArray.toString().getBytes()));
		return SUCCESS;
	}
	
	/**
	 * Initiate the work flow process
	 * @return success
	 */
	@Action(value="startworkflow",results={ @Result(name = "success", type = "stream", params = { "inputName", "jsonResult" })})
	public String startWorkflow() {
		// SUCCESS stays false unless the server's reply passes the text check below.
		JSONObject jobj = new JSONObject();
		jobj.element("SUCCESS", false);
		this.setMboName(this.getSessionValueByName("CURRENTMBONAME"));
		this.setMbo((MboRemote)this.getSessionObject(mboName));
		String wfp = request.getParameter("wfprocess");
		try {
			if (this.getMbo() != null && wfp != null) {
				// The base URL comes from the mxe.int.webappurl property. URLEncoder form-encodes
				// spaces as +, so they are changed to %20 for a path segment: "MY PROC" becomes
				// "/wf/MY%20PROC".
				String urlString = user.getSession().getMXServerRemote().getProperty("mxe.int.webappurl", this.user.getSession().getUserInfo());
				urlString += "/wf/"+URLEncoder.encode(wfp, "UTF-8").replace("+", "%20");
				StringBuilder keysSb = new StringBuilder();
				// Each key attribute becomes an element holding its XML-escaped value. For
				// example, attribute A with value 5&6 gives <A>5&amp;6</A>.
				String[] keyAttributes = this.getMbo().getThisMboSet().getMboSetInfo().getKeyAttributes();
				for (int i = 0; i < keyAttributes.length; i++) {
					keysSb.append("<");
					keysSb.append(keyAttributes[i]);
					keysSb.append(">");
					keysSb.append(StringEscapeUtils.escapeXml(this.getMbo().getString(keyAttributes[i])));
					keysSb.append("</");
					keysSb.append(keyAttributes[i]);
					keysSb.append(">");
				}
				
			    StringBuilder xmlBuilder = new StringBuilder();
			    xmlBuilder.append("<InitiateWFPROCESS xmlns=\"http://www.ibm.com/maximo\">");
			    xmlBuilder.append("<OWNERMBOMboKey>");
			    xmlBuilder.append("<OWNERMBO>");
			    xmlBuilder.append(keysSb);
			    xmlBuilder.append("</OWNERMBO>");
			    xmlBuilder.append("</OWNERMBOMboKey>");
			    xmlBuilder.append("</InitiateWFPROCESS>");
				
			    String requestXml = xmlBuilder.toString();
			    // Both placeholders are replaced as regular expressions. With object ASSET and
			    // process P1, the root becomes InitiateP1 and the key wrapper becomes ASSETMboKey.
			    // quoteReplacement keeps $ and \ in the process name literal.
			    requestXml = requestXml.replaceAll("OWNERMBO", this.getMbo().getName());
			    requestXml = requestXml.replaceAll("WFPROCESS", Matcher.quoteReplacement(StringEscapeUtils.escapeXml(wfp)));
			    
				String charset = "UTF-8";

				URL url = new URL(urlString);
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setUseCaches(false);
				con.setDoOutput(true);

				con.setRequestProperty("accept-charset", charset);
				con.setRequestProperty("content-type", "text/xml"); 
				// The logged-in user's name and password are Base64-encoded as user:password and
				// sent both as HTTP Basic authorization and in the MAXAUTH header.
				String encoded = new String(Base64.encodeBase64((user.getUsername() + ":" + user.getPassword()).getBytes()));
				con.setRequestProperty("Authorization", "Basic " + encoded);
				con.setRequestProperty("MAXAUTH", encoded);
				
				
				// The writer is closed in finally, and a failure to close is ignored because the
				// body has already been flushed.
				OutputStreamWriter osw = null;
				try {
					osw = new OutputStreamWriter(con.getOutputStream(), charset);
					osw.write(requestXml);
					osw.flush();
				} finally {
					if (osw != null) {
						try {
							osw.close();
						} catch (IOException logOrIgnore) {
						}
					}
				}

				// Reading the input stream completes the exchange. An HTTP error status makes
				// getInputStream throw IOException, which ends in the generic branch. Lines are
				// joined without separators.
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder responseData = new StringBuilder();
				String line;
				while((line = rd.readLine()) != null) {
					responseData.append(line);
					log.debug(responseData);
				}
				// Success is judged by text alone: any occurrence of Error in the body marks
				// failure, and the whole body is shown as the message.
				if(responseData != null && responseData.indexOf("Error") > -1) {
					jobj.element("ERROR", "An Error Has Occurred");
					setMessage(new EZMessage(responseData.toString(),"a"));
				} else {
					jobj.element("SUCCESS", true);
					setMessage(new EZMessage("Workflow Process Started", "d"));
				}
			} else {
				jobj.element("ERROR", "No process selected or no Mbo record found");
			}
		} catch (NullPointerException e) {
			jobj.element("ERROR", "Null Pointer Exception");
			log.error(e.getMessage(), e);
		} catch(MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jobj.element("ERROR", msg);
			log.debug(msg,e);
		} catch(Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			jobj.element("ERROR", e.getMessage());
			log.error(e.getMessage(),e);
		}
		setJsonResult(new ByteArrayInputStream(jobj.toString().getBytes()));
		return SUCCESS;
	}
	
	/**
	 * Get a list of all the active WFInstances for a given mbo
	 * @return success
	 */
	@Action(value="getAllActiveWFInstance",results={ @Result(name = "success", type = "stream", params = { "inputName", "jsonResult" })})
	public String getAllActiveWFInstance() {
		// Uses the same early empty-array reply as getAllActiveWFProcess. Instances are matched
		// exactly on owner table, active flag and owner id, and each description is read through
		// the instance's WFPROCESS relationship.
		JSONArray jArray = new JSONArray();
		setJsonResult(new ByteArrayInputStream(jArray.toString().getBytes()));
		this.setMboName(this.getSessionValueByName("CURRENTMBONAME"));
		this.setMbo((MboRemote)this.getSessionObject(mboName));
		
		if (this.getMbo() == null) {
			return SUCCESS;
		}
		
		try {
			MboSetRemote msr = user.getSession().getMboSet("WFINSTANCE");
			msr.setQbe("OWNERTABLE", this.getMbo().getName());
			msr.setQbe("ACTIVE", "1");
			msr.setQbe("OWNERID", new Long(this.getMbo().getUniqueIDValue()).toString());
			msr.setQbeExactMatch(true);
			MboRemote mr = msr.moveFirst();
			JSONObject jobj = null;
			while (mr!=null) {
				jobj = new JSONObject();
				jobj.element("PROCESSNAME", mr.getString("PROCESSNAME"));
				jobj.element("PROCESSDESC", mr.getString("WFPROCESS.PROCESSDESC"));
				jArray.add(jobj);
				mr = msr.moveNext();
			}
		} catch(MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		setJsonResult(new ByteArrayInputStream(jArray.toString().getBytes()));
		return SUCCESS;
	}
	
	@Action(value="stopworkflow",results={ @Result(name = "success", type = "stream", params = { "inputName", "jsonResult" })})
	public String stopWorkflow() {
		// The reply starts as SUCCESS false, so an early return or a failure reports false.
		JSONObject jobj = new JSONObject();
		jobj.element("SUCCESS", false);
		setJsonResult(new ByteArrayInputStream(jobj.toString().getBytes()));
		this.setMboName(this.getSessionValueByName("CURRENTMBONAME"));
		this.setMbo((MboRemote)this.getSessionObject(mboName));
		String wfp = request.getParameter("wfprocess");
		if (this.getMbo() == null) {
			return SUCCESS;
		}
		try {
			MboSetRemote msr = user.getSession().getMboSet("WFINSTANCE");
			msr.setQbe("OWNERTABLE", this.getMbo().getName());
			msr.setQbe("ACTIVE", "1");
			msr.setQbe("OWNERID", new Long(this.getMbo().getUniqueIDValue()).toString());
			msr.setQbe("PROCESSNAME", wfp);
			msr.setQbeExactMatch(true);
			// Only the first matching active instance of the chosen process is stopped, then saved.
			WFInstanceRemote mr = (WFInstanceRemote)msr.moveFirst();
			if (mr!= null) {
				mr.stopWorkflow(wfp);
				mr.getThisMboSet().save();
				jobj.element("SUCCESS", true);
				// mbo is the same record just set through setMbo, so the message is localized
				// through it.
				setMessage(new EZMessage(mbo.getMessage("workflow", "ProcessStopped", wfp), "d"));
			}
			
		} catch(MXException e) {
            String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
            log.debug(msg,e);
            setMessage(new EZMessage(msg, "a"));
        } catch(Exception e) {
            log.error(e.getMessage(),e);
            setMessage(new EZMessage(e.getMessage(), "a"));
        }
		setJsonResult(new ByteArrayInputStream(jobj.toString().getBytes()));
		return SUCCESS;
	}
	
	// Walks the action set from the start and appends to mboList, creating it if null, each action
	// whose CONDITION the PARSER service evaluates as true against the current mbo. The caller
	// must set mbo first. Existing entries are kept, not replaced.
	protected void populateWorkflowActions(MboSetRemote mboSet) throws RemoteException, MXException {
		MboRemote act = mboSet.moveFirst();
		if(mboList==null) {
			mboList = new ArrayList<MboRemote>();
		}
		while (act != null) {
			ParserServiceRemote psr = (ParserServiceRemote)user.getSession().getMXServerRemote().lookup("PARSER");
			if(psr.getBoolean(act.getString("CONDITION"),mbo)) {
				mboList.add(act);
			}
			act = mboSet.moveNext();
		}
	}
}
