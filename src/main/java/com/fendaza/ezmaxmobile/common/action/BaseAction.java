/*
 * Base Struts2 action for record-editing mobile screens built on the Maximo business-object (Mbo)
 * API. Each action finds the current record in the HTTP session, using the name stored under
 * CURRENTMBONAME, and works on it through remote Mbo calls. It then does one of three things:
 * streams a JSON object through jsonResult, streams a PDF through reportStream, or forwards or
 * redirects, often to the bound currentAction. Failures are logged and stored as an EZMessage
 * under the session key MESSAGE, which getMessage reads once and clears. populateMbo and
 * setMboSession keep the stored record and CURRENTMBONAME in step, and the request parameters
 * bound to fields such as field, value, id and lookupMbo steer every action.
 */
package com.fendaza.ezmaxmobile.common.action;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.model.EZActionBar;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.service.SimpleService;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.doclinks.model.DocInfo;
import com.fendaza.ezmaxmobile.offline.service.TransactionService;
import com.fendaza.ezmaxmobile.user.model.User;
import com.fendaza.ezmaxmobile.workflow.service.WorkflowService;
import com.opensymphony.xwork2.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.axis.encoding.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.apache.struts2.convention.annotation.Results;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.app.report.ReportSchedRemote;
import psdi.app.report.ReportUtil;
import psdi.app.signature.SignatureServiceRemote;
import psdi.common.commlog.CommLogRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;
import psdi.workflow.WFInstanceRemote;

/**
 * The application base action.
 */
@Component
@Scope("prototype")
@Namespace("/")
@ResultPath("/")
@Results({ @Result(name = "home", location = "/") })
public abstract class BaseAction extends ActionSupport implements
		ServletRequestAware, ServletResponseAware {
	
	private static final long serialVersionUID = 1L;
	/**
	 * logger
	 */
	private static Log log = LogFactory.getLog(BaseAction.class);
	
	/**
	 * servlet request
	 */
	protected HttpServletRequest request;
	/**
	 * servlet response
	 */
	protected HttpServletResponse response;
	/**
	 * the current login user
	 */
	@Autowired
	protected User user;
	/**
	 * workflow service
	 */
	@Autowired
	protected WorkflowService workflowService;
	/**
	 * simple service
	 */
	@Autowired
	protected SimpleService simpleService;
	/**
	 * transaction service
	 */
	@Autowired
	protected TransactionService transactionService;
	/**
	 * a single mbo
	 */
	protected MboRemote mbo;
	/**
	 * mbo set
	 */
	protected MboSetRemote mboSet;
	/**
	 * multiple Mbo value data
	 */
	protected MboValueData[][] mboData;
	/**
	 * mbo list
	 */
	protected List<MboRemote> mboList;
	/**
	 * converted mbo list
	 */
	protected List convertedMboList;
	/**
	 * dynamic string list
	 */
	protected List<String> list;
	/**
	 * indicate field
	 */
	protected String field;
	/**
	 * value to set to field
	 */
	protected String value;
	/**
	 * current action url
	 */
	protected String currentAction;
	/**
	 * application action
	 */
	protected String appAction;
	/**
	 * mbo name
	 */
	protected String mboName;
	/**
	 * lookup mbo name
	 */
	protected String lookupMbo;
	/**
	 * lookup mbo id
	 */
	protected long lookupMboId = 0;
	/**
	 * lookup source field
	 */
	protected String lookupSourceField;
	/**
	 * mbo id
	 */
	protected long id = 0;
	/**
	 * json parameter
	 */
	protected String jsonParam;
	/**
	 * used to stream report back to client
	 */
	private InputStream reportStream;
	/**
	 * used to stream json back to client
	 */
	private InputStream jsonResult;
	/**
	 * offline mode enabled
	 */
	protected boolean offlineModeEnabled = MaximoHelper.getInstance()
			.isOfflineModeEnabled();
	/**
	 * push mode enabled
	 */
	protected boolean pushEnabled = MaximoHelper.getInstance().isPushEnabled();
	/**
	 * if esri map service enabled
	 */
	protected boolean esriEnabled = MaximoHelper.getInstance().isEsriEnabled();
	/**
	 * esri server url
	 */
	protected String esriMapServer = MaximoHelper.getInstance()
			.getEsriMapServer();
	/**
	 * host server
	 */
	protected String hostServer;
	/**
	 * updated field
	 */
	protected String updateField;
	/**
	 * updateFlds
	 */
	protected String updatedFlds;
	/**
	 * Search fields
	 */
	protected String searchFlds;
	/**
	 * order by fields
	 */
	protected String orderByFlds;
	/**
	 * search string
	 */
	protected String search;
	/**
	 * new status
	 */
	protected String newStatus;
	/**
	 * new site
	 */
	protected String newSite;
	/**
	 * memo for changing status
	 */
	protected String memo;
	/**
	 * The pagination object to handle paging information.
	 */
	protected Pagination pagination = new Pagination();
	/**
	 * ezphoto url 
	 */
	protected String ezPhotoURL;
	/**
	 * show message to the user
	 */
	protected EZMessage message;
	/**
	 * display message to the user from the session
	 */
	protected String displayMessage;
	/**
	 * authorize to
	 */
	protected String authorizeto;
	/**
	 * field name
	 */
	protected String fieldName;
	/**
	 * columns for quick search
	 */
	protected String dispFlds;
	/*
	 * the checked row
	 */
	protected int row;
	protected int selectedrow;
	
	/**
	 * email users
	 */
	protected String emailUsers;
	/**
	 * email subject
	 */
	protected String emailSubject;
	/**
	 * email comments
	 */
	protected String emailComments;
	/**
	 * the image library id
	 */
	protected int imglibID = 0;
	/**
	 * blob image data
	 */
	protected byte[] imageData = null;
	/**
	 * encoded signature data
	 */
	protected String signatureData;
	/**
	 * the action bar
	 */
	protected EZActionBar actionBar = new EZActionBar();

	/**
	 * Verify ESignature.
	 * 
	 * @return response to client
	 */
	@Action(value = "verifyeSig", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String verifyeSig() {
		// SUCCESS starts as false, so every exception path still streams a well-formed answer that
		// reports failure. The catch blocks below only set the session message.
		JSONObject jsonObject = new JSONObject();
		jsonObject.element("SUCCESS", false);

		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			log.debug("eSigNeeded - mboName:" + mboName);

			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo != null) {
				log.debug("verifyeSig - mboSet Where:"
						+ mbo.getThisMboSet().getUserAndQbeWhere());
			}

			// For a child record the signature is checked on the owner's set; a top-level record
			// uses its own set. eSigNeeded chooses the set the same way.
			MboSetRemote thisMboSet = null;
			if (mbo.getOwner() != null) {
				thisMboSet = mbo.getOwner().getThisMboSet();
			} else {
				thisMboSet = mbo.getThisMboSet();
			}

			// A non-empty reason is required. The password comes straight from the request, and
			// the login id comes from the session user's info, not from the request.
			String reason = request.getParameter("reason");
			if (reason != null && !reason.equals("")) {
				boolean success = thisMboSet.verifyESig(
						user.getSession().getUserInfo().getLoginID(),
						request.getParameter("password"), reason);
				// The record is stored again under its own name after the check, whatever the
				// outcome.
				setSessionObject(mboName, mbo);

				if (success) {
					jsonObject.element("SUCCESS", success);
				} else {
					jsonObject.element("ERROR", mbo.getMessage("signature",
							"alertInvalidESig"));
				}
			} else {
				// With no reason given, the error text is the catalog "null" message filled with
				// the title of the REASON attribute of ESIGLOGIN, so the client is told which
				// field is missing.
				String reasonTitle = user.getSession()
						.getMboSet("ESIGLOGIN").getMboValueInfoStatic("REASON")
						.getTitle();
				jsonObject.element("ERROR",
						mbo.getMessage("system", "null", reasonTitle));
			}

		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}

		// getBytes uses the platform default charset. The same conversion is used by every
		// JSON-streaming action here.
		jsonResult = new ByteArrayInputStream(jsonObject.toString().getBytes());

		return SUCCESS;
	}

	/**
	 * Checks if ESignature is needed.
	 * 
	 * @return response to client
	 */
	@Action(value = "eSigNeeded", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String eSigNeeded() {
		// The default answer is "not required", which is also what the client receives when any
		// step below throws.
		JSONObject jsonObject = new JSONObject();
		jsonObject.element("ESIGREQUIRED", false);

		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			log.debug("eSigNeeded - mboName:" + mboName);

			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo != null) {
				log.debug("eSigNeeded - mboSet Where:"
						+ mbo.getThisMboSet().getUserAndQbeWhere());
			}

			MboSetRemote thisMboSet = null;
			if (mbo.getOwner() != null) {
				thisMboSet = mbo.getOwner().getThisMboSet();
			} else {
				thisMboSet = mbo.getThisMboSet();
			}

			// newStatus is the bound request parameter. The user id is added only when a signature
			// is needed, so the client can pre-fill the login on its prompt.
			if (thisMboSet.isESigNeeded(newStatus)) {
				jsonObject.element("ESIGREQUIRED", true);
				jsonObject.element("USER", user.getUserId());
			}
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}

		jsonResult = new ByteArrayInputStream(jsonObject.toString().getBytes());

		return SUCCESS;
	}

	/**
	 * adds/modifies profile photo/attachments
	 * 
	 * @return response to the client
	 */
	@Action(value = "addmodifyimage", results = {
			@Result(name = SUCCESS, type = "stream", params = { "inputName",
					"jsonResult" }),
			@Result(name = ERROR, type = "stream", params = { "inputName",
					"jsonResult" }), })
	public String addmodifyimage() {
		// jsonObj carries the reply message and also tells the loop below whether any file of this
		// request has been saved yet.
		JSONObject jsonObj = new JSONObject();
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			log.debug("save - mboName:" + mboName);

			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo != null) {
				log.debug("save - mboSet Where:"
						+ mbo.getThisMboSet().getUserAndQbeWhere());
			}

			// The request must be the Struts multipart wrapper. A plain request fails this cast,
			// and the general catch turns that into ERROR.
			MultiPartRequestWrapper multiWrapper = (MultiPartRequestWrapper) request;
			// Upload errors are joined, each followed by a space; errors "A" and "B" give the
			// message "A B ".
			if (multiWrapper.hasErrors()) {
				String err = "";
				Collection errors = multiWrapper.getErrors();
				Iterator i = errors.iterator();
				while (i.hasNext()) {
					err = err + (String) i.next() + " ";
				}

				jsonObj.element("message", err);
				return ERROR;
			}

			// Only the first file, content type and name of each file parameter are used ([0]).
			for (Enumeration e = multiWrapper.getFileParameterNames(); e
					.hasMoreElements();) {
				String inputValue = (String) e.nextElement();
				String contentType = multiWrapper.getContentTypes(inputValue)[0];
				String fileName = multiWrapper.getFileNames(inputValue)[0];
				UploadedFile uploadedFile = multiWrapper.getFiles(inputValue)[0];
				// This returns with no rollback, so files of earlier parameters in this loop stay
				// saved.
				if (uploadedFile == null) {
					jsonObj.element("message", "Error uploading: "
							+ Arrays.toString(multiWrapper.getFileSystemNames(inputValue)));
					return ERROR;
				}

				// the earlier images go only once a file of this request is there, before its first one is saved
				if (jsonObj.isEmpty() && !mbo.getMboSet("IMGLIB").isEmpty()) {
					mbo.getMboSet("IMGLIB").deleteAll(); 
					mbo.getMboSet("IMGLIB").save();
				}

				// The whole upload is read into memory and saved under its client-side file name.
				// saveImageToLibrary always stores the MIME type image/png.
				File file = new File(uploadedFile.getAbsolutePath());
				saveImageToLibrary(mbo, FileUtils.readFileToByteArray(file),
						fileName);
				// After this put, jsonObj is no longer empty, so the IMGLIB clean-up above runs at
				// most once per request.
				jsonObj.element("message", "");
			}
			
			// The finally block sets jsonResult on every return, early ERROR returns included,
			// because both mapped results stream jsonResult.
			return SUCCESS;
		} catch (RemoteException e) {
			jsonObj.element("message", e.getMessage());
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("message", msg);
			return ERROR;
		} catch (Exception e) {
			jsonObj.element("message", e.getMessage());
			addActionError(e.getMessage());
			return ERROR;
		} finally {
			setJsonResult(new ByteArrayInputStream(jsonObj.toString()
					.getBytes()));
		}
	}

	/**
	 * Saves/Edits record and redirects to edit or view page
	 * 
	 * @return response to client
	 */
	@Action(value = "save", results = { @Result(name = SUCCESS, location = "${currentAction}", type = "redirect") })
	public String save() {
		// Saves the current record, reloads it into the session and always redirects to
		// currentAction. Callers learn the outcome only from the session message.
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			log.debug("save - mboName:" + mboName);

			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo != null) {
				log.debug("save - mboSet Where:"
						+ mbo.getThisMboSet().getUserAndQbeWhere());
			}

			// currentApp includes mainApp or subApp
			String appName = mbo.getThisMboSet().getParentApp();
			
			// There are three cases: a child record whose owner is an ordinary record, a record
			// owned by a workflow instance, and a top-level record.
			if (mbo.getOwner() != null && !(mbo.getOwner() instanceof WFInstanceRemote)) { // sub app
				// The child is saved through its owner's set. The first record of that set is then
				// stored in the session under its own name as the owner.
				mbo.getOwner().getThisMboSet().save();
				MboRemote ownerMbo = mbo.getOwner().getThisMboSet().getMbo(0);
				setSessionObject(ownerMbo.getName(), ownerMbo);
				id = mbo.getUniqueIDValue();
				if (mbo != null) {
					log.debug("save - mbo ID:" + id);
				}
				// The child's session entry is cleared first, so populateMbo looks the child up
				// again by id within the same relation of the saved owner and makes it current.
				setSessionObject(mbo.getThisMboSet().getRelationName(), null);
				populateMbo(ownerMbo, mbo.getThisMboSet().getRelationName(), appName);
			} else if (mbo.getOwner() != null && mbo.getOwner() instanceof WFInstanceRemote) { // wAssignment
				// Records owned by a workflow instance are saved through the instance's set and
				// kept in the session as they are, without a reload.
				mbo.getOwner().getThisMboSet().save();
				setSessionObject(mbo.getName(), mbo);
				id = mbo.getUniqueIDValue();
				if (mbo != null) {
					log.debug("save - mbo ID:" + id);
				}
			} else { // main app
				// For a top-level record the session entry is cleared before populateMbo, so
				// populateMbo fetches it again by the saved unique id instead of reusing the old
				// object.
				mbo.getThisMboSet().save();
				id = mbo.getUniqueIDValue();
				if (mbo != null) {
					log.debug("save - mbo ID:" + id);
				}
				setSessionObject(mboName, null);
				populateMbo(mboName, appName);
			}

			// After saving the user's own MAXUSER record, the person's language, locale and
			// timezone are copied into the session user, and SESSION_USER is written again so
			// later requests use them.
			if (mboName.equals("MAXUSER")) {
				user.setLanguage(mbo
						.getString("PERSON.LANGUAGE"));
				user.setLocale(mbo
						.getString("PERSON.LOCALE"));
				user.setTimezone(mbo
						.getString("PERSON.TIMEZONE"));
				request.getSession().setAttribute("SESSION_USER", user);
				
				setSessionObject(mboName, null); // refresh current mbo
			} 

			// The success text comes from the system message catalog through the record, so it
			// follows the user's language.
			setMessage(new EZMessage(mbo.getMessage("system", "saverecord"),
					"d"));
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}

		return SUCCESS;
	}
	
	/**
	 * Sets the look up mbo field on update
	 * 
	 * @return response to client
	 */
	@Action(value = "setLookUpValue", results = {
			@Result(name = SUCCESS, location = "${currentAction}", type = "redirect"),
			@Result(name = ERROR, location = "${currentAction}", type = "redirect") })
	public String setLookUpValue() {
		// The bound field names the attribute to change. It is overridden by updateField, or by
		// the related row in lookupMbo, as set out below.
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo.getThisMboSet().hasWarnings()) {
				mbo.getThisMboSet().getWarnings();
			}

			// value belongs to a related mbo
			if (lookupMbo != null && !lookupMbo.equalsIgnoreCase("") && lookupMboId > 0) {
				// The related row is found by its unique id, lookupMboId, within the relation
				// lookupMbo of the current record.
				MboRemote relatedMbo = simpleService.findById(mbo.getMboSet(lookupMbo), lookupMboId);
				relatedMbo.setValue(field, value);
			} else {
				if (updateField != null && updateField.length() > 0) {
					field = updateField;
				}
				
				// A zombie record is a search form, so the value becomes a query-by-example
				// criterion instead of a field value.
				if (mbo.isZombie()) {
					mbo.getThisMboSet().setQbe(field, value);
				} else {
					if (lookupSourceField != null && !lookupSourceField.equals("")) {
						// With a positive id, the chosen row is fetched by unique id from the
						// field's value list, and the whole row is handed to setValue so the
						// framework copies its mapped values.
						if (String.valueOf(id).length() > 0 && id > 0) {
							// A restricting where clause may be stored per field under
							// DOMAINLOOKUPWHERE_ plus the field name, for example
							// DOMAINLOOKUPWHERE_LOCATION. It is applied once and then removed from
							// the session.
							String sessionObject = "DOMAINLOOKUPWHERE_" + field;
							String where = (String) getSessionObject(sessionObject);
							MboSetRemote lookup = mbo.getList(field);
							
							// When any interface name of the list's class contains "Faux", the
							// value is set directly and the list is never queried.
							String interfaces = Arrays.toString(lookup.getClass().getInterfaces());
							if (interfaces != null && interfaces.contains("Faux")) { // embedded mboset does not need to be filled
								mbo.setValue(field, value);
							} else {
								if (where != null && where.length() > 0) {
									lookup.setWhere(where);
									lookup.resetQbe();
									setSessionObject(sessionObject, null);
								}
	
								MboRemote lookupMbo = simpleService.findById(lookup, id);
								if (lookupMbo != null) {
									mbo.setValue(field, lookupMbo);
									// The where clause is cleared and the list reset so that the
									// list, held by the record, is unfiltered the next time it is
									// used.
									lookup.setWhere(""); // reset
									lookup.reset();
								}
							}
						} else {
							// Without an id, the list is filtered by an exact match of
							// lookupSourceField against value, and the first row is used. Exact
							// matching and the QBE are then undone for the next use.
							MboSetRemote lookupMboSetRemote = mbo.getList(field);
							lookupMboSetRemote.setQbe(lookupSourceField, value);
							lookupMboSetRemote.setQbeExactMatch(true);
							lookupMboSetRemote.reset();

							mbo.setValue(field, lookupMboSetRemote.getMbo(0));
							lookupMboSetRemote.reset();
							lookupMboSetRemote.setQbeExactMatch(false);
							lookupMboSetRemote.resetQbe();
						}
					} else {
						mbo.setValue(field, value);
					}
					
					// Setting the modified flag on e-signature attributes lets a later save ask
					// for a signature. Lookup failures here are ignored so that they cannot fail
					// the change.
					try {
						MboValueInfo info = mbo.getThisMboSet().getMboSetInfo().getAttribute(field);
						if (info != null) {
							boolean eSigEnabled = info.isESigEnabled();
							if (eSigEnabled) {
								mbo.setESigFieldModified(true);
							}
						}
					} catch (NullPointerException ne) { // do nothing
					} catch (RemoteException re) { // do nothing
					}
					
					// Only the first pending warning is shown, with level "b", alongside the
					// redirect.
					if (mbo.getThisMboSet().hasWarnings()) {
						MXException[] warnings = mbo.getThisMboSet().getWarnings();
						if (warnings.length > 0) {
							String message = MaximoExceptionUtil
									.getMessage(user.getSession(), warnings[0]);
							setMessage(new EZMessage(message,
									"b"));
						}
					}
				}
			}

			// The record is stored again so the next request sees the changes made here. Both
			// results redirect to currentAction.
			setSessionObject(mboName, mbo);

			return SUCCESS;
		} catch (BaseMaximoException e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			log.error(e.getMessage(), e);
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * sets/modifies an Mbo's field.
	 * 
	 * @return response to client
	 */
	@Action(value = "setValue", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String setValue() {
		JSONObject jsonObj = new JSONObject();
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo.getThisMboSet().hasWarnings()) {
				mbo.getThisMboSet().getWarnings();
			}

			// value belongs to a related mbo
			if (lookupMbo != null && !lookupMbo.equalsIgnoreCase("") && lookupMboId > 0) {
				// A row of the related relation is changed by fieldName, not by field. The reply
				// always includes UPDATEDFLDS with SAVE true.
				MboRemote relatedMbo = simpleService.findById(mbo.getMboSet(lookupMbo), lookupMboId);
				// DATA is written before and after the change. If setValue throws, the reply keeps
				// the old value next to ERROR.
				jsonObj.element("DATA", relatedMbo.getString(fieldName));
				relatedMbo.setValue(fieldName, value); // save mbo
				setSessionObject(mboName, mbo); // save reference in session
				jsonObj.element("DATA", relatedMbo.getString(fieldName));
				JSONObject updatedObj = new JSONObject();
				updatedObj.element("SAVE", true);
				jsonObj.element("UPDATEDFLDS", updatedObj);
			} else {
				// A missing field is reported inside a normal SUCCESS stream, not as an action
				// error.
				if (field == null || field.length() == 0) {
					jsonObj.element("ERROR", "Field cannot be NULL");
					jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
					return SUCCESS;
				}

				// A prefixed field such as GTEQ_EMMEXP_TARGSTARTDATE with value 5 becomes field
				// TARGSTARTDATE with value >=5, which is stored as the search criterion.
				if (mbo.isZombie()) {
					int expIndex = field.indexOf("_EMMEXP_");
					if (expIndex != -1) {
						field = getQbeWithExp(field, expIndex);
					}

					mbo.getThisMboSet().setQbe(field, value);
					jsonObj.element("DATA", mbo.getThisMboSet().getQbe(field));
				} else {
					// DATA is preset to the stored value so that a failed set still returns the
					// old display value.
					jsonObj.element("DATA", mbo.getString(field));
					
					if (lookupSourceField != null && !lookupSourceField.equals("")) {
						MboSetRemote lookupMboSetRemote = mbo.getList(field);
						lookupMboSetRemote.setQbe(lookupSourceField, value);
						lookupMboSetRemote.setQbeExactMatch(true);
						lookupMboSetRemote.reset();

						mbo.setValue(field, lookupMboSetRemote.getMbo(0));
						lookupMboSetRemote.reset();
						lookupMboSetRemote.setQbeExactMatch(false);
						lookupMboSetRemote.resetQbe();						
					} else {
						try {
							// When the attribute type number is 1, or 0 with a value list, the
							// input is upper-cased before matching. A null value or unknown
							// attribute throws NullPointerException, which the catch below
							// handles.
							if (mbo.getMboValueInfoStatic(field).getTypeAsInt() == 1 || 
									(mbo.getMboValueInfoStatic(field).getTypeAsInt() == 0 && mbo.getMboValueData(field).hasList())) {
								value = value.toUpperCase();
							}
							
							if (mbo.getMboValueData(field).hasList() && value != null && value.length() > 0) {
								try {
									// smartFill looks for list rows matching a partial key. No
									// result set means the raw value is used, exactly one row (row
									// 0 present, row 1 absent) fills from that row, and several
									// matches keep the typed value.
									MboSetRemote smartFillSet = mbo.smartFill(field, value, false);
									if (smartFillSet == null) {
										mbo.setValue(field, value);
									} else if (smartFillSet.getMbo(0) != null && smartFillSet.getMbo(1) == null) {
										mbo.setValue(field, smartFillSet.getMbo(0));
									} else {
										mbo.setValue(field, value); // multiple matches for the same key
									}
								} catch (NullPointerException npe) {
									mbo.setValue(field, value);
								}
							} else {
								mbo.setValue(field, value);
							}
						} catch (NullPointerException npe) {
							// On NullPointerException the field is cleared, and updatedFlds is
							// dropped so that no other fields are echoed.
							mbo.setValueNull(field);
							updatedFlds = null;
							if (mbo.getThisMboSet().hasWarnings()) {
								MXException[] warnings = mbo.getThisMboSet().getWarnings();
								if (warnings.length > 0) {
									String message = MaximoExceptionUtil.getMessage(user.getSession(), warnings[0]);
									jsonObj.element("WARNING", message);
								}
							}
						}
					}
					
					try {
						MboValueInfo info = mbo.getThisMboSet().getMboSetInfo().getAttribute(field);
						if (info != null) {
							boolean eSigEnabled = info.isESigEnabled();
							if (eSigEnabled) {
								mbo.setESigFieldModified(true);
							}
						}
					} catch (NullPointerException ne) { // do nothing
					} catch (RemoteException re) { // do nothing
					}
					
					// The record is stored again before reading back the final formatted value for
					// DATA.
					setSessionObject(mboName, mbo); // save mbo into session
					jsonObj.element("DATA", mbo.getString(field));

					if (updatedFlds != null) {
						JSONObject updatedObj = new JSONObject();
						// updatedFlds is a comma list. Dotted paths such as LOCATION.DESCRIPTION
						// are always echoed. Plain attributes such as DESCRIPTION are echoed only
						// if isModified reports them changed.
						String[] updatedFldsArray = updatedFlds.split(",");
						int sleng = updatedFldsArray.length;
						updatedObj.element("SAVE", true);
						for (int i = 0; i < sleng; i++) {
							if (updatedFldsArray[i] != null
									&& !updatedFldsArray[i].equalsIgnoreCase("")) {
								if (updatedFldsArray[i].contains(".")) {
									updatedObj.element(
											updatedFldsArray[i],
											mbo.getString(updatedFldsArray[i]));
								} else if (mbo.isModified(updatedFldsArray[i])) {
									updatedObj.element(
											updatedFldsArray[i],
											mbo.getString(updatedFldsArray[i]));
								}
							}
						}
						jsonObj.element("UPDATEDFLDS", updatedObj);
					}

					// Warnings raised by the set are returned as WARNING. All catches below still
					// stream SUCCESS, with ERROR in the body.
					if (mbo.getThisMboSet().hasWarnings()) {
						MXException[] warnings = mbo.getThisMboSet().getWarnings();
						if (warnings.length > 0) {
							String message = MaximoExceptionUtil.getMessage(user.getSession(), warnings[0]);
							jsonObj.element("WARNING", message);
						}
					}
				}
			}
		} catch (BaseMaximoException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("ERROR", msg);
			log.debug(msg, e);
		} catch (RemoteException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		}

		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		return SUCCESS;
	}

	/**
	 * gets qbe with expression
	 * 
	 * @param attr
	 * @param expIndex
	 * @return the attribute of the field; the operator goes in front of the value
	 */
	private String getQbeWithExp(String attr, int expIndex) {
		// The operator code is the text of the bound field before the first _EMMEXP_, and the
		// attribute is the piece after it. The return is the attribute, and the bound value is
		// changed in place.
		String exp = field.substring(0, expIndex);
		// The split also removes whitespace around the marker. items.get(1) needs text after the
		// marker, or it throws IndexOutOfBoundsException.
		List<String> items = Arrays.asList(field.split("\\s*_EMMEXP_\\s*"));
		attr = items.get(1);

		// The operator is prefixed only when both code and value are non-empty. An unknown code,
		// such as FOO_EMMEXP_COST, keeps the value unchanged but still strips the field to COST.
		if (exp != null && !exp.equalsIgnoreCase("") && value != null && value.length() > 0) {
			if (exp.equalsIgnoreCase("GTEQ")) {
				value = ">=" + value;
			} else if (exp.equalsIgnoreCase("LTEQ")) {
				value = "<=" + value;
			} else if (exp.equalsIgnoreCase("GT")) {
				value = ">" + value;
			} else if (exp.equalsIgnoreCase("LT")) {
				value = "<" + value;
			} else if (exp.equalsIgnoreCase("EQ")) {
				value = "=" + value;
			} else if (exp.equalsIgnoreCase("NEQ")) {
				value = "!=" + value;
			}
		}

		return attr;
	}

	/**
	 * Sets a qbe value on the current zombie mbo.
	 * 
	 * @return response to client
	 */
	@Action(value = "setQbeValue", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String setQbeValue() {
		// Like the zombie branch of setValue, but on its own action. For a non-zombie record
		// nothing is set and the reply is an empty object.
		JSONObject jsonObj = new JSONObject();
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(mboName);

			if (field == null || field.length() == 0) {
				jsonObj.element("ERROR", "Field cannot be NULL");
				jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
				return SUCCESS;
			}

			if (mbo.isZombie()) {
				int expIndex = field.indexOf("_EMMEXP_");
				if (expIndex != -1) {
					field = getQbeWithExp(field, expIndex);
				}

				mbo.getThisMboSet().setQbe(field, value);
				jsonObj.element("DATA", mbo.getThisMboSet().getQbe(field));
			}
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("ERROR", msg);
			log.debug(msg, e);
		} catch (RemoteException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);

			// This path returns ERROR without setting jsonResult.
			return ERROR;
		}

		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		return SUCCESS;
	}
	
	/**
	 * Sets list Mbo values.
	 * 
	 * @return response to client
	 */
	@Action(value = "setListValue", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String setListValue() {
		JSONObject jsonObj = new JSONObject();
		try {
			// The session entry named by lookupMbo decides how lookupMboId is read: as a unique id
			// for an Mbo set, or as a zero-based index for a list of records.
			Object list = getSessionObject(lookupMbo);
			if (list instanceof MboSetRemote) {
				mboSet = (MboSetRemote) getSessionObject(lookupMbo);
				if (mboSet != null) {
					if (field == null || field.length() == 0) {
						jsonObj.element("ERROR", "Field cannot be NULL");
						jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
						return SUCCESS;
					}

					MboRemote mboRemote = mboSet.getMboForUniqueId(lookupMboId);
					jsonObj.element("DATA", mboRemote.getString(field));
					
					mboRemote.setValue(field, value); // save mbo
					// The set is stored again after the change. The list branch below changes its
					// record in place without storing the list again.
					setSessionObject(lookupMbo, mboSet); // save reference in session
					jsonObj.element("DATA", mboRemote.getString(field));

					JSONObject updatedObj = new JSONObject();
					updatedObj.element("SAVE", true);
					jsonObj.element("UPDATEDFLDS", updatedObj);

					// In the set branch, fields from updatedFlds are echoed only when modified,
					// with no exception for dotted paths as in setValue.
					if (updatedFlds != null) {
						String[] updatedFldsArray = updatedFlds.split(",");
						int sleng = updatedFldsArray.length;
						updatedObj.element("SAVE", true);
						for (int i = 0; i < sleng; i++) {
							if (updatedFldsArray[i] != null && !updatedFldsArray[i].equalsIgnoreCase("") && mboRemote.isModified(updatedFldsArray[i])) {
								updatedObj.element(updatedFldsArray[i], mboRemote.getString(updatedFldsArray[i]));
							}
						}
						jsonObj.element("UPDATEDFLDS", updatedObj);
					}
					
					if (mboRemote.getThisMboSet().hasWarnings()) {
						MXException[] warnings = mboRemote.getThisMboSet().getWarnings();
						if (warnings.length > 0) {
							String message = MaximoExceptionUtil.getMessage(user.getSession(), warnings[0]);
							jsonObj.element("WARNING", message);
						}
					}
				}
			} else if (list instanceof ArrayList) {
				// lookupMboId 2 means the third record of the session list. The cast to int
				// truncates larger values.
				mboList = (ArrayList) getSessionObject(lookupMbo);

				if (field == null || field.length() == 0) {
					jsonObj.element("ERROR", "Field cannot be NULL");
					jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
					return SUCCESS;
				}

				MboRemote indexMbo = mboList.get((int) lookupMboId);
				jsonObj.element("DATA", indexMbo.getString(field));

				indexMbo.setValue(field, value); // save mbo
				jsonObj.element("DATA", indexMbo.getString(field));

				JSONObject updatedObj = new JSONObject();
				updatedObj.element("SAVE", true);
				// In the list branch only the changed field itself is echoed under UPDATEDFLDS.
				updatedObj.element(field, indexMbo.getString(field));
				jsonObj.element("UPDATEDFLDS", updatedObj);
				
				if (indexMbo.getThisMboSet().hasWarnings()) {
					MXException[] warnings = indexMbo.getThisMboSet().getWarnings();
					if (warnings.length > 0) {
						String message = MaximoExceptionUtil.getMessage(user.getSession(), warnings[0]);
						jsonObj.element("WARNING", message);
					}
				}
			}
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("ERROR", msg);
			log.debug(msg, e);
		} catch (RemoteException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
			return ERROR;
		}

		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		return SUCCESS;
	}
	
	/**
	 * Toggle Mbo value checkbox selection.
	 * 
	 * @return response to client
	 */
	@Action(value = "toggleSelection", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String toggleSelection() {
		// Flips the selected state of one row, addressed exactly as in setListValue. An unknown
		// session entry leaves the reply empty.
		JSONObject jsonObj = new JSONObject();
		try {
			Object list = getSessionObject(lookupMbo);
			if (list instanceof MboSetRemote) {
				mboSet = (MboSetRemote) getSessionObject(lookupMbo);
				if (mboSet != null) {
					MboRemote mboRemote = mboSet.getMboForUniqueId(lookupMboId);
					
					if (mboRemote.isSelected()) {
						mboRemote.unselect();
					} else {
						mboRemote.select();
					}

					jsonObj.element("SAVE", true);
				}
			} else if (list instanceof ArrayList) {
				mboList = (ArrayList) getSessionObject(lookupMbo);

				MboRemote indexMbo = mboList.get((int) lookupMboId);
				if (indexMbo.isSelected()) {
					indexMbo.unselect();
				} else {
					indexMbo.select();
				}
				
				jsonObj.element("SAVE", true);
			}
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("ERROR", msg);
			log.debug(msg, e);
		} catch (RemoteException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
			return ERROR;
		}

		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		return SUCCESS;
	}
	
	/**
	 * Toggle Mbo value checkbox check.
	 * 
	 * @return response to client
	 */
	@Action(value = "toggleCheck", results = { @Result(name = SUCCESS, type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String toggleCheck() {
		JSONObject jsonObj = new JSONObject();
		try {
			Object list = getSessionObject(lookupMbo);
			
			// Unlike setListValue, the field check comes before the session type is looked at.
			if (field == null || field.length() == 0) {
				jsonObj.element("ERROR", "Field cannot be NULL");
				jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
				return SUCCESS;
			}
			
			if (list instanceof MboSetRemote) {
				mboSet = (MboSetRemote) getSessionObject(lookupMbo);
				if (mboSet != null) {
					MboRemote mboRemote = mboSet.getMboForUniqueId(lookupMboId);
					// This local value hides the bound value field, so the request's value plays
					// no part. The stored boolean is simply inverted.
					boolean value = !mboRemote.getBoolean(field);
					mboRemote.setValue(field, value); // save mbo
					
					JSONObject updatedObj = new JSONObject();
					updatedObj.element("SAVE", true);
					jsonObj.element("UPDATEDFLDS", updatedObj);
				}
			} else if (list instanceof ArrayList) {
				mboList = (ArrayList) getSessionObject(lookupMbo);

				MboRemote indexMbo = mboList.get((int) lookupMboId);
				
				boolean value = !indexMbo.getBoolean(field);
				indexMbo.setValue(field, value); // save mbo
				
				JSONObject updatedObj = new JSONObject();
				updatedObj.element("SAVE", true);
				jsonObj.element("UPDATEDFLDS", updatedObj);
			}
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			jsonObj.element("ERROR", msg);
			log.debug(msg, e);
		} catch (RemoteException e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			jsonObj.element("ERROR", e.getMessage());
			log.error(e.getMessage(), e);
			return ERROR;
		}

		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		return SUCCESS;
	}
	
	/**
	 * Prepares the document browser page.
	 * 
	 * @return response to client
	 */
	@Action(value = "browser", results = {
			@Result(name = SUCCESS, location = "../doclinks/browser.jsp") })
	public String browser() {
		try {
			// The full request URL is kept in currentAction for the browser page.
			currentAction = request.getRequestURL().toString();

			mboName = getSessionValueByName("CURRENTMBONAME");
			populateMbo(mboName, getSessionValueByName("CURRENTAPPNAME"));

			return SUCCESS;
		} catch (Exception e) // base exception.
		{
			log.error(e.getMessage(), e);
			addActionError(e.getMessage());
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	
	/**
	 * Views document links.
	 * 
	 * @return response to client
	 */
	@Action(value = "doclinks", results = {
			@Result(name = SUCCESS, location = "../doclinks/main.jsp"),
			@Result(name = ERROR, location = "../doclinks/main.jsp") })
	public String doclinks() {
		// A null relationship falls back to DOCLINKS in the overload below.
		return doclinks(null);
	}

	/**
	 * Views document links.
	 * 
	 * @param docLinksRelationship
	 * @return response to client
	 */
	@SuppressWarnings("rawtypes")
	protected String doclinks(String docLinksRelationship) {
		try {
			if (docLinksRelationship == null
					|| docLinksRelationship.equals("")) {
				docLinksRelationship = "DOCLINKS";
			}

			// The current record is loaded, or refreshed, and then its attachment rows are paged
			// into mboList before being wrapped for the page.
			mboName = getSessionValueByName("CURRENTMBONAME");
			populateMbo(mboName, getSessionValueByName("CURRENTAPPNAME"));
			populateMboListByRelationship(mboName, docLinksRelationship);

			if (mboList != null && mboList.size() > 0) {
				convertedMboList = convertToDocLinks(mboList);
			}

			// The current record's set is saved even though nothing above changes the record.
			mbo.getThisMboSet().save();

			hostServer = MaximoHelper.getInstance().getHttpServer();
			String host = hostServer;
			// The configured host is used unless it is empty, contains localhost, still holds the
			// <server name> placeholder, or starts with http. Then the request's own server name,
			// port and context path are used.
			if (host == null || host.equals("") || host.contains("localhost")
					|| host.contains("<server name>") || host.startsWith("http")) {
				// Default ports are left out: server HOST on port 8080 with context /ctx gives
				// HOST:8080/ctx, while port 443 gives HOST/ctx.
				if (request.getServerPort() == 80 || request.getServerPort() == 443) {
					host = request.getServerName() 
							+ request.getContextPath();
				} else {
					host = request.getServerName() + ":" 
							+ request.getServerPort() 
							+ request.getContextPath();
				}
			}
			// The upload link carries the session user's token and identifies the owner record by
			// unique id and object name.
			ezPhotoURL = "ezphoto://"
					+ host
					+ "/doclinks/doUploadJSon.action?token=" + user.getToken() + "&ownerId="
					+ mbo.getUniqueIDValue() + "&ownerTable=" + mbo.getName();

			// A throwaway DOCLINKS record with APP set to the current application is used only to
			// get the document type value list for that application.
			MboRemote doclinksMbo = simpleService.getFakeMbo("DOCLINKS");
			doclinksMbo.setValue("APP",
					mbo.getThisMboSet().getApp());
			MboSetRemote docTypeList = doclinksMbo
					.getList("DOCTYPE");

			list = new ArrayList();
			for (MboRemote currMbo = docTypeList.moveFirst(); currMbo != null; currMbo = docTypeList
					.moveNext()) {
				// getString on the set reads the row the moveFirst/moveNext cursor is on, so each
				// type is added once.
				list.add(docTypeList.getString("DOCTYPE"));
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * Converts Mbo list to DocLinks list.
	 * 
	 * @param mboList
	 * @return a converted list
	 * @throws RemoteException
	 *             , MXException
	 */
	@SuppressWarnings("rawtypes")
	protected List convertToDocLinks(List mboList) throws RemoteException,
			MXException {
		// Each attachment record is wrapped in a DocInfo whose web URL depends on server settings.
		List newMboList = new ArrayList();

		DesEncrypter enc = DesEncrypter.getInstance();
		Iterator<MboRemote> iter = mboList.iterator();
		while (iter.hasNext()) {
			MboRemote element = iter.next();
			DocInfo d = new DocInfo();
			d.setDocinfoMbo(element);
			String weburl = element.getString("WEBURL");
			// When the server property mxe.doclink.securedAttachment is "true" (any case), the
			// stored URL is encrypted into a parameter of the secured-attachment action instead of
			// being exposed.
			if (user.getSession().getMXServerRemote()
					.getProperty("mxe.doclink.securedAttachment",
							user.getSession().getUserInfo())
					.equalsIgnoreCase("true")) {
				d.setWeburl("../doclinks/viewSecuredAttachment.action?filePath="
						+ enc.encryptURL(weburl));
			} else {
				// Otherwise, when both an internal and a DMZ server are configured, the internal
				// server text in the URL is replaced by the DMZ one. replaceAll reads the internal
				// value as a regular expression.
				if (MaximoHelper.getInstance().getDoclinksInternalServer() != null
						&& !MaximoHelper.getInstance()
								.getDoclinksInternalServer().equals("")
						&& MaximoHelper.getInstance().getDoclinksDMZServer() != null
						&& !MaximoHelper.getInstance().getDoclinksDMZServer()
								.equals("")) {
					weburl = weburl.replaceAll(
							MaximoHelper.getInstance()
									.getDoclinksInternalServer(), MaximoHelper
									.getInstance().getDoclinksDMZServer());
				}
				d.setWeburl(weburl);
			}

			newMboList.add(d);
		}

		return newMboList;
	}

	/**
	 * lists reports
	 * 
	 * @return the result to client
	 */
	@Action(value = "reports", results = {
			@Result(name = SUCCESS, location = "../report/list.jsp"),
			@Result(name = ERROR, location = "../report/list.jsp") })
	public String reports() {
		try {
			String appName = getSessionValueByName("CURRENTAPPNAME");
			// With no current application, nothing is queried and the page gets a null mboList.
			if (appName != null && appName.length() > 0) {
				MboSetRemote reportMboSet = user.getSession().getMboSet(
						"REPORT");

				// display by report authorization or report application
				// authorization of the user's groups
				reportMboSet
						.setFlag(39L, true);
				// The two authorization paths, through report groups and through application
				// groups, are joined with OR.
				reportMboSet.setQbeExactMatch(true);
				reportMboSet.setQbe(
						"REPORTAUTH.MAXGROUP.GROUPUSER.MAXUSER.USERID", user.getUserId());
				reportMboSet.setQbe("REPORTAPPAUTH.MAXGROUP.GROUPUSER.MAXUSER.USERID", user.getUserId());
				reportMboSet.setQbeOperatorOr();
				// The OR-ed criteria are frozen into the where clause, so resetting the QBE
				// afterwards lets the three criteria below combine with it.
				reportMboSet.setWhere(reportMboSet.getUserAndQbeWhere());
				reportMboSet.resetQbe();
				reportMboSet.setQbe("RUNTYPE", "BIRT"); // set BIRT reports
				reportMboSet.setQbe("DETAIL", "1");
				reportMboSet.setQbe("APPNAME", appName);
				reportMboSet.reset();
	
				populateMboList(reportMboSet);
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * runs report and download it to the client
	 * 
	 * @return response to the client
	 */
	@Action(value = "runreport", results = {
			@Result(name = SUCCESS, type = "stream", params = {
					"contentType", "application/pdf", 
					"contentDisposition",
					"inline; filename=report.pdf", "allowCaching", "false",
					"contentLength", "%{streamLength}", "inputName",
					"reportStream" }),
			@Result(name = INPUT, type = "redirect", location = "reports.action", params = {"id", "${id}"}),
			@Result(name = ERROR, type = "redirect", location = "reports.action", params = {"id", "${id}"}) 
	})
	public String runReport() {
		try {
			byte[] bytes = null;
			// The current record supplies the report filter, while the report row itself is looked
			// up by the bound id.
			String currentMboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(currentMboName);

			if (mbo != null) {
				MboSetRemote reportMboSet = user.getSession().getMboSet(
						"REPORT");
				MboRemote reportMbo = reportMboSet.getMboForUniqueId(id);
				String reportName = reportMbo.getString("REPORTNAME");
				// The output name is the design name with rptdesign replaced, so wo.rptdesign
				// becomes wo.pdf.
				String pdfFileName = reportName.replace("rptdesign", "pdf");
				// The where parameter restricts the report to the current record, for example
				// WORKORDER.WORKORDERID=42 for a record with unique id 42.
				ReportParameterData objParam = new ReportParameterData();
				objParam.addParameter("where", mbo.getName() + "." + mbo.getUniqueIDName() + "="
						+ mbo.getUniqueIDValue());
				ReportAdminServiceRemote serviceRemote = (ReportAdminServiceRemote) user
						.getSession().getMXServerRemote()
						.lookup("BIRTREPORT");
				
				// Without permission to run the report, id is switched to the record's id, and the
				// INPUT redirect returns to reports.action for that record.
				if (!serviceRemote.isAuthorizedToRunReport(mbo.getUserInfo(),
						reportName, mbo.getThisMboSet().getParentApp())) {
					id = mbo.getUniqueIDValue();
					setMessage(new EZMessage(mbo.getMessage("reports",
							"noreportsec"), "c"));
					return INPUT;
				}

				bytes = serviceRemote.runReport(user.getSession()
						.getUserInfo(), reportName, mbo.getThisMboSet().getParentApp(),
						objParam, pdfFileName, "pdf");
			}

			// With no current record, bytes stays null and this constructor throws
			// NullPointerException, so the general catch returns ERROR.
			reportStream = new ByteArrayInputStream(bytes);

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * prepares email report page
	 * 
	 * @return the response to the client
	 */
	@Action(value = "emailreport", results = {
			@Result(name = SUCCESS, location = "../report/email.jsp"),
			@Result(name = ERROR, location = "../report/email.jsp") })
	public String emailReport() {
		try {
			String currentMboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(currentMboName);

			// The email page gets the report row in mbo, replacing the current record. This
			// happens only when a current record exists.
			if (mbo != null) {
				MboSetRemote reportMboSet = user.getSession().getMboSet(
						"REPORT");
				mbo = reportMboSet.getMboForUniqueId(id);
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * emails report
	 * 
	 * @return the response to the client
	 */
	@Action(value = "doemailreport", results = {
			@Result(name = SUCCESS, location = "emailreport.action", type = "redirect", params = {"id", "${id}"}),
			@Result(name = ERROR, location = "emailreport.action", type = "redirect", params = {"id", "${id}"}) 
	})
	public String doEmailReport() {
		// Schedules a one-off report run that emails its output. It adds a REPORTSCHED row and a
		// cron task instance of REPORTSCHEDULE with the record filter as a parameter.
		try {
			String currentMboName = getSessionValueByName("CURRENTMBONAME");
			mbo = (MboRemote) getSessionObject(currentMboName);

			if (mbo != null) {
				MboSetRemote reportMboSet = user.getSession().getMboSet("REPORT");
				MboRemote reportMbo = reportMboSet.getMboForUniqueId(id);
				String reportName = reportMbo.getString("REPORTNAME");
				// The once schedule is built from the server's current time and the session's
				// locale and timezone, so the run starts as soon as the cron task picks it up.
				String schedule = ReportUtil.convertOnceToSchedule(
						user.getSession().getMXServerRemote().getDate(), user.getSession().getLocale(), user.getSession().getTimeZone());

				MboSetRemote reportSchedSet = user.getSession().getMboSet("REPORTSCHED");
				MboRemote reportSched = reportSchedSet.add();
				reportSched.setValue("REPORTNAME", reportName);
				reportSched.setValue("APPNAME", reportMbo.getString("APPNAME"));
				reportSched.setValue("USERID", user.getUserId());
				reportSched.setValue("TYPE", "once");
				
				// Recipients, subject and comments come from the bound email fields, and locale
				// parts from the session, so the report renders in the requester's language.
				reportSched.setValue("EMAILUSERS", emailUsers);
				reportSched.setValue("EMAILSUBJECT", emailSubject);
				reportSched.setValue("EMAILCOMMENTS", emailComments);
				reportSched.setValue("COUNTRY", user.getSession().getLocale().getCountry());
				reportSched.setValue("LANGUAGE", user.getSession().getLocale().getLanguage());
				reportSched.setValue("VARIANT", user.getSession().getLocale().getVariant());
				reportSched.setValue("TIMEZONE", user.getSession().getTimeZone().getID());
				reportSched.setValue("LANGCODE", user.getSession().getUserInfo().getLangCode());

				// The cron task definition is reached through the $parent relation with an
				// explicit where clause on the definition name.
				MboRemote cronTaskDef = ((ReportSchedRemote) reportSched).getMboSet("$parent",
						"crontaskdef",
						"crontaskname='REPORTSCHEDULE'")
								.getMbo(0);
				MboSetRemote cronTaskInstSet = cronTaskDef.getMboSet("CRONTASKINSTANCE");
				// The new cron instance, its parameter rows and several values use the flag 11L,
				// passed through as written.
				MboRemote cron = cronTaskInstSet.add(11L);
				cron.setValue("SCHEDULE", schedule);
				// The instance name is the server time as a count of milliseconds, and it is
				// written to both the cron instance and the schedule row to link them.
				String cronInstancename = String.valueOf(user.getSession()
						.getMXServerRemote().getDate().getTime());
				cron.setValue("INSTANCENAME",
						cronInstancename);
				cron.setValue("CRONTASKNAME", "REPORTSCHEDULE");
				cron.setValue("ACTIVE", "1");
				cron.setValue("AUTOREMOVAL", "1");
				cron.setValue("HASLD", "0", 11L);
				cron.setValue("RUNASUSERID", user.getUsername());

				reportSched.setValue("INSTANCENAME",
						cron.getString("INSTANCENAME"));
				reportSched.setValue("CRONTASKNAME",
						cron.getString("CRONTASKNAME"));

				// Save report parameter
				MboSetRemote cronParamSet = cron.getMboSet("PARAMETER");
				// Only report parameters named WHERE, in any case, are copied, and their value is
				// the current record's unique-id clause.
				MboSetRemote reportParamSet = user.getSession().getMboSet("REPORTPARAM");
				reportParamSet.setQbe("REPORTNAME",
						reportName);
				reportParamSet.reset();
				MboRemote reportParamMbo = null;
				for (int i = 0; (reportParamMbo = reportParamSet.getMbo(i)) != null; i++) {
					String paramName = reportParamMbo.getString("PARAMNAME");

					if (paramName.toUpperCase().equals("WHERE")) {
						MboRemote cronParam = cronParamSet
								.add(11L);
						cronParam.setValue("CRONTASKNAME",
								"REPORTSCHEDULE", 11L);
						cronParam.setValue("INSTANCENAME",
								cronInstancename, 11L);
						cronParam.setValue("PARAMETER", paramName, 11L);
						cronParam.setValue(
								"VALUE",
								mbo.getName() + "." + mbo.getUniqueIDName() + "=" + mbo.getUniqueIDValue(),
								11L);
					}
				}

				// One save on the schedule set ends the request. Without a current record the
				// action returns SUCCESS with no message.
				reportSchedSet.save();

				setMessage(new EZMessage("Report has been scheduled",
						"d"));
				return SUCCESS;
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * lists sites for changing the default insert site
	 * 
	 * @return the response to the client
	 */
	@Action(value = "changedefinsertsite", results = {
			@Result(name = SUCCESS, location = "../common/changedefinsertsite.jsp"),
			@Result(name = ERROR, location = "../common/systemmessage.jsp") })
	@SuppressWarnings("unchecked")
	public String changeDefInsertSite() {
		mboName = getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote) getSessionObject(mboName);

		try {
			if (mbo != null) {
				// The session entry is replaced by a fresh copy of the same record before the site
				// list is built.
				setSessionObject(mboName,
						simpleService.findById(mboName, mbo.getUniqueIDValue()));
				list = new ArrayList<String>();

				// get list of sites the user has access to
				String currentSite = mbo.getInsertSite();
				// The profile's site string is parsed by blanking brackets and quotes: ('A','B')
				// becomes A and B after splitting on commas and trimming.
				String accessibleSites = user.getSession().getProfile().getSitesString();

				if (accessibleSites != null) {
					// get Sites - parse out unwanted chars
					accessibleSites = accessibleSites.replace('(', ' ')
							.replace(')', ' ').replace('\'', ' ');
					accessibleSites = accessibleSites.trim();

					String[] accessibleSiteArr = accessibleSites.split(",");

					for (int counter = 0; counter != accessibleSiteArr.length; counter++) {
						list.add(accessibleSiteArr[counter].trim());
					}

					// The current insert site is removed from the choices. List.remove(Object)
					// drops only its first occurrence.
					list.remove(currentSite);
					
					return SUCCESS;
				}
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * changes default insert site
	 * 
	 * @return the response to the client
	 */
	@Action(value = "dochangedefinsertsite", results = {
			@Result(name = SUCCESS, location = "${currentAction}", type = "redirect"),
			@Result(name = ERROR, location = "${currentAction}", type = "redirect") })
	public String doChangeDefInsertSite() {
		// This always works on the user's own MAXUSER session entry, whatever record is current.
		mboName = "MAXUSER";
		mbo = (MboRemote) getSessionObject(mboName);

		try {
			if (newSite == null) {
				setMessage(new EZMessage(mbo.getMessage("system", "null",
						new String[] { mbo.getMboValueInfoStatic("DEFSITE").getTitle() }),
						"a"));
				return ERROR;
			}

			// The session profile's insert site is changed before the user record is saved. A
			// failing save leaves the profile changed.
			user.getSession().getProfile().setInsertSite(newSite);
			mbo.setValue("DEFSITE", newSite);
			mbo.getThisMboSet().save();
			// The session user and its SESSION_USER attribute are updated, and the MAXUSER entry
			// is cleared so the next view reloads it.
			user.setSiteId(newSite);
			request.getSession().setAttribute("SESSION_USER", user);
			
			id = mbo.getUniqueIDValue();
			setSessionObject(mboName, null);
			
			setMessage(new EZMessage(mbo.getMessage("system", "saverecord"), "d"));
			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * lists system status
	 * 
	 * @return the result to the client
	 */
	@Action(value = "changestatus", results = {
			@Result(name = SUCCESS, location = "../common/changestatus.jsp"),
			@Result(name = ERROR, location = "../common/systemmessage.jsp") })
	public String changeStatus() {
		mboName = getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote) getSessionObject(mboName);

		try {
			if (mbo != null) {
				// Pending changes are saved first through save(), which reloads mbo and sets a
				// message. The status list below uses whatever record save() left in mbo.
				if (mbo.toBeSaved()) {
					save();
				}
				
				mboList = new ArrayList<MboRemote>();
				MboSetRemote mboSet = null;

				// Stateful records offer only their valid next statuses and stop with
				// StatusChangeNotAllowed when there is none. Other records fall back to the STATUS
				// value list.
				if (mbo instanceof StatefulMboRemote) {
					mboSet = ((StatefulMboRemote) mbo).getValidStatusList();
					if (mboSet.getMbo(0) == null) {
						setMessage(new EZMessage(mbo.getMessage("system",
								"StatusChangeNotAllowed"),
								"a"));
						return ERROR;
					}
				} else {
					mboSet = mbo.getList("STATUS"); // For UDO support
				}

				// This local mboSet hides the field of the same name, and the rows go into mboList
				// for the page.
				populateMboList(mboSet);
			}

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * changes system status
	 * 
	 * @return the response to the client
	 */
	@Action(value = "dochangestatus", results = {
			@Result(name = SUCCESS, location = "${currentAction}", type = "redirect"),
			@Result(name = ERROR, location = "${currentAction}", type = "redirect") })
	public String doChangeStatus() {
		mboName = getSessionValueByName("CURRENTMBONAME");
		mbo = (MboRemote) getSessionObject(mboName);

		try {
			// A missing newStatus is reported with the catalog "null" message filled with the
			// STATUS attribute's title.
			if (newStatus == null) {
				setMessage(new EZMessage(mbo.getMessage("system", "null",
						new String[] { mbo.getMboValueInfoStatic("STATUS").getTitle() }),
						"a"));
				return ERROR;
			}

			// canChangeStatus runs before changeStatus, which gets the server date and the bound
			// memo.
			if (mbo instanceof StatefulMboRemote) {
				((StatefulMboRemote) mbo).canChangeStatus(newStatus);
				((StatefulMboRemote) mbo).changeStatus(newStatus,
						user.getSession().getMXServerRemote().getDate(), memo);
			} else {
				mbo.setValue("STATUS", newStatus); // For UDO support
			}

			mbo.getThisMboSet().save();

			id = mbo.getUniqueIDValue();
			setSessionObject(mboName, null);

			setMessage(new EZMessage(mbo.getMessage("system", "saverecord"), "d"));
			return SUCCESS;
		} catch (MXException e) {
			// After a failed save the session entry is dropped, so the next load fetches the
			// record again without the rejected change. Only MXException and RemoteException are
			// caught here.
			setSessionObject(mboName, null); // mbo save failed, delete session
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * clears advancedsearch
	 * 
	 * @return the response to the client
	 */
	@Action(value = "clearadvancedsearch", results = {
			@Result(name = SUCCESS, location = "advancedsearch.action", type = "redirect"),
			@Result(name = ERROR, location = "advancedsearch.action", type = "redirect")
	})
	public String clearadvancedsearch() {
		try {
			clearMboSession("ADVANCEDSEARCHMBO");
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * lists queries
	 * 
	 * @param appName
	 */
	protected void listQueries(String appName) throws RemoteException,
			MXException, BaseMaximoException {
		// The saved queries of the application come from the SIGNATURE service for the session
		// user and are paged into mboList.
		SignatureServiceRemote signatureRemote = (SignatureServiceRemote) user
				.getSession().lookup("SIGNATURE");
		MboSetRemote mboSetRemote = signatureRemote.getQueriesForUser(appName,
				user.getSession().getUserInfo());
		if (mboSetRemote != null) {
			mboSetRemote.reset();
		}

		mboList = simpleService.paginateMboSet(mboSetRemote, pagination);
	}

	/**
	 * Creates a new mbo record
	 * 
	 * @param mboName
	 * @param appName
	 * @throws Exception if failed
	 */
	protected void create(String mboName, String appName) throws Exception {
		// An unsaved record already in the session under this name is reused; otherwise a new one
		// is added.
		mbo = (MboRemote) getSessionObject(mboName);

		try {
			if (mbo == null) {
				mbo = simpleService.add(mboName);
			}
			id = mbo.getUniqueIDValue();

			if (appName != null) {
				setMboAppName(appName);
			}

			// additionalattrs holds pipe-separated ATTR=VALUE pairs. SITEID=S1|STATUS=WAPPR sets
			// SITEID to S1 and then STATUS to WAPPR.
			String attrs = request.getParameter("additionalattrs");
			if (attrs != null) {
				String[] qbe = attrs.split("\\|");

				for (int i = 0; i < qbe.length; i++) {
					String[] attr = qbe[i].split("=");
					// A piece that splits into fewer than two parts, such as DESC, sets nothing.
					// A=B=C gives count 1 and sets A to B.
					int count = attr.length / 2;
					for (int j = 0; j < count; j++) {
						mbo.setValue(attr[j], attr[j + 1]);
					}
				}
			}

			// setMboSession also makes this name current. Framework exceptions are rethrown as
			// plain Exception carrying the readable message.
			setMboSession(mboName, mbo);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			throw new Exception(msg);
		} catch (BaseMaximoException e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		}

		setMboSession(mboName, mbo);
	}

	/**
	 * populates mboSet
	 * 
	 * @param mboRemote
	 * @param relationshipName
	 * @param appName
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 */
	protected void populateMbo(MboRemote mboRemote, String relationshipName,
			String appName) throws RemoteException, MXException,
			BaseMaximoException {
		// The child is found by the bound id inside the given relation of the owner. It is then
		// stored under the relation name and becomes current.
		mbo = simpleService.findById(mboRemote.getMboSet(relationshipName), id);
		id = mbo.getUniqueIDValue();

		setMboSession(relationshipName, mbo);
		
		if (appName != null) {
			setMboAppName(appName);
		}

		// The action bar is worked out from the owner record, not from the child.
		setupActionBar(mboRemote);
	}

	/**
	 * populates Mbo
	 * 
	 * @param mboName
	 * @param appName
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 */
	protected void populateMbo(String mboName, String appName)
			throws RemoteException, MXException, BaseMaximoException {
		// The session record is reused when its id matches the bound id or no id was bound (id of
		// 0 or less); otherwise the record is fetched by id.
		mbo = (MboRemote) getSessionObject(mboName);
		MboSetRemote thisSet = user.getSession().getMboSet(mboName);
		
		if (appName != null) {
			thisSet.setApp(appName);
		}
		
		// For example, with record 42 in the session, id 0 or 42 keeps 42, while id 57 fetches 57.
		if (mbo != null && (mbo.getUniqueIDValue() == id || id <= 0)) {
			// An unmodified record is fetched again to pick up others' changes. A record with
			// unsaved edits is kept as is so those edits survive.
			if (!mbo.toBeSaved()) { // refresh unmodified session mbo
				mbo = simpleService.findById(thisSet, mbo.getUniqueIDValue());
			}
		} else {
			mbo = simpleService.findById(thisSet, id);
		}

		// No match is reported as NullPointerException with the text No Record Found. Callers show
		// that text as the message.
		if (mbo == null) {
			throw new NullPointerException("No Record Found");
		}
		
		id = mbo.getUniqueIDValue();
		setMboSession(mboName, mbo);
		
		setupActionBar(mbo);
		
		// Access checks run only when an application is given: no READ right throws Access Denied,
		// and no SAVE right sets flag 7L on the record.
		if (appName != null) {
			if (!mbo.sigopGranted("READ")) {
				throw new BaseMaximoException("Access Denied");
			}
			
			if (!mbo.sigopGranted("SAVE")) {
				mbo.setFlag(7L, true);
			}
		}
	}

	/**
	 * populates Mbo set with the provided relationship
	 * 
	 * @param mboName
	 * @param relationship
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 */
	public void populateMboListByRelationship(String mboName,
			String relationship) throws RemoteException, MXException,
			BaseMaximoException {
		populateMboListByRelationship(mboName, relationship, "");
	}

	/**
	 * populates Mbo set with the sorted by field
	 * 
	 * @param mboName
	 * @param relationship
	 * @param sortStr
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 */
	@SuppressWarnings("unchecked")
	public void populateMboListByRelationship(String mboName,
			String relationship, String sortStr) throws RemoteException, MXException,
			BaseMaximoException {
		// The current record is loaded only when mbo is still null. Otherwise the relation is read
		// from whatever record the action already holds.
		if (mbo == null) {
			populateMbo(mboName, null);
		}

		MboSetRemote mboSet = mbo.getMboSet(relationship);
		if (mboSet != null) {
			if (sortStr != null && !sortStr.equalsIgnoreCase("")) {
				mboSet.setOrderBy(sortStr);
			}

			// The sort order is set before paging, so every page follows it.
			mboList = simpleService.paginateMboSet(mboSet, pagination);
		}
	}

	/**
	 * populates Mbo list
	 * 
	 * @param mboSet
	 */
	protected void populateMboList(MboSetRemote mboSet) {
		// Rows are appended to the existing mboList, and the list is created only when the first
		// row arrives. An empty set leaves a null mboList null.
		int i = 0;
		MboRemote mboRemote = null;

		try {
			// The post-increment reads rows 0, 1, 2 and so on until getMbo returns null.
			while ((mboRemote = mboSet.getMbo(i++)) != null) {
				if (mboList == null) {
					mboList = new ArrayList<MboRemote>();
				}

				mboList.add(mboRemote);
			}
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));

		}
	}

	/**
	 * Retrieves queries
	 * 
	 * @param owner
	 * @param appName
	 * @return the system message of processing the retrieving queries
	 */
	protected String retrieveQueries(boolean owner, String appName) {
		try {
			SignatureServiceRemote signatureRemote = (SignatureServiceRemote) user.getSession().lookup("SIGNATURE");
			MboSetRemote mboSetRemote = signatureRemote.getQueriesForUser(appName,
					user.getSession().getUserInfo());

			if (mboSetRemote != null) {
				// When owner is true only queries owned by the user are kept, matching on the
				// upper-cased user id.
				if (owner) {
					mboSetRemote.setQbe("OWNER",
							user.getUserId().toUpperCase());
				}

				mboSetRemote.reset();
			}

			mboList = simpleService.paginateMboSet(mboSetRemote, pagination);

			return SUCCESS;
		} catch (RemoteException e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}

	/**
	 * Sets query
	 * 
	 * @return the system message
	 */
	@Action(value = "setquery", results = {
			@Result(name = SUCCESS, location = "${appAction}/list.action", type = "redirect"),
			@Result(name = ERROR, location = "${currentAction}", type = "redirect") 
			}) 
	public String setquery() {
		try {
			if (id > 0) {
				// Here id is a saved query id. The returned array holds the where clause at index
				// 0 and the order-by at index 1.
				String[] parsedQuery = simpleService.getQueryByQueryIdWithOrderBy(id);
				if (parsedQuery != null) {
					String query = parsedQuery[0];
					String orderBy = parsedQuery[1];
					
					if (query != null && query.length() > 0) {
						// get main table name
						String mainTbName = simpleService.getTbNameByQueryId(id);
	
						// setup mbo set with main table name
						MboSetRemote mboSetRemote = user.getSession().getMboSet(mainTbName);
						mboSetRemote.setWhere(query);
						if (orderBy != null && orderBy.length() > 0) {
							mboSetRemote.setOrderBy(orderBy);
						}
						
						// The prepared set is left under CURRENTMBOSET for the list action the
						// SUCCESS redirect opens.
						setSessionObject("CURRENTMBOSET",	mboSetRemote);
					}
				}
			}
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch (BaseMaximoException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}

		// Failures only set the message. The action always redirects to the application's list
		// page.
		return SUCCESS;
	}

	/**
	 * Sends communication logs to recipients
	 * 
	 * @return the message system
	 */
	@Action(value = "sendcommlog", results = { @Result(name = SUCCESS, location = "${currentAction}", type = "redirect") })
	public String sendCommLog() {
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			log.debug("save - mboName:" + mboName);

			mbo = (MboRemote) getSessionObject(mboName);

			if (mbo != null) {
				log.debug("save - mboSet Where:"
						+ mbo.getThisMboSet().getUserAndQbeWhere());
			}

			// edit mode
			if (mbo.getOwner() != null) {
				// Only a communication log with an owner is sent. The first row of the owner's set
				// is stored in the session under the owner's name before sending.
				MboRemote ownerMbo = mbo.getOwner().getThisMboSet().getMbo(0);
				setSessionObject(ownerMbo.getName(), ownerMbo);
				if (mbo != null) {
					log.debug("save - mbo ID:" + id);
				}

				((CommLogRemote) mbo).sendMessage();
				// The owner's set is saved after sendMessage, so the sent log is committed with
				// the owner.
				mbo.getOwner().getThisMboSet().save();

				id = mbo.getOwner().getUniqueIDValue();

				// The log's entry is cleared and then the owner is stored. The second
				// setMboSession leaves CURRENTMBONAME naming the owner.
				setMboSession(mboName, null);
				setMboSession(mbo.getOwner().getName(), mbo.getOwner());
			}

			// The success message is set even when no owner was found and nothing was sent.
			setMessage(new EZMessage(mbo.getMessage("commlog", "sendsucceed"), "d"));
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}

		return SUCCESS;
	}
	
	/**
	 * initializes signature
	 * 
	 * @return response to client
	 */
	@Action(value = "sign", results = {
			@Result(name = SUCCESS, location = "../common/sign.jsp"),
			@Result(name = ERROR, location = "../common/sign.jsp") 
			}) 
	public String toSign() {
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			populateMbo(mboName, getSessionValueByName("CURRENTAPPNAME"));
			// id is taken from the loaded record so the signing page can post back to the same
			// record.
			id = mbo.getUniqueIDValue();

			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}
	
	/**
	 * saves signature
	 * 
	 * @return response to client
	 */
	@Action(value = "doSign", results = {
			@Result(name = SUCCESS, location = "view.action", type = "redirect", params = {"id", "${id}"}),
			@Result(name = ERROR, location = "../common/sign.jsp") 
			}) 
	public String doSign() {
		try {
			mboName = getSessionValueByName("CURRENTMBONAME");
			populateMbo(mboName, getSessionValueByName("CURRENTAPPNAME"));
			
			// save signature, stripping the data URL prefix
			signatureData = signatureData.substring("data:image/png;base64,".length());
			// signatureData must begin with the PNG data-URL prefix, because it is cut by length
			// without a check. The rest is decoded from Base64.
			byte[] buffer = Base64.decode(signatureData);
			// The signature is saved as a new image row of the record, named after the user's
			// display name and the server date.
			saveImageToLibrary(mbo, buffer);
			
			return SUCCESS;
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			log.debug(msg, e);
			setMessage(new EZMessage(msg, "a"));
			return ERROR;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}
	
	/**
	 * verify old logon password
	 * 
	 * @return response to client
	 */
	@Action(value = "verifyoldpwd", results = {
			@Result(name = SUCCESS, location = "verifyoldpwd.jsp"),
			@Result(name = ERROR, location = "verifyoldpwd.jsp") 
			}) 
	public String verifyoldpwd() {
		try {
			MboSetRemote maxUserMboSet = user.getSession().getMboSet("MAXUSER");
			// The user's own MAXUSER row is found by exact user id.
			maxUserMboSet.setQbe("USERID", user.getUserId());
			maxUserMboSet.setQbeExactMatch(true);
			MboRemote maxUserMbo = maxUserMboSet.getMbo(0);
			
			// return NPMboSet for changepassword
			NonPersistentMboSetRemote pwdMboSetRemote = (NonPersistentMboSetRemote) maxUserMbo.getMboSet("MYPROFILECHANGEPASSWORDS");
			// setup on the non-persistent password set returns the row that holds the old and new
			// password values.
			mbo = pwdMboSetRemote.setup();
			setMboSession("MYPROFILECHANGEPASSWORDS", mbo);
			// Clearing INPUTPASSWORD makes changePwd check the old password again after an earlier
			// failed attempt.
			setSessionObject("INPUTPASSWORD", null); // reset in case of verify old password again after error
			
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}
	
	/**
	 * change password by user him/herself
	 * 
	 * @return response to client
	 */
	@Action(value = "changepwd", results = {
			@Result(name = SUCCESS, location = "changepwd.jsp"),
			@Result(name = ERROR, location = "verifyoldpwd.action", type = "redirect") 
			}) 
	public String changePwd() {
		try {
			mbo = (MboRemote) getSessionObject("MYPROFILECHANGEPASSWORDS");
			String inputPassword = (String) getSessionObject("INPUTPASSWORD");
			
			// On the first call the old password comes from the request, and setting PASSWORDOLD
			// checks it. Only a value that passes is kept in the session.
			if (inputPassword == null) {
				inputPassword = request.getParameter("password");
				mbo.setValue("PASSWORDOLD", inputPassword); // verify old password
				setSessionObject("INPUTPASSWORD", inputPassword);
			}
			
			// Later visits, for example after dochangepwd fails, put the kept password back so the
			// user isn't asked again.
			mbo.setValue("PASSWORDOLD", inputPassword);
			
			return SUCCESS;
		} catch (MXException e) {
			String err = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(err, "a"));
			return ERROR;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}
	
	/**
	 * do changing password by user him/herself
	 * 
	 * @return response to client
	 */
	@Action(value = "dochangepwd", results = {
			@Result(name = SUCCESS, location = "../startcenter/main.action", type = "redirect"),
			@Result(name = ERROR, location = "changepwd.jsp") 
			}) 
	public String doChangePwd() {
		try {
			mbo = (MboRemote) getSessionObject("MYPROFILECHANGEPASSWORDS");
			((NonPersistentMboSetRemote) mbo.getThisMboSet()).execute();
			// The session keys are cleared only after execute succeeds. On failure they stay so
			// changepwd.jsp can retry.
			setSessionObject("MYPROFILECHANGEPASSWORDS", null);
			setSessionObject("INPUTPASSWORD", null);
			
			return SUCCESS;
		} catch (MXException e) {
			String err = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(err, "a"));
			addActionError(e.getMessage());
			return ERROR;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}
	
	/**
	 * cancel changing password by user him/herself
	 * 
	 * @return response to client
	 */
	@Action(value = "cancelchangepwd", results = {
			@Result(name = SUCCESS, location = "../startcenter/main.action", type = "redirect"),
			@Result(name = ERROR, location = "../startcenter/main.action", type = "redirect") 
			}) 
	public String cancelChangePwd() {
		try {
			// Dropping both keys throws away the pending password record and the kept old
			// password.
			setSessionObject("MYPROFILECHANGEPASSWORDS", null);
			setSessionObject("INPUTPASSWORD", null);
			
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}
	}
	
	/**
	 * views blob
	 */
	@Action("viewblob")
	public void viewBlob() {
		try {
			// The local set and record hide the fields of the same names. The image is looked up
			// by exact imglibID.
			MboSetRemote mboSet = user.getSession().getMboSet("IMGLIB");
			mboSet.setQbe("imglibid", Integer.toString(imglibID));
			mboSet.setQbeExactMatch(true);

			// With no match, moveFirst returns null, and the resulting exception is only logged
			// and stored as the message.
			MboRemote mbo = mboSet.moveFirst();
			imageData = mbo.getBytes("image");
			// The bytes go straight to the response, and the method returns void, so Struts
			// renders no result.
			OutputStream stream = response.getOutputStream();
			response.setContentType(mbo.getString("MIMETYPE"));
			stream.write(imageData);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
	}
	
	/**
	 * saves image into a library
	 *  
	 * @param mbo
	 * @param encodedfile
	 * @param imageName
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected void saveImageToLibrary(MboRemote mbo, byte[] encodedfile, String imageName) throws MXException, RemoteException {
		// A null record is ignored. Otherwise each call adds one image row and saves the IMGLIB
		// set at once.
		if (mbo != null) {
			MboSetRemote imglibSet = mbo.getMboSet("IMGLIB");
			MboRemote imageMbo = imglibSet.add();
			
			if (imageName == null) { // use the server time if no name given
				imageName = String.valueOf(user.getSession().getMXServerRemote().getDate().getTime());
			}
			
			// Every value is set with flag 2L, and the MIME type is always image/png, whatever the
			// uploaded file is.
			imageMbo.setValue("imagename", imageName,
					2L);
			imageMbo.setValue("image", encodedfile,
					2L);

			imageMbo.setValue("mimetype",
					"image/png", 2L);

			imglibSet.save();
		}
	}
	
	/**
	 * saves image into a library
	 *  
	 * @param ownerMbo
	 * @param encodedfile
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected void saveImageToLibrary(MboRemote ownerMbo, byte[] encodedfile) throws MXException, RemoteException {
		if (ownerMbo != null) {
			MboSetRemote imglibSet = ownerMbo.getMboSet("IMGLIB");
			MboRemote imageMbo = imglibSet.add();
			// The image name joins the display name and the server date's default text form, for
			// example the user's name, a comma and the date.
			imageMbo.setValue(
					"imagename",
					user.getSession().getUserInfo().getDisplayName() + ", " 
							+ user.getSession().getMXServerRemote().getDate(),
					2L);

			imageMbo.setValue("image", encodedfile,
					2L);
			imageMbo.setValue("mimetype",
					"image/png",
					2L);
			imglibSet.save();
		}
	}
	
	/**
	 * Sets up the action bar
	 * 
	 * @param mboRemote
	 * @throws MXException
	 * @throws RemoteException
	 * @throws BaseMaximoException 
	 */
	protected void setupActionBar(MboRemote mboRemote) throws MXException, RemoteException, BaseMaximoException {
		// The workflow actions are enabled when the record has an active assignment, or when its
		// owner is a workflow instance waiting at an interaction.
		if (mboRemote != null) {
			getActionBar().setWFActive((workflowService.getActiveAssignment(mboRemote) != null)); // tell if Route Workflow and WF_Reassign are visible/enabled or not
			
			if (!getActionBar().isWFActive()) {
				if (mboRemote.getOwner() instanceof WFInstanceRemote) {
					WFInstanceRemote instance = (WFInstanceRemote) mboRemote.getOwner();
					if (instance.atInteraction()) {
						getActionBar().setWFActive(true);
					}
				}
			}
		}
	}
	
	/**
	 * sets mbo object to the session object
	 * 
	 * @param name
	 * @param mbo
	 */
	protected void setMboSession(String name, MboRemote mbo) {
		// Storing the object and naming it current go together, so CURRENTMBONAME always names the
		// last record stored this way.
		setSessionObject(name, mbo);
		setSessionObject("CURRENTMBONAME", name);
	}
	
	/**
	 * sets application name to the session object
	 * 
	 * @param appName
	 */
	protected void setMboAppName(String appName) throws RemoteException, MXException {
		// Uses the current mbo field, so it needs a loaded record.
		setMboAppName(appName, mbo);
	}
	
	/**
	 * sets application name to the session object
	 * 
	 * @param appName
	 * @param mbo
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected void setMboAppName(String appName, MboRemote mbo) throws RemoteException, MXException {
		// The field this.mbo is fetched again from the set after the app is set, using the unique
		// id. Zombie search records are left as they are.
		setSessionObject("CURRENTAPPNAME", appName);
		mbo.getThisMboSet().setApp(appName);
		if (!mbo.isZombie()) {
			this.mbo = mbo.getThisMboSet().getMboForUniqueId(
					mbo.getUniqueIDValue());
		}
	}
	
	/**
	 * clears mbo in session
	 * 
	 * @param name
	 */
	protected void clearMboSession(String name) {
		// Also nulls mbo, so methods called later in the same request load the record again.
		setSessionObject(name, null);
		setMbo(null);
	}
	
	/**
	 * clear application sessions
	 */
	protected void clearAppSessions() {
		// CURRENTAPPNAME holds a string but is cleared the same way as the record entries.
		clearMboSession("CURRENTMBOSET");
		clearMboSession("ADVANCEDSEARCHMBO");
		clearMboSession("CURRENTAPPNAME");
	}

	/**
	 * value to setServletRequest
	 * 
	 * @param request
	 */
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * value to setServletResponse
	 * 
	 * @param response
	 */
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * gets lookup Mbo name
	 * 
	 * @return lookup Mbo name
	 */
	public String getLookupMbo() {
		return lookupMbo;
	}

	/**
	 * sets lookup Mbo name
	 * 
	 * @param lookupMbo
	 */
	public void setLookupMbo(String lookupMbo) {
		this.lookupMbo = lookupMbo;
	}

	/**
	 * gets lookup Mbo id
	 * 
	 * @return lookup Mbo id
	 */
	public long getLookupMboId() {
		return lookupMboId;
	}

	/**
	 * sets lookup Mbo id
	 * 
	 * @param lookupMboId
	 */
	public void setLookupMboId(String lookupMboId) {
		// Non-numeric input, null included, falls back to 0. The actions above treat 0 as "no
		// related row".
		try {
			this.lookupMboId = Long.valueOf(lookupMboId);
		} catch (NumberFormatException nfe) {
			this.lookupMboId = 0;
		}
	}

	/**
	 * sets lookup Mbo id
	 * 
	 * @param lookupMboId
	 */
	public void setLookupMboId(long lookupMboId) {
		this.lookupMboId = lookupMboId;
	}
	
	/**
	 * gets navigation url
	 * 
	 * @param request
	 * @return navigation url
	 */
	protected String getNavigationURL(HttpServletRequest request) {
		// Without a query string, getQueryString returns null and the result ends in ?null.
		return request.getRequestURL() + "?" + request.getQueryString();
	}

	/**
	 * gets url from the session object
	 * 
	 * @param sessionName
	 * @return url string
	 */
	protected String getSessionURLByName(String sessionName) {
		return (String) request.getSession().getAttribute(sessionName);
	}

	/**
	 * sets url to the session object
	 * 
	 * @param sessionName
	 * @param url
	 */
	protected void setSessionURL(String sessionName, String url) {
		request.getSession().setAttribute(sessionName, url);
	}

	/**
	 * gets value from the session object
	 * 
	 * @param sessionName
	 * @return string value
	 */
	protected String getSessionValueByName(String sessionName) {
		return (String) request.getSession().getAttribute(sessionName);
	}

	/**
	 * sets value to the session object
	 * 
	 * @param sessionName
	 * @param value
	 */
	protected void setSessionValue(String sessionName, String value) {
		request.getSession().setAttribute(sessionName, value);
	}

	/**
	 * sets object to the session
	 * 
	 * @param objectName
	 * @param obj
	 * 
	 */
	protected void setSessionObject(String objectName, Object obj) {
		request.getSession().setAttribute(objectName, obj);
	}

	/**
	 * gets object from the session
	 * 
	 * @param objectName
	 * @return session object
	 * 
	 */
	protected Object getSessionObject(String objectName) {
		// no name (no current record yet) reads as no object, whatever the container does with it
		return objectName == null ? null : request.getSession().getAttribute(objectName);
	}

	/**
	 * gets Mbo
	 * 
	 * @return Mbo object
	 * 
	 */
	public MboRemote getMbo() {
		return mbo;
	}

	/**
	 * sets Mbo
	 * 
	 * @param mbo
	 * 
	 */
	public void setMbo(MboRemote mbo) {
		this.mbo = mbo;
	}

	/**
	 * gets MboSet
	 * 
	 * @return MboSet object
	 * 
	 */
	public MboSetRemote getMboSet() {
		return mboSet;
	}

	/**
	 * sets MboSet
	 * 
	 * @param mboSet
	 * 
	 */
	public void setMboSet(MboSetRemote mboSet) {
		this.mboSet = mboSet;
	}

	/**
	 * gets user
	 * 
	 * @return User
	 * 
	 */
	public User getUser() {
		return user;
	}

	/**
	 * sets user
	 * 
	 * @param user
	 * 
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * gets field name
	 * 
	 * @return field
	 * 
	 */
	public String getField() {
		return field;
	}

	/**
	 * sets field name
	 * 
	 * @param field
	 * 
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * gets field value
	 * 
	 * @return value
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * sets field value
	 * 
	 * @param value
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * gets id
	 * 
	 * @return id
	 * 
	 */
	public long getId() {
		return id;
	}

	/**
	 * sets id
	 * 
	 * @param id
	 * 
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * sets id
	 * 
	 * @param id
	 * 
	 */
	public void setId(String id) {
		try {
			// Like setLookupMboId: "abc" or null gives 0, which populateMbo reads as "use the
			// session record".
			this.id = Long.valueOf(id);
		} catch (NumberFormatException nfe) {
			this.id = 0;
		}
	}

	/**
	 * gets Mbo list
	 * 
	 * @return Mbo list
	 */
	public List<MboRemote> getMboList() {
		return mboList;
	}

	/**
	 * sets Mbo list
	 * 
	 * @param mboList
	 */
	public void setMboList(List<MboRemote> mboList) {
		this.mboList = mboList;
	}

	/**
	 * sets Mbo data
	 * 
	 * @param mboData
	 */
	public void setMboData(MboValueData[][] mboData) {
		this.mboData = mboData;
	}

	/**
	 * gets Mbo data
	 * 
	 * @return mboData
	 */
	public MboValueData[][] getMboData() {
		return mboData;
	}

	/**
	 * gets currentAction
	 * 
	 * @return currentAction
	 */
	public String getCurrentAction() {
		return currentAction;
	}

	/**
	 * sets currentAction
	 * 
	 * @param currentAction
	 */
	public void setCurrentAction(String currentAction) {
		// A non-local location is replaced by null, so the redirect results that use
		// ${currentAction} never get an outside address.
		this.currentAction = isLocalLocation(currentAction) ? currentAction : null;
	}

	/**
	 * tells if a location is relative or points to this server
	 * 
	 * @param location
	 * @return true if the location stays on this server
	 */
	private boolean isLocalLocation(String location) {
		// A null location counts as local, since setCurrentAction then just stores null.
		if (location == null) {
			return true;
		}
		String trimmed = location.trim();
		// Protocol-relative forms such as //host and forms starting with a backslash are refused,
		// whatever follows.
		if (trimmed.startsWith("//") || trimmed.startsWith("\\")
				|| trimmed.startsWith("/\\")) {
			return false;
		}
		int colon = trimmed.indexOf(':');
		int slash = trimmed.indexOf('/');
		int query = trimmed.indexOf('?');
		// No colon, or a slash or question mark before the first colon, means a relative path:
		// view.action?id=5 and /a/b:c are accepted.
		if (colon == -1 || (slash != -1 && slash < colon)
				|| (query != -1 && query < colon)) {
			return true;
		}
		// Any scheme other than http or https is refused, for example mailto:x.
		String scheme = trimmed.substring(0, colon);
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return false;
		}
		if (request == null) {
			return false;
		}
		try {
			// An absolute http(s) address is accepted only if its host equals the request's server
			// name, ignoring case. Malformed URLs are refused.
			String host = new URL(trimmed).getHost();
			return host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * gets mboName
	 * 
	 * @return mboName
	 */
	public String getMboName() {
		return mboName;
	}

	/**
	 * sets mboName
	 * 
	 * @param mboName
	 */
	public void setMboName(String mboName) {
		this.mboName = mboName;
	}

	/**
	 * gets lookupSourceField
	 * 
	 * @return lookupSourceField
	 */
	public String getLookupSourceField() {
		return lookupSourceField;
	}

	/**
	 * sets lookupSourceField
	 * 
	 * @param lookupSourceField
	 */
	public void setLookupSourceField(String lookupSourceField) {
		this.lookupSourceField = lookupSourceField;
	}

	/**
	 * sets reportStream
	 * 
	 * @param reportStream
	 */
	public void setReportStream(InputStream reportStream) {
		this.reportStream = reportStream;
	}

	/**
	 * gets json parameter
	 * 
	 * @return jsonParam
	 */
	public String getJsonParam() {
		return jsonParam;
	}

	/**
	 * sets json parameter
	 * 
	 * @param jsonParam
	 */
	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	/**
	 * gets reportStream
	 * 
	 * @return reportStream
	 */
	public InputStream getReportStream() {
		return reportStream;
	}

	/**
	 * gets the length of reportStream
	 * 
	 * @return the length of reportStream
	 * @throws IOException
	 */
	public int getStreamLength() throws IOException {
		// On a fresh ByteArrayInputStream, available() is the full report size, which the
		// runreport result sends as the content length.
		return getReportStream().available();
	}

	/**
	 * gets jsonResult
	 * 
	 * @return jsonResult
	 */
	public InputStream getJsonResult() {
		return jsonResult;
	}

	/**
	 * sets json result
	 * 
	 * @param jsonResult
	 */
	public void setJsonResult(InputStream jsonResult) {
		this.jsonResult = jsonResult;
	}

	/**
	 * gets offlineModeEnabled.
	 * 
	 * @return if offline mode enabled
	 */
	public boolean isOfflineModeEnabled() {
		return offlineModeEnabled;
	}

	/**
	 * gets push mode enabled or not
	 * 
	 * @return push mode enabled or not.
	 */
	public boolean isPushEnabled() {
		return pushEnabled;
	}

	/**
	 * gets esri map service enabled or not
	 * 
	 * @return esri map service enabled or not.
	 */
	public boolean isEsriEnabled() {
		return esriEnabled;
	}

	/**
	 * gets Esri map server URL
	 * 
	 * @return Esri map server
	 */
	public String getEsriMapServer() {
		return esriMapServer;
	}

	/**
	 * gets hostServer
	 * 
	 * @return hostServer
	 */
	public String getHostServer() {
		return hostServer;
	}

	/**
	 * sets hostServer
	 * 
	 * @param hostServer
	 */
	public void setHostServer(String hostServer) {
		this.hostServer = hostServer;
	}

	/**
	 * gets updateField
	 * 
	 * @return updateField
	 */
	public String getUpdateField() {
		return updateField;
	}

	/**
	 * sets updatefield
	 * 
	 * @param updateField
	 */
	public void setUpdateField(String updateField) {
		this.updateField = updateField;
	}

	/**
	 * gets updated fields
	 * 
	 * @return updatedFlds
	 */
	public String getUpdatedFlds() {
		return updatedFlds;
	}

	/**
	 * sets updated fields
	 * 
	 * @param updatedFlds
	 */
	public void setUpdatedFlds(String updatedFlds) {
		this.updatedFlds = updatedFlds;
	}

	/**
	 * gets search fields
	 * 
	 * @return searchFlds
	 */
	public String getSearchFlds() {
		return searchFlds;
	}

	/**
	 * sets search fields
	 * 
	 * @param searchFlds
	 */
	public void setSearchFlds(String searchFlds) {
		this.searchFlds = searchFlds;
	}
	
	/**
	 * gets search
	 * 
	 * @return search
	 */
	public String getSearch() {
		return search;
	}

	/**
	 * sets search
	 * @param search
	 */
	public void setSearch(String search) {
		// The search must not be null. Duplicates from a repeated parameter collapse: "A, A"
		// becomes "A", "A, " becomes "A", and "A, B" stays as it is.
		if (search.indexOf(", ") > -1) {
			String[] s = search.split(", ");
			if (s.length == 1 || s[0].equals(s[1])) {
				search = s[0];
			}
		}
		this.search = search;
	}

	/**
	 * gets new status
	 * 
	 * @return newStatus
	 */
	public String getNewStatus() {
		return newStatus;
	}

	/**
	 * sets new status
	 * 
	 * @param newStatus
	 */
	public void setNewStatus(String newStatus) {
		this.newStatus = newStatus;
	}

	/**
	 * gets memo
	 * 
	 * @return memo
	 */
	public String getMemo() {
		return memo;
	}

	/**
	 * sets memo
	 * 
	 * @param memo
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * gets pagination information.
	 * 
	 * @return pagination information
	 */
	public Pagination getPagination() {
		return pagination;
	}

	/**
	 * sets pagination information.
	 * 
	 * @param pagination
	 */
	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	/**
	 * gets ezPhotoURL
	 * 
	 * @return ezPhotoURL
	 */
	public String getEzPhotoURL() {
		return ezPhotoURL;
	}

	/**
	 * sets ezPhotoURL
	 * 
	 * @param ezPhotoURL
	 */
	public void setEzPhotoURL(String ezPhotoURL) {
		this.ezPhotoURL = ezPhotoURL;
	}

	/**
	 * get message object
	 * 
	 * @return message object
	 */
	public EZMessage getMessage() {
		// Reading the message clears it, so a second call in the same request returns null.
		// displayMessage keeps the text for the page.
		EZMessage msg = (EZMessage) getSessionObject("MESSAGE");
		setSessionObject("MESSAGE", null);
		
		if (msg != null) {
			displayMessage = msg.getMessage();
		}

		return msg;
	}

	/**
	 * set message object
	 * 
	 * @param message
	 */
	public void setMessage(EZMessage message) {
		// The message is stored in the session, so it survives the redirects most actions here end
		// with.
		setSessionObject("MESSAGE", message);
	}

	/**
	 * gets display message
	 * 
	 * @return display message
	 */
	public String getDisplayMessage() {
		return displayMessage;
	}

	/**
	 * sets display message
	 * 
	 * @param displayMessage
	 */
	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	/**
	 * gets field name
	 * 
	 * @return field name
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * sets field name
	 * 
	 * @param fieldName
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * gets display fields
	 * 
	 * @return display fields
	 */
	public String getDispFlds() {
		return dispFlds;
	}

	/**
	 * sets display fields
	 * 
	 * @param dispFlds
	 */
	public void setDispFlds(String dispFlds) {
		this.dispFlds = dispFlds;
	}

	/**
	 * gets order by fields
	 * 
	 * @return order by field name
	 */
	public String getOrderByFlds() {
		return orderByFlds;
	}

	/**
	 * sets order by fields
	 * 
	 * @param orderByFlds
	 */
	public void setOrderByFlds(String orderByFlds) {
		this.orderByFlds = orderByFlds;
	}

	/**
	 * gets app action
	 * 
	 * @return app action
	 */
	public String getAppAction() {
		return appAction;
	}

	/**
	 * sets app action
	 * 
	 * @param appAction
	 */
	public void setAppAction(String appAction) {
		this.appAction = appAction;
	}

	/**
	 * gets email users
	 * 
	 * @return email users
	 */
	public String getEmailUsers() {
		return emailUsers;
	}

	/**
	 * sets email users
	 * 
	 * @param emailUsers
	 */
	public void setEmailUsers(String emailUsers) {
		this.emailUsers = emailUsers;
	}

	/**
	 * gets email subject
	 * 
	 * @return email subject
	 */
	public String getEmailSubject() {
		return emailSubject;
	}

	/**
	 * sets email subject
	 * 
	 * @param emailSubject
	 */
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	/**
	 * gets email comments
	 * 
	 * @return email comments
	 */
	public String getEmailComments() {
		return emailComments;
	}

	/**
	 * sets email comments
	 * 
	 * @param emailComments
	 */
	public void setEmailComments(String emailComments) {
		this.emailComments = emailComments;
	}

	/**
	 * get authorize-to user
	 * 
	 * @return authorizeto
	 */
	public String getAuthorizeto() {
		// Backed by the session, not by the authorizeto field, so the value holds across requests.
		return getSessionValueByName("AUTHORIZETO");
	}

	/**
	 * sets authorize-to user
	 * 
	 * @param authorizeto
	 */
	public void setAuthorizeto(String authorizeto) {
		setSessionValue("AUTHORIZETO", authorizeto);
	}

	/**
	 * gets string list
	 * 
	 * @return String list
	 */
	public List<String> getList() {
		return list;
	}

	/**
	 * sets String list
	 * 
	 * @param list
	 */
	public void setList(List<String> list) {
		this.list = list;
	}
	
	/**
	 * gets new site
	 * 
	 * @return newSite
	 */
	public String getNewSite() {
		return newSite;
	}

	/**
	 * sets new site
	 * 
	 * @param newSite
	 */
	public void setNewSite(String newSite) {
		this.newSite = newSite;
	}

	/**
	 * gets image library id
	 * 
	 * @return imglibID
	 */
	public int getImglibID() {
		return imglibID;
	}

	/**
	 * sets image library id
	 * 
	 * @param imglibID
	 */
	public void setImglibID(int imglibID) {
		this.imglibID = imglibID;
	}

	/**
	 * gets image data
	 * 
	 * @return imageData
	 */
	public byte[] getImageData() {
		return imageData;
	}

	/**
	 * sets image data
	 * 
	 * @param imageData
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	/**
	 * gets signature data
	 * 
	 * @return signatureData
	 */
	public String getSignatureData() {
		return signatureData;
	}

	/**
	 * sets signature data
	 * 
	 * @param signatureData
	 */
	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}

	/**
	 * gets converted mbo list
	 * 
	 * @return converted mbo list
	 */
	@SuppressWarnings("rawtypes")
	public List getConvertedMboList() {
		return convertedMboList;
	}

	/**
	 * sets converted mbo list
	 * 
	 * @param convertedMboList
	 */
	@SuppressWarnings("rawtypes")
	public void setConvertedMboList(List convertedMboList) {
		this.convertedMboList = convertedMboList;
	}


	/**
	 * gets action bar
	 * 
	 * @return action bar
	 */
	public EZActionBar getActionBar() {
		return actionBar;
	}

	/**
	 * sets action bar
	 * 
	 * @param actionBar
	 */
	public void setActionBar(EZActionBar actionBar) {
		this.actionBar = actionBar;
	}
	
	/**
	 * gets selected row
	 * 
	 * @return the int row of the check box.
	 */
	public int getRow() {
		return row;
	}
	
	/**
	 * set selected row
	 * 
	 * @param row
	 */
	public void setRow(int row) {
		this.row = row;
	}

	/**
	 * gets selected row
	 * 
	 * @return the int row of the check box.
	 */
	public int getSelectedrow() {
		return selectedrow;
	}

	/**
	 * set selected row
	 * 
	 * @param selectedrow
	 */
	public void setSelectedrow(int selectedrow) {
		this.selectedrow = selectedrow;
	}
	
	/**
	 * gets transaction service
	 * 
	 * @return transactionService
	 */
	public TransactionService getTransactionService() {
		return transactionService;
	}

	/**
	 * sets transaction service
	 * 
	 * @param transactionService
	 */
	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	/**
	 * gets error transaction count
	 * 
	 * @return transactionErrorCount
	 */
	public int getTransactionErrorCount() {
		try {
			// Any failure while counting is logged and shown as 0 errors.
			return transactionService.getTransactionErrorsByUser(user).size();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			
			return 0;
		}
	}
}
