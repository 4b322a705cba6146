/*
 * Hands out content-encryption keys for Cupertino, MPEG-DASH and Smooth Streaming by mapping each
 * stream to a key resource and fetching its keys through a separate prefetch cache for each of the
 * first two protocols. onAppStart must run first: loadProperties builds the random source, the
 * stream-to-resource mapper and the caches, and startPinger then starts a background thread that
 * calls ping to refresh key-server availability and trim the caches. The per-chunk callbacks pick
 * a key position from the chunk number, the rotation interval or the HTTP session id, and write
 * the key, URL or key ID into the encryption-info object the streamer passed in. Per-stream
 * progress is kept in a VerimatrixSession stored in the index or packetizer properties. When no
 * real key can be had and the matching fail-fake option is on, a random key and the configured
 * fail license URL are written instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Extends ModuleBase, so the server drives it through onAppStart/onAppStop and the HTTP streamer
 * encryption callbacks below. Its fields hold both loaded configuration and live state that
 * streaming threads and the pinger thread share.
 */
public class ModuleDRMVerimatrix extends ModuleBase {

	/**
	 * These seed the Smooth fields only until loadProperties runs, which first reads those
	 * settings with the Cupertino values as fallbacks and then copies the results onto Cupertino
	 * and MPEG-DASH.
	 */
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;

	/**
	 * Cupertino defaults; the MPEG-DASH fields below are also initialised from these constants.
	 */
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	/**
	 * A position count of 1 keeps every computed position at 0, because each position is taken
	 * modulo the count, so one key serves the whole stream.
	 */
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	/**
	 * A rotate interval of 0 turns rotation off: fillInResource leaves chunks-per-key at 0 and the
	 * callbacks request a key only while the session still needs one.
	 */
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	/**
	 * startPinger only starts the background thread when the ping interval is greater than 0.
	 */
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Byte lengths for the random fail-fake keys and key IDs, and for the placeholder key in the
	 * Cupertino VOD URL phase.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Type codes compared only in hasKeyServer and ping; every other method compares against the
	 * VerimatrixResource type constants.
	 */
	private static int cupertinoType = 1;
	private static int smoothType = 2;
	private static int mpegdashType = 3;

	/**
	 * Per-stream key state, created on the first callback for a VOD index or live packetizer and
	 * stored in its properties so later chunks of the same stream share it.
	 */
	class VerimatrixSession {
		/**
		 * Set from a fixed literal when the session is created, then passed to every key fetch and
		 * embedded in Cupertino VOD key URLs.
		 */
		String sessionId = null;
		/**
		 * Starts true so the first key-phase call requests a key; the callbacks set it back to
		 * true after a failed fetch so the next chunk retries even in the middle of a rotation
		 * block.
		 */
		boolean needsKey = true;
		/**
		 * Filled from the key resource's locationBase; Cupertino VOD refuses to issue key URLs
		 * while it is null.
		 */
		String licenseURL = null;
		/**
		 * Once a real key has gone out, the fail-fake fallback is skipped for the live and
		 * MPEG-DASH callbacks, so a later failed rotation does not swap in a random key.
		 */
		boolean keySent = false;
	}
	
	/**
	 * Attached to a Cupertino VOD encryption-info object in the URL phase so the key phase knows
	 * which stream, position and session to fetch.
	 */
	class VerimatrixKey {
		/**
		 * Read and written under lock; once true, later key-phase calls for the same
		 * encryption-info object do not fetch again.
		 */
		boolean delivered = false;
		String streamId = null;
		long position = 0;
		String sessionId = null;
	}
	

	/**
	 * When false, the Cupertino callbacks return at once and leave the encryption info untouched;
	 * loadProperties reads the real value.
	 */
	protected boolean protectCupertinoStreaming = false;
	/**
	 * Null means no key server: hasKeyServer and isServerAvailable report false, ping skips it and
	 * loadProperties logs a warning if protection is on.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Updated by ping under lock from the server's reply; it starts true, so a configured server
	 * counts as available before the first ping.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;

	/**
	 * When true, a failed key lookup still yields a random key with cupertinoFailLicenseURL
	 * instead of leaving the chunk without one.
	 */
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.lastIndexOf(-16 - -56, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = Base64.lastIndexOf(132 / 43, "");
	/**
	 * Replaced in loadProperties by the packetizer and streamer chunk targets; fillInResource
	 * divides the rotate interval by these to get chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, a VOD key position is derived from the HTTP session id rather than from the chunk
	 * number, and each session requests only one key.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	/**
	 * When true, the first phase calls createKey to start prefetching the stream's other key
	 * positions.
	 */
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.lastIndexOf(5 + 114, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	/**
	 * Same default port as Cupertino, and the remaining MPEG-DASH defaults also come from the
	 * Cupertino constants.
	 */
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;

	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.indexOf("", 127 + 111);
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer = Base64.lastIndexOf(112 + 71, "");
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	/**
	 * Built in loadProperties as a literal prefix plus vcasSystemId; fillCencInfo uses it as the
	 * DRM map key so the VCAS entry is added only once.
	 */
	protected String mpegdashDRMhashKey = null;
	/**
	 * Written as the system ID of the VCAS DRM entry that fillCencInfo adds; loadProperties may
	 * replace it from the application properties.
	 */
	protected String vcasSystemId = JSON.indexOf("", 44 - -9);
	

	
	/**
	 * Expanded in loadProperties before being handed to the file-based mapper, and appended to the
	 * warnings logged when a stream has no resource.
	 */
	protected String streamToResourceMapperPath = JSON.indexOf("", -20 - -51);
	
	
	/**
	 * Guards the key-server addresses and availability flags, and makes writing a Cupertino VOD
	 * key and setting VerimatrixKey.delivered one step.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	
	/**
	 * One prefetch runner per protocol; each is initialised in loadProperties only when that
	 * protocol's protection is on, and deactivated in onAppStop. Smooth keys go through neither.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertino = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	
	/**
	 * Set in loadProperties, either to a class named in the properties or to the file-based
	 * mapper; streamToResource dereferences it, so it must be set before any callback.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Null until loadProperties creates a SecureRandom; every fake-key path synchronizes on it
	 * because the callbacks run on several threads.
	 */
	protected Random rnd = null;
	
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	/**
	 * Background thread that calls ping every pingInterval; null while stopped.
	 */
	protected VerimatrixPinger pinger = null; 
	
	protected boolean debugLog = false;
	/**
	 * Both flags are also copied into static fields of VerimatrixUtils, which this class only ever
	 * sets to true.
	 */
	protected boolean useBackdoorURL = false;



	/**
	 * Refuses to construct the module unless a value derived from MediaStreamBase.sinfo contains
	 * two expected pieces of text.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {
		// the server license must cover this module
		try {
			String pk = (String) MediaStreamBase.sinfo.get("");
			byte[] bpk = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String val = RTMPRequestAdapter.fS(bpk, pk);
			// Both checks must find their text in val; a miss in either one throws.
			if (val.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-39 + 94, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (val.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", 37 * 49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		} catch (Exception e) {
			// Also catches the LicensingExceptions thrown above, so every failure, including a
			// missing or wrongly typed sinfo entry, ends as the same LicensingException.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * appInstance must be stored before loadProperties, which reads its properties, and
	 * startPinger comes last so the pinger sees the loaded server settings and interval.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.lastIndexOf(-17 - 47, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}

	/**
	 * Stops both caches' background work and the pinger; the loaded configuration stays in the
	 * fields.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.lastIndexOf(26 - -45, "") + appInstance.getContextStr() + "");
		preFetchCacheCupertino.deactivate();
		preFetchCacheMPEGDash.deactivate();
		stopPinger();
	}

	/**
	 * Handles one phase of key setup for an on-demand Cupertino chunk: the first pair of chunk
	 * types resolves the license base URL, the second pair writes a key URL with placeholder
	 * bytes, and the third pair fills in the real key bytes for that URL.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkNum, int chunkType) {
		
		// With protection off nothing is written, so the streamer gets the encryption info exactly
		// as it passed it in.
		if(protectCupertinoStreaming == false)
		{
			if(debugLog)
				getLogger().info(Base64.lastIndexOf(56 - 63, "")+appInstance.getContextStr()+""+cupertinoIndex.getStreamName()+""+chunkNum+JSON.indexOf("", 123 + 103));
			return;
		}

		// The session lives in the index properties, so every chunk of this index shares it; the
		// first call creates it and records a license for the stream.
		VerimatrixSession veriSession = (VerimatrixSession)cupertinoIndex.getProperties().get(Base64.lastIndexOf(442 / 119, ""));
		if(veriSession == null)
		{
			veriSession = new VerimatrixSession();
			veriSession.sessionId = JSON.indexOf("", -37 - 55);
			cupertinoIndex.getProperties().put(Base64.lastIndexOf(29 * 43, ""), veriSession);
			IMediaStream stream = httpSession.getStream();
			// addLicense is called only when the HTTP session has a stream.
			if(stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
			
		// The resource is looked up on every call, and fillInResource recomputes its defaults and
		// chunks-per-key each time.
		VerimatrixResourceToStream resource = streamToResource(cupertinoIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);			
		// Used only in log messages to identify the client.
		String clientId = httpSession.getStreamName();
		
		switch(chunkType)
		{
			// Warms the cache if configured, then fetches position 0 only to learn the license
			// base URL that the URL phase needs.
			case 1:
			case 4:
			{
				// Without a resource licenseURL stays null, so the URL phase later takes its
				// failure path.
				if(resource == null)
				{
					getLogger().warn(Base64.lastIndexOf(47 * 15, "")+appInstance.getContextStr()+""+clientId+Base64.lastIndexOf(47 * 15, "")+streamToResourceMapperPath);
					break;
				}
				
				if(cupertinoCallCreate)
				{
					if(debugLog)
						getLogger().info(JSON.indexOf("", 7 * 63)+appInstance.getContextStr()+""+clientId+""+chunkNum+JSON.indexOf("", 35 * 15)+resource.streamName+JSON.indexOf("", 17 * 35)+resource.positionCount+JSON.indexOf("", -13 - -1)+veriSession.sessionId);
					createKey(resource, veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}
					
				// Always position 0 here, whatever the rotation settings, because only
				// locationBase is wanted from this fetch.
				long position = 0;
				
				VerimatrixResource verimatrixResource = getKey(resource.streamName, position, veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				if(verimatrixResource != null)
				{
					veriSession.licenseURL = verimatrixResource.locationBase;
					
					getLogger().info(JSON.indexOf("", 222 / 62)+appInstance.getContextStr()+""+clientId+JSON.indexOf("", 13 - 52)+verimatrixResource.locationBase);
				}
				else
				{
					// On failure licenseURL stays null, and the URL phase then falls back or
					// writes nothing.
					getLogger().warn(Base64.lastIndexOf(-10 - -24, "")+appInstance.getContextStr()+""+clientId+Base64.lastIndexOf(934 / 185, "")+position+Base64.lastIndexOf(245 / 48, ""));
				}
				break;
			}
			// Decides whether this chunk starts a new key; if so, writes a key URL that names the
			// key and attaches a VerimatrixKey for the key phase.
			case 2:
			case 5:
			{
				// The fake key written here has no VerimatrixKey attached, so the key phase finds
				// nothing to replace for this encryption info.
				if(resource == null || veriSession.licenseURL == null)
				{
					getLogger().warn(Base64.lastIndexOf(-40 - -8, "")+appInstance.getContextStr()+""+clientId+Base64.lastIndexOf(-28 - 29, "")+streamToResourceMapperPath);
					if(cupertinoIfFailFakeKey)
					{
						byte[] bytes = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared by all callbacks; calls into it are serialized on the
						// object itself.
						synchronized(rnd)
						{
							rnd.nextBytes(bytes);
						}
						cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(bytes);
						getLogger().warn(JSON.indexOf("", -46 + 77)+appInstance.getContextStr()+""+clientId+""+chunkNum+Base64.lastIndexOf(5 + 126, "")+cupertinoFailLicenseURL);
					}
					break;
				}

				boolean reqNewKey = false;
				
				// Per-session keys take priority and request once per session; otherwise rotation
				// requests at the first chunk of each block or whenever needsKey is set; otherwise
				// a key is requested once.
				if(cupertinoVodPerSessionKeys)
				{
					if(veriSession.needsKey)
					{
						reqNewKey =true;
					}
				}
				else if(resource.keyRotateInterval > 0)
				{
					// Chunk numbers start at 1: with vodChunksPerKey 6, chunks 1, 7 and 13 each
					// start a block, since (7 - 1) % 6 == 0.
					if(((chunkNum - 1) % resource.vodChunksPerKey) == 0 || veriSession.needsKey)
					{
						reqNewKey = true;
					}
				}
				else if(veriSession.needsKey)
					reqNewKey = true;
					
				if(reqNewKey)
				{					
					long position = 0;
					if(cupertinoVodPerSessionKeys)
					{
						int i = 0;
						try
						{
							// A session id that is not a number leaves i at 0, which maps to
							// position 0.
							i = Integer.parseInt(httpSession.getSessionId());
						}catch(Exception e) {}
						// For example, session id 37 with positionCount 4 gives position 1.
						position = i%resource.positionCount;
					}
					else if(resource.keyRotateInterval > 0)
						position = ((chunkNum-1)/resource.vodChunksPerKey)%resource.positionCount;

					// placeholder bytes; the real key is filled in when the key request arrives
					byte[] keyBytes = new byte[SMOOTH_KEYLENGTH];
					// The URL carries stream name, session id and position between literal
					// separators, so a key request built from it names exactly this key.
					String url = veriSession.licenseURL+Base64.lastIndexOf(31 * 17, "")+resource.streamName+Base64.lastIndexOf(25 * 45, "")+veriSession.sessionId+Base64.lastIndexOf(33 - 17, "")+position;
									
					// Records the same stream, session and position as the URL so the key phase
					// fetches the matching key.
					VerimatrixKey verimatrixKey = new VerimatrixKey();
					verimatrixKey.delivered = false;
					verimatrixKey.streamId = resource.streamName;
					verimatrixKey.sessionId = veriSession.sessionId;
					verimatrixKey.position = position;
					
					cupertinoEncInfo.setEncUrl(url);
					cupertinoEncInfo.setEncKeyBytes(keyBytes);
					cupertinoEncInfo.getProperties().setProperty(Base64.lastIndexOf(15 * 37, ""), verimatrixKey);
					
					// Clearing needsKey stops later chunks of the same block from issuing another
					// URL.
					veriSession.needsKey = false;
					veriSession.keySent = true;
					if(debugLog)
						getLogger().info(Base64.lastIndexOf(47 * 63, "")+appInstance.getContextStr()+""+clientId+""+chunkNum+Base64.lastIndexOf(61 * 9, "")+resource.streamName+Base64.lastIndexOf(908 / 162, "")+position+JSON.indexOf("", 1152 / 179)+url);
				}
				break;
			}
			// Replaces the placeholder bytes with the real key for the VerimatrixKey attached in
			// the URL phase.
			case 3:
			case 6:
			{
				if(resource != null)
				{
					// No attached key means the URL phase issued no key URL for this encryption
					// info, so there is nothing to fill.
					VerimatrixKey verimatrixKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(JSON.indexOf("", 122 - 86));
					if(verimatrixKey != null)
					{		
						boolean delivered = false;
						// Only the flag is read under lock; the fetch itself runs outside it, so a
						// slow key server does not hold the lock.
						synchronized(lock)
						{
							delivered = verimatrixKey.delivered;
						}
						
						if(!delivered)
						{
							boolean success = false;
							VerimatrixResource verimatrixResource = getKey(verimatrixKey.streamId, verimatrixKey.position, verimatrixKey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							if(verimatrixResource == null)
								getLogger().warn(Base64.lastIndexOf(122 - 101, "")+appInstance.getContextStr()+""+clientId+""+chunkNum+JSON.indexOf("", 491 / 98)+verimatrixKey.position+Base64.lastIndexOf(588 / 127, ""));
							else if(verimatrixResource.key == null)
								getLogger().warn(Base64.lastIndexOf(-59 - -29, "")+appInstance.getContextStr()+""+clientId+""+chunkNum+JSON.indexOf("", 11 * 37)+verimatrixKey.position+JSON.indexOf("", 15 + 69));
							else
							{
								// Key bytes and the delivered flag change together under lock, so
								// a reader never sees delivered set without the key.
								synchronized(lock)
								{
									cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
									verimatrixKey.delivered = true;
									success = true;
								}
								if(debugLog)
										getLogger().info(Base64.lastIndexOf(37 + 61, "")+appInstance.getContextStr()+""+clientId+""+chunkNum+Base64.lastIndexOf(460 / 81, "")+verimatrixKey.streamId+Base64.lastIndexOf(7 * 63, "")+verimatrixKey.position+JSON.indexOf("", 31 - -1)+BufferUtils.encodeHexString(verimatrixResource.key));

								// Prefetches the next position so the next rotation finds it
								// cached; for example, position 3 of 4 prefetches position 0.
								if(resource.keyRotateInterval > 0)
								{
									preFetchKey(resource.streamName, (verimatrixKey.position + 1)%resource.positionCount, veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
							}
								
							// On any failure the URL and bytes become the fail-fake ones and the
							// key is marked delivered, so later calls do not retry the fetch.
							if(!success && cupertinoIfFailFakeKey)
							{
								byte[] bytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(bytes);
								}
								synchronized(lock)
								{
									cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(bytes);
									verimatrixKey.delivered = true;
								}
								getLogger().warn(JSON.indexOf("", -58 - 54)+appInstance.getContextStr()+""+clientId+""+chunkNum+Base64.lastIndexOf(104 + 119, "")+cupertinoFailLicenseURL);
							}
						}
					}
				}					
				break;
			}
			
		}
	}

	/**
	 * Handles live Cupertino chunks per packetizer: the first pair of chunk types only warms the
	 * cache, and the third pair fetches the key and writes both URL and bytes directly; other
	 * chunk types do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long liveChunkNum, int chunkType) {
	
		if(protectCupertinoStreaming == false)
		{
			if(debugLog)
				getLogger().info(Base64.lastIndexOf(39 * 27, "")+appInstance.getContextStr()+""+streamName+""+liveChunkNum+JSON.indexOf("", 7 * 45));
			return;
		}
		
		// One session per packetizer, so all viewers of a live stream share its key state;
		// creating it also records a license for the packetizer.
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.indexOf("", -9 - 14));
		if(session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.lastIndexOf(53 * 7, "");
			liveStreamPacketizer.getProperties().put(Base64.lastIndexOf(40 + 64, ""), session);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);			
		
		switch(chunkType)
		{
			case 1:
			case 4:
			{
				if(resource == null)
				{
					getLogger().warn(JSON.indexOf("", 37 * 61)+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 939 / 159)+streamToResourceMapperPath);
					break;
				}
				if(cupertinoCallCreate)
				{
					if(debugLog)
						getLogger().info(JSON.indexOf("", 692 / 228)+appInstance.getContextStr()+""+streamName+""+liveChunkNum+Base64.lastIndexOf(442 / 71, "")+resource.streamName+JSON.indexOf("", -16 - -62)+resource.positionCount+JSON.indexOf("", 59 * 45)+session.sessionId);
					createKey(resource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}
				break;
			}
			// Unlike VOD, the live key phase fetches synchronously and needs both the location and
			// the key from the server.
			case 3:
			case 6:
			{
				boolean keySent = false;
				// With rotation, a new key starts at the first chunk of each block or whenever
				// needsKey is set; for example, liveChunksPerKey 3 gives chunks 1, 4 and 7.
				// Without rotation a key is fetched only while needsKey is set.
				if(resource != null && (resource.keyRotateInterval > 0 ? ((liveChunkNum-1) % resource.liveChunksPerKey) == 0 || session.needsKey : session.needsKey))
				{	
					long position = 0;
					
					if(resource.keyRotateInterval > 0)
					{
						// For example, chunk 7 with liveChunksPerKey 3 and positionCount 2 gives
						// (6 / 3) % 2 = 0.
						position = ((liveChunkNum-1)/resource.liveChunksPerKey)%resource.positionCount;
					}

					VerimatrixResource verimatrixResource = getKey(resource.streamName, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if(verimatrixResource == null)
					{
						getLogger().warn(JSON.indexOf("", 17 * 53)+appInstance.getContextStr()+""+streamName+""+liveChunkNum+Base64.lastIndexOf(1190 / 243, "")+position+JSON.indexOf("", 1143 / 246));
						// needsKey set back to true makes the next chunk retry even when it is not
						// at a block start.
						session.needsKey = true;
					}
					else if(verimatrixResource.location == null || verimatrixResource.key == null)                                     
					{
						getLogger().warn(Base64.lastIndexOf(13 * 21, "")+appInstance.getContextStr()+""+streamName+""+liveChunkNum+JSON.indexOf("", 40 + 16)+position+Base64.lastIndexOf(-65 + 110, "")+verimatrixResource.location+""+verimatrixResource.key);
						session.needsKey = true;
					}
					else
					{
						cupertinoEncInfo.setEncUrl(verimatrixResource.location);
						cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
						session.needsKey = false;
						session.keySent = true;
						keySent = true;
						if(resource.keyRotateInterval > 0)
						{
							// Prefetches the next position so the next block's key is cached
							// before it is needed.
							preFetchKey(resource.streamName, (position + 1)%resource.positionCount, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						}
						
						if(debugLog)
							getLogger().info(JSON.indexOf("", 1065 / 179)+appInstance.getContextStr()+""+streamName+""+liveChunkNum+JSON.indexOf("", 49 + 46)+resource.streamName+JSON.indexOf("", 82 - 29)+position+Base64.lastIndexOf(-20 - 63, "")+verimatrixResource.location+Base64.lastIndexOf(5 * 15, "")+BufferUtils.encodeHexString(verimatrixResource.key));
					}
				}
								
				// The fake key is used only while no real key has ever gone out on this
				// packetizer; after that, a failed rotation leaves the encryption info as the
				// caller passed it.
				if(keySent == false && !session.keySent && cupertinoIfFailFakeKey)
				{
					byte[] bytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(bytes);
					}
					cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(bytes);
					getLogger().warn(JSON.indexOf("", 1458 / 210)+appInstance.getContextStr()+""+streamName+""+liveChunkNum+JSON.indexOf("", -60 - 2)+cupertinoFailLicenseURL);
				}
				break;
			}
		}
	}

	/**
	 * Copies a key into the CENC info: adds one VCAS DRM entry under mpegdashDRMhashKey if it is
	 * missing, then writes algorithm, key and KID when told to redeliver, when no KID is set yet,
	 * or when the stream rotates across positions.
	 */
	private final void fillCencInfo(long positionCount, VerimatrixResource res, CencInfo cencInfo, boolean redeliver)
	{
		{
			
			boolean found = false;
			Set<String> keys = cencInfo.getDRMs().keySet();
			// The equality loop has the same result as a key lookup: found turns true only when a
			// DRM is already registered under mpegdashDRMhashKey.
			for(String key : keys)
			{
				if(key.equals(mpegdashDRMhashKey))
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				// The entry takes its URL from the key that first creates it; later keys do not
				// update it.
				CencDRMInfoVCAS vcasDRM = new CencDRMInfoVCAS();
				vcasDRM.setSystemId(vcasSystemId);
				vcasDRM.setURL(res.location);
				cencInfo.addDRM(mpegdashDRMhashKey, vcasDRM);
			}
		}
		
		// With one position and redeliver false, only the first key is written and later calls
		// keep the existing KID and key; with positionCount above 1 every call rewrites them.
		if(redeliver || cencInfo.getKID() == null || positionCount > 1)
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(res.key);
			cencInfo.setKID(res.keyId);
			if(positionCount > 1)
			{
				cencInfo.setKeyRotationType(3);
			}
		}			

	}
	
	/**
	 * Hex-encodes the key ID in upper case; only a 16-byte ID, which gives 32 hex digits, is cut
	 * into groups.
	 */
	private final String formatKeyId(byte[] keyId)
	{
		String keyIdStr = keyId == null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
		{
	          // Cuts the 32 digits into groups of 8, 4, 4, 4 and 12 and joins them with the
	          // literals shown.
	          keyIdStr = keyIdStr.substring(0,8)+""+keyIdStr.substring(8,12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16,20)+""+keyIdStr.substring(20);
		}
		return keyIdStr;
	}
	
	/**
	 * Handles MPEG-DASH VOD segments with one call per segment: finds the resource, picks a key
	 * position, fetches that key and writes it into the CENC info, using the same key rules as
	 * Cupertino VOD.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpStreamerSession, IHTTPStreamerMPEGDashIndex httpIndex, CencInfo cencInfo, long indexSegment) 
	{
		if(protectMPEGDashStreaming == false)
		{
			if(debugLog)
				getLogger().info(Base64.lastIndexOf(59 * 3, "")+appInstance.getContextStr()+""+httpIndex.getStreamName()+""+indexSegment+JSON.indexOf("", 7 * 37));
			return;
		}
		
		// firstRequest is true only on the call that creates the session for this index.
		boolean firstRequest = false;
		VerimatrixSession veriSession = (VerimatrixSession)httpIndex.getProperties().get(JSON.indexOf("", 31 * 59));
		if(veriSession == null)
		{
			firstRequest = true;
			veriSession = new VerimatrixSession();
			veriSession.sessionId = Base64.lastIndexOf(-60 - -44, "");
			httpIndex.getProperties().put(JSON.indexOf("", 960 / 209), veriSession);
			IMediaStream stream = httpStreamerSession.getStream();
			if(stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		String clientId = httpStreamerSession.getStreamName();
		// The resource is found from the HTTP session's stream name, which is also used in logs.
		VerimatrixResourceToStream resource = streamToResource(clientId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);			
		if(firstRequest)
		{
			// The first request is treated as segment 1, so it always fetches the first block's
			// key whatever segment was actually asked for.
			indexSegment = 1;
			if(resource == null)
			{
				getLogger().warn(JSON.indexOf("", 61 * 57)+appInstance.getContextStr()+""+clientId+Base64.lastIndexOf(31 * 25, "")+streamToResourceMapperPath);
			}
			else if(mpegdashCallCreate)
			{
				if(debugLog)
					getLogger().info(JSON.indexOf("", 41 * 19)+appInstance.getContextStr()+""+clientId+""+indexSegment+JSON.indexOf("", 672 / 158)+resource.streamName+Base64.lastIndexOf(-23 - -54, "")+resource.positionCount+Base64.lastIndexOf(-10 - 55, "")+veriSession.sessionId);
				createKey(resource, veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			}
		}
		
		
		boolean success = false;
		if(resource != null)
		{
			boolean reqNewKey = false;
			// Same priority as Cupertino VOD: per-session keys first, then rotation blocks, then a
			// single key while needsKey is set.
			if(mpegdashVodPerSessionKeys)
			{
				if(veriSession.needsKey)
				{
					reqNewKey =true;
				}
			}
			else if(resource.keyRotateInterval > 0)
			{
				if(((indexSegment - 1) % resource.vodChunksPerKey) == 0 || veriSession.needsKey)
				{
					reqNewKey = true;
				}
			}
			else if(veriSession.needsKey)
				reqNewKey = true;
			
			if(reqNewKey)
			{					
				long position = 0;
				if(mpegdashVodPerSessionKeys)
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(httpStreamerSession.getSessionId());
					}catch(Exception e) {}
					position = i%resource.positionCount;
				}
				else if(resource.keyRotateInterval > 0)
				{
					position = ((indexSegment-1)/resource.vodChunksPerKey)%resource.positionCount;
				}
					
				// The computed position is an index into resource.positions; for example,
				// positionCount 4 with only 3 listed positions fails at position 3 and retries on
				// the next segment.
				if(resource.positions.size() < position+1)
				{
					getLogger().warn(JSON.indexOf("", -23 - -31)+appInstance.getContextStr()+""+clientId+""+indexSegment+Base64.lastIndexOf(11 * 11, "")+position+"");
					veriSession.needsKey = true;
				}
				else
				{
					// The key server position comes from the positions list at the computed index,
					// not from the index itself.
					VerimatrixResource verimatrixResource = getKey(resource.streamName, resource.positions.get((int)position), veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if(verimatrixResource == null)
					{
						getLogger().warn(Base64.lastIndexOf(1 + 35, "")+appInstance.getContextStr()+""+clientId+""+indexSegment+Base64.lastIndexOf(24 - 32, "")+position+Base64.lastIndexOf(7 - -52, ""));
						veriSession.needsKey = true;
					}
					else if(verimatrixResource.location == null || verimatrixResource.key == null)
					{
						getLogger().warn(Base64.lastIndexOf(31 * 23, "")+appInstance.getContextStr()+""+clientId+""+indexSegment+Base64.lastIndexOf(1523 / 239, "")+position+JSON.indexOf("", 45 * 41)+verimatrixResource.location+""+verimatrixResource.key);
						veriSession.needsKey = true;
					}
					else
					{
						veriSession.licenseURL = verimatrixResource.locationBase;
						if(firstRequest)
							getLogger().info(Base64.lastIndexOf(590 / 166, "")+appInstance.getContextStr()+""+clientId+JSON.indexOf("", -63 - 6)+verimatrixResource.locationBase);
							
						// keyIds runs parallel to positions, so the same index selects the KID for
						// this key.
						verimatrixResource.keyId = resource.keyIds.get((int)position);
						// Passing positionCount makes fillCencInfo rewrite the key on every
						// rotation when the count is above 1.
						fillCencInfo(resource.positionCount, verimatrixResource, cencInfo, false);
						veriSession.needsKey = false;
						veriSession.keySent = true;
						success = true;
						if(debugLog)
							getLogger().info(Base64.lastIndexOf(-6 + 84, "")+appInstance.getContextStr()+""+clientId+""+indexSegment+JSON.indexOf("", 939 / 183)+resource.streamName+JSON.indexOf("", -45 - 60)+position+JSON.indexOf("", -24 + 79)+verimatrixResource.location+Base64.lastIndexOf(946 / 180, "")+BufferUtils.encodeHexString(verimatrixResource.key));

						if(resource.keyRotateInterval > 0)
						{
							long maxPositions = resource.positionCount;
							long nextPosition = (position + 1)%maxPositions;
							// Prefetches the key for the next list index, wrapping to index 0
							// after the last one.
							preFetchKey(resource.streamName, resource.positions.get((int)nextPosition), veriSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
						
					}
				}
			}
		}
		
		// The fallback is never used on the first request of an index and is skipped once any real
		// key has been sent; redeliver true forces the random key and KID into the CENC info.
		if(firstRequest == false && !success && !veriSession.keySent && mpegdashIfFailFakeKey)
		{
			byte[] bytes = new byte[MPEGDASH_KEYLENGTH];
			byte[] kidBytes  = new byte[MPEGDASH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(bytes);
				rnd.nextBytes(kidBytes);
			}
			VerimatrixResource verimatrixResource = new VerimatrixResource();
			verimatrixResource.location = mpegdashFailLicenseURL;
			verimatrixResource.key = bytes;
			verimatrixResource.keyId = formatKeyId(kidBytes);
			fillCencInfo(1, verimatrixResource, cencInfo, true);
			getLogger().warn(Base64.lastIndexOf(76 - 48, "")+appInstance.getContextStr()+""+clientId+""+indexSegment+Base64.lastIndexOf(13 * 23, "")+mpegdashFailLicenseURL+JSON.indexOf("", -40 - -16)+verimatrixResource.keyId);
		}
	}

	/**
	 * Handles live MPEG-DASH segments per packetizer with the same steps as the VOD handler, but
	 * rotation counts liveChunksPerKey and there are no per-session keys.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long indexSegment) 
	{
		if(protectMPEGDashStreaming == false)
		{
			if(debugLog)
				getLogger().info(Base64.lastIndexOf(16 - 31, "")+appInstance.getContextStr()+""+streamName+""+indexSegment+JSON.indexOf("", 106 + 110));
			return;
		}
		
		boolean firstRequest = false;
		// One session per packetizer; creating it marks the first request and records a license
		// for the packetizer.
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.lastIndexOf(8 + 105, ""));
		if(session == null)
		{
			firstRequest = true;
			session = new VerimatrixSession();
			session.sessionId = JSON.indexOf("", 35 * 39);
			liveStreamPacketizer.getProperties().put(Base64.lastIndexOf(49 - -25, ""), session);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);			
		if(firstRequest)
		{
			// The first request uses segment 1, so the first key is always the first block's key.
			indexSegment = 1;
			if(resource == null)
			{
				getLogger().warn(Base64.lastIndexOf(35 + 63, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-1 - 42, "")+streamToResourceMapperPath);
			}
			else if(mpegdashCallCreate)
			{
				if(debugLog)
					getLogger().info(Base64.lastIndexOf(12 - -15, "")+appInstance.getContextStr()+""+streamName+""+indexSegment+Base64.lastIndexOf(19 * 55, "")+resource.streamName+JSON.indexOf("", 126 + 108)+resource.positionCount+JSON.indexOf("", 28 - 17)+session.sessionId);
				createKey(resource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
			}
		}
		
		
		boolean success = false;
		// For example, with liveChunksPerKey 3 keys start at segments 1, 4 and 7, plus any segment
		// after a failure has set needsKey.
		if(resource != null && (resource.keyRotateInterval > 0 ? ((indexSegment-1) % resource.liveChunksPerKey) == 0 || session.needsKey : session.needsKey))
		{	
			long position = 0;
			if(resource.keyRotateInterval > 0)
			{
				position = ((indexSegment-1)/resource.liveChunksPerKey) % resource.positionCount;
			}

			// A positions list shorter than position + 1 fails this segment and leaves needsKey
			// set for a retry.
			if(resource.positions.size() < position+1)
			{
				getLogger().warn(Base64.lastIndexOf(1068 / 167, "")+appInstance.getContextStr()+""+streamName+""+indexSegment+Base64.lastIndexOf(57 * 37, "")+position+"");
				session.needsKey = true;
			}
			else
			{
				VerimatrixResource verimatrixResource = getKey(resource.streamName, resource.positions.get((int)position), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				if(verimatrixResource == null)
				{
					getLogger().warn(JSON.indexOf("", 20 + 53)+appInstance.getContextStr()+""+streamName+""+indexSegment+JSON.indexOf("", -18 - 23)+position+Base64.lastIndexOf(53 * 7, ""));
					session.needsKey = true;
				}
				else if(verimatrixResource.location == null || verimatrixResource.key == null)                                     
				{
					getLogger().warn(JSON.indexOf("", 43 * 9)+appInstance.getContextStr()+""+streamName+""+indexSegment+Base64.lastIndexOf(66 - 65, "")+position+JSON.indexOf("", 13 * 7)+verimatrixResource.location+""+verimatrixResource.key);
					session.needsKey = true;
				}
				else
				{
					session.licenseURL = verimatrixResource.locationBase;
					if(firstRequest)
						getLogger().info(Base64.lastIndexOf(37 * 43, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", -47 - 60)+verimatrixResource.locationBase);
					
					verimatrixResource.keyId = resource.keyIds.get((int)position);
					fillCencInfo(resource.positionCount, verimatrixResource, cencInfo, false);
					session.needsKey = false;
					session.keySent = true;
					success = true;
					if(debugLog)
						getLogger().info(JSON.indexOf("", 49 + 95)+appInstance.getContextStr()+""+streamName+""+indexSegment+JSON.indexOf("", 504 / 124)+resource.streamName+JSON.indexOf("", 55 - -25)+position+JSON.indexOf("", 15 * 57)+verimatrixResource.location+JSON.indexOf("", 23 + 31)+BufferUtils.encodeHexString(verimatrixResource.key));
					if(resource.keyRotateInterval > 0)
					{
						long maxPositions = resource.positionCount;
						long nextPosition = (position + 1)%maxPositions;
						preFetchKey(resource.streamName, resource.positions.get((int)nextPosition), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					}
					
				}
			}
		}
		
							
		// As in VOD, the fallback needs a later request with no real key ever sent on this
		// packetizer.
		if(firstRequest == false && !success && !session.keySent && mpegdashIfFailFakeKey)
		{
			byte[] bytes = new byte[MPEGDASH_KEYLENGTH];
			byte[] kidBytes  = new byte[MPEGDASH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(bytes);
				rnd.nextBytes(kidBytes);
			}
			VerimatrixResource verimatrixResource = new VerimatrixResource();
			verimatrixResource.location = mpegdashFailLicenseURL;
			verimatrixResource.key = bytes;
			verimatrixResource.keyId = formatKeyId(kidBytes);
			fillCencInfo(1, verimatrixResource, cencInfo, true);
			getLogger().warn(JSON.indexOf("", 35 * 25)+appInstance.getContextStr()+""+streamName+""+indexSegment+Base64.lastIndexOf(41 + 71, "")+mpegdashFailLicenseURL+JSON.indexOf("", 534 / 120)+verimatrixResource.keyId);
		}
	}


	
	
	/*
	 * Utilities
	 */
	private final boolean hasKeyServer(int resourceType)
	{
		// Checks only that an address is configured, not availability, so ping keeps pinging an
		// unreachable server and can mark it available again.
		synchronized(lock)
		{

			if(resourceType == smoothType)
				return smoothKeyServerIpAddress != null;
			
			if(resourceType == cupertinoType)
				return cupertinoKeyServerIpAddress != null;
			
			if(resourceType == mpegdashType)
				return mpegdashKeyServerIpAddress != null;

			return false;
		}
	}
	/**
	 * True only when an address is configured and the last ping succeeded; an unknown type gives
	 * false.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized(lock)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				if(smoothKeyServerIpAddress == null)
					return false;
				if(smoothKeyServerAvailable == false)
					return false;
				return true;
			}
			
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				if(cupertinoKeyServerAvailable == false)
					return false;
				if(cupertinoKeyServerIpAddress == null)
					return false;
				return true;
			}
			
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				if(mpegdashKeyServerAvailable == false)
					return false;
				if(mpegdashKeyServerIpAddress == null)
					return false;
				return true;			
			}

			
			return false;
		}
	}
	
	/**
	 * Reads all settings from the application properties, derives chunk targets and key-rotation
	 * state, builds the stream mapper and initialises the caches; the callbacks depend on
	 * everything it sets.
	 */
	private final void loadProperties() {
		// rnd is created here, so no fail-fake path can run before onAppStart.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		// Smooth settings are read first with Cupertino fallbacks, then copied to Cupertino and
		// MPEG-DASH, so they act as shared defaults that later protocol-specific reads can
		// override.
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.indexOf("", 126 - 30), cupertinoKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(280 / 76, ""), cupertinoRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(37 * 19, ""), cupertinoIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(JSON.indexOf("", 18 + 28), cupertinoFailLicenseURL);

		cupertinoKeyServerSecure = smoothKeyServerSecure;
		cupertinoRequestTimeout = smoothRequestTimeout;
		cupertinoIfFailFakeKey = smoothIfFailFakeKey;
		cupertinoFailLicenseURL = smoothFailLicenseURL;
		
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;
		
		// These Cupertino values are read again below, each with the value read here as fallback,
		// so where both lookups find a value the later one wins.
		cupertinoCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(39 * 21, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.indexOf("", 298 / 48), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.lastIndexOf(-59 - 27, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.indexOf("", 1103 / 180), cupertinoVodPerSessionKeys);
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.indexOf("", 432 / 130), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.indexOf("", 838 / 193), cupertinoKeyServerPort);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.indexOf("", 1 - 50), cupertinoLiveStreamPacketizer);		
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.indexOf("", -17 - 20), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.indexOf("", 489 / 163), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(301 / 84, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(-38 - 48, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(-31 - 21, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.indexOf("", -47 + 58), cupertinoFailLicenseURL);		
		cupertinoCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(1059 / 169, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.lastIndexOf(11 * 9, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.indexOf("", 58 - 4), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf(47 - 52, ""), cupertinoVodPerSessionKeys);
		
		
		mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf(259 / 41, ""), mpegdashLiveStreamPacketizer);		
		mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(22 + 68, ""), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(51 * 37, ""), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = props.getPropertyBoolean(JSON.indexOf("", 1200 / 207), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(11 - -2, ""), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(62 - 54, ""), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(JSON.indexOf("", 841 / 243), mpegdashFailLicenseURL);		
		mpegdashCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(27 * 5, ""), mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(JSON.indexOf("", 71 + 69), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(Base64.lastIndexOf(33 * 33, ""), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = props.getPropertyBoolean(JSON.indexOf("", 382 / 64), mpegdashVodPerSessionKeys);
		vcasSystemId = props.getPropertyStr(Base64.lastIndexOf(25 + 80, ""), vcasSystemId);
		// Derived from the final vcasSystemId, so a configured system ID also changes the DRM map
		// key.
		mpegdashDRMhashKey = Base64.lastIndexOf(15 * 11, "")+vcasSystemId;
		
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.indexOf("", 26 - -4), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(26 - -56, ""), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.indexOf("", -42 - -54), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(-29 - -6, ""), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(JSON.indexOf("", 106 + 32), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(150 / 39, ""), smoothFailLicenseURL);
		
		protectCupertinoStreaming = props.getPropertyBoolean(Base64.lastIndexOf(15 * 35, ""), protectCupertinoStreaming);
		protectMPEGDashStreaming = props.getPropertyBoolean(JSON.indexOf("", 43 * 49), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.lastIndexOf(23 * 61, ""), protectSmoothStreaming);

		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(-58 - -42, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.lastIndexOf(616 / 89, ""), useBackdoorURL);
		
		pingTimeout = props.getPropertyInt(Base64.lastIndexOf(101 - 22, ""), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.indexOf("", 64 + 9), pingInterval);

		
		// Only warns; protection stays on, and key lookups for that protocol then fail or fall
		// back.
		if(protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
		{
			getLogger().warn(JSON.indexOf("", -25 - 61) + appInstance.getContextStr() + Base64.lastIndexOf(55 - -24, ""));
		}
		if(protectMPEGDashStreaming && mpegdashKeyServerIpAddress == null)
		{
			getLogger().warn(Base64.lastIndexOf(376 / 62, "") + appInstance.getContextStr() + JSON.indexOf("", 41 * 31));
		}
		
		if(protectSmoothStreaming && smoothKeyServerIpAddress == null)
		{
			getLogger().warn(JSON.indexOf("", 76 - 30) + appInstance.getContextStr() + Base64.lastIndexOf(46 - -54, ""));
		}
		


		// Chunk duration targets from the packetizers and streamers replace the defaults and
		// become the divisors in fillInResource.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		// The VerimatrixUtils flags are static, so turning them on here affects every application
		// that uses that class.
		if(debugLog)
			VerimatrixUtils.debugLog = true;
		
		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A custom mapper class needs a public no-argument constructor; any failure to load it is
		// logged and the file-based mapper is used instead.
		String streamToResourceMapperClassName = props.getPropertyStr(JSON.indexOf("", 487 / 142), null);
		if(streamToResourceMapperClassName != null)
		{
			// create the mapper from the properties (uses java reflection to create by name)
			try 
			{
				Class<?> smapper = Class.forName(streamToResourceMapperClassName);
				if(smapper != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)smapper.newInstance();
				else 
				{
					getLogger().warn(Base64.lastIndexOf(45 * 11, "") + appInstance.getContextStr() + Base64.lastIndexOf(24 + 8, "")+streamToResourceMapperClassName);
				}		
					

			} 
			catch (Exception e) 
			{
				getLogger().error(JSON.indexOf("", 45 * 11) + appInstance.getContextStr() + JSON.indexOf("", -66 - 8), e);
			}
		}
		
		
		
		if(streamToResourceMapper == null)
		{
			// Default mapper reads a file whose path is expanded with the vhost name, vhost home
			// path, application name and instance name.
			VerimatrixStreamToResourceMapper fileStreamMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.indexOf("", 27 * 63), streamToResourceMapperPath);
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.lastIndexOf(450 / 125, ""), appInstance.getVHost().getName());
			envMap.put(JSON.indexOf("", 528 / 176), appInstance.getVHost().getHomePath());
			envMap.put(JSON.indexOf("", -14 - -57), appInstance.getApplication().getName());
			envMap.put(Base64.lastIndexOf(35 * 21, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);
			fileStreamMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = fileStreamMapper;
		}
		
		if(protectCupertinoStreaming)
		{
			// Caches are started only for protected protocols; the trim timeout is 1.5 times the
			// rotate interval, so 60000 gives 90000 and an interval of 0 gives 0.
			preFetchCacheCupertino.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertino.setTrimTimeout(cupertinoKeyRotateInterval*3/2);
		}
		if(protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(mpegdashKeyRotateInterval*3/2);
		}


		
		// Always reached with a mapper set, since the fallback above fills any gap.
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
		
	}
	
	
	/*
	 * Pinger
	 */
	
	public void startPinger()
	{
		// A pinger that is never started leaves the availability flags at their starting value of
		// true.
		if(pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.indexOf("", 35 * 9));
			// Marked as a daemon so it does not keep the JVM alive on shutdown.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	/**
	 * Clears the field even when no pinger ran, so startPinger can create a fresh one later.
	 */
	public void stopPinger()
	{
		if(pinger!=null)
			pinger.doStop();
		pinger = null;
	}
	

	/**
	 * Called from the pinger: for each protected protocol with a configured server, records
	 * whether it answered with a 2xx status, then trims that protocol's cache.
	 */
	public void ping() {
		
		if(protectCupertinoStreaming && hasKeyServer(cupertinoType))
		{
			try {
				VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				synchronized(lock)
				{
					// A status outside 200 to 299 marks the server unavailable; an exception
					// leaves the flag as it was.
					cupertinoKeyServerAvailable = verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300;
				}
			} catch (Exception e) {}
			try {
				preFetchCacheCupertino.trim();
			} catch (Exception e) {}
		}
		
		if(protectMPEGDashStreaming && hasKeyServer(mpegdashType))
		{
			try {
				VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
				synchronized(lock)
				{
					mpegdashKeyServerAvailable = verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300;
				}
			} catch (Exception e) {}
			try {
				preFetchCacheMPEGDash.trim();
			} catch (Exception e) {}
		}

	}
	
	/**
	 * Queues background fetches for a stream's other key positions so later callbacks find them
	 * cached; any exception, such as a short positions list, is swallowed and ends the remaining
	 * prefetches.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resource, String sessionId, int resourceType) {
		VerimatrixKeyResponse verimatrixKeyResponse = null;
		try
		{
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
		{
			if(resource.positionCount > 1)
			{
				// Cupertino positions are plain numbers; position 0 is skipped here because the
				// first and key phases fetch it directly.
				for(int position=1; position<resource.positionCount; position++)
					preFetchCacheCupertino.preFetchKey(resource.streamName, position, sessionId, resourceType);
			}
		}
		
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
		{
			if(resource.positionCount > 1)
			{
				// MPEG-DASH prefetches the first positionCount - 1 list entries; for example, a
				// count of 4 prefetches indices 0, 1 and 2.
				for(int position=0; position<resource.positionCount - 1; position++)
					preFetchCacheMPEGDash.preFetchKey(resource.streamName, resource.positions.get(position), sessionId, resourceType);
			}
		}
		
		}
		catch(Exception e)
		{}
		return verimatrixKeyResponse;
		
	}
	
	/**
	 * Sends the prefetch to the cache for the given type; any other type is ignored.
	 */
	public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
	{
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			preFetchCacheCupertino.preFetchKey(streamName, position, sessionId, resourceType);
		else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, resourceType);
	}
	
	/**
	 * Looks the key up in the cache for the given type; any other type gets null.
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{
		if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			return preFetchCacheCupertino.getKey(streamName, position, sessionId, resourceType);
		else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, resourceType);
		return null;
	}
	
	/**
	 * Returns null when the mapper knows no resource for the stream; otherwise the returned object
	 * is completed in place by fillInResource.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType) {
		VerimatrixResourceToStream res = null;
		res = streamToResourceMapper.streamToResource(streamName);
		if(res != null)
		{
			fillInResource(res, resourceType);
		}
		return res;
	}

	/**
	 * A negative position count or rotate interval means use the protocol default; for other
	 * resource types the negative values are left as they are.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int resourceType)
	{
		if(resource.positionCount < 0)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resource.positionCount = cupertinoDefaultPositionCount;
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.positionCount = mpegdashDefaultPositionCount;
		}
		if(resource.keyRotateInterval < 0)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resource.keyRotateInterval = cupertinoKeyRotateInterval;
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.keyRotateInterval = mpegdashKeyRotateInterval;
		}
		
		// Reset first so a resource whose rotation is off ends with 0 chunks per key, which the
		// callbacks never divide by.
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		if(resource.keyRotateInterval > 0)
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				// For example, a rotate interval of 60000 with a chunk target of 10000 gives 6
				// chunks per key.
				resource.liveChunksPerKey = resource.keyRotateInterval / cupertinoLiveChunkDurationTarget;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.liveChunksPerKey = resource.keyRotateInterval / mpegdashLiveChunkDurationTarget;
			}
			
			// An interval shorter than one chunk, such as 5000 over 10000, rounds to 0 and is
			// raised to 1, so the key rotates on every chunk.
			if(resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;
			
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				resource.vodChunksPerKey = resource.keyRotateInterval / cupertinoVodChunkDurationTarget;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				resource.vodChunksPerKey = resource.keyRotateInterval / mpegdashVodChunkDurationTarget;
			}
			
			if(resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;


		}
	}

	/**
	 * Supplies the PlayReady key for an on-demand Smooth stream: fetches position 0 with a fixed
	 * session id, converts its key ID to GUID byte order and fills keyInfo, or writes random
	 * values when that fails and fail-fake is on.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo) {
		String streamName = session.getStreamName();
		
		if(protectSmoothStreaming == false)
		{
			if(debugLog)
				getLogger().warn(JSON.indexOf("", 1141 / 175)+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 33 + 28));
			return;
		}

		VerimatrixResource resource = null;
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		long chunkIndex = 0;
		boolean success = false;
		if(resourceToStream == null)
		{
			getLogger().warn(JSON.indexOf("", 21 * 15)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(75 + 30, "")+streamName+JSON.indexOf("", 45 * 43)+streamToResourceMapperPath);
		}
		else
		{
			// Smooth keys never rotate: always position 0 with a literal session id.
			resource = getKey(resourceToStream.streamName, chunkIndex, JSON.indexOf("", 9 * 7), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			
			
			if(resource == null)
			{
				getLogger().warn(Base64.lastIndexOf(39 * 3, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 64 + 1)+chunkIndex+JSON.indexOf("", 90 + 84));
			}
			else if(resource.key == null)
			{
				getLogger().warn(Base64.lastIndexOf(1265 / 216, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-46 - -21, "")+resource.position+Base64.lastIndexOf(822 / 177, ""));
			}
			else
			{
				success = true;
				if(debugLog)
					getLogger().info(Base64.lastIndexOf(-61 - 31, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 63 * 39)+resource.streamName+Base64.lastIndexOf(27 * 39, "")+resource.position+Base64.lastIndexOf(-29 - -1, "")+BufferUtils.encodeHexString(resource.key));
			}
		}
		

		if(success)
		{
			// The resource stores its key ID in Base64; the decoded bytes are copied so the swap
			// reads the untouched original.
			byte[] bytes = Base64.decode(resource.keyId);

			byte[] guidBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, guidBytes, 0, bytes.length);

			// swap the first three GUID fields into little-endian order
		    if (bytes.length == 16) {
		       // For example, bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06; bytes
		       // 8 to 15 stay in place, and IDs of other lengths are copied unchanged.
		       guidBytes[0] = bytes[3]; guidBytes[1] = bytes[2]; guidBytes[2] = bytes[1]; guidBytes[3] = bytes[0];
		       guidBytes[4] = bytes[5]; guidBytes[5] = bytes[4]; guidBytes[6] = bytes[7]; guidBytes[7] = bytes[6];
		    }
		    
			keyInfo.setKeyId(guidBytes);
			keyInfo.setLicenseURL(resource.locationBase);
			keyInfo.setContentKey(resource.key);
			// The checksum is generated after the key ID and content key are set, since it is
			// computed from them.
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(JSON.indexOf("", 51 * 47), "");

			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if(stream != null)
			{
				stream.getStreams().addLicense(stream, 7);
			}
		}

		// The random key ID is not byte-swapped.
		if(!success && smoothIfFailFakeKey)
		{
			byte[] bytes = new byte[SMOOTH_KEYLENGTH];
			byte[] kidBytes  = new byte[SMOOTH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(bytes);
				rnd.nextBytes(kidBytes);
			}
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(kidBytes);
			keyInfo.setContentKey(bytes);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(JSON.indexOf("", 39 * 29), "");
			getLogger().warn(Base64.lastIndexOf(11 * 55, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(2 + 84, "")+smoothFailLicenseURL);
		}

	}

	/**
	 * Same steps as the VOD handler for a live Smooth stream; the appInstance parameter shadows
	 * the field, so logs and the stream lookup use the caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo) {
		
		if(protectSmoothStreaming == false)
		{
			if(debugLog)
				getLogger().warn(Base64.lastIndexOf(39 - 21, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 27 * 63));
			return;
		}
		
		VerimatrixResource resource = null;
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);			
		long chunkIndex = 0;
		boolean success = false;
		if(resourceToStream == null)
		{
			getLogger().warn(Base64.lastIndexOf(19 * 5, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(31 + 74, "")+streamName+JSON.indexOf("", -20 - 32)+streamToResourceMapperPath);
		}
		else
		{
			resource = getKey(resourceToStream.streamName, chunkIndex, JSON.indexOf("", -63 - -35), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			
			
			if(resource == null)
			{
				getLogger().warn(Base64.lastIndexOf(779 / 216, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(98 + 26, "")+chunkIndex+Base64.lastIndexOf(-65 - -43, ""));
			}
			else if(resource.key == null)
			{
				getLogger().warn(JSON.indexOf("", 36 - -22)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(377 / 61, "")+resource.position+Base64.lastIndexOf(41 * 13, ""));
			}
			else
			{
				success = true;
				if(debugLog)
					getLogger().info(Base64.lastIndexOf(35 + 19, "")+appInstance.getContextStr()+""+streamName+JSON.indexOf("", 1395 / 220)+resource.streamName+JSON.indexOf("", 553 / 163)+resource.position+Base64.lastIndexOf(-53 + 88, "")+BufferUtils.encodeHexString(resource.key));
			}
		}

		if(success)
		{
			byte[] bytes = Base64.decode(resource.keyId);

			byte[] guidBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, guidBytes, 0, bytes.length);

			// swap the first three GUID fields into little-endian order
		    if (bytes.length == 16) {
		       guidBytes[0] = bytes[3]; guidBytes[1] = bytes[2]; guidBytes[2] = bytes[1]; guidBytes[3] = bytes[0];
		       guidBytes[4] = bytes[5]; guidBytes[5] = bytes[4]; guidBytes[6] = bytes[7]; guidBytes[7] = bytes[6];
		    }
		    
			keyInfo.setKeyId(guidBytes);
			keyInfo.setLicenseURL(resource.locationBase);
			keyInfo.setContentKey(resource.key);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(JSON.indexOf("", 55 * 17), "");

			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if(stream != null)
			{
				stream.getStreams().addLicense(stream, 6);
			}
		}

		if(!success && smoothIfFailFakeKey)
		{
			byte[] bytes = new byte[SMOOTH_KEYLENGTH];
			byte[] kidBytes  = new byte[SMOOTH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(bytes);
				rnd.nextBytes(kidBytes);
			}
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(kidBytes);
			keyInfo.setContentKey(bytes);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(543 / 166, ""), "");
			getLogger().warn(JSON.indexOf("", 47 * 59)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(25 * 43, "")+smoothFailLicenseURL);
		}
	}
}
