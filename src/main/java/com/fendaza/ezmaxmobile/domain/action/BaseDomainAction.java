/*
 * Serves lookup and hierarchy-drilldown requests for the business object that the session
 * currently holds under the name stored as "CURRENTMBONAME". Each request reads that record,
 * builds a query on a related MBO set, and then either leaves rows in fields for a JSP (mboData,
 * glComponents, filterList) or streams a JSON body. The value-list path applies search-field
 * filters and saves the resulting where clause in the session. The GL path splits a typed account
 * into segments against per-segment configuration rows. The asset, location and classification
 * drilldowns show one level at a time, cap rows at a configured limit, and write id and
 * parentMboId back so the next request can move up or down one level.
 */
package com.fendaza.ezmaxmobile.domain.action;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.domain.model.Filter;
import com.fendaza.ezmaxmobile.domain.model.LookUp;
import com.fendaza.ezmaxmobile.domain.service.DomainService;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Result;
import org.springframework.beans.factory.annotation.Autowired;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.AssetSetRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.location.LocationRemote;
import psdi.app.location.LocationSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Most fields below are bound from request parameters and read back by the views. The drilldown
 * methods overwrite id, parentMboId, mbo and mboData during a request, so the same fields act as
 * both input and output.
 */
public class BaseDomainAction extends BaseAction {

	private static Log log = LogFactory.getLog(BaseDomainAction.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Account string typed so far. glaLookup splits it on the first configuration row's delimiter
	 * to pre-fill segment values.
	 */
	protected String glaccount;
	/**
	 * Filter rows that getDomainValueList appends for each non-empty search field. The list is
	 * added to and never cleared.
	 */
	private List<LookUp> lookupList = new ArrayList<LookUp>();
    private List<Filter> filterList = new ArrayList<Filter>();
	protected String glAccountTemplate;
	/**
	 * Component rows offered for the segment at glOrder. Filled either by search or by listing.
	 */
	protected List<MboRemote> glComponents;
	/**
	 * One configuration row per account segment. Index i lines up with segment i of glaccount.
	 */
	protected List<MboRemote> topGLConfigures;
	/**
	 * Segment position passed to the GL service. The String setter turns unparsable input into 0.
	 */
	protected int glOrder;
	protected String currentGL;
	/**
	 * Unique id of the level above the one shown. The value -1 marks that the shown level is the
	 * top one. The value 0 means no parent was given, which is also what the String setter yields
	 * for bad input.
	 */
	protected long parentMboId;
	/**
	 * Drilldown mode. The values read here are "ASSET", "ASSETDRILLDOWN" and "LOCATION"; when
	 * empty, assetdrilldown chooses one from the current record.
	 */
	protected String drilldownType;
	/**
	 * Comma list of columns for filterlookup. The first column becomes the row's value and the
	 * rest become labelled text.
	 */
	protected String searchLookupFlds;
	
	@Autowired
	protected DomainService domainService;
	
    @SuppressWarnings("unchecked")
	public List<LookUp> getDomainValueList() throws Exception{
		try{
			MboRemote mbo = null;
			// The lookup is redirected to a child row only when both a relationship name and a
			// positive id are given. Otherwise the session record itself is used.
			if (this.lookupMbo != null && !this.lookupMbo.equalsIgnoreCase("") && this.lookupMboId > 0) {
				this.mboName = this.getSessionValueByName("CURRENTMBONAME");
				mbo =(MboRemote)this.getSessionObject(mboName);
				// The child is found by unique id inside the record's relationship set named by
				// lookupMbo.
				mbo = this.simpleService.findById(mbo.getMboSet(this.lookupMbo), this.lookupMboId);
			} else {
				this.mboName = this.getSessionValueByName("CURRENTMBONAME");
				mbo =(MboRemote)this.getSessionObject(mboName);
			}
			
			// When the list is null the filter step is skipped, but the null set is still passed
			// to the service below.
			MboSetRemote domainSet = mbo.getList(this.fieldName);
			if (domainSet != null) {
				// With no source field the list is treated as a plain value list. Only in that
				// case are dispFlds and searchFlds overwritten with VALUE and DESCRIPTION.
				if (this.lookupSourceField == null || this.lookupSourceField.equalsIgnoreCase("")) {
					this.lookupSourceField = "VALUE";
					this.dispFlds = "VALUE,DESCRIPTION";
					this.searchFlds = "VALUE,DESCRIPTION";
				}
				// The order clause is applied only after every term passes isAttributeOrderBy. An
				// invalid clause keeps the set's existing order.
				if (this.orderByFlds != null && !this.orderByFlds.equalsIgnoreCase("")
						&& this.isAttributeOrderBy(domainSet, this.orderByFlds)) {
					domainSet.setOrderBy(this.orderByFlds);
				}
				// When a source field is supplied, searchFlds must be supplied too, or this split
				// throws and the generic handler below reports it.
				String[] fList = this.searchFlds.split(",");
				int fleng = fList.length;
				for (int i = 0; i < fleng; i++) {
					String name = fList[i];
					if (name != null && !name.equalsIgnoreCase("")) {
						String[] preSetValue = name.split("=");
						// A request parameter wins over any preset after "=". The lookup uses only
						// the part before "=".
						if (this.request.getParameterMap().get(preSetValue[0]) != null) {
							String value = this.request.getParameterMap().get(preSetValue[0])[0];
							// When a free-text search is present, setQbe receives null instead of
							// the request value for this field.
							if (this.search != null && !this.search.equalsIgnoreCase("")){
								value = null;
							}
							domainSet.setQbe(preSetValue[0], value);
						} else if (preSetValue.length == 2) {
                            domainSet.setQbe(preSetValue[0], preSetValue[1]);
                        } else if (name.contains("=") && preSetValue.length == 1) {
                        	domainSet.setQbe(preSetValue[0], mbo.getString(preSetValue[0]));
                        }
						// A Filter is recorded for every non-empty entry, even when no QBE was
						// set. It carries the set's current QBE value and the attribute title
						// taken from the set's zombie metadata.
						Filter f = new Filter();
                        f.setFilterName(preSetValue[0]);
                        f.setFilterValue(domainSet.getQbe(preSetValue[0]));
                        f.setFilterDisplayName(domainSet.getZombie().getMboValueInfoStatic(preSetValue[0]).getTitle());
                        this.filterList.add(f);
					}
				}
                // Resetting the set lets the QBE values set above shape its where clause. That
                // clause is then stored under "DOMAINLOOKUPWHERE_" plus the field name for later
                // requests on the same field.
                domainSet.reset();
                this.setSessionObject("DOMAINLOOKUPWHERE_"+ this.fieldName, domainSet.getCompleteWhere());
			}
			// lookupSourceField is passed twice, as the key field and again in a later argument
			// position.
			return this.domainService.listDomainValuesByMbo(this.fieldName, this.search, this
					.lookupSourceField, this.dispFlds, this.searchFlds, domainSet,
					this.lookupSourceField, "", this.pagination);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			this.setMessage(new EZMessage(e.getMessage(),"a"));
			throw new Exception(e);
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(this.user.getSession(), e);
			log.debug(msg, e);
			this.setMessage(new EZMessage(msg,"a"));
			throw new Exception(msg);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			this.setMessage(new EZMessage(e.getMessage(),"a"));
			throw new Exception(e);
		}
	}
	
	/**
	 * Accepts a comma list only if each term is an attribute name, optionally followed by asc or
	 * desc. The name must match [A-Za-z0-9_]+ and be known to the set's zombie. For example,
	 * "STATUS desc, DESCRIPTION" passes, while "STATUS descending", "UPPER(X)" or a term with
	 * three words return false. A trailing comma is dropped by split, so "STATUS," is checked as
	 * "STATUS".
	 */
	private boolean isAttributeOrderBy(MboSetRemote set, String orderBy) throws MXException, RemoteException {
		MboRemote zombie = set.getZombie();
		for (String part : orderBy.split(",")) {
			String[] tokens = part.trim().split("\\s+");
			if (tokens.length == 0 || tokens.length > 2 || tokens[0].length() == 0) {
				return false;
			}
			if (tokens.length == 2 && !tokens[1].equalsIgnoreCase("asc") && !tokens[1].equalsIgnoreCase("desc")) {
				return false;
			}
			if (!tokens[0].matches("[A-Za-z0-9_]+") || zombie.getMboValueInfoStatic(tokens[0]) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Streams one page of the lookup list as JSON of the form {valuelist:[...], pagination:{...}}.
	 * The list comes from the lookupSourceField list of a blank record of fieldName's list object.
	 * Each row's first searchLookupFlds column is keyed by lookupSourceField. Each later column j
	 * is keyed "j" and holds "title: value". Empty entries are skipped without renumbering, so
	 * keys can have gaps.
	 */
	@Action(value = "filterlookup", results = { @Result(name = "success", type = "stream", params = {
			"inputName", "jsonResult" }) })
	@SuppressWarnings("unchecked")
	public String filterlookup() throws Exception {
		JSONObject returnObj = new JSONObject();
	    List<JSONObject> valueList = new ArrayList<JSONObject>();
		try {
			MboRemote mbo = null;
			if (this.lookupMbo != null && !this.lookupMbo.equalsIgnoreCase("") && this.lookupMboId > 0) {
				this.mboName = this.getSessionValueByName("CURRENTMBONAME");
				mbo =(MboRemote)this.getSessionObject(mboName);
				mbo = this.simpleService.findById(mbo.getMboSet(this.lookupMbo), this.lookupMboId);
			} else {
				this.mboName = this.getSessionValueByName("CURRENTMBONAME");
				mbo =(MboRemote)this.getSessionObject(mboName);
			} 
			
			// The chain opens fieldName's list, takes its zombie (a blank record), then asks that
			// record for the lookupSourceField list.
			MboSetRemote domainSet = mbo.getList(this.fieldName).getZombie().getList(this.lookupSourceField);
			if (domainSet != null) {
	 			// Jumps to the first row of the requested page. For example, page 3 with size 10
	 			// moves to offset 20. An offset past the end returns null, and the page is then
	 			// empty.
	 			MboRemote domain = domainSet.moveTo((this.pagination.getCurrentPageNum() - 1) * this.pagination.getPageSize());
				int i = 0;
				
				// A page size of zero or less produces no rows.
				while (domain != null && this.pagination.getPageSize() > 0) {
					JSONObject obj = new JSONObject();
					// searchLookupFlds must be set whenever the set has rows, because it is split
					// for each row.
					String[] dispFldsArray = this.searchLookupFlds.split(",");
	                int dleng = dispFldsArray.length;
	                for (int j = 0; j < dleng; j++) {
	                	if (dispFldsArray[j] != null && !dispFldsArray[j].equalsIgnoreCase("")) {
		                	    if (j == 0) {
		                		    obj.element(this.lookupSourceField, domain.getString(dispFldsArray[j]));
		                	    } else {
		                		    obj.element(j + "", domain.getMboValueInfoStatic(dispFldsArray[j]).getTitle() + ": " + domain.getString(dispFldsArray[j]));
		                	    }
	                	}
	                }
	                valueList.add(obj);
	                i++;
	                // The loop stops once pageSize rows are added, before moveNext, so the page
	                // never reaches past its last row.
	                if (i > this.pagination.getPageSize() - 1) {
	                    break;
	                }
                    domain = domainSet.moveNext();
                }
				// The total is counted only when at least one row was emitted. An out-of-range
				// page leaves pagination's total as it was.
				if (i > 0) {
					this.pagination.setTotal(domainSet.count()); 
				}
			} else {
				// A null list produces an errMsg body and a zero total. Because jsonResult is then
				// set, the envelope built below is not written.
				StringBuilder errMsg = new StringBuilder("{errMsg:'").append(this.getText("global.norecords")).append("'}");
				this.setJsonResult(new ByteArrayInputStream(errMsg.toString().getBytes()));
				this.pagination.setTotal(0);
			}
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			this.setMessage(new EZMessage(e.getMessage(),"a"));
			StringBuilder errMsg = new StringBuilder("{errMsg:'").append(e.getMessage()).append("'}");
			this.setJsonResult(new ByteArrayInputStream(errMsg.toString().getBytes()));
		} catch (MXException e) {
			String msg = MaximoExceptionUtil.getMessage(this.user.getSession(), e);
			log.debug(msg, e);
			this.setMessage(new EZMessage(msg,"a"));
			StringBuilder errMsg = new StringBuilder("{errMsg:'").append(msg).append("'}");
			this.setJsonResult(new ByteArrayInputStream(errMsg.toString().getBytes()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			this.setMessage(new EZMessage(e.getMessage(),"a"));
			StringBuilder errMsg = new StringBuilder("{errMsg:'").append(e.getMessage()).append("'}");
			this.setJsonResult(new ByteArrayInputStream(errMsg.toString().getBytes()));
		}
		// The envelope is assembled even after an error, but it is streamed only if no earlier
		// step set jsonResult.
		returnObj.element("valuelist", valueList);
		returnObj.element("pagination", this.pagination);
		if (this.getJsonResult() == null) {
			this.setJsonResult(new ByteArrayInputStream(returnObj.toString().getBytes()));
		}
		return "success";
	}

	/**
	 * Only forwards to the value-list view. No data is prepared in this action.
	 */
	@Action(value = "domainlookup", results = { @Result(name = "success", location = "/domain/valuelist.jsp") })
	public String domainlookup() {
		return SUCCESS;
	}

	/**
	 * Success and error both render the GL account view. On error the exception text becomes an
	 * "a" message.
	 */
	@Action(value = "glalookup", results = { @Result(name = "success", location = "/domain/glaccount.jsp"),
			@Result(name = "error", location = "/domain/glaccount.jsp") })
	public String glalookupAction() {
		try {
			this.glaLookup();
			return SUCCESS;
		} catch (Exception e) {
			this.setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Success and error both render the drilldown view. On error the exception text becomes an "a"
	 * message.
	 */
	@Action(value = "assetdrilldown", results = { @Result(name = "success", location = "/domain/drilldown.jsp"),
			@Result(name = "error", location = "/domain/drilldown.jsp") })
	public String assetdrilldownAction() {
		try {
			this.assetdrilldown();
			return SUCCESS;
		} catch (Exception e) {
			this.setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Same pattern as the asset drilldown, but delegating to the location drilldown.
	 */
	@Action(value = "locationdrilldown", results = { @Result(name = "success", location = "/domain/drilldown.jsp"),
			@Result(name = "error", location = "/domain/drilldown.jsp") })
	public String locationdrilldownAction() {
		try {
			this.locationdrilldown();
			return SUCCESS;
		} catch (Exception e) {
			this.setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Same pattern as the asset drilldown, but delegating to the classification drilldown.
	 */
	@Action(value = "classificationdrilldown", results = { @Result(name = "success", location = "/domain/drilldown.jsp"),
			@Result(name = "error", location = "/domain/drilldown.jsp") })
	public String classificationdrilldownAction() {
		try {
			this.classificationdrilldown();
			return SUCCESS;
		} catch (Exception e) {
			this.setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Loads segment configuration rows, fills the template when none was posted, and pre-fills
	 * known segments. Any segment containing '?' is left blank. For example, "6000-???-100" with
	 * delimiter "-" gives three segments, so rows 0 and 2 get GROUPNAME 6000 and 100 and row 1 is
	 * untouched. Segments beyond the number of configuration rows are ignored. The component list
	 * for glOrder is then searched or listed.
	 */
	protected void glaLookup() throws BaseMaximoException, RemoteException, MXException{
		this.topGLConfigures = this.domainService.getGLAccountConfigures();
		if (this.glAccountTemplate == null || this.glAccountTemplate.equalsIgnoreCase("")) {
		    this.glAccountTemplate = this.domainService.getGLAccountTemplate();
		}
		if (this.glaccount != null && this.glaccount.length() > 0) {
			String[] segments = new String[1];
			segments[0] = this.glaccount;
			// At least one configuration row must exist once an account is given. The delimiter is
			// read from row 0 only.
			String delimiter = this.topGLConfigures.get(0).getString("DELIMITER");
			if (delimiter != null && !delimiter.equalsIgnoreCase("") && this.glaccount.indexOf(delimiter) >= 0) {
			    // The backslash makes a delimiter such as "." or "|" match literally as a regex.
			    segments = this.glaccount.split("\\" + this.topGLConfigures.get(0).getString("DELIMITER"));
			}
			for (int i = 0; i < segments.length && i < this.topGLConfigures.size(); i++) {
				if (segments[i].indexOf('?') < 0) {
					this.topGLConfigures.get(i).setValue("GROUPNAME", segments[i]);
				}
			}
		}
		// A non-empty search narrows components by text. Otherwise all components for the segment
		// at glOrder are listed.
		if (this.search != null && !this.search.equals("")) {
		    this.glComponents = this.domainService.searchGLComponent(this.search, this.glOrder, this.currentGL, this.pagination);
		} else {
			this.setGlComponents(this.domainService.listGLComponents(this.glOrder, this.currentGL, this.pagination));
		}
	}

	/**
	 * Shows top-level assets, the assets at a location, or the children of an asset. Without a
	 * posted type, a record with a LOCATION gets "ASSET" and one without gets "LOCATION". The
	 * record and its location are read only in that case. With a posted type, location stays null,
	 * so "ASSET" with id 0 lists top-level assets and "ASSET" with id not 0 looks the location up
	 * by LOCATIONSID.
	 */
	protected void assetdrilldown() throws Exception{
	
		MboRemote mbo = null;
		String location = null;	
		if (this.drilldownType == null || this.drilldownType.equals("")) {
			this.mboName = this.getSessionValueByName("CURRENTMBONAME");
			mbo =(MboRemote)this.getSessionObject(mboName);
			location = mbo.getString("LOCATION");
			if (location != null && location.length() > 0) {
				this.drilldownType = "ASSET";
			} else {
				this.drilldownType = "LOCATION";
			}
		}
		// Any type other than "LOCATION" enters this branch, but only "ASSET" and "ASSETDRILLDOWN"
		// produce data. Other values leave mboData untouched.
		if (this.drilldownType != null && !this.drilldownType.equals("LOCATION")) {
			if (this.drilldownType.equals("ASSET") || this.drilldownType.equals("ASSETDRILLDOWN")) {
				// The first three columns must stay in this order. Later code reads column 0 as
				// the unique id and overwrites columns 0 to 2 for the limit marker. Display fields
				// are appended without duplicates.
				List<String> attrs = new ArrayList<String>();
				attrs.add("ASSETUID");
				attrs.add("HASCHILDREN");
				attrs.add("ASSETNUM");
				attrs.add("DESCRIPTION");
				if (this.dispFlds != null) {
					String[] display = this.dispFlds.split(",");
					for (int i = 0, j = display.length; i < j; i++) {
						if (!attrs.contains(display[i])) {
							attrs.add(display[i]);
						}
					}
				}
				int drillDownLimit = MaximoHelper.getInstance().getDrillDownLimit();
				LocationSetRemote locSetRemote = (LocationSetRemote) this.user.getSession().getMboSet("LOCATIONS");
				AssetSetRemote assetSetRemote = (AssetSetRemote) this.user.getSession().getMboSet("ASSET");
				
				if (this.id == 0 && (location == null || (location != null && location.length() == 0))) {
					assetSetRemote.findTopLevel();
					this.setMboData(assetSetRemote.getTop(attrs.toArray(new String[0]), drillDownLimit));
				} else {
					// "ASSET" finds the location by code, site and organisation from the record,
					// or by LOCATIONSID equal to id. It then lists that location's assets in the
					// same site. parentMboId becomes the location's id so the view can step back
					// up to it.
					if (this.drilldownType.equals("ASSET")) {
						if (location != null && location.length() != 0) {
							locSetRemote.setQbe("LOCATION", location);
							locSetRemote.setQbe("SITEID", mbo.getString("SITEID"));
							locSetRemote.setQbe("ORGID", mbo.getString("ORGID"));
						} else {
							locSetRemote.setQbe("LOCATIONSID", String.valueOf(this.id));
						}
						
						locSetRemote.setQbeExactMatch(true);
						LocationRemote loc = (LocationRemote) locSetRemote.getMbo(0);
						assetSetRemote.findAssetAtLocation(loc.getString("LOCATION"));
						assetSetRemote.setQbe("SITEID", loc.getString("SITEID"));
						assetSetRemote.setQbeExactMatch(true);
						this.parentMboId = loc.getUniqueIDValue();
					} else if (this.drilldownType.equals("ASSETDRILLDOWN")) {
						AssetRemote assetRemote = (AssetRemote) assetSetRemote.getMboForUniqueId(this.id);
						assetSetRemote = (AssetSetRemote) assetRemote.getChildren();
					}
					this.setMboData(assetSetRemote.getMboValueData(0, drillDownLimit, attrs.toArray(new String[0])));
					// More rows than the limit means the row at index drillDownLimit becomes a
					// marker. For example, with limit 50 and 51 rows, row 50 has its first two
					// columns blanked and the limit text shown in its third column.
					if (this.mboData != null && this.mboData.length > drillDownLimit) {
						this.mboData[drillDownLimit][0].overrideStringData("");
						this.mboData[drillDownLimit][1].overrideStringData("");
						this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
					}
					// The first row's parent is the asset being shown, and it becomes mbo. If that
					// asset has no parent of its own, parentMboId becomes the id of its LOCATION
					// so the next step up leaves assets.
					if (this.mboData != null && this.mboData.length > 0) {
						AssetRemote childAsset = (AssetRemote) assetSetRemote.getMboForUniqueId(this.mboData[0][0].getDataAsLong());
						assetSetRemote = (AssetSetRemote) childAsset.getParents();
						if (!assetSetRemote.isEmpty()) {
							this.mbo = assetSetRemote.getMbo(0);
							assetSetRemote = (AssetSetRemote) ((AssetRemote) this.mbo).getParents();
							if (assetSetRemote.isEmpty()) {
								this.parentMboId = this.mbo.getMboSet("LOCATION").getMbo(0).getUniqueIDValue();
							}
						}
					}
				}
			}
		} else {
			// Display fields are cleared so asset columns are not requested from locations.
			this.dispFlds = null;
			this.setupLocationDrilldown();
		} 
	}
	
	protected void locationdrilldown() throws Exception {
		this.setupLocationDrilldown();
	}
	
	/**
	 * Shows the top-level locations or the children of one location. It then sets mbo to the shown
	 * location and parentMboId to the level above, or -1 with id 0 when the shown location is at
	 * the top. A location without children is shown through its parent, so its siblings are listed
	 * instead.
	 */
	private void setupLocationDrilldown() throws Exception {
		List<String> attrs = new ArrayList<String>();
		attrs.add("LOCATIONSID");
		attrs.add("HASCHILDREN");
		attrs.add("LOCATION");
		attrs.add("DESCRIPTION");
		if (this.dispFlds != null) {
			String[] display = this.dispFlds.split(",");
			for (int i = 0, j = display.length; i < j; i++) {
				if (!attrs.contains(display[i])) {
					attrs.add(display[i]);
				}
			}
		}
		
		int drillDownLimit = MaximoHelper.getInstance().getDrillDownLimit();
		
		MboRemote mbo = null;
		String location = null;
		this.mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo =(MboRemote)this.getSessionObject(mboName);
		location = mbo.getString("LOCATION");
		LocationSetRemote locSetRemote = (LocationSetRemote) this.user.getSession().getMboSet("LOCATIONS");
		// id 0 together with parentMboId -1, or a record without a location, means the top level
		// is shown.
		if (this.id == 0 && (this.parentMboId == -1 || location == null || (location != null && location.length() == 0))) {
			locSetRemote.findTopLevel();
			this.setMboData(locSetRemote.getTop(attrs.toArray(new String[0]), drillDownLimit));
		} else {
			// The location is chosen in this order: the parent id when going up, the posted id
			// when going down, or the record's own location code and site.
			if (this.parentMboId > 0 && this.id == 0) {
				locSetRemote.setQbe("LOCATIONSID", String.valueOf(this.parentMboId));
			} else if (this.id > 0) {
				locSetRemote.setQbe("LOCATIONSID", String.valueOf(this.id));
			} else {
				locSetRemote.setQbe("LOCATION", location);
				locSetRemote.setQbe("SITEID", mbo.getString("SITEID"));
				locSetRemote.setQbe("ORGID", mbo.getString("ORGID"));
			}
			locSetRemote.setQbeExactMatch(true);
			LocationRemote loc = (LocationRemote) locSetRemote.getMbo(0);
			// id is replaced by the resolved location's unique id, which the child query and the
			// view use.
			this.id = loc.getUniqueIDValue();
			// The hierarchy is set on the set before its children for this id are read.
			locSetRemote.setHierarchy("LOCATIONS", String.valueOf(this.id), null);
			this.setMboData(locSetRemote.getChildren("LOCATIONS", String.valueOf(this.id), attrs.toArray(new String[0]), drillDownLimit));
			if (this.mboData != null && this.mboData.length > drillDownLimit) {
				this.mboData[drillDownLimit][0].overrideStringData("");
				this.mboData[drillDownLimit][1].overrideStringData("");
				this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
			}
			// The first child's parent is the shown location. That location's own parent decides
			// parentMboId, or resets to the top with -1 and id 0.
			if (this.mboData != null && this.mboData.length > 0) {
				LocationRemote childLoc = (LocationRemote) locSetRemote.getMboForUniqueId(this.mboData[0][0].getDataAsLong());
				if (childLoc != null) {
					locSetRemote = (LocationSetRemote) childLoc.getParents();
					if (!locSetRemote.isEmpty()) {
						this.mbo = locSetRemote.getMbo(0);
						locSetRemote = (LocationSetRemote) ((LocationRemote) this.mbo).getParents();
						if (!locSetRemote.isEmpty()) {
							this.parentMboId = locSetRemote.getMbo(0).getUniqueIDValue();
						} else {
							this.parentMboId = -1;
							this.id = 0;
						}
					} 
				} else {
					// When the first child cannot be found again in this set, the shown location
					// itself becomes mbo. Its first parent, if any, gives parentMboId.
					this.mbo = loc;
					if (!loc.getParents().isEmpty() && loc.getParents().getMbo(0) != null) {
						this.parentMboId = loc.getParents().getMbo(0).getUniqueIDValue();
					}
				}
			} else {
				// No children: the parent of the location becomes mbo and its children, the
				// location's siblings, are listed. The grandparent's id is used for the next step
				// up, or -1 when there is none.
				LocationRemote childLoc = (LocationRemote) locSetRemote.getMboForUniqueId(this.id);
				locSetRemote = (LocationSetRemote) childLoc.getParents();
				if (!locSetRemote.isEmpty()) {
					this.mbo = locSetRemote.getMbo(0);
					locSetRemote = (LocationSetRemote) ((LocationRemote) this.mbo).getParents();
					if (!locSetRemote.isEmpty()) {
						this.parentMboId = locSetRemote.getMbo(0).getUniqueIDValue();
						this.setMboData(locSetRemote.getChildren("LOCATIONS", String.valueOf(this.mbo.getUniqueIDValue()), attrs.toArray(new String[0]), drillDownLimit));
					    if (this.mboData != null && this.mboData.length > drillDownLimit) {
					    	this.mboData[drillDownLimit][0].overrideStringData("");
							this.mboData[drillDownLimit][1].overrideStringData("");
							this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
					    }		
					} else {
						this.parentMboId = -1;
						this.setMboData(locSetRemote.getChildren("LOCATIONS", String.valueOf(this.mbo.getUniqueIDValue()), attrs.toArray(new String[0]), drillDownLimit));
					    if (this.mboData != null && this.mboData.length > drillDownLimit) {
					    	this.mboData[drillDownLimit][0].overrideStringData("");
						    this.mboData[drillDownLimit][1].overrideStringData("");
						    this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
					    }	
					}
				}
			}
		}
	}
	
	/**
	 * Walks classifications limited by CLASSUSEWITH.OBJECTNAME to the current record's object
	 * name. A class with children lists them. A leaf class lists its parent's children, its
	 * siblings, instead. In both cases id and parentMboId are written back for the next step, and
	 * parentMboId -1 with id 0 marks the top.
	 */
	protected void classificationdrilldown() throws Exception {
		List<String> attrs = new ArrayList<String>();
		attrs.add("CLASSSTRUCTUREUID");
		attrs.add("HASCHILDREN");
		attrs.add("CLASSSTRUCTUREID");
		attrs.add("CLASSIFICATIONDESC");
		attrs.add("HIERARCHYPATH");
		if (this.dispFlds != null) {
			String[] display = this.dispFlds.split(",");
			for (int i = 0, j = display.length; i < j; i++) {
				if (!attrs.contains(display[i])) {
					attrs.add(display[i]);
				}
			}
		}
		
		int drillDownLimit = MaximoHelper.getInstance().getDrillDownLimit();
		
		MboRemote mbo = null;
		Long classstructureid = null;
		this.mboName = this.getSessionValueByName("CURRENTMBONAME");
		mbo =(MboRemote)this.getSessionObject(mboName);
		// getLong gives 0 when the record has no classification, which leads to the top-level list
		// below.
		classstructureid = mbo.getLong("CLASSSTRUCTUREID");
		ClassStructureSetRemote classStructureSetRemote = (ClassStructureSetRemote) this.user.getSession().getMboSet("CLASSSTRUCTURE");
		if (this.id == 0 && (this.parentMboId == -1 || classstructureid == null || classstructureid == 0)) {
			classStructureSetRemote.setQbe("CLASSUSEWITH.OBJECTNAME", mbo.getName());
			this.setMboData(classStructureSetRemote.getTop(attrs.toArray(new String[0]), drillDownLimit));
		} else {
			if (this.parentMboId > 0 && this.id == 0) {
				// The class is chosen in this order: the parent id when going up, the posted id
				// when going down, or the record's own CLASSSTRUCTUREID.
				classStructureSetRemote.setQbe("CLASSSTRUCTUREUID", String.valueOf(this.parentMboId));
			} else if (this.id > 0) {
				classStructureSetRemote.setQbe("CLASSSTRUCTUREUID", String.valueOf(this.id));
			} else {
				classStructureSetRemote.setQbe("CLASSSTRUCTUREID", String.valueOf(classstructureid));
			}
			classStructureSetRemote.setQbe("CLASSUSEWITH.OBJECTNAME", mbo.getName());
			classStructureSetRemote.setQbeExactMatch(true);
			// reset applies the QBE before the first matching class is read.
			classStructureSetRemote.reset();
			MboRemote classMbo = classStructureSetRemote.getMbo(0);
			this.id = classMbo.getUniqueIDValue();
			// The class is shown as the current level. parentMboId comes from its PARENT
			// relationship, or -1 when there is none, in which case id is reset to 0 so going up
			// lands on the top list.
			if (classMbo.getBoolean("HASCHILDREN")) {
				this.mbo = classMbo;
				MboRemote parentMbo = classMbo.getMboSet("PARENT").getMbo(0);
				if (parentMbo != null) {
					this.parentMboId = parentMbo.getUniqueIDValue();
				} else {
					this.parentMboId = -1;
				}
				classStructureSetRemote.setHierarchy("CLASSSTRUCTURE", String.valueOf(this.id), null);
				this.setMboData(classStructureSetRemote.getChildren("CLASSSTRUCTURE", String.valueOf(this.id), attrs.toArray(new String[0]), drillDownLimit));
				if (this.mboData != null && this.mboData.length > drillDownLimit) {
					this.mboData[drillDownLimit][0].overrideStringData("");
					this.mboData[drillDownLimit][1].overrideStringData("");
					this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
				}
				if (this.parentMboId == -1) {
					this.id = 0;
				}
			} else {
				// A leaf is shown through its parent, found by the PARENT code. If no parent is
				// found, neither mboData nor the ids are changed here.
				MboSetRemote parentSetRemote = this.user.getSession().getMboSet("CLASSSTRUCTURE");
				parentSetRemote.setQbe("CLASSSTRUCTUREID", classMbo.getString("PARENT"));
				parentSetRemote.setQbeExactMatch(true);
				MboRemote parentClass = parentSetRemote.getMbo(0);
				if (parentClass != null) {
					this.mbo = parentClass;
					// An empty PARENT on the parent class means it is at the top, so the next step
					// up is the top list.
					if (parentClass.getString("PARENT").equalsIgnoreCase("")) {
						this.parentMboId = -1;
						this.id = 0;
						// The set is re-pointed at the parent's id before its children are read.
						classStructureSetRemote.reSetForNewUniqueId(String.valueOf(parentClass.getUniqueIDValue()));
						this.setMboData(classStructureSetRemote.getChildren("CLASSSTRUCTURE", 
						                String.valueOf(parentClass.getUniqueIDValue()),
						                attrs.toArray(new String[0]), drillDownLimit));
						if (this.mboData != null && this.mboData.length > drillDownLimit) {
							this.mboData[drillDownLimit][0].overrideStringData("");
							this.mboData[drillDownLimit][1].overrideStringData("");
							this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
						}
					} else {
						MboSetRemote parentParentSetRemote = this.user.getSession().getMboSet("CLASSSTRUCTURE");
						parentParentSetRemote.setQbe("CLASSSTRUCTUREID", parentClass.getString("PARENT"));
						parentParentSetRemote.setQbeExactMatch(true);
						MboRemote parentParentClass = parentParentSetRemote.getMbo(0);
						// The grandparent's id becomes parentMboId, so going up shows the
						// grandparent's children.
						this.parentMboId = parentParentClass.getUniqueIDValue();
					
						classStructureSetRemote.reSetForNewUniqueId(String.valueOf(parentClass.getUniqueIDValue()));
						this.setMboData(classStructureSetRemote.getChildren("CLASSSTRUCTURE", 
										String.valueOf(parentClass.getUniqueIDValue()),
										attrs.toArray(new String[0]), drillDownLimit));
						if (this.mboData != null && this.mboData.length > drillDownLimit) {
							this.mboData[drillDownLimit][0].overrideStringData("");
							this.mboData[drillDownLimit][1].overrideStringData("");
							this.mboData[drillDownLimit][2].overrideStringData("*** " + this.getText("global.drilldownlimit") + " ***");
						}
					}
				}
			}
		}
	}
	
	public List<LookUp> getLookupList() {
		return lookupList;
	}

	public void setLookupList(List<LookUp> lookupList) {
		this.lookupList = lookupList;
	}

	public List<Filter> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<Filter> filterList) {
		this.filterList = filterList;
	}

	public String getGlAccountTemplate() {
		return glAccountTemplate;
	}

	public void setGlAccountTemplate(String glAccountTemplate) {
		this.glAccountTemplate = glAccountTemplate;
	}

	public List<MboRemote> getGlComponents() {
		return glComponents;
	}

	public void setGlComponents(List<MboRemote> glComponents) {
		this.glComponents = glComponents;
	}

	public List<MboRemote> getTopGLConfigures() {
		return topGLConfigures;
	}

	public void setTopGLConfigures(List<MboRemote> topGLConfigures) {
		this.topGLConfigures = topGLConfigures;
	}

	public int getGlOrder() {
		return glOrder;
	}
	
	/**
	 * Any value Integer.valueOf rejects, including null, becomes segment 0.
	 */
	public void setGlOrder(String glOrder) {
		try {
			this.glOrder = Integer.valueOf(glOrder);
		} catch (NumberFormatException nfe) {
			this.glOrder = 0;
		}
	}

	public void setGlOrder(int glOrder) {
		this.glOrder = glOrder;
	}

	public String getCurrentGL() {
		return currentGL;
	}

	public void setCurrentGL(String currentGL) {
		this.currentGL = currentGL;
	}

	public String getGlaccount() {
		return glaccount;
	}

	public void setGlaccount(String glaccount) {
		this.glaccount = glaccount;
	}
	
	/**
	 * Unparsable input, including null, becomes 0. That value is neither a real id nor the -1 top
	 * marker.
	 */
	public void setParentMboId(String parentMboId) {
		try {
			this.parentMboId = Long.valueOf(parentMboId);
		} catch(NumberFormatException nfe) {
			this.parentMboId = 0;
		}
	}

	public void setParentMboId(long parentMboId) {
		this.parentMboId = parentMboId;
	}

	public long getParentMboId() {
		return parentMboId;
	}
	
	public void setDrilldownType(String drilldownType) {
		this.drilldownType = drilldownType;
	}

	public String getDrilldownType() {
		return drilldownType;
	}

	public String getSearchLookupFlds() {
		return searchLookupFlds;
	}

	public void setSearchLookupFlds(String searchLookupFlds) {
		this.searchLookupFlds = searchLookupFlds;
	}
}
