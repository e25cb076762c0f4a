/*
 * Replays transactions that a mobile client recorded while offline, sending each one to a
 * server-side action class chosen from the parsed offline configuration. A JSON payload is parsed
 * into ordered EMMTransEntity lists, and each transaction is then handled in turn. It is tracked
 * through DBUtils and skipped if already marked PROCESSED; otherwise it is dispatched by
 * reflection to a class in the sibling ".action" package, with the user, this service and the
 * request JSON written into fields of the new instance. Within one list, once a transaction fails,
 * later ones with the same transaction-entity key are not run. The upload path returns
 * per-transaction results as JSON, while the grouped path only records statuses; both also gather
 * offline-to-server key mappings. offlineConfig and mapEMMActions must be loaded, by init or one
 * of the parse methods, before any dispatch.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.service.SimpleService;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.login.service.LoginServiceImpl;
import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMAction;
import com.fendaza.ezmaxmobile.offline.model.EMMColumn;
import com.fendaza.ezmaxmobile.offline.model.EMMEntity;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineConfigParser;
import com.fendaza.ezmaxmobile.user.model.User;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Prototype scope gives each injection point a new instance, which matters because user,
 * jsonParam, offlineConfig, mapEMMActions and txEntities are per-call state that the public
 * methods overwrite.
 */
@Scope("prototype")
@Component
public class OfflineSyncServiceImpl implements OfflineSyncService {
	
    private static Log log = LogFactory.getLog(OfflineSyncServiceImpl.class);
    
	/**
	 * Identity used for DBUtils tracking and copied into every action instance. It comes from the
	 * constructor and is replaced by the login result in processOfflineTransactions.
	 */
	private User user;
	/**
	 * Raw request payload; entry points store it here and the parse methods read it back through
	 * getJsonParam.
	 */
	private String jsonParam;
	/**
	 * Keyed "entityName|transEntityName|actionName"; null until init or a parse method fills it,
	 * and getEMMActionFromTxEntity dereferences it.
	 */
	private Map<String,EMMAction> mapEMMActions;
	/**
	 * Parsed offline configuration supplying entities, their columns (autokey and unique-key
	 * flags) and their sync actions.
	 */
	private OfflineConfig offlineConfig;
	/**
	 * Flat transaction list filled by parseUserTxObjects and iterated by
	 * uploadOfflineTransactions.
	 */
	private List<EMMTransEntity> txEntities;
    /**
     * Request JSON of the current file-upload transaction; getEMMDocUploadInfoJson assigns it
     * before reading the document info from it.
     */
    protected String jsonTxRequest;
    
    /**
     * Injected by Spring and handed on to the attachment action by invokeCurrentClass.
     */
    @Autowired
    protected SimpleService simpleService;


			
	/**
	 * Constructor injection: Spring supplies the User bean that becomes the initial user.
	 */
	@Autowired
	public OfflineSyncServiceImpl(User user) {
		this.user =  user;
	}

	
	/**
	 * Loads each piece lazily, only when still null, so repeated processTransaction calls reuse
	 * the parsed config and action map. The config is parsed first because getActions reads
	 * offlineConfig. Any failure is rethrown as OfflineException with the original message and
	 * cause.
	 */
	private void init() throws OfflineException {
		try {

            if (this.offlineConfig == null) {
                OfflineConfigParser parser = new OfflineConfigParser();
    	        offlineConfig = parser.parse();
            }
			
	        if (this.mapEMMActions == null) {
	        	mapEMMActions = getActions();
	        }

        } catch (DocumentException e) {
            throw new OfflineException(e.getMessage(), e);
        } catch (Exception e) {
            throw new OfflineException(e.getMessage(), e);
		}
	}
	


	
	/**
	 * Runs one transaction directly: no DBUtils tracking, no processed check and no status update.
	 * It returns the action's raw result, which may be null. It throws OfflineException when no
	 * action is configured for the transaction's key or when the action fails.
	 */
	@Override
	public String processTransaction(EMMTransEntity transEntity) throws OfflineException {

		// Ensures the action map exists before the lookup below.
		init();
		String transJsonRequest = transEntity.getTransJsonRequest();
		EMMAction action = getEMMActionFromTxEntity(transEntity);
		
		log.debug("Txn not yet processed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());
		log.debug("Txn JSON Request: " + transJsonRequest);

		return invoke(action.getBeanName(), action.getMethodName(),
				transJsonRequest, transEntity.getUserToken());
	}
	


    /**
     * Null server name and context path leave the upload URL host as configured; port 80 is never
     * appended.
     */
    @Override
    public JSONObject uploadOfflineTransactions(String jsonParam) {
    	return uploadOfflineTransactions(jsonParam, null, null, 80);
    }
	
	
	/**
	 * Returns {"TRANSACTIONS":[...], "TX_MAP":[...]}. TRANSACTIONS holds one object per
	 * transaction, keyed by the client "_id", with "transsuccess" or "transerror". TX_MAP lists
	 * key mappings per transaction that has any. When parsing fails, TRANSACTIONS is a single
	 * object carrying "transerror" and TX_MAP is absent.
	 */
	@Override
    public JSONObject uploadOfflineTransactions(String jsonParam, String serverName, String contextPath, int serverPort) {
        JSONObject jsonObj = new JSONObject();

    	setJsonParam(jsonParam);

        try {
        	// Re-parses the configuration and rebuilds the action map on every call, then fills
        	// txEntities; unlike init, nothing already loaded is reused.
        	parseUserTxObjects();
        } catch (NullPointerException npe) {
            log.error( npe );
            jsonObj.element("TRANSACTIONS", new JSONObject().element("transerror", "Null Pointer Exception: Please contact your administrator"));
            return jsonObj;
        } catch (Exception ex) {
        	log.error( ex );
            jsonObj.element("TRANSACTIONS", new JSONObject().element("transerror", ex.getMessage()));
            return jsonObj;
        }

        JSONArray jsonTxResultArray = new JSONArray();
        JSONArray jsonTxMapArray = new JSONArray();
        
        // Holds the transaction-entity keys of failed transactions. For example, if a transaction
        // with key "A|-5" throws, every later one with "A|-5" is reported as not processed and is
        // never invoked.
        List<String> errTransEntities = new ArrayList<String>();
        
        Iterator<EMMTransEntity> it  = txEntities.iterator();
        EMMTransEntity transEntity;
        String transJsonRequest;
        
        // The first transaction in the list becomes the parent passed with every transaction of
        // the list to trackTransaction.
        EMMTransEntity parentTransEntity = null;

        log.debug("----- USER: " + user.getUserId() + " -----");

        while (it.hasNext()) {
        	transEntity =  it.next();
        	
        transJsonRequest = transEntity.getTransJsonRequest();
        
        if (parentTransEntity == null) {
        	parentTransEntity = transEntity;
        }
        
        // The failure key uses the transaction entity name and id, not the entity name, so all
        // steps against one offline record share a key.
        String errKey = transEntity.getTransEntityName() + "|" + transEntity.getTransEntityId();
        
        // Tracking runs before the failure check, so transactions skipped because of an earlier
        // failure are still recorded.
        DBUtils.getInstance().trackTransaction(transEntity, parentTransEntity, user);
        
        if (!errTransEntities.contains(errKey)) {

        	try {
                log.debug("");
                log.debug("----- New Transaction JSON -----");
                
                // File-upload transactions are not dispatched to an action; the client receives
                // upload info (a POST URL and document fields) and posts the file separately.
                // Nothing here marks them PROCESSED.
                if  (transEntity.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD")) {
                	
                	// Already-processed uploads still report success, but without upload info, so
                	// the client has no URL to post the file again.
                	if (!DBUtils.getInstance().findProcessedTransaction(transEntity)) {
                        JSONObject jsonObjFileUpload = JSONObject.fromObject(
                        		getEMMDocUploadInfoJson(transJsonRequest, transEntity.getUserToken(), serverName, contextPath, serverPort));	                      		
	                	log.debug("File Upload Requested");
	                	jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transsuccess", "successful.")
	                			.element("fileuploadinfo", jsonObjFileUpload));	                	
	                }
                	else {
	                	log.debug("File Upload Requested: Txn SKIPPED because already PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
                		jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transsuccess", "successful."));
	                }
                	
                }
                else {
		            // The action is resolved before the processed check, so a transaction with no
		            // configured action errors even when it was processed earlier.
		            EMMAction action = getEMMActionFromTxEntity(transEntity);
		
		            if (!DBUtils.getInstance().findProcessedTransaction(transEntity)) {
		                log.debug("Txn not yet processed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
		                log.debug("Txn JSON Request: " + transJsonRequest);

						String result = invoke(action.getBeanName(), action.getMethodName(),
								transJsonRequest, transEntity.getUserToken());
						// A null or empty action result is reported as "successful.".
						if (result == null || result.equals("")) {
							result = "successful.";
						}
		
						log.debug("Txn successfully processed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
						
						// Marking PROCESSED is what lets findProcessedTransaction skip this
						// transaction when the same payload is uploaded again.
						DBUtils.getInstance().updateTransactionStatus(transEntity, "PROCESSED", result);

						log.debug("Txn marked as PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());
						
						jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transsuccess", result));
						
						// Reads the first record of the request and asks DBUtils for auto-key
						// values stored for it, such as those written by saveAutoKeyMap while the
						// action ran.
						JSONObject jsonObject = convertRequestEntityToJSON(transEntity.getEntityName(), transJsonRequest );
						JSONArray transactionValues = DBUtils.getInstance().getTransactionAutoKeyValues(jsonObject);
						
						if (transactionValues.size() > 0) {
							jsonTxMapArray.element(new JSONObject().element("_id", transEntity.getId()).element(
									"entityname", transEntity.getEntityName()).element("columns",transactionValues));
						}
					}
					else {
						// A skipped transaction still reports success and resends its key
						// mappings, so a client that lost an earlier response can still learn the
						// server keys.
						log.debug("Txn SKIPPED because already PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
						jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transsuccess", "successful."));
						
						JSONObject jsonObject = convertRequestEntityToJSON(transEntity.getEntityName(), transJsonRequest );
						JSONArray transactionValues = DBUtils.getInstance().getTransactionAutoKeyValues(jsonObject);
						
						if (transactionValues.size() > 0) {
							jsonTxMapArray.element(new JSONObject().element("_id", transEntity.getId()).element(
									"entityname", transEntity.getEntityName()).element("columns",transactionValues));
						}
	           		}
                }
           } catch (NullPointerException npe) {
        	   // A NullPointerException is only logged: no status update, no TRANSACTIONS entry
        	   // and no failure key, so later related transactions still run.
        	   log.error( "Null Pointer Exception: " );
        	   
				log.error(npe);
           } catch (OfflineException ex) {
				// A failed transaction is marked ERROR with the exception message, its key blocks
				// later related transactions, and the client gets the message as "transerror".
				log.debug("Txn ERROR: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
				DBUtils.getInstance().updateTransactionStatus(transEntity, "ERROR", ex.getMessage());
                log.error( "Error: " + ex.getMessage() );
                errTransEntities.add(errKey);
           		jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transerror", ex.getMessage()));
           } catch (Exception ex) {
				log.debug("Txn ERROR: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
				DBUtils.getInstance().updateTransactionStatus(transEntity, "ERROR", ex.getMessage());
                log.error( "Error: " + ex.getMessage() );
                
                errTransEntities.add(errKey);
           		jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transerror", ex.getMessage()));
           }
         } else {
        	// Transactions blocked by an earlier failure are reported to the client here but get
        	// no status update in this method.
        	log.debug("Txn not processed, previous txn failed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
        	jsonTxResultArray.element(new JSONObject().element("_id", transEntity.getId()).element("transerror", "Transaction not processed.  A previous related transaction has failed."));

         }
       }
       
        jsonObj.element("TRANSACTIONS", jsonTxResultArray);
        jsonObj.element("TX_MAP", jsonTxMapArray);
        
        if (log.isDebugEnabled()) {
             log.debug("result json: " + jsonObj);
        }
        

        return jsonObj;    
}
	
	/**
	 * The token is used as is if splitting on "|" yields two or more parts; otherwise it is
	 * decrypted with DesEncrypter and split again. The first two parts go to login, which replaces
	 * user. A null token or a null login result makes the call a no-op. Decryption runs outside
	 * the try, so its exceptions propagate unwrapped. A token with fewer than two parts after
	 * decryption fails inside the try and surfaces as OfflineException.
	 */
	@Override
	public void processOfflineTransactions(String deviceId, String jsonParam, ServletContext context, String token) throws OfflineException {
				
        setJsonParam(jsonParam); 

    	if (token != null) {  
            String[] arr = token.split("\\|");

            if (arr.length <= 1) {
       		   DesEncrypter enc = DesEncrypter.getInstance();	
       		   String unEncryptedValue = enc.decrypt(token);
       		   arr = unEncryptedValue.split("\\|");
            }

            try {
                user = new LoginServiceImpl().login(arr[0], arr[1]);
                
                if (user != null) {
                	
                	// Expects TRANSACTIONS to be an array of arrays. Each inner array is processed
                	// as its own group, in order, with its own parent and failure list.
                	List<List<EMMTransEntity>> list = parseUserTxArrayObjects(context);

                	Iterator<List<EMMTransEntity>> it  = list.iterator();
                	
                	while (it.hasNext()) {
                    		List<EMMTransEntity> transEntities  =  it.next();
                    		processOfflineTransactionGroup(deviceId, transEntities, context);
                	}
                	
                }
            } catch (NullPointerException npe) { 
        	    log.error( npe );
        	    throw new OfflineException("Null Pointer Exception: Please contact your administrator", npe);
            } catch (Exception ex) {
        	    log.error( ex );
        	    throw new OfflineException(ex.getMessage(), ex);
            }
    	}
    }
		
	/**
	 * Same per-transaction rules as uploadOfflineTransactions, but outcomes are only written as
	 * DBUtils statuses and nothing is returned to the caller. File uploads here run the attachment
	 * action with the device id and servlet context instead of returning upload info.
	 */
	private void processOfflineTransactionGroup(String deviceId, List<EMMTransEntity> transEntities, ServletContext context) {
        
        List<String> errTransEntities = new ArrayList<String>();
    	
        Iterator<EMMTransEntity> it  = transEntities.iterator();
        EMMTransEntity transEntity;
        String transJsonRequest;
        
        EMMTransEntity parentTransEntity = null;

        log.debug("----- USER: " + user.getUserId() + " -----");

        while (it.hasNext()) {
        	transEntity =  it.next();
        	
        	transJsonRequest = transEntity.getTransJsonRequest();
        
        	if (parentTransEntity == null) {
        		parentTransEntity = transEntity;
        	}
        
        	String errKey = transEntity.getTransEntityName() + "|" + transEntity.getTransEntityId();
        
        	DBUtils.getInstance().trackTransaction(transEntity, parentTransEntity, user);
        
        	if (!errTransEntities.contains(errKey)) {

        		try {
		            log.debug("----- New Transaction JSON -----");
		            if  (transEntity.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD")) {

	                	if (!DBUtils.getInstance().findProcessedTransaction(transEntity)) {
	                		// invokeCurrentClass is used because this action class is reflected on
	                		// its own declared fields and also needs deviceId, context and
	                		// simpleService.
	                		String result = invokeCurrentClass("BaseOfflineSyncAction", "transactEMMOfflineAttachment", transJsonRequest, transEntity.getUserToken(), deviceId, context);
							if (result == null || result.equals("")) {
								result = "successful.";
							}
	                		log.debug("File Upload Requested");
							DBUtils.getInstance().updateTransactionStatus(transEntity, "PROCESSED", result);
	                	}
	                	else {
		                	log.debug("File Upload Requested: Txn SKIPPED because already PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
	                	}
		            }
		            else {
		            	EMMAction action = getEMMActionFromTxEntity(transEntity);
		
		            	if (!DBUtils.getInstance().findProcessedTransaction(transEntity)) {
		            		log.debug("Txn not yet processed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
		            		log.debug("Txn JSON Request: " + transJsonRequest);
	
		            		String result = invoke(action.getBeanName(), action.getMethodName(),
							transJsonRequest, transEntity.getUserToken());
							if (result == null || result.equals("")) {
								result = "successful.";
							}
		
							log.debug("Txn successfully processed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
						
							DBUtils.getInstance().updateTransactionStatus(transEntity, "PROCESSED", result);

							log.debug("Txn marked as PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
	            		}
	            		else {
		            		log.debug("Txn SKIPPED because already PROCESSED: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
	            		}
		            }
        		} catch (NullPointerException npe) {
        			log.error( "Null Pointer Exception: " );
        	   
        			log.error(npe);
	           } catch (OfflineException ex) {
	            	// The OfflineException and general Exception branches differ only in the stack
	            	// trace printed here; both mark ERROR and block the key.
	            	ex.printStackTrace();
					log.debug("Txn ERROR: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
					DBUtils.getInstance().updateTransactionStatus(transEntity, "ERROR", ex.getMessage());
                	errTransEntities.add(errKey);

					log.error( "Error: " + ex.getMessage() );
	           } catch (Exception ex) {
					log.debug("Txn ERROR: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
					DBUtils.getInstance().updateTransactionStatus(transEntity, "ERROR", ex.getMessage());
                	errTransEntities.add(errKey);

					log.error( "Error: " + ex.getMessage() );
	           }
	         } else {
	        	log.debug("Txn not processed, previous txn failed: " + transEntity.getEntityId() + " " + transEntity.getEntityName() + " " + transEntity.getSyncAction());						
				// Unlike the upload path, a transaction blocked by an earlier failure is recorded
				// as ERROR with an explanatory message.
				DBUtils.getInstance().updateTransactionStatus(transEntity, "ERROR", "Transaction not processed.  A previous related transaction has failed.");

	         }
	       }
    }

	
	/**
	 * Rebuilds key mappings from a grouped payload without running any action, returning one array
	 * per group that has mappings. It uses the current user without logging in. A parse failure is
	 * logged and yields the empty array.
	 */
	@Override
	public JSONArray getTransactionAutoKeyMapArray(String deviceId, String jsonParam, ServletContext context) {
		
		JSONArray txnMapArray = new JSONArray();
		
        setJsonParam(jsonParam); 
        
		try {
	        List<List<EMMTransEntity>> list = parseUserTxArrayObjects(context);

		
	        Iterator<List<EMMTransEntity>> it  = list.iterator();
	        
	        while (it.hasNext()) {
	        	List<EMMTransEntity> transEntities  =  it.next();
	        
	        	JSONArray autoKeyArray = getTransactionGroupAutoKeyMap(deviceId, transEntities);
	        	
	        	if (autoKeyArray.size() > 0) {
	        		txnMapArray.add(autoKeyArray);
	        	}
	        }
	        
		} catch (OfflineException e) {
			e.printStackTrace();
            log.error( "Error: " + e.getMessage() );
		}
        
		return txnMapArray;
	}
	
	/**
	 * Every non-upload transaction in the group contributes its auto-key values; transactions are
	 * still tracked through DBUtils. Nothing in this method adds to errTransEntities, so every
	 * transaction is examined, and per-transaction errors are only logged.
	 */
	private JSONArray getTransactionGroupAutoKeyMap(String deviceId, List<EMMTransEntity> transEntities) {
		
        List<String> errTransEntities = new ArrayList<String>();
    	
        Iterator<EMMTransEntity> it  = transEntities.iterator();
        EMMTransEntity transEntity;
        String transJsonRequest;
        
        EMMTransEntity parentTransEntity = null;

        log.debug("----- USER: " + user.getUserId() + " -----");

        JSONArray jsonTxMapArray = new JSONArray();
        
        while (it.hasNext()) {
        	transEntity =  it.next();
        	
        	transJsonRequest = transEntity.getTransJsonRequest();
        
        	if (parentTransEntity == null) {
        		parentTransEntity = transEntity;
        	}
        
        	String errKey = transEntity.getTransEntityName() + "|" + transEntity.getTransEntityId();
        
        	DBUtils.getInstance().trackTransaction(transEntity, parentTransEntity, user);
        
        	if (!errTransEntities.contains(errKey)) {

        		try {
		            if  (!transEntity.getSyncAction().equalsIgnoreCase("EMM_FILE_UPLOAD")) {
		            
		                JSONObject jsonObject = convertRequestEntityToJSON(transEntity.getEntityName(), transJsonRequest );
						JSONArray transactionValues = DBUtils.getInstance().getTransactionAutoKeyValues(jsonObject);
						
						if (transactionValues.size() > 0) {
							jsonTxMapArray.element(new JSONObject().element("_id", transEntity.getId()).element(
									"entityname", transEntity.getEntityName()).element("columns",transactionValues));
						}
		            }
        		} catch (NullPointerException npe) {
        			log.error( "Null Pointer Exception: " );
        	   
        			log.error(npe);
	           } catch (OfflineException ex) {
	            	ex.printStackTrace();
					log.error( "Error: " + ex.getMessage() );
	           } catch (Exception ex) {
					log.error( "Error: " + ex.getMessage() );
	           }
	         }
        }
		return jsonTxMapArray;
	}	
	
	
	/**
	 * Instantiates "<this package with .service replaced by .action>.<beanName>" and writes user,
	 * this service and the request into fields declared by the class's direct superclass. It then
	 * calls the named no-argument method declared on the class itself; inherited methods are not
	 * found by getDeclaredMethod. A non-null result is returned via toString.
	 */
	@SuppressWarnings("unchecked")
    private String invoke(String beanName, String methodName,
			String transJsonRequest, String token) throws OfflineException {

		if (log.isDebugEnabled()) {
			log.debug("beanName: " + beanName);
			log.debug("methodName: " + methodName);
			log.debug("transJsonRequest: " + transJsonRequest);
		}

        try {
        	
            Package thisPackage = this.getClass().getPackage();
            String thisPackageName = thisPackage.getName();
            // For example, "com.fendaza.ezmaxmobile.offline.service" becomes
            // "com.fendaza.ezmaxmobile.offline.action", giving
            // "com.fendaza.ezmaxmobile.offline.action.<beanName>".
            thisPackageName = thisPackageName.replace(".service", ".action");
            
            Class classDataSync = Class.forName( thisPackageName + "." + beanName);
            // Requires a public no-argument constructor; a missing class, constructor, field or
            // method all end in the generic catch below.
            Object obj = classDataSync.newInstance();
            Field userField = classDataSync.getSuperclass().getDeclaredField("user");
            Field offlineSyncServiceField = classDataSync.getSuperclass().getDeclaredField("offlineSyncService");
            Field jsonTxField = classDataSync.getSuperclass().getDeclaredField("jsonTxRequest");

            userField.setAccessible(true);
            offlineSyncServiceField.setAccessible(true);
            jsonTxField.setAccessible(true);

            userField.set(obj, user);
            // Actions call back into this instance, for example getAutoKeyMap or saveAutoKeyMap,
            // so they share its loaded offlineConfig and user.
            offlineSyncServiceField.set(obj, this);
            jsonTxField.set(obj, transJsonRequest);

            Method method = obj.getClass().getDeclaredMethod(methodName);
            Object result = method.invoke(obj);

            
            
            
            if (result == null) {
            	return null;
            } else {
            	return result.toString();
            }
        } catch (Exception ex) {
        	// The action's own exception is unwrapped so its message, not the reflection
        	// wrapper's, reaches the transaction status and the client.
        	if (ex instanceof InvocationTargetException) {
        		throw new OfflineException(ex.getCause().getMessage(), ex.getCause());
        	}

        	String err = ex.getMessage();

        	// Exceptions with no message get a fixed text so the stored status is never blank.
        	if (err == null || err.length() == 0)  {
        		err = "Error processing request.";
        	}
        	throw new OfflineException(err, ex);
        }
	}	
	
	/**
	 * Like invoke, but user, offlineSyncService, jsonTxRequest, deviceId and context must be
	 * declared on the class itself, while simpleService is taken from its direct superclass.
	 */
	@SuppressWarnings("unchecked")
	private String invokeCurrentClass(String beanName, String methodName,
			String transJsonRequest, String token, String deviceId, ServletContext context) throws OfflineException {

		if (log.isDebugEnabled()) {
			log.debug("beanName: " + beanName);
			log.debug("methodName: " + methodName);
			log.debug("transJsonRequest: " + transJsonRequest);
		}

        try {
        	
            Package thisPackage = this.getClass().getPackage();
            String thisPackageName = thisPackage.getName();
            thisPackageName = thisPackageName.replace(".service", ".action");
            
            Class classDataSync = Class.forName( thisPackageName + "." + beanName);
            Object obj = classDataSync.newInstance();
            Field userField = classDataSync.getDeclaredField("user");
            Field offlineSyncServiceField = classDataSync.getDeclaredField("offlineSyncService");
            Field jsonTxField = classDataSync.getDeclaredField("jsonTxRequest");
            
            Field simpleServiceField = classDataSync.getSuperclass().getDeclaredField("simpleService");

            Field deviceIdField = classDataSync.getDeclaredField("deviceId");
            Field contextField = classDataSync.getDeclaredField("context");

            userField.setAccessible(true);
            offlineSyncServiceField.setAccessible(true);
            jsonTxField.setAccessible(true);
            
            simpleServiceField.setAccessible(true);

            deviceIdField.setAccessible(true);
            contextField.setAccessible(true);

            userField.set(obj, user);
            offlineSyncServiceField.set(obj, this);
            jsonTxField.set(obj, transJsonRequest);

            simpleServiceField.set(obj, simpleService);
            
            deviceIdField.set(obj, deviceId);
            contextField.set(obj, context);

            Method method = obj.getClass().getDeclaredMethod(methodName);
            Object result = method.invoke(obj);

            
            
            
            if (result == null) {
            	return null;
            } else {
            	return result.toString();
            }
        } catch (Exception ex) {
        	if (ex instanceof InvocationTargetException) {
        		throw new OfflineException(ex.getCause().getMessage(), ex.getCause());
        	}

        	String err = ex.getMessage();

        	if (err == null || err.length() == 0)  {
        		err = "Error processing request.";
        	}
        	throw new OfflineException(err, ex);
        }
	}	

     /**
      * Returns the server key recorded for the offline value of field, looked up under parentField
      * for this user; with no mapping, the offline value is returned unchanged.
      * JSONObject.getString throws JSONException when field is absent.
      */
     @Override
     public String getAutoKeyMap(JSONObject entity, String field, String parentField) {
     
     	String autoKey = DBUtils.getInstance().findAutoKeyMap(entity, parentField, entity.getString(field), user);
     	
     	if (autoKey == null) {
     		return entity.getString(field);
     	} 
     	
     	return autoKey;
     }
     
     /**
      * For each column that the entity's configuration flags with autokey "Y", stores the pair of
      * offline value and server value read from the Maximo record. The record's unique-id column
      * is read as a long and converted to text; other columns are read as strings. Every exception
      * is logged and swallowed, so mappings saved before a failure remain and the calling action
      * does not fail.
      */
     @Override
     public void saveAutoKeyMap(String entityName, JSONObject transEntity, MboRemote mboRemote) {
     	
     	try {
     		EMMEntity entity = offlineConfig.getEntities().get(entityName);
     		Iterator<EMMColumn> it = entity.getColumns().iterator();
     		
     		while (it.hasNext()) {
     			EMMColumn column = it.next();
     			if (column.getAutokey() != null && (column.getAutokey().equals("Y"))) {
     				String serverValue = null;
     					
     				if (mboRemote.getUniqueIDName().equals(column.getName())) {
     					serverValue = String.valueOf(mboRemote.getLong(column.getName()));
     				}
     				else {
     					serverValue = mboRemote.getString(column.getName());
     				}
     				String offlineValue = transEntity.getString(column.getName());
   					
                    DBUtils.getInstance().insertTransactionAutoKey(transEntity, entityName, column.getName(), offlineValue, serverValue, user);
     			}
     		}
     		
        } catch (RemoteException ex) {
     		log.error(ex);
        } catch (MXException ex) {
        	log.error(ex);
        } catch (NullPointerException npe) {
        	log.error(npe);
        } catch (Exception ex) {
        	log.error(ex);
        }

     }

     /**
      * Expects a payload such as {"NAME":[{...}]} and returns only the first record under
      * entityElementName. A missing key or an empty array throws a runtime exception from the JSON
      * library.
      */
     @Override
     public JSONObject convertRequestEntityToJSON(String entityElementName, String jsonRequest) throws OfflineException {

         JSONObject jsonObj = new JSONObject();

         JSONObject jsonReqObj = JSONObject.fromObject(jsonRequest);
         JSONArray jsonEntities = jsonReqObj.getJSONArray(entityElementName);
         jsonObj = jsonEntities.getJSONObject(0);
  
         return jsonObj;
     }
  
     
     /**
      * Same defaults as the single-argument upload overload: no request host, port 80.
      */
     private String getEMMDocUploadInfoJson(String transJsonRequest, String token) throws OfflineException {
    	 return getEMMDocUploadInfoJson(transJsonRequest, token, null, null, 80);
     }
     
     /**
      * Builds the upload info the client needs to post a file: the owner id mapped to its server
      * key, a POST URL, and the document fields echoed back. Missing document fields become empty
      * strings through optString. Every failure, including an owner entity absent from the config,
      * is rethrown as OfflineException.
      */
     private String getEMMDocUploadInfoJson(String transJsonRequest, String token, String serverName, String contextPath, int serverPort) throws OfflineException {

		if (log.isDebugEnabled()) {
			log.debug("beanName: BaseOfflineSyncAction");
			log.debug("methodName: getEMMDocUploadInfoJson");
			log.debug("transJsonRequest: " + jsonTxRequest);
		}

		jsonTxRequest = transJsonRequest;
		
        JSONObject jsonObjUploadInfo = new JSONObject();

        try {


            JSONObject jsonDocLinkEntity = convertRequestEntityToJSON("EMMDOCINFO", jsonTxRequest);
			
	        String strDocID = jsonDocLinkEntity.optString("_ID");
	        String strOwnerEntity = jsonDocLinkEntity.optString("OWNERENTITY");
            String strOwnerEntityId = jsonDocLinkEntity.optString("OWNERENTITYID");
	        String strDocType = jsonDocLinkEntity.optString("DOCTYPE");
	        String strDocName = jsonDocLinkEntity.optString("DOCNAME");
	        String strDocDesc = jsonDocLinkEntity.optString("DOCDESCRIPTION");
	        String strDocUrl = jsonDocLinkEntity.optString("DOCURLNAME");
	        
	        log.debug("EMMDOCINFO ownerEntity: " + strOwnerEntity);
	        
	        
	 		// An owner entity name missing from the config yields null here, and the resulting
	 		// NullPointerException is rethrown below as "Error processing request.".
	 		EMMEntity entity = offlineConfig.getEntities().get(strOwnerEntity);
	 		Iterator<EMMColumn> it = entity.getColumns().iterator();
	 		String uniqueKey = null;
	 		
	 		while (it.hasNext()) {
	 			EMMColumn column = it.next();
	 			// The first column flagged uniqueKey "Y" is used; its name is the parent field
	 			// under which the owner's key mapping was saved.
	 			if (column.getUniqueKey() != null && column.getUniqueKey().equals("Y")) {
	 				uniqueKey = column.getName();
	 				break;
	 			}
	 		}
	 		
			if (uniqueKey == null) {
				throw new Exception("Unique Key is null or empty");
			}
	                    

        	// Swaps an offline owner id for the server id when a mapping exists, so files attach
        	// to the record the server created.
        	strOwnerEntityId = getAutoKeyMap(jsonDocLinkEntity, "OWNERENTITYID", uniqueKey);	
			
            String hostServer = MaximoHelper.getInstance().getHttpServer();
            
            // The configured host is kept unless it is empty, null, contains "localhost" or the
            // literal "<server name>", or begins with "http". In those cases the request's server
            // name and context path are used when both are non-null; otherwise the configured
            // value stays.
            if ((hostServer == null) || 
            	hostServer.equals("") ||
            	hostServer.contains("localhost") ||
            	hostServer.contains("<server name>") ||
            	hostServer.startsWith("http") ) {

            	if (serverName != null && contextPath != null) {   
            		
            		// Ports 80 and 443 are omitted: server "h", port 8080 and context "/emm" give
            		// "h:8080/emm", while port 443 gives "h/emm".
            		if (serverPort != 80 && serverPort != 443) {
            			hostServer = serverName + ":" + serverPort + contextPath;
            		}
            		else {
            			hostServer = serverName + contextPath;
            		}
            	}
            }

            // The scheme begins as http, so only the EMM SSL setting decides between http and
            // https.
            String strReqScheme = "http";

            if (strReqScheme.equalsIgnoreCase("http")) {
	            if (MaximoHelper.getInstance().isEmmSSLEnabled()) {
	            	strReqScheme = "https";
	            }
            }
            
            // Commas are stripped from the owner id, so "1,234" becomes "1234". uniqueId is the
            // String hashCode of the document JSON, which can be negative and is the same for
            // identical document info.
            String strUploadUrl = strReqScheme + "://" +
                                  hostServer + "/doclinks/doOfflineUploadJSon.action" + 
                                  "?token=" + token +
                                  "&ownerId=" + strOwnerEntityId.replace(",", "") +
                                  "&ownerTable=" + strOwnerEntity + 
                                  "&uniqueId=" + jsonDocLinkEntity.toString().hashCode();
          
            log.debug("Upload URL: " + strUploadUrl);

            jsonObjUploadInfo.element("DOCSERVERPOSTURL", strUploadUrl)
                         .element("_ID", strDocID)
                         .element("OWNERENTITY", strOwnerEntity)
                         .element("OWNERENTITYID", strOwnerEntityId)
                         .element("DOCTYPE", strDocType)
                         .element("DOCNAME", strDocName)
                         .element("DOCDESCRIPTION", strDocDesc)
                         .element("DOCURLNAME", strDocUrl);

            log.debug("Upload JSON: " + jsonObjUploadInfo.toString());
            		


        } catch (Exception ex) {
        	if (ex instanceof InvocationTargetException) {
        		throw new OfflineException(ex.getCause().getMessage(), ex.getCause());
        	}

        	String err = ex.getMessage();

        	if (err == null || err.length() == 0)  {
        		err = "Error processing request.";
        	}
        	throw new OfflineException(err, ex);
        }

        return jsonObjUploadInfo.toString();
    }

	/**
	 * Used by the flat upload path: it parses the default config source, rebuilds the action map
	 * from it, then reads TRANSACTIONS as one list. JSON errors become "Tx Parse Error... Invalid
	 * Param Object"; any other failure keeps its own message.
	 */
	private void parseUserTxObjects() throws OfflineException {

        OfflineConfigParser parser = new OfflineConfigParser();
        
        try {
	        offlineConfig = parser.parse();
        } catch (DocumentException e) {
            throw new OfflineException(e.getMessage(), e);
        } catch (Exception e) {
            throw new OfflineException(e.getMessage(), e);
        }
        
        mapEMMActions = getActions();

        try {
            txEntities = parseTransEntities(getJsonParam());
        } catch (JSONException e) {
            throw new OfflineException ("Tx Parse Error... Invalid Param Object", e);
        } catch (Exception e) {
            throw new OfflineException(e.getMessage(), e);
        }

	}
	
	/**
	 * Used by the grouped paths: the config is parsed with the servlet context, and TRANSACTIONS
	 * must be an array of arrays.
	 */
	private List<List<EMMTransEntity>> parseUserTxArrayObjects(ServletContext context) throws OfflineException {

        OfflineConfigParser parser = new OfflineConfigParser();
        
        try {
	        offlineConfig = parser.parse(context);
        } catch (DocumentException e) {
            throw new OfflineException(e.getMessage(), e);
        } catch (Exception e) {
            throw new OfflineException(e.getMessage(), e);
        }
        
        mapEMMActions = getActions();

        try {
        	return parseTransEntitiesSet(getJsonParam());
        } catch (JSONException e) {
            throw new OfflineException ("Tx Parse Error... Invalid Param Object", e);
        } catch (Exception e) {
            throw new OfflineException(e.getMessage(), e);
        }
	}

	
	private EMMAction getEMMActionFromTxEntity(EMMTransEntity txEntity)
			throws OfflineException {
		EMMAction emmAction = null;

		// The key order matches the one built by getActions; for example entity "A", transaction
		// entity "B" and action "C" look up "A|B|C".
		String key = txEntity.getEntityName() + "|"
				+ txEntity.getTransEntityName() + "|"
				+ txEntity.getSyncAction();
		emmAction = mapEMMActions.get(key);
		// An unconfigured combination throws, which callers record as that transaction's error.
		if (emmAction == null) {
			throw new OfflineException("No sync action configured for " + key);
		}
		return emmAction;
	}

	// Maps "entity|transentity|action" keys to the configured sync actions.
	private Map<String, EMMAction> getActions() {
		// Keys include the entity name, so a duplicate key can only come from one entity's own
		// action list, and there the later action wins.
		Map<String, EMMAction> map = new HashMap<String, EMMAction>();

		Map<String, EMMEntity> entities = offlineConfig.getEntities();

		// Take entities from the config
		Iterator<String> itEntity = entities.keySet().iterator();

		while (itEntity.hasNext()) {
			EMMEntity entity = entities.get(itEntity.next());
			List<EMMAction> actions = entity.getSyncActions();

			for (int j = 0; j < actions.size(); j++) {
				EMMAction action = actions.get(j);
				
				String key = entity.getName() + "|" + action.getTransentityName() + "|" + action.getName();
				map.put(key, action);
			}
		}

		return map;
	}

	private List<EMMTransEntity> parseTransEntities(String jsonParam) {
		// getJSONArray throws JSONException when TRANSACTIONS is missing, which the caller reports
		// as a parse error.
		JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
		JSONArray jsonTransEntities = jsonParamObj.getJSONArray("TRANSACTIONS");

		return parseTransEntities(jsonTransEntities);
	}	
	

	/**
	 * List order follows the JSON array order, which the parent and failure-chaining logic depend
	 * on. Absent fields become empty strings through optString, and a null array yields an empty
	 * list.
	 */
	private List<EMMTransEntity> parseTransEntities(JSONArray jsonTransEntities) {
		List<EMMTransEntity> list = new ArrayList<EMMTransEntity>();
		
		if (jsonTransEntities != null) {
			int size = jsonTransEntities.size();
			for (int i = 0; i < size; i++) {
				JSONObject jsonTransEntity = jsonTransEntities.getJSONObject(i);
				EMMTransEntity transEntity = new EMMTransEntity();

				transEntity.setId(jsonTransEntity.optString("_id"));
				transEntity.setUserToken(jsonTransEntity.optString("usertoken"));
				transEntity.setEntityName(jsonTransEntity.optString("entityname"));
				transEntity.setEntityId(jsonTransEntity.optString("entityid"));
				transEntity.setTransEntityName(jsonTransEntity.optString("transentityname"));
				transEntity.setTransEntityId(jsonTransEntity.optString("transentityid"));
				transEntity.setTransJsonRequest(jsonTransEntity.optString("transjsonrequest"));
				transEntity.setTransTimeStamp(jsonTransEntity.optString("transtimestamp"));
				transEntity.setSyncAction(jsonTransEntity.optString("syncaction"));

				list.add(transEntity);
			}

			return list;
		}
		else {
			return list;
		}
	}
	
	/**
	 * Each element of TRANSACTIONS must itself be an array; a plain object there throws
	 * JSONException, reported as a parse error.
	 */
	private List<List<EMMTransEntity>> parseTransEntitiesSet(String jsonParam) {
		List<List<EMMTransEntity>> list = new ArrayList<List<EMMTransEntity>>();
		
		JSONObject jsonParamObj = JSONObject.fromObject(jsonParam);
		JSONArray jsonTransEntitySet = jsonParamObj.getJSONArray("TRANSACTIONS");

		if (jsonTransEntitySet != null) {
			int size = jsonTransEntitySet.size();
			for (int i = 0; i < size; i++) {

				JSONArray jsonTransEntities = jsonTransEntitySet.getJSONArray(i);
				List<EMMTransEntity> entities = parseTransEntities(jsonTransEntities);
				list.add(entities);
			}

			return list;
		}
		else {
			return list;
		}
	}	

	@Override
	public User getUser() {
		return user;
	}

	/**
	 * The user set here is what DBUtils tracking and every action instance receive.
	 */
	@Override
	public void setUser(User user) {
		this.user = user;
	}

	public String getJsonParam() {
		return jsonParam;
	}

	/**
	 * Callers set this before any parse method runs; the three payload entry points do so on
	 * entry.
	 */
	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	public Map<String, EMMAction> getMapEMMActions() {
		return mapEMMActions;
	}

	public void setMapEMMActions(Map<String, EMMAction> mapEMMActions) {
		this.mapEMMActions = mapEMMActions;
	}

	@Override
	public OfflineConfig getOfflineConfig() {
		return offlineConfig;
	}

	@Override
	public void setOfflineConfig(OfflineConfig offlineConfig) {
		this.offlineConfig = offlineConfig;
	}

	public List<EMMTransEntity> getTxEntities() {
		return txEntities;
	}

	public void setTxEntities(List<EMMTransEntity> txEntities) {
		this.txEntities = txEntities;
	}

	public String getJsonTxRequest() {
		return jsonTxRequest;
	}

	/**
	 * getEMMDocUploadInfoJson overwrites this value each time it runs.
	 */
	public void setJsonTxRequest(String jsonTxRequest) {
		this.jsonTxRequest = jsonTxRequest;
	}

	
}
