/*
 * Implements X509TrustManager with checks that return without throwing, so any client or server
 * chain passes; no accepted issuers are listed.
 */
package com.galdetix.connection;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllx509TrustManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
