/*
 * Builds per-user offline SQLite databases and attachment bundles in the background and serves
 * them to mobile clients as Struts 2 stream results under the /offline namespace. A client first
 * calls getSQLite, getDeltaSQLite or getAttachments, which look up the request's row through
 * DBUtils. If no row exists, the method creates a placeholder in the process folder, inserts a
 * PROCESS row and queues a Runnable on the shared static pool; that Runnable runs createSQLite,
 * createDeltaSQLite or createAttachments. Those methods copy the encrypted cache built by cacheDB
 * and commitCache, run the configured actions, move the result to the completed folder and mark
 * the row COMP. The client keeps polling until it sees COMP and then calls a download action,
 * which decrypts the file and streams it. Shared state is the static executor, the
 * emmRequestTracker counter (changed only under its own lock) and a lock file that is present
 * while the cache is being replaced.
 */
package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.EZMaxMobileRegistryUtil;
import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.domain.service.DomainService;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMAction;
import com.fendaza.ezmaxmobile.offline.model.EMMEntity;
import com.fendaza.ezmaxmobile.offline.model.EMMIndex;
import com.fendaza.ezmaxmobile.offline.model.EMMRequestTracker;
import com.fendaza.ezmaxmobile.offline.model.EMMSelection;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.offline.model.OfflineResources;
import com.fendaza.ezmaxmobile.offline.service.OfflineDataCacheService;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryXMLService;
import com.fendaza.ezmaxmobile.offline.service.OfflineService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSyncService;
import com.fendaza.ezmaxmobile.offline.service.TransactionService;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.DateTimeParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineConfigParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;
import com.opensymphony.xwork2.ActionSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * With prototype scope each request gets its own instance, so token, jsonParam, deviceId and
 * mockRequest hold one request's values. A queued Runnable keeps using the instance that created
 * it after the response has gone back.
 */
@Component
@Scope("prototype")
@Namespace("/offline")
@ResultPath(value="/")
public class BaseOfflineDatabaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware{
	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(BaseOfflineDatabaseAction.class);
	@Autowired
	protected OfflineDatabaseService offlineDatabaseService;
	@Autowired
	protected User user;
	@Autowired
	protected DomainService domainService;
	@Autowired
	protected OfflineService offlineService;
	@Autowired
	protected OfflineDataCacheService offlineDataCacheService;
	@Autowired
	protected WebApplicationContext applicationContext;
	@Autowired
	protected EMMRequestTracker emmRequestTracker;
	@Autowired
	protected TransactionService transactionService;
	@Autowired
	protected OfflineSyncService offlineSyncService;
	@Autowired
	protected OfflineSavedQueryXMLService offlineSavedQueryXMLService;
	@Autowired
	protected OfflineSavedQueryService offlineSavedQueryService;

	private Pagination pagination = MaximoHelper.getInstance().getPagination();
	
	@Resource(name = "offlineResources")
	private OfflineResources resources;
	
	/**
	 * Passed to setInternalServerTable when the cache is built; it lists the attachment tables
	 * that importAttachmentTables fills and the start center, portlet and query tables.
	 */
	private static String[] SERVER_TABLE_NAMES = {"DOCINFO", "DOCLINKS", "APPDOCTYPE", "DOCTYPES", "STARTCENTER", "PORTLET", "QUERY"};
	
	private String token;
	private Connection conn;
	/**
	 * The pool is static, so every instance shares it; its size comes from
	 * getSqliteThreadPoolLimit when the class loads. Further builds wait in the executor's queue,
	 * and the same limit is returned to the client as THRESHOLD.
	 */
	private static ThreadPoolExecutor exe = (ThreadPoolExecutor) Executors.newFixedThreadPool(MaximoHelper.getInstance().getSqliteThreadPoolLimit());
	/**
	 * Instance flag that the build methods set to false once the database is closed; it is
	 * separate from the system-wide check in isSystemSQLiteEnabled.
	 */
	private boolean sqliteEnabled = false;
	/**
	 * Defaults to an empty string; it feeds createUniqueId and the sync service calls, so the uid
	 * depends on it when transaction polling is on.
	 */
	private String deviceId = new String();
	/**
	 * Only callActions passes this value to the service; createStartCenter_Portlet_Table always
	 * passes false.
	 */
	private boolean mockRequest;
	
	/**
	 * Compact month, day, four-digit year, hour, minute, second pattern with no separators. The
	 * delta build appends it to the uid to name its file, and downloadSQLite appends the same text
	 * to find that file.
	 */
	private String DELTA_FILE_DATE_FORMAT = "MMddyyyyHHmmss";

	/**
	 * Returned to the client under ACTION once a request is complete, so the client knows which
	 * download action to call next.
	 */
	private static final String SQLITE_DL_URL = "offline/downloadSQLite.action";
	private static final String ATTACHMENTS_DL_URL = "offline/downloadAttachments.action";
	private static final String RESOURCE_DL_URL = "offline/downloadResource.action";
	
	/*
	 * JSON Input Parameters
	 * */
	protected String jsonParam;
	/*
	 * JSON Output Result
	 * */
	protected InputStream jsonResult;
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	/**
	 * Runs startup work in a fixed order, under the same three conditions as
	 * isSystemSQLiteEnabled: folders, then the resource hash, then the shared cache build and
	 * commit, then clearing the start center folder.
	 */
	public void initdb() {
		if(MaximoHelper.getInstance().isOfflineModeEnabled() && MaximoHelper.getInstance().isSqliteEnabled() && MaximoHelper.getInstance().getSqliteDirectory().length() > 0) {
			OfflineUtils.buildFolderStructure();
			generateResources();
			cacheDB();
			cleanupStartCenterDirectory();
		}
	}

	/**
	 * Queues the creation of a full SQLite database for the current user,
	 * or reports the status of a queued one.
	 * 
	 * @return
	 * @throws Exception 
	 */
	@Action(
			   value="getSQLite",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String getSQLite() throws Exception {
		
		// Built in every branch. When the system check fails it carries only errMsg, and when user
		// is null it stays empty.
		JSONObject jsonObj = new JSONObject();
		
		if(!isSystemSQLiteEnabled()) {
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
		} else {
		
			if(user != null) {
				
				// The uid keys the request row, the placeholder file and the completed file. With
				// polling on it comes from the user and deviceId, so the same device finds the
				// same request again. Without polling it is the session's hashCode, so a new
				// session starts a new request.
				String uid = MaximoHelper.getInstance().isTxPollingEnabled() ? 
						OfflineUtils.createUniqueId(user, deviceId) : String.valueOf(user.getSession().hashCode());
				
				// Reads the whole request body as text, using the request's encoding or UTF-8 when
				// none is set. This body is the uploaded transaction JSON, later given to
				// submitUploadedTransactions and getAutoKeyMapArrayString.
				ServletInputStream inputStream = request.getInputStream(); 	
				String charsetName = request.getCharacterEncoding(); 	
				if (charsetName == null){ 		
					charsetName = "UTF-8"; 	
				} 	
				InputStreamReader isr = new InputStreamReader(inputStream, charsetName); 	
				final BufferedReader reader = new BufferedReader(isr); 	
				final String param = IOUtils.toString(reader);
				
				OfflineUtils.buildFolderStructure();
				
				// Stored on the instance because the Runnable uses this.token, both directly and
				// through callActions and createStartCenter_Portlet_Table.
				this.setToken(user.getToken());
				
				// A null result means no INIT row for this uid. COMP means the file is ready. Any
				// other status, including ERROR set by createSQLite, falls to the else branch and
				// is reported as PROCESS.
				JSONObject result = DBUtils.getInstance().getDatabaseRequest(uid, "INIT", "");
				
				if(result != null && result.getString("status").equals("COMP")) {
					

					jsonObj.element("STATUS", result.getString("status"));
					jsonObj.element("ACTION", SQLITE_DL_URL);
					
					// With polling on, the response also carries the auto key map for the uploaded
					// transactions, the user's transaction errors with their count, and the uid's
					// attachment records.
					if(MaximoHelper.getInstance().isTxPollingEnabled()) {
						JSONArray errors = this.transactionService.getTransactionErrorsByUser(user);
						JSONArray docs = DBUtils.getInstance().getEMMDocTrans(uid);
						JSONArray txnMapArray = getAutoKeyMapArrayString(param);
						jsonObj.element("TXAUTOKEYMAP", txnMapArray);
						jsonObj.element("ERRORS", errors);
						jsonObj.element("ERRORCOUNT", errors.size());
						jsonObj.element("ATTACHMENTS", docs);
					}
					
				} else {
					//if status is not complete or null then check if process is in progress
					//if process is in progress then do not create a new one, if its not then create another
					
					final File process = new File(OfflineUtils.getProcessDBFolder() + File.separator + uid + ".db");
					// The placeholder path is processDBFolder/uid.db; duplicateCache later
					// decrypts the cache over this same file.
					jsonObj.element("STATUS", "PROCESS");
					jsonObj.element("THRESHOLD", MaximoHelper.getInstance().getSqliteThreadPoolLimit());
					
					// createNewFile is atomic and returns false when the file already exists, so
					// only one of two concurrent calls for a uid queues a build. A leftover file
					// with no row queues nothing, and the response then has no POSITION.
					if(result == null) {
						//if process is not in progress and file is not created then we create it and send it through the threadpool executor
						if(process.createNewFile()) {
							
							//Check to see if the cache is being built
							File cacheInPrg = new File(OfflineUtils.getLockFilename());
							// checkCacheLock runs first and the lock file is then tested; if
							// commitCache still holds the lock, the placeholder is removed and
							// nothing is queued.
							OfflineUtils.checkCacheLock();

							if(!cacheInPrg.exists()) {
								// The server date is read before queuing. It is stored in the row
								// and later written into the database by setTXTimeStamp.
								final Date timestamp = user.getSession().getMXServerRemote().getDate();
								// Increment and read happen under one lock, so each queued build
								// gets a distinct position. The finally block of createSQLite
								// decrements under the same lock.
								synchronized (emmRequestTracker) {
									emmRequestTracker.increment();
									int count = emmRequestTracker.getCounter();
									jsonObj.element("POSITION", count);
									// The row is inserted before execute, so a poll that arrives
									// while the build runs finds the PROCESS row instead of
									// queuing a second build.
									DBUtils.getInstance().insertDatabaseRequest("INIT", "PROCESS", process.getAbsolutePath(), timestamp.toString(), "", uid, "", count);
								}

								// Runs on a pool thread after this response has returned. Uploaded
								// transactions are processed first and the database is built after
								// them.
								exe.execute(new Runnable(){

									@Override
									public void run() {
										try{
											
											if(MaximoHelper.getInstance().isTxPollingEnabled()) {
												submitUploadedTransactions(param, uid, token, "INIT");
											}
											createSQLite(uid, timestamp);
											
										}catch(Throwable e) {
											// Any Throwable is caught so the pool thread goes on
											// serving later builds; only the message is logged.
											log.error(e.getMessage());
										}finally {
											try {
												finalize();
											} catch (Throwable e) {
												log.error(e.getMessage());
											}
										}
									}

								});
							} else {
								// the lock stayed: the placeholder goes, so that the next call queues the build
								process.delete();
							}
						}
					} else {
						// A row that exists but is not complete reports the queue position stored
						// with it.
						jsonObj.element("POSITION", result.getInt("position"));
					}
					
				}
			}
		}
		
		// getBytes with no argument uses the platform default charset.
		this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		if(log.isDebugEnabled()) log.debug("json: " + jsonObj.toString());
		
		return SUCCESS;
	}
	
	@Action(
			   value="getDeltaSQLite",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String getDeltaSQLite() throws Exception {
		
		JSONObject jsonObj = new JSONObject();
		
		if(!isSystemSQLiteEnabled()) {
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
		} else {
		
			if(user != null) {
				
				String uid = MaximoHelper.getInstance().isTxPollingEnabled() ? 
						OfflineUtils.createUniqueId(user, deviceId) : String.valueOf(user.getSession().hashCode());
				
				ServletInputStream inputStream = request.getInputStream(); 	
				String charsetName = request.getCharacterEncoding(); 	
				if (charsetName == null){ 		
					charsetName = "UTF-8"; 	
				} 	
				InputStreamReader isr = new InputStreamReader(inputStream, charsetName); 	
				final BufferedReader reader = new BufferedReader(isr); 	
				final String param = IOUtils.toString(reader);
				
				OfflineUtils.buildFolderStructure();
				
				this.setToken(user.getToken());
				
				// json-lib turns a missing or JSON null parameter into a null object, which the
				// isNullObject check rejects along with a missing synctime.
				JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
				
				if(!jsonParamObj.isNullObject() && jsonParamObj.has("synctime")) {
					try {
						
						// Two forms of one instant: sdfdb's slashed form keys the DELTA row, and
						// sdf's 14-digit form is appended to the uid to name the file. For uid 42,
						// the file is 42 followed by those digits.
						SimpleDateFormat sdf = new SimpleDateFormat(DELTA_FILE_DATE_FORMAT);
						SimpleDateFormat sdfdb = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						Date date = DateTimeParser.parseDateTime(jsonParamObj.getString("synctime"));
												
						final String lastSyncDT = sdfdb.format(date);
						final String lastSync = sdf.format(date);
						final String filename = lastSync.length() > 0 ? uid + lastSync : uid;
												
						// The lookup key includes lastSyncDT, so each distinct sync time gets its
						// own DELTA row and its own file.
						JSONObject result = DBUtils.getInstance().getDatabaseRequest(uid, "DELTA", lastSyncDT);
						
						if(result != null && result.getString("status").equals("COMP")) {

							jsonObj.element("STATUS", result.getString("status"));
							jsonObj.element("ACTION", SQLITE_DL_URL);
							
							if(MaximoHelper.getInstance().isTxPollingEnabled()) {
								JSONArray errors = this.transactionService.getTransactionErrorsByUser(user);
								JSONArray docs = DBUtils.getInstance().getEMMDocTrans(uid);
								JSONArray txnMapArray = getAutoKeyMapArrayString(param);
								jsonObj.element("TXAUTOKEYMAP", txnMapArray);
								jsonObj.element("ERRORS", errors);
								jsonObj.element("ERRORCOUNT", errors.size());
								jsonObj.element("ATTACHMENTS", docs);
							}
							
						} else {
							//if status is not complete or null then check if process is in progress
							//if process is in progress then do not create a new one, if its not then create another
							
							final File process = new File(OfflineUtils.getProcessDBFolder() + File.separator + filename + ".db");
							// The placeholder is named after the uid plus the sync digits, which
							// is the name downloadSQLite rebuilds from the same synctime.
							jsonObj.element("STATUS", "PROCESS");
							jsonObj.element("THRESHOLD", MaximoHelper.getInstance().getSqliteThreadPoolLimit());
							
							if(result == null) {
								//if process is not in progress and file is not created then we create it and send it through the threadpool executor
								if(process.createNewFile()) {
									
									//Check to see if the cache is being built
									File cacheInPrg = new File(OfflineUtils.getLockFilename());
									OfflineUtils.checkCacheLock();

									if(!cacheInPrg.exists()) {
										// Read before queuing, as in getSQLite; the timestamp is
										// written into the delta database by setTXTimeStamp.
										final Date timestamp = user.getSession().getMXServerRemote().getDate();
										
										synchronized (emmRequestTracker) {
											emmRequestTracker.increment();
											int count = emmRequestTracker.getCounter();
											jsonObj.element("POSITION", count);
											// The row stores lastSyncDT, so createDeltaSQLite can
											// update exactly this row when it finishes or fails.
											DBUtils.getInstance().insertDatabaseRequest("DELTA", "PROCESS", process.getAbsolutePath(), timestamp.toString(), lastSyncDT, uid, "", count);
										}

										exe.execute(new Runnable(){

											@Override
											public void run() {
												try{
													
													if(MaximoHelper.getInstance().isTxPollingEnabled()) {
														submitUploadedTransactions(param, uid, token, "DELTA");
													}
													// The file is named by filename, while the row
													// update inside is keyed by uid and lastSyncDT.
													createDeltaSQLite(filename, uid, timestamp, lastSyncDT);
													
												}catch(Throwable e) {
													log.error(e.getMessage());
												} finally {
													try {
														finalize();
													} catch (Throwable e) {
														log.error(e.getMessage());
													}
												}
											}

										});
									} else {
										// the lock stayed: the placeholder goes, so that the next call queues the build
										process.delete();
									}
								}
							} else {
								jsonObj.element("POSITION", result.getInt("position"));
							}
						}
					} catch (ParseException e) {
						// An unparsable synctime queues nothing and answers with this message
						// only.
						jsonObj.put("errMsg", "Invalid Timestamp: " + e.getMessage());
					}
				} else {
					jsonObj.put("errMsg", "Please provide a value for your last sync time.");
				}
			}
		}
		
		this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		if(log.isDebugEnabled()) log.debug("json: " + jsonObj.toString());
		
		return SUCCESS;
	}
	
	@Action(
			   value="getAttachments",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String getAttachments() throws Exception {
		
		JSONObject jsonObj = new JSONObject();
		
		if(!isSystemSQLiteEnabled()) {
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use offline attachment downloading.");
		} else {
		
			if(user != null) {
				String uid = MaximoHelper.getInstance().isTxPollingEnabled() ? 
						OfflineUtils.createUniqueId(user, deviceId) : String.valueOf(user.getSession().hashCode());
				
				OfflineUtils.buildFolderStructure();
				
				// The attachments value is read as a string and parsed again as a JSON array; an
				// empty array gets the same error message as a missing key.
				JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
				
				if(!jsonParamObj.isNullObject() && jsonParamObj.has("attachments")) {
					//attachments is an array of objects holding a "DOCINFOID"
					final String attachments = jsonParamObj.getString("attachments");
					JSONArray jsonArray = JSONArray.fromObject(attachments);
										
					if(jsonArray != null && jsonArray.size() > 0) {	
						
						// The row is keyed on uid alone, so one ATTACHMENT row serves whatever
						// list is sent until it is removed.
						JSONObject result = DBUtils.getInstance().getDatabaseRequest(uid, "ATTACHMENT", "");
						
						if(result != null && result.getString("status").equals("COMP")) {
							
							jsonObj.element("STATUS", result.getString("status"));
							// The message holds the JSON array of per-file copy results that
							// createAttachments stored when it finished.
							jsonObj.element("ATTACHMENTS", result.getString("message"));
							jsonObj.element("ACTION", ATTACHMENTS_DL_URL);
							
						} else {
							
							// The marker here is a directory. mkdir returns false when it exists,
							// so a request already in progress is not queued twice. Unlike the
							// database builds, this path neither checks the cache lock nor touches
							// the tracker, and it stores position 0.
							final File process = new File(OfflineUtils.getProcessAttachmentFilename(uid));
							jsonObj.element("STATUS", "PROCESS");
							
							if(result == null && process.mkdir()) {
								final Date timestamp = user.getSession().getMXServerRemote().getDate();
								DBUtils.getInstance().insertDatabaseRequest("ATTACHMENT", "PROCESS", process.getAbsolutePath(), timestamp.toString(), "", uid, "", 0);
								
								exe.execute(new Runnable(){

									@Override
									public void run() {
										try{
											
											createAttachments(uid, attachments);
											
										}catch(Throwable e) {
											log.error(e.getMessage());
										}finally {
											try {
												finalize();
											} catch (Throwable e) {
												log.error(e.getMessage());
											}
										}
									}

								});
							}
						}
					} else {
						jsonObj.put("errMsg", "Please provide a list of attachments you would like to download.");
					}
				} else {
					jsonObj.put("errMsg", "Please provide a list of attachments you would like to download.");
				}
			}
		}
		
		this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());

		if(log.isDebugEnabled()) log.debug("json: " + jsonObj.toString());
		
		return SUCCESS;
	}
	
	
	@Action(
			 value="downloadSQLite",
			 results = {
			   @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			 }
			 )
	public String downloadSQLite() {
		
		if(!isSystemSQLiteEnabled()) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
			this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		} else {	
		
			if(user != null) {
				
				// The uid is built the same way as in the request actions so it names the same
				// completed file.
				JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
				String uid = MaximoHelper.getInstance().isTxPollingEnabled() ? 
						OfflineUtils.createUniqueId(user, deviceId) : String.valueOf(user.getSession().hashCode());
				
				// When synctime is sent, its 14-digit form is appended so the name matches the
				// delta file. A parse failure leaves lastSyncDT empty, and the plain uid then
				// points at the full build's file.
				if(!jsonParamObj.isNullObject() && jsonParamObj.has("synctime")) {
					SimpleDateFormat sdf = new SimpleDateFormat(DELTA_FILE_DATE_FORMAT);
					String lastSyncDT = "";
					
					try {
						Date date = DateTimeParser.parseDateTime(jsonParamObj.getString("synctime"));
						lastSyncDT = sdf.format(date);
					} catch (ParseException e) {
						log.error(e);
					}
					
					if(lastSyncDT.length() > 0) {
						uid += lastSyncDT;
					}
				}
					
				// This path has no extension; the encrypted file and the decrypted zip sit beside
				// each other under it.
				final String filepath = OfflineUtils.getCompDBFolder() + File.separator + uid;
				
				final File dbZip = new File(filepath+".encrypted");
				final File zip = new File(filepath+".zip");
				
				// If the encrypted file is missing or unreadable, jsonResult is left unset.
				if(dbZip.exists() && dbZip.canRead()) {
					try{
						
						
						// The decrypted zip is read fully into memory, so the file can be deleted
						// right after the copy is made.
						OfflineUtils.decrypt(dbZip.getAbsolutePath(), filepath+".zip");

						InputStream is = new FileInputStream(zip);
						this.jsonResult = new ByteArrayInputStream(IOUtils.toByteArray(is));
						
						is.close();
						is=null;
						// Closing a ByteArrayInputStream has no effect, so the stream result can
						// still read the bytes.
						this.jsonResult.close();
						
						//when file is downloaded, we need to delete the database reference and the decrypted zip
						DBUtils.getInstance().deleteDatabaseRequest(dbZip.getAbsolutePath());
						DBUtils.getInstance().deleteEMMDocTrans(OfflineUtils.createUniqueId(user, deviceId));
						zip.delete();
						
					} catch(Exception e) {
						log.error(e);
					}
				}
			}
		}

		return SUCCESS;
	}
	
	@Action(
			   value="getResource",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String getResource() {
				
		JSONObject jsonObj = new JSONObject();
		
		if(!isSystemSQLiteEnabled()) {
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
		} else {
			
			if(user != null) {
				
				try {
					
					// The hash is recomputed on every call. CHECKSUM lets the client compare it
					// with the resources it already holds before calling downloadResource.
					ServletContext context = this.applicationContext.getServletContext();
					this.resources.doHash(context);
					
					jsonObj.element("CHECKSUM", this.resources.getMD5Hash());
					jsonObj.element("ACTION", RESOURCE_DL_URL);
					
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
		
		this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		if(log.isDebugEnabled()) log.debug("json: " + jsonObj.toString());
		
		return SUCCESS;
	}
	
	@Action(
			   value="downloadResource",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String downloadResource() {
		
		if(!isSystemSQLiteEnabled()) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
			this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		} else {
			if(user != null) {
				
				// The whole resource zip is read into memory, and the try/finally closes the file
				// stream even if the read fails.
				final File offlineZip = new File(OfflineUtils.getResourceFilename(false));
				
				if(offlineZip.exists() && offlineZip.canRead()) {
					try {
						InputStream is = new FileInputStream(offlineZip);
						try {
							this.jsonResult = new ByteArrayInputStream(IOUtils.toByteArray(is));
						} finally {
							is.close();
						}
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}
		
		return SUCCESS;
	}
	
	@Action(
			   value="downloadAttachments",
			   results = {
				 @Result(name="success",type="stream", params={"inputName", "jsonResult"})
			   }
			   )
	public String downloadAttachment() {
		
		if(!isSystemSQLiteEnabled()) {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("errMsg", "Please enabled offline mode and sqlite to use background syncing.");
			this.jsonResult = new ByteArrayInputStream(jsonObj.toString().getBytes());
		} else {
		
			if(user != null) {
				
				String uid = MaximoHelper.getInstance().isTxPollingEnabled() ? 
						OfflineUtils.createUniqueId(user, deviceId) : String.valueOf(user.getSession().hashCode());
				
				// Path of the completed attachment bundle for this uid, without extension.
				final String filepath = OfflineUtils.getCompAttachmentFilename(uid);
				
				final File zip = new File(filepath+".zip");
				final File dbZip = new File(filepath+".encrypted");
				
				if(dbZip.exists() && dbZip.canRead()) {
					try {
						
						OfflineUtils.decrypt(dbZip.getAbsolutePath(), filepath+".zip");
						
						InputStream is = new FileInputStream(zip);
						this.jsonResult = new ByteArrayInputStream(IOUtils.toByteArray(is));
						
						is.close();
						is=null;
						this.jsonResult.close();

						//when file is downloaded, we need to delete the database reference and the decrypted zip
						DBUtils.getInstance().deleteDatabaseRequest(zip.getAbsolutePath());
						zip.delete();
						
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}
		
		return SUCCESS;
	}
	
	/**
	 * Runs through all of EMMSelections and EMMEntities that are configured
	 * and runs their cached INIT actions, generating the configured data tables
	 * in the cache database.
	 * 
	 * <p>Method is synchronized.</p>
	 */
	protected synchronized void cacheDB() {
		
		// Besides the system SQLite check, the build needs MaximoHelper's offline-process
		// permission and the registry's canCache answer.
		if(!MaximoHelper.getInstance().canPerformOfflineProcesses()) {
			return;
		}
		
		if(!isSystemSQLiteEnabled()) {
			return;
		}
		
		//Check to see if caching is allowed
		EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();

		if(!reg.canCache()) {
			return;
		}
			
		OfflineUtils.buildFolderStructure();

		// The cache is built unencrypted in the temp file; commitCache later encrypts it and swaps
		// it in for the live cache.
		final String cacheFilename = OfflineUtils.getTempCacheFilename(false);
		Connection conn = null;

		try{
			conn = this.offlineDatabaseService.getConnection(cacheFilename);
			
			//add server table for tx polling
			this.offlineDatabaseService.createTXTimeTable(conn);
			this.offlineDatabaseService.setInternalServerTable(conn, SERVER_TABLE_NAMES);

			OfflineConfigParser ocp = new OfflineConfigParser();
			ServletContext context = this.applicationContext.getServletContext();
			OfflineConfig oc = ocp.parse(context);
			Map<String, EMMSelection> selections = oc.getSelections();
			Map<String, EMMEntity> entities = oc.getEntities();
			
			// Only INIT actions whose bean is OfflineCachedDataProviderAction run here. Other init
			// actions run per user in callInitActions, for names that getObjByCacheKey does not
			// return.
			for (Iterator<String> it = selections.keySet().iterator(); it.hasNext();) {
				String table = it.next();
				EMMSelection selection = selections.get(table);
				List<EMMAction> actions = selection.getActions();
				
				for (Iterator<EMMAction> actionIt = actions.iterator(); actionIt.hasNext();) {
					EMMAction action = actionIt.next();
					if(action.getType().equals("INIT") && "OfflineCachedDataProviderAction".equals(action.getBeanName())) {
						offlineDatabaseService.callAction(action, conn, jsonParam);
					}
				}
			}
			
			for (Iterator<String> it = entities.keySet().iterator(); it.hasNext();) {
				String table = it.next();
				EMMEntity entity = entities.get(table);
				List<EMMAction> actions = entity.getActions();
				for (Iterator<EMMAction> actionIt = actions.iterator(); actionIt.hasNext();) {
					EMMAction action = actionIt.next();
					if(action.getType().equals("INIT") && "OfflineCachedDataProviderAction".equals(action.getBeanName())) {
						offlineDatabaseService.callAction(action, conn, jsonParam);
					}
				}
			}
			
			//add our doclink attachment tables into the cache database
			importAttachmentTables(conn);
			
			// closeQuietly swallows close errors, so isClosed is polled every 500 ms up to 1200
			// times, about 10 minutes. The cache is committed only when the connection is seen
			// closed.
			DbUtils.closeQuietly(conn);
			
			int tries = 0;
			int maxTries = 1200; //10 minutes
			while(!conn.isClosed() && tries<maxTries) {
				Thread.sleep(500);
				tries++;
			}
			
			if(conn != null && conn.isClosed()) {
				commitCache();
			}

		}catch(Exception e){
			log.error(e.getMessage(), e);
		}finally {
            // notifyAll wakes threads waiting on this instance's monitor; it runs whether the
            // build succeeded or failed.
            notifyAll();
		}
		
	}
	
	/**
	 * Encrypts the newly configured cached database and overwrites the older
	 * database.
	 * 
	 * <p>Method is synchronized.</p>
	 */
	protected synchronized void commitCache() {
		
		// Prefers the encrypted cache name and falls back to the plain name when no encrypted file
		// exists, so the old file of either form is the one deleted.
		File cache = new File(OfflineUtils.getCacheFilename(true));
		final File lock = new File(OfflineUtils.getLockFilename());
		final String cacheFilename = OfflineUtils.getCacheFilename(false);
		final String cacheTempFilename = OfflineUtils.getTempCacheFilename(false);
		
		try{
			
			// The lock file exists for the whole swap, so request actions that see it drop their
			// placeholder; the finally block always removes it.
			lock.createNewFile();

			if(!cache.exists()) {
				cache = new File(cacheFilename);
			}
			
			OfflineUtils.encrypt(cacheTempFilename, OfflineUtils.getTempCacheFilename(true));
			File tmp_enc = new File(OfflineUtils.getTempCacheFilename(true));
			
			int tries = 0;
			int maxTries = 1200; //10 minutes
			
			// The loop ends when the file is absent, when delete succeeds, or after 1200 tries at
			// 500 ms. If delete succeeds on the first try, tries is 0 and the rename runs; only
			// exhausting all 1200 tries discards the new file.
			while(cache.exists() && !cache.delete() && tries < maxTries) {
				//wait half a second before trying it again.
				Thread.sleep(500);
				tries++;
			}
							
			if(tries != maxTries) {
				// The new encrypted file takes the live cache name that duplicateCache copies
				// from.
				tmp_enc.renameTo(new File(OfflineUtils.getCacheFilename(true)));
			}else {
				if (tmp_enc.exists()) {
					tmp_enc.delete();
				}
				log.error("Cache error: couldn't overwrite cache file, scheduled cache round canceled.");
			}
			
		}catch(Exception e) {
			log.error(e.getMessage(), e);
		}finally {
			lock.delete();
			notifyAll();
		}
	}
	
	/**
	 * Generates the hash of the server's offline resources. 
	 * 
	 * <p>Method is synchronized.
	 */
	private synchronized void generateResources() {
		
		if(!MaximoHelper.getInstance().canPerformOfflineProcesses()) {
			return;
		}
		
		if(!isSystemSQLiteEnabled()) {
			return;
		}
		
		log.debug("Generating Offline Resources");
		
		ServletContext context = this.applicationContext.getServletContext();
		
		try {
			// Runs at startup so the hash is ready; getResource later recomputes it on each call.
			this.resources.doHash(context);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			notifyAll();
		}
		
	}
	
	/**
	 * Processes the uploaded offline transactions.
	 * On failure the database request of the given type is marked as an error.
	 */
	protected synchronized void submitUploadedTransactions(String jsonParam, String uid, String token, String requestType) {
		// synchronized on this instance. It runs on a pool thread before the build, using the
		// token and jsonParam captured from the request.
		if(!MaximoHelper.getInstance().isTxPollingEnabled()) {
			return;
		}
		
		if(!isSystemSQLiteEnabled()) {
			return;
		}
		
		log.debug("Start Submitting Uploaded Transactions");
		log.debug("Transactions : " + jsonParam);
		
		try {
			ServletContext context = this.applicationContext.getServletContext();
			this.offlineSyncService.processOfflineTransactions(deviceId, jsonParam, context, token);
			
			log.debug("Completed Uploaded Transactions");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Errors are caught here, so the Runnable still builds the database; that build's own
			// status update can later replace this ERROR.
			DBUtils.getInstance().updateDatabaseRequest(uid, "", "ERROR", "", requestType, "Error: " + e.getMessage());
		}
	}
	
	/**
	 * Returns an empty array when SQLite or polling is off, or when the sync service fails, so
	 * callers can always put the result into the response.
	 */
	protected JSONArray getAutoKeyMapArrayString(String jsonParam) {
		
		JSONArray txnAutoKeyArray = new JSONArray(); 
		
		log.debug("Start Get Auto Key Map");
		log.debug("Transactions : " + jsonParam);
		
		if(isSystemSQLiteEnabled() && MaximoHelper.getInstance().isTxPollingEnabled()) {
			try {
				ServletContext context = this.applicationContext.getServletContext();
				txnAutoKeyArray = this.offlineSyncService.getTransactionAutoKeyMapArray(deviceId, jsonParam, context);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} 
		} else {
			log.debug("SQLite or Transaction Polling is not enabled.");
		}
		
		log.debug("Completed Getting Transaction Map Array");
		return txnAutoKeyArray;
	}
	
	/**
	 * Creates a new SQLite copy for the current session and runs the Init actions of the configured
	 * EMMSelections and EMMEntities.
	 * 
	 * @param uid The current sessions SQLite Id.
	 */
	protected void createSQLite(String uid, Date timestamp){
		
		log.debug("Start Creating SQLite Database");
		
		try{
			// The encrypted cache is copied and decrypted over uid.db in the process folder. If no
			// cache file exists, the empty file made by createNewFile is used and every object is
			// built by its init actions. A failed copy fails the build.
			duplicateCache(uid);
			
			// processDBFolder/uid.db is the same file getSQLite created as a placeholder and
			// duplicateCache decrypted over.
			String filename = OfflineUtils.getProcessDBFolder() + File.separator + uid;	
			final Connection conn = this.offlineDatabaseService.getConnection(filename + ".db");
			ServletContext context = this.applicationContext.getServletContext();

			OfflineConfigParser ocp = new OfflineConfigParser();
			OfflineConfig oc = ocp.parse(context);
			Map<String, EMMSelection> selections = oc.getSelections();
			Map<String, EMMEntity> entities = oc.getEntities();
			
			// The server date read when the request was queued is stored in the new database.
			this.offlineDatabaseService.setTXTimeStamp(conn, timestamp);
			
			// Selections run before entities. Each skips names that the cache service returns,
			// since those tables already came with the copied cache.
			callInitActions(selections, conn);
			callInitActions(entities, conn);
			
			// Saved queries are checked and the start center, portlet and query tables are written
			// before the connection closes.
			offlineSavedQueryXMLService.verifyQueryAgainstXML(context, conn);
			createStartCenter_Portlet_Table(conn);

			this.setSqliteEnabled(false);
			// The connection is closed before the move, so the file is complete when it is moved.
			DbUtils.closeQuietly(conn);
			
			// The stored path is compDB/uid.encrypted, the file downloadSQLite looks for.
			OfflineUtils.moveCompletedDB(OfflineUtils.getProcessDBFolder(), OfflineUtils.getCompDBFolder(), uid);
			
			//When this is completely done, we need to mark the request as complete.
			DBUtils.getInstance().updateDatabaseRequest(uid, "", "COMP", new File(OfflineUtils.getCompDBFolder() + File.separator + uid + ".encrypted").getAbsolutePath(), "INIT", "");
		
			log.debug("Finished Creating SQLite Database");
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			DBUtils.getInstance().updateDatabaseRequest(uid, "", "ERROR", new File(OfflineUtils.getCompDBFolder() + File.separator + uid + ".encrypted").getAbsolutePath(), "INIT", "Error: " + e.getMessage());
		}finally {
			// Runs on success and on failure, so the tracker count always drops and the waiting
			// rows' positions are refreshed.
			synchronized (emmRequestTracker) {
				emmRequestTracker.decrement();
				DBUtils.getInstance().updateQueuePosition(uid, "INIT", "");
			}
		}
	}
	
	/**
	 * Creates a new SQLite copy for the current session and runs the Delta actions of the configured
	 * EMMSelections and EMMEntities.
	 * 
	 * @param deltaFilename The name of the delta SQLite file.
	 * @param userid The current sessions SQLite Id.
	 */
	protected void createDeltaSQLite(String deltaFilename, String userid, Date timestamp, String lastSyncDT){

		try{
			// Files here use deltaFilename, the uid plus the sync digits, while the row is keyed
			// by userid and lastSyncDT.
			duplicateCache(deltaFilename);
			
			String filename = OfflineUtils.getProcessDBFolder() + File.separator + deltaFilename;	
			final Connection conn = this.offlineDatabaseService.getConnection(filename+".db");
			ServletContext context = this.applicationContext.getServletContext();

			OfflineConfigParser ocp = new OfflineConfigParser();
			OfflineConfig oc = ocp.parse(context);
			Map<String, EMMSelection> selections = oc.getSelections();
			Map<String, EMMEntity> entities = oc.getEntities();
			
			this.offlineDatabaseService.setTXTimeStamp(conn, timestamp);
			
			// For each object, delta actions run when configured; otherwise init actions run only
			// if the object is not cached.
			callDeltaActions(selections, conn);
			callDeltaActions(entities, conn);
			
			offlineSavedQueryXMLService.verifyQueryAgainstXML(context, conn);
			createStartCenter_Portlet_Table(conn);

			this.setSqliteEnabled(false);
			DbUtils.closeQuietly(conn);
			
			OfflineUtils.moveCompletedDB(OfflineUtils.getProcessDBFolder(), OfflineUtils.getCompDBFolder(), deltaFilename);
			DBUtils.getInstance().updateDatabaseRequest(userid, lastSyncDT, "COMP", new File(OfflineUtils.getCompDBFolder() + File.separator + deltaFilename + ".encrypted").getAbsolutePath(), "DELTA", "");
		
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			DBUtils.getInstance().updateDatabaseRequest(userid, lastSyncDT, "ERROR", new File(OfflineUtils.getCompDBFolder() + File.separator + deltaFilename + ".encrypted").getAbsolutePath(), "DELTA", "Error: " + e.getMessage());
		}finally {
			synchronized (emmRequestTracker) {
				emmRequestTracker.decrement();
				// Refreshes queue positions for the DELTA rows with this sync time after the
				// decrement.
				DBUtils.getInstance().updateQueuePosition(userid, "DELTA", lastSyncDT);
			}
		}
	}
	
	/**
	 * Copies the requested attachments for the current user's session and
	 * marks the attachment request as complete.
	 * 
	 * @param uid
	 * @param attachments
	 */
	private void createAttachments(String uid, String attachments){
	
		// Parsed again from the same string getAttachments already checked for a non-empty array.
		JSONArray jsonArray = JSONArray.fromObject(attachments);
		JSONArray outputArray = new JSONArray();
			
		if(jsonArray != null) {
			
			StringBuilder docinfoids = new StringBuilder(); 
			
			// Only all-digit ids enter the SQL text. For ids "12", "x" and "7" the list becomes
			// "12, 7". If none pass, IN (NULL) matches no rows but the query stays valid.
			for(int i = 0; i < jsonArray.size(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				String value = json.getString("DOCINFOID");
				
				//only numeric ids are put into the query
				if(!value.matches("\\d+")) {
					continue;
				}
				
				if(docinfoids.length() > 0) {
					docinfoids.append(", ");
				}
				docinfoids.append(value);
			}
			
			SelectQuery query = new SelectQuery()
							.column("DOCINFOID", "URLNAME", "DOCTYPE")
							.from("DOCINFO")
							.where("DOCINFOID IN (" + (docinfoids.length() > 0 ? docinfoids.toString() : "NULL") + ")");
			
			try {	
				// A fresh Pagination is used here, not the field that importAttachmentTables uses.
				CustomRowSetDynaClass rsdc = offlineService.getDynaClassBySql(query, new Pagination());
				List<RowSetDynaClass> rows = rsdc.getRows();

				for (int i=0; i < rows.size(); i++) {
					DynaBean row = (DynaBean) rows.get(i);
					String url = String.valueOf(row.get("URLNAME"));
					String docinfoid = String.valueOf(row.get("DOCINFOID"));
					String doctype = String.valueOf(row.get("DOCTYPE"));
					// Each found row is copied from the doclink store into the uid's process area,
					// and the result object goes into the message returned to the client.
					JSONObject results = OfflineUtils.copyDoclinkAttachment(doctype, url, docinfoid, uid, applicationContext.getServletContext());
					outputArray.add(results);
				}
				
				
				// Only after every copy is the bundle moved and the row marked COMP; its path
				// matches the one downloadAttachment deletes by.
				OfflineUtils.moveCompletedAttachments(OfflineUtils.getProcessDBFolder(), OfflineUtils.getCompDBFolder(), uid);
				DBUtils.getInstance().updateDatabaseRequest(uid, "", "COMP", new File(OfflineUtils.getCompAttachmentFilename(uid) + ".zip").getAbsolutePath(), "ATTACHMENT", outputArray.toString());
			
			} catch(OfflineException oe) {
				oe.printStackTrace();
				// On either failure the row is marked ERROR and the process directory is removed,
				// so a later mkdir in getAttachments can succeed.
				DBUtils.getInstance().updateDatabaseRequest(uid, "", "ERROR", "", "ATTACHMENT", "Error: " + oe.getMessage());
				// the process folder goes, so that it does not hold off a later request
				FileUtils.deleteQuietly(new File(OfflineUtils.getProcessAttachmentFilename(uid)));
			} catch(Exception e) {
				e.printStackTrace();
				DBUtils.getInstance().updateDatabaseRequest(uid, "", "ERROR", "", "ATTACHMENT", "Error: " + e.getMessage());
				FileUtils.deleteQuietly(new File(OfflineUtils.getProcessAttachmentFilename(uid)));
			}
		}
		
	}
	
	/**
	 * Items that are neither EMMSelection nor EMMEntity are skipped. Indexes are created only
	 * right after an object's init actions run.
	 */
	private void callInitActions(Map items, Connection conn) throws Exception {
		Iterator<String> iter = items.keySet().iterator();

		while(iter.hasNext()) {
			String name = iter.next();
			Object item = items.get(name);
			
			Object cachedObj = this.offlineDataCacheService.getObjByCacheKey(name);
			
			if(cachedObj == null) {
				if(item instanceof EMMSelection) {
					EMMSelection selection = (EMMSelection) item;
					List<EMMAction> initSelection = selection.getInitActions();
					List<EMMIndex> idxSelection = selection.getIndexes();
					callActions(initSelection, conn);			
					offlineDatabaseService.createIndexes(conn, selection.getName(), idxSelection);
				} else if(item instanceof EMMEntity) {
					EMMEntity entity = (EMMEntity) item;
					List<EMMAction> initEntity = entity.getInitActions();
					List<EMMIndex> idxEntity = entity.getIndexes();
					callActions(initEntity, conn);
					offlineDatabaseService.createIndexes(conn, entity.getName(), idxEntity);					
				}
			}
		}
	}
	
	/**
	 * When delta actions exist they always run, cached or not, and no indexes are created. Without
	 * them, init actions plus indexes run only for uncached objects.
	 */
	private void callDeltaActions(Map items, Connection conn) throws Exception {
		Iterator<String> iter = items.keySet().iterator();

		while(iter.hasNext()) {
			String name = iter.next();
			Object item = items.get(name);
			
			Object cachedObj = this.offlineDataCacheService.getObjByCacheKey(name);

			if(item instanceof EMMSelection) {
				EMMSelection selection = (EMMSelection) item;
				List<EMMAction> selectionActions = selection.getDeltaActions();
				
				//without delta actions, run the init actions only when the object is not cached.
				if(selectionActions.size() == 0) {
					if(cachedObj == null) {
						selectionActions = selection.getInitActions();
						callActions(selectionActions, conn);
						
						List<EMMIndex> idxSelection = selection.getIndexes();
						offlineDatabaseService.createIndexes(conn, selection.getName(), idxSelection);
					}
				} else {
					callActions(selectionActions, conn);
				}
			} else if(item instanceof EMMEntity) {
				EMMEntity entity = (EMMEntity) item;
				List<EMMAction> entityActions = entity.getDeltaActions();
				
				//without delta actions, run the init actions only when the object is not cached.
				if(entityActions.size() == 0) {
					if(cachedObj == null) {
						entityActions = entity.getInitActions();
						callActions(entityActions, conn);
						
						List<EMMIndex> idxEntity = entity.getIndexes();
						offlineDatabaseService.createIndexes(conn, entity.getName(), idxEntity);		
					}
				} else {
					callActions(entityActions, conn);
				}
				
			}
		}
	}
	
	private void callActions(List<EMMAction> initActions, Connection conn) throws Exception {
		Iterator<EMMAction> actions = initActions.iterator();

		while(actions.hasNext()) {
			EMMAction initAction = actions.next();
			String path = initAction.getPath();
			String beanName = initAction.getBeanName();
			String method = initAction.getMethodName();
			
			// The path is used when bean or method is missing and a path is given. It must split
			// on '/' into two parts, and the second part must split on '.' into two. "a/b.c" gives
			// method "b" with the SQL provider bean, while "a/b/c.d" is logged and skipped. A
			// configured bean is replaced when only the method is missing.
			if(((beanName == null || beanName.length() == 0) || 
				(method == null || method.length() == 0)) && 
				path != null && path.length() > 0) {
				
				String[] splitMethod = path.split("/");
				
				if(splitMethod.length != 2) {
					log.error("INVALID ACTION PATH FORMAT: " + path);
					continue;
				} else {
					String[] methodresult = splitMethod[1].split("\\.");
					
					if(methodresult.length != 2) {
						log.error("INVALID ACTION PATH FORMAT: " + path);
						continue;
					} else {
						method = methodresult[0];
						beanName = "OfflineSqlDataProviderAction";
					}
				}
			}
			
			// An action with neither a usable path nor both bean and method is logged and skipped.
			if((method == null || method.length() <= 0) || (beanName == null || beanName.length() <= 0)) {
				log.error("Missing action information, please make sure to specify an action path, or beaname and method name.");
			} else {
				
				
				try {
					// A NoSuchMethodException cause means the bean has no such method, so the MBO
					// provider is tried next. Any other failure is rethrown and ends the whole
					// build. A second missing method is logged only.
					offlineDatabaseService.callAction(beanName, method, conn, this.token, jsonParam, mockRequest);
				} catch(OfflineException ex) {
					//if the sql provider has no such method then try the mbo data provider. if that does not work, then log error.
					if(!(ex.getCause() instanceof NoSuchMethodException)) throw ex;
					try {
						beanName = "OfflineMboDataProviderAction";
						offlineDatabaseService.callAction(beanName, method, conn, this.token, jsonParam, mockRequest);
					} catch(OfflineException exc) {
						if(!(exc.getCause() instanceof NoSuchMethodException)) throw exc;
						log.error(exc);
					}
				}
			}
		}
	}
	
	/**
	 * Makes a duplicate copy of the cache database and decrypts it into the process folder.
	 * A failed copy is passed on to the build.
	 */				    
	public void duplicateCache(String filename) throws Exception {
		
		// Copies from the encrypted live cache into processDBFolder/filename.encrypted, then
		// decrypts over filename.db. If the cache file is absent or unreadable, nothing is copied
		// and the empty placeholder stays.
		String cacheFilename = OfflineUtils.getCacheFilename(true);
		String encryptedFilename = OfflineUtils.getProcessDBFolder() + File.separator + filename + ".encrypted";
		String decryptedFilename = OfflineUtils.getProcessDBFolder() + File.separator + filename + ".db";
		File file = new File(cacheFilename);
		
		try{
			// checkCacheLock runs before the existence test. Any failure is logged and rethrown so
			// the caller marks its row ERROR.
			OfflineUtils.checkCacheLock();
			if(file.exists() && file.canRead()) {
				OfflineUtils.copyCacheDB(cacheFilename, encryptedFilename);
				OfflineUtils.decrypt(encryptedFilename, decryptedFilename);
			}
		} catch(Exception e){
			log.error(e);
			file = null;
			throw e;
		}
		finally {
			file = null;
		}
	}
	
	/**
	 * adds any required tables for downloading a doclink.
	 * 
	 * This is for the inclusion of attachments at the SQLite DB level
	 * */
	private void importAttachmentTables(Connection conn) {
		// URLNAME is selected as NULL, so the column exists in the cache with no value.
		SelectQuery docinfo = new SelectQuery()
						.column("DOCINFOID","DOCUMENT","DESCRIPTION","DOCTYPE")
						.column("NULL AS URLNAME")
						.from("DOCINFO");
		
		SelectQuery doclinks = new SelectQuery()
						.column("DOCLINKSID","DOCINFOID","DOCUMENT")
						.column("DOCTYPE", "OWNERTABLE", "OWNERID")
						.from("DOCLINKS");


		SelectQuery doctype = new SelectQuery()
						.column("DOCTYPESID", "DOCTYPE","DESCRIPTION")
						.from("DOCTYPES");

		SelectQuery appdoctype = new SelectQuery()
						.column("APPDOCTYPEID", "APP", "DOCTYPE")
						.from("APPDOCTYPE");

		// With offline attachments on, DOCINFO is limited to URLTYPE 'FILE' and DOCLINKS to the
		// configured owner tables, while DOCTYPES and APPDOCTYPE are unfiltered. With them off,
		// 1=2 makes all four queries return no rows.
		if (MaximoHelper.getInstance().isOfflineAttachmentsEnabled()) {
			docinfo.where("URLTYPE = 'FILE'");
			doclinks.where("OWNERTABLE IN ("+ MaximoHelper.getInstance().getOfflineAttachmentsOwnerStringList() + " )");
		} else {
			docinfo.where("1=2");
			doclinks.where("1=2");
			doctype.where("1=2");
			appdoctype.where("1=2");
		}

		// Any failure in importing or indexing is logged only, and cacheDB carries on to commit
		// the cache.
		try {
			this.offlineDatabaseService.importTable(conn, "DOCINFO", docinfo, pagination);
			this.offlineDatabaseService.importTable(conn, "DOCLINKS", doclinks, pagination);
			this.offlineDatabaseService.importTable(conn, "DOCTYPES", doctype, pagination);
			this.offlineDatabaseService.importTable(conn, "APPDOCTYPE", appdoctype, pagination);

			List<EMMIndex> docInfoIndexList = new ArrayList<EMMIndex>();
			List<EMMIndex> docLinksIndexList = new ArrayList<EMMIndex>();
			List<EMMIndex> docTypeIndexList = new ArrayList<EMMIndex>();
			List<EMMIndex> appDocTypeIndexList = new ArrayList<EMMIndex>();
			EMMIndex IDX_DI_1 = new EMMIndex("IDX_DI_1", "DOCINFOID");
			EMMIndex IDX_DL_1 = new EMMIndex("IDX_DL_1", "DOCLINKSID");
			EMMIndex IDX_DL_2 = new EMMIndex("IDX_DL_2", "OWNERTABLE, OWNERID, DOCINFOID, DOCTYPE");
			EMMIndex IDX_DL_3 = new EMMIndex("IDX_DL_3", "DOCUMENT, OWNERID");
			EMMIndex IDX_DL_4 = new EMMIndex("IDX_DL_4", "OWNERTABLE, OWNERID");
			EMMIndex IDX_DT_1 = new EMMIndex("IDX_DT_1", "DOCTYPESID");
			EMMIndex IDX_DT_2 = new EMMIndex("IDX_DT_2", "DOCTYPE");
			EMMIndex IDX_ADT_1 = new EMMIndex("IDX_ADT_1", "APPDOCTYPEID");
			EMMIndex IDX_ADT_2 = new EMMIndex("IDX_ADT_2", "APP, DOCTYPE");
			docInfoIndexList.add(IDX_DI_1);
			docLinksIndexList.add(IDX_DL_1);
			docLinksIndexList.add(IDX_DL_2);
			docLinksIndexList.add(IDX_DL_3);
			docLinksIndexList.add(IDX_DL_4);
			docTypeIndexList.add(IDX_DT_1);
			docTypeIndexList.add(IDX_DT_2);
			appDocTypeIndexList.add(IDX_ADT_1);
			appDocTypeIndexList.add(IDX_ADT_2);
			offlineDatabaseService.createIndexes(conn, "DOCINFO", docInfoIndexList);
			offlineDatabaseService.createIndexes(conn, "DOCLINKS", docLinksIndexList);
			offlineDatabaseService.createIndexes(conn, "DOCTYPES", docTypeIndexList);
			offlineDatabaseService.createIndexes(conn, "APPDOCTYPE", appDocTypeIndexList);
			
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Maps the two doclink property names to the keys "defpath" and "top" and ignores other names;
	 * a later row with the same name overwrites an earlier one. String.valueOf turns a null column
	 * into the text "null".
	 */
	private Map<String, String> getDoclinkProperties(List<Object> proprows) {
		Map<String, String> props = new HashMap<String, String>();

		for(int idx = 0; idx < proprows.size(); idx++) {
			DynaBean row = (DynaBean) proprows.get(idx);
			String name = String.valueOf(row.get("PROPNAME"));
			String value = String.valueOf(row.get("PROPVALUE"));
			
			if(name.equals("mxe.doclink.doctypes.defpath")) {
				props.put("defpath", value);
			} else if(name.equals("mxe.doclink.doctypes.topLevelPaths")) {
				props.put("top", value);
			}				
		}	
		
		return props;
	}
	
	/**
	 * Returns a List of rows containing the Doclink default pathes
	 * */
	private List<Object> getDoclinksDefaultPathes() throws Exception	 {
		// Rows come back as DynaBeans with PROPNAME and PROPVALUE, the shape getDoclinkProperties
		// reads.
		SelectQuery propvaluesSql = new SelectQuery()
							.column("PROPNAME", "PROPVALUE")
							.from("maxpropvalue")
							.where("PROPNAME = 'mxe.doclink.doctypes.defpath'")
							.or("PROPVALUE = 'mxe.doclink.doctypes.topLevelPaths'");
		
		return offlineService.listDBResultBySql(propvaluesSql);
	}
	
	/**
	 * Returns a List of rows containing the Doclink Pathes
	 * */
	private List<Object> getDoclinksPathes() throws Exception {		
		// With wildcards on both sides, the LIKE matches any propname that contains the text.
		SelectQuery pathesSql = new SelectQuery()
							.column("propname", "propvalue")
							.from("maxpropvalue")
							.where("propname like '%mxe.doclink.path%'");

		return offlineService.listDBResultBySql(pathesSql);
	}
	
	/**
	 * The three saved-query actions always run with mockRequest false. The start center table is
	 * always updated, and the query and portlet tables only when the offline start center is
	 * enabled.
	 */
	private void createStartCenter_Portlet_Table(Connection conn) throws Exception {
		offlineDatabaseService.callAction("OfflineSavedQueryAction", "getStartCenters", conn, this.token, jsonParam, false);
		offlineDatabaseService.callAction("OfflineSavedQueryAction", "getPortlets", conn, this.token, jsonParam, false);
		offlineDatabaseService.callAction("OfflineSavedQueryAction", "getQueries", conn, this.token, jsonParam, false);
		
		offlineSavedQueryXMLService.updateOfflineStartCenterTable(this.token, conn);
		
		if (MaximoHelper.getInstance().isOfflineStartCenterEnabled()) {
			offlineSavedQueryXMLService.updateOfflineQueryTable(this.token,conn);
			offlineSavedQueryXMLService.updateOfflinePortletTable(this.token, conn);
		}
	}
	
	/**
	 * Cleans up the completed SQLite directory.
	 */
	protected void sqliteCleanup() {
		
		if(!MaximoHelper.getInstance().canPerformOfflineProcesses()) {
			return;
		}
		
		if(!isSystemSQLiteEnabled()) {
			return;
		}
		
		// The completed folder holds the finished encrypted databases waiting for download, so
		// clearing it removes any not yet fetched.
		OfflineUtils.cleanFolder(OfflineUtils.getCompDBFolder());
	}
	
	private boolean isSystemSQLiteEnabled() {
		// All three settings must hold: offline mode, SQLite, and a non-empty SQLite directory.
		// Every action and background step checks this first.
		return (MaximoHelper.getInstance().isOfflineModeEnabled() && MaximoHelper.getInstance().isSqliteEnabled() && MaximoHelper.getInstance().getSqliteDirectory().length() > 0);
	}
	
	/**
	 * Cleans up the startcenter directory.
	 */
	protected void cleanupStartCenterDirectory() {
		
		if(!MaximoHelper.getInstance().canPerformOfflineProcesses()) {
			return;
		}
		
		// The early return happens only when SQLite is disabled and the directory setting is
		// non-empty; in every other case the folder is cleaned.
		if(!MaximoHelper.getInstance().isSqliteEnabled() && !MaximoHelper.getInstance().getSqliteDirectory().equalsIgnoreCase("")) {
			return;
		}
		
		OfflineUtils.cleanStartCenterFolder();
	}
	
	 //-------------------------------------------------------------------------------
	    //		These are getters and setters
	 //-------------------------------------------------------------------------------
	    
	public void setConnection(Connection conn) {
	  	this.conn = conn;
	}

	public Connection getConnection() {
	   	return this.conn;
	}

	public boolean isSqliteEnabled() { return sqliteEnabled; }
		
	public void setSqliteEnabled(boolean sqliteEnabled) {
		this.sqliteEnabled = sqliteEnabled;
	}
		
	public String getToken() {
		return token;
	}
		
	/**
	 * getSQLite and getDeltaSQLite overwrite this with the user's token before queuing a build.
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getJsonParam() {
		return jsonParam;
	}

	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	public InputStream getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(InputStream jsonResult) {
		this.jsonResult = jsonResult;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Set from the request; it changes the uid when polling is on, so the request, build and
	 * download calls must all send the same value.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Struts injects the request before the action method runs; the request actions read the
	 * uploaded transactions from its body.
	 */
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}
	
	public boolean getMockRequest() {
		return mockRequest;
	}
	
	/**
	 * Given to every data provider call made through callActions.
	 */
	public void setMockRequest(boolean mockRequest) {
		this.mockRequest = mockRequest;
	}
}
