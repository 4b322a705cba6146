/*
 * Wraps one AES-CBC Cipher set up for encryption from the SanJoseEncInfo key bytes and a
 * caller-given IV. A fragment's bytes go through encryptChunk in order, with isLast true only on
 * the final call; after close, encryptChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

/** Encrypts the bytes of an HDS fragment run by run with AES-128-CBC (PKCS7 padding at the last run). */
public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(SanJoseEncInfo encInfo, byte[] iv) throws Exception
	{
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(iv));
	}

	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast)
	{
		if (cipher == null)
			return null;
		try
		{
			// update may return fewer bytes than it was given, or null, because CBC holds back a
			// partial block until a later call; doFinal pads and flushes it.
			return isLast ? cipher.doFinal(data, offset, len) : cipher.update(data, offset, len);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void close()
	{
		cipher = null;
	}
}
