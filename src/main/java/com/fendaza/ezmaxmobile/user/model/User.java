/*
 * Holds a user's identity, profile, push-notification data and live Maximo session, and renders
 * them as a JSON string in userInfo. buildUserInfo drives this in order. applyUserInfo fills ids,
 * default site and org, apps, person details and a login timestamp from the session. applyTags
 * then builds a push alias and tags from person groups, sites and orgs. Finally the object is
 * serialized with the session, password and userInfo itself left out. Session access goes through
 * getSession, which reconnects using the stored username and password, so those must be set for
 * reconnection to work.
 */
package com.fendaza.ezmaxmobile.user.model;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.model.BaseMaximoObject;
import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.user.UserException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertyFilter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;

public class User extends BaseMaximoObject {

	private static final long serialVersionUID = 18961493171701111L;

	private String userId;
	private String username;
	private String displayName;
	private String password;
	private String personId;
	private String craft;
	private String labor;
	private String orgId;
	private String siteId;
	private String alias;
	private List<String> tags = new ArrayList<String>();
	private Set<String> apps = new HashSet<String>();
	private Set<String> addons = new HashSet<String>();
	private boolean maxAdmin;
	private Date lastLoginTime;
	private String sitesString;
	private String language;
	private String locale;
	private String timezone;
	/**
	 * Every User, including one built with the no-args constructor, creates its own settings
	 * snapshot from the MaximoHelper singleton at construction time.
	 */
	private NativeAppSettings nativeAppSettings = new NativeAppSettings();
	
	private MXSession session;
	private boolean selfServiceAcct;
	private String userInfo;

	/**
	 * No args ctor.
	 */
	public User() {
	}
	
	/**
	 * Only stores the session; no profile data is loaded until buildUserInfo runs.
	 */
	public User(MXSession session) throws UserException, RemoteException, MXException {
		setSession(session);
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Ids are kept upper-case, so "jsmith" is stored as "JSMITH", and null stays null.
	 */
	public void setUserId(String userId) {
		if (userId != null) {
			this.userId = userId.toUpperCase();
		} else {
			this.userId = null;
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getCraft() {
		return craft;
	}

	public void setCraft(String craft) {
		this.craft = craft;
	}

	public String getLabor() {
		return labor;
	}

	public void setLabor(String labor) {
		this.labor = labor;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public Set<String> getApps() {
		return apps;
	}

	public void setApps(Set<String> apps) {
		this.apps = apps;
	}

	public boolean isMaxAdmin() {
		return maxAdmin;
	}

	public void setMaxAdmin(boolean isMaxAdmin) {
		this.maxAdmin = isMaxAdmin;
	}

	/**
	 * Joins username and password with "|" and encrypts the result with the DesEncrypter
	 * singleton; for "bob" and "pw" the encrypted text is "bob|pw". A null field enters the text
	 * as "null" through string concatenation.
	 */
	public String getToken() {
		String val = username + "|" + password;
		DesEncrypter enc = DesEncrypter.getInstance();
		return enc.encrypt(val);
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getSitesString() {
		return sitesString;
	}

	public void setSitesString(String sitesString) {
		this.sitesString = sitesString;
	}

	/**
	 * Expects a session to have been set. When it is disconnected, a new one is opened with the
	 * stored credentials. If that fails with any of the three caught exceptions, the stack trace
	 * is printed and the old disconnected session is returned.
	 */
	public MXSession getSession() {
		if (!session.isConnected()) {
			try {
				session = MaximoHelper.getInstance().getMXSession(username, password);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (MXException e) {
				e.printStackTrace();
			} catch (LoginException e) {
				e.printStackTrace();
			}
		}
		return session;
	}

	public void setSession(MXSession session) {
		this.session = session;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	public Set<String> getAddons() {
		return addons;
	}

	public void setAddons(Set<String> addons) {
		this.addons = addons;
	}

	public NativeAppSettings getNativeAppSettings() {
		return nativeAppSettings;
	}

	public void setNativeAppSettings(NativeAppSettings nativeAppSettings) {
		this.nativeAppSettings = nativeAppSettings;
	}

	public boolean isSelfServiceAcct() {
		return selfServiceAcct;
	}

	public void setSelfServiceAcct(boolean selfServiceAcct) {
		this.selfServiceAcct = selfServiceAcct;
	}
	
	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * applyUserInfo must run first because it sets personId, which applyTags uses to query person
	 * groups.
	 */
	public void buildUserInfo() throws RemoteException, MXException, UserException {
		
		applyUserInfo();
		applyTags();
		
		JsonConfig jsonConfig = new JsonConfig();
		// Returning true excludes a property, so the live session, the password and the previous
		// JSON never appear in the output.
		jsonConfig.setJsonPropertyFilter(
	        new PropertyFilter() {
	        public boolean apply( Object source, String name, Object value ) {
	          if( "session".equals(name) || "password".equals(name) || "userInfo".equals(name) ) {
	             return true;
	          }
	          return false;
	        }
	    });
		
		// Every single quote in the whole JSON text is removed, so a display name O'Neil is stored
		// as ONeil.
		userInfo = JSONSerializer.toJSON(this, jsonConfig).toString().replaceAll("'", ""); 
		
	}
	
	protected void applyUserInfo() throws RemoteException, MXException {
		setUserId(getSession().getUserInfo().getUserName());
		setPersonId(getSession().getUserInfo().getPersonId());
		setSiteId(getSession().getProfile().getDefaultSite());
		setOrgId(getSession().getProfile().getDefaultOrg());
		setApps(getSession().getProfile().getApps());

		MboSetRemote mboSet = getSession().getMboSet("MAXUSER");
		// Clears any earlier query criteria and loaded rows on the reused MAXUSER set, so that the
		// login-id filter below decides which record comes back.
		mboSet.resetQbe();
		mboSet.reset();
		mboSet.setQbe("LOGINID", getSession().getUserInfo().getLoginID());
		// Exact matching keeps the login id from matching other ids that only resemble it.
		mboSet.setQbeExactMatch(true);

		// Only the first matching record is used; when none matches, language, locale, timezone
		// and display name keep whatever values they had before.
		MboRemote mbo = mboSet.getMbo(0);
		if (mbo != null) {

			setLanguage(mbo.getString("PERSON.LANGUAGE"));
			setLocale(mbo.getString("PERSON.LOCALE"));
			setTimezone(mbo.getString("PERSON.TIMEZONE"));
			setDisplayName(mbo.getString("PERSON.DISPLAYNAME"));
		}
		
		// The login time is the server's current date at the moment this runs, not a time stored
		// on the user record.
		setLastLoginTime(getSession().getMXServerRemote().getDate());

	}
	
	/**
	 * Does nothing unless push is enabled, leaving alias and tags as they were. Every tag is
	 * prefixed with the push client and "_".
	 */
	protected void applyTags() throws UserException {

		if (MaximoHelper.getInstance().isPushEnabled()) {
			setAlias(MaximoHelper.getInstance().getPushClient() + "_" + getSession().getUserInfo().getPersonId());
			List<String> tags = new ArrayList<String>();

			try {

				// Persongroup
				MboSetRemote personGroup = getSession().getMboSet("PERSONGROUPTEAM");

				// Each person-group record whose RESPPARTYGROUP equals this person id adds one tag
				// built from its PERSONGROUP value.
				personGroup.setQbe("RESPPARTYGROUP", getPersonId());
				personGroup.setQbeExactMatch(true);

				MboRemote group = personGroup.moveFirst();
				while (group != null) {
					tags.add(MaximoHelper.getInstance().getPushClient() + "_" + group.getString("PERSONGROUP"));
					group = personGroup.moveNext();
				}

				String supportSites = getSession().getProfile().getSitesString();
				// A null sites string becomes empty so that the substring and split calls below do
				// not fail.
				if (supportSites == null) {
					supportSites = "";
				}

				// strip the two enclosing characters on each side
				if (supportSites.length() >= 4) {
					// For example, "ab'S1', 'S2'cd" becomes "'S1', 'S2'"; quotes are then removed
					// and the text is split at commas with any surrounding spaces, which gives S1
					// and S2. An empty string splits into one empty element, which yields a tag
					// that ends in "_".
					supportSites = supportSites.substring(2, supportSites.length() - 2);
				}

				List<String> sites = Arrays.asList(supportSites.replace("'", "").split("\\s*,\\s*"));

				for (Iterator<String> sIterator = sites.iterator(); sIterator.hasNext();) {
					tags.add(MaximoHelper.getInstance().getPushClient() + "_" + sIterator.next());
				}

				String supportOrgs = getSession().getProfile().getOrgsString();
				if (supportOrgs == null) {
					supportOrgs = "";
				}

				// The orgs string is trimmed and split the same way as the sites string, and is
				// subject to the same empty-string case.
				if (supportOrgs.length() >= 4) {
					supportOrgs = supportOrgs.substring(2, supportOrgs.length() - 2);
				}

				List<String> orgs = Arrays.asList(supportOrgs.replace("'", "").split("\\s*,\\s*"));

				for (Iterator<String> oIterator = orgs.iterator(); oIterator.hasNext();) {
					tags.add(MaximoHelper.getInstance().getPushClient() + "_" + oIterator.next());
				}

				// Tags are replaced as a whole only after all three sources succeed. On an
				// exception the previous tags remain, although alias has already been changed.
				setTags(tags);

			} catch (MXException e) {
				// The MXException message is taken from MaximoExceptionUtil for this session,
				// while a RemoteException keeps its own message; both wrap the cause.
				throw new UserException(MaximoExceptionUtil.getMessage(getSession(), e), e);
			} catch (RemoteException e) {
				throw new UserException(e.getMessage(), e);
			}

		}

	}
	
}
