// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security;

import java.util.Locale;
import java.util.TimeZone;

public class UserInfo implements java.io.Serializable {
	private final String userName, loginId, personId, displayName, langCode;
	private final Locale locale;
	private final TimeZone timeZone;
	private final long maxSessionId;
	public UserInfo(String userName, String loginId, String personId, String displayName, String langCode, Locale locale, TimeZone timeZone, long maxSessionId) {
		this.userName = userName; this.loginId = loginId; this.personId = personId; this.displayName = displayName;
		this.langCode = langCode; this.locale = locale; this.timeZone = timeZone; this.maxSessionId = maxSessionId;
	}
	public String getUserName() { return userName; }
	public String getLoginID() { return loginId; }
	public String getPersonId() { return personId; }
	public String getDisplayName() { return displayName; }
	public String getLangCode() { return langCode; }
	public Locale getLocale() { return locale; }
	public TimeZone getTimeZone() { return timeZone; }
	public long getMaxSessionID() { return maxSessionId; }
}
