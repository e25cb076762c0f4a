/*
 * Creates, checks and closes the Maximo MXSession objects held in a keyed commons-pool, one key
 * per MXSessionKey of username, password and host. makeObject picks a connection path from the
 * configured connection method, sets JVM-wide naming properties for the LDAP paths, then connects
 * and records the session with the mobile registry. When the connection fails on RMI with the
 * registry enabled, it blocks that server, refreshes the registry and retries by calling itself.
 * validateObject keeps a session only while it is connected for the key's user, and destroyObject
 * removes it from the registry and disconnects the user.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.ldap.MaximoWebSphereLDAPHelper;
import com.fendaza.ezmaxmobile.common.ldap.MaximoWeblogicLDAPHelper;
import com.fendaza.ezmaxmobile.common.model.EZMaxMobileRegistry;
import com.fendaza.ezmaxmobile.common.util.EZMaxMobileRegistryUtil;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.login.LoginException;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

import psdi.security.SecurityServiceRemote;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * List of all key factory capabilities
 * create
 * destroy
 * validate
 */
public class MXSessionKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory {

	private static Log log = LogFactory.getLog(MXSessionKeyedPoolableObjectFactory.class);

	/**
	 * Throws IllegalArgumentException for a wrong key type rather than returning null, so the pool
	 * never holds a non-session object.
	 */
	public Object makeObject(Object key) throws Exception {
		if (!(key instanceof MXSessionKey)) {
			throw new IllegalArgumentException("The key must be an instance of MXSessionKey.");
		}

		MXSessionKey mxSessionKey = (MXSessionKey)key;


		//determine how to connect to Maximo
		String connectionMethod = MaximoHelper.getInstance().getConnectionMethod();

		EZMaxMobileRegistryUtil registryUtil = new EZMaxMobileRegistryUtil();
		EZMaxMobileRegistry registry = null;
		// Stays empty unless a valid registry supplies an RMI URL, and the length check below then
		// falls back to the host from the key.
		String urlName = "";

		MXSession mxSession = null;

		if (connectionMethod.equalsIgnoreCase("GENERAL")){
			mxSession = MXSession.getNewSession();

			mxSession.setUserName(mxSessionKey.getUsername());
			mxSession.setPassword(mxSessionKey.getPassword()); 

			// May return null, in which case the key's host is used and the blocking and retry on
			// failure are skipped.
			registry = registryUtil.connect(mxSessionKey.getUsername());

			//use the registry RMI URL if the registry is valid
			if (registry != null && registry.isRMIRegistryValid()){
				urlName = registry.getRMIURL();
			}


			if (urlName.length() > 0) {
				mxSession.setHost(urlName);
			} else {
				mxSession.setHost(mxSessionKey.getHost());
			}

			mxSession.setUserName(mxSessionKey.getUsername());
			mxSession.setPassword(mxSessionKey.getPassword());

		} 
		else if (connectionMethod.equalsIgnoreCase("WEBLOGICLDAP")){
			// These are process-wide system properties, so every later session built in this JVM
			// sees the last user's provider URL and credentials until they are overwritten.
			System.setProperty(Context.PROVIDER_URL, MaximoHelper.getInstance().getMaximoServer());
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			System.setProperty(Context.SECURITY_PRINCIPAL, mxSessionKey.getUsername());
			System.setProperty(Context.SECURITY_CREDENTIALS, mxSessionKey.getPassword());

			MaximoWeblogicLDAPHelper weblogicLDAPHelper= new MaximoWeblogicLDAPHelper();
			mxSession = weblogicLDAPHelper.getMXSession(mxSessionKey.getUsername(), mxSessionKey.getPassword(), "");
		} 
		else if (connectionMethod.equalsIgnoreCase("WEBSPHERELDAP")){
			// The registry is kept past the naming setup, because the code below needs it to
			// record the connected session and to block a failing server.
			registry = registryUtil.connect(mxSessionKey.getUsername());

			//use the registry naming settings if the registry is valid
			if (registry != null && registry.isLDAPRegistryValid()){
				System.setProperty(Context.PROVIDER_URL, registry.getNamingProviderURL());
				System.setProperty("maximo.jndi.rootContext", registry.getContextRoot());
				if (log.isDebugEnabled()) {
					log.debug("Registry Info : " + registry.getNamingProviderURL() + " " + registry.getContextRoot());
				}
			} else {
				System.setProperty(Context.PROVIDER_URL, MaximoHelper.getInstance().getNamingProviderURL());
				System.setProperty("maximo.jndi.rootContext", MaximoHelper.getInstance().getRootContext());
			}

			// Each setting falls back to a fixed default when MaximoHelper returns null for it.
			if (MaximoHelper.getInstance().getNamingFactoryInitial() != null){
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MaximoHelper.getInstance().getNamingFactoryInitial());
			} else {
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.websphere.naming.WsnInitialContextFactory");
			}

			if (MaximoHelper.getInstance().getAccessToken() != null){
				System.setProperty("maximo.jndi.ejb.accesstoken", MaximoHelper.getInstance().getAccessToken());
			} else {
				System.setProperty("maximo.jndi.ejb.accesstoken", "ejb/maximo/remote/accesstokenprovider");
			}

			if (MaximoHelper.getInstance().getCorbaConfigURL() != null) {
				// A relative path is resolved against the working directory; for example, user.dir
				// "C:\app" and "./corba.props" give "C:\app\corba.props".
				if (MaximoHelper.getInstance().getCorbaConfigURL().startsWith("./")) {
					System.setProperty("com.ibm.CORBA.ConfigURL", System.getProperty("user.dir") + "\\" + MaximoHelper.getInstance().getCorbaConfigURL().substring(2));
				} else {
					System.setProperty("com.ibm.CORBA.ConfigURL", MaximoHelper.getInstance().getCorbaConfigURL());
				}
			}

			if (MaximoHelper.getInstance().getSslConfigURL() != null){
				System.setProperty("com.ibm.SSL.ConfigURL", MaximoHelper.getInstance().getSslConfigURL());
			}

			MaximoWebSphereLDAPHelper websphereLDAPHelper= new MaximoWebSphereLDAPHelper();
			// A password equal to MaximoHelper.WEBAUTH, ignoring case, marks a web-authenticated
			// user, who is signed in by username alone.
			if (mxSessionKey.getPassword().equalsIgnoreCase(MaximoHelper.WEBAUTH)) {
				mxSession = websphereLDAPHelper.getMXWebSession(mxSessionKey.getUsername());
			} else {
				mxSession = websphereLDAPHelper.getMXSession(mxSessionKey.getUsername(), mxSessionKey.getPassword(), "");
			}
		}

		// ------------------------------------------------------------------------------------------------------------------
		//
		// Set various MXSession properties
		//
		// ------------------------------------------------------------------------------------------------------------------
		String clientStr = "EMM_" + mxSessionKey.getUsername();
		// Both values become "EMM_" plus the username, for example "EMM_user1".
		mxSession.setClientAddr(clientStr);
		mxSession.setClientHost(clientStr);
		if (MaximoHelper.getInstance().isMXSessionInteractive()) {
			mxSession.setInteractive(true);
		}

		//Make the connection
		try {
			mxSession.connect();
			// The session is only recorded in the registry map once connect has succeeded.
			if (mxSession.isConnected()) {
				registryUtil.addToRegistryMap(mxSession, registry);
			}
			return mxSession;
		} 
		catch (NullPointerException npe){
			npe.printStackTrace();
			// Wrapping in a plain Exception hides the original type from callers that sort
			// exceptions by class.
			throw new Exception(npe.getMessage(), npe);
		}
		catch (RemoteException e){
			//if a connect exception and valid registry, block
			if ((e instanceof ConnectException) && registry != null && MaximoHelper.getInstance().isRegistryEnabled()){
				//block the rmi url, get new one and try again
				registryUtil.block(registry.getServer(), mxSessionKey.getUsername());

				//get new rmi url or err, if no valid url, just fall out of this
				if (registryUtil.refresh()){
					// The retry builds a fresh session, so it goes through connection-method
					// selection and registry lookup again.
					return makeObject(mxSessionKey);
				} else {
					//Be Safe ... throw the exception
					throw new Exception(e);
				}
			}
			throw new Exception(e);
		} 
		catch(MXException e){
			// Access failures become a LoginException carrying the resolved Maximo message and are
			// never retried.
			if (e instanceof MXAccessException){
				String msg = MaximoExceptionUtil.getMessage(null, e);
                throw new LoginException(msg);
			}
			//Handle lookup failure and blacklist
			if ((e.getCause() instanceof NotBoundException) && MaximoHelper.getInstance().isRegistryEnabled() && registry != null) {
				//block the rmi url, get new one and try again
				registryUtil.block(registry.getServer(), mxSessionKey.getUsername());

				//get new rmi url or err, if no valid url, just fall out of this
				if (registryUtil.refresh()){
					return makeObject(mxSessionKey);
				} else {
					//Be Safe ... throw the exception
					throw new Exception(e);
				}
			}
			throw new Exception(e);
		}
	}

	/**
	 * Sessions need no reset between uses, so activation and passivation leave them untouched.
	 */
	public void activateObject(Object key, Object obj)
			throws Exception {
	}

	public void passivateObject(Object key, Object obj)
			throws Exception {
	}

	/**
	 * Called on every borrow and return, because the pool sets testOnBorrow and testOnReturn; a
	 * false result makes the pool drop the session.
	 */
	public boolean validateObject(Object key, Object obj) {
		if (!(key instanceof MXSessionKey) || !(obj instanceof MXSession)) {
			throw new IllegalArgumentException("The key must be an instance of MXSessionKey and the obj must be an instance of MXSession.");
		}

		MXSession mxSession = (MXSession)obj;
		MXSessionKey mxKey = (MXSessionKey)key;

		// Usernames are compared ignoring case, so key "USER1" matches a session for "user1".
		if (mxKey.getUsername().equalsIgnoreCase(mxSession.getUserName()) && mxSession.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Called when the pool evicts, clears or rejects a session.
	 */
	public void destroyObject(Object key, Object obj)
			throws Exception {
		log.debug("Destroy object " + key);
		if (!(key instanceof MXSessionKey) || !(obj instanceof MXSession)) {
			throw new IllegalArgumentException("The key must be an instance of MXSessionKey and the obj must be an instance of MXSession.");
		}

		boolean mobileRegistryEnabled = MaximoHelper.getInstance().isRegistryEnabled();

		MXSession mxSession = (MXSession)obj;
		// Registry bookkeeping is skipped when the registry feature is off, matching makeObject,
		// which only blocks servers when it is on.
		if (mobileRegistryEnabled) {
			EZMaxMobileRegistryUtil registryUtil = new EZMaxMobileRegistryUtil();
			registryUtil.remove(mxSession, mxSession.getUserName());
		}

		// Logs the user out on the server side through the SECURITY service; any lookup or
		// disconnect failure propagates to the pool.
		SecurityServiceRemote ss = (SecurityServiceRemote) mxSession.getMXServerRemote().lookup("SECURITY");
		ss.disconnectUser(mxSession.getUserInfo(), 3);
	}
}
