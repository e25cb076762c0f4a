package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.offline.model.EMMAction;
import com.fendaza.ezmaxmobile.offline.model.EMMColumn;
import com.fendaza.ezmaxmobile.offline.model.EMMEntity;
import com.fendaza.ezmaxmobile.offline.model.EMMFile;
import com.fendaza.ezmaxmobile.offline.model.EMMFileCache;
import com.fendaza.ezmaxmobile.offline.model.EMMIndex;
import com.fendaza.ezmaxmobile.offline.model.EMMSelection;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.struts2.ServletActionContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The class reads the content of the offlineconfig.xml file (with a dom4j SAXReader) and generates
 * an OfflineConfig Java object that holds the entire list of EMMEntities, EMMSelection definitions
 * and the offline file cache found in the configuration file.
 */
public class OfflineConfigParser {
	/**
	 * Returns a OfflineConfig Object
	 * @return OfflineConfig an object that contains the entire list of EMMEntity and EMMSelections 
	 * found in the offline configuration file.
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public OfflineConfig parse() throws DocumentException, IOException{		
		//Fetch offline configuration XML file
		String webappPath = ServletActionContext.getServletContext().getRealPath("/");
		// Resolves offline/offlineconfig.xml under the web application root.
		String configPath=webappPath+File.separator+"offline"+File.separator+"offlineconfig.xml";
		// false turns off DTD validation while reading.
		SAXReader reader = new SAXReader(false);
		Document doc = reader.read(configPath);
		
		// offlineconfig.xml Root
		Element root = doc.getRootElement();
		
		OfflineConfig config = new OfflineConfig();
		// The root must contain ENTITY_DEFS, SELECTION_DEFS and OFFLINE_FILE_CACHE, because each
		// is dereferenced without a null check.
		config.setEntities(parseEntities(root));
		config.setSelections(parseSelections(root));		
		config.setFileCache(parseFileCache(root));
		
		return config;
	}
	
	/**
	 * Same as parse(), but takes the ServletContext directly, for callers that have no Struts
	 * action context.
	 */
	public OfflineConfig parse(ServletContext context) throws DocumentException, IOException{		
		//Fetch offline configuration XML file
		String webappPath = context.getRealPath("/");
		String configPath=webappPath+File.separator+"offline"+File.separator+"offlineconfig.xml";
		SAXReader reader = new SAXReader(false);
		Document doc = reader.read(configPath);
		
		// offlineconfig.xml Root
		Element root = doc.getRootElement();
		
		OfflineConfig config = new OfflineConfig();
		config.setEntities(parseEntities(root));
		config.setSelections(parseSelections(root));		
		config.setFileCache(parseFileCache(root));
		
		return config;
	}	

	/**
	 * This method will traverse the DOM (Document Object Model) and extract the entities information 
	 * from the offlineconfig.xml DOM Element passed as input argument and generate a Map of EMMEntities. 
	 * @param root the DOM Element.
	 * @return Map of EMMEntities.
	 */
	private Map parseEntities(Element root){
		// LinkedHashMap keeps document order. A duplicate entity name replaces the earlier entity
		// but keeps its original position.
		Map map = new LinkedHashMap();
		
		// Obtain the entity definitions found in the offlineconfig.xml 				
		List eles = root.element("ENTITY_DEFS").selectNodes("ENTITY");
		
		for(int idx=0; idx < eles.size(); idx++){
			Element ele = (Element) eles.get(idx);
			EMMEntity entity = new EMMEntity();
			entity.setName(ele.attributeValue("name"));
			// Only "true" (case-insensitive) enables attachments. A missing attribute gives false.
			entity.setAttachmentsEnabled(Boolean.valueOf(ele.attributeValue("attachments")));
			entity.setColumns(parseColumns(ele));
			entity.setIndexes(parseIndexes(ele));
			entity.setActions(parseActions(ele));
			map.put(entity.getName(), entity);			
		}

		return map;
	}
	
	/**
	 * This method will traverse the DOM (Document Object Model) and extract the selections information 
	 * from the offlineconfig.xml DOM Element passed as input argument and generate a Map of EMMSelections. 
	 * @param root the DOM Element.
	 * @return Map of EMMSelections.
	 */
	private Map parseSelections(Element root){		
		// Same ordering and duplicate-name rule as for entities.
		Map map = new LinkedHashMap();
		
		// Obtain the selection definitions found in the offlineconfig.xml  		
		List eles = root.element("SELECTION_DEFS").selectNodes("SELECTION");
		
		for(int idx=0; idx < eles.size(); idx++){
			Element ele = (Element) eles.get(idx);
			EMMSelection selection = new EMMSelection();
			selection.setName(ele.attributeValue("name"));			
			selection.setColumns(parseColumns(ele));
			selection.setActions(parseActions(ele));
			selection.setIndexes(parseIndexes(ele));
			map.put(selection.getName(), selection);			
		}
		return map;
	}
	
	/**
	 * This method will traverse the DOM (Document Object Model) and extract the column information 
	 * from the offlineconfig.xml DOM Element passed as input argument and generate a List of EMMColumns. 
	 * @param parent the DOM Element.
	 * @return List of EMMColumns.
	 */
	private List<EMMColumn> parseColumns(Element parent){
		// A missing COLUMNS element gives an empty list, never null.
		List<EMMColumn> columns = new ArrayList<EMMColumn>();
		Element cols = parent.element("COLUMNS");
		if(cols != null) {
			List<Element> eleColumns = cols.elements("COLUMN");
			for(int idxColumn=0; idxColumn < eleColumns.size(); idxColumn++)	{
				Element eleColumn = eleColumns.get(idxColumn);
				EMMColumn column = new EMMColumn();
				// The column name is the element's text. Missing attributes are stored as null.
				column.setName(eleColumn.getStringValue());
				column.setAutokey(eleColumn.attributeValue("autokey"));
				column.setAutokeyprefix(eleColumn.attributeValue("autokeyprefix"));
				column.setDisplaykey(eleColumn.attributeValue("displaykey"));
				column.setUniqueKey(eleColumn.attributeValue("uniquekey"));
				columns.add(column);
			}
			return columns;
		}
		return columns;
	}
	
	/**
	 * This method will traverse the DOM (Document Object Model) and extract the indexes information 
	 * from the offlineconfig.xml DOM Element passed as input argument and generate a List of EMMIndex. 
	 * @param parent the DOM Element.
	 * @return List of EMMIndexes.
	 */
	private List<EMMIndex> parseIndexes(Element parent){
		// A missing INDEXES element gives an empty list. The index value is the element text and
		// the name comes from its attribute.
		List<EMMIndex> indexes = new ArrayList<EMMIndex>();
		Element eleIndexes = parent.element("INDEXES");
		if(eleIndexes != null) {
			List eleIndexList = eleIndexes.elements("INDEX");
			for(int idx=0; idx < eleIndexList.size(); idx++)	{
				Element eleIndex = (Element) eleIndexList.get(idx);
				EMMIndex index = new EMMIndex();
				index.setValue(eleIndex.getStringValue());
				index.setName(eleIndex.attributeValue("name"));
				indexes.add(index);
			}
			return indexes;
		}
		return indexes; //empty list
	}
	
	/**
	 * This method will traverse the DOM (Document Object Model) and extract the action definitions information 
	 * from the offlineconfig.xml DOM Element passed as input argument and generate a List of EMMAction. 
	 * @param parent the DOM Element.
	 * @return List of EMMActions.
	 */
	private List<EMMAction> parseActions(Element parent){
		List<EMMAction> actions = new ArrayList<EMMAction>();
		List eleActions = null;
	
		/* 
		 * Obtain the Init Actions
		 */
		if(parent.element("INIT_ACTION") != null) {
			eleActions = parent.elements("INIT_ACTION");
			for(int idx=0; idx < eleActions.size(); idx++)	{
				Element eleAction = (Element) eleActions.get(idx);
				// Need to account for "compact" style to define a group of actions with common attributes
				List eleActionChildren = eleAction.elements("ACTION");
				// if the children has no elements under it, then lets just parse the action itself
				if(eleActionChildren.size() > 0){
					// In the group form, every field is read from the child ACTION, not from the
					// group element.
					for(int idxChild=0; idxChild < eleActionChildren.size(); idxChild++)	{
						Element eleChildAction = (Element) eleActionChildren.get(idxChild);
						EMMAction action = new EMMAction();
						action.setName(eleChildAction.attributeValue("name"));
						action.setTransentityName(eleChildAction.attributeValue("transentityname"));
						action.setTransentityKey(eleChildAction.attributeValue("transentitykey"));
						action.setType("INIT");
						// The action path is the text of the element.
						action.setPath(eleChildAction.getStringValue());
						action.setBeanName(eleChildAction.attributeValue("beanname"));
						action.setMethodName(eleChildAction.attributeValue("methodname"));
						actions.add(action);
					}
				}
				else {
					EMMAction action = new EMMAction();
					action.setName(eleAction.attributeValue("name"));
					action.setTransentityName(eleAction.attributeValue("transentityname"));
					action.setTransentityKey(eleAction.attributeValue("transentitykey"));
					action.setType("INIT");
					// In the single form, the INIT_ACTION element itself supplies the attributes
					// and the path text.
					action.setPath(eleAction.getStringValue());
					action.setBeanName(eleAction.attributeValue("beanname"));
					action.setMethodName(eleAction.attributeValue("methodname"));
					actions.add(action);					
				}
			}
		}
		
		/*
		 * Obtain the Delta Actions
		 */
		if(parent.element("DELTA_ACTION") != null) {
			// Same two forms as INIT_ACTION, with type DELTA.
			eleActions = parent.elements("DELTA_ACTION");
			for(int idx=0; idx < eleActions.size(); idx++)	{
				Element eleAction = (Element) eleActions.get(idx);
				// Need to account for "compact" style to define a group of actions with common attributes
				List eleActionChildren = eleAction.elements("ACTION");
				if(eleActionChildren.size() > 0){
					for(int idxChild=0; idxChild < eleActionChildren.size(); idxChild++) {
						Element eleChildAction = (Element) eleActionChildren.get(idxChild);
						EMMAction action = new EMMAction();
						action.setName(eleChildAction.attributeValue("name"));
						action.setTransentityName(eleChildAction.attributeValue("transentityname"));
						action.setTransentityKey(eleChildAction.attributeValue("transentitykey"));
						action.setType("DELTA");
						action.setPath(eleChildAction.getStringValue());
						action.setBeanName(eleChildAction.attributeValue("beanname"));
						action.setMethodName(eleChildAction.attributeValue("methodname"));
						actions.add(action);
					}
				} else {
					EMMAction action = new EMMAction();
					action.setName(eleAction.attributeValue("name"));
					action.setTransentityName(eleAction.attributeValue("transentityname"));
					action.setTransentityKey(eleAction.attributeValue("transentitykey"));
					action.setType("DELTA");
					action.setPath(eleAction.getStringValue());
					action.setBeanName(eleAction.attributeValue("beanname"));
					action.setMethodName(eleAction.attributeValue("methodname"));
					actions.add(action);									
				}
			}
		}
		
		/*
		 * Obtain the Sync Actions
		 */
		if(parent.element("SYNC_ACTIONS") != null) {
			// Only the first SYNC_ACTIONS element is read. Its ACTION children become SYNC
			// actions.
			eleActions = parent.element("SYNC_ACTIONS").elements("ACTION");
			for(int idx=0; idx < eleActions.size(); idx++) {
				Element eleAction = (Element) eleActions.get(idx);
				EMMAction action = new EMMAction();
				action.setName(eleAction.attributeValue("name"));
				// The action's own transentity values are used only when both name and key are
				// set. Otherwise both come from SYNC_ACTIONS, so a name and key from different
				// elements are never mixed.
				if (eleAction.attributeValue("transentityname") != null && eleAction.attributeValue("transentitykey") != null) {
					action.setTransentityName(eleAction.attributeValue("transentityname"));
					action.setTransentityKey(eleAction.attributeValue("transentitykey"));
				}
				else {
					action.setTransentityName(parent.element("SYNC_ACTIONS").attributeValue("transentityname"));
					action.setTransentityKey(parent.element("SYNC_ACTIONS").attributeValue("transentitykey"));
				}
				action.setType("SYNC");
				action.setPath(eleAction.getStringValue());
				action.setBeanName(eleAction.attributeValue("beanname"));
				action.setMethodName(eleAction.attributeValue("methodname"));
				actions.add(action);
			}
			// The returned list is ordered INIT, then DELTA, then SYNC, each in document order.
			return actions;
		}
		
		return actions;
	}

	/**
	 * Expects OFFLINE_FILE_CACHE under the root. debug, version and file attributes are kept as
	 * raw strings, and are null when absent.
	 */
	private EMMFileCache parseFileCache(Element root) {
		EMMFileCache fileCache = new EMMFileCache();
		List<EMMFile> files = new ArrayList<EMMFile>();
		Element eleCache = root.element("OFFLINE_FILE_CACHE");
		fileCache.setDebug(eleCache.attributeValue("debug"));
		fileCache.setVersion(eleCache.attributeValue("version"));
		List eleFiles = eleCache.elements("FILE");
		for(int idx=0; idx < eleFiles.size(); idx++) {
			Element eleFile = (Element) eleFiles.get(idx);
			EMMFile file = new EMMFile();
			file.setDefaultstartpage(eleFile.attributeValue("defaultstartpage"));
			file.setDir(eleFile.attributeValue("dir"));
			// The file path is the FILE element's text.
			file.setValue(eleFile.getStringValue());
			files.add(file);
		}
		fileCache.setFiles(files);
		return fileCache;		
	}
}
