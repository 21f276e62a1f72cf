/*
 * X509TrustManager that, despite its name, hands every client and server check and the
 * accepted-issuer list to the platform's default X509 trust manager, looked up afresh on each
 * call. isClientTrusted and isServerTrusted turn the throwing checks into booleans.
 * installTrustAll sets an SSLContext built with this manager as the default HttpsURLConnection
 * socket factory.
 */
package com.sohu.daylily.http.util;

import com.android.sohu.sdk.common.toolbox.LogUtils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 信任服务器的证书管理<br>
 * 
 */
public class TrustAllManager implements X509TrustManager {
	private final static X509Certificate[] NO_ISSUERS = new X509Certificate[0];

	private static TrustManager[] s_tmTrustAll;

	/**
	 * A null KeyStore selects the platform's default trust store. The first X509 manager found is
	 * used, and a factory failure or missing manager surfaces as CertificateException.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		platformTrustManager().checkClientTrusted(cert, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		platformTrustManager().checkServerTrusted(cert, authType);
	}

	public boolean isClientTrusted(X509Certificate[] cert) {
		try {
			// With no certificates the auth type falls back to RSA, otherwise the first
			// certificate's key algorithm; any exception yields false.
			checkClientTrusted(cert, cert == null || cert.length == 0 ? "RSA" : cert[0].getPublicKey().getAlgorithm());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isServerTrusted(X509Certificate[] cert) {
		try {
			checkServerTrusted(cert, cert == null || cert.length == 0 ? "RSA" : cert[0].getPublicKey().getAlgorithm());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// getAcceptedIssuers cannot throw checked exceptions, so a lookup failure returns an empty
		// array.
		try {
			return platformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			return NO_ISSUERS;
		}
	}

	public static void installTrustAll() {
		SSLContext context = null;
		// The manager array is created on first install and reused afterwards.
		if (s_tmTrustAll == null) {
			s_tmTrustAll = new TrustManager[] { new TrustAllManager() };
		}
		try {
			context = SSLContext.getInstance("TLS");
			context.init(null, s_tmTrustAll, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(e);
		} catch (KeyManagementException e) {
			LogUtils.e(e);
		}
	}
}
