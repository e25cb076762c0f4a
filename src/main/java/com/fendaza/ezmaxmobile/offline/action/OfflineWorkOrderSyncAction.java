package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.offline.OfflineException;

import net.sf.json.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/**
 * The SYNC actions of the WORKORDER entity in offlineconfig.xml: a work order changed or created on
 * the device is written to the server. The sync service makes it by reflection and sets user,
 * offlineSyncService and jsonTxRequest; each method returns null for "successful.".
 */
public class OfflineWorkOrderSyncAction extends BaseOfflineSyncAction {

	private static final long serialVersionUID = 1L;

	private static final String MBONAME = "WORKORDER";
	// the fields the device may change; a field it does not send is left as it is
	private static final String[] FIELDS = { "DESCRIPTION", "LOCATION", "ASSETNUM" };

	/**
	 * Updates the work order whose id, or the server id its offline key maps to, the device sent.
	 */
	public String updateWorkOrder() throws Exception {
		JSONObject wo = getUploadedEntityJson(MBONAME);
		String woId = getAutoKeyMap(wo, "WORKORDERID");
		MboSetRemote woSet = user.getSession().getMboSet(MBONAME);
		woSet.setQbe("WORKORDERID", "=" + woId);
		woSet.setQbeExactMatch(true);
		woSet.reset();
		MboRemote woMbo = woSet.moveFirst();
		if (woMbo == null) {
			throw new OfflineException("Work order " + woId + " not found");
		}
		setFields(woMbo, wo);
		woSet.save();
		return null;
	}

	/**
	 * Adds the work order made on the device and maps its offline keys to the server's.
	 */
	public String createWorkOrder() throws Exception {
		JSONObject wo = getUploadedEntityJson(MBONAME);
		MboSetRemote woSet = user.getSession().getMboSet(MBONAME);
		MboRemote woMbo = woSet.add();
		setFields(woMbo, wo);
		woSet.save();
		saveAutoKeyMap(MBONAME, wo, woMbo);
		return null;
	}

	private void setFields(MboRemote woMbo, JSONObject wo) throws Exception {
		for (String field : FIELDS) {
			if (wo.has(field)) {
				setValue(woMbo, wo, field);
			}
		}
	}
}
