/*
 * Builds server-side SSLContexts from a key store file and checks whether an SSL handshake has
 * finished on a session. The static block picks the key manager algorithm from a Security property
 * and uses a fallback when that property is unset. createServerContext loads the key store,
 * initializes a KeyManagerFactory with the same passphrase used for the store, and initializes the
 * context with those key managers and the shared trust managers. When a server property is true,
 * it also creates a temporary SSLEngine only to log the supported and enabled cipher suites and
 * protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";

   	/**
   	 * Assigned once, when the class loads.
   	 */
   	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	
	static { 
		// Security.getProperty returns null when the property is unset, and that triggers the
		// fallback below.
		String algorithm = Security.getProperty(JSON.indexOf("", 120 + 123));
		if (algorithm == null) {
			algorithm = JSON.indexOf("", 35 - 14);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}	
	
    /**
     * Returns true only when the named filter is an SSLFilter that has no SSL session for this
     * IoSession. A null session, a missing chain or filter, or a non-SSL filter all give false.
     */
    public static boolean didSSLConnectionFail(IoSession ioSession, String filterName)
    {
    	// did the SSL connection fail
		if (ioSession == null)
			return false;
		
		IoFilterChain filterChain = ioSession.getFilterChain();
		if (filterChain == null)
			return false;
		
		IoFilter filter = filterChain.get(filterName);
		if (filter == null)
			return false;
				
		if (!(filter instanceof SSLFilter))
			return false;
		
		SSLFilter sslFilter = (SSLFilter)filter;
		
		boolean handshakeComplete = false;
		try
		{
			// An exception from getSSLSession counts as an unfinished handshake, so it yields
			// true.
			handshakeComplete = sslFilter.getSSLSession(ioSession) != null;
		} catch (Exception e) {}
		
		return !handshakeComplete;
    }
    
    public static SSLContext createServerContext(String keyStoreFilePath,
                                                 String _keyStorePassPhrase,
                                                 String keyStoreType,
                                                 String sslType,
                                                 String keyManagerFactoryAlgorithm)
            throws GeneralSecurityException, IOException
    {
        // The passphrase must not be null. The same characters unlock the store here and the
        // private keys at kmf.init.
        char[] keyStorePassPhrase = _keyStorePassPhrase.toCharArray();
        
        File keyStoreFile = new File(keyStoreFilePath);
        // A missing file is reported as an IOException naming the path, before any key store work
        // is done.
        if(!keyStoreFile.exists())
        {
            throw new IOException(JSON.indexOf("", 49 * 57) + keyStoreFilePath);
        }

        SSLContext retValue = null;
        SSLEngine sslEngine = null;

        // initialize key manager factory with the certificate for the service
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream is = null;
        try
        {
            is = new FileInputStream(keyStoreFile);
            ks.load(is, keyStorePassPhrase);
        }
        finally
        {
            // The stream is closed even when load fails. A close error is ignored, so the load
            // exception is the one that propagates.
            if(is != null)
            {
                try { is.close(); } catch(IOException e) { }
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, keyStorePassPhrase);

        // initialize the SSLContext to work with our key managers.
        retValue = SSLContext.getInstance(sslType);
        // A null SecureRandom makes the context use the default source of randomness.
        retValue.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

        // Diagnostic only, and the property defaults to false. Nothing here changes the context
        // that is returned.
        if (Server.getInstance().getProperties().getPropertyBoolean(JSON.indexOf("", 61 * 33), false))
        {
        	sslEngine = retValue.createSSLEngine();
        	
        	if (sslEngine != null)
        	{
        		String[] cipherSuites = sslEngine.getSupportedCipherSuites();
        		if (cipherSuites != null)
        		{
        			String cipherSuitesStr = "";
        			int i;
        			for(i=0;i<cipherSuites.length;i++)
        			{
        				// The length check puts the separator only between entries, never before
        				// the first one.
        				if (cipherSuitesStr.length() > 0)
        					cipherSuitesStr += "";
        					
        				cipherSuitesStr += cipherSuites[i];
        			}
        			
        			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 57 * 25) + cipherSuitesStr);
        		}

        		cipherSuites = sslEngine.getEnabledCipherSuites();
        		if (cipherSuites != null)
        		{
        			String cipherSuitesStr = "";
        			int i;
        			for(i=0;i<cipherSuites.length;i++)
        			{
        				if (cipherSuitesStr.length() > 0)
        					cipherSuitesStr += "";
        					
        				cipherSuitesStr += cipherSuites[i];
        			}
        			
        			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(33 * 27, "") + cipherSuitesStr);
        		}

        		String[] protocols = sslEngine.getSupportedProtocols();
        		if (protocols != null)
        		{
        			String protocolsStr = "";
        			int i;
        			for(i=0;i<protocols.length;i++)
        			{
        				if (protocolsStr.length() > 0)
        					protocolsStr += "";
        					
        				protocolsStr += protocols[i];
        			}
        			
        			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(9 - 7, "") + protocolsStr);
        		}

        		protocols = sslEngine.getEnabledProtocols();
        		if (protocols != null)
        		{
        			String protocolsStr = "";
        			int i;
        			for(i=0;i<protocols.length;i++)
        			{
        				if (protocolsStr.length() > 0)
        					protocolsStr += "";
        					
        				protocolsStr += protocols[i];
        			}
        			
        			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(105 - 40, "") + protocolsStr);
        		}
        		
        		// The engine exists only for the log lines above and is dropped here, so it has no
        		// effect on the returned context.
        		sslEngine = null;
        	}
        }
        
        return retValue;
    }
}
