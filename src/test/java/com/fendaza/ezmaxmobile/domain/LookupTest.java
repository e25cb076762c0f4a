package com.fendaza.ezmaxmobile.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import org.junit.Test;

import psdi.mbo.MboRemote;

/** C4: filterlookup, the domain value list and setLookUpValue, GL account lookup and the drill-downs. */
public class LookupTest {

	@Test
	public void filterLookupPagesAndReportsErrors() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=1");
		app.get("/filterlookup.action?fieldName=DOCLINKS&lookupSourceField=URLTYPE&searchLookupFlds=VALUE,DESCRIPTION&pagination.pageSize=1&pagination.currentPageNum=2");
		assertTrue(app.body, app.body.startsWith("{\"valuelist\":[{\"URLTYPE\":\"URL\",\"1\":\"DESCRIPTION: Web address\"}]"));
		assertTrue(app.body.contains("\"total\":2"));
		// the error text reaches the client
		app.get("/filterlookup.action?fieldName=NOSUCH&lookupSourceField=X&searchLookupFlds=A");
		assertTrue(app.body, app.body.startsWith("{errMsg:'Attribute NOSUCH has no value list."));
	}

	@Test
	public void valueListSetsTheField() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=2");
		// NAME=VAL preset and NAME from the request
		app.get("/domainlookup.action?fieldName=WORKTYPE&lookupSourceField=VALUE&dispFlds=VALUE,DESCRIPTION&searchFlds=VALUE=PM,DESCRIPTION&DESCRIPTION=Prev");
		assertTrue(app.body, app.body.contains(">PM</a>") && !app.body.contains(">CM</a>") && app.body.contains("VALUE: PM"));
		// NAME= copies the record's value (its site, which no value has)
		app.get("/domainlookup.action?fieldName=WORKTYPE&lookupSourceField=VALUE&dispFlds=VALUE,DESCRIPTION&searchFlds=VALUE,SITEID=");
		assertTrue(app.body, app.body.contains("SITEID: BEDFORD") && !app.body.contains(">CM</a>"));
		// the default: all values, free-text search on VALUE and DESCRIPTION
		app.get("/domainlookup.action?fieldName=WORKTYPE&currentAction=/workorder/view.action");
		assertTrue(app.body.contains(">CM</a>") && app.body.contains(">PM</a>") && app.body.contains(">EM</a>"));
		String link = app.body.replaceAll("(?s).*href=\"(setLookUpValue[^\"]+)\">EM</a>.*", "$1").replace("&amp;", "&");
		app.get("/" + link);
		assertTrue(link + " " + app.status + " " + app.location + app.body, app.location.contains("/workorder/view.action"));
		assertEquals("EM", ((MboRemote) app.session().getAttribute("WORKORDER")).getString("WORKTYPE"));
		assertNull(app.session().getAttribute("DOMAINLOOKUPWHERE_WORKTYPE"));
		// the text is in the description only: any search field matches
		app.get("/domainlookup.action?fieldName=WORKTYPE&search=Emerg");
		assertTrue(app.body, app.body.contains(">EM</a>") && !app.body.contains(">CM</a>"));
	}

	@Test
	public void glAccountLookup() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=1");
		app.get("/glalookup.action?glOrder=1&glaccount=7000-???&currentGL=7000-???&currentAction=/workorder/view.action");
		assertTrue(app.body, app.body.contains("????-???") && app.body.contains("Cost center 7000"));
		// the component links keep the way back to the record
		assertTrue(app.body, app.body.contains("&amp;currentAction=/workorder/view.action\">"));
		assertTrue(app.body.contains(">300</td>") && !app.body.contains(">100</td>"));
		// a search with no account chosen yet
		app.get("/glalookup.action?glOrder=1&search=Mat");
		assertTrue(app.body, app.body.contains(">200</td>") && !app.body.contains(">100</td>"));
	}

	@Test
	public void drillDowns() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=1");
		// location BEDFORD: its children, BEDFORD being top-level
		app.get("/locationdrilldown.action?id=1");
		assertTrue(app.body, app.body.contains("<td>BR300</td>") && app.body.contains("<td>BR400</td>") && app.body.contains("parentMboId=-1"));
		// the record's location BR300 has no children: its siblings, and up leads to the top level
		app.get("/locationdrilldown.action?ts=1");
		assertTrue(app.body, app.body.contains("<td>BR400</td>") && app.body.contains("parentMboId=-1"));
		// the assets at the work order's location, then the children of the pump
		app.get("/assetdrilldown.action?ts=1");
		assertTrue(app.body, app.body.contains("drilldownType=ASSETDRILLDOWN&amp;id=1\">11430</a>") && !app.body.contains("11450"));
		app.get("/assetdrilldown.action?drilldownType=ASSETDRILLDOWN&id=1");
		assertTrue(app.body, app.body.contains("<td>11431</td>") && !app.body.contains(">11430<"));
		// up: the assets of the pump's location
		app.get("/" + app.body.replaceAll("(?s).*href=\"([^\"]+)\">Up</a>.*", "$1").replace("&amp;", "&"));
		assertTrue(app.body, app.body.contains(">11430</a>") && !app.body.contains("11450"));
		// classifications usable with work orders
		app.get("/classificationdrilldown.action?ts=1");
		assertTrue(app.body, app.body.contains(">1001</a>") && !app.body.contains("1004"));
		app.get("/classificationdrilldown.action?id=1");
		assertTrue(app.body, app.body.contains("<td>1002</td>") && app.body.contains("<td>1003</td>"));
		assertFalse(app.body.contains("Pumps</td>"));
	}
}
