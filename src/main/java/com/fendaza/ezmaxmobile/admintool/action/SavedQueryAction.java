/*
 * Serves the admin pages for offline saved queries through OfflineSavedQueryXMLService, which
 * holds the queries and their settings as XML nodes. execute fills queries and properties for
 * savedquery.jsp, and edit reads one query node into query for editquery.jsp. save, enable and
 * saveConfig write back, then redirect to savedquery.action so the list is read again. Every
 * action catches any exception, puts its message into an error message of type "a" and returns
 * ERROR, which shows savedquery.jsp. The prototype scope gives a fresh instance per lookup, so the
 * fields carry nothing over between requests.
 */
package com.fendaza.ezmaxmobile.admintool.action;

import com.fendaza.ezmaxmobile.admintool.model.XmlObject;
import com.fendaza.ezmaxmobile.admintool.model.XmlProperties;
import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryXMLService;

import java.util.List;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Node;

/**
 * Administration of the saved queries kept for offline use: the list and search, the offline clause
 * of a query, its pulldown flag and the execution settings.
 */
@Component
@Scope("prototype")
@Namespace("/admintool")
public class SavedQueryAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	@Autowired
	private OfflineSavedQueryXMLService offlineSavedQueryXMLService;

	private List<XmlObject> queries;
	/**
	 * Never null: save sends it with whatever request parameters were bound to it, and edit fills
	 * it for editquery.jsp.
	 */
	private XmlObject query = new XmlObject();
	/**
	 * Filled by execute from the config node, or bound from the form and written as a whole by
	 * saveConfig.
	 */
	private XmlProperties properties = new XmlProperties();
	/**
	 * Passed unchanged to searchXML; it stays 0 when the request does not set it.
	 */
	private int type;
	/**
	 * Stays false when the request does not send it, so enable then passes false to
	 * enable_disableQuery.
	 */
	private boolean toggle;
	/**
	 * Only "Y" marks the clause ready in save; null or any other value counts as not ready.
	 */
	private String ready;
	/**
	 * Null when the pulldown box is not sent; save then stores "N".
	 */
	private String pulldown;

	/**
	 * Lists the saved queries, those matching the search when there is one, and the settings.
	 */
	@Action(value = "savedquery", results = { @Result(name = SUCCESS, location = "savedquery.jsp"),
			@Result(name = ERROR, location = "savedquery.jsp") })
	public String execute() {
		try {
			// A non-empty search goes to searchXML over description and clausename unless
			// searchFlds names other fields; a null or empty search lists getNonVerifiedXMLList
			// instead.
			queries = search != null && search.length() > 0
					? offlineSavedQueryXMLService.searchXML(search, searchFlds == null ? "description,clausename" : searchFlds, type)
					: offlineSavedQueryXMLService.getNonVerifiedXMLList();
			Node config = offlineSavedQueryXMLService.getSavedQueryConfigNode();
			// Walks only the direct children; nodes with other names, such as whitespace text
			// between elements, match no branch and are skipped, and a setting absent from the XML
			// is simply not set by this loop.
			for (Node n = config.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals("SQ_PREFIX")) properties.setQueryPrefix(n.getTextContent());
				else if (n.getNodeName().equals("SQ_TIMEOUT")) properties.setTimeout(n.getTextContent());
				else if (n.getNodeName().equals("SQ_RECORDLIMIT")) properties.setRecordLimit(n.getTextContent());
				else if (n.getNodeName().equals("SQ_SUPPORTEDAPPS")) properties.setSupportedApps(n.getTextContent());
			}
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Opens the saved query of id for editing its offline clause.
	 */
	@Action(value = "editquery", results = { @Result(name = SUCCESS, location = "editquery.jsp"),
			@Result(name = ERROR, location = "savedquery.jsp") })
	public String edit() {
		try {
			// id is turned to text for the lookup; a null node becomes an exception so it leaves
			// through the same error path as other failures.
			Node node = offlineSavedQueryXMLService.findXMLQueryNodeByID(String.valueOf(id));
			if (node == null) {
				throw new Exception("Saved query " + id + " not found.");
			}
			query.setId((int) id);
			// Expects a description attribute on the query node, the online clause in its first
			// child, and the offline clause in its last child with sqliteready and pulldownenabled
			// attributes. A missing attribute makes getNamedItem return null, the chained call
			// throws, and the action returns ERROR.
			query.setDescription(node.getAttributes().getNamedItem("description").getNodeValue());
			query.setOnlineClause(node.getFirstChild().getTextContent());
			query.setOfflineClause(node.getLastChild().getTextContent());
			query.setIsOfflineReady(node.getLastChild().getAttributes().getNamedItem("sqliteready").getNodeValue());
			query.setPulldownEnabled(node.getLastChild().getAttributes().getNamedItem("pulldownenabled").getNodeValue());
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Saves the offline clause of a saved query, marked ready for offline use or not.
	 */
	@Action(value = "savequery", results = { @Result(name = SUCCESS, location = "savedquery.action?ts=1", type = "redirect"),
			@Result(name = ERROR, location = "savedquery.jsp") })
	public String save() {
		try {
			// id is cast to int; the clause and other query fields come from the request
			// parameters bound to query.
			query.setId((int) id);
			query.setPulldownEnabled(pulldown == null ? "N" : pulldown);
			offlineSavedQueryXMLService.commitOfflineQuery(query, "Y".equals(ready));
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Enables or disables the pulldown of a saved query.
	 */
	@Action(value = "enablequery", results = { @Result(name = SUCCESS, location = "savedquery.action?ts=1", type = "redirect"),
			@Result(name = ERROR, location = "savedquery.jsp") })
	public String enable() {
		try {
			// The id is passed as text, the same form edit uses for its lookup.
			offlineSavedQueryXMLService.enable_disableQuery(String.valueOf(id), toggle);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Saves the execution settings: query prefix, timeout, record limit and supported apps.
	 */
	@Action(value = "saveconfig", results = { @Result(name = SUCCESS, location = "savedquery.action?ts=1", type = "redirect"),
			@Result(name = ERROR, location = "savedquery.jsp") })
	public String saveConfig() {
		try {
			offlineSavedQueryXMLService.setSavedQueryConfigNode(properties);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	public List<XmlObject> getQueries() {
		return queries;
	}

	public XmlObject getQuery() {
		return query;
	}

	public XmlProperties getProperties() {
		return properties;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}

	public void setReady(String ready) {
		this.ready = ready;
	}

	public void setPulldown(String pulldown) {
		this.pulldown = pulldown;
	}
}
