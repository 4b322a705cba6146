/*
 * Encrypts sample data with AES in counter mode built by hand: the cipher set up in init turns a
 * 16-byte counter block into a keystream block that is XORed with the input. The first 8 counter
 * bytes are a per-sample IV from a 64-bit counter seeded randomly in init and incremented by each
 * startEncryption, bytes 8 to 11 stay zero, and the last 4 hold a block index reset there. Calls
 * must go init, then startEncryption per sample, then encryptData one or more times for that
 * sample.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;   
	private Cipher cipher = null;
    private long counter = 0L;
    private byte[] nonce = null;
    private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
    private byte[] keyStreamBlock = new byte[CTR_IVSIZELARGE];
    private int blockIndex = 0;
    private int blockSize = CTR_IVSIZELARGE;
    private boolean initialized = false;
    
	/**
	 * Clears the flag even when registration throws, so a failure is logged once and not retried.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(JSON.indexOf("",-21)+e.toString());
			}

			initProvider = false;
		}
	}
	
	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		
		// Each init starts the IV counter at a random 64-bit value.
		SecureRandom r = new SecureRandom();
		byte[] ns = new byte[8];
		r.nextBytes(ns);
		counter = BufferUtils.byteArrayToLong(ns);
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.indexOf("",6));
		try
		{
			cipher = Cipher.getInstance(Base64.lastIndexOf(60,""), "");
			// A failure is only logged and leaves cipher null; encryptData then logs each call and
			// returns zero-filled arrays.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.indexOf("",-14),e);
		}
	}
	
	public byte[] startEncryption()
	{
    	// Returns the IV for the sample about to be encrypted; counter then advances and wraps on
    	// long overflow.
    	nonce = BufferUtils.longToByteArray(counter);
		System.arraycopy(nonce, 0, counterBlock, 0, 8);
	    counter++;
	    blockIndex = 0;
		return nonce;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * Continues the block index from the previous call for this sample, and each call ends on a
	 * block boundary: len 40 runs passes of 16, 16 and 8 bytes and advances blockIndex by 3, so
	 * the next call starts a fresh keystream block instead of using the 8 unused bytes. With len 0
	 * the loop still runs once and advances the index.
	 */
	public byte[] encryptData(byte[] data, int off, int len)
	{
		byte[] ret = new byte[len];
		
		try
		{
			int offset = 0;
			// Block index is stored big-endian in the last four counter bytes.
			counterBlock[12] = (byte)((blockIndex >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockIndex >>  8) & 0xFF);
			counterBlock[15] = (byte)((blockIndex) & 0xFF);
			
			int dataOffset = off;
			do
			{
				int dataRemaining = blockSize;
				if (offset+blockSize > len) dataRemaining = len - offset;
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keyStreamBlock, 0);
				for(int b=0;b<dataRemaining;b++)
				{
					ret[offset+b] = (byte)(keyStreamBlock[b] ^ data[dataOffset+b]);
				}
				blockIndex++;
				counterBlock[12] = (byte)((blockIndex >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockIndex >>  8) & 0xFF);
				counterBlock[15] = (byte)((blockIndex) & 0xFF);
				
				offset += dataRemaining;
				dataOffset += dataRemaining;

			}while(offset < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.indexOf("",6),e);
		}
		
		return ret;
	}
	
}
