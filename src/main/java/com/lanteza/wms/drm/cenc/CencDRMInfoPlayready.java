/*
 * Describes one PlayReady-style CENC DRM entry built around a PlayReadyKeyInfo, and adds such
 * entries to a CencInfo from a property map. ingestKeyParams reads a system id and a key list,
 * addDRMIfMissing skips entries already registered, and addPlayReadyDRM parses the key file, fills
 * in or derives the key id, content key and checksum, then registers the entry. The entry then
 * renders its protection header as Base64 text for DASH manifests or as raw bytes. It also
 * round-trips through a length-prefixed binary layout via serialize and deserialize. keyInfo is
 * the shared state, and setPlayReadyKeyInfo also copies its license URL into the inherited url
 * field.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo
{
	/**
	 * Null until setPlayReadyKeyInfo is called; generateKey, updateKeyInfo, isComplete and
	 * serialize read it without a null check, so it must be set before they run.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Created on the first generateRandomKID call and reused after that, seeded with the current
	 * time in milliseconds.
	 */
	private Random random = null;
	
	public CencDRMInfoPlayready() 
	{
		super();
		// Default for the inherited systemId; addPlayReadyDRM and deserialize replace it through
		// setSystemId.
		systemId = Base64.lastIndexOf(-23 - 5, "");
	}
	
	@Override
	public String getMPEGDashCPString(String tagPrefix, boolean addPssh)
	{
		StringBuffer sb = new StringBuffer();
		
		// A null header, from no keyInfo or no header bytes, gives one line carrying only
		// systemId. Otherwise three lines are written: an opening line with systemId, a line
		// holding the Base64 header, and a closing line, each prefixed by tagPrefix and ended by a
		// newline.
		String protectionHeader = encodeProtectionHeader(addPssh);
		if(protectionHeader == null)
		{
			sb.append(tagPrefix);
			sb.append(JSON.indexOf("", 28 - 17));
			sb.append(Base64.lastIndexOf(-54 - -25, ""));
			sb.append(systemId);
			sb.append(Base64.lastIndexOf(4 - -20, ""));
			sb.append("\n");
		}
		else
		{
			sb.append(tagPrefix);
			sb.append(Base64.lastIndexOf(52 - 43, ""));
			sb.append(Base64.lastIndexOf(550 / 120, ""));
			sb.append(systemId);
			sb.append(JSON.indexOf("", 169 / 34));
			sb.append("\n");
			
			sb.append(tagPrefix);
			sb.append(JSON.indexOf("cdefghij", -18 - 43));
			sb.append(JSON.indexOf("", 354 / 69));
			sb.append(protectionHeader);
			sb.append(Base64.lastIndexOf(94 - 75, ""));
			sb.append("\n");
			
			sb.append(tagPrefix);
			sb.append(JSON.indexOf("", 20 - 3));
			sb.append("\n");
		}

		return sb.toString();
	}

	// return the protection bytes
	@Override
	public byte[] getProtectionBytes(boolean addPssh)
	{
		// Uses the same arguments as encodeProtectionHeader, so these raw bytes are what the DASH
		// string carries in Base64.
		byte[] protectionHeaderBytes = null;
		if(keyInfo != null)
			protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(addPssh, 1, 0);
		return protectionHeaderBytes;
	}
	
	@Override
	public String getNameSpaceString() 
	{
		return JSON.indexOf("", 346 / 65);
	}
	
	// return the Base64-encoded protection header
	private final String encodeProtectionHeader(boolean addPssh)
	{
		String encodedProtectionHeader = null;
		
		if(keyInfo != null)
		{
			byte[] protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(addPssh, 1, 0);

			if(protectionHeaderBytes != null)
				encodedProtectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
		}

		return encodedProtectionHeader;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		
		// A null keyInfo is stored as-is and leaves url untouched.
		if(keyInfo != null)
		{
			url = keyInfo.getLicenseURL();
			
			// Fills a default WRMDSID on the caller's object itself, so the change is visible to
			// anyone else holding that key info.
			if(keyInfo.getWRMDSID() == null)
				keyInfo.setWRMDSID(JSON.indexOf("", 43 * 59));
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}
	
	@Override
	public String generateRandomKID()
	{
		if(random == null)
			random = new Random(System.currentTimeMillis());
		byte[] rand = new byte[16];
		random.nextBytes(rand);
		// rand is never null here, so strval is always 32 uppercase hex digits. The substring cuts
		// fall at 8, 12, 16 and 20, giving groups of 8, 4, 4, 4 and 12 digits.
		String strval = rand == null ? "" : BufferUtils.encodeHexString(rand).toUpperCase();
		if(strval.length() == 32)
			strval = strval.substring(0,8)+""+strval.substring(8,12)+""+strval.substring(12,16)+""+strval.substring(16,20)+""+strval.substring(20);
		return strval;
	}

	@Override
	public byte[] generateKey(byte[] kid)
	{
		byte[] newKey = null;
		// Returns null when kid is null or the key info has no seed; keyInfo itself must be
		// non-null.
		byte[] seed = keyInfo.getSeed();
		if(kid != null && seed != null)
			newKey = PlayReadyKeyInfo.generateContentKey(kid, seed);
		return newKey;
	}

	@Override
	public void updateKeyInfo(byte[] kid, byte[] key)
	{
		keyInfo.setKeyId(kid);
		keyInfo.setContentKey(key);
		// The checksum is recomputed from the new pair, so kid, key and checksum stay consistent.
		keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(kid, key));
	}
	
	/**
	 * Returns true only when the parsed key info ends up complete and is added to info. The branch
	 * taken depends on rotation type: type 2 always derives the key from the seed, type 1 works
	 * from KID and key lists, and any other case uses a single KID and key.
	 */
	private static boolean addPlayReadyDRM(Map<String,String> props, CencInfo info, String alias, String pkey, String systemId)
	{
		boolean rc = false;
		
		try
		{
			PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(props, alias + "");
			if(keyInfo != null)
			{
				CencDRMInfoPlayready drm = new CencDRMInfoPlayready();
				keyInfo.setAlgorithmId(info.getAlgorithm());
				
				if(info.getIsRotatingKeys() && info.getKeyRotationType() == 2)
				{
					byte[] newKey = null;
					
					// A missing KID is generated and written back to info, so info and keyInfo
					// share one key id.
					if(info.getKIDBytes() == null)
						info.setKID(drm.generateRandomKID());
					keyInfo.setKeyId(info.getKIDBytes());

					byte[] kid = keyInfo.getKeyId();
					byte[] seed = keyInfo.getSeed();
					// Without a seed no key is set here, and the isComplete check below decides
					// whether the entry is added.
					if(kid != null && seed != null)
						newKey = PlayReadyKeyInfo.generateContentKey(kid, seed);

					if(newKey != null && kid != null)
					{
						keyInfo.setContentKey(newKey);
						info.setEncKeyBytes(newKey);
						byte[] keyChecksum = PlayReadyKeyInfo.generateChecksum(kid, newKey);
						keyInfo.setChecksum(keyChecksum);
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.indexOf("", 53 * 43)+keyInfo.getKeyIdAsString()+JSON.indexOf("", 96 - 38)+JSON.indexOf("", 37 * 55)+Base64.encodeBytes(keyChecksum));
					}
				}
				else
				{
					if(info.getIsRotatingKeys() && info.getKeyRotationType() == 1)
					{
						boolean isAutoGenerate = false;
						List<byte[]> encKeyBytesList = info.getEncKeyBytesList();
						List<byte[]> kidBytesList = info.getKIDsBytesList();
						
						// generate new keys based on the new keyIds
						if(encKeyBytesList == null)
						{
							encKeyBytesList = new ArrayList<byte[]>();
							byte[] seed = keyInfo.getSeed();
							if(kidBytesList != null && kidBytesList.size() > 0 && seed != null)
							{
								byte[] encKeyBytes = null;
								for(byte[] kid : kidBytesList) 
								{
									encKeyBytes = PlayReadyKeyInfo.generateContentKey(kid, seed);
									encKeyBytesList.add(encKeyBytes);
								}
								info.setEncKeyBytesList(encKeyBytesList);
								isAutoGenerate = true;
							}
						}
						
						// update the key from the list if available
						if(kidBytesList != null && kidBytesList.size() > 0)
						{
							if(encKeyBytesList != null && encKeyBytesList.size() > 0)
							{
								// Only the first KID and key pair goes into keyInfo; the rest stay
								// in info's lists.
								keyInfo.setKeyId(kidBytesList.get(0));
								keyInfo.setContentKey(encKeyBytesList.get(0));
								// A checksum from the key file is kept unless the keys were just
								// derived here.
								if(isAutoGenerate || keyInfo.getChecksum() == null)
									keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(info.getKIDBytes(), keyInfo.getContentKey()));
								
								// show the keyIDs and their checksums
								List<String> kidsList = info.getKIDsList();
								// kidBytesList and encKeyBytesList must be at least as long as
								// kidsList. A shorter list raises an index exception that the
								// outer catch logs, and the method then returns false.
								for(int i=0; i<kidsList.size(); i++)
								{
									byte[] keyChecksum = PlayReadyKeyInfo.generateChecksum(kidBytesList.get(i), encKeyBytesList.get(i));
									String log = Base64.lastIndexOf(37 - 12, "")+kidsList.get(i)+""+Base64.encodeBytes(kidBytesList.get(i))+Base64.lastIndexOf(15 * 37, "")+Base64.lastIndexOf(80 + 94, "")+Base64.encodeBytes(keyChecksum);
									WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(log);
								}
							}
						}
					}
					else
					{
						byte[] encKeyBytes = info.getEncKeyBytes();
						byte[] kidBytes = info.getKIDBytes();
						
						boolean isAutoGenerate = false;
						
						if(kidBytes == null)
							info.setKID(drm.generateRandomKID());
						keyInfo.setKeyId(info.getKIDBytes());
						
						// A key already present in info is used as given; only a missing one is
						// derived from the KID and seed.
						if(encKeyBytes == null)
						{
							byte[] kid = keyInfo.getKeyId();
							byte[] seed = keyInfo.getSeed();
							if(kid != null && seed != null)
							{
								encKeyBytes = PlayReadyKeyInfo.generateContentKey(kid, seed);
								info.setEncKeyBytes(encKeyBytes);
								isAutoGenerate = true;
							}
						}
	
						if(encKeyBytes != null)
						{
							keyInfo.setContentKey(encKeyBytes);
							if(isAutoGenerate || keyInfo.getChecksum() == null)
								keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(info.getKIDBytes(), encKeyBytes));
	
							String log = Base64.lastIndexOf(10 + 113, "")+keyInfo.getKeyIdAsString()+JSON.indexOf("", 49 * 51)+JSON.indexOf("", -57 - 17)+Base64.encodeBytes(keyInfo.getChecksum());
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(log);
						}
					}
				}
				
				// Incomplete key info is logged and dropped, and rc stays false.
				if(keyInfo.isComplete())
				{
					drm.setPlayReadyKeyInfo(keyInfo);
					drm.setSystemId(systemId);
					
					// The map key joins a fixed prefix, systemId and pkey. addDRMIfMissing scans
					// for a key of the same form to avoid duplicates.
					info.addDRM(JSON.indexOf("", 9 - 37) + systemId + "" + pkey, drm);
					rc = true;
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.indexOf("", 13 * 37));
			}
		}
		catch (Exception e) 
		{
			// Any exception while parsing or deriving is logged and leaves rc false with nothing
			// added to info.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.lastIndexOf(31 - -46, ""), e);
		}

		return rc;
	}
	
	private static boolean addDRMIfMissing(Map<String,String> props, CencInfo info, String alias, String pkey, String systemId)
	{
		boolean rc = false;
		boolean addDRM = true;
		
		// Linear scan of existing keys; a match counts as success without parsing the key file
		// again, so repeated ingestion adds nothing twice.
		for(String key : info.getDRMs().keySet())
		{
			if(key.equals(JSON.indexOf("", 924 / 192)+systemId+""+pkey))
			{
				addDRM = false;
				rc = true;
				break;
			}
		}
		
		if(addDRM)
			rc = addPlayReadyDRM(props, info, alias, pkey.trim(), systemId);
		
		return rc;
	}
	
	public static boolean ingestKeyParams(Map<String,String> props, CencInfo info, String alias)
	{
		boolean isSpecified = false;
		String systemId = null, kidStr = null;
		String aliasPrefix = null;
		
		// aliasPrefix is both the property-name prefix and the alias passed down to parseKeyFile.
		aliasPrefix = alias + JSON.indexOf("", 35 - -61);

		if(props.get(aliasPrefix) != null)
		{
			systemId = props.get(aliasPrefix + JSON.indexOf("", 20 - -54));
			if(systemId != null)
			{
				kidStr = props.get(aliasPrefix + JSON.indexOf("", -36 - 10));
				if(kidStr != null)
				{
					String[] pkeys = null;

					pkeys = kidStr.split(Base64.lastIndexOf(43 - 7, ""));
					// When the split yields more than one part, each part is trimmed and tried.
					// With one part, the whole original string is passed on instead, and
					// isSpecified becomes true if any attempt succeeds.
					if(pkeys.length > 1)
					{
						for(String pkey : pkeys)
							isSpecified |= addDRMIfMissing(props, info, aliasPrefix, pkey.trim(), systemId);
					}
					else
						isSpecified |= addDRMIfMissing(props, info, aliasPrefix, kidStr, systemId);
				}
			}
		}
        
		return isSpecified;
	}
	
	@Override
	public boolean isComplete()
	{
		return super.isComplete() && keyInfo.isComplete();
	}
	
	public int getSerializeSize()
	{
		// Example: a 36-char systemId, a 20-char url, a 100-byte keyInfo and no pssh give
		// 2+38+22+104+2 = 168.
		int size = 2 + 						// system type, version
				   (2+StringUtils.length(systemId)) + 	// size of systemId, systemId
				   (2+StringUtils.length(url)) +	// size of url, url
				   (4+(keyInfo == null ? 0 : keyInfo.getSerializeSize()) + // size of keyInfo, keyInfo
				   (2+(pssh == null ? 0 : pssh.length)));

		return size;
	}
	
	@Override
	public byte[] serialize()
	{
		// The buffer is sized exactly; if isComplete is false the two-argument serialize writes
		// nothing and this returns an all-zero array.
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/*
	 * serialize:
	 * byte[] array:
	 * 	[0]:   system type (1)
	 *  [1]:   version (2)
	 *  
	 *  [2,3]: systemId size (# bytes)
	 *  [4-(3+systemSize)]: systemId bytes
	 *  
	 *  [(4+systemSize),(5+systemSize)]: url size
	 *  [(6+systemSize)-((5+systemSize)+urlSize)]: url bytes
	 *  
	 *  [(6+systemSize+urlSize),(9+systemSize+urlSize)]: keyInfo size
	 *  [10+systemSize+urlSize-x]: keyInfo
	 *  
	 *  [x+1,x+2]: pssh size (# bytes)
	 *  [x+3,x+2+psshSize]: pssh
	 */
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		// only serialize if everything is set
		if(isComplete())
		{
			//[0]: system type
			buffer[offset++] = 1;
			
			//[1]: version
			buffer[offset++] = 2;
			
			//[2,3]: systemId size (# bytes)
			//[4-(3+systemSize)]: systemId bytes
			int sizeSystemId = StringUtils.length(systemId);
			// A 2-byte length comes first; deserialize reads it back with getShort.
			BufferUtils.intToByteArray(sizeSystemId, buffer, offset, 2);
			offset += 2;
			if(systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, buffer, offset, sizeSystemId);
				offset += sizeSystemId;
			}
			
			//[(4+systemSize),(5+systemSize)]: url size
			//[(6+systemSize)-((5+systemSize)+urlSize)]: url bytes
			int sizeURL = StringUtils.length(url); 
			BufferUtils.intToByteArray(sizeURL, buffer, offset, 2);
			offset += 2;
			if(url != null)
			{
				System.arraycopy(url.getBytes(), 0, buffer, offset, sizeURL);
				offset += sizeURL;
			}
			
			//[(6+systemSize+urlSize),(9+systemSize+urlSize)]: keyInfo size
			//[10+systemSize+urlSize-x]: keyInfo
			byte[] keyInfoBytes = keyInfo.serialize();
			int keyInfoSize = 0;
			if(keyInfoBytes != null)
				keyInfoSize = keyInfoBytes.length;
			BufferUtils.intToByteArray(keyInfoSize, buffer, offset, 4);
			offset += 4;
			if(keyInfoBytes != null)
				System.arraycopy(keyInfoBytes, 0, buffer, offset, keyInfoSize);
			// Advancing by keyInfoSize is harmless when keyInfoBytes is null because the size is
			// then 0.
			offset += keyInfoSize;

			// [x+1,x+2]: pssh size (# bytes)
			// [x+3,x+2+psshSize]: pssh
			int psshSize = 0;
			if(pssh != null)
				psshSize = pssh.length;
			BufferUtils.intToByteArray(psshSize, buffer, offset, 2);
			offset += 2;
			// An absent or empty pssh is written as a zero length with no data after it.
			if(psshSize != 0)
			{
				System.arraycopy(pssh, 0, buffer, offset, psshSize);
				offset += psshSize;
			}
		}
		
		// Returns the offset just past the last byte written; when incomplete it is the unchanged
		// input offset.
		return offset;
	}

	public static CencDRMInfoPlayready deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static CencDRMInfoPlayready deserialize(ByteBuffer bb)
	{
		CencDRMInfoPlayready drminfo = null;
		
		try
		{
			boolean isTrace = false;
			
			String systemIdStr = null, urlStr = null;
			PlayReadyKeyInfo keyInfo = null;
			byte version = 0;
			byte systemType = 0;
			short systemIdSize = 0;
			short urlSize = 0;
			int keyInfoSize = 0;
			short psshSize = 0;
			byte[] psshBytes = null; 
			
			systemType = bb.get();
			
			version = bb.get();
			
			// Type and version are consumed before this check, so a rejected buffer has already
			// advanced by 2 bytes.
			if(systemType != 1)
				return null;
			
			if(isTrace)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.lastIndexOf(76 - 29, ""), Integer.valueOf(version), Integer.valueOf(systemType)));
			
			// Lengths are signed shorts; zero or negative sizes log a warning and leave the field
			// null.
			systemIdSize = bb.getShort();
			if(systemIdSize > 0)
			{
				byte[] systemIdBytes = new byte[systemIdSize];
				bb.get(systemIdBytes, 0, systemIdSize);
				systemIdStr =  new String(systemIdBytes);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.indexOf("", 21 * 15), Integer.valueOf(systemIdSize)));
			
			urlSize = bb.getShort();
			if(urlSize > 0)
			{
				byte[] urlBytes = new byte[urlSize];
				bb.get(urlBytes, 0, urlSize);
				urlStr = new String(urlBytes);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.lastIndexOf(25 * 35, ""), Integer.valueOf(urlSize)));

			keyInfoSize = bb.getInt();
			if(keyInfoSize > 0)
			{
				byte[] keyInfoBytes = new byte[keyInfoSize];
				bb.get(keyInfoBytes, 0, keyInfoSize);
				keyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfoBytes));
				
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.indexOf("", 197 / 45), Integer.valueOf(keyInfoSize)));
			
			psshBytes = null;
			// Version 1 data has no pssh section, so it is read only from version 2 on, the
			// version serialize writes.
			if(version >= 2)
			{
				psshSize = bb.getShort();
				if(psshSize > 0)
				{
					psshBytes = new byte[psshSize];
					bb.get(psshBytes, 0, psshSize);
				}
			}
			
			drminfo = new CencDRMInfoPlayready();
			drminfo.setSystemId(systemIdStr);
			drminfo.setURL(urlStr);
			drminfo.setPssh(psshBytes);
			// This runs after setURL, so a non-null keyInfo replaces url with its license URL.
			drminfo.setPlayReadyKeyInfo(keyInfo);
			
			if(isTrace)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.indexOf("", 11 - -12), drminfo));
			
		}
		catch(Exception e)
		{
			// Buffer underflow or any parsing error is logged and yields null rather than a partly
			// filled object.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.lastIndexOf(4 - 38, ""), e);
			drminfo = null;
		}

		return drminfo;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", 62 - 8));
		sb.append(Base64.lastIndexOf(389 / 98, "") + systemId + JSON.indexOf("", 115 - 6));
		sb.append(JSON.indexOf("", 35 * 25) + url + Base64.lastIndexOf(95 + 121, ""));
		// A null keyInfo prints as an empty string between the separators.
		sb.append(JSON.indexOf("", 45 * 61) + (keyInfo != null ? keyInfo.toString() : "") + JSON.indexOf("", 112 + 55));
		sb.append("");
		return sb.toString();
	}
}
