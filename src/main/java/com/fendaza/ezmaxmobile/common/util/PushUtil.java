/*
 * Sends notification requests to a cloud push server and reads back what it returns. push() builds
 * a notification from this instance's fields and posts it. The other three calls list a user's
 * notifications, list the history for a reference number, or mark one notification read, and each
 * returns the response body as text. Every call makes a new HTTP client, adds a proxy and wraps
 * the client for HTTPS when the MaximoHelper settings enable them, and then POSTs to a URL that
 * carries all its parameters in the query string. Set max and offset before calling either listing
 * method; the server base is fixed when the constructor runs.
 */
package com.fendaza.ezmaxmobile.common.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public final class PushUtil {
	private static Log log = LogFactory.getLog(PushUtil.class);

	/**
	 * These are the payload fields for push(). refNum is stored already prefixed by its setter,
	 * and notificationURL has no setter, so push() always sends its initial value.
	 */
	private String person, group, alert, details, notificationURL = "notification/main.action", cloudPushServer = "http://push-server.example", openLink, sentBy, refNum;
    /**
     * Page size and start index for getNotifications and getHistory; both stay 0 unless set.
     */
    private int max, offset;

    private static final String INPUT_ENCODING = null; // null makes IOUtils use the platform default encoding

    public PushUtil() {
        String customCloudPushServer = MaximoHelper.getInstance().getPushCloudServerName();

        // A null or empty configured name keeps the built-in server, and any other value is used
        // verbatim as the URL prefix. It must therefore include the scheme, or new URL throws and
        // the calling method ends in its catch block.
        if (customCloudPushServer != null && !customCloudPushServer.equalsIgnoreCase("")) {
            cloudPushServer = customCloudPushServer;
        }
    }

	// send push notification
	public void push() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.element("client", MaximoHelper.getInstance().getPushClient());
			jsonObject.element("person", person);
			jsonObject.element("group", group);
			jsonObject.element("alert", alert);
			jsonObject.element("details", details);
			jsonObject.element("openlink", openLink);
			jsonObject.element("sentby", sentBy);
			jsonObject.element("refnum", refNum);
			jsonObject.element("notificationurl", notificationURL);

			DefaultHttpClient httpClient = new DefaultHttpClient();

            StringBuilder link = new StringBuilder();

            link.append(cloudPushServer);

            link.append("/API/push?");
            // The whole JSON payload is URL-encoded into the single jsonParam query parameter, and
            // no entity is set on the POST.
            link.append( new StringBuilder("jsonParam=").append(URLEncoder.encode(jsonObject.toString(), "UTF-8")).toString());
            link.append( new StringBuilder("&token=").append(URLEncoder.encode(MaximoHelper.getInstance().getPushToken(), "UTF-8")).toString() );

            URL url = new URL(link.toString());
            // Going through URL and then URI makes a bad server prefix throw here, before any
            // connection is made.
            URI uri = url.toURI();

			HttpPost httppost = new HttpPost(uri);

			if(MaximoHelper.getInstance().isPushProxyServerEnabled()){
				// Proxy host and port come from settings, and the proxy is always addressed with
				// the http scheme.
				HttpHost proxy = new HttpHost(MaximoHelper.getInstance().getPushProxyServer(), MaximoHelper.getInstance().getPushProxyServerPort(), "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			if(MaximoHelper.getInstance().isPushHttpsEnabled()) {
                // When HTTPS is enabled, the client is replaced by the wrapper's result, which is
                // cast back to DefaultHttpClient.
                httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
			}

			// The response is ignored, so the caller never learns the outcome; any exception up to
			// this point is only printed.
			httpClient.execute(httppost);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getNotifications(User user){
		String result = null;

        try {
			String alias = user.getAlias();
			String tag = "";

			// Tags are joined with commas, so [a, b] becomes "a,b" and then "a%2Cb" once encoded.
			// Null tags leave an empty tag parameter.
			if(user.getTags() != null){
				tag = StringUtils.join(user.getTags(), ",");
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
            StringBuilder link = new StringBuilder();

            link.append(cloudPushServer);

            link.append("/notification/listall?");
            link.append( new StringBuilder("max=").append(max).toString() );
            link.append( new StringBuilder("&offset=").append(offset).toString() );
            // URLEncoder.encode throws on a null alias, so a user without an alias makes this
            // method return null.
            link.append( new StringBuilder("&alias=").append(URLEncoder.encode(alias, "UTF-8")).toString() );
            link.append( new StringBuilder("&tag=").append(URLEncoder.encode(tag, "UTF-8")).toString() );
            link.append( new StringBuilder("&token=").append(URLEncoder.encode(MaximoHelper.getInstance().getPushToken(), "UTF-8")).toString() );

			URL url = new URL(link.toString());
            URI uri = url.toURI();
            HttpPost httpPost = new HttpPost(uri);

            if (MaximoHelper.getInstance().isPushProxyServerEnabled()) {
				HttpHost proxy = new HttpHost(MaximoHelper.getInstance().getPushProxyServer(), MaximoHelper.getInstance().getPushProxyServerPort(), "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

            if (MaximoHelper.getInstance().isPushHttpsEnabled()) {
                httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
            }

            HttpResponse response = httpClient.execute(httpPost);
			InputStream jsonResult = response.getEntity().getContent();
			StringWriter writer = new StringWriter();

			// The body is read whole into a string using the platform default charset (see
			// INPUT_ENCODING).
			IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			result = writer.toString();

		} catch (Exception e) {
            log.error(e.toString());
            e.printStackTrace();
		}

		// Null means something failed along the way; otherwise this is the raw server text,
		// unparsed.
		return result;
	}

	public String getHistory(String refNum){
		String result = null;

        try {
            if (refNum == null) {
                // A null reference number returns null before any request is built.
                return null;
            }

            // Commas are stripped and the push client name is prefixed below, which matches the
            // form setRefNum stores. For example, "1,234" under client C is sent as "C_1234".
            refNum = refNum.replace(",", "");

            DefaultHttpClient httpClient = new DefaultHttpClient();
            StringBuilder link = new StringBuilder();

            link.append(cloudPushServer);
            link.append("/notification/listhistory?");
            link.append( new StringBuilder("max=").append(max).toString() );
            link.append( new StringBuilder("&offset=").append(offset).toString() );
            link.append( new StringBuilder("&refnum=").append(URLEncoder.encode(MaximoHelper.getInstance().getPushClient() + "_" + refNum, "UTF-8")).toString() );
            link.append( new StringBuilder("&token=").append(URLEncoder.encode(MaximoHelper.getInstance().getPushToken(), "UTF-8")).toString() );

            URL url = new URL(link.toString());
            URI uri = url.toURI();

            HttpPost httpPost = new HttpPost(uri);

            if (MaximoHelper.getInstance().isPushProxyServerEnabled()) {
				HttpHost proxy = new HttpHost(MaximoHelper.getInstance().getPushProxyServer(), MaximoHelper.getInstance().getPushProxyServerPort(), "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

            if (MaximoHelper.getInstance().isPushHttpsEnabled()) {
                httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
            }

            HttpResponse response = httpClient.execute(httpPost);
			InputStream jsonResult = response.getEntity().getContent();
			StringWriter writer = new StringWriter();

			IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			result = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public String markRead(User user, long pushId) {
		String result = null;

        try {
            String alias = user.getAlias();
            // The display name comes from the user's session info and is sent as readby; a user
            // with no session makes this throw, and the method returns null.
            String readBy = user.getSession().getUserInfo().getDisplayName();

            DefaultHttpClient httpClient = new DefaultHttpClient();
            StringBuilder link = new StringBuilder();

            link.append(cloudPushServer);

            link.append("/notification/display?");
            // The numeric id needs no encoding.
            link.append( new StringBuilder("id=").append(Long.toString(pushId)).toString() );
            link.append( new StringBuilder("&alias=").append(URLEncoder.encode(alias, "UTF-8")).toString() );
            link.append( new StringBuilder("&readby=").append(URLEncoder.encode(readBy, "UTF-8")).toString() );
            link.append( new StringBuilder("&token=").append(URLEncoder.encode(MaximoHelper.getInstance().getPushToken(), "UTF-8")).toString() );

            URL url = new URL(link.toString());
            URI uri = url.toURI();

            HttpPost httpPost = new HttpPost(uri);

            if (MaximoHelper.getInstance().isPushProxyServerEnabled()) {
				HttpHost proxy = new HttpHost(MaximoHelper.getInstance().getPushProxyServer(), MaximoHelper.getInstance().getPushProxyServerPort(), "http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

            if (MaximoHelper.getInstance().isPushHttpsEnabled()) {
                httpClient = (DefaultHttpClient) WebClientWrapper.wrapClient(httpClient);
            }

            HttpResponse response = httpClient.execute(httpPost);
			InputStream jsonResult = response.getEntity().getContent();
			StringWriter writer = new StringWriter();

			IOUtils.copy(jsonResult, writer, INPUT_ENCODING);
			result = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public int getMax() {
		return max;
	}

	public String getOpenLink() {
		return openLink;
	}

	public void setOpenLink(String openLink) {
		// Commas are removed, so "a,b" becomes "ab"; a null link throws here instead of being
		// stored.
		this.openLink = openLink.replace(",", "");
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public String getSentBy() {
		return sentBy;
	}

	public void setSentBy(String sentBy) {
		this.sentBy = sentBy;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
        // The stored value is already prefixed, so getRefNum returns the prefixed form and push()
        // sends it unchanged. For example, "1,234" is stored as the client name plus "_1234".
        this.refNum = MaximoHelper.getInstance().getPushClient() + "_" + refNum.replace(",", "");
	}
}
