/*
 * Holds host, port, node and server strings for reaching a Maximo application server and derives
 * connection strings from them. The two validity checks say which fields must be filled before
 * those strings are built.
 */
package com.fendaza.ezmaxmobile.common.model;

public class EZMaxMobileRegistry {
	private String host;
	private String port;
	private String server;
	  private String node;
	  private String message;

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getServer() {
		return this.server;
	}

	public String getNode() {
		return this.node;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * For example, host "mx1", port "9000" and server "s1" give "mx1:9000/s1". A null field
	 * appears as the text "null".
	 */
	public String getRMIURL() {
		return this.host + ":" + this.port + "/" + this.server;
	}

	public String getNamingProviderURL() {
		// With the same values this gives "corbaloc:iiop:mx1:9000".
		return "corbaloc:iiop:" + this.host + ":" + this.port;
	}

	public String getContextRoot() {
		return "cell/nodes/" + this.node + "/servers/" + this.server;
	}

	/**
	 * Each of the four fields must be non-null and non-empty, since getContextRoot also uses node
	 * and server. A whitespace-only value counts as filled.
	 */
	public boolean isLDAPRegistryValid() {
		if (((this.host == null) || (this.host.length() == 0)) || ((this.port == null) || (this.port.length() == 0)) || ((this.node == null) || (this.node.length() == 0)) || ((this.server == null) || (this.server.length() == 0))) {
			return false;
		}

		return true;
	}

	public boolean isRMIRegistryValid() {
		// Only host and port are checked here.
		if (((this.host == null) || (this.host.length() == 0)) || ((this.port == null) || (this.port.length() == 0))) {
			return false;
		}

		return true;
	}
}
