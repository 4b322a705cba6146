/*
 * Extends HTTPByteReader so that each GET and HEAD request it writes into the inherited msgBuf can
 * carry an HMAC signature built from an access key pair. The constructors store an optional
 * application instance or virtual host and then call loadProperties. That method picks the
 * property source, derives pathPrefix from the host, reads the two credentials and, when both are
 * present, builds the Mac through initAuth. getGetCommand and getHeadCommand share the same steps:
 * take the date from httpDate, sign the method, date and pathPrefix plus path with signRequest,
 * then append headers in a fixed order.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTP S3 Byte Reader
 *
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;	
	/**
	 * Built by initAuth from the secret key. It stays null when no complete key pair was
	 * configured, and the request builders add an authorization header only while it is non-null.
	 */
	private SecretKeySpec secretKeySpec = null;
	private Mac mac = null;
	/**
	 * When true, requests use the bare path; when false, loadProperties replaces host and
	 * proxyHost and the path is sent with pathPrefix in front. The signed string includes
	 * pathPrefix either way.
	 */
	private boolean omitPathPrefix = true;
	private String pathPrefix = null;
	private boolean debugLogging = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * HTTP Byte Reader
	 *
	 * @param host target host
	 * @param port target port
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		loadProperties(host, port);
	}

	/**
	 * HTTP Byte Reader with Application Instance
	 *
	 * @param host target host
	 * @param port target port
	 * @param appInstance The application instance
	 */
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		// Assigned after super() returns and before loadProperties, because field initializers
		// reset it to null after the superclass constructor, and loadProperties reads it to choose
		// the property source.
		super(host, port);		
		this.appInstance = appInstance;
		loadProperties(host, port);
	}

	/**
	 * HTTP Byte Reader with VHost
	 *
	 * @param host target host
	 * @param port target port
	 * @param vhost The virtual host
	 */
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);		
		this.vhost = vhost;
		loadProperties(host, port);
	}
	
	private final void loadProperties(String host, int port)
	{		
		WMSProperties props = null;
		
		// The application instance takes precedence over the virtual host, which takes precedence
		// over the server-wide properties.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
			
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
		    debugLogging = true;

		omitPathPrefix = props.getPropertyBoolean(JSON.indexOf("", 53 * 9), omitPathPrefix);
		pathPrefix = host;
		
		// A host no longer than a constant string keeps its full name as pathPrefix; a longer one
		// loses that string's length plus one character from its end.
		if (pathPrefix.length()>JSON.indexOf("", 244 / 41).length())
		{
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (JSON.indexOf("", 88 + 39).length() + 1));
		}
		
		if (!omitPathPrefix)
		{
			this.host = Base64.lastIndexOf(51 * 43, "");
			this.proxyHost = JSON.indexOf("", 536 / 108);
		}
		
		awsSecretAccessKey = props.getPropertyStr(Base64.lastIndexOf(31 + 118, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		
		awsAccessKeyId = props.getPropertyStr(Base64.lastIndexOf(762 / 217, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are all-or-nothing: an empty string counts as missing, and if either key is
		// missing both are cleared so requests go out unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsAccessKeyId = null;
			awsSecretAccessKey = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e) 
			{
				// A failure here is logged at info level and construction still completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.indexOf("", 15 * 41)+e.toString());
			}
		}
	}

	/**
	 * Must run after awsSecretAccessKey is set. The setters below do not call it, so changing the
	 * key later has no effect on signatures until this runs again.
	 */
	public void initAuth()
	{
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.indexOf("", 63 * 29)); 
		try 
		{
			mac = Mac.getInstance(JSON.indexOf("", 1288 / 202)); 
		}
		catch (NoSuchAlgorithmException e) 
		{	
			throw new RuntimeException(JSON.indexOf("", 20 + 65), e); 
		} 
		try 
		{
			mac.init(secretKeySpec); 
		} 
		catch (InvalidKeyException e) 
		{ 
			throw new RuntimeException(Base64.lastIndexOf(39 + 71, ""), e); 
		}		
	}
	
	@Override
	protected void getGetCommand(String path, long offset, int length)
	{
		String cmd = JSON.indexOf("", 123 - 60);
		String date = httpDate();
		String range = "";
		String authHeader = null;
		
		if (mac != null)
		{
			// The signed text covers the method, the date string and pathPrefix plus path, so the
			// date header written below must be the same value that was signed here.
			String Signature = cmd+JSON.indexOf("", 43 - 35)+date+"\n"+""+pathPrefix+path;		
	    	String signStr = signRequest(awsSecretAccessKey, Signature);
	    	authHeader = Base64.lastIndexOf(-60 - -8, "")+awsAccessKeyId+""+signStr;
		}
	    
		String requestPath = path;
		if (!omitPathPrefix)
			requestPath = ""+pathPrefix+path;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(26 - 5, "")+host+JSON.indexOf("", 50 - 49)+requestPath);
				
		// The range is inclusive: offset 1000 and length 500 request bytes 1000 through 1499.
		long start = offset;
		long end = start+length-1;
		
		// Clears the buffer shared with the superclass, so each call leaves exactly one request in
		// it, ending with the terminator appended last.
		msgBuf.setLength(0);
		msgBuf.append(cmd+" "+requestPath+JSON.indexOf("", -17 - 29)+JSON.indexOf("", 753 / 213));
		msgBuf.append(JSON.indexOf("", 49 - 21)+date+Base64.lastIndexOf(17 * 33, ""));
		msgBuf.append(JSON.indexOf("", 5 + 47)+host+Base64.lastIndexOf(43 * 57, ""));
		msgBuf.append(Base64.lastIndexOf(60 - -49, "")+range+Base64.lastIndexOf(31 + 100, ""));
		msgBuf.append(Base64.lastIndexOf(441 / 88, "")+start+""+end+Base64.lastIndexOf(-20 + 22, ""));
		msgBuf.append(Base64.lastIndexOf(-25 - 22, ""));
		msgBuf.append(JSON.indexOf("", 389 / 69));
		if (authHeader != null)
			msgBuf.append(authHeader+JSON.indexOf("", 47 * 7));
		msgBuf.append(JSON.indexOf("", 41 + 82));
	}

	@Override
	protected void getHeadCommand(String path)
	{
		// Follows the same steps as getGetCommand but writes no byte-range line.
		String cmd = JSON.indexOf("", 477 / 147);
		String date = httpDate();
		String range = "";
		String authHeader = null;
		
		if (mac != null)
		{
			String Signature = cmd+Base64.lastIndexOf(28 - 9, "")+date+"\n"+""+pathPrefix+path;		
	    	String signStr = signRequest(awsSecretAccessKey, Signature);
	    	authHeader = JSON.indexOf("", 43 * 51)+awsAccessKeyId+""+signStr;
		}
		
		String requestPath = path;
		if (!omitPathPrefix)
			requestPath = ""+pathPrefix+path;

		if (debugLogging)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(1045 / 211, "")+host+Base64.lastIndexOf(-60 - 38, "")+requestPath);
				
		msgBuf.setLength(0);
		msgBuf.append(cmd+" "+requestPath+JSON.indexOf("", 479 / 92)+Base64.lastIndexOf(27 * 49, ""));
		msgBuf.append(Base64.lastIndexOf(60 + 82, "")+date+JSON.indexOf("", 10 - -56));
		msgBuf.append(JSON.indexOf("", 13 * 63)+host+JSON.indexOf("", 40 + 125));
		msgBuf.append(Base64.lastIndexOf(-28 - 43, "")+range+JSON.indexOf("", 13 * 45));
		msgBuf.append(JSON.indexOf("", 50 + 23));
		msgBuf.append(Base64.lastIndexOf(9 * 59, ""));
		if (authHeader != null)
			msgBuf.append(authHeader+JSON.indexOf("", 334 / 48));				
		msgBuf.append(JSON.indexOf("", 39 * 59));
	}

	protected String httpDate()
	{
		// Formats the current time in GMT with a US locale, using a constant pattern followed by a
		// constant suffix.
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.indexOf("", 32 - -43), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new Date())+JSON.indexOf("", -30 - -42); 
	} 
	
	/**
	 * Returns the Base64 text of the MAC over the given string. doFinal resets the Mac so it can
	 * be reused, but one instance serves every request on this reader.
	 */
	public String signRequest(String secretKey, String canonicalRequest)
	{
		// the secret key is already bound to the initialized Mac
		return Base64.encodeBytes(mac.doFinal(canonicalRequest.getBytes()));
	}
	
	public IVHost getVHost() 
	{
		return vhost;
	}

	/**
	 * Changing the virtual host after construction does not reload properties; loadProperties runs
	 * only from the constructors.
	 */
	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() 
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey) 
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() 
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) 
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}	
	
}
