/*
 * Runs one offline transaction by looking up a configured sync action and calling it by reflection
 * on a class in the sibling action package. Each call to processTransaction reloads the offline
 * configuration through init(), rebuilds the action map from it, and then resolves the action
 * using the transaction's entity name, transaction entity name and sync action. The target object
 * gets the user, the transaction JSON and the configuration injected before its no-argument method
 * runs. The private helpers handle JSON parsing, document-upload info and auto-key mapping between
 * offline and server keys, and they share the config and request fields.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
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
 * Prototype scope gives each injection its own instance, so the mutable fields below are not
 * shared between callers.
 */
@Scope("prototype")
@Component
public class TestServiceImpl implements TestService {

	private static Log log = LogFactory.getLog(TestServiceImpl.class);

	private User user;

	/**
	 * Keyed as "entityName|transEntityName|actionName"; rebuilt by init() from offlineConfig.
	 */
	private Map<String, EMMAction> mapEMMActions;

	private OfflineConfig offlineConfig;

	private List<EMMTransEntity> txEntities;

	/**
	 * Read by the one-argument getUploadedEntityJson, so it must be assigned before that is
	 * called.
	 */
	protected String jsonTxRequest;

	@Autowired
	public TestServiceImpl(User user) {
		this.user = user;
	}

	public String processTransaction(EMMTransEntity transEntity)
			throws OfflineException {
		// Reloads config and actions on every call, so config changes take effect without a
		// restart.
		init();

		String transJsonRequest = transEntity.getTransJsonRequest();
		EMMAction action = getEMMActionFromTxEntity(transEntity);
		
		log.debug("Txn not yet processed: " + transEntity.getEntityId() + " "
				+ transEntity.getEntityName() + " "
				+ transEntity.getSyncAction());

		log.debug("Txn JSON Request: " + transJsonRequest);

		// The action's bean name and method name select the class and method that invoke() calls
		// reflectively.
		return invoke(action.getBeanName(), action.getMethodName(),
				transJsonRequest, transEntity.getUserToken());
	}

	public String invoke(String beanName, String methodName,
			String transJsonRequest, String token) throws OfflineException {

		if (log.isDebugEnabled()) {
			log.debug("beanName: " + beanName);
			log.debug("methodName: " + methodName);
			log.debug("transJsonRequest: " + transJsonRequest);
		}

		try {
			Package thisPackage = this.getClass().getPackage();
			String thisPackageName = thisPackage.getName();
			// String.replace swaps every occurrence, so
			// "com.fendaza.ezmaxmobile.offline.service" becomes
			// "com.fendaza.ezmaxmobile.offline.action".
			thisPackageName = thisPackageName.replace(".service", ".action");

			// Beans are resolved relative to the sibling .action package
			Class classDataSync = Class.forName(thisPackageName + '.'
					+ beanName);
			// The class needs an accessible no-argument constructor, or newInstance throws and the
			// error is wrapped as an OfflineException.
			Object obj = classDataSync.newInstance();

			// The three fields are looked up only on the direct superclass; a bean that declares
			// them itself or inherits them from further up fails with NoSuchFieldException.
			Field userField = classDataSync.getSuperclass()
					.getDeclaredField("user");
			Field jsonTxField = classDataSync.getSuperclass()
					.getDeclaredField("jsonTxRequest");
			Field offlineConfigField = classDataSync.getSuperclass()
					.getDeclaredField("offlineConfig");
			
			userField.setAccessible(true);
			jsonTxField.setAccessible(true);
			offlineConfigField.setAccessible(true);
			
			userField.set(obj, user);
			jsonTxField.set(obj, transJsonRequest);
			offlineConfigField.set(obj, offlineConfig);
			
			// getDeclaredMethod finds only a parameterless method declared on the bean class
			// itself, not one it inherits.
			Method method = obj.getClass().getDeclaredMethod(methodName);
			Object result = method.invoke(obj);
			
			if (result == null)
				return null;
			return result.toString();

		} catch (Exception ex) {
			// Exceptions thrown inside the target method arrive wrapped, so the cause is unwrapped
			// to keep its message.
			if (ex instanceof InvocationTargetException) {
				throw new OfflineException(ex.getCause().getMessage(),
						ex.getCause());
			} else {
				String err = ex.getMessage();
				// A default message keeps the OfflineException from carrying a null or empty
				// message.
				if (err == null || err.length() == 0) {
					err = "Error processing request.";
				}
				throw new OfflineException(err, ex);
			}
		}
	}

	private String getAutoKeyMap(JSONObject entity, String field) {
		return getAutoKeyMap(entity, field, field);
	}

	/**
	 * Looks up the server key stored for this entity's field value under column parentField, and
	 * falls back to the offline value when no mapping exists; json-lib's getString throws if field
	 * is absent.
	 */
	private String getAutoKeyMap(JSONObject entity, String field,
			String parentField) {
		String autoKey = DBUtils.getInstance().findAutoKeyMap(entity,
				parentField, entity.getString(field), user);

		if (autoKey == null)
			autoKey = entity.getString(field);
		return autoKey;
	}

	/**
	 * These are the new Server Mbo object (after server transaction)
	 * 
	 * @param mboServer
	 */
	private void saveAutoKeyMap(String entityName, JSONObject transEntity,
			MboRemote mboServer) {

		try {
			EMMEntity entity = offlineConfig.getEntities().get(entityName);			
			Iterator<EMMColumn> it = entity.getColumns().iterator();
			while (it.hasNext()) {
				EMMColumn column = it.next();
				if (column.getAutokey() != null
						&& column.getAutokey().equals("Y")) {
					String offlineValue =  transEntity.getString(column.getName());
					String serverValue =  mboServer.getString(column.getName());
					
					DBUtils.getInstance().insertTransactionAutoKey(transEntity, entityName, column.getName() ,
							offlineValue, serverValue, user);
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
	 * Returns only the first element of the named array; later elements are ignored.
	 */
	private JSONObject getUploadedEntityJson(String entityElementName,
			String jsonRequest) throws OfflineException {

		JSONObject jsonObj = new JSONObject();
		JSONObject jsonReqObj = JSONObject.fromObject(jsonRequest);

		JSONArray jsonEntities = jsonReqObj.getJSONArray(entityElementName);
		jsonObj = jsonEntities.getJSONObject(0);

		return jsonObj;
	}

	private JSONObject getUploadedEntityJson(String entityElementName)
			throws OfflineException {

		JSONObject jsonObj = new JSONObject();
		JSONObject jsonReqObj = JSONObject.fromObject(jsonTxRequest);

		JSONArray jsonEntities = jsonReqObj.getJSONArray(entityElementName);
		jsonObj = jsonEntities.getJSONObject(0);

		return jsonObj;
	}


	/**
	 * Builds the upload target for a document attached offline, keyed to the owner record's
	 * server-side key rather than its offline key.
	 */
	private String getEMMDocUploadInfoJson(String transJsonRequest,
			String token, String schema) throws OfflineException {

		if (log.isDebugEnabled()) {
			log.debug("beanName: BaseOfflineSyncAction");
			log.debug("methodName: getEMMDocUploadInfoJson");
			log.debug("transJsonRequest: " + jsonTxRequest);
		}

		// Stored so the one-argument getUploadedEntityJson below parses this request.
		this.jsonTxRequest = transJsonRequest;

		JSONObject jsonObjUploadInfo = new JSONObject();

		try {
			JSONObject jsonDocLinkEntity = getUploadedEntityJson("EMMDOCINFO");

			String strDocID = jsonDocLinkEntity.optString("_ID");
			String strOwnerEntity = jsonDocLinkEntity.optString("OWNERENTITY");
			String strOwnerEntityId = jsonDocLinkEntity.optString("OWNERENTITYID");
			String strDocType = jsonDocLinkEntity.optString("DOCTYPE");
			String strDocName = jsonDocLinkEntity.optString("DOCNAME");
			String strDocDesc = jsonDocLinkEntity.optString("DOCDESCRIPTION");
			String strDocUrl = jsonDocLinkEntity.optString("DOCURLNAME");

			log.debug("EMMDOCINFO ownerEntity: " + strOwnerEntity);

			// The owner's first column flagged uniqueKey "Y" names the key used for the auto-key
			// lookup.
			EMMEntity entity = offlineConfig.getEntities().get(strOwnerEntity);
			Iterator<EMMColumn> it = entity.getColumns().iterator();
			String uniqueKey = null;
			while (it.hasNext()) {
				EMMColumn column = it.next();
				if (column.getUniqueKey() != null
						&& column.getUniqueKey().equals("Y")) {
					uniqueKey = column.getName();
					break;
				}
			}
			if (uniqueKey == null)
				throw new Exception("Unique Key is null or empty");

			// Replaces an offline owner id with its mapped server id when a mapping exists.
			strOwnerEntityId = getAutoKeyMap(jsonDocLinkEntity, "OWNERENTITYID",
					uniqueKey);

			String hostServer = MaximoHelper.getInstance().getHttpServer();

			// Commas are stripped only in the URL: an owner id of "1,234" gives ownerId=1234,
			// while the OWNERENTITYID element below keeps "1,234". The uniqueId is the entity JSON
			// string's hashCode and can be negative.
			String strUploadUrl = schema + "://" + hostServer
					+ "/doclinks/doOfflineUploadJSon.action?" + "token="
					+ token + "&" + "ownerId="
					+ strOwnerEntityId.replace(",", "") + "&" + "ownerTable="
					+ strOwnerEntity + "&" + "uniqueId="
					+ jsonDocLinkEntity.toString().hashCode();

			log.debug("Upload URL: " + strUploadUrl);

			jsonObjUploadInfo.element("DOCSERVERPOSTURL", strUploadUrl)
					.element("_ID", strDocID)
					.element("OWNERENTITY", strOwnerEntity)
					.element("OWNERENTITYID", strOwnerEntityId)
					.element("DOCTYPE", strDocType).element("DOCNAME", strDocName)
					.element("DOCDESCRIPTION", strDocDesc)
					.element("DOCURLNAME", strDocUrl);

			log.debug("Upload JSON: " + jsonObjUploadInfo.toString());

		} catch (Exception ex) {
			if (ex instanceof InvocationTargetException) {
				throw new OfflineException(ex.getCause().getMessage(),
						ex.getCause());
			} else {
				String err = ex.getMessage();
				if (err == null || err.length() == 0) {
					err = "Error processing request.";
				}
				throw new OfflineException(err, ex);
			}
		}

		return jsonObjUploadInfo.toString();
	}

	/**
	 * Reloads the configuration, then replaces txEntities with the parsed batch; a JSONException
	 * is reported as an invalid parameter object.
	 */
	private void parseUserTxObjects(String jsonParam) throws OfflineException {

		init();
		try {
			txEntities = parseTransEntities(jsonParam);
		} catch (JSONException e) {
			throw new OfflineException("Tx Parse Error... Invalid Param Object",
					e);
		} catch (Exception e) {
			throw new OfflineException(e.getMessage(), e);
		}
	}

	/**
	 * Requires init() to have filled mapEMMActions; an unknown key fails with a message naming
	 * that key.
	 */
	private EMMAction getEMMActionFromTxEntity(EMMTransEntity txEntity)
			throws OfflineException {

		EMMAction emmAction = null;

		String key = txEntity.getEntityName() + "|"
				+ txEntity.getTransEntityName() + "|"
				+ txEntity.getSyncAction();
		emmAction = mapEMMActions.get(key);
		if (emmAction == null) {
			throw new OfflineException("No sync action configured for " + key);
		}

		return emmAction;
	}

	private void init() throws OfflineException {

		OfflineConfigParser parser = new OfflineConfigParser();
		try {
			offlineConfig = parser.parse();
		} catch (DocumentException e) {
			throw new OfflineException(e.getMessage(), e);
		} catch (Exception e) {
			throw new OfflineException(e.getMessage(), e);
		}
		mapEMMActions = getActions();
	}

	/**
	 * When two actions produce the same key, the one visited last replaces the earlier one.
	 */
	private Map<String, EMMAction> getActions() {
		Map<String, EMMAction> map = new HashMap<String, EMMAction>();

		EMMEntity entity;
		EMMAction action;

		Map<String, EMMEntity> entities = offlineConfig.getEntities();
		Iterator<String> itEntity = entities.keySet().iterator();
		// Entities
		while (itEntity.hasNext()) {
			entity = entities.get(itEntity.next());
			List<EMMAction> actions = entity.getSyncActions();
			// Tx Entities
			for (int j = 0; j < actions.size(); j++) {
				action = actions.get(j);
				// Uses the same key layout as getEMMActionFromTxEntity, so the two must be changed
				// together.
				String key = entity.getName() + "|"
						+ action.getTransentityName() + "|" + action.getName();
				map.put(key, action);
			}
		}

		return map;
	}

	@SuppressWarnings("unused")
	private List<EMMTransEntity> parseTransEntities(String jsonParam) {

		List<EMMTransEntity> list = new ArrayList<EMMTransEntity>();
		EMMTransEntity transEntity;
		JSONObject jsonParamObj;
		JSONArray jsonTransEntities;
		int size;

		jsonParamObj = JSONObject.fromObject(jsonParam);

		jsonTransEntities = jsonParamObj.getJSONArray("TRANSACTIONS");
		if (jsonTransEntities == null)
			return list;
		JSONObject jsonTransEntity;

		size = jsonTransEntities.size();
		for (int i = 0; i < size; i++) {
			jsonTransEntity = jsonTransEntities.getJSONObject(i);
			transEntity = new EMMTransEntity();
			transEntity.setId(jsonTransEntity.optString("_id"));
			transEntity.setUserToken(jsonTransEntity.optString("usertoken"));
			transEntity.setEntityName(jsonTransEntity.optString("entityname"));
			transEntity.setEntityId(jsonTransEntity.optString("entityid"));
			transEntity.setTransEntityName(jsonTransEntity
					.optString("transentityname"));
			transEntity.setTransEntityId(jsonTransEntity
					.optString("transentityid"));
			transEntity.setTransJsonRequest(jsonTransEntity
					.optString("transjsonrequest"));
			transEntity.setTransTimeStamp(jsonTransEntity
					.optString("transtimestamp"));
			transEntity.setSyncAction(jsonTransEntity.optString("syncaction"));

			list.add(transEntity);
		}

		return list;
	}

}
