/*
 * Adapts StrictHostnameVerifier so that every check compares the certificate with a stored
 * controller common name, set at construction or by setCommonName, and ignores the host argument
 * that callers pass.
 */
package com.galdetix.connection;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class ControllerCommonNameVerifier implements X509HostnameVerifier {
	private String commonName;
	private final StrictHostnameVerifier verifier;

	public ControllerCommonNameVerifier(String commonName) {
		verifier = new StrictHostnameVerifier();
		this.commonName = commonName;
 	}
	
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Strict verification of a session reports a mismatch by returning false, while the
		// overloads below throw instead.
		return verifier.verify(commonName, session);
	}

	@Override
	public void verify(String host, SSLSocket ssl) throws IOException {
		verifier.verify(commonName, ssl);
	}

	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {
		verifier.verify(commonName, cert);
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		verifier.verify(commonName, cns, subjectAlts);
	}
}
