package com.lanteza.wms.drm.playready;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the samples of a PlayReady (PIFF) track with its content key. AES-CTR: each sample gets the next
 * 8 byte IV and a counter block of IV and block number; AES-CBC: a 16 byte IV and only whole blocks.
 */
public class PlayReadyEncryptor
{
	private static boolean initProvider = true;

	private PlayReadyKeyInfo keyInfo = null;
	private Cipher ecbCipher = null;
	private SecretKeySpec keySpec = null;
	private byte[] nextIV = null;

	private byte[] sampleIV = null;
	private long blockCounter = 0;
	private byte[] keyStream = new byte[16];
	private int keyStreamPos = 16;

	public static synchronized void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).debug("PlayReadyEncryptor.initProvider: " + e.toString());
			}
			initProvider = false;
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo, null);
	}

	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		try
		{
			keySpec = new SecretKeySpec(keyInfo.getContentKey(), "AES");
			ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
			ecbCipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("PlayReadyEncryptor.init: " + e.getMessage(), e);
		}
		if (iv != null)
			setIV(iv);
		else
		{
			byte[] randomIV = new byte[getIvLen()];
			new SecureRandom().nextBytes(randomIV);
			setIV(randomIV);
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public boolean isCBC()
	{
		return keyInfo != null && keyInfo.getAlgorithmId() == PlayReadyKeyInfo.ALGORITHMID_CBC;
	}

	/** IV length: 8 bytes for AES-CTR, 16 for AES-CBC. */
	public int getIvLen()
	{
		return isCBC() ? 16 : 8;
	}

	/** Sets the IV that the next sample gets; later samples count up from it. */
	public synchronized void setIV(byte[] iv)
	{
		nextIV = new byte[getIvLen()];
		System.arraycopy(iv, 0, nextIV, 0, Math.min(iv.length, nextIV.length));
	}

	/** Starts a sample: returns its IV and moves the IV on for the next sample. */
	public synchronized byte[] startSample()
	{
		sampleIV = nextIV.clone();
		blockCounter = 0;
		keyStreamPos = 16;
		for (int i = nextIV.length - 1; i >= 0; i--)
		{
			if (++nextIV[i] != 0)
				break;
		}
		return sampleIV.clone();
	}

	/** Encrypts len bytes of the current sample into out; with CTR the key stream runs on across calls. */
	public synchronized void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		try
		{
			if (isCBC())
			{
				int whole = len - (len % 16);
				if (whole > 0)
				{
					Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
					cbc.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(sampleIV));
					cbc.doFinal(in, inOff, whole, out, outOff);
					System.arraycopy(out, outOff + whole - 16, sampleIV, 0, 16);
				}
				if (len > whole && in != out)
					System.arraycopy(in, inOff + whole, out, outOff + whole, len - whole);
				return;
			}
			for (int i = 0; i < len; i++)
			{
				if (keyStreamPos >= 16)
				{
					byte[] counterBlock = new byte[16];
					System.arraycopy(sampleIV, 0, counterBlock, 0, 8);
					for (int b = 0; b < 8; b++)
						counterBlock[15 - b] = (byte)(blockCounter >>> (8 * b));
					ecbCipher.doFinal(counterBlock, 0, 16, keyStream, 0);
					blockCounter++;
					keyStreamPos = 0;
				}
				out[outOff + i] = (byte)(in[inOff + i] ^ keyStream[keyStreamPos++]);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("PlayReadyEncryptor.encrypt: " + e.getMessage(), e);
		}
	}
}
