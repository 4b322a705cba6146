/*
 * Builds the JVM's default trust managers once, at class load, from the default algorithm and
 * trust store; the shared array is handed to callers as is.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** The trust managers of the server's SSL contexts: the JVM's default ones (its cacerts). */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: ", e);
		}
		// Reached only after a failure has been logged, which leaves trustManagers null.
		return null;
	}
}
