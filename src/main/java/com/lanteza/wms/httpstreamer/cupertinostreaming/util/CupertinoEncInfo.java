/*
 * Carries an HLS key and how to apply it: the method, the key as string and bytes, the key URL,
 * IV, key format and version, PlayReady key info and a property map. Static helpers map a method
 * number to its EXT-X-KEY METHOD value and say which header reports it; isValid checks that a
 * method has what it needs. serialize writes the fields as a binary record of 2-byte
 * length-prefixed fields, sized beforehand by getSerializeSize. CupertinoEncryptorFactory reads
 * the method, key bytes, IV and PlayReady content key from here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/** The key an HLS stream is encrypted with: method, key, key URL, IV, key format and PlayReady info. */
public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo
{
	/**
	 * 100 and 101 are PlayReady forms of SAMPLE-AES and AES-128 and map to the same METHOD
	 * strings.
	 */
	public static final int ENCMETHOD_NONE = 0;
	public static final int ENCMETHOD_AES128 = 1;
	public static final int ENCMETHOD_SAMPLEAES = 2;
	public static final int ENCMETHOD_PLAYREADY_SAMPLEAES = 100;
	public static final int ENCMETHOD_PLAYREADY_AES128 = 101;

	private int encMethod = ENCMETHOD_NONE;
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encIVBytes = null;
	private byte[] encRepeaterBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private boolean isSessionId = false;
	private boolean internal = false;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private WMSProperties properties = new WMSProperties();

	public CupertinoEncInfo()
	{
	}

	/**
	 * Key bytes alone set the method to AES-128; without them it stays NONE.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
		if (encKeyBytes != null)
			this.encMethod = ENCMETHOD_AES128;
	}

	/**
	 * The method is taken as given, with no check against the key fields.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean isSessionId)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.isSessionId = isSessionId;
	}

	/** The METHOD attribute value of an EXT-X-KEY tag for a method. */
	public static String encMethodToString(int encMethod)
	{
		switch (encMethod)
		{
		case ENCMETHOD_AES128:
		case ENCMETHOD_PLAYREADY_AES128:
			return "AES-128";
		case ENCMETHOD_SAMPLEAES:
		case ENCMETHOD_PLAYREADY_SAMPLEAES:
			return "SAMPLE-AES";
		default:
			return "NONE";
		}
	}

	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		return encMethod != ENCMETHOD_NONE;
	}

	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		// Only the plain methods 1 and 2; the PlayReady methods are reported through the PlayReady
		// header instead.
		return encMethod == ENCMETHOD_AES128 || encMethod == ENCMETHOD_SAMPLEAES;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod == ENCMETHOD_PLAYREADY_SAMPLEAES || encMethod == ENCMETHOD_PLAYREADY_AES128;
	}

	public boolean isValid()
	{
		// PlayReady methods need only the key info; every other method, NONE included, needs both
		// a key URL and key bytes.
		if (isMethodReportedWithPlayReadyHeader(encMethod))
			return playReadyKeyInfo != null;
		return encUrl != null && encKeyBytes != null;
	}

	public void setEncMethodIfNotSet()
	{
		// A method already chosen stays, e.g. SAMPLE-AES is not turned into AES-128.
		if (encMethod == ENCMETHOD_NONE)
			encMethod = ENCMETHOD_AES128;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/** The PlayReady protection header, base64, or null without PlayReady info. */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo == null)
			return null;
		byte[] header = playReadyKeyInfo.getProtectionHeaderBytes();
		// Null also when the key info has no protection header bytes.
		return header == null ? null : java.util.Base64.getEncoder().encodeToString(header);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getEncryptionType()
	{
		// Written as the second byte of the serialized record.
		return 1;
	}

	private static int fieldSize(byte[] data)
	{
		// Each field costs a 2-byte length plus its bytes; a null field costs 2 and writes length
		// 0, the same as an empty one.
		return 2 + (data == null ? 0 : data.length);
	}

	private static void putField(ByteBuffer buf, byte[] data)
	{
		buf.putShort((short)(data == null ? 0 : data.length));
		if (data != null)
			buf.put(data);
	}

	private static byte[] bytes(String str)
	{
		// Uses the platform default charset; serialize and getSerializeSize both go through here,
		// so their byte counts agree.
		return str == null ? null : str.getBytes();
	}

	private byte[] playReadyBytes()
	{
		return playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize();
	}

	public int getSerializeSize()
	{
		// 4 for version, type and flags, 2 for the method, then seven length-prefixed fields: with
		// every field null that is 4 + 7×2 + 2 = 20 bytes.
		return 4 + fieldSize(bytes(encKey)) + fieldSize(bytes(encUrl)) + fieldSize(encKeyBytes) + 2 + fieldSize(bytes(encKeyFormat))
			+ fieldSize(bytes(encKeyFormatVersion)) + fieldSize(encIVBytes) + fieldSize(playReadyBytes());
	}

	/** Version 2 record as DvrEncryptionInfoFactory reads it: the key string, the key URL and the raw key come first. */
	public byte[] serialize()
	{
		ByteBuffer buf = ByteBuffer.allocate(getSerializeSize());
		// Writes must match getSerializeSize field for field, or ByteBuffer throws
		// BufferOverflowException.
		buf.put((byte)2);
		buf.put((byte)getEncryptionType());
		// 0x01 flags a session-id key; all other flag bits are 0.
		buf.putShort((short)(isSessionId ? 0x01 : 0));
		putField(buf, bytes(encKey));
		putField(buf, bytes(encUrl));
		putField(buf, encKeyBytes);
		buf.putShort((short)encMethod);
		putField(buf, bytes(encKeyFormat));
		putField(buf, bytes(encKeyFormatVersion));
		putField(buf, encIVBytes);
		putField(buf, playReadyBytes());
		return buf.array();
	}

	public CupertinoEncInfo clone()
	{
		try
		{
			// Shallow copy: the key and IV arrays and the PlayReady info are shared with the
			// original; only the property map is new, so changing it in one copy leaves the other
			// alone.
			CupertinoEncInfo ret = (CupertinoEncInfo)super.clone();
			ret.properties = new WMSProperties();
			ret.properties.putAll(properties);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo other = (CupertinoEncInfo)obj;
		// Byte arrays are compared by content; the properties and the internal flag take no part.
		return encMethod == other.encMethod && isSessionId == other.isSessionId && Objects.equals(encKey, other.encKey)
			&& Arrays.equals(encKeyBytes, other.encKeyBytes) && Objects.equals(encUrl, other.encUrl) && Arrays.equals(encIVBytes, other.encIVBytes)
			&& Objects.equals(encKeyFormat, other.encKeyFormat) && Objects.equals(encKeyFormatVersion, other.encKeyFormatVersion)
			&& Objects.equals(playReadyKeyInfo, other.playReadyKeyInfo);
	}

	public int hashCode()
	{
		// Hashes method, URL and key string, all of which equals compares, so equal objects hash
		// alike.
		return Objects.hash(encMethod, encUrl, encKey);
	}

	public String toString()
	{
		// Leaves out the key, key bytes and IV.
		return "{method:" + encMethodToString(encMethod) + ", url:" + encUrl + ", format:" + encKeyFormat + "}";
	}
}
