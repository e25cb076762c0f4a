/*
 * Groups a list of EMMFile entries with debug and version strings, all held as plain fields with
 * no logic.
 */
package com.fendaza.ezmaxmobile.offline.model;

import java.util.List;
import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * The files cached on the device.
 */
public class EMMFileCache extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String debug;
	private String version;
	private List<EMMFile> files;

	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<EMMFile> getFiles() {
		return files;
	}

	/**
	 * Keeps the list reference it is given, so later changes to that list show through getFiles.
	 * Null is accepted.
	 */
	public void setFiles(List<EMMFile> files) {
		this.files = files;
	}
}
