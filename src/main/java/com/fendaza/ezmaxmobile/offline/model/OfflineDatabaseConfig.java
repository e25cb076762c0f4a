/*
 * Holds the offline database connection settings as strings with fixed defaults, and copies them
 * into java.util.Properties through toProperties.
 */
package com.fendaza.ezmaxmobile.offline.model;

import java.util.Properties;

/**
 * Holds the connection settings of the offline database.
 */
public class OfflineDatabaseConfig {
	private String user= "";
	private String password= "";
	private String cache_size= "8192";
	private String busy_timeout= "0";
	private String foreign_keys= "ON";
	private String legacy_file_format= "OFF";
	private String journal_mode= "OFF";
	
	/**
	 * Returns database config properties
	 * @return Properties
	 */
	public Properties toProperties(){
		// Each call builds a new Properties object holding seven entries, one per field, keyed by
		// the field's own name, so changes to the returned object never reach this config.
		Properties properties = new Properties();
		properties.put("user", this.user);
		properties.put("password", this.password);
		properties.put("cache_size", this.cache_size);
		properties.put("busy_timeout", this.busy_timeout);
		properties.put("foreign_keys", this.foreign_keys);
		properties.put("legacy_file_format", this.legacy_file_format);
		properties.put("journal_mode", this.journal_mode);
		
		return properties;
	}
}
