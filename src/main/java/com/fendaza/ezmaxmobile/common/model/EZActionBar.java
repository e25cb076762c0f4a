/*
 * Holds three flags for an action bar. The constructor copies push and offline availability from
 * the MaximoHelper singleton once, so later changes there are not seen. The workflow flag stays
 * false until setWFActive is called.
 */
package com.fendaza.ezmaxmobile.common.model;

import com.fendaza.ezmaxmobile.MaximoHelper;

public class EZActionBar {
	
	private boolean pushEnabled;
	private boolean offlineEnabled;
	private boolean wfActive;
	
	public EZActionBar(){
		MaximoHelper mx = MaximoHelper.getInstance();
		pushEnabled = mx.isPushEnabled();
		offlineEnabled = mx.isOfflineModeEnabled();
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public boolean isOfflineEnabled() {
		return offlineEnabled;
	}

	public void setOfflineEnabled(boolean offlineEnabled) {
		this.offlineEnabled = offlineEnabled;
	}

	public boolean isWFActive() {
		return wfActive;
	}

	public void setWFActive(boolean wfActive) {
		this.wfActive = wfActive;
	}
}
