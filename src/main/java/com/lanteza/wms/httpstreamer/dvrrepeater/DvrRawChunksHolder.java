/*
 * Collects DvrRawChunkBlock entries and frames them into one message. The message is a version
 * byte (2), an encryption-flag byte, a short-prefixed session ID, a block count, then each block's
 * record with an int length in front. On read, the session ID from the header is passed to every
 * block's deserialize, so all blocks use the same transform inputs that were used to write them.
 * Mutating and serializing methods synchronize on the holder, but getBlockList returns the live
 * list itself.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	private List<DvrRawChunkBlock> blocks;

	public DvrRawChunksHolder()
	{
		blocks = new ArrayList<DvrRawChunkBlock>();
	}

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}

	public synchronized int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		
		return blocks.size();
	}

	public synchronized void serialize(DataOutputStream outputStream, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		try
		{
			byte encrypted = (byte) (!StringUtils.isEmpty(encryptionKey) ? 1 : 0);
			
			if (blocks == null || blocks.isEmpty())
			{
				// writeUTF("") writes the same two zero bytes as writeShort(0) below, so readers
				// see an empty session ID and turn it into null.
				outputStream.writeByte(2);
				outputStream.writeByte(encrypted);
				outputStream.writeUTF("");
				outputStream.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(695/108, "")+blocks);
				return;
			}

			outputStream.writeByte(2);
			outputStream.writeByte(encrypted);
			if (StringUtils.isEmpty(encryptionSessionID))
				outputStream.writeShort(0);
			else
			{
				// Written as a length plus writeBytes, which keeps only each char's low byte.
				// readUTF therefore reads it back unchanged only for single-byte characters.
				outputStream.writeShort(encryptionSessionID.length());
				outputStream.writeBytes(encryptionSessionID);
			}
			
			outputStream.writeInt(blocks.size());

			for (DvrRawChunkBlock chunk : blocks)
			{
				byte[] data = chunk.serialize(encryptionKey, encryptionSalt, encryptionSessionID);
				// An empty block record becomes a length of 0, which the reader skips.
				if (data != null && data.length > 0)
				{
					outputStream.writeInt(data.length);
					outputStream.write(data);
				}
				else
					outputStream.writeInt(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 205/32), e);
		}
	}

	public byte[] serialize(String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outputStream), encryptionKey, encryptionSalt, encryptionSessionID);
		return outputStream.toByteArray();
	}

	public void deserialize(byte[] buffer, String encryptionKey, String encryptionSalt)
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
		deserialize(new DataInputStream(inputStream), encryptionKey, encryptionSalt);
	}

	public void deserialize(DataInputStream inputStream, String encryptionKey, String encryptionSalt)
	{
		try
		{
			String encryptionSessionID = null;
					
			int type = -1;
			boolean encrypted = false;
			int version = inputStream.readByte();
			// Version 1 messages have no flag or session ID, so blocks are then read with a null
			// session ID.
			if (version > 1)
			{
				encrypted = (inputStream.readByte() & 1) == 1;
				encryptionSessionID = inputStream.readUTF();
				if (encryptionSessionID != null && encryptionSessionID.length() <= 0)
					encryptionSessionID = null;
			}
			
			int numChunks = inputStream.readInt();

			// A zero or negative count reads no blocks.
			if (numChunks > 0)
			{
				for (int i = 0; i < numChunks; i++)
				{
					int numBytes = inputStream.readInt();
					// Zero-length entries are skipped, so the list can end up shorter than the
					// count in the header.
					if (numBytes > 0)
					{
						byte[] bytes = readBlock(inputStream, numBytes);

						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(bytes, encryptionKey, encryptionSalt, encryptionSessionID);

						// Blocks are appended to whatever list is already held. Deserialize does
						// not clear it first.
						addChunk(chunk);
					}
				}
			}
		}
		catch(Exception e)
		{
			// When a read fails, blocks added before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(3*11, "")+inputStream+"", e);
		}
	}

	/**
	 * Reads exactly length bytes in pieces of at most 8192, so a large declared length grows
	 * memory only as data actually arrives. For example, 20000 is read as 8192, 8192 and 3616. A
	 * stream that ends early throws EOFException.
	 */
	private static byte[] readBlock(DataInputStream inputStream, int length) throws IOException
	{
		byte[] readBuffer = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(readBuffer.length);
		int remaining = length;
		while (remaining > 0)
		{
			int read = inputStream.read(readBuffer, 0, Math.min(readBuffer.length, remaining));
			if (read < 0)
				throw new EOFException();
			out.write(readBuffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
}
