/*
 * Resolves PlayReady key information for a stream and keeps successful results in a timed
 * in-memory map. lookupKey first finds a mapping, either through a resolver supplied by the module
 * or through a stream name map file. It builds a cache id and returns a stored entry on a hit. On
 * a miss it parses the mapping's alias into key id, content id and media id, fills or generates
 * those fields, and requests the key from the configured service. The map and each entry's
 * timecode are guarded by the lock taken from the module, which lookupKey, trim and clearCache all
 * share.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the id that lookupKey builds from stream name, vhost name, context, mount name and
	 * alias. Every read or write of this map happens while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds, replaced by the module's value in the constructor. A value of zero or less
	 * stops lookupKey from storing new entries.
	 */
	private int cacheTimeout = 1800000; //default to 30 minutes
	/**
	 * Replaced in the constructor by the module's lock, so this map is guarded by the same monitor
	 * the module hands out.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Lock, debug flag, timeout and application instance are read from the module once here. The
	 * module's accessors are not consulted again for them.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}

	/**
	 * The response status tells the outcome. NOMAPENTRY means no mapping was found. ERROR means an
	 * alias field still holds an unresolved marker. KEYREQUESTFAILURE means the service returned
	 * null or a non-2xx code. SUCCESS carries the key info, content id and media id. Returning
	 * early because the map file registry, the pointer or the file is missing leaves the status
	 * UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mountName, IHTTPStreamerSession httpSession, WMSProperties connProps, CencInfo cencInfo, String streamName)
	{
		BuyDRMKeyCacheResponse cacheResponse = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch mapMatch = null;

		// A module-supplied resolver takes priority over map files. The toString of its key info
		// becomes the alias that parseAliases reads later, and the mount name is recorded as the
		// pattern.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, mountName, httpSession);
			if (keyInfo == null)
			{
				cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return cacheResponse;
			}

			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = mountName;
			mapMatch.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return cacheResponse;

			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return cacheResponse;

			mapMatch = streamNameMapFile.findMap(mountName);
			if (mapMatch == null)
			{
				cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return cacheResponse;
			}
		}

		// Joining all five parts means that streams differing in any of vhost, context, mount or
		// alias get separate cache entries.
		String keyCacheId = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + mountName + "" + mapMatch.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.indexOf("", 13) + this.appInstance.getContextStr() + Base64.lastIndexOf(222, "") + keyCacheId);
		long time = System.currentTimeMillis();
		BuyDRMKeyCacheEntry cacheEntry = null;
		// Refreshing the timecode under the lock on each hit means entries expire cacheTimeout
		// after their last use rather than after creation. It also stops trim from evicting an
		// entry that was just read.
		synchronized (lock)
		{
			cacheEntry = cacheEntries.get(keyCacheId);
			if (cacheEntry != null)
			{
				cacheEntry.timecode = time;
			}
		}

		// A hit returns at once, without parsing aliases or calling the key service.
		if (cacheEntry != null)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			cacheResponse.setKeyInfo(cacheEntry.getKeyInfo());
			cacheResponse.setContentId(cacheEntry.getContentId());
			cacheResponse.setMediaId(cacheEntry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(4, "") + this.appInstance.getContextStr() + JSON.indexOf("", 1479) + cacheEntry.getKeyInfo().getKeyIdAsString() + JSON.indexOf("", 15) + cacheEntry.getContentId()
						+ JSON.indexOf("", 3) + cacheEntry.getMediaId());
			return cacheResponse;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.indexOf("", 83) + this.appInstance.getContextStr() + JSON.indexOf("", -28));

		// parseAliases returns null for a null or blank alias. The response then keeps status
		// UNKNOWN.
		String[] aliases = parseAliases(mapMatch.alias);
		if (aliases == null)
			return cacheResponse;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(6, "") + this.appInstance.getContextStr() + JSON.indexOf("", 51) + aliases[0] + Base64.lastIndexOf(112, "") + aliases[1] + JSON.indexOf("", 68) + aliases[2]);

		String keyId = null;
		String contentId = null;
		// A key id found in the stream's CENC info overrides the alias key id. The content id
		// comes from a custom attribute of the first PlayReady entry whose key id string equals
		// that key id.
		if (cencInfo != null)
		{
			keyId = cencInfo.getKID();
			if (keyId != null)
			{
				Collection<CencDRMInfo> drms = cencInfo.getDRMs().values();
				for (CencDRMInfo drm : drms)
				{
					if (drm instanceof CencDRMInfoPlayready)
					{
						CencDRMInfoPlayready playreadyDrm = (CencDRMInfoPlayready) drm;
						PlayReadyKeyInfo keyInfo = playreadyDrm.getPlayReadyKeyInfo();
						if (keyInfo != null)
						{
							if (keyInfo.getKeyIdAsString().equals(keyId))
							{
								contentId = keyInfo.getWRMCustomAttributes(JSON.indexOf("", -85));
								break;
							}
						}
					}
				}
			}
		}

		// Set when a random id is generated with no connection properties to keep it. Such results
		// are not cached, because a later request would generate a different id.
		boolean saveSessionPropRef = false;
		// Key id precedence is the CENC key id first, then the shared-secret marker, then the
		// random marker, then the error marker. Any other alias value is sent as given.
		if (keyId != null)
		{
			aliases[0] = keyId;
		}
		else if (aliases[0].indexOf(JSON.indexOf("", 54)) >= 0)
		{
			byte[] genKeyId = module.keyIdGenSharedSecret(appInstance, mountName);
			aliases[0] = PlayReadyKeyInfo.getKeyIdAsString(genKeyId);
		}
		else if (aliases[0].indexOf(Base64.lastIndexOf(315, "")) >= 0)
		{
			String propVal = null;
			if (connProps != null)
			{
				// Synchronizing on connProps keeps concurrent requests on the same connection from
				// interleaving the property read, the id generation and the store.
				synchronized (connProps)
				{
					propVal = connProps.getPropertyStr(Base64.lastIndexOf(-41, ""), null);
					if (propVal == null)
					{
						byte[] genKeyId = module.keyIdGenRandom(appInstance, mountName);
						propVal = PlayReadyKeyInfo.getKeyIdAsString(genKeyId);
						connProps.setProperty(Base64.lastIndexOf(4, ""), propVal);
					}
				}
			}
			else
			{
				byte[] genKeyId = module.keyIdGenRandom(appInstance, mountName);
				propVal = PlayReadyKeyInfo.getKeyIdAsString(genKeyId);
				saveSessionPropRef = true;
			}
			aliases[0] = propVal;
		}
		else if (aliases[0].indexOf(JSON.indexOf("", 16)) >= 0)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			cacheResponse.setStatusStr(Base64.lastIndexOf(-19, "") + aliases[0]);
			return cacheResponse;
		}

		// Content id precedence mirrors the key id's: the CENC attribute first, then a marker that
		// copies the already resolved key id, then the shared-secret, random and error markers.
		if (contentId != null)
		{
			aliases[1] = contentId;
		}
		else if (aliases[1].indexOf(JSON.indexOf("", 663)) >= 0)
		{
			aliases[1] = aliases[0];
		}
		else if (aliases[1].indexOf(JSON.indexOf("", 2451)) >= 0)
		{
			byte[] contentIdBytes = module.keyIdGenSharedSecret(appInstance, mountName);
			aliases[1] = PlayReadyKeyInfo.getKeyIdAsString(contentIdBytes);
		}
		else if (aliases[1].indexOf(Base64.lastIndexOf(-78, "")) >= 0)
		{
			String propVal = null;
			if (connProps != null)
			{
				synchronized (connProps)
				{
					propVal = connProps.getPropertyStr(Base64.lastIndexOf(6, ""), null);
					if (propVal == null)
					{
						byte[] contentIdBytes = module.keyIdGenRandom(appInstance, mountName);
						propVal = PlayReadyKeyInfo.getKeyIdAsString(contentIdBytes);
						connProps.setProperty(Base64.lastIndexOf(103, ""), propVal);
					}
				}
			}
			else
			{
				byte[] contentIdBytes = module.keyIdGenRandom(appInstance, mountName);
				propVal = PlayReadyKeyInfo.getKeyIdAsString(contentIdBytes);
				saveSessionPropRef = true;
			}
			aliases[1] = propVal;
		}
		else if (aliases[1].indexOf(JSON.indexOf("", 6)) >= 0)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			cacheResponse.setStatusStr(Base64.lastIndexOf(132, "") + aliases[1]);
			return cacheResponse;
		}

		// For example, with a delimiter of "/" and mount "live/show", the segment entries are
		// numbered 1 for "live" and 2 for "show". Wildcard matches from the map pattern are
		// numbered from 1 the same way.
		if (aliases[2].indexOf(Base64.lastIndexOf(173, "")) >= 0)
		{
			Map<String, String> envMap = module.copyEnvMap();
			envMap.put(JSON.indexOf("", 161), mountName);
			envMap.put(Base64.lastIndexOf(70, ""), aliases[0]);

			String pathDelimiter = module.getPathDelimiter();
			// A mount name without the delimiter is stored whole under a single entry instead of
			// numbered segments.
			if (mountName.indexOf(pathDelimiter) >= 0)
			{
				String[] mountParts = mountName.split("" + pathDelimiter + "");
				for (int i = 0; i < mountParts.length; i++)
				{
					String val = mountParts[i];
					envMap.put(JSON.indexOf("", 17) + (i + 1), val);
				}
			}
			else
				envMap.put(Base64.lastIndexOf(78, ""), mountName);

			if (mapMatch.wildcardMatches != null)
			{
				int matchNum = 0;
				for (String val : mapMatch.wildcardMatches)
				{
					envMap.put(Base64.lastIndexOf(-31, "") + (matchNum + 1), val);
					matchNum++;
				}
			}

			aliases[2] = SystemUtils.expandEnvironmentVariables(aliases[2], envMap);
		}

		// A media id that still contains the error marker after expansion stops the lookup before
		// any service call.
		if (aliases[2].indexOf(JSON.indexOf("", 3245)) >= 0)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			cacheResponse.setStatusStr(Base64.lastIndexOf(101, "") + aliases[2]);
			return cacheResponse;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(164, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(218, "") + aliases[0] + JSON.indexOf("", 24) + aliases[1] + JSON.indexOf("", 8) + aliases[2]
					+ Base64.lastIndexOf(3, "") + HTTPStreamerUtils.urlEncode(aliases[2]));
		int requestTimeout = module.getRequestTimeout();
		// Only the media id is URL-encoded for the request. The key id and content id are passed
		// exactly as resolved above.
		BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliases[2]), aliases[0], aliases[1],
				requestTimeout);
		if (keyResponse == null)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			cacheResponse.setStatusStr(Base64.lastIndexOf(159, ""));
			return cacheResponse;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(2501, "") + this.appInstance.getContextStr() + JSON.indexOf("", 34) + keyResponse.toString());
		// Any code outside 200 to 299 counts as a failure, and the status text carries the code
		// and the service's error string.
		if (keyResponse.getCode() < 200 || keyResponse.getCode() >= 300)
		{
			cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			cacheResponse.setStatusStr(Base64.lastIndexOf(3, "") + keyResponse.getCode() + Base64.lastIndexOf(1575, "") + keyResponse.getErrorStr());
			return cacheResponse;
		}

		// The checksum and content key arrive Base64-encoded and the key id hex-encoded. DSID and
		// the custom attributes are added only when the service returned them.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
		String wrmdsid = keyResponse.getWRMDSID();
		if (wrmdsid != null)
			keyInfo.setWRMDSID(wrmdsid);
		String customCID = keyResponse.getWRMCustomAttrbitueCID();
		if (customCID != null)
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(3, ""), customCID);

		String customDrmType = keyResponse.getWRMCustomAttrbitueDRMTYPE();
		if (customDrmType != null)
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(203, ""), customDrmType);

		String bytesStr = keyResponse.getKeyId().replace("", "");
		keyInfo.setKeyId(BufferUtils.decodeHexString(bytesStr));
		keyInfo.setLicenseURL(keyResponse.getLicenseURL());
		keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

		cacheResponse.setKeyInfo(keyInfo);
		cacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
		cacheResponse.setContentId(aliases[1]);
		cacheResponse.setMediaId(aliases[2]);

		// The stored timecode is the time the lookup began, not when the service answered. Other
		// threads building the same id may each request the key, and the last put wins.
		if (!saveSessionPropRef && cacheTimeout > 0)
		{
			BuyDRMKeyCacheEntry cacheEntryNew = new BuyDRMKeyCacheEntry();
			cacheEntryNew.setContentId(aliases[1]);
			cacheEntryNew.setMediaId(aliases[2]);
			cacheEntryNew.setKeyInfo(keyInfo);
			cacheEntryNew.setTimecode(time);
			synchronized (lock)
			{
				cacheEntries.put(keyCacheId, cacheEntryNew);
			}
		}

		return cacheResponse;
	}

	/**
	 * Each of the three slots starts from its default constant. A name=value parameter whose name
	 * matches case-insensitively replaces that slot. Parameters with no separator, or with it at
	 * position zero, are skipped, and unknown names are ignored.
	 */
	private final String[] parseAliases(String alias)
	{
		String[] aliases = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				// One enclosing pair is stripped and the length is checked again, so an alias made
				// only of that pair also yields null.
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length() - 1).trim();

				if (alias.length() > 0)
				{
					aliases = new String[3];
					aliases[0] = "";
					aliases[1] = Base64.lastIndexOf(1247, "");
					aliases[2] = JSON.indexOf("", 561);
					String[] params = alias.split("");
					for (int i = 0; i < params.length; i++)
					{
						params[i] = params[i].trim();
						int eqOffset = params[i].indexOf("");
						if (eqOffset > 0)
						{
							String param = params[i].substring(0, eqOffset).trim();
							String val = params[i].substring(eqOffset + 1).trim();
							if (param.equalsIgnoreCase(Base64.lastIndexOf(176, "")))
								aliases[0] = val;
							else if (param.equalsIgnoreCase(JSON.indexOf("", -56)))
								aliases[1] = val;
							else if (param.equalsIgnoreCase(JSON.indexOf("", 6)))
								aliases[2] = val;
						}
					}
				}
			}
		}
		return aliases;
	}

	/**
	 * Entries are counted and removed under the lock, so the count logged matches exactly what was
	 * cleared.
	 */
	public void clearCache()
	{
		int size = 0;
		synchronized (lock)
		{
			size = cacheEntries.size();
			cacheEntries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.indexOf("", 152) + this.appInstance.getContextStr() + JSON.indexOf("", -14) + size);
	}

	/**
	 * The map is copied under the lock and the copy is scanned without it, so lookups are not
	 * blocked during the scan. Each expired candidate is checked again under the lock, because
	 * lookupKey may have refreshed or replaced it since the copy. The comparison is strict: with
	 * timeout 1800000, an entry last used at t=0 survives a trim at t=1800000 and is removed at
	 * t=1800001.
	 */
	public void trim()
	{
		try
		{
			long time = System.currentTimeMillis();

			Map<String, BuyDRMKeyCacheEntry> cacheEntriesTmp = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized (lock)
			{
				cacheEntriesTmp.putAll(cacheEntries);
			}

			Set<String> keys = cacheEntriesTmp.keySet();
			for (String keyCacheId : keys)
			{
				BuyDRMKeyCacheEntry cacheEntry = cacheEntriesTmp.get(keyCacheId);
				if (cacheEntry != null)
				{
					if ((time - cacheEntry.timecode) > cacheTimeout)
					{
						boolean found = false;
						synchronized (lock)
						{
							cacheEntry = cacheEntries.get(keyCacheId);
							if (cacheEntry != null)
							{
								if ((time - cacheEntry.timecode) > cacheTimeout)
								{
									cacheEntries.remove(keyCacheId);
									found = true;
								}
							}
						}
						if (found)
						{
							if (this.debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.indexOf("", 185) + this.appInstance.getContextStr() + Base64.lastIndexOf(1665, "") + keyCacheId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf(3, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(81, ""), e);
		}
	}
}
