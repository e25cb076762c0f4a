/*
 * Struts action under /offline that takes uploaded offline data from a mobile device and applies
 * it to Maximo. doUploadOfflineData hands the whole JSON payload to OfflineSyncService and streams
 * the service's JSON reply back. transactEMMOfflineAttachment turns one uploaded attachment entry
 * into a copied file plus DOCINFO and DOCLINKS records, then marks its transaction PROCESSED. The
 * protected getAutoKeyMap, saveAutoKeyMap, getUploadedEntityJson and setValue helpers read entity
 * JSON from jsonTxRequest and copy its fields onto Maximo business objects. Prototype scope gives
 * each request its own jsonParam, jsonTxRequest and deviceId.
 */
package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.offline.EMMOfflineConstants;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMColumn;
import com.fendaza.ezmaxmobile.offline.model.EMMEntity;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.offline.service.OfflineSyncService;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.DateTimeParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineConfigParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletContext;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@Component
@Scope("prototype")
@Namespace("/offline")
@ResultPath("/")
public class BaseOfflineSyncAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(BaseOfflineSyncAction.class);
	@Autowired
	protected OfflineSyncService offlineSyncService;
	@Autowired
	protected User user;

	/**
	 * Raw transaction request text that transactEMMOfflineAttachment and the one-argument
	 * getUploadedEntityJson parse; it has to be set before either is called.
	 */
	protected String jsonTxRequest;
	protected String jsonParam;
	protected InputStream jsonResult;
	/**
	 * Device id from the request; it is appended to uploaded attachment file names and is combined
	 * with the user to build the EMMDOCTRANS unique id.
	 */
	protected String deviceId;
	protected ServletContext context;

	@Action(value = "doUploadOfflineData", results = { @Result(name = "success", type = "stream", params = {
			"inputName", "jsonResult" }) })
	public String doUploadOfflineData() {
		// Created up front so the catch block has an object to add the error to when the service
		// call throws.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = offlineSyncService.uploadOfflineTransactions(jsonParam, request.getServerName(), request.getContextPath(), request.getServerPort());

		} catch (Exception ex) {

			// On failure the reply is still a SUCCESS stream, with the exception message under
			// TRANSACTIONS.transerror for the device to read.
			jsonObj.element("TRANSACTIONS", new JSONObject().element(
					"transerror", ex.getMessage()));

		}
		jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		if (log.isDebugEnabled()) {
			log.debug("json: " + jsonObj.toString());
		}
		return SUCCESS;
	}
	
	
	/**
	 * adds new attachment and sets its properties
	 * 
	 * @throws OfflineException
	 */
	public void transactEMMOfflineAttachment()
			throws OfflineException {

		try {
			// Reads the EMMDOCINFO entity from jsonTxRequest; optString turns each missing key
			// into an empty string, so none of the values below is null.
			JSONObject jsonDocLinkEntity = offlineSyncService.convertRequestEntityToJSON(EMMOfflineConstants.EMMDOCINFO, jsonTxRequest);
			String strDocID = jsonDocLinkEntity.optString("_ID");
			String strOwnerEntity = jsonDocLinkEntity.optString("OWNERENTITY");
			String strOwnerEntityId = jsonDocLinkEntity.optString("OWNERENTITYID");
			String strDocType = jsonDocLinkEntity.optString("DOCTYPE");
			String strDocName = jsonDocLinkEntity.optString("DOCNAME");
			String strDocDesc = jsonDocLinkEntity.optString("DOCDESCRIPTION");
			String strDocUrl = jsonDocLinkEntity.optString("DOCURLNAME");
			
			// strDocUrl contains the file name with the path information;
			// the file is looked up in the attachment upload folder under a
			// base filename extended with the user hashcode and the deviceID
			String uploadFolder = OfflineUtils.getAttachmentUploadFolder() + File.separator;
			// For example DOCURLNAME /sdcard/DCIM/pump.jpg, a user name hash code of 12345 and
			// device D1 give <upload folder>/pump_12345D1.jpg; a negative hash code gives
			// pump_-12345D1.jpg.
			strDocUrl = uploadFolder + FilenameUtils.getBaseName(strDocUrl) + "_" + user.getUsername().hashCode() + deviceId + "." + FilenameUtils.getExtension(strDocUrl);
			// Canonical paths are compared, so a device id or name that resolves outside the
			// upload folder, for example through .. segments, is rejected before any file is read.
			if (!isInsideFolder(new File(uploadFolder), new File(strDocUrl))) {
				throw new Exception("Invalid attachment file name");
			}

			// The default description is the file name taken from the original DOCURLNAME, not
			// from the renamed upload file.
			if (strDocDesc == null || strDocDesc.length() == 0) {
				strDocDesc = new File(jsonDocLinkEntity.optString("DOCURLNAME"))
						.getName();
			}

			OfflineConfigParser parser = new OfflineConfigParser();
			// The offline configuration is parsed from the servlet context on every call; an owner
			// entity missing from its entity map leaves entity null, and the upload then ends in
			// the catch-all below.
			OfflineConfig offlineConfig = parser.parse(context);
			EMMEntity entity = offlineConfig.getEntities().get(strOwnerEntity);

			String uniqueKey = null;

			Iterator<EMMColumn> it = entity.getColumns().iterator();

			// Get the Unique column key
			while (it.hasNext()) {
				EMMColumn column = it.next();
				// Only the first column flagged Y is used; a flag in any other case, such as y,
				// does not count.
				if (column.getUniqueKey() != null
						&& column.getUniqueKey().equals("Y")) {
					uniqueKey = column.getName();
					break;
				}
			}

			// Without a unique-key column the owner id cannot be mapped, so the upload stops and
			// is wrapped as an OfflineException below. Otherwise the id read from OWNERENTITYID is
			// replaced by the auto key map lookup, which is given OWNERENTITYID and the unique
			// column name.
			if (uniqueKey == null) {
				throw new Exception("Unique Key is null or empty");
			}

			// Set Owner Entity Id and Entity for further actions
			strOwnerEntityId = getAutoKeyMap(jsonDocLinkEntity,
					"OWNERENTITYID", uniqueKey);

			// Task work orders are linked under WOACTIVITY instead of WORKORDER: the set is
			// queried by exact WORKORDERID, reset runs the query, and the first row decides.
			if (strOwnerEntity.equalsIgnoreCase("WORKORDER")) {
				MboSetRemote woset = user.getSession().getMboSet("WORKORDER");
				woset.setQbe("WORKORDERID", strOwnerEntityId);
				woset.setQbeExactMatch(true);
				woset.reset();
				MboRemote wo = woset.moveFirst();
				if (wo != null && wo.getBoolean("ISTASK")) {
					strOwnerEntity = "WOACTIVITY";
				}
				woset.close();
			}

			// doclinksFolder is the document type used both for the file's target directory and
			// for the DOCINFO and DOCLINKS rows.
			String doclinksFolder = strDocType;

			// When no document type is specified in the mobile application
			// we will set the doclinks type based on the EZMaxMobile
			// doclinks folder setting, then the app's document types
			if (strDocType == null || strDocType.isEmpty()) {
				// After the EZMaxMobile folder setting, the next fallback is the first DOCTYPE
				// listed for the current app on a DOCLINKS object from getFakeMbo, and the last is
				// Images.
				doclinksFolder = MaximoHelper.getInstance()
						.getDoclinksFolder();
				if (doclinksFolder == null || doclinksFolder.length() == 0) {
					// The app name is read from the session only when a servlet request is
					// present; without one this step is skipped.
					String appName = request == null ? null : getSessionValueByName("CURRENTAPPNAME");
					if (appName != null && !appName.equals("")) {

						MboRemote doclinksMbo = simpleService
								.getFakeMbo("DOCLINKS");
						doclinksMbo.setValue("APP", appName);
						MboSetRemote docTypeList = doclinksMbo
								.getList("DOCTYPE");
						MboRemote docTypeMbo = null;
						if (docTypeList != null
								&& (docTypeMbo = docTypeList.getMbo(0)) != null) {
							doclinksFolder = docTypeMbo.getString("DOCTYPE");
						}
					}
				}
				if (doclinksFolder == null || doclinksFolder.length() == 0) {
					doclinksFolder = "Images";
				}
			}

			// The file is copied into the directory configured for the document type under its
			// renamed upload name, and that full path becomes URLNAME and NEWURLNAME.
			String dir = simpleService.findDefaultPathByDocType(doclinksFolder,
					user);
			String filePath = dir + File.separator + FilenameUtils.getName(strDocUrl);
			log.debug("Maximo Doclinks File Path: " + filePath);
			FileUtils.copyFile(new File(strDocUrl), new File(filePath));

			MboRemote docInfoMbo = simpleService.add("DOCINFO", user);
			docInfoMbo.setValue("DOCUMENT", strDocName);
			docInfoMbo.setValue("DESCRIPTION", strDocDesc);
			docInfoMbo.setValue("DOCTYPE", doclinksFolder);

			// UrlType is a domain in multilingual form.
			String baseLang = user.getSession().getMXServerRemote()
					.getBaseLang();
			// With a base language other than EN, URLTYPE is set from the domain entry whose
			// MAXVALUE is FILE, and left unset if there is none; for EN the literal FILE is
			// written.
			if (baseLang != null && !baseLang.equals("EN")) {
				MboSetRemote urlDomainSet = docInfoMbo.getList("URLTYPE");
				urlDomainSet.setQbe("MAXVALUE", "FILE");
				urlDomainSet.setQbeExactMatch(true);
				if (!urlDomainSet.isEmpty()) {
					docInfoMbo.setValue("URLTYPE", urlDomainSet.moveFirst());
				}
			} else {
				docInfoMbo.setValue("URLTYPE", "FILE");
			}
			docInfoMbo.setValue("URLNAME", filePath);
			docInfoMbo.setValue("NEWURLNAME", filePath);
			// DOCINFO is saved before the DOCLINKS row is built, and the link takes its DOCINFOID.
			docInfoMbo.getThisMboSet().save();

			MboRemote docLinkMbo = simpleService.add("DOCLINKS", user);
			docLinkMbo.setValue("DOCTYPE", doclinksFolder);
			docLinkMbo.setValue("OWNERTABLE", strOwnerEntity);
			docLinkMbo.setValue("OWNERID", strOwnerEntityId);
			docLinkMbo.setValue("DOCINFOID", docInfoMbo.getInt("DOCINFOID"));
			docLinkMbo.setValue("DOCUMENT", strDocName);
			// After the link is saved, EMMDOCTRANS records the new DOCINFOID against the device's
			// own _ID and a user-and-device id. The transaction is then marked PROCESSED, looked
			// up by the hash code of the entity JSON text, so that key depends on the exact JSON
			// string.
			docLinkMbo.getThisMboSet().save();
			
			// create unique id for the user and device
			String uid = OfflineUtils.createUniqueId(user, deviceId);	
			// create new EMMDOCTRANS row with the generated id
			DBUtils.getInstance().insertEMMDocTrans(String.valueOf(docInfoMbo.getInt("DOCINFOID")), uid, strDocID); 
						
			// update the attachment side with the processed status
			DBUtils.getInstance().updateTransactionStatus(String.valueOf(jsonDocLinkEntity.toString().hashCode()), EMMOfflineConstants.PROCESSED, "File Uploaded");						

		} catch (MXException e) {
			// Every failure, whatever its type, is logged and rethrown as an OfflineException
			// carrying the same message and cause.
			log.error("addAttachment:", e);
			throw new OfflineException(e.getMessage(), e);
		} catch (BaseMaximoException e) {
			log.error("addAttachment:", e);
			throw new OfflineException(e.getMessage(), e);
		} catch (IOException e) {
			log.error("addAttachment:", e);
			throw new OfflineException(e.getMessage(), e);
		} catch (Exception e) {
			log.error("addAttachment:", e);
			throw new OfflineException(e.getMessage(), e);
		}

	}

	/**
	 * A separator is appended before the prefix test so a sibling folder sharing the prefix does
	 * not pass: with folder /data/up, /data/upload/x.jpg fails while /data/up/x.jpg passes.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * gets auto key map table value
	 * 
	 * @param transEntity
	 * @param keyFieldName
	 * @return
	 */
	protected String getAutoKeyMap(JSONObject transEntity, String keyFieldName) {
		return offlineSyncService.getAutoKeyMap(transEntity, keyFieldName,
				keyFieldName);
	}

	/**
	 * gets auto key map table value
	 * 
	 * @param transEntity
	 * @param keyFieldName
	 * @return
	 */
	protected String getAutoKeyMap(JSONObject transEntity,
			String keyFieldName, String parentKeyFieldName) {
		return offlineSyncService.getAutoKeyMap(transEntity, keyFieldName,
				parentKeyFieldName);
	}

	/**
	 * saves entity value to auto key map
	 * 
	 * @param objectName
	 * @param transEntity
	 * @param mboRemote
	 */
	protected void saveAutoKeyMap(String objectName, JSONObject transEntity,
			MboRemote mboRemote) {
		offlineSyncService.saveAutoKeyMap(objectName, transEntity, mboRemote);
	}

	/**
	 * converts parameter string to jsonObject
	 * 
	 * @param defaultName
	 * @param paramString
	 * @return
	 * @throws OfflineException
	 */
	protected JSONObject getUploadedEntityJson(String defaultName,
			String paramString) throws OfflineException {
		return offlineSyncService.convertRequestEntityToJSON(defaultName,
				paramString);
	}

	/**
	 * get json content from jsonTxRequest using default name as key
	 * 
	 * @param defaultName
	 * @return
	 * @throws OfflineException
	 */
	protected JSONObject getUploadedEntityJson(String defaultName)
			throws OfflineException {
		return offlineSyncService.convertRequestEntityToJSON(defaultName,
				jsonTxRequest);
	}

	/*
	 * Getters and Setters
	 * -----------------------------------------
	 */

	@Override
	public String getJsonParam() {
		return jsonParam;
	}

	@Override
	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	@Override
	public InputStream getJsonResult() {
		return jsonResult;
	}

	@Override
	public void setJsonResult(InputStream jsonResult) {
		this.jsonResult = jsonResult;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Counts null, JSONNull, an empty string and the text null as empty, so a field sent as the
	 * string null is cleared rather than stored.
	 */
	protected boolean isNull(Object value) {
		if (value == null || value == JSONNull.getInstance()
				|| value.toString().equals("")
				|| value.toString().equals("null"))
			return true;
		return false;
	}

	/**
	 * These overloads fill in defaults. With no separate JSON key, the attribute name is also the
	 * JSON key. With no type, the attribute's own type number decides. With no modifier, 0 is
	 * used.
	 */
	protected void setValue(MboRemote mbo, JSONObject json, String jsonProp, long accessModifier ) throws RemoteException, MXException, ParseException {
		 setValue(mbo, jsonProp, json, null,
				 null, accessModifier);
	}

	protected void setValue(MboRemote mbo, String mboProp, JSONObject json, String jsonProp, long accessModifier ) throws RemoteException, MXException, ParseException {
		 setValue(mbo, mboProp, json, jsonProp,
				 null, accessModifier);
	}

	protected void setValue(MboRemote mbo, JSONObject json, String jsonProp,
			Class<?> type, long accessModifier) throws RemoteException, MXException, ParseException {
		setValue(mbo, jsonProp, json, null, type, accessModifier);
	}

	protected void setValue(MboRemote mbo, JSONObject json, String jsonProp)
			throws RemoteException, MXException, ParseException {
		setValue(mbo, jsonProp, json, null,null, 0);
	}

	protected void setValue(MboRemote mbo, JSONObject json, String jsonProp,
			Class<?> type) throws RemoteException, MXException, ParseException {
		setValue(mbo, jsonProp, json, null, type, 0);
	}

	protected void setValue(MboRemote mbo, String mboProp, JSONObject json,
			String jsonProp) throws RemoteException, MXException, ParseException {
		setValue(mbo, mboProp, json, jsonProp, null, 0);
	}

	protected void setValue(MboRemote mbo, String mboProp, JSONObject json,
			String jsonProp, Class<?> type) throws RemoteException, MXException, ParseException {
		setValue(mbo, mboProp, json, jsonProp, type, 0);
	}
	
	/**
	 * Writes one JSON field to one attribute: null-like values clear it, and other values are
	 * converted by the given type or, with none, by the attribute's numeric type.
	 */
	protected void setValue(MboRemote mbo, String mboProp, JSONObject json,
			String jsonProp, Class<?> type, long accessModifier) throws RemoteException, MXException, ParseException {
		// read-only fields are only written when the access check is skipped (modifier 2)
		if ( !mbo.getMboValueData(mboProp).isReadOnly() || (2L == accessModifier )){
		
			// if jsonProp is not provided then mboProp is also used as the json key
			String mboProperty = mboProp;
			// From here mboProp is the JSON key and mboProperty the attribute name; every read
			// below uses the first and every write the second.
			if (jsonProp != null) {
				mboProp = jsonProp;
			}
			if (isNull(json.opt(mboProp))) {
				mbo.setValueNull(mboProperty, accessModifier);
			} else {
				if (type == null) {
					// Type numbers 3 and 5 are parsed with DateTimeParser. Type 5 is written as a
					// short time string in the user's locale and type 3 as a Date. Type 6 is
					// written as an int and any other type as a string.
					int typeAsInt = mbo.getMboValueInfoStatic(mboProperty)
							.getTypeAsInt();
					if (typeAsInt == 3 || typeAsInt == 5) {

						Date date = DateTimeParser.parseDateTime(json
								.optString(mboProp));

						if (mbo.getMboValueInfoStatic(mboProperty).getTypeAsInt() == 5) {
							DateFormat timeFormat = DateFormat
									.getTimeInstance(DateFormat.SHORT, mbo
											.getThisMboSet().getUserInfo()
											.getLocale());
							// The time is written once in the server's default zone and, when the
							// user has a time zone, written again in that zone, replacing the
							// first value. For example, with a UTC server, a user two hours ahead
							// and an English locale, 14:30 is written as 2:30 PM and then 4:30 PM.
							mbo.setValue(mboProperty,
									timeFormat.format(date), accessModifier);
							if (mbo.getThisMboSet().getUserInfo().getTimeZone() != null) {
								timeFormat.setTimeZone(mbo.getThisMboSet()
										.getUserInfo().getTimeZone());
								mbo.setValue(mboProperty,
										timeFormat.format(date), accessModifier);
							}
						} else {
							mbo.setValue(mboProperty, date, accessModifier);
						}

					} else if (typeAsInt == 6) {
						// optInt yields 0 when the text is not a number, so such input is stored
						// as 0 rather than rejected.
						mbo.setValue(mboProperty, json.optInt(mboProp), accessModifier);
					} else {
						mbo.setValue(mboProperty, json.optString(mboProp), accessModifier);
					}
				} else if(type.equals(Date.class)) {
					Date date = DateTimeParser.parseDateTime(json
							.optString(mboProp));

					if (mbo.getMboValueInfoStatic(mboProperty).getTypeAsInt() == 5) {
						DateFormat timeFormat = DateFormat
								.getTimeInstance(DateFormat.SHORT, mbo
										.getThisMboSet().getUserInfo()
										.getLocale());
						mbo.setValue(mboProperty,
								timeFormat.format(date), accessModifier);
						if (mbo.getThisMboSet().getUserInfo().getTimeZone() != null) {
							timeFormat.setTimeZone(mbo.getThisMboSet()
									.getUserInfo().getTimeZone());
							mbo.setValue(mboProperty,
									timeFormat.format(date), accessModifier);
						}
					} else {
						mbo.setValue(mboProperty, date, accessModifier);
					}
				}
				else if (type.equals(Integer.class)) {
					mbo.setValue(mboProperty, json.optInt(mboProp), accessModifier); 
				} else {
					mbo.setValue(mboProperty, json.optString(mboProp), accessModifier);
				}
			}
		}

	}

}
