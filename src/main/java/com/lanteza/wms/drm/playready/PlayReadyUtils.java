package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayReadyUtils
{
	public static final String PARAM_KEYID = "keyid";
	public static final String PARAM_CONTENTKEY = "contentkey";
	public static final String PARAM_KEYSEED = "keyseed";
	public static final String PARAM_CHECKSUM = "checksum";
	public static final String PARAM_LICENSEURL = "licenseurl";
	public static final String PARAM_ALGORITHM = "algorithm";
	public static final String PARAM_DSID = "dsid";

	/** The ALGID of a PlayReady header. */
	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				return "AESCTR";
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				return "AESCBC";
			default:
				return "NONE";
		}
	}

	public static int algorithmStringToId(String algorithm)
	{
		if (algorithm == null)
			return PlayReadyKeyInfo.ALGORITHMID_NONE;
		algorithm = algorithm.trim();
		if (algorithm.equalsIgnoreCase("AESCTR") || algorithm.equals("1"))
			return PlayReadyKeyInfo.ALGORITHMID_CTR;
		if (algorithm.equalsIgnoreCase("AESCBC") || algorithm.equals("2"))
			return PlayReadyKeyInfo.ALGORITHMID_CBC;
		return PlayReadyKeyInfo.ALGORITHMID_NONE;
	}

	/** Encrypts a whole audio sample into a new buffer. */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		byte[] iv = encryptor.startSample();
		encryptor.encrypt(data, offset, len, out, 0);
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(out, 0, len));
		return new PlayReadyEncryptionResult(fragments, iv, null);
	}

	/** Encrypts a whole audio sample where it lies. */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		byte[] iv = encryptor.startSample();
		encryptor.encrypt(data, offset, len, data, offset);
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(data, offset, len));
		return new PlayReadyEncryptionResult(fragments, iv, null);
	}

	/**
	 * Encrypts a video sample of NAL units with 4 byte lengths: of each unit the first clearSize bytes (length
	 * and NAL header) stay clear, the rest is encrypted; one subsample pair a unit. The clear parts are shared
	 * with data, the encrypted parts are new buffers.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return encryptVideo(encryptor, data, offset, len, clearSize, false);
	}

	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return encryptVideo(encryptor, data, offset, len, clearSize, true);
	}

	private static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize, boolean inPlace)
	{
		byte[] iv = encryptor.startSample();
		PacketFragmentList fragments = new PacketFragmentList();
		List<int[]> subSamples = new ArrayList<int[]>();
		clearSize = Math.max(clearSize, 4);
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			int unitLen = end - pos;
			if (unitLen >= 4)
				unitLen = Math.min(unitLen, 4 + BufferUtils.byteArrayToInt(data, pos, 4));
			int clear = Math.min(clearSize, unitLen);
			int encrypted = unitLen - clear;
			fragments.addPacketFragment(new PacketFragment(data, pos, clear));
			if (encrypted > 0)
			{
				if (inPlace)
				{
					encryptor.encrypt(data, pos + clear, encrypted, data, pos + clear);
					fragments.addPacketFragment(new PacketFragment(data, pos + clear, encrypted));
				}
				else
				{
					byte[] out = new byte[encrypted];
					encryptor.encrypt(data, pos + clear, encrypted, out, 0);
					fragments.addPacketFragment(new PacketFragment(out, 0, encrypted));
				}
			}
			subSamples.add(new int[] {clear, encrypted});
			pos += unitLen;
		}
		return new PlayReadyEncryptionResult(fragments, iv, subSamples);
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix)
	{
		return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), prefix);
	}

	/**
	 * The PlayReady key of a key file's entries named [prefix]keyid, contentkey or keyseed, checksum, licenseurl,
	 * algorithm and dsid. Key ids are 32 hex digits (dashes allowed); content key, seed and checksum are hex or
	 * Base64. A missing content key is made from the key seed, a missing checksum from the content key.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> props, String prefix)
	{
		if (prefix == null)
			prefix = "";
		String keyIdStr = props.get(prefix + PARAM_KEYID);
		if (keyIdStr == null)
			return null;
		try
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setKeyId(decodeBytes(keyIdStr));
			String algorithm = props.get(prefix + PARAM_ALGORITHM);
			if (algorithm != null)
				keyInfo.setAlgorithmId(algorithmStringToId(algorithm));
			keyInfo.setSeed(decodeBytes(props.get(prefix + PARAM_KEYSEED)));
			keyInfo.setContentKey(decodeBytes(props.get(prefix + PARAM_CONTENTKEY)));
			if (keyInfo.getContentKey() == null)
				keyInfo.generateContentKey();
			keyInfo.setChecksum(decodeBytes(props.get(prefix + PARAM_CHECKSUM)));
			if (keyInfo.getChecksum() == null)
				keyInfo.generateChecksum();
			keyInfo.setLicenseURL(props.get(prefix + PARAM_LICENSEURL));
			String dsid = props.get(prefix + PARAM_DSID);
			if (dsid != null)
				keyInfo.setWRMDSID(dsid);
			return keyInfo;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error("PlayReadyUtils.parseKeyFile: " + prefix, e);
			return null;
		}
	}

	/** Hex (dashes allowed) when the text is all hex digits of even length, else Base64. */
	public static byte[] decodeBytes(String value)
	{
		if (value == null)
			return null;
		String hex = value.replace("-", "").trim();
		if (hex.length() > 0 && hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+"))
			return BufferUtils.decodeHexString(hex);
		return Base64.decode(value.trim());
	}
}
