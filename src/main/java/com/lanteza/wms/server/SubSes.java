package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One exchange of the licence check with a licence server: nonces and digests of the hello step,
 * a Diffie-Hellman agreement for the key step, the encrypted serial number and cookies carried between the steps.
 */
public class SubSes
{
	private static final SecureRandom random = new SecureRandom();

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String clientNonce = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private Date lastHeaderDate = null;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;

	private static String md5Hex(String str)
	{
		try
		{
			return BufferUtils.encodeHexString(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String generateNonce()
	{
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		clientNonce = BufferUtils.encodeHexString(nonce);
		return clientNonce;
	}

	public String getCookieValues()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet())
			sb.append(sb.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
		return sb.toString();
	}

	/** The first value of each response header (the status line under ""); keeps the cookies set and the Date of the response. */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : headers.entrySet())
		{
			String name = header.getKey() == null ? "" : header.getKey();
			List<String> values = header.getValue();
			if (values == null || values.isEmpty())
				continue;
			result.put(name, values.get(0));
			if (name.equalsIgnoreCase("Set-Cookie"))
			{
				for (String value : values)
				{
					String pair = value.split(";")[0];
					int eq = pair.indexOf('=');
					if (eq > 0)
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			else if (name.equalsIgnoreCase("Date"))
			{
				try
				{
					SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					lastHeaderDate = format.parse(values.get(0));
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	/** True when the server's answer is the digest of this session's nonce and the given secret. */
	public boolean authorize(String authStr, String secret)
	{
		return clientNonce != null && MessageDigest.isEqual(authStr.getBytes(StandardCharsets.UTF_8), md5Hex(clientNonce + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	public String getAuhtorizeResponse(String serverNonce, String serverRealm)
	{
		return md5Hex(serverNonce + ":" + serverRealm + ":" + clientNonce);
	}

	/** This side's Diffie-Hellman public key (X.509, base64). */
	public String getDHKey()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(2048);
			dhKeyPair = generator.generateKeyPair();
			return Base64.getEncoder().encodeToString(dhKeyPair.getPublic().getEncoded());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The session key: the SHA-256 of the secret agreed with the server's public key (X.509, base64), cut to 128 bits. */
	public void calculateEncryptionKey(String serverPublicKey)
	{
		try
		{
			PublicKey peerKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverPublicKey.trim())));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(dhKeyPair.getPrivate());
			agreement.doPhase(peerKey, true);
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
			encKey = new byte[16];
			System.arraycopy(hash, 0, encKey, 0, encKey.length);
		}
		catch (Exception e)
		{
			encKey = null;
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	/** AES-128-CBC with the session key, a random IV before the cipher text, base64. */
	public String encodeToStr(byte[] data, int offset, int len)
	{
		try
		{
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data, offset, len);
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The answer the server gives to a valid serial number: the digest of it, the given salt and the session key. */
	public String getValidateResponse(String serialNumber, String salt)
	{
		return md5Hex(serialNumber + ":" + salt + ":" + (encKey == null ? "" : BufferUtils.encodeHexString(encKey)));
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
}
