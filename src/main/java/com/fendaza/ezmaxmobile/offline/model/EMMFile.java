/*
 * Plain bean holding a value string together with a directory and a default start page; it has no
 * logic, and each field stays null until its setter is called.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

public class EMMFile extends BaseObject {

    private static final long serialVersionUID = 1L;

    private String value;
    private String dir;
    private String defaultstartpage;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getDefaultstartpage() {
        return defaultstartpage;
    }

    public void setDefaultstartpage(String defaultstartpage) {
        this.defaultstartpage = defaultstartpage;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }
}
