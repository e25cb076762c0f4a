/*
 * Authenticates users against Maximo and closes their sessions. Both login paths get a session
 * from the shared MaximoHelper, build a User from the session profile and the MAXUSER row, and
 * register the session in the registry. They then run the license check, which logs the user out
 * again if it fails. A ConnectException while the registry is enabled leads to a registry refresh
 * and, if that succeeds, a fresh login attempt.
 */
package com.fendaza.ezmaxmobile.login.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.util.EZMaxMobileRegistryUtil;
import com.fendaza.ezmaxmobile.common.util.LicenseControler;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.user.UserException;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.ConnectException;
import java.rmi.RemoteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityServiceRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup.
 */
@Scope("prototype")
@Component
public class LoginServiceImpl implements LoginService{

	public LoginServiceImpl() {
		
	}
	
	/**
	 * Does nothing unless the user has a connected session. Otherwise it removes the registry
	 * entry, disconnects the user through the SECURITY service and drops the helper's cached
	 * session for that user name.
	 */
	@Override
	public void logout(User loginUser) throws LoginException {
		MXSession mxSession = null;
		SecurityServiceRemote ss = null;
		try {
			if (loginUser != null && loginUser.getSession()!= null && loginUser.getSession().isConnected())
			{
				mxSession = loginUser.getSession();
				EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
				reg.remove(mxSession, loginUser.getUsername());
				ss = (SecurityServiceRemote)loginUser.getSession().getMXServerRemote().lookup("SECURITY");
				ss.disconnectUser(loginUser.getSession().getUserInfo(), 3);
				MaximoHelper.getInstance().clearMXSession(mxSession.getUserName());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage(), e);
		} catch (MXException e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage(), e);
		}
	}

	/**
	 * Any exception inside the try becomes a LoginException. checkLicense runs after the try, so a
	 * license failure propagates with its own message instead of being wrapped again.
	 */
	@Override
	public User login(String username, String password) throws LoginException{
		User user = null;
		MXSession mxSession = null;
		try {
			
			mxSession = MaximoHelper.getInstance().getMXSession(username, password);
			user = setUserProfile(username, password, mxSession);
			EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
			reg.add(mxSession, username);
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new LoginException("An error has occured.  Please check the system logs");
		} catch (RemoteException e) {
			// After a lost connection, a successful registry refresh clears and blocks the cached
			// session and retries the whole login. If the refresh fails, the original error is
			// reported.
			if (e instanceof ConnectException && MaximoHelper.getInstance().isRegistryEnabled()){
				EZMaxMobileRegistryUtil registryUtil = new EZMaxMobileRegistryUtil();
				if (registryUtil.refresh()){
					MaximoHelper.getInstance().clearMXSession(username);
					registryUtil.block(mxSession, username);
					return login(username, password);
				}
			} 
			e.printStackTrace();
			throw new LoginException(e.getMessage(), e);
		} catch (MXSystemException e) {
			throw new LoginException(MaximoExceptionUtil.getMessage(mxSession, e), e);
		} catch (MXException e) {
			throw new LoginException(MaximoExceptionUtil.getMessage(mxSession, e), e);
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			throw new LoginException(MaximoExceptionUtil.getMessage(mxSession, e), e);
		}
		
		checkLicense(user);
		
		return user;
	}
	
	/**
	 * Login without a user-entered password: MaximoHelper.WEBAUTH fills the password slot and is
	 * also stored on the returned User. A NullPointerException here keeps its own message.
	 */
	@Override
	public User login(String username) throws LoginException {
		User user = null;
		MXSession mxSession = null;
		
		try{
			String password = MaximoHelper.WEBAUTH;
			mxSession = MaximoHelper.getInstance().getMXSession(username, password);
			user = setUserProfile(username, password, mxSession);
			EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
			reg.add(mxSession, username);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new LoginException(npe.getMessage(), npe);
		} catch (RemoteException e) {
			if (e instanceof ConnectException && MaximoHelper.getInstance().isRegistryEnabled()){
				EZMaxMobileRegistryUtil registryUtil = new EZMaxMobileRegistryUtil();
				if (registryUtil.refresh()){
					MaximoHelper.getInstance().clearMXSession(username);
					registryUtil.block(mxSession, username);
					return login(username);
				}
			}
			throw new LoginException(e.getMessage(), e);
		} catch (MXSystemException e) {
			throw new LoginException(MaximoExceptionUtil.getMessage(mxSession, e), e);
		} catch (MXException e) {
			throw new LoginException(MaximoExceptionUtil.getMessage(mxSession, e), e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage(), e);
		}
		
		checkLicense(user);
			    
	    return user;
	}
	
	/**
	 * Logs out the session just opened and throws the checker's text as the message whenever that
	 * text is not SUCCESS, ignoring case.
	 */
	private void checkLicense(User user) throws LoginException{
		LicenseControler licenseControler = new LicenseControler(user);
		String checkLicenseInfo = licenseControler.licenseCheck();	
		if (!checkLicenseInfo.equalsIgnoreCase("SUCCESS")){
			logout(user);
			throw new LoginException(checkLicenseInfo, null);			
		}	
		// Add-ons and the push alias are set only for non-self-service accounts. The alias joins
		// the push client and the person ID with an underscore, e.g. client c1 and person 42 give
		// c1_42.
		if (!user.isSelfServiceAcct()){
			user.setAddons(licenseControler.getAddons());
			if (MaximoHelper.getInstance().isPushEnabled()){
				user.setAlias(new StringBuilder().append(MaximoHelper.getInstance().getPushClient()).append("_").append(user.getPersonId()).toString());
			}
		}
	}
		
	/**
	 * Copies identity, default site and org, and the application list from the session, then reads
	 * the user's MAXUSER row for person details.
	 */
	private User setUserProfile(String username, String password, MXSession mxSession) throws MXException, RemoteException, UserException {
		
		User user = new User(mxSession);
		user.setUsername(username);
		user.setPassword(password);
		user.setUserId(mxSession.getUserInfo().getUserName());
		user.setPersonId(mxSession.getUserInfo().getPersonId());
		user.setSiteId(mxSession.getProfile().getDefaultSite());
		user.setOrgId(mxSession.getProfile().getDefaultOrg());
		user.setSession(mxSession);	
		user.setApps(mxSession.getProfile().getApps());
		
		MboSetRemote mboSet = mxSession.getMboSet("MAXUSER");
		// Clearing earlier QBE and reloading before filtering limits the lookup to this login ID.
		mboSet.resetQbe();
		mboSet.reset();
		mboSet.setQbe("LOGINID", mxSession.getUserInfo().getLoginID());
		mboSet.setQbeExactMatch(true);
		MboRemote mbo = mboSet.getMbo(0);
		// With no matching row, language, locale, time zone, display name and labor stay unset.
		if (mbo != null){
			user.setLanguage(mbo.getString("PERSON.LANGUAGE"));
			user.setLocale(mbo.getString("PERSON.LOCALE"));
			user.setTimezone(mbo.getString("PERSON.TIMEZONE"));
			user.setDisplayName(mbo.getString("PERSON.DISPLAYNAME"));
			user.setLabor(mbo.getString("PERSON.LABOR.LABORCODE"));
		}
		// The last login time comes from the server's clock, not this JVM's.
		user.setLastLoginTime(mxSession.getMXServerRemote().getDate());
		user.buildUserInfo();
		return user;
	}
	
}
