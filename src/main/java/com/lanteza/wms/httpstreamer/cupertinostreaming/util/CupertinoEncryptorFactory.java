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
		protected String transformation = "AES/CBC/PKCS5Padding";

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
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKeyBytes(encInfo), "AES"), new IvParameterSpec(iv));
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

	/**
	 * SAMPLE-AES of the HLS spec: the key and IV as AES-128 has them, AES-128-CBC without padding over the
	 * whole 16-byte blocks the TS packetizer picks out of a sample; the run that ends a sample (isLast) starts
	 * the chain again from the IV for the next one.
	 */
	public static class SampleAESEncryptor extends AES128Encryptor
	{
		public SampleAESEncryptor()
		{
			transformation = "AES/CBC/NoPadding";
		}

		public boolean isChunkEncryptor()
		{
			return false;
		}

		public boolean isSampleEncryptor()
		{
			return true;
		}
	}

	/** The key of a method: the PlayReady content key for the PlayReady methods (100, 101), else the key's own bytes. */
	private static byte[] getKeyBytes(CupertinoEncInfo encInfo)
	{
		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encInfo.getEncMethod()))
			return encInfo.getPlayReadyKeyInfo() == null ? null : encInfo.getPlayReadyKeyInfo().getContentKey();
		return encInfo.getEncKeyBytes();
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		int method = encInfo.getEncMethod();
		if (getKeyBytes(encInfo) != null)
		{
			if (method == CupertinoEncInfo.ENCMETHOD_AES128 || method == CupertinoEncInfo.ENCMETHOD_PLAYREADY_AES128)
				return new AES128Encryptor();
			if (method == CupertinoEncInfo.ENCMETHOD_SAMPLEAES || method == CupertinoEncInfo.ENCMETHOD_PLAYREADY_SAMPLEAES)
				return new SampleAESEncryptor();
		}
		throw new UnsupportedOperationException("no HLS encryptor for method " + CupertinoEncInfo.encMethodToString(method) + " (" + method + ")");
	}
}
