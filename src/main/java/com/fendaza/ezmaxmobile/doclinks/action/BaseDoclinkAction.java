/*
 * Struts actions under /doclinks that save uploaded files as Maximo attachments, copy them to an
 * offline upload folder, stream a stored attachment back to the browser, or delete an attachment.
 * The framework fills the fields through the setters before an action runs. The JSON actions call
 * upload or uploadToEZMaxMobile and put the serialized JSONObject into jsonDoclinkResult, which
 * the "stream" result sends as the response body. Maximo access goes through the inherited
 * simpleService, user and mbo. The session values CURRENTAPPNAME and CURRENTMBONAME decide which
 * record and application the attachment belongs to.
 */
package com.fendaza.ezmaxmobile.doclinks.action;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.doclinks.model.DocInfo;
import com.fendaza.ezmaxmobile.offline.service.OfflineSyncService;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;

import psdi.app.doclink.DoclinksRemote;
import psdi.app.doclink.DoclinksSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@SuppressWarnings("serial")
@Namespace("/doclinks")
public class BaseDoclinkAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	
	// initialize logger
	private static Log log = LogFactory.getLog(BaseDoclinkAction.class);
	
	/**
	 * Size of the read buffer used by processFile when it copies a file to the response output
	 * stream.
	 */
	protected static final int DEFAULTBYTESSIZE = 4096;
	
	@Autowired
	protected OfflineSyncService offlineSyncService;
	
	@Autowired
	protected WebApplicationContext applicationContext;
	
	/**
	 * The uploaded temporary file. Both upload and uploadToEZMaxMobile copy from it, so it must be
	 * set before either is called.
	 */
	private File myFile;

	private String myFileFileName, filePath, uniqueId;
	/**
	 * Body of the "stream" results: each JSON action sets it on every path before it returns.
	 */
	private InputStream jsonDoclinkResult;
	private DocInfo docInfo = new DocInfo();
	private long ownerId;
	private String ownerTable;
	private String docType;
	/**
	 * Starts as an empty string, so uploadToEZMaxMobile adds no device suffix to the name when no
	 * deviceId is sent.
	 */
	private String deviceId = new String();
	
	@Action(value = "doOfflineUploadJSon", results = {
			@Result(name = "success", type = "stream", params = { "inputName", "jsonDoclinkResult" }),
			@Result(name = "input", type = "stream", params = { "inputName", "jsonDoclinkResult" })})
	public String doOfflineUploadJSon() {

		// If upload throws, this empty object is what gets returned, so the error response holds
		// only the "message" key.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = upload(getDocInfo(), getMyFileFileName(), getOwnerTable(), getDocType(), getOwnerId());
			// Update Transaction status
			try {
				log.debug("Upload Txn Unique ID: "+getUniqueId());
				// The offline transaction is marked PROCESSED only after the upload has succeeded.
				// Any failure in this update is only logged and does not change the SUCCESS
				// result.
				if(getUniqueId()!=null){
					DBUtils.getInstance().updateTransactionStatus(getUniqueId(), 
							"PROCESSED", "File Uploaded");
				}
			}
			catch (NullPointerException npe) {
				if(npe!=null)
					log.error(npe.getMessage(), npe);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		catch (NullPointerException e) {
			String errorMsg = "Null Pointer Exception: Please contact your administrator.";
			if(e!=null){
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			// A failed upload answers with the "input" result, but the JSON body is still streamed
			// so the client can read the message.
			jsonObj.element("message", errorMsg);
			jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
			return INPUT;
		}
		catch (Exception e) {
			jsonObj.element("message", e.getMessage());
			jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
			log.error(e.getMessage(), e);
			return INPUT;
		}
		jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		return SUCCESS;
	}	
	
	@Action(value = "doUploadJSon", results = {
			@Result(name = "success", type = "stream", params = { "inputName", "jsonDoclinkResult" }),
			@Result(name = "input", type = "stream", params = { "inputName", "jsonDoclinkResult" })})
	public String doUploadJSon() {

		JSONObject jsonObj = new JSONObject();
		try {
			// Goes through the no-argument overload, so the owner, folder and document details all
			// come from the request-bound fields.
			jsonObj = upload();
		}
		catch (Exception e) {
			jsonObj.element("message", e.getMessage());
			jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
			log.error(e.getMessage(), e);
			return INPUT;
		}
		jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		return SUCCESS;
	}	
	
	@Action(value = "uploadDoclink", results = {
			@Result(name = "success", type = "stream", params = { "inputName", "jsonDoclinkResult" }),
			@Result(name = "input", type = "stream", params = { "inputName", "jsonDoclinkResult" })})
	public String uploadDoclink() {

		JSONObject jsonObj = new JSONObject();
		try {
			// Unlike upload, this writes no Maximo records. It only places the file where the
			// offline sync can find it later.
			jsonObj = uploadToEZMaxMobile(myFile, getMyFileFileName(), deviceId);
		}
		catch (NullPointerException e) {
			String errorMsg = "Null Pointer Exception: Please contact your administrator.";
			if(e!=null){
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			jsonObj.element("message", errorMsg);
			jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
			return INPUT;
		}
		catch (Exception e) {
			jsonObj.element("message", e.getMessage());
			jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
			log.error(e.getMessage(), e);
			return INPUT;
		}

		jsonDoclinkResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		return SUCCESS;
	}	
	
	/**
	 * Upload file to be persisted as DOCLINKS in Maximo
	 * 
	 * @return
	 * @throws IOException
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 * @throws Exception 
	 */
	protected JSONObject upload() throws IOException, RemoteException,
			MXException, BaseMaximoException, Exception {
		// Passes the docType field as the explicit folder, so a docType from the request takes
		// priority over the server default.
		return upload(getDocInfo(), getMyFileFileName(), getOwnerTable(), getDocType(), getOwnerId());
	}	
	
	/**
	 * Upload file to be persisted as DOCLINKS in Maximo
	 * 
	 * @param docInfo
	 * @param myFileFileName
	 * @param ownerTable
	 * @param ownerId
	 * @return
	 * @throws IOException
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 * @throws Exception
	 */
	protected JSONObject upload(DocInfo docInfo, String myFileFileName,
			String ownerTable, int ownerId) throws IOException, RemoteException,
			MXException, BaseMaximoException, Exception {
		// Widens the int owner id to long and passes no folder, so the folder comes from the
		// docType field or from the fallbacks.
		return upload(docInfo, myFileFileName, ownerTable, null, Long.valueOf(ownerId));
	}
	
	/**
	 * Upload file to be persisted as DOCLINKS in Maximo
	 * 
	 * @param docInfo
	 * @param myFileFileName
	 * @param ownerTable
	 * @param ownerId
	 * @return
	 * @throws IOException
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 * @throws Exception
	 */
	protected JSONObject upload(DocInfo docInfo, String myFileFileName,
			String ownerTable, long ownerId) throws IOException, RemoteException,
			MXException, BaseMaximoException, Exception {
		return upload(docInfo, myFileFileName, ownerTable, null, ownerId);
	}	
	
	/**
	 * Upload file to be persisted as DOCLINKS in Maximo
	 * 
	 * @param docInfo
	 * @param myFileFileName
	 * @param ownerTable
	 * @param docType
	 * @param ownerId
	 * @return
	 * @throws IOException
	 * @throws RemoteException
	 * @throws MXException
	 * @throws BaseMaximoException
	 * @throws Exception
	 */
	protected JSONObject upload(DocInfo docInfo, String myFileFileName,
			String ownerTable, String docType, long ownerId) throws IOException, RemoteException,
			MXException, BaseMaximoException, Exception {
		// Creates the DOCINFO row first, then the DOCLINKS row that points to it, and returns
		// {"DOCINFOID": id, "message": ""} on success. The file is copied to disk before either
		// row is saved.
		final JSONObject jsonObj = new JSONObject();
		try {
			// Set document name if empty
			if(docInfo.getDocument()==null || docInfo.getDocument().length()==0)
				docInfo.setDocument(myFileFileName);
			// Set document description name if empty
			if (docInfo.getDescription() == null || docInfo.getDescription().length() == 0)
				docInfo.setDescription(myFileFileName);
			// Get the default doclinks folder
			String doclinksFolder = MaximoHelper.getInstance().getDoclinksFolder();
			// Use the docType argument if given
			if (docType != null) {
				// Folder order is: docType argument, then docType field, then the server default,
				// then the first DOCTYPE allowed for the current app, then "Images".
				doclinksFolder = docType;
			}
			else if(this.getDocType()!=null){
				// Verify if docType is previously set
				doclinksFolder = this.getDocType();
			}
			if(doclinksFolder==null || doclinksFolder.length()==0){
				// Try to map doclink folder according to DOCTYPE domain
				String appName = this.getSessionValueByName("CURRENTAPPNAME");
				if(appName!=null && !appName.equals("")){
					// A DOCLINKS record that is never saved, with APP set, so its DOCTYPE value
					// list is limited to the folders allowed for that application. The first entry
					// is used.
					MboRemote doclinksMbo = simpleService.getFakeMbo("DOCLINKS");
					doclinksMbo.setValue("APP", appName);
					MboSetRemote docTypeList = doclinksMbo.getList("DOCTYPE");
					MboRemote docTypeMbo = null;
					if(docTypeList!=null && (docTypeMbo=docTypeList.getMbo(0))!=null){
						doclinksFolder = docTypeMbo.getString("DOCTYPE");
					}
				}
			}
			if(doclinksFolder==null || doclinksFolder.length()==0){
				doclinksFolder = "Images"; // Default to 'Images' as last resort
			}
			
			// Get the physical path where to download the doclinks files
			String dir = simpleService.findDefaultPathByDocType(doclinksFolder);
			// Prefix the file name with OWNERTABLE_OWNERID
			myFileFileName = ownerTable + "_" + ownerId + "_"+ getUniqueFileName(dir, myFileFileName);

			String filePath = dir + File.separator + myFileFileName;
			log.debug("Maximo Doclinks File Path: " + filePath);
			// fileInsideFolder throws IOException if the combined name resolves outside dir. No
			// DOCINFO or DOCLINKS row is then created.
			FileUtils.copyFile(myFile, fileInsideFolder(dir, myFileFileName));

			MboRemote docInfoMbo = simpleService.add("DOCINFO");
			docInfoMbo.setValue("DOCUMENT", docInfo.getDocument());
			docInfoMbo.setValue("DESCRIPTION", docInfo.getDescription());
			docInfoMbo.setValue("DOCTYPE", doclinksFolder);
			String baseLang = user.getSession().getMXServerRemote().getBaseLang();
			// On a non-English base language, the URLTYPE value is looked up by its internal value
			// FILE. The first match is used, and nothing is set if no match is found. A null base
			// language takes the plain "FILE" branch.
			if(baseLang!=null && !baseLang.equals("EN"))
			{
				MboSetRemote urlDomainSet = docInfoMbo.getList("URLTYPE");
				urlDomainSet.setQbe("MAXVALUE", "FILE");
				urlDomainSet.setQbeExactMatch(true);
				if(!urlDomainSet.isEmpty())
					docInfoMbo.setValue("URLTYPE", urlDomainSet.moveFirst());
			}
			else
			{
				docInfoMbo.setValue("URLTYPE", "FILE");
			}
			docInfoMbo.setValue("URLNAME", filePath);
			docInfoMbo.setValue("NEWURLNAME", filePath);
			// Saved before the DOCLINKS row so that DOCINFOID is available to link to.
			docInfoMbo.getThisMboSet().save();		
			
			MboRemote doclinkMbo = simpleService.add("DOCLINKS");
			
			doclinkMbo.setValue("DOCTYPE", doclinksFolder);
			doclinkMbo.setValue("OWNERTABLE", ownerTable);
			// The row is tied to its owner record through OWNERTABLE plus OWNERID.
			doclinkMbo.setValue("OWNERID", ownerId);
			doclinkMbo.setValue("DOCINFOID", docInfoMbo.getInt("DOCINFOID"));
			doclinkMbo.setValue("DOCUMENT", docInfo.getDocument());			
			doclinkMbo.getThisMboSet().save();				
			jsonObj.element("DOCINFOID", String.valueOf(docInfoMbo.getInt("DOCINFOID")));
			jsonObj.element("message", "");
		} catch (NullPointerException e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			log.error(e.getMessage(), e);
			// Each failure also sets an EZMessage of type "a" before it is rethrown, so the
			// calling action can show the message. Maximo errors are first turned into readable
			// text and logged at debug level only.
			throw new Exception(e);
		} catch (RemoteException e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			log.error(e.getMessage(), e);
			throw new Exception(e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(user.getSession(), e);
			setMessage(new EZMessage(msg, "a"));

			log.debug(msg, e);
			throw new Exception(msg);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			log.error(e.getMessage(), e);
			throw e;
		}

		return jsonObj;
	}
	


	protected JSONObject uploadToEZMaxMobile(File myFile, String fileName, String deviceId) throws IOException {

		final JSONObject jsonObj = new JSONObject();
		// If the file is missing, nothing is copied, and the same empty-message success object is
		// still returned.
		if (myFile.exists()) {
			
			//Set new filename with online username
			String uploadFolder = OfflineUtils.getAttachmentUploadFolder();
			// Worked example: "scan.png" with deviceId "D1" gives "scan_<username hash>D1.png". A
			// name without an extension ends with a bare "." because getExtension returns "".
			String myFileName = FilenameUtils.getBaseName(fileName) + "_" + user.getUsername().hashCode()+deviceId + "." + FilenameUtils.getExtension(fileName);
			
			// Copy file to new dir
			FileUtils.copyFile(myFile, fileInsideFolder(uploadFolder, myFileName));
		}
		jsonObj.put("message", "");
		return jsonObj;
	}

	/**
	 * Resolve a file name within the given folder, rejecting names that lead outside of it
	 * 
	 * @param folder
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private File fileInsideFolder(String folder, String fileName) throws IOException {
		// Both paths are made canonical, so ".." parts and symbolic links are resolved before the
		// comparison.
		File target = new File(folder + File.separator + fileName);
		String basePath = new File(folder + File.separator).getCanonicalPath();
		// A trailing separator is added so that a sibling folder that only shares the prefix, such
		// as "docs2" next to "docs", does not pass the startsWith test.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + fileName);
		return target;
	}

	/**
	 * Get the Unique Name of the Uploaded file
	 * 
	 * @param directory
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private String getUniqueFileName(String directory, String fileName) throws IOException {
		String extension = "";
		// The split happens only when the dot is not the first character, so ".profile" keeps its
		// whole name and gets the timestamp added at the end.
		int index = fileName.lastIndexOf(".");
		if (index > 0) {
			extension = fileName.substring(index);
			fileName = fileName.substring(0, index);
		}
		String uniqueFile = "";
		String uniqueFileName = "";
		File f;
		// Adds the current millisecond time and tries again until no file with that name exists. A
		// clash only leads to another try with a later timestamp.
		do {
			long timeInMillis = System.currentTimeMillis();
			uniqueFileName = fileName + timeInMillis + extension;
			uniqueFile = directory + File.separator + uniqueFileName;
			f = new File(uniqueFile);
		} while (f.exists());
		return uniqueFileName;
	}
	
	@Action("viewSecuredAttachment")
	public void processFile() throws IOException{	
		DesEncrypter enc = DesEncrypter.getInstance();
		// The request carries an encrypted URL, which is decrypted here before it is matched
		// against the doclink path mappings.
		filePath = enc.decryptURL(filePath);
		
		String newPath = "";
		String oldPath = "";
		
		Properties doclinksProps = loadDoclinksProperties();
		File newfile = null;
		FileInputStream inputStream = null;
		Enumeration doclinksEnum = doclinksProps.keys();
		
		// Properties keys come in hash order, not configuration order. The first mapping whose URL
		// prefix matches and whose file exists is the one used.
		while(doclinksEnum.hasMoreElements()){
			String key = (String) doclinksEnum.nextElement();
			String value = doclinksProps.getProperty(key);
			oldPath = "";
			if(!filePath.startsWith(value))
				continue;
			
			// Worked example: mapping "C:\DOCLINKS" to "/doclinks" with path "/doclinks/att/a.pdf"
			// leaves "/att/a.pdf". Skipping the leading empty element gives "\att\a.pdf" on
			// Windows, so newPath becomes "C:\DOCLINKS\att\a.pdf".
			String fileurl = filePath.substring(value.length(), filePath.length());
			String[] filepaths = fileurl.split("/");
			int i = 0;
			if(filepaths[0].equals(""))
				i = 1;
			for(; i < filepaths.length; i++){
				oldPath += System.getProperty("file.separator") + filepaths[i];
			}	 
			newPath = key + oldPath;
			newfile = new File(newPath);
			if(newfile.exists())
				break;
		}
		
		// If no mapping produces an existing file, nothing is written and the response stays
		// empty.
		if(newfile != null && newfile.exists()) {
			inputStream = new FileInputStream(newfile);
		 
			int fileLength = (int) newfile.length();
			String filename = newPath.substring(newPath.lastIndexOf(System.getProperty("file.separator"))+1);
			String uagent = request.getHeader("user-agent");
			// Only user agents that report MSIE get a URL-encoded file name. Other browsers get
			// the raw name.
			if(uagent!=null && uagent.contains("MSIE"))
				filename = URLEncoder.encode(filename, "UTF-8");
			response.setContentLength(fileLength);
			response.setContentType("application/x-download");
			response.setHeader("Pragma","public");
			response.setHeader("Cache-control","must-revalidate");
			// Most browser user agents include "Mozilla", so they get a quoted "attachment"
			// disposition, which makes the browser offer a download.
			if(uagent!=null && uagent.contains("Mozilla"))
				response.setHeader("Content-Disposition","attachment;filename=\"" + filename+"\"");
			else
				response.setHeader("Content-Disposition","filename=" + filename);
			
			try{
				BufferedInputStream fileIn = new BufferedInputStream(inputStream);
			byte[] bytes = new byte[DEFAULTBYTESSIZE];
	        int totalBytes = 0;
	        // Copies in blocks of DEFAULTBYTESSIZE until the byte count reaches the length that
	        // was recorded before the copy.
	        while (totalBytes < fileLength) {
	            int bytesread = fileIn.read(bytes);
	            totalBytes += bytesread;
				response.getOutputStream().write(bytes, 0, bytesread);	
	        }
	        fileIn.close();
	        }
	        catch (FileNotFoundException fnfe) { 
	        }	
	        finally {
	        	inputStream.close();
	        }
		}
	}
	
	/**
	 * Builds a map from local folder to URL prefix out of the mxe.doclink.path01 to path09
	 * settings. Reading stops at the first missing setting and skips empty ones.
	 */
	private Properties loadDoclinksProperties() {
		Properties properties = null;
		try {
			properties = new Properties();
			Properties allProps = user.getSession().getMXServerRemote().getConfig(user.getSession().getUserInfo()); 
			for (int i=1; i<10; i++) {				
				String prpName = "mxe.doclink.path";
				// Single-digit numbers are zero-padded, so i = 3 reads "mxe.doclink.path03".
				if (i < 10) {
					prpName = prpName + "0" + i;
				} else {
					prpName = prpName + i;
				}
				
				String pathMapping = allProps.getProperty(prpName);				
				if (pathMapping == null) return properties;
				else if (pathMapping.equals("")) continue;
				else {
					// The setting is split at the first "=" only. Without any "=", substring
					// throws, and the catch returns whatever was collected before that point.
					int idx = pathMapping.indexOf("=");
					String key = pathMapping.substring(0, idx).trim();
					String value = pathMapping.substring(idx + 1).trim();
					String convertKey = "";
					
					// "<PATH>" is 6 characters long and is replaced by ":", so a key of
					// "C<PATH>\DOCLINKS" becomes "C:\DOCLINKS".
					int keyIndex = key.indexOf("<PATH>");
					if (keyIndex != -1) {
						convertKey = key.substring(0, keyIndex) + ":" + key.substring(keyIndex + 6);
					} 
					else convertKey = key;
					properties.put(convertKey, value);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return properties;
	}	
	
	/**
	 * Gets a new attachment ready but does not save it. It reloads the current record from the
	 * session, adds a row to its ownerMbo relationship, and stores that row in the session under
	 * the relationship name. It returns "home" when no current record is set.
	 */
	protected String add(String ownerMbo) {		
		try{	
			String currentMbo = this.getSessionValueByName("CURRENTMBONAME");			
			if (currentMbo == null || currentMbo.equalsIgnoreCase("")) {			
				return "home";
			}
			populateMbo(currentMbo, this.getSessionValueByName("CURRENTAPPNAME"));
			
			String appName = mbo.getThisMboSet().getApp();
			
			mbo = simpleService.add(mbo.getMboSet(ownerMbo));
			
			// APP is set to the owner's application so that the DOCTYPE list is filtered. The
			// first allowed type is then used as the default.
			mbo.setValue("APP", appName);
			
			MboSetRemote list = mbo.getList("DOCTYPE");
			MboRemote docTypeMbo = null;
			
			if(list!=null && (docTypeMbo = list.getMbo(0)) != null) {
				mbo.setValue("DOCTYPE", docTypeMbo.getString("DOCTYPE"));
			}

			mbo.setValue("ADDINFO", "TRUE");			 	
			setMboSession(ownerMbo, mbo);			
			return SUCCESS;
		}
		catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			addActionError(e.getMessage());
			return ERROR;
		}		
	}	
	
	@Action(value= "deleteattachment", results = {
			@Result(name="success",location="${currentAction}",type="redirect"),
			@Result(name="error",location="${currentAction}",type="redirect")})
	public String deleteAttachment() {
		try {

			String currentMbo = this.getSessionValueByName("CURRENTMBONAME");
			if (currentMbo == null || currentMbo.equalsIgnoreCase("")) {
				return "home";
			}
			populateMbo(currentMbo, this.getSessionValueByName("CURRENTAPPNAME"));

			DoclinksSetRemote doclinkset = (DoclinksSetRemote) mbo.getMboSet("DOCLINKS");
			// uniqueId must hold the DOCLINKS row's unique id as a number. A missing or
			// non-numeric value throws, which is caught and returned as ERROR.
			DoclinksRemote doclink = (DoclinksRemote) doclinkset.getMboForUniqueId(Long.valueOf(uniqueId));
			doclink.delete();

			// delete only marks the row, and the inherited save commits it. Both outcomes redirect
			// back to ${currentAction}.
			super.save();
			return SUCCESS;
		} 
		catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
		
	}

	public File getMyFile() {
		return myFile;
	}

	public void setMyFile(File myFile) {
		this.myFile = myFile;
	}

	public String getFilePath() {
		return filePath;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public InputStream getJsonDoclinkResult()
	{
		return jsonDoclinkResult;
	}

	public void setJsonDoclinkResult(InputStream jsonDoclinkResult)
	{
		this.jsonDoclinkResult = jsonDoclinkResult;
	}

	public String getMyFileFileName()
	{
		return myFileFileName;
	}

	public void setMyFileFileName(String myFileFileName)
	{
		this.myFileFileName = myFileFileName;
	}

	public DocInfo getDocInfo()
	{
		return docInfo;
	}

	public void setDocInfo(DocInfo docInfo)
	{
		this.docInfo = docInfo;
	}

	public long getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(long ownerId)
	{
		this.ownerId = ownerId;
	}

	public String getOwnerTable()
	{
		return ownerTable;
	}

	public void setOwnerTable(String ownerTable)
	{
		this.ownerTable = ownerTable;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
