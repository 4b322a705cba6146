package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Makes the encryptor for a key's method. */
public class CupertinoEncryptorFactory
{
	/**
	 * AES-128 of the HLS spec: the whole segment in AES-128-CBC with PKCS7 padding, the IV the key's own
	 * or else the segment's media sequence number as a 128-bit big-endian number.
	 */
	public static class AES128Encryptor implements ICupertinoEncryptor
	{
		private Cipher cipher = null;

		public void init(CupertinoEncInfo encInfo, long chunkIndex)
		{
			byte[] iv = encInfo.getEncIVBytes();
			if (iv == null)
			{
				iv = new byte[16];
				for (int i = 0; i < 8; i++)
					iv[15 - i] = (byte)(chunkIndex >>> (8 * i));
			}
			try
			{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(iv));
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("AES-128 key or IV refused: " + e.getMessage(), e);
			}
		}

		public void close()
		{
			cipher = null;
		}

		public boolean isChunkEncryptor()
		{
			return true;
		}

		public boolean isSampleEncryptor()
		{
			return false;
		}

		public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast)
		{
			try
			{
				return isLast ? cipher.doFinal(data, offset, len) : cipher.update(data, offset, len);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		int method = encInfo.getEncMethod();
		if (method == CupertinoEncInfo.ENCMETHOD_AES128 && encInfo.getEncKeyBytes() != null)
			return new AES128Encryptor();
		throw new UnsupportedOperationException("no HLS encryptor for method " + CupertinoEncInfo.encMethodToString(method) + " (" + method + ")");
	}
}
