package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects what an origin sends to its live repeater edges (stream keys, DVR chunks and entries) with the shared
 * secret both are set up with: AES-128 in counter mode, key and counter taken from the SHA-256 of the secret
 * (and, in the Ex forms, of the origin's context). Counter mode makes both directions the same operation;
 * without a secret the bytes pass unchanged.
 */
public class LiveRepeaterKey
{
	private static final String serverGUID = UUID.randomUUID().toString();

	/** Identifies this server process in repeater contexts. */
	public static String getServerGUID()
	{
		return serverGUID;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String sharedSecret)
	{
		return transform(data, sharedSecret, null);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String sharedSecret)
	{
		return transform(data, sharedSecret, null);
	}

	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] data, String sharedSecret, String context)
	{
		return transform(data, sharedSecret, context);
	}

	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] data, String sharedSecret, String context)
	{
		return transform(data, sharedSecret, context);
	}

	private static byte[] transform(byte[] data, String sharedSecret, String context)
	{
		if (data == null)
			return null;
		if (sharedSecret == null || sharedSecret.length() == 0)
			return data;
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
			if (context != null)
			{
				sha.update((byte)0);
				sha.update(context.getBytes(StandardCharsets.UTF_8));
			}
			byte[] digest = sha.digest();
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			System.arraycopy(digest, 0, key, 0, 16);
			System.arraycopy(digest, 16, iv, 0, 16);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error("LiveRepeaterKey.transform", e);
			return null;
		}
	}
}
