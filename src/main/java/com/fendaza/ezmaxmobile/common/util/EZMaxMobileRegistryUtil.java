package com.fendaza.ezmaxmobile.common.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.model.EZMaxMobileRegistry;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import psdi.util.MXSession;

/**
 * Util class which connects with the EZMaxMobile load balancing registry.
 * 
 */
public class EZMaxMobileRegistryUtil {
	private static Log log = LogFactory.getLog(EZMaxMobileRegistryUtil.class);

	/**
	 * These three values are read from MaximoHelper once, when the instance is built, so
	 * configuration changes made later are not seen by an existing instance.
	 */
	boolean registryEnabled = MaximoHelper.getInstance().isRegistryEnabled();
	private String connectionMethod = MaximoHelper.getInstance().getConnectionMethod();
	private String emmRegServer = MaximoHelper.getInstance().getRegistryServer();

	private static final String NO_CONNECTION_MESSAGE = "Cannot establish connection information to Maximo. If problem persists, please contact your administrator.";
	private static final String INPUT_ENCODING = null; // null uses the platform default encoding

	/**
	 * This method connects to the registry
	 * 
	 * @param username
	 *            Maximo user
	 * @return Return the registry object containing registry connection
	 *         information or return null if the server is not using a load
	 *         balancing registry
	 */
	public EZMaxMobileRegistry connect(String username) {
		// A null result means the registry is disabled. When the registry is enabled but the call
		// fails, the result is a non-null object with a message or with empty fields.
		if (!registryEnabled) {
			return null;
		}

		// The method names are compared ignoring case. A method that is neither GENERAL nor
		// WEBSPHERELDAP also returns null, even when the registry is enabled.
		EZMaxMobileRegistry reg = null;

		// Registry enabled; verify the method for connecting to Maximo
		if (connectionMethod.equalsIgnoreCase("GENERAL")) {
			reg = connectRMI(username);
		} else if (connectionMethod.equalsIgnoreCase("WEBSPHERELDAP")) {
			reg = connectWebSphereLDAP(username);
		}

		return reg;
	}

	/**
	 * This method refreshes the current registry map
	 * 
	 * @return Returns true if the refresh was successful and false if it
	 *         failed.
	 */
	public boolean refresh() {
		// If not enabled, force true
		if (!registryEnabled) {
			return true;
		}

		// A new client is built for every call, so no connection is reused between registry
		// requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		// This stays false when the URL is malformed or the request fails. In that case the result
		// cannot be told apart from a registry that answered false.
		boolean refreshed = false;
		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/load/refresh");

			// A malformed link raises MalformedURLException, which is an IOException, and toURI
			// can raise URISyntaxException. Both are logged below, and the default result is
			// returned.
			URL url = new URL(link.toString());
			URI uri = url.toURI();
			HttpPost httppost = new HttpPost(uri);

			HttpResponse response = httpClient.execute(httppost);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			// Boolean.valueOf is true only for the text "true" in any case. For example, "TRUE"
			// gives true, while "true\n", "1", an empty body or a JSON body all give false.
			refreshed = Boolean.valueOf(writer.toString());

			if (log.isDebugEnabled()) {
				log.debug("REFRESH : " + link.toString());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return refreshed;
	}

	/**
	 * This method notifies the registry of an add for the server reference
	 * provided
	 * 
	 * @param mxSession
	 *            The server session containing the server reference
	 * @param username
	 *            Maximo user
	 */
	public void add(final MXSession mxSession, final String username) {

		if (!registryEnabled) {
			return;
		}

		// Notifications go out only for sessions that addToRegistryMap has stored. For any other
		// session this method makes no call and reports nothing.
		Map<Long, Map<String, String>> registryMap = MaximoHelper.getInstance().getServerMap();

		if (registryMap.containsKey(mxSession.getUserInfo().getMaxSessionID())) {
			Map<String, String> serverMap = registryMap.get(mxSession.getUserInfo().getMaxSessionID());
			String server = serverMap.get("server");

			DefaultHttpClient httpClient = new DefaultHttpClient();

			// if the server has SSL enabled, the client is wrapped for SSL
			if (emmRegServer.contains("https")) {
				httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
			}

			try {
				StringBuilder link = new StringBuilder();
				link.append(emmRegServer);
				link.append("/load/add?");
				// The name is the "server" value stored by addToRegistryMap, which stores it only
				// when it is non-empty.
				link.append("name=" + server);
				// The user is URL-encoded as UTF-8, so "j doe" is sent as "j+doe" and a null user
				// is sent as "null".
				link.append("&user=" + encodeParam(username));

				URL url = new URL(link.toString());
				URI uri = url.toURI();
				HttpPost httppost = new HttpPost(uri);

				// The response and its status are not read. Only transport and URL errors are
				// noticed, and those only reach the log.
				httpClient.execute(httppost);
				if (log.isDebugEnabled()) {
					log.debug("ADD : " + link.toString());
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method notifies the registry of a removal for the server reference
	 * provided
	 * 
	 * @param mxSession
	 *            The server session containing the server reference
	 * @param username
	 *            Maximo user
	 */
	public void remove(final MXSession mxSession, final String username) {

		if (!registryEnabled) {
			return;
		}

		Map<Long, Map<String, String>> registryMap = MaximoHelper.getInstance().getServerMap();

		if (registryMap.containsKey(mxSession.getUserInfo().getMaxSessionID())) {
			Map<String, String> serverMap = registryMap.get(mxSession.getUserInfo().getMaxSessionID());
			String server = serverMap.get("server");

			DefaultHttpClient httpClient = new DefaultHttpClient();

			// if the server has SSL enabled, the client is wrapped for SSL
			if (emmRegServer.contains("https")) {
				httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
			}

			try {
				StringBuilder link = new StringBuilder();
				link.append(emmRegServer);
				link.append("/load/remove?");
				link.append("name=" + server);
				link.append("&user=" + encodeParam(username));

				URL url = new URL(link.toString());
				URI uri = url.toURI();
				HttpPost httppost = new HttpPost(uri);

				httpClient.execute(httppost);
				if (log.isDebugEnabled()) {
					log.debug("REMOVE : " + link.toString());
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method blocks the server reference provided
	 * 
	 * @param mxSession
	 *            The server session containing the server reference
	 * @param username
	 *            Maximo user
	 */
	public void block(final MXSession mxSession, final String username) {

		if (!registryEnabled) {
			return;
		}

		Map<Long, Map<String, String>> registryMap = MaximoHelper.getInstance().getServerMap();

		if (registryMap.containsKey(mxSession.getUserInfo().getMaxSessionID())) {
			Map<String, String> serverMap = registryMap.get(mxSession.getUserInfo().getMaxSessionID());
			block(serverMap.get("server"), username);
		}
	}

	/**
	 * This method blocks the named server; a session that failed to connect has no server map
	 * entry (and no user info), so its server is given by name
	 * 
	 * @param server
	 *            The server name the registry gave
	 * @param username
	 *            Maximo user
	 */
	public void block(final String server, final String username) {

		if (!registryEnabled) {
			return;
		}

		// as above, only a server the registry named is blocked
		if (server != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			// if the server has SSL enabled, the client is wrapped for SSL
			if (emmRegServer.contains("https")) {
				httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
			}

			try {
				StringBuilder link = new StringBuilder();
				link.append(emmRegServer);
				link.append("/load/block?");
				link.append("name=" + server);
				link.append("&user=" + encodeParam(username));

				URL url = new URL(link.toString());
				URI uri = url.toURI();
				HttpPost httppost = new HttpPost(uri);

				httpClient.execute(httppost);
				if (log.isDebugEnabled()) {
					log.debug("BLOCK : " + link.toString());
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method unblocks the server reference provided
	 * 
	 * @param mxSession
	 *            The server session containing the server reference
	 * @param username
	 *            Maximo user
	 */
	public void unblock(final MXSession mxSession, final String username) {

		if (!registryEnabled) {
			return;
		}

		Map<Long, Map<String, String>> registryMap = MaximoHelper.getInstance().getServerMap();

		if (registryMap.containsKey(mxSession.getUserInfo().getMaxSessionID())) {
			Map<String, String> serverMap = registryMap.get(mxSession.getUserInfo().getMaxSessionID());
			String server = serverMap.get("server");

			DefaultHttpClient httpClient = new DefaultHttpClient();

			// if the server has SSL enabled, the client is wrapped for SSL
			if (emmRegServer.contains("https")) {
				httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
			}

			try {
				StringBuilder link = new StringBuilder();
				link.append(emmRegServer);
				link.append("/load/unblock?");
				link.append("name=" + server);
				link.append("&user=" + encodeParam(username));

				URL url = new URL(link.toString());
				URI uri = url.toURI();
				HttpPost httppost = new HttpPost(uri);

				httpClient.execute(httppost);
				if (log.isDebugEnabled()) {
					log.debug("UNBLOCK : " + link.toString());
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method will check with the registry if this server can use caching
	 * 
	 * @return Returns true if caching is allowed otherwise it returns false,
	 *         defaults to true if the load balancing registry is not being used
	 */
	public boolean canCache() {

		if (!registryEnabled) {
			return true;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		// When the registry is enabled but cannot be reached, or gives an unreadable answer,
		// caching is refused. This is the opposite of the disabled case, which allows it.
		boolean cache = false;
		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/cache?");
			// The local cache interval is sent so the registry can judge whether this server may
			// cache now.
			link.append("interval=" + OfflineUtils.getCacheInterval());

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			HttpGet httpget = new HttpGet(uri);

			HttpResponse response = httpClient.execute(httpget);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			cache = Boolean.valueOf(writer.toString());

			if (log.isDebugEnabled()) {
				log.debug("CACHE : " + link.toString());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return cache;
	}

	/**
	 * This method will check with the registry if this server can allow cleanup
	 * scripts to run
	 * 
	 * @return Returns true if cleanup is allowed otherwise it returns false,
	 *         defaults to true if the load balancing registry is not being used
	 */
	public boolean canCleanup() {

		if (!registryEnabled) {
			return true;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		// As with canCache, a failed call refuses cleanup, while a disabled registry allows it.
		boolean cleanup = false;
		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/cleanup?");
			link.append("interval=" + OfflineUtils.getCleanupInterval());

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			HttpGet httpget = new HttpGet(uri);

			HttpResponse response = httpClient.execute(httpget);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			cleanup = Boolean.valueOf(writer.toString());

			if (log.isDebugEnabled()) {
				log.debug("CLEANUP : " + link.toString());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return cleanup;
	}

	/**
	 * This method will retrieve the MD5 hash from the registry
	 * 
	 * @return Return the MD5 hash, or null if the registry is not enabled
	 */
	public String getMd5() {

		if (!registryEnabled) {
			return null;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		// Starting from "" means a failed call returns an empty string and a disabled registry
		// returns null. Callers can tell these two cases apart only by checking for null first.
		String md5hash = "";
		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/md5");

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			HttpGet httpget = new HttpGet(uri);

			HttpResponse response = httpClient.execute(httpget);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			// The body is returned exactly as received, including any trailing whitespace or
			// newline.
			md5hash = writer.toString();

			if (log.isDebugEnabled()) {
				log.debug("GET MD5 : " + link.toString());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return md5hash;
	}

	/**
	 * This method will update the MD5 hash in the registry
	 * 
	 * @param md5
	 *            MD5 hash which should be updated
	 */
	public void setMd5(String md5) {

		if (!registryEnabled) {
			return;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/md5");
			// The hash is sent as a GET query parameter. Nothing is read back, so there is no sign
			// of whether the update was stored.
			link.append("?update=" + md5);

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			HttpGet httpget = new HttpGet(uri);

			httpClient.execute(httpget);
			if (log.isDebugEnabled()) {
				log.debug("SET MD5 : " + link.toString());
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * This method is responsible for connecting to the registry server. This is
	 * only used with the GENERAL connection method
	 * 
	 * @param username
	 *            Maximo user
	 * @return Return the registry object containing registry connection
	 *         information
	 */
	private EZMaxMobileRegistry connectRMI(String username) {

		// A non-null object is always returned. After a transport or URL failure it carries no
		// host, port, server or message.
		EZMaxMobileRegistry reg = new EZMaxMobileRegistry();

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/connect?");
			link.append("user=" + encodeParam(username));

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			// The URL is logged before the request is made, so it shows up in the debug log even
			// when the request then fails.
			if (log.isDebugEnabled()) {
				log.debug("CONNECT RMI : " + link.toString());
			}
			HttpGet httpget = new HttpGet(uri);

			HttpResponse response = httpClient.execute(httpget);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			String responseString = writer.toString();

			// An empty body is taken to mean the registry gave no server, and the user gets the
			// generic connection message.
			if (responseString == null || responseString.equalsIgnoreCase("")) {
				reg.setMessage(NO_CONNECTION_MESSAGE);
			} else {
				// A body that is not a JSON object makes fromObject throw json-lib's
				// JSONException. That exception is unchecked, is not caught here, and reaches the
				// caller.
				JSONObject jsonObject = JSONObject.fromObject(responseString);

				if (jsonObject != null) {
					// An ERROR key wins over everything else. When it is present, host, port and
					// server stay unset, so addToRegistryMap stores nothing for this result.
					if (jsonObject.containsKey("ERROR")) {
						reg.setMessage(jsonObject.getString("ERROR"));
					} else {
						// getString throws JSONException if HOST, PORT or SERVER is missing, so a
						// success reply must contain all three.
						reg.setHost(jsonObject.getString("HOST"));
						reg.setPort(jsonObject.getString("PORT"));
						reg.setServer(jsonObject.getString("SERVER"));
					}
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return reg;
	}

	/**
	 * This method is responsible for connecting to the registry server. This is
	 * only used with the WEBSPHERELDAP connection method
	 * 
	 * @param username
	 *            Maximo user
	 * @return Return the registry object containing registry connection
	 *         information
	 */
	private EZMaxMobileRegistry connectWebSphereLDAP(String username) {

		EZMaxMobileRegistry reg = new EZMaxMobileRegistry();

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// if the server has SSL enabled, the client is wrapped for SSL
		if (emmRegServer.contains("https")) {
			httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
		}

		try {
			StringBuilder link = new StringBuilder();
			link.append(emmRegServer);
			link.append("/rest/connect?");
			link.append("user=" + encodeParam(username));

			URL url = new URL(link.toString());
			URI uri = url.toURI();
			if (log.isDebugEnabled()) {
				log.debug("CONNECT WEBSPHERE LDAP : " + link.toString());
			}
			HttpGet httpget = new HttpGet(uri);

			HttpResponse response = httpClient.execute(httpget);
			InputStream jsonResult = response.getEntity().getContent();
			java.io.StringWriter writer = new java.io.StringWriter();
			org.apache.commons.io.IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			String responseString = writer.toString();

			if (responseString == null || responseString.equalsIgnoreCase("")) {
				reg.setMessage(NO_CONNECTION_MESSAGE);
			} else {
				JSONObject jsonObject = JSONObject.fromObject(responseString);

				if (jsonObject != null) {
					if (jsonObject.containsKey("ERROR")) {
						reg.setMessage(jsonObject.getString("ERROR"));
					} else {
						reg.setHost(jsonObject.getString("HOST"));
						reg.setPort(jsonObject.getString("PORT"));
						reg.setServer(jsonObject.getString("SERVER"));
						// NODE is required only here, so a reply without it fails for
						// WEBSPHERELDAP even though the GENERAL method would accept it.
						reg.setNode(jsonObject.getString("NODE"));
					}
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}

		return reg;
	}

	/**
	 * This method is responsible for adding a registry object to the server
	 * map held by MaximoHelper
	 * 
	 * @param mxSession
	 *            The server session which sends off the request
	 * @param registry
	 *            The EZMaxMobileRegistry object which needs to be added to the
	 *            server map
	 */
	public void addToRegistryMap(MXSession mxSession, EZMaxMobileRegistry registry) {

		Map<Long, Map<String, String>> registryMap = MaximoHelper.getInstance().getServerMap();

		// A null session, registry or server map makes this a no-op.
		if (mxSession != null && registry != null && registryMap != null) {

			// An existing entry for a session is never overwritten, so the first stored server
			// stays in place for that session.
			if (!registryMap.containsKey(mxSession.getUserInfo().getMaxSessionID())) {
				String host = registry.getHost();
				String server = registry.getServer();

				// Only a result that has both a host and a server is stored. A result that carries
				// only an error message leaves the session unmapped, so add, remove, block and
				// unblock then skip it.
				if (host != null && !host.equalsIgnoreCase("") && server != null && !server.equalsIgnoreCase("")) {
					Map<String, String> serverMap = new HashMap<String, String>();
					serverMap.put("host", host);
					serverMap.put("server", server);
					MaximoHelper.getInstance().addServerMapEntry(mxSession.getUserInfo().getMaxSessionID(), serverMap);
				}
			}
		}
	}

	// URL-encodes a query parameter value; a null value is sent as "null"
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// Encoding uses UTF-8, for example "a b&c" becomes "a+b%26c". UTF-8 is always supported,
		// so the declared exception is not expected in practice.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}
