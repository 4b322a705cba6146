/*
 * Keeps a list of encryption-info records and converts it to and from a binary layout: a version
 * byte, a record count, then each record as a length-prefixed block produced by that record's own
 * serialize(). deserialize reads the same layout back, rebuilds each record through
 * DvrEncryptionInfoFactory and appends it with addEncryption, so it adds to whatever the list
 * already holds instead of replacing it. getSerializeSize predicts the byte count of that layout,
 * and deserializeBase64 decodes a Base64 string before handing the bytes to deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> LOG_CLASS = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionInfos);
	}
	
	/**
	 * Scans in insertion order and returns the first record whose encryption type equals
	 * encryptType, or null when nothing matches; if several records share a type, only the
	 * earliest added one can be found.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptType)
	{
		if(encryptionInfos != null && size() > 0) {
			for(IDvrEncryptionInfo info : encryptionInfos) {
				if(info.getEncryptionType() == encryptType) {
					return info;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the elements into a fresh list, so later changes to the caller's list do not reach
	 * this holder; a null argument makes addAll throw.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts) 
	{
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encryptionInfos.add(encrypt);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptionInfos.addAll(encrypts);
	}

	/**
	 * Returns the live internal list, so changes made through it change this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts() 
	{
		return encryptionInfos;
	}
	
	/**
	 * For a non-empty list the size is 1 version byte, 4 count bytes, then a 4-byte length prefix
	 * plus the record's own size for each record; for example, records of 10 and 20 bytes give
	 * 1+4+(4+10)+(4+20)=43.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if(CollectionUtils.size(encryptionInfos) > 0) {
			size += 1;		// encryptionInfos Version
			size += 4;		// encryptionInfos size
			for(IDvrEncryptionInfo info : encryptionInfos) {
				size += 4;	// info serialized size
				size += info.getSerializeSize();
			}
		}
		
		return size;
	}
	
	// Serializes all encryption information (contained in encryptionInfo list) data in dataOutputStream parameter
	public void serialize(DataOutputStream dataOutputStream)
	{
		try {
			
			// deserialize skips this version byte without checking its value.
			dataOutputStream.writeByte(1);
			
			int encryptListSize = CollectionUtils.size(encryptionInfos);
			
			dataOutputStream.writeInt(encryptListSize);	
			
			if( encryptListSize > 0 ) {
				for(IDvrEncryptionInfo info : encryptionInfos) {

					byte[] infoSerialize = info.serialize();

					// A record whose serialize() returns null is written with length 0, and
					// deserialize skips zero-length records without adding anything, so such a
					// record is not restored.
					if( infoSerialize != null) {
						dataOutputStream.writeInt(infoSerialize.length);
						dataOutputStream.write(infoSerialize);
					}
					else {
						dataOutputStream.writeInt(0);
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure is logged and swallowed, leaving the stream with whatever was written
			// before it.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(49 * 15, ""), e);
		}	
	}
	
	/**
	 * Builds the layout in memory; because the stream overload swallows errors, this returns
	 * possibly partial bytes rather than throwing.
	 */
	public byte[] serialize() 
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);

		serialize(dataOutput);
		
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Converts a Base64 string into a byte array, and then construct the fields of this object with it 
	 * @param encryptionsInfoBase64 - a string containing a Base64 encoded encryption info
	 */
	public void deserializeBase64(String encryptionsInfoBase64)
	{
		try {
			// Null or empty input, or a decode that yields no bytes, leaves the holder unchanged.
			if(StringUtils.isEmpty(encryptionsInfoBase64))
				return;
			
			byte[] encySerialized = Base64.decode(encryptionsInfoBase64);
			if (ArrayUtils.isEmpty(encySerialized))
				return;

			deserialize(encySerialized);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(11 - -43, ""), e);
		}
	}
	
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Construct the object using data that was written by the serialize() method
	 * @param byteBuffer - buffer holding the serialized encryption infos
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try {
			
			// version byte
			byteBuffer.get();
			
			int encryptListSize = byteBuffer.getInt();
			
			byte[] serializedEncryptionInfo = null;
			IDvrEncryptionInfo dvrEncryptionInfo = null;
			
			// Zero-length records are skipped, so fewer records than encryptListSize can be added.
			if(encryptListSize > 0) {
				for(int i = 0; i < encryptListSize; i++) {
					
					int serializedEncryptionInfoSize = byteBuffer.getInt();
					
					if(serializedEncryptionInfoSize > 0) {
						
						serializedEncryptionInfo = new byte[serializedEncryptionInfoSize];
						// Reading past the buffer's end throws and is caught below; records added
						// before the failure stay in the list.
						byteBuffer.get(serializedEncryptionInfo, 0, serializedEncryptionInfoSize);
					
						dvrEncryptionInfo = DvrEncryptionInfoFactory.deserialize(serializedEncryptionInfo);
						
						addEncryption(dvrEncryptionInfo);
					}
				}
			}
		
		
		} catch (Exception e) {
			// Appends the buffer's capacity and current position to the log message to show where
			// parsing stopped.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(6 - 22, "") + byteBuffer.capacity() + "" + byteBuffer.position() + JSON.indexOf("", 28 + 41), e);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", -65 - -18),
				JSON.indexOf("", 5 * 7), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}
}
