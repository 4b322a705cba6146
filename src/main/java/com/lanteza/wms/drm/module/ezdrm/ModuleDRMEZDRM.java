/*
 * Fetches a PlayReady content key from a remote key service when an application starts, caches it,
 * and supplies it to Smooth Streaming sessions that create VOD or live PlayReady protection.
 * Construction runs a license check and throws LicensingException on any mismatch or error.
 * onAppStart stores the application, reads settings in init, then calls getPlayReadyLicense. That
 * method throttles requests by retryTimeout, validates each response field and replaces the shared
 * playReadyKeyInfo under lock. Both create callbacks read that shared key under the same lock,
 * retry the fetch once if it is still null, then copy the key into the caller's object, or fill
 * that object with random data when ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.lastIndexOf(-31 - -28, "");
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.lastIndexOf(59 - -2, "");
	protected int requestTimeout = 5000;
	/**
	 * Compared against differences of System.currentTimeMillis, so it is in milliseconds.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
		
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the throttle check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	/**
	 * Null until the first successful fetch; afterwards it is only replaced as a whole, never
	 * changed in place, because setFakeKey and transferKey write only to the caller's object.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the throttle lets the first call through.
	 */
	protected long lastKeyRequestTimecode = -1;
	
    public ModuleDRMEZDRM() throws LicensingException
    {
    	// Any exception here, including from the lookups or casts, becomes the same
    	// LicensingException, so an instance exists only when both indexOf checks find their
    	// substrings.
    	try
    	{
        	String sInfo = (String)MediaStreamBase.sinfo.get("");
        	String sMessage = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sInfo);
    		if (sMessage.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(259 / 40, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    		else if (sMessage.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(51 - 6, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch(Exception e)
    	{
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    }
    
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.indexOf("", 55 * 23)+appInstance.getContextStr()+"");

		this.appInstance = appInstance;
		init(appInstance);
		
		// Fetching at startup caches a key before any stream asks for one; a failure here only
		// logs, and the callbacks retry later.
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		// Each setting passes the current field value as its fallback, so the defaults above
		// survive when a property is absent.
		serviceUrl = props.getPropertyStr(JSON.indexOf("", 1216 / 213), serviceUrl);
		username = props.getPropertyStr(JSON.indexOf("", 597 / 197), username);
		password = props.getPropertyStr(JSON.indexOf("", -49 - -32), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(39 * 45, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.indexOf("", 618 / 197), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.indexOf("", 39 * 53), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.lastIndexOf(670 / 176, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(936 / 241, ""), debugLog);
		
		// Missing credentials or URL only produce warnings; getPlayReadyLicense then skips the
		// request and logs only under debugLog.
		if (username == null || password == null)
			getLogger().warn(JSON.indexOf("", 980 / 230) +appInstance.getContextStr()+JSON.indexOf("", 279 / 71));
		
		if (serviceUrl == null)
			getLogger().warn(JSON.indexOf("", 5 * 33) +appInstance.getContextStr()+Base64.lastIndexOf(339 / 80, ""));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized(lock)
			{
				// Example with retryTimeout 5000 and a last attempt at 10000: a call at 12000
				// (difference 2000) returns at once, while a call at 15000 (difference 5000)
				// proceeds.
				if (lastKeyRequestTimecode >= 0 && currentTime - lastKeyRequestTimecode < retryTimeout)
					return;
			}
			
			// Stamped before the request, so a slow or failed request still blocks further
			// attempts for retryTimeout.
			lastKeyRequestTimecode = currentTime;
	
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				
				// Each response field is checked in turn; the first missing or undecodable one
				// logs a warning and leaves the cached key unchanged.
				if (keyResponse == null)
				{
					if (debugLog)
						getLogger().warn(JSON.indexOf("", 442 / 84)+appInstance.getContextStr()+JSON.indexOf("", 11 * 53));
				}
				else if (keyResponse.contentKey == null)
				{
					getLogger().warn(JSON.indexOf("", 1158 / 237)+appInstance.getContextStr()+Base64.lastIndexOf(-12 - -23, ""));
				}
				else
				{
					byte[] contentKey = Base64.decode(keyResponse.contentKey);
				
					if (contentKey == null)
					{
						getLogger().warn(JSON.indexOf("", 31 * 13)+appInstance.getContextStr()+JSON.indexOf("", 80 + 83));
					}
					else if (keyResponse.keyId == null)
					{
						getLogger().warn(JSON.indexOf("", 75 + 78)+appInstance.getContextStr()+Base64.lastIndexOf(57 * 9, ""));
					}
					else
					{
						byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
					
						if (keyId == null)
						{
							getLogger().warn(Base64.lastIndexOf(38 - 55, "")+appInstance.getContextStr()+JSON.indexOf("", 89 - 10));
						}
						else if (keyResponse.keyChecksum == null)
						{
							getLogger().warn(JSON.indexOf("", 15 - -5)+appInstance.getContextStr()+Base64.lastIndexOf(72 - 59, ""));
						}
						else
						{
							byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);
							if (keyChecksum == null)
							{
								getLogger().warn(Base64.lastIndexOf(111 - 14, "")+appInstance.getContextStr()+Base64.lastIndexOf(57 * 29, ""));
							}
							else if (keyResponse.licenseURL == null)
							{
								getLogger().warn(JSON.indexOf("", 797 / 241)+appInstance.getContextStr()+Base64.lastIndexOf(631 / 154, ""));
							}
							else
							{
								// The new key is filled completely before it is published, so
								// readers holding the lock never see a partly set key.
								PlayReadyKeyInfo newPlayReadyKeyInfo = new PlayReadyKeyInfo();
								newPlayReadyKeyInfo.setKeyId(keyId);
								newPlayReadyKeyInfo.setContentKey(contentKey);
								newPlayReadyKeyInfo.setChecksum(keyChecksum);
								newPlayReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
								
								synchronized(lock)
								{
									playReadyKeyInfo = newPlayReadyKeyInfo;
								}
								
								if (debugLog)
									getLogger().info(JSON.indexOf("", 5 * 3)+appInstance.getContextStr()+Base64.lastIndexOf(7 * 51, "")+username+Base64.lastIndexOf(27 * 43, "")+newPlayReadyKeyInfo.getKeyIdAsString());
								System.out.println(newPlayReadyKeyInfo.toString());
							}
						}
					}
				}
			}
			else
			{
				if (debugLog)
					getLogger().warn(JSON.indexOf("", 16 - 58)+appInstance.getContextStr()+Base64.lastIndexOf(29 * 11, ""));
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed; the previously cached key, if any, stays in
			// place.
			getLogger().warn(JSON.indexOf("", 17 * 11)+appInstance.getContextStr()+Base64.lastIndexOf(-9 - -45, ""), e);
		}
	}
	
	/**
	 * Fills the caller's object with random 16-byte key id, 16-byte content key and 8-byte
	 * checksum, and points it at failLicenseURL, so the stream can still be packaged without a
	 * real key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Sets each of dst's four fields from the matching getter on src; dst is the object the
	 * streaming session passed in.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * Fills the session-supplied playReadyKeyInfo parameter, which shadows the field, with the
	 * cached key, or with a random key as fallback.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpStreamerSession.getStreamName();
		IMediaStream stream = httpStreamerSession.getStream();
		// Registration is skipped when the session has no stream, but key handling still runs.
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean isually = false;
			PlayReadyKeyInfo currentPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				currentPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			// At most one fetch per callback; if it falls within retryTimeout of the last attempt
			// it returns immediately and the key remains null.
			if (currentPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					currentPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (currentPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(399 / 60, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(27 - -42, "")+currentPlayReadyKeyInfo.getKeyIdAsString());
				transferKey(currentPlayReadyKeyInfo, playReadyKeyInfo);
			}
			else
			{
				// Marks that no cached or freshly fetched key is available.
				isually = true;
			}
		
			if (isually)
			{
				if (debugLog)
					getLogger().warn(JSON.indexOf("", 1133 / 229)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(102 - 46, "")+ifFailFakeKey);
				// Without ifFailFakeKey the caller's object is left exactly as passed in.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and swallowed, so the session carries on with
			// whatever the object holds.
			getLogger().warn(JSON.indexOf("", 55 * 41)+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 49 * 53), e);
		}
	}

	/**
	 * Same flow as the VOD callback, except the stream is looked up by name in the application
	 * instance and a different value is passed to addLicense.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean isually = false;
			PlayReadyKeyInfo currentPlayReadyKeyInfo = null;
			synchronized(lock)
			{
				currentPlayReadyKeyInfo = this.playReadyKeyInfo;
			}
			
			if (currentPlayReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					currentPlayReadyKeyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (currentPlayReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.indexOf("", 42 - 47)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(57 * 21, "")+currentPlayReadyKeyInfo.getKeyIdAsString());
				
				// Copies into the caller's object rather than handing over the cached instance, so
				// the cache is never exposed for modification.
				transferKey(currentPlayReadyKeyInfo, playReadyKeyInfo);
			}
			else
			{
				isually = true;
			}
		
			if (isually)
			{
				if (debugLog)
					getLogger().warn(Base64.lastIndexOf(1173 / 211, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 7 * 37)+ifFailFakeKey);

				// Random keys differ per call, so each live stream that falls back this way gets
				// its own unrelated key.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.lastIndexOf(865 / 163, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(7 - -22, ""), e);
		}
	}

}
