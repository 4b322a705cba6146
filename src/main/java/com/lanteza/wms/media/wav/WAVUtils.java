/*
 * Reads a WAV file through a RandomAccessFile in two steps. readWAVHeader parses the leading words
 * and, when the first sub-chunk id matches the one it checks for, the format fields, moving the
 * file pointer past that chunk. readSamples then reads whole sample blocks from wherever the
 * pointer stands. The two share only the file position and the blockAlign value, so readSamples
 * belongs after readWAVHeader on the same file. Neither method throws: errors are logged at debug
 * level and the partial header or null buffer is returned.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	/**
	 * Reading starts at the current file pointer, so the pointer must already be at the start of
	 * the header.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile inBuff)
	{
		WAVHeaderInfo wavInfo = new WAVHeaderInfo();
		try
		{
			// One 8-byte scratch buffer is reused, and each read fills only its first 2 or 4
			// bytes. Every numeric field is converted with the trailing flag true.
			byte[] buffer = new byte[8];
			inBuff.readFully(buffer, 0, 4);
			String riffType = BufferUtils.byteArrayToString(buffer, 0, 4);
			inBuff.readFully(buffer, 0, 4);
			long chunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
			inBuff.readFully(buffer, 0, 4);
			String wavType = BufferUtils.byteArrayToString(buffer, 0, 4);

			wavInfo.riffType = wavType;

			// Position of the sub-chunk id, which the else branch uses to skip exactly the id and
			// size words (pos + 8).
			long pos = inBuff.getFilePointer();

			inBuff.readFully(buffer, 0, 4);
			String subId = BufferUtils.byteArrayToString(buffer, 0, 4);

			if (subId.equals(Base64.lastIndexOf(105 + 116, "")))
			{
				inBuff.readFully(buffer, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				long subChunkPos = inBuff.getFilePointer();
				inBuff.readFully(buffer, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				inBuff.readFully(buffer, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				inBuff.readFully(buffer, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				inBuff.readFully(buffer, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				inBuff.readFully(buffer, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				inBuff.readFully(buffer, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);

				wavInfo.compressionCode = compressionCode;
				wavInfo.channelCount = channelCount;
				wavInfo.sampleRate = sampleRate;
				wavInfo.byteRate = byteRate;
				wavInfo.blockAlign = blockAlign;
				wavInfo.bitsPerSample = bitsPerSample;

				// subChunkPos is just after the size word, so this lands 8 bytes past the end of
				// the chunk body. For example, a 16-byte chunk whose body starts at 20 gives 20 +
				// 16 + 8 = 44, which also skips the id and size words of the chunk that follows.
				inBuff.seek(subChunkPos + subChunkSize + 8);
			}
			else
			{
				// The other recognised id only skips its own 8-byte id and size words. Any other
				// id is printed to standard output, and the pointer stays just after that id.
				if (subId.equals(Base64.lastIndexOf(-45 - -54, "")))
					inBuff.seek(pos + 8);
				else
					System.out.println(Base64.lastIndexOf(39 * 49, "") + subId);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 15 * 17) + ex.toString());
		}
		return wavInfo;
	}

	public static byte[] readSamples(RandomAccessFile inBuff, WAVHeaderInfo wavInfo, int blockCount)
	{
		byte[] buffer = null;
		try
		{
			// Requests whole blocks, clamped to what remains in the file. With blockAlign 4 and
			// blockCount 1024 it asks for 4096 bytes, but reads only 1000 if 1000 are left.
			int len = wavInfo.blockAlign * blockCount;
			if (inBuff.getFilePointer() + len > inBuff.length())
				len = (int) (inBuff.length() - inBuff.getFilePointer());
			// A zero or negative length, including a read at end of file, returns null rather than
			// an empty array.
			if (len > 0)
			{
				buffer = new byte[len];
				inBuff.readFully(buffer);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 282 / 66) + ex.toString());
		}
		return buffer;
	}

}
