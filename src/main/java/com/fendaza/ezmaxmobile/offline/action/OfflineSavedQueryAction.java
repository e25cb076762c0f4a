package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.db.SelectQuery;

/**
 * Handles application level REST calls related to the Offline Saved Queries.
 *
 */

public class OfflineSavedQueryAction extends BaseOfflineInitAction {
    /**
     * Default SerialVersion ID for this Serializable class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
	 * Gets all queries for the user, and adds them into the JSON data model.
	 * 
	 * @throws Exception	Thrown when an error occurs
	 */
    public void getQueries() throws Exception {
		// Get all queries related to the user from the saved queries of the start center	
		SelectQuery startCenterQuery = new SelectQuery()
				.column("Q.QUERYID", 
						"Q.CLAUSE",
						"Q.DESCRIPTION",
						"Q.CLAUSENAME",
						"APPS.APP", 
						"Q.OWNER", 
						"'N' AS OFFLINEREADY")
				.from("SCCONFIG SC")
				.innerJoin("LAYOUT L",
						"SC.SCCONFIGID = L.SCCONFIGID")
				.innerJoin("QUERY Q",
						"Q.CLAUSENAME = L.QUERYCLAUSENAME AND Q.OWNER = L.QUERYOWNER AND Q.APP = L.QUERYAPP")
				.innerJoin("MAXAPPS APPS",
						"APPS.APP = Q.APP")
				.innerJoin("MAXOBJECT OBJECT",
						"APPS.MAINTBNAME = OBJECT.OBJECTNAME")
				.where("SC.USERID = '" + escapeSqlLiteral(user.getUserId()) + "'");

		// If there's any supported app, filter the query with the supported apps
		if (offlineSavedQueryXMLService.getSupportedAppsString().length() > 0) {
			// The supported apps string is inserted as the IN list as it stands, so it must
			// already be a SQL value list. The length check keeps an empty list from producing "IN
			// ()".
			startCenterQuery.and("APPS.APP IN (" + offlineSavedQueryXMLService.getSupportedAppsString() + ")");
		}

		// Get query list (not related to the user)
		SelectQuery queryQuery = new SelectQuery()
				.column("Q.QUERYID",
						"Q.CLAUSE",
						"Q.DESCRIPTION",
						"Q.CLAUSENAME",
						"APPS.APP",
						"Q.OWNER", 
						"'N' AS OFFLINEREADY")
				.from("QUERY Q")
				.innerJoin("MAXAPPS APPS",
						"APPS.APP = Q.APP")
				.innerJoin("MAXOBJECT OBJECT",
						"APPS.MAINTBNAME = OBJECT.OBJECTNAME");

		// If there's any additional query definition in the XML configuration files, add it into the query
		if (offlineSavedQueryXMLService.getUserDefinedQueryPrefix().length() > 0) {
			// This select is joined to the start center select by UNION, so both must keep the
			// same columns in the same order. The configured condition is wrapped in parentheses
			// so an OR inside it cannot escape the supported apps filter that is ANDed after it.
			queryQuery.where("(" + offlineSavedQueryXMLService.getUserDefinedQueryPrefix() + ")");
		}
		
		// If there's any supported app, filter the query with the supported apps
		if (offlineSavedQueryXMLService.getSupportedAppsString().length() > 0) {
			// AND is only added when the configured condition already opened a WHERE clause.
			// Otherwise the apps filter becomes the first condition.
			if (queryQuery.getWheres().size() > 0) {
				queryQuery.and("APPS.APP IN(" + offlineSavedQueryXMLService.getSupportedAppsString() + ")");
			} else {
				queryQuery.where("APPS.APP IN(" + offlineSavedQueryXMLService.getSupportedAppsString() + ")");
			}
		}

		// Combine both queries into a single SQL statement
		String sql = startCenterQuery.toString() + " UNION " + queryQuery.toString();

		// Get the queries
		getSqlResultJson("QUERY", sql, pagination);
    }
    
    /**
	 * Gets all Start Centers for the user, and adds them into the JSON data model.
	 * 
	 * @throws Exception	Thrown when an error occurs
	 */
    public void getStartCenters() throws Exception {
		// Unlike the query list, start centers are not limited to supported apps. Only rows with
		// DISPLAY '1' are returned.
		SelectQuery query = new SelectQuery()
				.column("SC.ISDEFAULT", 		// Flag indicating whether the startcenter is the default for the user
						"SC.SCCONFIGID",
						"SC.SCTEMPLATEID",
						"SC.DESCRIPTION")
				.from("SCCONFIG SC")
				.where("USERID = '" + escapeSqlLiteral(user.getUserId()) + "'")
				.and("SC.DISPLAY = '1'");
			
		// Get the start centers		
		getSqlResultJson("STARTCENTER", query, pagination);
	}
    
    /**
	 * Gets all Portlets (RS) for the user, and adds them into the JSON data model.
	 * 
	 * @throws Exception	Thrown when an error occurs
	 */
    public void getPortlets() throws Exception {
		// Only result set portlets (PORTLETID 'RSCONFIG') of this user's start centers are
		// returned. Every row reports OFFLINEREADY as 'N', because this action never computes it.
		SelectQuery query = new SelectQuery()
				.column("APPS.maintbname AS TABLENAME",
						"L.LAYOUTID",
						"L.SCCONFIGID",
						"Q.QUERYID",
						"L.QUERYCLAUSENAME",
						"Q.CLAUSE",
						"L.QUERYAPP",
						"L.DESCRIPTION",
						"L.ORDERNUM",
						"'N' AS OFFLINEREADY")
				.from("SCCONFIG SC")
				.innerJoin("LAYOUT L",
						"SC.SCCONFIGID = L.SCCONFIGID")
				.innerJoin("QUERY Q",
						"Q.clausename=L.queryclausename and Q.owner=L.queryowner and Q.app=L.queryapp")
				.innerJoin("MAXAPPS APPS",
						"APPS.APP = Q.APP")
				.where("L.PORTLETID = 'RSCONFIG'")
				.and("SC.USERID = '" + escapeSqlLiteral(user.getUserId()) + "'");
		// The length check keeps an empty list from producing "IN ()", as in getQueries.
		if (offlineSavedQueryXMLService.getSupportedAppsString().length() > 0) {
			query.and("APPS.APP IN (" + offlineSavedQueryXMLService.getSupportedAppsString() + ")");
		}
				
		// Get the portlets (RS)
		getSqlResultJson("PORTLET", query, pagination);
	}

	/**
	 * Escapes single quotes so the value can be safely embedded in a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// Doubling quotes turns "a'b" into "a''b". String.valueOf turns a null ID into the text
		// "null" instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}
	
}
