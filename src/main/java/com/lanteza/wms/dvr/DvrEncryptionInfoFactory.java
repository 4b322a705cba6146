/*
 * Rebuilds encryption info objects from a byte layout. It starts with a version byte and a type
 * byte, adds a 16-bit flags field from version 2 on, and then has type-specific fields. Type 1
 * yields a CupertinoEncInfo, which can carry a nested serialized blob parsed by a recursive call.
 * Type 2 yields a PlayReadyKeyInfo, and any other type gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads with ByteBuffer's default big-endian order. Any exception, such as a
	 * BufferUnderflowException from truncated data, is logged and null is returned, so callers
	 * must handle null.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
	{
		try
		{
			byte version = buf.get();
			byte infoType = buf.get();
			short flags = 0;
			if (version >= 2)
				flags = buf.getShort();
			
			switch (infoType)
			{
				// Cupertino encryption info
				case 1:
				{
					String encURL = null;
					// Each variable field is a signed 16-bit length followed by that many bytes. A
					// length of zero or less leaves the field null and reads no payload. Strings
					// are decoded with the platform default charset.
					short encURLLen = buf.getShort();
					if (encURLLen > 0)
					{
						byte[] encURLBytes = new byte[encURLLen];
						buf.get(encURLBytes, 0, encURLLen);
						encURL = new String(encURLBytes);
					}
					
					String encKey = null;
					short encKeyLen = buf.getShort();
					if (encKeyLen > 0)
					{
						byte[] encKeyBytes = new byte[encKeyLen];
						buf.get(encKeyBytes, 0, encKeyLen);
						encKey = new String(encKeyBytes);
					}
					
					byte[] rawEncKey = null;
					short rawEncKeyLen = buf.getShort();
					if (rawEncKeyLen > 0)
					{
						rawEncKey = new byte[rawEncKeyLen];
						buf.get(rawEncKey, 0, rawEncKeyLen);
					}
					
					// Data with a version below 2 ends after the three key fields, so the shorter
					// constructor is used.
					if (version < 2)
						return new CupertinoEncInfo(encURL, rawEncKey, encKey);
					
					boolean sampleInfo = false;
					// Only bit 0 of the flags is read, and it turns on sampleInfo.
					if ((flags & 0x01) == 0x01)
						sampleInfo = true;

					short encryptIVInfoType = buf.getShort();
					
					String encAlgo = null;
					short encAlgoLen = buf.getShort();
					if (encAlgoLen > 0)
					{
						byte[] encAlgoBytes = new byte[encAlgoLen];
						buf.get(encAlgoBytes, 0, encAlgoLen);
						encAlgo = new String(encAlgoBytes);
					}
					
					short encSchemeLen = buf.getShort();
					String encScheme = null;
					if (encSchemeLen > 0)
					{
						byte[] encSchemeBytes = new byte[encSchemeLen];
						buf.get(encSchemeBytes, 0, encSchemeLen);
						encScheme = new String(encSchemeBytes);
					}
					
					short encIVLen = buf.getShort();
					byte[] encIV = null;
					if (encIVLen > 0)
					{
						encIV = new byte[encIVLen];
						buf.get(encIV, 0, encIVLen);
					}
					
					short playReadyLen = buf.getShort();
					PlayReadyKeyInfo playReadyKeyInfo = null;
					if (playReadyLen > 0)
					{
						byte[] playReadyBytes = new byte[playReadyLen];
						buf.get(playReadyBytes, 0, playReadyLen);
						// The nested blob carries its own version and type header. A result that
						// is not a PlayReadyKeyInfo is dropped.
						IDvrEncryptionInfo pki = DvrEncryptionInfoFactory.deserialize(playReadyBytes);
						if (pki != null && pki instanceof PlayReadyKeyInfo)
							playReadyKeyInfo = (PlayReadyKeyInfo) pki;
					}

					CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(encryptIVInfoType, encURL, rawEncKey, encKey, encAlgo, encScheme, sampleInfo);
					if (playReadyKeyInfo != null)
						cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
					if (encIV != null)
						cupertinoEncInfo.setEncIVBytes(encIV);
					
					return cupertinoEncInfo;
				}
				// PlayReady key info
				case 2:
				{
					// Two 32-bit values come first. Then come five length-prefixed fields in fixed
					// order: key id, seed, content key, checksum and license URL.
					int algorithmId = buf.getInt();
					int ivLen = buf.getInt();
					short keyIdLen = buf.getShort();
					byte[] keyId = null;
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						buf.get(keyId, 0, keyIdLen);
					}
					short seedLen = buf.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						buf.get(seed, 0, seedLen);
					}
					short contentKeyLen = buf.getShort();
					byte[] contentKey = null;
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						buf.get(contentKey, 0, contentKeyLen);
					}
					short checksumLen = buf.getShort();
					byte[] checksum = null;
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						buf.get(checksum, 0, checksumLen);
					}
					short urlLen = buf.getShort();
					String licenseURL = null;
					if (urlLen > 0)
					{
						byte[] urlBytes = new byte[urlLen];
						buf.get(urlBytes, 0, urlLen);
						licenseURL = new String(urlBytes);
					}
					
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					playReadyKeyInfo.setAlgorithmId(algorithmId);
					playReadyKeyInfo.setIvLen(ivLen);
					playReadyKeyInfo.setKeyId(keyId);
					playReadyKeyInfo.setSeed(seed);
					playReadyKeyInfo.setContentKey(contentKey);
					playReadyKeyInfo.setChecksum(checksum);
					playReadyKeyInfo.setLicenseURL(licenseURL);
					
					return playReadyKeyInfo;
				}
				default:
				{
					return null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(96 + 63, "[vsGmgw\u007fw|`eeEch`Vpqg{go9||i~nt\u007fs);'c"), e);
		}
		
		return null;
	}

}
