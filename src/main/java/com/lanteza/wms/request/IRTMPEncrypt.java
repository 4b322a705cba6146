package com.lanteza.wms.request;

/**
 * A stream cipher over the bytes of an encrypted RTMP connection (the same call en- and decrypts).
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buf, int offset, int len);
}
