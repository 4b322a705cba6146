package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/** Encrypts the samples of a common encryption (CENC) track: one IV per sample, then the sample's bytes. */
public interface ICencEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public int getBlockSize();
	public byte[] encryptData(byte[] data, int off, int len);
}
