/*
 * Loads the mobile server's settings once into a single shared instance and exposes them through
 * getters and setters. When the class initializes, the private constructor reads mobile.properties
 * and license.interpro from the classpath. Values are read through getPropertyValue, which
 * decrypts any value marked "[enc]". Built-in defaults fill missing keys, and some JVM system
 * properties override file values. The same instance also wraps MXSessionObjectPool for pooled
 * Maximo sessions, builds unpooled sessions aimed at the configured server, and applies
 * query-by-example filters in advancedSearchHelper. Setter changes are visible to every caller of
 * getInstance.
 */
package com.fendaza.ezmaxmobile;

import com.fendaza.ezmaxmobile.common.mxsession.MXSessionObjectPool;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.common.util.EncryptUtil;
import com.fendaza.ezmaxmobile.login.LoginException;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;

public class MaximoHelper {
	private static Log log = LogFactory.getLog(MaximoHelper.class);

	/**
	 * Created during class initialization, after log above, because the constructor's catch blocks
	 * write to log. Moving this line above the log field would leave log null while the
	 * constructor runs.
	 */
	private static MaximoHelper helper = new MaximoHelper();

	/**
	 * Instance field initializers run before the constructor body, so this exists before the first
	 * property is read and decrypted.
	 */
	private EncryptUtil encryptUtil = new EncryptUtil();

	/**
	 * Never filled from properties; entries come only from addServerMapEntry.
	 */
	private Map<Long, Map<String, String>> serverMap = new HashMap<Long, Map<String, String>>();
	
	private String connectionMethod;
	private String maximoServer;
	private String accessToken;
	private String namingFactoryInitial;
	private String namingProviderURL;
	private String rootContext;
	private String corbaConfigURL;
	private String sslConfigURL;
	private String emmMaxSessionTimeout;
	private String httpServer;
	private String doclinksFolder;
	private String doclinksInternalServer;
	private String doclinksDMZServer;
	private boolean videoEnabled;
	/**
	 * The initialized values from here down are defaults. The constructor overwrites them only
	 * when the matching key is present, because getBooleanProperty would turn a missing key into
	 * false.
	 */
	private boolean sqliteEnabled = true;
	private int sqliteDeleteInterval = 5;
	private String sqliteDirectory;
	private int sqliteThreadPoolLimit = 10;
	private boolean autoSyncEnabled;
	private int autoSyncInterval = 60;
	private boolean cellularEnabled = true;
	private boolean emmSSLEnabled;
	private boolean emmProxyEnabled;
	private String emmProxyServer;
	private String maximoDoclinksServer;
	private boolean esriEnabled;
	private String esriMapServer;
	private boolean workflowAutoInitDisabled;
	private boolean offlineModeEnabled;
	private String dbConnection;
	private String emmDbName;	
	private String emmDbUsername;
	private String emmDbPassword;
	/**
	 * Stays 0 unless the local database block in the constructor runs and the cleanup key is set.
	 */
	private int dbCleanUpDays = 0;
	/**
	 * No property is read for this flag or for clientDisplayName; they change only through their
	 * setters.
	 */
	private boolean calibrationEnabled;
	private boolean pushEnabled;
	private boolean pushHttpsEnabled;
	private boolean jsonSupportsNull;
	private String pushClient;
	private String pushToken;
	private String pushCloudServerName;
	private boolean pushProxyServerEnabled;
	private String pushProxyServer;
	private int pushProxyServerPort = 8080;
	private String emmDefaultDateTimeFormat;
	private String clientDisplayName;
	private String dbDriver;
	private String dbURL;
	private String dbUsername;
	private String dbPassword;
	private String dbType;
	private String dbSchema;
	private String dbDateFormat;
	private String dbTimeFormat;
	/**
	 * Kept at 50 when the drilldown key is missing, empty or not a valid integer.
	 */
	private int drillDownLimit = 50;
	private boolean mxSessionInteractive;
	private boolean registryenabled; 
	private String registryServer; 
	private boolean emmOfflineProcesses = true; 
	private String APIKey;
	private boolean offlineAttachmentsEnabled = true;	
	private boolean txPollingEnabled = true;
	private boolean offlineStartCenterEnabled = false;
	/**
	 * Built near the end of the constructor, so it stays null if loading fails before that point.
	 */
	private Pagination pagination;
	private String startCenterDirectory;
	private String startCenterBackUpFileName;
	private String defaultAttachmentOwners = "WORKORDER,ASSET,ITEM,SR,LOCATIONS,WOACTIVITY";
	/**
	 * This initializer must stay below defaultAttachmentOwners, which it reads. The constructor
	 * only adds configured tables to this set, so the defaults are always kept unless the whole
	 * set is replaced through the setter.
	 */
	private Set<String> offlineAttachmentsOwnerTables = new HashSet<String>(Arrays.asList(defaultAttachmentOwners.split(",")));
		
	/**
	 * Raw key/value pairs from mobile.properties; the typed fields are copies taken from it at
	 * construction time.
	 */
	private Properties props = new Properties();
	private Properties licenseProps = new Properties();
	private String emmSecurityGroup;

	public static String WEBAUTH = "WEB_AUTH";

	private MaximoHelper() {
		// getResourceAsStream returns null when the resource is missing; the load that follows
		// then fails and is logged as fatal.
		InputStream is = MaximoHelper.class
				.getResourceAsStream("/mobile.properties");
		InputStream licIs = MaximoHelper.class
				.getResourceAsStream("/license.interpro");
		try {
			// Must run first, because every getter call below reads from props.
			this.props.load(is);
			
			this.connectionMethod = this
					.getStringProperty("ezmaxmobile.connectionmethod");
			this.maximoServer = this.getStringProperty("maximo.server");
			//allow naming context server host substitution if required
			if (System.getProperty("emm.mxe.name")!=null && !(System.getProperty("emm.mxe.name").equalsIgnoreCase("")) ){
				// Keeps everything up to and including the first "/" and replaces the rest. For
				// example, "host/MX1" with emm.mxe.name "MX2" becomes "host/MX2". With no "/",
				// indexOf gives -1, the substring is empty, and the whole value becomes the system
				// property.
				maximoServer = maximoServer.substring(0, maximoServer.indexOf("/") + 1) + System.getProperty("emm.mxe.name");
			}
			// Kept as raw text; nothing here parses it as a number.
			this.emmMaxSessionTimeout = this.getStringProperty("ezmaxmobile.maxsession.timeout");
			// The naming, root context, CORBA and SSL settings are read only for the WEBSPHERELDAP
			// method (any case); for other methods they stay null.
			if (this.connectionMethod != null && this.connectionMethod.equalsIgnoreCase("WEBSPHERELDAP")) {
				this.accessToken = this.getStringProperty("maximo.jndi.ejb.accesstoken");
				this.namingFactoryInitial = this.getStringProperty("java.naming.factory.initial");
				this.namingProviderURL = this.getStringProperty("java.naming.provider.url");
				// A non-empty JVM system property wins over the file value, and the same pattern
				// applies to the root context below.
				if (System.getProperty("emm.java.naming.provider.url")!=null && !(System.getProperty("emm.java.naming.provider.url").equalsIgnoreCase(""))){
					namingProviderURL = System.getProperty("emm.java.naming.provider.url");
				}				
				this.rootContext = this.getStringProperty("maximo.jndi.rootContext");
				//allow root context server host substitution if required
				if (System.getProperty("emm.maximo.jndi.rootContext")!=null && !(System.getProperty("emm.maximo.jndi.rootContext").equalsIgnoreCase(""))){
					rootContext = System.getProperty("emm.maximo.jndi.rootContext");
				}	
				this.corbaConfigURL = this.getStringProperty("com.ibm.CORBA.ConfigURL");
				this.sslConfigURL = this.getStringProperty("com.ibm.SSL.ConfigURL");
			}			
			this.httpServer = this.getStringProperty("ezmaxmobile.httpserver");
			this.doclinksFolder = this
					.getStringProperty("maximo.doclinks.folder");
			this.doclinksInternalServer = this.getStringProperty("ezmaxmobile.doclinks.internal");
			this.doclinksDMZServer = this.getStringProperty("ezmaxmobile.doclinks.dmz");
			this.emmSSLEnabled = this.getBooleanProperty("ezmaxmobile.ssl.enabled");
			this.videoEnabled = this
					.getBooleanProperty("ezmaxmobile.attachments.video.enabled");

			//auto synch disabled by default, can be enabled in mobile.properties
			this.autoSyncEnabled = this.getBooleanProperty("ezmaxmobile.offline.autosync.enabled");
			//auto synch interval only used when auto synch is enabled, interval default is 60
			if (this.getStringProperty("ezmaxmobile.offline.autosync.interval")!=null) {
				// A non-numeric value throws NumberFormatException. The outer catch absorbs it,
				// and every setting after this point keeps its default.
				this.autoSyncInterval = this.getIntegerProperty("ezmaxmobile.offline.autosync.interval");
			}
			//cellular download can be disabled in mobile.properties
			if (this.getStringProperty("ezmaxmobile.offline.cellular.enabled")!=null) {
				this.cellularEnabled = this
						.getBooleanProperty("ezmaxmobile.offline.cellular.enabled");
			}			
			//sqlite can be set false in mobile.properties
			if (this.getStringProperty("ezmaxmobile.offline.sqlite.enabled")!=null) {
				this.sqliteEnabled = this.getBooleanProperty("ezmaxmobile.offline.sqlite.enabled");
			}
			if (this.getStringProperty("ezmaxmobile.offline.attachments.enabled")!=null) {
				this.offlineAttachmentsEnabled = this.getBooleanProperty("ezmaxmobile.offline.attachments.enabled");
			}
			//sqlite clean up interval
			if (this.getStringProperty("ezmaxmobile.offline.sqlite.interval")!=null) {
				this.sqliteDeleteInterval = this.getIntegerProperty("ezmaxmobile.offline.sqlite.interval");
			}		
			//sqlite thread pool limit
			if (this.getStringProperty("ezmaxmobile.offline.sqlite.threadpool")!=null) {
				this.sqliteThreadPoolLimit = this.getIntegerProperty("ezmaxmobile.offline.sqlite.threadpool");
			}
			//mxsession transaction polling can be turned off;
			if (this.getStringProperty("ezmaxmobile.offline.txpolling.enabled")!=null) {
				this.txPollingEnabled = this.getBooleanProperty("ezmaxmobile.offline.txpolling.enabled");
			}
			// Unlike the guarded flags above, these booleans are read directly, so a missing key
			// means false.
			this.emmProxyEnabled = this
					.getBooleanProperty("ezmaxmobile.proxy.enabled");
			this.emmProxyServer = this
					.getStringProperty("ezmaxmobile.proxy.server");
			this.maximoDoclinksServer = this.getStringProperty("maximo.doclinks.server");
			this.esriEnabled = this.getBooleanProperty("ezmaxmobile.esri.enabled");
			this.esriMapServer = this.getStringProperty("ezmaxmobile.esri.mapserver");
			this.workflowAutoInitDisabled = this
					.getBooleanProperty("ezmaxmobile.workflow.autoinit.disabled");	
			this.offlineModeEnabled = this
					.getBooleanProperty("ezmaxmobile.offline.enabled");
			this.emmDefaultDateTimeFormat = this.getStringProperty("ezmaxmobile.offline.defaultdatetime.format");
			this.pushEnabled = this
					.getBooleanProperty("ezmaxmobile.push.enabled");	
			this.pushHttpsEnabled = this
					.getBooleanProperty("ezmaxmobile.push.httpsenabled");	
			this.pushClient = this.getStringProperty("ezmaxmobile.push.client");
			this.pushToken = this.getStringProperty("ezmaxmobile.push.token");
			this.pushCloudServerName = this
					.getStringProperty("ezmaxmobile.push.cloudservername");	
			this.pushProxyServerEnabled = this
					.getBooleanProperty("ezmaxmobile.push.proxyserver.enabled");	
			this.pushProxyServer = this
					.getStringProperty("ezmaxmobile.push.proxyserver");
			if (this.getStringProperty("ezmaxmobile.push.proxyserver.port")!=null) {
				this.pushProxyServerPort = this
						.getIntegerProperty("ezmaxmobile.push.proxyserver.port");
			}
			this.APIKey = this.getStringProperty("ezmaxmobile.apikey");
			
			// Any failure here aborts the rest of the constructor. The local database fields,
			// pagination, registry, start center and security group below then keep their initial
			// values.
			this.licenseProps.load(licIs);
			
			//sqlite db related properties
			if (this.getBooleanProperty("ezmaxmobile.workmap.enabled") ||
					this.getBooleanProperty("ezmaxmobile.offline.enabled")) {
				this.dbConnection = this.getStringProperty("ezmaxmobile.db.path");
				//sqlite db clean up days
				if (this.getStringProperty("ezmaxmobile.db.cleanupdays")!=null) {
					this.dbCleanUpDays = this.getIntegerProperty("ezmaxmobile.db.cleanupdays");
				}
				this.emmDbName = this.getStringProperty("ezmaxmobile.db.name");
				this.emmDbUsername = this.getStringProperty("ezmaxmobile.db.username");
				this.emmDbPassword = this.getStringProperty("ezmaxmobile.db.password");
				// The date and time formats are read only inside this block, so they stay null
				// when both flags are false.
				this.dbDateFormat = this.getStringProperty("maximo.db.date.format");
				this.dbTimeFormat = this.getStringProperty("maximo.db.time.format");
			}
			
			//maximo db related properties
			this.dbDriver = this.getStringProperty("maximo.db.driver");
			this.dbURL = this.getStringProperty("maximo.db.url");
			this.dbUsername = this.getStringProperty("maximo.db.username");
			this.dbPassword = this.getStringProperty("maximo.db.password");
			this.dbType = this.getStringProperty("maximo.db.type");
			this.dbSchema = this.getStringProperty("maximo.db.schema");
						
			// drilldown limit
			String ddl = this.getStringProperty("ezmaxmobile.drilldownlimit");
			// A bad value is logged and skipped locally, so unlike the other integer reads it does
			// not abort the rest of loading.
			if (ddl != null && !ddl.equalsIgnoreCase("")) {
				try {
					this.drillDownLimit = Integer.valueOf(ddl);
				} catch (NumberFormatException e) {
					log.error("Incorrect drilldown limit format, set it to default value.");
				}
			}
			
			String mxSessionInteractive = this.getStringProperty("maximo.mxsession.interactive");
			if (mxSessionInteractive != null && !mxSessionInteractive.equalsIgnoreCase("")) {
				// Only the text "true", in any case, enables interactive mode; any other non-empty
				// value disables it.
				this.mxSessionInteractive = this.getBooleanProperty("maximo.mxsession.interactive");
			} else { // if parameter not present, set it to false
				this.mxSessionInteractive = false;
			}
			
			String jsonSupportNull = this.getStringProperty("ezmaxmobile.json.supportnull");
			if (jsonSupportNull != null && !jsonSupportNull.equalsIgnoreCase("")) {
				this.jsonSupportsNull = this.getBooleanProperty("ezmaxmobile.json.supportnull");
			} else { // if parameter not present, set it to true
				// The default here is true, the opposite of the interactive flag above.
				this.jsonSupportsNull = true;
			}
			
			// Directory for sqlite database
			String sqliteDirectory = this.getStringProperty("ezmaxmobile.offline.sqlite.directory");
			// An empty value counts as missing and falls back to the "ezmaxmobile" directory name.
			if (sqliteDirectory != null && !sqliteDirectory.equalsIgnoreCase("")) {
				this.sqliteDirectory = this.getStringProperty("ezmaxmobile.offline.sqlite.directory");
			} else { // if parameter not present, set it to default
				this.sqliteDirectory = "ezmaxmobile";
			}
						
			//offline pagesize
			int offlinePageSize = 0;
			// The page size comes only from a JVM system property, not from mobile.properties; a
			// non-numeric value throws and ends loading.
			if (System.getProperty("ezmaxmobile.offline.pagesize")!=null && !(System.getProperty("ezmaxmobile.offline.pagesize").equalsIgnoreCase(""))){
				offlinePageSize = Integer.valueOf(System.getProperty("ezmaxmobile.offline.pagesize"));
			}
			// Zero, negative or absent values fall back on the storage mode. With SQLite enabled
			// (the default true) the size is 50000; otherwise it is 5000. This depends on
			// sqliteEnabled having been read earlier.
			if (offlinePageSize <= 0){
				if (this.isSqliteEnabled()){
					offlinePageSize = 50000;
				} else{
					offlinePageSize = 5000;
				}
			}
			// Builds a Pagination with the page size as its third argument.
			setPagination(offlinePageSize);	
			
			registryenabled = this.getBooleanProperty("ezmaxmobile.registry.enabled");
			registryServer = this.getStringProperty("ezmaxmobile.registry.server");
			// A missing or empty server setting falls back to a built-in local address.
			if (registryServer == null || registryServer.equalsIgnoreCase("")){
				registryServer = "http://localhost/emmreg";
			}
			if (System.getProperty("emm.OfflineProcesses")!=null && !(System.getProperty("emm.OfflineProcesses").equalsIgnoreCase(""))){
				// Boolean.valueOf gives true only for "true", ignoring case, so a value such as
				// "yes" turns offline processes off.
				emmOfflineProcesses = Boolean.valueOf(System.getProperty("emm.OfflineProcesses"));
			}	
			// Directory to store Start Centers
			String startCenterDirectory = this.getStringProperty("ezmaxmobile.offline.startcenter.directory");
			// Uses the setters, so this directory and the backup file name get the same
			// defaults-on-empty handling.
			if (startCenterDirectory != null && !startCenterDirectory.equalsIgnoreCase("")) {
				setStartCenterDirectory(startCenterDirectory);
			} else { // if parameter not present, set it to default
				setStartCenterDirectory("startcenter");
			}
			String startCenterBackUpFileName = this.getStringProperty("ezmaxmobile.offline.startcenter.backupfilename");
			if (startCenterBackUpFileName != null && !startCenterBackUpFileName.equalsIgnoreCase("")) {
				setStartCenterBackUpFileName(startCenterBackUpFileName);
			} else { // if parameter not present, set it to default
				setStartCenterBackUpFileName("savedquerymap"); 
			}
			String offlineStartCenterEnabled = this.getStringProperty("ezmaxmobile.offline.startcenter.enabled");
			// Without a non-empty key the field keeps its initial false.
			if (offlineStartCenterEnabled != null && !offlineStartCenterEnabled.equalsIgnoreCase("")) {
				setOfflineStartCenterEnabled(this.getBooleanProperty("ezmaxmobile.offline.startcenter.enabled"));
			} 
			String offlineAttachmentOwnerString = this.getStringProperty("ezmaxmobile.offline.attachments.ownertables");
			if (offlineAttachmentOwnerString != null && !offlineAttachmentOwnerString.equalsIgnoreCase("")) {
				// Splits on bare commas without trimming: "PM, JOBPLAN" adds "PM" and " JOBPLAN"
				// with a leading space. Names already in the default set collapse, since it is a
				// set.
				Set<String> additionalOwnerSet = new HashSet<String>(Arrays.asList(offlineAttachmentOwnerString.split(",")));
				offlineAttachmentsOwnerTables.addAll(additionalOwnerSet);
			}  
			String securityGroup =  this.getStringProperty("ezmaxmobile.security.groupname");
	        // A missing or empty group name falls back to "EZMAXMOBILE".
	        if (securityGroup != null && !securityGroup.isEmpty()){
	        	emmSecurityGroup = securityGroup;
	        }else{
	        	emmSecurityGroup = "EZMAXMOBILE";
	        }
			
			
		} catch (IOException e) {
			// Both handlers only log; the instance is still created, with whatever fields were set
			// before the failure.
			log.fatal(e.getMessage(), e);
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		} finally {
			try {
				// Only the mobile.properties stream is closed here.
				is.close();
			} catch (IOException e) {

			}
		}
	}
	
	/**
	 * Shared by the typed getters: it looks up the raw value, checks for the "[enc]" marker after
	 * trimming, and decrypts the text that follows the marker.
	 */
	private Object getPropertyValue(String key){
		Object val = props.getProperty(key);
		if (val!=null){
			String sVal = String.valueOf(val);
			sVal = sVal.trim();
			if (sVal.startsWith("[enc]")){
				//encrypted value
				val = encryptUtil.decrypt(sVal.substring(5));
			}
			// Plain values are returned as stored, not trimmed, because only the local copy was
			// trimmed.
			return val;
		} else{
			return null;
		}
	}
	
	public String getStringProperty(String key){
		// The cast relies on the value being a String, which holds for Properties values and for
		// whatever decrypt returns.
		return (String)getPropertyValue(key);
	}	
	
	public int getIntegerProperty(String key){
		// A missing key passes null to Integer.valueOf, which throws NumberFormatException. That
		// is why the constructor checks for the key before calling this.
		return Integer.valueOf(getStringProperty(key)).intValue();
	}
	
	public Boolean getBooleanProperty(String key){
		// Never null. A missing key or any text other than "true", in any case, yields false.
		return Boolean.valueOf(getStringProperty(key)).booleanValue();
	}	
	
	public boolean isCalibrationEnabled() {
		// Only a setter call can make this true; no property sets it.
		return calibrationEnabled;
	}

	public void setCalibrationEnabled(boolean calibrationEnabled) {
		this.calibrationEnabled = calibrationEnabled;
	}

	public static MaximoHelper getInstance() {
		// Every caller gets the single instance built during class initialization.
		return helper;
	}

	public String getConnectionMethod() {
		return connectionMethod;
	}

	public void setConnectionMethod(String connectionMethod) {
		this.connectionMethod = connectionMethod;
	}

	public String getMaximoServer() {
		// Already includes any emm.mxe.name substitution applied in the constructor; there is no
		// setter.
		return maximoServer;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getNamingFactoryInitial() {
		return namingFactoryInitial;
	}

	public void setNamingFactoryInitial(String namingFactoryInitial) {
		this.namingFactoryInitial = namingFactoryInitial;
	}

	public String getNamingProviderURL() {
		// Null unless the connection method is WEBSPHERELDAP; it may hold the system property
		// override.
		return namingProviderURL;
	}

	public void setNamingProviderURL(String namingProviderURL) {
		this.namingProviderURL = namingProviderURL;
	}

	public String getRootContext() {
		return rootContext;
	}

	public void setRootContext(String rootContext) {
		this.rootContext = rootContext;
	}

	public String getCorbaConfigURL() {
		return corbaConfigURL;
	}

	public void setCorbaConfigURL(String corbaConfigURL) {
		this.corbaConfigURL = corbaConfigURL;
	}

	public String getSslConfigURL() {
		return sslConfigURL;
	}

	public void setSslConfigURL(String sslConfigURL) {
		this.sslConfigURL = sslConfigURL;
	}

	public String getEmmDefaultDateTimeFormat() {
		return emmDefaultDateTimeFormat;
	}

	public void setEmmDefaultDateTimeFormat(String emmDefaultDateTimeFormat) {
		this.emmDefaultDateTimeFormat = emmDefaultDateTimeFormat;
	}

	public boolean isEsriEnabled() {
		return esriEnabled;
	}

	public void setEsriEnabled(boolean esriEnabled) {
		this.esriEnabled = esriEnabled;
	}

	public String getEsriMapServer() {
		return esriMapServer;
	}

	public void setEsriMapServer(String esriMapServer) {
		this.esriMapServer = esriMapServer;
	}

	public boolean isWorkflowAutoInitDisabled() {
		return workflowAutoInitDisabled;
	}

	public void setWorkflowAutoInitDisabled(boolean workflowAutoInitDisabled) {
		this.workflowAutoInitDisabled = workflowAutoInitDisabled;
	}

	public boolean isOfflineModeEnabled() {
		return offlineModeEnabled;
	}

	public void setOfflineModeEnabled(boolean offlineModeEnabled) {
		this.offlineModeEnabled = offlineModeEnabled;
	}

	public String getHttpServer() {
		return httpServer;
	}

	public void setHttpServer(String httpServer) {
		this.httpServer = httpServer;
	}

	public String getProperty(String key) {
		// Reads props directly, so an "[enc]" value comes back still encrypted and untrimmed; use
		// getStringProperty for decrypted values.
		return this.props.getProperty(key);
	}

	public String getLicenseProperty(String key) {
		// License keys are plain lookups with no decryption.
		return this.licenseProps.getProperty(key);
	}
	
	/**
	 * Applies one search value to mboSet as a QBE filter and returns whether the search should be
	 * exact. The caller passes the current exactSearch flag and keeps the result, so one
	 * "="-prefixed value makes the whole search exact.
	 */
	public boolean advancedSearchHelper(MboSetRemote mboSet, String attribute,
			String value, boolean exactSearch) throws RemoteException,
			MXException {
		if (value == null) {
			// A null value sets no filter and passes the flag through unchanged.
			return exactSearch;
		}

		if (value.startsWith("=")) {
			// For example, "=PUMP1" sets the QBE to "PUMP1" and returns true; "PUMP1" sets it as
			// given and returns the incoming flag.
			exactSearch = true;
			mboSet.setQbe(attribute, value.substring(1));
		} else {
			mboSet.setQbe(attribute, value);
		}

		return exactSearch;
	}
	
	public MXSession getMXSession(String username, String password) throws MXException, RemoteException, LoginException {		
		// Delegates to the shared pool and always targets the configured Maximo server.
		return MXSessionObjectPool.getInstance().getMXSession(username, password, getInstance().getMaximoServer());
	}
	
	public void freeMXSession(MXSession mxSession) {
		try {
			// Remote and Maximo failures are only logged, so callers cannot tell whether the
			// session went back to the pool.
			MXSessionObjectPool.getInstance().freeMXSession(mxSession);
		} catch (RemoteException e) {		
			log.error(e);
		} catch (MXException e) {		
			log.error(e);
		}
	}

	public void clearMXSession(String username) {
		try {
			// Errors are logged rather than thrown, like freeMXSession.
			MXSessionObjectPool.getInstance().clearMXSession(username);
		} catch (RemoteException e) {		
			log.error(e);
		} catch (MXException e) {		
			log.error(e);
		}
	}
	
	public MXSession getSingleMXSession(String username, String password) {
		// Bypasses the pool. The session gets the host and credentials but is not connected here,
		// so connecting and disconnecting are the caller's job.
		MXSession mxSession = MXSession.getSession();
		mxSession.setHost(getInstance().getMaximoServer());
		mxSession.setUserName(username);
		mxSession.setPassword(password);
		return mxSession;
	}
	
	public void disconnectMXSession(MXSession mxSession) throws RemoteException, MXException {
		// A null session is ignored, so callers can pass one that was never created.
		if (mxSession != null) {
			mxSession.disconnect();
		}		
	}
	
	public void forceDisconnectMXSession(MXSession mxSession) {
		try {
			// Same as disconnectMXSession but logs failures instead of throwing them.
			disconnectMXSession(mxSession);
		} catch (RemoteException e) {		
			log.error(e);
		} catch (MXException e) {		
			log.error(e);
		}
	}


	public void setDoclinksFolder(String doclinksFolder){
		// Like the other setters, this changes the value for every user of the shared instance.
		this.doclinksFolder = doclinksFolder;
	}

	public String getDoclinksFolder() {
		return doclinksFolder;
	}

	public boolean isEmmSSLEnabled() {
		return emmSSLEnabled;
	}

	public void setEmmSSLEnabled(boolean emmSSLEnabled) {
		this.emmSSLEnabled = emmSSLEnabled;
	}

	public boolean isEmmProxyEnabled() {
		return emmProxyEnabled;
	}

	public void setEmmProxyEnabled(boolean emmProxyEnabled) {
		this.emmProxyEnabled = emmProxyEnabled;
	}

	public String getEmmProxyServer() {
		return emmProxyServer;
	}

	public void setEmmProxyServer(String emmProxyServer) {
		this.emmProxyServer = emmProxyServer;
	}

	public String getMaximoDoclinksServer() {
		return maximoDoclinksServer;
	}

	public void setMaximoDoclinksServer(String maximoDoclinksServer) {
		this.maximoDoclinksServer = maximoDoclinksServer;
	}

	public String getEmmMaxSessionTimeout() {
		// Returned as the raw configured text; callers must parse it.
		return emmMaxSessionTimeout;
	}

	public void setEmmMaxSessionTimeout(String emmMaxSessionTimeout) {
		this.emmMaxSessionTimeout = emmMaxSessionTimeout;
	}

	public String getClientDisplayName() {
		return clientDisplayName;
	}

	public void setClientDisplayName(String clientDisplayName) {
		this.clientDisplayName = clientDisplayName;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public String getDbURL() {
		return dbURL;
	}

	public void setDbURL(String dbURL) {
		this.dbURL = dbURL;
	}

	public String getDbPassword() {
		// Decrypted at load time when the file value carries the "[enc]" marker.
		return dbPassword;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbSchema() {
		return dbSchema;
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}

	public String getDbDateFormat() {
		return dbDateFormat;
	}

	public void setDbDateFormat(String dbDateFormat) {
		this.dbDateFormat = dbDateFormat;
	}

	public String getDbTimeFormat() {
		return dbTimeFormat;
	}

	public void setDbTimeFormat(String dbTimeFormat) {
		this.dbTimeFormat = dbTimeFormat;
	}

	public void setDrillDownLimit(int drillDownLimit) {
		this.drillDownLimit = drillDownLimit;
	}

	public int getDrillDownLimit() {
		// The default is 50 when the configuration gives no usable value.
		return drillDownLimit;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public boolean isPushHttpsEnabled() {
		return pushHttpsEnabled;
	}

	public void setPushHttpsEnabled(boolean pushHttpsEnabled) {
		this.pushHttpsEnabled = pushHttpsEnabled;
	}

	public String getPushClient() {
		return pushClient;
	}

	public void setPushClient(String pushClient) {
		this.pushClient = pushClient;
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public String getPushCloudServerName() {
		return pushCloudServerName;
	}

	public void setPushCloudServerName(String pushCloudServerName) {
		this.pushCloudServerName = pushCloudServerName;
	}

	public String getAPIKey() {
		// Comes from ezmaxmobile.apikey, decrypted if marked.
		return APIKey;
	}

	public void setAPIKey(String aPIKey) {
		APIKey = aPIKey;
	}

	public String getDbConnection() {
		// Null unless workmap or offline mode was enabled when the configuration loaded.
		return dbConnection;
	}

	public void setDbConnection(String dbConnection) {
		this.dbConnection = dbConnection;
	}

	public String getEmmDbName() {
		return emmDbName;
	}

	public void setEmmDbName(String emmDbName) {
		this.emmDbName = emmDbName;
	}

	public String getEmmDbUsername() {
		return emmDbUsername;
	}

	public void setEmmDbUsername(String emmDbUsername) {
		this.emmDbUsername = emmDbUsername;
	}

	public String getEmmDbPassword() {
		return emmDbPassword;
	}

	public void setEmmDbPassword(String emmDbPassword) {
		this.emmDbPassword = emmDbPassword;
	}

	public int getDbCleanUpDays() {
		// Zero when the key is absent or the local database block did not run.
		return dbCleanUpDays;
	}

	public void setDbCleanUpDays(int dbCleanUpDays) {
		this.dbCleanUpDays = dbCleanUpDays;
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

	public int getAutoSyncInterval() {
		return autoSyncInterval;
	}

	public void setAutoSyncInterval(int autoSyncInterval) {
		this.autoSyncInterval = autoSyncInterval;
	}

	public boolean isSqliteEnabled() {
		// Changing this after construction does not recompute the page size already chosen from
		// it.
		return sqliteEnabled;
	}

	public void setSqliteEnabled(boolean sqliteEnabled) {
		this.sqliteEnabled = sqliteEnabled;
	}

	public boolean isOfflineAttachmentsEnabled() {
		return offlineAttachmentsEnabled;
	}

	public void setOfflineAttachmentsEnabled(boolean offlineAttachmentsEnabled) {
		this.offlineAttachmentsEnabled = offlineAttachmentsEnabled;
	}

	public int getSqliteDeleteInterval() {
		// Defaults to 5 when no interval key is configured.
		return sqliteDeleteInterval;
	}

	public void setSqliteDeleteInterval(int sqliteDeleteInterval) {
		this.sqliteDeleteInterval = sqliteDeleteInterval;
	}

	public int getSqliteThreadPoolLimit() {
		// Defaults to 10 when no thread pool key is configured.
		return sqliteThreadPoolLimit;
	}

	public void setSqliteThreadPoolLimit(int sqliteThreadPoolLimit) {
		this.sqliteThreadPoolLimit = sqliteThreadPoolLimit;
	}

	public String getSqliteDirectory() {
		return sqliteDirectory;
	}

	public void setSqliteDirectory(String sqliteDirectory) {
		this.sqliteDirectory = sqliteDirectory;
	}

	public boolean isPushProxyServerEnabled() {
		return pushProxyServerEnabled;
	}

	public void setPushProxyServerEnabled(boolean pushProxyServerEnabled) {
		this.pushProxyServerEnabled = pushProxyServerEnabled;
	}

	public String getPushProxyServer() {
		return pushProxyServer;
	}

	public void setPushProxyServer(String pushProxyServer) {
		this.pushProxyServer = pushProxyServer;
	}

	public int getPushProxyServerPort() {
		// Defaults to 8080; a set but non-numeric port ends configuration loading at that point.
		return pushProxyServerPort;
	}

	public void setPushProxyServerPort(int pushProxyServerPort) {
		this.pushProxyServerPort = pushProxyServerPort;
	}

	public String getDoclinksInternalServer() {
		return doclinksInternalServer;
	}

	public void setDoclinksInternalServer(String doclinksInternalServer) {
		this.doclinksInternalServer = doclinksInternalServer;
	}

	public String getDoclinksDMZServer() {
		return doclinksDMZServer;
	}

	public void setDoclinksDMZServer(String doclinksDMZServer) {
		this.doclinksDMZServer = doclinksDMZServer;
	}

	public boolean isJsonSupportsNull() {
		// Defaults to true when the key is missing or empty.
		return jsonSupportsNull;
	}

	public void setJsonSupportsNull(boolean jsonSupportsNull) {
		this.jsonSupportsNull = jsonSupportsNull;
	}

	public boolean isCellularEnabled() {
		return cellularEnabled;
	}

	public void setCellularEnabled(boolean cellularEnabled) {
		this.cellularEnabled = cellularEnabled;
	}

	public boolean isMXSessionInteractive() {
		// Defaults to false when the key is missing or empty.
		return mxSessionInteractive;
	}

	public void setMXSessionInteractive(boolean mxSessionInteractive) {
		this.mxSessionInteractive = mxSessionInteractive;
	}

	public boolean isRegistryEnabled()  {
		return registryenabled;
	}

	public void setRegistryEnabled(boolean registryenabled) {
		this.registryenabled = registryenabled;
	}
	
	public String getRegistryServer() {
		// Never null after a full load, because of the built-in fallback.
		return registryServer;
	}

	public void setRegistryServer(String registryServer) {
		this.registryServer = registryServer;
	}

	public boolean canPerformOfflineProcesses() {
		// Defaults to true and can be changed only by the emm.OfflineProcesses system property or
		// by enableOfflineProcesses.
		return emmOfflineProcesses;
	}

	public void enableOfflineProcesses(boolean emmOfflineProcesses) {
		this.emmOfflineProcesses = emmOfflineProcesses;
	}

	public void addServerMapEntry(Long key, Map<String, String> value){
		// HashMap put: an existing key's value is replaced.
		serverMap.put(key,value);
	}
	
	public Map<Long, Map<String, String>> getServerMap(){
		// Returns the live map, so callers' changes affect every user of the shared instance.
		return serverMap;
	}

	public boolean isTxPollingEnabled() {
		return txPollingEnabled;
	}

	public void setTxPollingEnabled(boolean txPollingEnabled) {
		this.txPollingEnabled = txPollingEnabled;
	}

	public boolean isOfflineStartCenterEnabled() {
		return offlineStartCenterEnabled;
	}

	public void setOfflineStartCenterEnabled(boolean offlineStartCenterEnabled) {
		this.offlineStartCenterEnabled = offlineStartCenterEnabled;
	}

	public String getStartCenterDirectory() {
		return startCenterDirectory;
	}

	public void setStartCenterDirectory(String startCenterDirectory) {
		this.startCenterDirectory = startCenterDirectory;
	}
	
	public String getStartCenterBackUpFileName() {
		return startCenterBackUpFileName;
	}

	public void setStartCenterBackUpFileName(String startCenterBackUpFileName) {
		this.startCenterBackUpFileName = startCenterBackUpFileName;
	}

	public Pagination getPagination() {
		// Null if configuration loading stopped before the page size step.
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}
	
	public void setPagination(int pagesize) {
		// Replaces the current object with a new Pagination whose third argument is the given page
		// size, as the constructor does.
		this.pagination = new Pagination(1, 0, pagesize);
	}

	public Set<String> getOfflineAttachmentsOwnerTables() {
		// Returns the live set, so additions by callers change the list used by
		// getOfflineAttachmentsOwnerStringList.
		return offlineAttachmentsOwnerTables;
	}
	
	public String getOfflineAttachmentsOwnerStringList() {
		// Joins the owner table names, each in single quotes and separated by commas; for example
		// {"ASSET","SR"} gives "'ASSET','SR'". Order follows HashSet iteration, not configuration
		// order, and an empty set gives "".
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iterator = offlineAttachmentsOwnerTables.iterator();
		while(iterator.hasNext()) {
			String entry = iterator.next();
			buffer.append("'" + entry + "'");
			if (iterator.hasNext())
				buffer.append(","); 
		}
		return buffer.toString();
	}

	public void setOfflineAttachmentsOwnerTables(
			Set<String> offlineAttachmentsOwnerTables) {
		// Replaces the whole set, dropping the default owner tables unless the new set contains
		// them.
		this.offlineAttachmentsOwnerTables = offlineAttachmentsOwnerTables;
	}

	public String getEmmSecurityGroup() {
		// "EZMAXMOBILE" unless a group name was configured or a setter changed it.
		return emmSecurityGroup;
	}

	public void setEmmSecurityGroup(String emmSecurityGroup) {
		this.emmSecurityGroup = emmSecurityGroup;
	}

}
