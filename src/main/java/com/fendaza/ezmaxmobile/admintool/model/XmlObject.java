/*
 * Plain bean for one clause record: an id, online and offline clause text, table, app, clause
 * name, description, Boolean flags and an error message. Most accessors store and return values as
 * given. The offline-ready and pulldown setters instead take a Y/N string and convert it to a
 * Boolean, so their getters return a different type than their setters accept.
 */
package com.fendaza.ezmaxmobile.admintool.model;

public class XmlObject {
    private int id;
    private String onlineClause;
    private String offlineClause;
    /**
     * Boxed Boolean, so it stays null until setIsOfflineReady receives a Y or N.
     */
    private Boolean isOfflineReady;
    private String table;
    private Boolean pulldownEnabled;
    private String app;
    private String clauseName;
    private String description;
    private Boolean toBeSaved;
    private String errorMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOnlineClause() {
        return onlineClause;
    }

    public void setOnlineClause(String onlineClause) {
        this.onlineClause = onlineClause;
    }

    public String getOfflineClause() {
        return offlineClause;
    }

    public void setOfflineClause(String offlineClause) {
        this.offlineClause = offlineClause;
    }

    public Boolean getIsOfflineReady() {
        return isOfflineReady;
    }

    /**
     * Case-insensitive: "y" or "Y" gives true, and "n" or "N" gives false. Any other string leaves
     * the previous value, and a null argument throws NullPointerException from equalsIgnoreCase.
     */
    public void setIsOfflineReady(String isOfflineReady) {
        if (isOfflineReady.equalsIgnoreCase("Y")){
            this.isOfflineReady = true;
        }else if (isOfflineReady.equalsIgnoreCase("N")){
            this.isOfflineReady = false;
        }
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getClauseName() {
        return clauseName;
    }

    public void setClauseName(String clauseName) {
        this.clauseName = clauseName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getToBeSaved() {
        return toBeSaved;
    }

    public void setToBeSaved(Boolean toBeSaved) {
        this.toBeSaved = toBeSaved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getPulldownEnabled() {
        return pulldownEnabled;
    }

    /**
     * Same Y/N conversion as setIsOfflineReady; any other string leaves pulldownEnabled unchanged.
     */
    public void setPulldownEnabled(String pulldownenabled) {
        if (pulldownenabled.equalsIgnoreCase("Y")){
            this.pulldownEnabled = true;
        }else if (pulldownenabled.equalsIgnoreCase("N")){
            this.pulldownEnabled = false;
        }
    }
}
