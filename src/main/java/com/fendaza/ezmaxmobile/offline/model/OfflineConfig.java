/*
 * Bean carrying the offline configuration: a String-keyed map of EMMEntity, a String-keyed map of
 * EMMSelection and one EMMFileCache, each with a getter and setter.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

import java.util.Map;

/**
 * Holds the offline entities, selections and file cache configuration.
 */
public class OfflineConfig extends BaseObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The fields are public as well as exposed through accessors, so callers can read or replace
	 * them without the setters.
	 */
	public Map<String,EMMEntity> entities;
	public Map<String,EMMSelection> selections;
    public EMMFileCache fileCache;
    
    public Map<String, EMMEntity> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, EMMEntity> entities) {
        this.entities = entities;
    }

    /**
     * Returns the stored map as a raw Map, so callers must cast its values to EMMSelection.
     */
    public Map getSelections() {
        return selections;
    }

    public void setSelections(Map<String, EMMSelection> selections) {
        this.selections = selections;
    }

    public EMMFileCache getFileCache() {
        return fileCache;
    }

    public void setFileCache(EMMFileCache fileCache) {
        this.fileCache = fileCache;
    }

}
