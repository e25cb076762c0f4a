package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.db.SelectQuery;

/**
 * Provides the data of the entities whose actions are given in the path form of offlineconfig.xml,
 * read from the server's database.
 *
 */
public class OfflineSqlDataProviderAction extends BaseOfflineInitAction {
	/**
	 * Default SerialVersion ID for this Serializable class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Gets the open work orders of the user's sites into the WORKORDER table.
	 * 
	 * @throws Exception	Thrown when an error occurs
	 */
	public void getWorkOrders() throws Exception {
		getSqlResultJson("WORKORDER", getWorkOrderQuery().and("WO.HISTORYFLAG = 0"));
	}

	/**
	 * Gets the work orders changed since the last sync: open ones are replaced, the ones moved to
	 * history are deleted.
	 * 
	 * @throws Exception	Thrown when an error occurs
	 */
	public void getWorkOrdersDelta() throws Exception {
		String lastSync = getUserLastSyncDateTime();
		getDeltaSqlResultJson("WORKORDER",
				getWorkOrderQuery().and("WO.HISTORYFLAG = 0").and("WO.CHANGEDATE >= " + lastSync),
				getWorkOrderQuery().and("WO.HISTORYFLAG = 1").and("WO.CHANGEDATE >= " + lastSync));
	}

	private SelectQuery getWorkOrderQuery() {
		return new SelectQuery()
				.column("WO.WORKORDERID", "WO.WONUM", "WO.DESCRIPTION", "WO.STATUS", "WO.SITEID", "WO.ORGID", "WO.LOCATION", "WO.ASSETNUM",
						getSqlDateColDispFormat("WO.CHANGEDATE", "CHANGEDATE"))
				.from("WORKORDER WO")
				.where("WO.SITEID IN (SELECT SA.SITEID FROM SITEAUTH SA INNER JOIN GROUPUSER GU ON GU.GROUPNAME = SA.GROUPNAME WHERE GU.USERID = '"
						+ user.getUserId().replace("'", "''") + "')");
	}
}
