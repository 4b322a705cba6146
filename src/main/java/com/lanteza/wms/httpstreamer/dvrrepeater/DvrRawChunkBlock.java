/*
 * Holds one DVR chunk with its index and type, and converts it to and from a binary record. The
 * record is a version byte (2), an encryption-flag byte, the index and type as ints, then a
 * length-prefixed copy of the chunk bytes passed through a LiveRepeaterKey transform. The
 * transform uses the shared key when one is given; otherwise it uses the salt and session ID.
 * Reading mirrors writing. Errors are logged rather than thrown, so a failed read can leave index
 * and type set with no chunk.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public DvrChunk getChunk() {
		return chunk;
	}

	/**
	 * -1 marks an unset value; serialize refuses to write while either is negative or chunk is
	 * null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk) {

		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream outputStream, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		try
		{
			// Nothing at all is written here, so the byte[] overload returns an empty array, which
			// DvrRawChunksHolder records as a zero-length entry.
			if (index < 0 || type < 0 || chunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(73+72, "")+index+JSON.indexOf("", 77+85)+type+Base64.lastIndexOf(10+81, "")+chunk);
				return;
			}

			outputStream.writeByte(2);
			// The flag is 1 only when a shared key is supplied. The salt-and-session transform
			// still runs but writes 0.
			outputStream.writeByte(!StringUtils.isEmpty(encryptionKey) ? 1 : 0);
			outputStream.writeInt(index);
			outputStream.writeInt(type);

			byte[] data = chunk.serialize(false);

			if (data != null && data.length > 0) {
				data = encryptChunkBytes(data, encryptionKey, encryptionSalt, encryptionSessionID);
				// The length written is that of the transformed bytes, not the raw chunk bytes.
				outputStream.writeInt(data.length);
				outputStream.write(data);
			}
			else
				outputStream.writeInt(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 412/72), e);
		}
	}
	public byte[] serialize(String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outputStream), encryptionKey, encryptionSalt, encryptionSessionID);
		return outputStream.toByteArray();
	}

	public void deserialize(byte[] buffer, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		deserialize(ByteBuffer.wrap(buffer), encryptionKey, encryptionSalt, encryptionSessionID);
	}

	public void deserialize(ByteBuffer buffer, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		try
		{
			boolean encrypted = false;
			// Version 1 records have no flag byte, so encrypted stays false for them. The version
			// is read as a signed byte.
			int version = buffer.get();
			if (version > 1)
				encrypted = (buffer.get() & 1) == 1;
			
			index = buffer.getInt();
			type = buffer.getInt();
			
			int length = buffer.getInt();
			if (length > 0)
			{
				// Checking against the remaining bytes before allocating means a corrupt length
				// fails at once without allocating a large array.
				if (length > buffer.remaining())
					throw new BufferUnderflowException();

				byte[] data = new byte[length];
				buffer.get(data, 0, length);
				
				// A mismatch between the key and the flag is only logged. The transform still runs
				// and may yield bytes that DvrChunk cannot parse.
				if (!StringUtils.isEmpty(encryptionKey) && !encrypted)
					WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -24-(-46)));
				else if (StringUtils.isEmpty(encryptionKey) && encrypted)
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(70+47, ""));
				
				// When length is 0 this step is skipped and chunk keeps its previous value, which
				// is null for a new block.
				data = decryptChunkBytes(data, encryptionKey, encryptionSalt, encryptionSessionID);
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 53-57)+buffer.capacity()+""+buffer.position()+"", e);
		}
	}

	/**
	 * Picks the same transform branch as encryptChunkBytes, so a block reads back only with the
	 * same key, or with the same salt and session ID.
	 */
	private static byte[] decryptChunkBytes(byte[] data, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		if (!StringUtils.isEmpty(encryptionKey))
			data = LiveRepeaterKey.repeaterKeyToEncryptionKey(data, encryptionKey);
		else
			data = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, encryptionSalt, encryptionSessionID);
		
		return data;
	}

	private static byte[] encryptChunkBytes(byte[] data, String encryptionKey, String encryptionSalt, String encryptionSessionID)
	{
		if (!StringUtils.isEmpty(encryptionKey))
			data = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, encryptionKey);
		else
			data = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, encryptionSalt, encryptionSessionID);
		
		return data;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(116+47, ""), index, type, chunk);
	}
}
