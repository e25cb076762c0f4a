package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.util.EZMaxMobileRegistryUtil;
import com.fendaza.ezmaxmobile.offline.util.OfflineConfigParser;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;

import javax.servlet.ServletContext;

/**
 * A class that determines if the current offline resources needs to be regenerated
 */
public class OfflineResources {
	
	private String md5hash;
	/**
	 * Read once, when the instance is created. A later change to the registry setting is not seen
	 * by this instance.
	 */
	boolean registryEnabled =  MaximoHelper.getInstance().isRegistryEnabled();
		
	public OfflineResources(){
		md5hash = "";
	}
	
	/**
	 * Computes the md5 hash code and regenerates the offline resources when it has changed
	 * @param servletContext
	 * @param fileCache
	 * @throws Exception
	 */
	public void doHash(ServletContext servletContext ,EMMFileCache fileCache) throws Exception{
		EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
		String currentHash = OfflineUtils.getOfflineMD5CheckSum(servletContext,fileCache);
		// With the registry enabled, the stored registry hash decides whether to regenerate. The
		// in-memory hash only follows it, so another instance that already updated the registry
		// stops regeneration here.
		if(registryEnabled){
			String md5 = reg.getMd5();
	    	if(!md5.equalsIgnoreCase(currentHash)){
	    		OfflineUtils.generateResources(servletContext);
	    		setMD5Hash(currentHash);
	    		// The registry is written after the resources are generated, so a generation that
	    		// throws leaves the old hash there and is tried again on the next call.
	    		reg.setMd5(currentHash);
	    	}else if(!md5hash.equalsIgnoreCase(currentHash)){
		    	setMD5Hash(currentHash);
	    	}
		}
		else{
			// Without the registry, only this instance's hash is compared, so nothing carries over
			// to a new instance.
			if(!md5hash.equalsIgnoreCase(currentHash)){
				OfflineUtils.generateResources(servletContext);
		    	// The hash is stored after generation, so a failed generation leaves the old hash
		    	// and is tried again on the next call.
		    	setMD5Hash(currentHash);
			}
		}
	}
	
	/**
	 * Computes the md5 hash code and regenerates the offline resources using OfflineConfigParser
	 * @param servletContext
	 * @throws Exception
	 */
	public void doHash(ServletContext servletContext) throws Exception{
		// Parses the offline configuration on every call.
		OfflineConfigParser ocp = new OfflineConfigParser();
		OfflineConfig oc = ocp.parse(servletContext);
		EMMFileCache fileCache = oc.getFileCache();
		doHash(servletContext, fileCache);
	}
	
	/**
	 * Returns the current md5 hash code of the offline resources
	 * @return String
	 */
	public String getMD5Hash(){
		return md5hash;
	}
	
	/**
	 * Set the current MD5 Hash code
	 * @param hashcode
	 */
	private void setMD5Hash(String hashcode) throws Exception{
		md5hash = hashcode;
	}
}
