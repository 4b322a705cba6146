/*
 * Holds a stream's common encryption settings and moves them between three forms. ingestKeyParams
 * reads them from key/value properties, and loadFromKeyFile supplies those from a [streamName].key
 * file. serialize and deserialize pack them into a versioned binary record. Key ids live both as
 * the current kid and as the whole kidsList, and key-list rotation picks one entry of each list by
 * chunk index. The DRM entries are filled by the PlayReady, VCAS and Widevine ingest steps and
 * kept in insertion order.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The common encryption (CENC) settings of a stream: algorithm, key id(s), content key(s), key rotation and the
 * DRM systems (PlayReady, VCAS, Widevine) whose protection data goes into the manifest and the PSSH boxes.
 */
public class CencInfo implements IEncryptionInfo
{
	public static final int ALGORITHM_NONE = 0;
	public static final int ALGORITHM_AESCTR = 1;
	public static final int ALGORITHM_AESCBC = 2;

	public static final int KEYROTATION_NONE = 0;
	public static final int KEYROTATION_KEYLIST = 1;
	public static final int KEYROTATION_GENERATED = 2;
	public static final int KEYROTATION_SERVER = 3;

	public static final String KEYFILE_EXTENSION = ".key";
	public static final String PARAM_KEYID = "cenc-key-id";
	public static final String PARAM_CONTENTKEY = "cenc-content-key";
	public static final String PARAM_ALGORITHM = "cenc-algorithm";
	public static final String PARAM_KEYROTATION = "cenc-keyrotation-type";
	public static final String PARAM_KEYROTATIONSECONDS = "cenc-keyrotation-seconds";

	/**
	 * Written as the first byte. deserialize returns null for any other value, so a changed layout
	 * needs a new number.
	 */
	private static final int SERIALIZE_VERSION = 1;

	private int algorithm = ALGORITHM_AESCTR;
	private int keyRotationType = KEYROTATION_NONE;
	private String kid = null;
	/**
	 * Every key id that setKID parsed, in order; kid holds the current one.
	 */
	private List<String> kidsList = new ArrayList<String>();
	private byte[] encKeyBytes = null;
	/**
	 * Set by ingestKeyParams only when more than one content key parses.
	 */
	private List<byte[]> encKeyBytesList = null;
	private byte[] encRepeaterBytes = null;
	/**
	 * The insertion order is also the order in which serialize writes the entries.
	 */
	private Map<String, CencDRMInfo> drms = new LinkedHashMap<String, CencDRMInfo>();

	public int getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
	}

	/** The protection scheme named in a DASH manifest: cenc (AES-CTR) or cbc1 (AES-CBC). */
	public String getAlgorithmString()
	{
		switch (algorithm)
		{
			case ALGORITHM_AESCTR:
				return "cenc";
			case ALGORITHM_AESCBC:
				return "cbc1";
			default:
				// ALGORITHM_NONE and any unknown value give "none".
				return "none";
		}
	}

	public int getKeyRotationType()
	{
		return keyRotationType;
	}

	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}

	public boolean getIsRotatingKeys()
	{
		return keyRotationType != KEYROTATION_NONE;
	}

	public String getKID()
	{
		return kid;
	}

	/** Sets the key id; a comma separated list sets all key ids and the first becomes the current one. */
	public void setKID(String kid)
	{
		// Clearing first means a null or all-blank argument leaves no key id at all, so isValid
		// turns false.
		kidsList.clear();
		this.kid = null;
		if (kid == null)
			return;
		// For example "a, ,b" gives kidsList [a, b] and kid a; blank entries are skipped.
		for (String k : kid.split(","))
		{
			k = k.trim();
			if (k.length() > 0)
				kidsList.add(k);
		}
		if (kidsList.size() > 0)
			this.kid = kidsList.get(0);
	}

	public byte[] getKIDBytes()
	{
		return kidToBytes(kid);
	}

	public List<String> getKIDsList()
	{
		// A copy, so callers can't change the stored list.
		return new ArrayList<String>(kidsList);
	}

	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		// Any key id that isn't 32 hex digits adds a null element.
		for (String k : kidsList)
			ret.add(kidToBytes(k));
		return ret;
	}

	/** The 16 bytes of a key id written as 32 hex digits, with or without dashes. */
	public static byte[] kidToBytes(String kid)
	{
		if (kid == null)
			return null;
		// The 36 character 8-4-4-4-12 form becomes 32 hex digits once its dashes are removed.
		String hex = kid.replace("-", "").trim();
		// Any other length gives null, so getKIDBytes is null and isValid false.
		if (hex.length() != 32)
			return null;
		return BufferUtils.decodeHexString(hex);
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncKeyString()
	{
		return encKeyBytes == null ? null : BufferUtils.encodeHexString(encKeyBytes);
	}

	public List<byte[]> getEncKeyBytesList()
	{
		return encKeyBytesList;
	}

	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		this.encKeyBytesList = encKeyBytesList;
	}

	/** The content key wrapped with the live repeater secret, for edges that repeat this stream. */
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public Map<String, CencDRMInfo> getDRMs()
	{
		return drms;
	}

	public void addDRM(String key, CencDRMInfo drmInfo)
	{
		drms.put(key, drmInfo);
	}

	public boolean isValid()
	{
		// Needs a known algorithm, a current key id of 32 hex digits and a content key.
		return algorithm != ALGORITHM_NONE && getKIDBytes() != null && encKeyBytes != null;
	}

	/**
	 * Reads the stream's key file (the application's stream key folder, [streamName].key) into info: key ids,
	 * content keys, algorithm and rotation, then the PlayReady, VCAS and Widevine entries. With several keys the
	 * chunk index ts picks the current one, a key holding for the rotation period.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo info, long ts, long chunkDurationTarget, String keyPrefix)
	{
		File keyFile = new File(appInstance.getStreamKeyPath(), streamName + KEYFILE_EXTENSION);
		// A missing file returns false and leaves info unchanged.
		if (!keyFile.exists())
			return false;
		Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		return info.ingestKeyParams(props, keyPrefix, ts, chunkDurationTarget);
	}

	public boolean ingestKeyParams(Map<String, String> props, String keyPrefix, long ts, long chunkDurationTarget)
	{
		// A null prefix reads plain names; prefix "p" reads "p-cenc-key-id" and so on.
		String prefix = keyPrefix == null ? "" : keyPrefix;
		try
		{
			String algorithmStr = props.get(paramName(prefix, PARAM_ALGORITHM));
			// Only "cbc1" or "aescbc", in any case, select CBC; every other value selects CTR, and
			// a missing entry keeps the current algorithm.
			if (algorithmStr != null)
				algorithm = algorithmStr.trim().equalsIgnoreCase("cbc1") || algorithmStr.trim().equalsIgnoreCase("aescbc") ? ALGORITHM_AESCBC : ALGORITHM_AESCTR;

			String kidStr = props.get(paramName(prefix, PARAM_KEYID));
			if (kidStr != null)
				setKID(kidStr);

			String keyStr = props.get(paramName(prefix, PARAM_CONTENTKEY));
			if (keyStr != null)
			{
				List<byte[]> keys = new ArrayList<byte[]>();
				for (String k : keyStr.split(","))
				{
					// Dashes are removed; entries that are not 32 hex digits afterwards are
					// skipped.
					k = k.replace("-", "").trim();
					if (k.length() == 32)
						keys.add(BufferUtils.decodeHexString(k));
				}
				if (keys.size() > 0)
				{
					// The first key becomes current; the list is kept only when more than one key
					// parsed.
					encKeyBytes = keys.get(0);
					if (keys.size() > 1)
						encKeyBytesList = keys;
				}
			}

			String rotationStr = props.get(paramName(prefix, PARAM_KEYROTATION));
			// A non-numeric value throws, which the catch below turns into false.
			if (rotationStr != null)
				keyRotationType = Integer.parseInt(rotationStr.trim());
			else if (kidsList.size() > 1)
				keyRotationType = KEYROTATION_KEYLIST;

			if (keyRotationType == KEYROTATION_KEYLIST && kidsList.size() > 1)
			{
				long rotationSeconds = Long.parseLong(props.getOrDefault(paramName(prefix, PARAM_KEYROTATIONSECONDS), "0").trim());
				// For example, 60 rotation seconds and a 10000 ms chunk target give 6 chunks per
				// key. A period shorter than one chunk, or a missing value, gives 1, so the key
				// changes with every chunk.
				long chunksPerKey = rotationSeconds > 0 && chunkDurationTarget > 0 ? Math.max(1, rotationSeconds * 1000 / chunkDurationTarget) : 1;
				// With 6 chunks per key and 3 key ids, chunk 13 gives 13/6 = 2 and 2 % 3 = 2, the
				// third key id. A negative ts picks the first.
				int index = ts < 0 ? 0 : (int)((ts / chunksPerKey) % kidsList.size());
				kid = kidsList.get(index);
				// The content key with the same index is used only if the key list reaches that
				// far; otherwise encKeyBytes keeps its value.
				if (encKeyBytesList != null && index < encKeyBytesList.size())
					encKeyBytes = encKeyBytesList.get(index);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error("CencInfo.ingestKeyParams", e);
			// A parse error returns false before any DRM entry is read.
			return false;
		}

		// The DRM steps run after the core keys, using the same prefix.
		CencDRMInfoPlayready.ingestKeyParams(props, this, prefix);
		CencDRMInfoVCAS.ingestKeyParams(props, this, prefix);
		CencDRMInfoWidevine.ingestKeyParams(props, this, prefix);

		return isValid();
	}

	private static String paramName(String prefix, String name)
	{
		// Joins prefix and name with "-", or gives the bare name for an empty prefix.
		return prefix.length() == 0 ? name : prefix + "-" + name;
	}

	/**
	 * The settings an edge needs: algorithm, rotation, key ids, the wrapped repeater key and the DRM systems.
	 * The plain content key is left out; the edge unwraps the repeater key with its shared secret.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Layout: version byte, algorithm int, rotation int, key id count short, each key id
			// as UTF, the current key id as UTF, length-prefixed repeater bytes, DRM count short,
			// then key UTF and length-prefixed bytes for each DRM. The plain content key is never
			// written.
			dos.writeByte(SERIALIZE_VERSION);
			dos.writeInt(algorithm);
			dos.writeInt(keyRotationType);
			dos.writeShort(kidsList.size());
			for (String k : kidsList)
				dos.writeUTF(k);
			// "" stands for no current key id; deserialize turns it back into null.
			dos.writeUTF(kid == null ? "" : kid);
			writeBytes(dos, encRepeaterBytes);
			// Only complete entries are written, and they are gathered first because their count
			// goes before them.
			List<Map.Entry<String, CencDRMInfo>> complete = new ArrayList<Map.Entry<String, CencDRMInfo>>();
			for (Map.Entry<String, CencDRMInfo> entry : drms.entrySet())
			{
				if (entry.getValue().isComplete())
					complete.add(entry);
			}
			dos.writeShort(complete.size());
			for (Map.Entry<String, CencDRMInfo> entry : complete)
			{
				dos.writeUTF(entry.getKey());
				writeBytes(dos, entry.getValue().serialize());
			}
			dos.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error("CencInfo.serialize", e);
			return null;
		}
	}

	public static CencInfo deserialize(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int version = dis.readByte();
			if (version != SERIALIZE_VERSION)
				return null;
			CencInfo info = new CencInfo();
			// encKeyBytes stays null, so the result fails isValid until a content key is set.
			info.algorithm = dis.readInt();
			info.keyRotationType = dis.readInt();
			int kidCount = dis.readShort();
			for (int i = 0; i < kidCount; i++)
				info.kidsList.add(dis.readUTF());
			String kid = dis.readUTF();
			info.kid = kid.length() == 0 ? null : kid;
			info.encRepeaterBytes = readBytes(dis);
			int drmCount = dis.readShort();
			for (int i = 0; i < drmCount; i++)
			{
				String key = dis.readUTF();
				// Entries whose type deserializeDRM doesn't know come back null and are dropped.
				CencDRMInfo drm = deserializeDRM(readBytes(dis));
				if (drm != null)
					info.drms.put(key, drm);
			}
			return info;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error("CencInfo.deserialize", e);
			return null;
		}
	}

	private static CencDRMInfo deserializeDRM(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0)
			return null;
		// The DRM kind is read from the serialized bytes themselves.
		switch (CencDRMInfo.getDrmInfoType(bytes))
		{
			case CencDRMInfo.CENC_DRM_INFO_TYPE_PLAYREADY:
				return CencDRMInfoPlayready.deserialize(bytes);
			case CencDRMInfo.CENC_DRM_INFO_TYPE_VCAS:
				return CencDRMInfoVCAS.deserialize(bytes);
			case CencDRMInfo.CENC_DRM_INFO_TYPE_WIDEVINE:
				return CencDRMInfoWidevine.deserialize(bytes);
			default:
				return null;
		}
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws java.io.IOException
	{
		// A length of -1 marks null, so readBytes gives null back, while a length of 0 gives an
		// empty array.
		dos.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	private static byte[] readBytes(DataInputStream dis) throws java.io.IOException
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		// Data shorter than the length throws here, and deserialize then returns null.
		dis.readFully(bytes);
		return bytes;
	}

	@Override
	public String toString()
	{
		// Leaves out key ids other than the current one, and every key byte.
		return "CencInfo[algorithm: " + getAlgorithmString() + ", kid: " + kid + ", keyRotation: " + keyRotationType + ", drms: " + drms.keySet() + "]";
	}
}
