package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/** Encrypts HLS segments: a chunk encryptor a whole segment (AES-128), a sample encryptor sample by sample. */
public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, long chunkIndex);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	/** The cipher text of the next run of segment bytes; the last run closes the segment (padding), or of a sample encryptor the sample. */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast);
	public void close();
}
