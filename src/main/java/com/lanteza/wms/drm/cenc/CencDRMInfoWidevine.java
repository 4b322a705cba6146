/*
 * Describes one CENC DRM entry of system id plus URL, with the same registration and byte-form
 * logic as the type 2 entry class but tagged with type 3. ingestKeyParams turns key parameters
 * into one or more URLs and hands each to ensureWidevineDrm, which adds an entry to the CencInfo's
 * DRM map unless one with the same key is there. serialize writes the type byte 3, version 1 and
 * two length-prefixed strings, and deserialize reads exactly that back into a new instance. Key
 * generation is not supported here: those methods return null and updateKeyInfo is empty.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine extends CencDRMInfo
{
	
	public CencDRMInfoWidevine()
	{
		super();
		// Default system id, overwritten by setSystemId during registration when an id is supplied
		// and always during deserialize.
		systemId = Base64.lastIndexOf(-39,"");
	}

	public String getMPEGDashCPString(String baseClass, boolean isPlayreadyObjectValid)
	{	
		StringBuilder mpdCP = new StringBuilder();
		// Produces a single newline-terminated line from the base string, fixed text and the
		// current system id.
		mpdCP.append(baseClass).append(JSON.indexOf("",1375)).append(JSON.indexOf("",-3)).append(systemId).append(Base64.lastIndexOf(66,"")).append("\n"); 
		return mpdCP.toString();				
	}
	
	public byte[] getProtectionBytes(boolean includeKey)
	{
		// Requires url to be set; output is a 4-byte URL length followed by the URL bytes, e.g. a
		// 20-byte URL yields 24 bytes.
		byte[] urlBytes = url.getBytes();
		byte[] rawData = new byte[4 + urlBytes.length];
		BufferUtils.intToByteArray(urlBytes.length, rawData, 0, 4);
		System.arraycopy(urlBytes, 0, rawData, 4, urlBytes.length);
		return rawData;
	}
	
	public String getNameSpaceString()
	{
		return null;
	}
	
	public String generateRandomKID()
	{
		return null;
	}
	
	public byte[] generateKey(byte[] contentKey)
	{
		return null;
	}
	
	public void updateKeyInfo(byte[] keyBytes, byte[] keyIDBytes)
	{
		;
	}

	/**
	 * Unconditionally adds a new entry and returns true; it is only reached after
	 * ensureWidevineDrm found no entry under the same key.
	 */
	private static boolean registerWidevineDrm(CencInfo cencInfo, String streamName, String providedSystemId) {
		boolean ret = false;
		
		CencDRMInfoWidevine cencDRMInfo = new CencDRMInfoWidevine();
		if (providedSystemId != null)
			cencDRMInfo.setSystemId(providedSystemId);
		cencDRMInfo.setURL(streamName);
		// Key is a fixed prefix, then the system id, then the stream name; a repeated call with
		// the same three values would overwrite the map slot if addDRM uses map semantics.
		cencInfo.addDRM(JSON.indexOf("",-31)+providedSystemId+""+streamName, cencDRMInfo);
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(JSON.indexOf("",885)+cencInfo.getKID()+JSON.indexOf("",-115));
		ret = true;
			
		return ret;
	}

	private static boolean ensureWidevineDrm(CencInfo cencInfo, String streamName, String providedSystemId)
	{
		boolean ret = false;
				
		boolean keyExists = false;
		// Scans every DRM key for an exact match; a hit means the URL is already registered and
		// the method reports success without changes.
		for(String drmKey : cencInfo.getDRMs().keySet())
		{
			if (drmKey.equals(JSON.indexOf("",697)+providedSystemId+""+streamName))
			{
				keyExists=true;
				break;
			}
		}
		
		if (!keyExists)
		{
			// The key built for the lookup above used the untrimmed name; the new entry is stored
			// under the trimmed one.
			streamName = streamName.trim();
			ret = registerWidevineDrm(cencInfo, streamName, providedSystemId);
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Returns false unless the base parameter (keyOption plus a fixed suffix), its system id
	 * parameter and its URL parameter are all present; the base value itself only gates the lookup
	 * and is then superseded by the URL text.
	 */
	public static boolean ingestKeyParams(Map<String, String> keyParams, CencInfo cencInfo, String keyOption)
	{
		boolean ret= false;
		
		String streamName = null;
		String protectionPlaylistParam = null;
		String urlTxt = null;
		String providedSystemId = null;
				
		protectionPlaylistParam = keyOption+Base64.lastIndexOf(78,"");
		streamName = keyParams.get(protectionPlaylistParam);
		if (streamName != null)
		{
			providedSystemId = keyParams.get(protectionPlaylistParam+Base64.lastIndexOf(975,""));
			
			if(providedSystemId!=null)
			{
				urlTxt = keyParams.get(protectionPlaylistParam+Base64.lastIndexOf(777,""));
				if (urlTxt != null)
				{
					streamName = urlTxt;
					String[] playlistUrls = null;
					
					// Several parts are each trimmed and ensured, ORing the results; a single part
					// means the full URL text is ensured as it stands.
					playlistUrls = urlTxt.split(JSON.indexOf("",13));
					if (playlistUrls.length > 1)
					{
						for(String s : playlistUrls)
						{
							ret |= ensureWidevineDrm(cencInfo, s.trim(), providedSystemId);
						}
					}
					else
					{
						ret = ensureWidevineDrm(cencInfo, streamName, providedSystemId);
					}
				}
			}
		}
		
		return ret;
	}

	public boolean isComplete() 
	{
		return super.isComplete();
	}


	/**
	 * Size is header (2) plus 2 + system id length plus 2 + URL length, e.g. 2 + 2 + 6 + 2 + 15 =
	 * 27 for a 6-long id and 15-long URL.
	 */
	public int getSerializeSize() 
	{
        int itemSize = 2; // DRM type, version
        itemSize += 2;
        itemSize += StringUtils.length(systemId);
        itemSize += 2;
        itemSize += StringUtils.length(url);
		return itemSize;
	}

	/**
	 * Allocates exactly the computed size; an incomplete entry leaves it all zero since serialize
	 * writes nothing.
	 */
	public byte[] serialize() 
	{
		int itemSize = getSerializeSize();
		byte[] b = new byte[itemSize];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Returns the offset after the written bytes so callers can append further data; an incomplete
	 * entry writes nothing and off comes back unchanged. The caller must reserve getSerializeSize
	 * bytes from off.
	 */
	public int serialize(byte[] bytes, int off) 
	{
		int s = 0;
		if (isComplete())
		{
			bytes[off++] = (byte)3; // DRM type
			bytes[off++] = (byte)1; // serialization version
			s = StringUtils.length(systemId);
			// Two-byte length prefix, read back with getShort on the deserialize side.
			BufferUtils.intToByteArray(s, bytes, off, 2);
			off += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, bytes, off, s);
				off += s;
			}
			s = StringUtils.length(url);
			BufferUtils.intToByteArray(s, bytes, off, 2);
			off += 2;
			if (url != null)
			{
				byte[] urlBytes = url.getBytes();
				System.arraycopy(urlBytes, 0, bytes, off, s);
				off += s;
			}
		}
		return off;
	}

	public static CencDRMInfoWidevine deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Consumes the type, version and two length-prefixed strings from the buffer's position
	 * onward; mismatched header bytes yield null, and any exception while reading is logged and
	 * also yields null.
	 */
	public static CencDRMInfoWidevine deserialize(ByteBuffer bb) 
	{
		byte[] buff = null;
		boolean debugLog = false;
		
		try
		{
			int idx = 0;
			byte drmType = bb.get();
			byte version = bb.get();
			
			// Only type 3 with version 1 is accepted, so entries written by the type 2 class are
			// refused.
			if (version != 1 || drmType != 3)
				return null;
	
			if (debugLog)
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.indexOf("",10), (int)version, (int)drmType));
	
			// SystemId
			short len = bb.getShort();String sid = null;
			// getShort is signed, so a zero or a stored length above 32767 skips the read and
			// leaves the field null with a warning.
			if (len > 0)
			{
				buff = new byte[len];
				bb.get(buff, idx, len);
				sid = new String(buff);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.indexOf("",649), (int)len));
			}
			
			// URL
			len = bb.getShort();String surl = null;
			if (len > 0)
			{
				buff = new byte[len];
				bb.get(buff, idx, len);
				surl = new String(buff);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.lastIndexOf(61,""), (int)len));
			}
			
			// Both setters run even for null values, so a missing system id also clears the
			// constructor's default.
			CencDRMInfoWidevine cdi = new CencDRMInfoWidevine();
			cdi.setSystemId(sid);
			cdi.setURL(surl);
	
			if (debugLog)
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.indexOf("",3),cdi));
	
			return cdi;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.lastIndexOf(5,""),e);
			return null;
		}
	}
	
	
	
	/**
	 * Fixed text around the system id and URL; nulls appear literally as null.
	 */
	public String toString() 
	{	
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("",429));
		sb.append(Base64.lastIndexOf(377,"")).append(systemId).append(JSON.indexOf("",825));
		sb.append(Base64.lastIndexOf(77,"")).append(url).append("");
		sb.append("");
		return sb.toString();
	}

}
