/*
 * Takes a one-time copy of mobile-app feature flags and an auto-sync interval from the
 * MaximoHelper singleton when constructed. After that, each value is a plain field behind its
 * getter and setter. Every field is a primitive copied by value, so later changes in the helper
 * never reach an instance that already exists, and changes made through the setters stay local to
 * that instance.
 */
package com.fendaza.ezmaxmobile.user.model;

import com.fendaza.ezmaxmobile.MaximoHelper;

public class NativeAppSettings {
	
	private boolean videoEnabled;
	private boolean autoSyncEnabled;
	private boolean serverAllowsNull;
	private int autoSyncInterval;
	private boolean isSqliteEnabled;
	private boolean isCellularEnabled;
	private boolean isTxPollingEnabled;
	private boolean offlineStartCenterEnabled;

	/**
	 * Reads each of the eight settings exactly once. Some are assigned directly and others go
	 * through their setters, which has the same effect because the setters only assign.
	 */
	public NativeAppSettings() {
		MaximoHelper maximoHelper = MaximoHelper.getInstance();
		
		videoEnabled = maximoHelper.isVideoEnabled();
		autoSyncEnabled = maximoHelper.isAutoSyncEnabled();
		autoSyncInterval = maximoHelper.getAutoSyncInterval();
		// The helper's JSON null-support flag is stored under the different name serverAllowsNull,
		// and it is read back through isServerAllowsNull.
		serverAllowsNull = maximoHelper.isJsonSupportsNull();
		setSqliteEnabled(maximoHelper.isSqliteEnabled());
		setCellularEnabled(maximoHelper.isCellularEnabled());
		setTxPollingEnabled(maximoHelper.isTxPollingEnabled());
		setOfflineStartCenterEnabled(maximoHelper.isOfflineStartCenterEnabled());
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isAutoSyncEnabled() {
		return autoSyncEnabled;
	}

	public void setAutoSyncEnabled(boolean autoSyncEnabled) {
		this.autoSyncEnabled = autoSyncEnabled;
	}

	public boolean isServerAllowsNull() {
		return serverAllowsNull;
	}

	public void setServerAllowsNull(boolean serverAllowsNull) {
		this.serverAllowsNull = serverAllowsNull;
	}

	public int getAutoSyncInterval() {
		return autoSyncInterval;
	}

	public void setAutoSyncInterval(int autoSyncInterval) {
		this.autoSyncInterval = autoSyncInterval;
	}

	public boolean isSqliteEnabled() {
		return isSqliteEnabled;
	}

	public void setSqliteEnabled(boolean isSqliteEnabled) {
		this.isSqliteEnabled = isSqliteEnabled;
	}

	public boolean isCellularEnabled() {
		return isCellularEnabled;
	}

	public void setCellularEnabled(boolean isCellularEnabled) {
		this.isCellularEnabled = isCellularEnabled;
	}

	public boolean isTxPollingEnabled() {
		return isTxPollingEnabled;
	}

	public void setTxPollingEnabled(boolean isTxPollingEnabled) {
		this.isTxPollingEnabled = isTxPollingEnabled;
	}

	public boolean isOfflineStartCenterEnabled() {
		return offlineStartCenterEnabled;
	}

	public void setOfflineStartCenterEnabled(boolean offlineStartCenterEnabled) {
		this.offlineStartCenterEnabled = offlineStartCenterEnabled;
	}

}
