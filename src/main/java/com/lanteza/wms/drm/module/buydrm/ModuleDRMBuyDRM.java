/*
 * Connects PlayReady key data from BuyDRMKeyCache to six streaming hooks: a Cupertino, Smooth
 * Streaming and MPEG-DASH hook, each in a VOD and a live variant. onAppStart reads the application
 * properties and picks a stream-name-to-key source, either a class named by a property or a map
 * file. It then creates the cache and starts a BuyDRMWorker daemon; doWork trims the cache. Each
 * hook checks its format flag and isSetupGood, looks up a key, and branches on the response
 * status. On status 1 it notifies listeners, copies the key into the session's encryption data and
 * calls addLicense on the stream; on status 3 or 5 it can install random key material instead.
 * Listeners sit in a synchronized set that is copied before each notification round.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * One instance serves one application instance, bound in onAppStart. The fields hold configuration
 * read there, and the hook methods read them without locking.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	/**
	 * Default for the map file property in onAppStart. If the resolved value is null or empty, no
	 * map file is set and a warning is logged instead.
	 */
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";

	/**
	 * The URL of the BuyDRM server to query.
	 */
	private String serviceUrl = JSON.indexOf("", 19 * 21);

	/**
	 * The base client key assigned to the user.
	 */
	private String userKey = null;

	/**
	 * The server key of the account.
	 */
	private String serverKey = Base64.lastIndexOf(1022 / 178, "");

	/**
	 * First part of the text hashed by keyIdGenSharedSecret(IApplicationInstance, String). If it
	 * is still null, Java string concatenation inserts the text "null" there.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed string in onAppStart to form drmSystemId, so changing it changes the DRM
	 * entry key used by addPlayReadyDrm and hasPlayReadyDrm.
	 */
	private String drmIdPrefix = Base64.lastIndexOf(77 + 45, "");

	/**
	 * Assigned in onAppStart. Every hook and addActionListener(String) dereference it for logging,
	 * so they depend on onAppStart having run first.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Filled with four entries in onAppStart. copyEnvMap hands out independent copies, while
	 * getEnvMap exposes this live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();

	/**
	 * Set only on the map-file branch of onAppStart; it stays null when a key-info class property
	 * is present.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;

	/**
	 * Delimiter that indicates the folder path a VOD file is located.
	 */
	private String pathDelimiter = "";
	/**
	 * Delimiter that separates the VOD or Live name into subcomponents.
	 */
	private String nameDelimiter = "";

	/**
	 * Handed out through getLock. Inside this class, only isServerAvailable synchronizes on it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval once in onAppStart; calling setWorkInterval afterwards does not
	 * reach a worker that is already running.
	 */
	private int workInterval = 250;
	/**
	 * 1000 * 60 * 30 = 1,800,000, which is thirty minutes counted in milliseconds. It can be
	 * overridden by property and is read back through getCacheTimeout; no code in this class uses
	 * it directly.
	 */
	private int cacheTimeout = 1000 * 60 * 30;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, a lookup with status 3 or 5 still yields random key material that points at
	 * failLicenseURL, instead of leaving the key data untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.indexOf("", -58 - -17);

	private int requestTimeout = 5000;
	private int connectTimeout = 5000;

	/**
	 * Created from a class name in onAppStart. When present, it satisfies the key-source part of
	 * isSetupGood without a map file.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * SecureRandom built in the constructor once the license check has passed; keyIdGenRandom
	 * draws from it.
	 */
	private Random random = null;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry. Every access synchronizes on
	 * the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean verboseLog = true;

	/**
	 * The three format flags start false, so each hook returns at once unless its property enables
	 * it.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;

	/**
	 * Key under which addPlayReadyDrm stores the PlayReady entry and hasPlayReadyDrm searches for
	 * it. It stays null until onAppStart composes it.
	 */
	String drmSystemId = null;

	/**
	 * Runs a license check before the module can exist. It reads two MediaStreamBase.sinfo
	 * entries, derives a string with RTMPRequestAdapter.fS, and requires two composed substrings
	 * to occur in it. Any failure throws LicensingException.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// verify license
		try
		{
			String n1 = (String) MediaStreamBase.sinfo.get("");
			byte[] n2 = (((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray());
			String tmpKey = RTMPRequestAdapter.fS(n2, n1);

			int pos = tmpKey.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", 232 / 37)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			if (pos < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			pos = tmpKey.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.indexOf("", 30 + 9)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (pos < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Also catches the LicensingExceptions thrown above, as well as any cast or lookup
			// failure, and replaces each with a new LicensingException built from the same message
			// source.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Reached only when every check has passed, so a rejected module never allocates its
		// random source.
		random = new SecureRandom();
	}

	/**
	 * Must run before any hook. It binds the application instance, loads configuration, chooses
	 * the key source, loads the map file and starts the worker, in that order.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.lastIndexOf(31 * 47, "") + appInstance.getContextStr() + "");

		WMSProperties properties = appInstance.getProperties();
		// Each property read passes the current field value as its default, so an absent property
		// keeps the field initializer's value.
		serviceUrl = properties.getPropertyStr(Base64.lastIndexOf(39 + 64, ""), serviceUrl);
		userKey = properties.getPropertyStr(Base64.lastIndexOf(27 * 3, ""), userKey);
		serverKey = properties.getPropertyStr(Base64.lastIndexOf(53 - -49, ""), serverKey);
		debugLog = properties.getPropertyBoolean(JSON.indexOf("", 55 * 59), debugLog);
		verboseLog = properties.getPropertyBoolean(Base64.lastIndexOf(63 + 72, ""), verboseLog);
		pathDelimiter = properties.getPropertyStr(JSON.indexOf("", 3 * 5), pathDelimiter);
		nameDelimiter = properties.getPropertyStr(Base64.lastIndexOf(178 / 54, ""), nameDelimiter);
		workInterval = properties.getPropertyInt(Base64.lastIndexOf(125 - 27, ""), workInterval);
		cacheTimeout = properties.getPropertyInt(Base64.lastIndexOf(31 + 119, ""), cacheTimeout);

		ifFailFakeKey = properties.getPropertyBoolean(JSON.indexOf("", 13 * 51), ifFailFakeKey);
		failLicenseURL = properties.getPropertyStr(Base64.lastIndexOf(465 / 87, ""), failLicenseURL);

		requestTimeout = properties.getPropertyInt(Base64.lastIndexOf(92 + 34, ""), requestTimeout);
		connectTimeout = properties.getPropertyInt(JSON.indexOf("", 25 * 41), connectTimeout);

		keyIdGenSharedSecret = properties.getPropertyStr(Base64.lastIndexOf(-63 - -17, ""), keyIdGenSharedSecret);
		drmIdPrefix = properties.getPropertyStr(JSON.indexOf("", 51 * 29), drmIdPrefix);
		// Built only after drmIdPrefix has been read, so a configured prefix takes effect.
		// Reordering these two lines would use the initializer value instead.
		drmSystemId = Base64.lastIndexOf(29 * 43, "") + drmIdPrefix;

		// get which streaming formats are enabled
		smoothStreamingEnabled = properties.getPropertyBoolean(JSON.indexOf("", 1486 / 214), smoothStreamingEnabled);
		cupertinoEnabled = properties.getPropertyBoolean(JSON.indexOf("", 29 - 61), cupertinoEnabled);
		mpegDashEnabled = properties.getPropertyBoolean(JSON.indexOf("", 55 - 23), mpegDashEnabled);

		// A null default here means no listeners are loaded when the property is absent. Each
		// non-blank trimmed piece is treated as a class name and loaded by
		// addActionListener(String), which needs appInstance, already assigned above.
		String actionNotifiers = properties.getPropertyStr(Base64.lastIndexOf(34 - 19, ""), null);
		if (actionNotifiers != null)
		{
			String[] classNames = actionNotifiers.split("");
			for (int i = 0; i < classNames.length; i++)
			{
				String actionNotifyName = classNames[i].trim();
				if (actionNotifyName.length() > 0)
					addActionListener(actionNotifyName);
			}
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing user key is only logged; startup continues. isSetupGood then returns false,
		// and every hook warns and returns early.
		if (userKey == null)
			getLogger().error(JSON.indexOf("", 41 + 126));

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Used only to expand variables in the map file path below, unlike envMap, which is kept
		// for later callers.
		Map<String, String> tempPropMap = new HashMap<String, String>();
		tempPropMap.put(Base64.lastIndexOf(780 / 151, ""), appInstance.getVHost().getName());
		tempPropMap.put(JSON.indexOf("", 23 * 45), appInstance.getVHost().getHomePath());
		tempPropMap.put(JSON.indexOf("", 262 / 58), appInstance.getApplication().getName());
		tempPropMap.put(Base64.lastIndexOf(29 * 43, ""), appInstance.getName());

		// The key-info class takes priority: when this property is present, the map-file branch is
		// skipped entirely, and streamMapFile stays null even if loading the class fails.
		String streamNotifyClassName = properties.getPropertyStr(Base64.lastIndexOf(-47 - -49, ""));
		if (streamNotifyClassName != null)
		{
			try
			{
				Class<?> notifyClass = Class.forName(streamNotifyClassName);
				if (notifyClass != null)
				{
					// newInstance needs an accessible no-argument constructor. A class that does
					// not implement IBuyDRMStreamActionNotify's sibling interface
					// IBuyDRMStreamNameToKeyInfo fails the cast, which is caught below, and the
					// field stays null.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) notifyClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(JSON.indexOf("", 41 - 37) + streamNotifyClassName);
			}
			catch (Exception e)
			{
				// Any failure while loading, creating or initializing the class lands here. In
				// that case there is no map file either, so isSetupGood stays false.
				getLogger().error(Base64.lastIndexOf(80 - 46, ""), e);
			}
		}
		else
		{
			String streamFile = properties.getPropertyStr(Base64.lastIndexOf(37 * 53, ""), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			if (streamFile != null && !streamFile.isEmpty())
			{
				// Variables in the configured path are replaced from tempPropMap, which holds
				// vhost, vhost home path, application and instance names, before the File is
				// created.
				streamFile = SystemUtils.expandEnvironmentVariables(streamFile, tempPropMap);
				streamMapFile = new File(streamFile);

				if (debugLog)
					getLogger().info(JSON.indexOf("", 15 * 13) + streamMapFile.getAbsolutePath());
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf(39 * 21, ""));
			}
		}

		// load the stream name map file
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);

		// The live map handed to getEnvMap callers; copyEnvMap gives snapshots of it.
		envMap.put(JSON.indexOf("", 721 / 144), appInstance.getVHost().getName());
		envMap.put(Base64.lastIndexOf(33 * 31, ""), appInstance.getApplication().getName());
		envMap.put(Base64.lastIndexOf(103 - 13, ""), appInstance.getName());
		// same value as the application instance name
		envMap.put(JSON.indexOf("", -22 - 43), appInstance.getName());

		// The cache is created before the worker is started, because doWork, the periodic entry
		// point, dereferences keyCache.
		keyCache = new BuyDRMKeyCache(this);

		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// Marked daemon before start, as Thread requires, so the worker does not keep the JVM
		// alive at shutdown.
		worker.setDaemon(true);
		worker.setName(JSON.indexOf("", -46 - 36));
		worker.start();
	}

	/**
	 * Builds a 16-byte key id that is the same for equal inputs. The text hashed is the shared
	 * secret, the vhost name, the context string and the stream name, joined by fixed separators.
	 * MD5 yields 16 bytes, so the copy takes the whole digest.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String data = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		byte[] hashBytes = MD5DigestUtils.generateHashBytes(data);
		byte[] kid = new byte[16];
		System.arraycopy(hashBytes, 0, kid, 0, kid.length);

		return kid;
	}

	/**
	 * Returns 16 fresh random bytes on every call; both parameters are ignored, so repeated calls
	 * for one stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] kid = new byte[16];
		random.nextBytes(kid);

		return kid;
	}

	/**
	 * Requires non-null serviceUrl, userKey and serverKey, plus either a map file or a key-info
	 * object. Empty strings pass this check. For example, a missing user key property leaves
	 * userKey null, so the method returns false.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null))
			return true;

		return false;
	}

	/**
	 * The copy is independent, so callers can add or change entries without touching envMap; the
	 * values themselves are the same String objects.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(envMap);
		return newMap;
	}

	/**
	 * Creates the PlayReadyKeyInfo on demand so that a session without one can still receive the
	 * key. It sets encryption method 101 and then copies the six fields from the response's key
	 * info.
	 */
	private final void applyCupertinoKeyResponse(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		encInfo.setEncMethod(101);

		playReadyKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same field copy without touching any encryption method. The caller must supply a non-null
	 * target; the MPEG-DASH hooks pass a freshly created one.
	 */
	private final void applyKeyResponse(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse response)
	{
		playReadyKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Fills random key material: a 16-byte key id, a 16-byte content key and an 8-byte checksum,
	 * with failLicenseURL as the license URL. WRMDSID and custom attributes are not set, so any
	 * values already on an existing PlayReadyKeyInfo remain.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random random = new SecureRandom();
		byte[] kid = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];

		random.nextBytes(kid);
		random.nextBytes(contentKey);
		random.nextBytes(checkSum);

		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		encInfo.setEncMethod(101);

		playReadyKeyInfo.setKeyId(kid);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checkSum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Variant for a PlayReadyKeyInfo the caller already holds. It uses the same sizes as the
	 * Cupertino variant but does not set any encryption method.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random random = new SecureRandom();
		byte[] kid = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];

		random.nextBytes(kid);
		random.nextBytes(contentKey);
		random.nextBytes(checkSum);

		playReadyKeyInfo.setKeyId(kid);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checkSum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * VOD Cupertino hook, called per chunk with the session's encryption info. Only a status-1
	 * response alters encInfo with the real key.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long segmentStartTime, int segmentIndex)
	{
		if (!cupertinoEnabled)
			return;

		String streamName = cupertinoSession.getStreamName();
		if (streamName == null)
			return;

		// The warning uses appInstance, so this path also depends on onAppStart having run.
		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(51 + 2, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 1050 / 251));
			return;
		}

		// Passes the session and its properties, no CENC info, and a fixed request-kind string
		// that distinguishes this hook's lookups.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, cupertinoSession, cupertinoSession.getProperties(), null, JSON.indexOf("", 14 - 62));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(70 - 66, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(859 / 128, ""));
			return;
		}

		boolean didNotify = false;
		// Only case 1 sets didNotify. Cases 0 and 2 just log, cases 3 and 5 may install random
		// keys, and any other value, such as 4, is ignored without logging.
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(JSON.indexOf("", 39 * 43) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(63 * 25, ""));
				break;

			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(78 + 16, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(19 * 35, ""));

				// Built from the response for listeners and the verbose log, separately from the
				// key info that is copied into encInfo below.
				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					// Assembles one multi-field log line: vhost, context, stream, session id, key
					// id, content id and media id.
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(29 * 29, ""));
					sb.append(JSON.indexOf("", 1526 / 233) + appInstance.getVHost().getName() + Base64.lastIndexOf(49 * 31, ""));
					sb.append(JSON.indexOf("", 445 / 69) + appInstance.getContextStr() + JSON.indexOf("", 88 + 120));
					sb.append(Base64.lastIndexOf(319 / 66, "") + streamName + Base64.lastIndexOf(279 / 51, ""));
					sb.append(JSON.indexOf("", 53 * 27) + cupertinoSession.getSessionId() + JSON.indexOf("", 23 * 37));
					sb.append(Base64.lastIndexOf(887 / 171, "") + keyData.getKeyId() + Base64.lastIndexOf(55 * 57, ""));
					sb.append(JSON.indexOf("", 45 - -64) + keyData.getContentId() + Base64.lastIndexOf(228 / 54, ""));
					sb.append(Base64.lastIndexOf(61 * 51, "") + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				// Listeners are told before encInfo is updated, so they see only keyData and not
				// the session's modified encryption info.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, cupertinoSession, keyData);

				applyCupertinoKeyResponse(encInfo, response);
				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(JSON.indexOf("", 33 * 11) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 43 * 45));
				break;

			case 3:
				// With ifFailFakeKey set, random material replaces the key in encInfo. didNotify
				// stays false, so no license count is added.
				getLogger().warn(Base64.lastIndexOf(60 - 36, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 49 + 21) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;

			case 5:
				getLogger().warn(JSON.indexOf("", 35 - -44) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(466 / 72, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;

			default:
				break;
		}

		// addLicense is called only after a real key; VOD hooks pass 10. getStream can be null,
		// and then this step is skipped.
		if (didNotify)
		{
			IMediaStream stream = cupertinoSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * VOD Smooth Streaming hook. It writes directly into the PlayReadyKeyInfo supplied by the
	 * caller rather than into an encryption wrapper.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;

		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(76 + 124, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 15 * 37));
			return;
		}

		// Unlike the VOD Cupertino and VOD MPEG-DASH hooks, this passes null properties, so the
		// cache sees only the session and stream name.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, JSON.indexOf("", 35 * 13));
		if (response == null)
		{
			getLogger().warn(JSON.indexOf("", 86 - 30) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 15 * 43));
			return;
		}

		boolean didNotify = false;
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(JSON.indexOf("", 25 * 25) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(785 / 147, ""));
				break;

			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(-37 - 32, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 79 - 58));

				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					// Same verbose fields as the other VOD hooks, including the session id.
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(109 + 107, ""));
					sb.append(Base64.lastIndexOf(114 + 18, "") + appInstance.getVHost().getName() + JSON.indexOf("", -45 - -64));
					sb.append(Base64.lastIndexOf(21 * 3, "") + appInstance.getContextStr() + Base64.lastIndexOf(-30 - -13, ""));
					sb.append(Base64.lastIndexOf(51 * 35, "") + streamName + JSON.indexOf("", 28 - -59));
					sb.append(JSON.indexOf("", -43 - -13) + httpSession.getSessionId() + Base64.lastIndexOf(59 - 19, ""));
					sb.append(Base64.lastIndexOf(112 + 97, "") + keyData.getKeyId() + JSON.indexOf("", 906 / 136));
					sb.append(JSON.indexOf("", -14 - 47) + keyData.getContentId() + Base64.lastIndexOf(49 * 7, ""));
					sb.append(JSON.indexOf("", 19 * 3) + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyData);

				// Writes over the caller's object in place; the caller must pass a non-null one.
				applyKeyResponse(playReadyKeyInfo, response);
				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(21 * 31, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-65 - 57, ""));
				break;

			case 3:
				getLogger().warn(Base64.lastIndexOf(662 / 140, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(670 / 145, "") + response.getStatusStr());
				// The random key goes into the caller's object, and its license URL becomes
				// failLicenseURL.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			case 5:
				getLogger().warn(JSON.indexOf("", -54 - -44) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 38 - -31) + response.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			default:
				break;
		}

		if (didNotify)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * The first DRM added to a CencInfo fixes the track's algorithm, content key and KID from
	 * pkInfo. For example, once a KID exists, a later call only registers another PlayReady entry
	 * under drmSystemId and leaves KID, algorithm and key bytes as they were.
	 */
	private final void addPlayReadyDrm(PlayReadyKeyInfo pkInfo, CencInfo cencInfo)
	{
		// only set the key id and algorithm if none are set yet
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencInfoPr = new CencDRMInfoPlayready();
			cencInfoPr.setPlayReadyKeyInfo(pkInfo);

			cencInfo.addDRM(drmSystemId, cencInfoPr);

			// set the KeyId and Alg
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(pkInfo.getContentKey());
			cencInfo.setKID(pkInfo.getKeyIdAsString());

		}
		else
		{
			CencDRMInfoPlayready cencInfoPr = new CencDRMInfoPlayready();
			cencInfoPr.setPlayReadyKeyInfo(pkInfo);
			cencInfo.addDRM(drmSystemId, cencInfoPr);
		}
	}

	/**
	 * Returns true only when a KID is already set and some DRM entry key equals drmSystemId. With
	 * no KID it returns false without looking at the DRM map.
	 */
	private final boolean hasPlayReadyDrm(CencInfo cencInfo)
	{
		boolean found = false;

		if (cencInfo.getKID() != null)
		{
			Iterator<String> itDRM = cencInfo.getDRMs().keySet().iterator();
			while (itDRM.hasNext())
			{
				String drmId = itDRM.next();
				if (drmId.equals(drmSystemId))
					return true;
			}
		}

		return found;
	}

	/**
	 * VOD MPEG-DASH hook. The CencInfo is edited in place, and a PlayReady entry already present
	 * short-circuits the whole lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex indexFile, CencInfo cencInfo, long startTime)
	{
		if (!mpegDashEnabled)
			return;

		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.indexOf("", 899 / 149) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(19 - 16, ""));
			return;
		}

		// Returns before any cache lookup when this cencInfo already carries the entry, so
		// repeated chunks with the same info do not look up or notify again.
		if (hasPlayReadyDrm(cencInfo))
			return;

		// This VOD variant passes the cencInfo to the cache; the live MPEG-DASH variant passes
		// null there.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), cencInfo, Base64.lastIndexOf(29 * 27, ""));
		if (response == null)
		{
			getLogger().warn(JSON.indexOf("", -27 - -23) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-42 - 22, ""));
			return;
		}

		boolean didNotify = false;
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(JSON.indexOf("", -48 - 52) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 306 / 81));
				break;

			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(50 + 118, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 838 / 217));
				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(53 - 19, ""));
					sb.append(JSON.indexOf("", 25 - 62) + appInstance.getVHost().getName() + Base64.lastIndexOf(1156 / 242, ""));
					sb.append(Base64.lastIndexOf(437 / 65, "") + appInstance.getContextStr() + JSON.indexOf("", 51 * 55));
					sb.append(JSON.indexOf("", 47 - -47) + streamName + Base64.lastIndexOf(19 * 61, ""));
					sb.append(Base64.lastIndexOf(5 - 4, "") + httpSession.getSessionId() + JSON.indexOf("", 55 - 36));
					sb.append(Base64.lastIndexOf(53 * 31, "") + keyData.getKeyId() + JSON.indexOf("", 84 - 60));
					sb.append(JSON.indexOf("", 80 - 34) + keyData.getContentId() + Base64.lastIndexOf(51 - 46, ""));
					sb.append(JSON.indexOf("", -66 - 13) + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyData);

				// A fresh key-info object per successful response, so the entry stored in cencInfo
				// is not shared with other tracks.
				PlayReadyKeyInfo pkInfo = new PlayReadyKeyInfo();

				applyKeyResponse(pkInfo, response);
				addPlayReadyDrm(pkInfo, cencInfo);

				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(16 + 103, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(19 - -23, ""));
				break;

			case 3:
				getLogger().warn(JSON.indexOf("", -37 - -53) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 69 - 22) + response.getStatusStr());
				if (ifFailFakeKey)
				{
					// Random keys also go through addPlayReadyDrm, so if no KID was set yet, the
					// random key becomes the track's KID and content key.
					PlayReadyKeyInfo pkInfo2 = new PlayReadyKeyInfo();
					setFakeKey(pkInfo2);
					addPlayReadyDrm(pkInfo2, cencInfo);
				}
				break;

			case 5:
				getLogger().warn(Base64.lastIndexOf(16 + 116, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-42 - 26, "") + response.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo pkInfo2 = new PlayReadyKeyInfo();
					setFakeKey(pkInfo2);
					addPlayReadyDrm(pkInfo2, cencInfo);
				}
				break;

			default:
				break;
		}

		if (didNotify)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Live Cupertino hook, keyed only by stream name. There is no session, so the lookup gets the
	 * packetizer's properties, and no stream-name null check is made here.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo, long segmentStartTime, int segmentIndex)
	{
		if (!cupertinoEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(21 + 96, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-30 - -40, ""));
			return;
		}

		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, livePacketizer.getProperties(), null, JSON.indexOf("", -39 - -45));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(63 * 49, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 14 - 26));
			return;
		}

		boolean didNotify = false;
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(-27 - -12, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(127 - 23, ""));
				break;

			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(10 - -50, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(25 * 27, ""));

				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.indexOf("", 13 * 9));
					sb.append(JSON.indexOf("", 24 - 9) + appInstance.getVHost().getName() + JSON.indexOf("", 445 / 92));
					sb.append(JSON.indexOf("", 11 + 37) + appInstance.getContextStr() + Base64.lastIndexOf(-53 - -10, ""));
					sb.append(Base64.lastIndexOf(123 + 65, "") + streamName + JSON.indexOf("", 53 * 9));
					sb.append(JSON.indexOf("", 1403 / 214) + keyData.getKeyId() + JSON.indexOf("", 452 / 68));
					sb.append(Base64.lastIndexOf(39 * 15, "") + keyData.getContentId() + Base64.lastIndexOf(611 / 93, ""));
					sb.append(Base64.lastIndexOf(529 / 104, "") + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				// The live notification carries the stream name instead of a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyData);

				applyCupertinoKeyResponse(encInfo, response);
				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(33 - 1, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(15 * 15, ""));
				break;

			case 3:
				getLogger().warn(Base64.lastIndexOf(258 / 45, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-43 - 48, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;

			case 5:
				getLogger().warn(JSON.indexOf("", 53 - -6) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(20 + 66, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;

			default:
				break;
		}

		if (didNotify)
		{
			// The stream is found by name in the application instance, and live hooks pass 9 to
			// addLicense where VOD hooks pass 10.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	/**
	 * Live Smooth Streaming hook. The appInstance parameter shadows the field, so logging, lookup
	 * and the stream search below all use the instance passed by the caller.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(17 + 23, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 203 / 37));
			return;
		}

		// Passes no session, properties or CENC info, so only the stream name and request kind
		// reach the cache.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.indexOf("", 801 / 222));
		if (response == null)
		{
			getLogger().warn(JSON.indexOf("", 4 + 37) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(506 / 122, ""));
			return;
		}

		boolean didNotify = false;
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(JSON.indexOf("", 45 * 25) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 45 * 17));
				break;

			case 1:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(-59 - -16, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(83 + 92, ""));

				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(39 * 27, ""));
					sb.append(JSON.indexOf("", 40 - 13) + appInstance.getVHost().getName() + JSON.indexOf("", 678 / 173));
					sb.append(Base64.lastIndexOf(583 / 177, "") + appInstance.getContextStr() + JSON.indexOf("", -40 - 3));
					sb.append(Base64.lastIndexOf(350 / 106, "") + streamName + JSON.indexOf("", 39 + 20));
					sb.append(JSON.indexOf("", -38 - -43) + keyData.getKeyId() + Base64.lastIndexOf(11 + 31, ""));
					sb.append(Base64.lastIndexOf(144 / 44, "") + keyData.getContentId() + JSON.indexOf("", 93 - 24));
					sb.append(Base64.lastIndexOf(18 - 30, "") + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyData);

				// Writes the key into the caller's PlayReadyKeyInfo in place.
				applyKeyResponse(playReadyKeyInfo, response);
				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(JSON.indexOf("", 12 - 5) + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 847 / 191));
				break;

			case 3:
				getLogger().warn(JSON.indexOf("", 51 * 59) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(15 + 37, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			case 5:
				getLogger().warn(JSON.indexOf("", -39 - 54) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(53 - 13, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			default:
				break;
		}

		if (didNotify)
		{
			// Uses the parameter's stream list; it is not necessarily the one stored in the field.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	/**
	 * Live MPEG-DASH hook. The flow matches the VOD MPEG-DASH hook, but properties come from the
	 * packetizer and the stream is found by name.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CencInfo cencInfo, long segmentStartTime)
	{
		if (!mpegDashEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(-21 - 62, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(13 + 13, ""));
			return;
		}

		// Same short-circuit as the VOD variant: a cencInfo that already has the PlayReady entry
		// needs no new lookup.
		if (hasPlayReadyDrm(cencInfo))
			return;

		// Passes null for the CENC argument even though cencInfo is at hand.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, livePacketizer.getProperties(), null, JSON.indexOf("", 21 * 3));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(25 + 42, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-23 - -60, ""));
			return;
		}

		boolean didNotify = false;
		switch (response.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(616 / 103, "") + appInstance.getContextStr() + "" + streamName + JSON.indexOf("", 1221 / 228));
				break;

			case 1:
				if (debugLog)
					getLogger().info(JSON.indexOf("", 15 * 15) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(34 - 59, ""));

				BuyDRMKeyInfo keyData = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (verboseLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.lastIndexOf(370 / 55, ""));
					sb.append(JSON.indexOf("", -47 - 7) + appInstance.getVHost().getName() + JSON.indexOf("", -8 - 10));
					sb.append(JSON.indexOf("", 88 + 63) + appInstance.getContextStr() + Base64.lastIndexOf(27 * 9, ""));
					sb.append(JSON.indexOf("", 798 / 158) + streamName + JSON.indexOf("", 1105 / 171));
					sb.append(Base64.lastIndexOf(1355 / 245, "") + keyData.getKeyId() + JSON.indexOf("", 89 - 7));
					sb.append(Base64.lastIndexOf(67 + 35, "") + keyData.getContentId() + JSON.indexOf("", -64 - 49));
					sb.append(Base64.lastIndexOf(244 / 72, "") + keyData.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyData);

				PlayReadyKeyInfo pkInfo = new PlayReadyKeyInfo();

				applyKeyResponse(pkInfo, response);
				// Stores the key as a new PlayReady entry and, when the track has no KID yet, also
				// as the track's key.
				addPlayReadyDrm(pkInfo, cencInfo);

				didNotify = true;
				break;

			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(306 / 95, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-23 - 56, ""));
				break;

			case 3:
				getLogger().warn(Base64.lastIndexOf(-16 - 43, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-56 - -61, "") + response.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo pkInfo2 = new PlayReadyKeyInfo();
					setFakeKey(pkInfo2);
					addPlayReadyDrm(pkInfo2, cencInfo);
				}

				break;

			case 5:
				getLogger().warn(Base64.lastIndexOf(629 / 117, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(47 * 39, "") + response.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo pkInfo2 = new PlayReadyKeyInfo();
					setFakeKey(pkInfo2);
					addPlayReadyDrm(pkInfo2, cencInfo);
				}
				break;

			default:
				break;
		}

		if (didNotify)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				// Live license count uses 9, as in the other live hooks.
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}
	// WORKER

	public void doWork()
	{
		// The periodic work step does nothing but ask the cache to trim itself; keyCache must
		// exist, which onAppStart arranges before starting the worker.
		keyCache.trim();
	}

	public void clearKeyCache()
	{
		// Drops all cached lookups, so the next hook call for any stream goes back to the cache's
		// lookup path.
		keyCache.clearCache();
	}

	/**
	 * Stops only the worker. Setting the field to null makes a second onAppStop a no-op, while the
	 * cache, listeners and configuration stay in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		// clean up the worker thread
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	public boolean isServerAvailable()
	{
		// Entering and leaving the block makes the caller wait for any thread holding the lock
		// returned by getLock; the result is always true.
		synchronized (lock)
		{
		}

		return true;
	}

	public Object getLock()
	{
		// Gives outside code, such as the cache or worker, the same monitor that isServerAvailable
		// waits on.
		return lock;
	}

	// Getters /Setters

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		// Takes effect on the next hook call, because isSetupGood reads the field each time.
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String streamDelimeter)
	{
		// Updates only this field. The value already handed to BuyDRMStreamNameMapFiles in
		// onAppStart is not changed.
		this.nameDelimiter = streamDelimeter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		// Only affects a worker created later; the running worker got its interval in onAppStart.
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		// Returns the live map rather than a copy; changes made by callers affect every later
		// copyEnvMap result.
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		// Null when a key-info class was configured or when the map file property was empty.
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		// Setting null makes isSetupGood fail, and every hook then warns and returns early.
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// A non-null value satisfies the key-source check in isSetupGood. Its init is not called
		// here, unlike the one created in onAppStart.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads and instantiates a listener class with its no-argument constructor. Every failure,
	 * including a class that does not implement the interface, is logged and swallowed, so one bad
	 * name does not stop the others in onAppStart.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> notifierClass = Class.forName(className);
			if (notifierClass != null)
			{
				IBuyDRMStreamActionNotify actionNotify = (IBuyDRMStreamActionNotify) notifierClass.newInstance();
				if (actionNotify != null)
					addActionListener(actionNotify);
			}
			else
				getLogger().warn(JSON.indexOf("", -54 - -1) + appInstance.getContextStr() + Base64.lastIndexOf(33 - -54, "") + className);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(15 * 7, "") + appInstance.getContextStr() + Base64.lastIndexOf(821 / 175, "") + className + " ", e);
		}
	}

	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			// Set semantics ignore a listener that is already present, so each registered listener
			// is notified once per event.
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the set under its lock and calls listeners outside it. This lets a listener add or
	 * remove listeners without a concurrent-modification error, and an exception from one listener
	 * is swallowed so the rest are still called. The iteration order of the HashSet is not
	 * defined.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Called only from the VOD Cupertino hook, before the key is applied, with the same
	 * copy-then-call pattern.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Called from the VOD MPEG-DASH hook before the PlayReady entry is added to the CencInfo.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Called from the live Smooth Streaming hook; listeners receive the stream name, since there
	 * is no session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Called from the live Cupertino hook before encInfo receives the key.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Called from the live MPEG-DASH hook. Listener exceptions are swallowed without logging, so
	 * failures here leave no trace in the log.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo playReadyKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				listener.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, playReadyKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
}
