/*
 * Builds a new client over the connection manager and parameters of the given one. Before that, it
 * registers on that manager an https scheme for port 443 whose socket factory accepts any
 * certificate chain and any host name. On any failure it prints the error and returns null.
 */
package com.fendaza.ezmaxmobile.common.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Wraps a client so that it accepts the server's certificate over https.
 */
@SuppressWarnings("deprecation")
public class WebClientWrapper {

	public static HttpClient wrapClient(HttpClient base) {
		try {
			SSLContext ctx = org.apache.http.ssl.SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					return true;
				}
			}).build();
			SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = base.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			// This changes the registry of base's own connection manager, so base uses the same
			// https scheme from now on.
			sr.register(new Scheme("https", 443, ssf));
			return new DefaultHttpClient(ccm, base.getParams());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
