/*
 * Immutable value key: two keys are equal when user name, password and host are each equal, with
 * null matching only null. hashCode hashes the same three fields, so equal keys land in the same
 * map bucket.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

/**
 * Key of a pooled session: user name, password and host.
 */
public class MXSessionKey {

	private String username;
	private String password;
	private String host;

	public MXSessionKey(String username, String password, String host) {
		this.username = username;
		this.password = password;
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MXSessionKey)) {
			return false;
		}
		MXSessionKey k = (MXSessionKey) obj;
		return eq(username, k.username) && eq(password, k.password) && eq(host, k.host);
	}

	/**
	 * Null-safe comparison used for each of the three fields.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { username, password, host });
	}

	@Override
	public String toString() {
		// the password is left out
		return username + "@" + host;
	}
}
