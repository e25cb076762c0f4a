/*
 * Holds the timeout, record limit, query prefix and supported-apps settings as raw strings, with
 * no parsing or checking, plus a toBeSaved flag.
 */
package com.fendaza.ezmaxmobile.admintool.model;

public class XmlProperties {

    private String timeout;
    private String recordLimit;
    private String queryPrefix;
    private String supportedApps;
    /**
     * Starts false rather than null, so getToBeSaved returns a value before any setter call,
     * unlike the same field in XmlObject.
     */
    private Boolean toBeSaved = false;

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getRecordLimit() {
        return recordLimit;
    }

    public void setRecordLimit(String recordLimit) {
        this.recordLimit = recordLimit;
    }

    public String getQueryPrefix() {
        return queryPrefix;
    }

    public void setQueryPrefix(String queryPrefix) {
        this.queryPrefix = queryPrefix;
    }

    public String getSupportedApps() {
        return supportedApps;
    }

    public void setSupportedApps(String supportedApps) {
        this.supportedApps = supportedApps;
    }

    public Boolean getToBeSaved() {
        return toBeSaved;
    }

    public void setToBeSaved(Boolean toBeSaved) {
        this.toBeSaved = toBeSaved;
    }
}
