/*
 * Process-wide registry of MXSessionKey objects by name, held in one eagerly created instance. The
 * accessors are synchronized on that instance so calls from different threads do not interleave.
 * Putting an existing name replaces its key, and clearing an absent name does nothing.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

import java.util.HashMap;
import java.util.Map;

public class MXSessionKeyCache {
	private static MXSessionKeyCache cache = new MXSessionKeyCache();
	public Map<String, MXSessionKey> mxSessions;
	
	private MXSessionKeyCache(){
		mxSessions = new HashMap<String, MXSessionKey>();
	}
	
	public static MXSessionKeyCache getInstance(){
		return cache;
	}
	
	public synchronized boolean containsKey(String name){
		return mxSessions.containsKey(name);
	}
	
	
	/**
	 * Returns null both for an unknown name and for a name mapped to null; containsKey tells these
	 * apart.
	 */
	public synchronized MXSessionKey getMXSessionKey(String name){
			return mxSessions.get(name);
	}
	
	    public synchronized void putMXSessionKey(String name, MXSessionKey mxSessionKey){
	    	mxSessions.put(name, mxSessionKey);
		}
	    	
	    public synchronized void clearMXSessionKey(String name){
	    	mxSessions.remove(name);
		}
	
	
	
}
