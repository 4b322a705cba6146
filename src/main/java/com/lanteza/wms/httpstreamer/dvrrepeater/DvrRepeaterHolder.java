/*
 * Carries one DVR repeater message and converts it to and from a framed byte form. A holder is
 * built with a type constant and the one payload field that type uses: a manifest, an entry list,
 * entry ranges, a store state, a DVR window or text. serialize writes a common prefix of type,
 * timecode, sequence and stream name, then the type's payload. It runs that body through the
 * repeater key transform when a key is given, and wraps it in a header of a 16-bit length, a
 * version byte and a flags byte. deserialize reads the same header, undoes the transform with the
 * same key and rebuilds the fields by type; a non-empty key also means added manifest entries were
 * not separately encoded with the entry key and context.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> LOGGER_CLASS = DvrRepeaterHolder.class;
		
	/**
	 * Message type codes, each written as one byte at the start of the payload; serialize and
	 * deserialize switch on them to decide which payload field follows, and repeaterTypeToString
	 * maps each one to a label.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize sets timecode, so holders built by the constructors or factories here
	 * serialize it as 0.
	 */
	private long timecode = 0;
	private long sequence = 0;

	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Payload of REPEATER_INITIAL_MANIFEST; deserialize fills it with a DvrInternalManifest.
	 */
	private IDvrManifest manifest = null;

	private String versionedStreamName = "";
	/**
	 * Payload of REPEATER_ADD_MANIFEST_ENTRIES; when built by addEntriesToRepeaterHolders it is a
	 * subList view of the caller's list.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;

	/**
	 * Payload of REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, written as a 4-byte int.
	 */
	private int dvrWindow = 0;
	/**
	 * Context sent after the added entries; deserialize turns an empty string back into null and,
	 * when no repeater key is in use, passes it to decodeEntryPayload.
	 */
	private String originRepeaterContext;
	
	/**
	 * Used by deserialize and the message factories; the type stays 0 until set, so a holder
	 * returned for a too-short buffer has type 0.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest mf)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		manifest = mf;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;		
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	


	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads the flags byte of a serialized frame without decoding it. The frame starts with a
	 * 2-byte length and a version byte, so the flags sit at offset+3, and bit 0 marks an encrypted
	 * payload; a frame starting 00 10 02 01 reports true. Buffers under 4 bytes report false, and
	 * an index outside data is caught and also reports false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int length)
	{
		boolean encrypted = false;
		try
		{
			if (length >= 4)
				encrypted = ((data[offset + 3] & 0x01) == 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(JSON.indexOf("", 10 - 58), e);
			encrypted = false;
		}	
		return encrypted;
	}
	
	/**
	 * Rebuilds a holder from a frame written by serialize. repeaterKey must be the key used when
	 * writing, since a non-empty key both reverses the payload transform and means entries were
	 * written without their own encoding; with an empty key each entry is decoded with _entryKey
	 * and the context read from the stream. Returns a type-0 holder when length is under 4 or the
	 * length field is too large, and null when any exception is thrown while parsing.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int length, String repeaterKey, String _entryKey)
	{
		DvrRepeaterHolder iHolder = new DvrRepeaterHolder();
		byte[] rdata = null;
		byte[] edata = null;
		int version = 0;
		boolean encrypted = false;
		boolean encryption = false;
		if(!StringUtils.isEmpty(repeaterKey))
			encryption = true;
		 
		try
		{
			if (length >= 4)
			{
				int mofs = 0;
				// The first two bytes give the payload length; with length 20 and plen 30 the
				// check 30 > 18 holds, the error is logged and an empty holder is returned.
				int plen = BufferUtils.byteArrayToInt(data, offset + mofs, 2);
				mofs += 2;
				if (plen > length - mofs)
				{
					WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.lastIndexOf(48 + 76, "") + plen + "" + length);
				}
				else
				{
					// serialize writes version 2; only versions above 1 carry the origin context
					// after the entries.
					version = BufferUtils.byteArrayToInt(data, offset + mofs, 1);
					mofs += 1;
					
					byte flags = data[offset + mofs++];
					// This flag only decides whether a parsing failure is logged; the decoding
					// path follows whether repeaterKey is empty.
					encrypted = ((flags & 0x01) == 1);
					
					// Copies plen bytes that start after the 4-byte header; a buffer shorter than
					// that throws here, and the method returns null.
					edata = new byte[plen];
					System.arraycopy(data, offset+mofs, edata, 0, plen);
					
					rdata = edata;
					
					rdata = transformPayload(rdata, repeaterKey);
					ByteArrayInputStream bais = new ByteArrayInputStream(rdata);
					DataInputStream dis = new DataInputStream(bais);
			
					// Fields are read in the order serialize writes them: type byte, timecode,
					// sequence, then the stream name as modified UTF-8.
					iHolder.repeaterType = dis.readByte();
					iHolder.timecode = dis.readLong();
					iHolder.sequence = dis.readLong();
					
					iHolder.versionedStreamName = dis.readUTF();

					switch (iHolder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
							int mfbytelen = readLength(dis);
							// A zero or negative length leaves manifest null, matching the 0 that
							// serialize writes for a null manifest.
							if (mfbytelen > 0)
							{
								byte mfbytes[] = new byte[mfbytelen];
								dis.read(mfbytes);
						    	iHolder.manifest = new DvrInternalManifest();
						    	iHolder.manifest.deserialize(mfbytes);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							// Raw entry blobs are collected first because the origin context that
							// decodes them follows the whole list in the stream.
							byte[][] keDataListBytes = null;
							int entriesLen = readLength(dis);
							if (entriesLen > 0)
							{
								keDataListBytes = new byte[entriesLen][];
						    	for(int i=0; i<entriesLen; i++)
						    	{
									int blen = readLength(dis);			    		
									// A zero length, written for a null entry, leaves that slot
									// null.
									if (blen > 0)
									{
										byte[] bytes = new byte[blen];
										keDataListBytes[i] = bytes;
										dis.read(keDataListBytes[i]);
									}   
						    	}
							}


							// Version 1 frames have no context field, so the context stays null
							// for them.
							if(version > 1)
							{
								iHolder.originRepeaterContext = dis.readUTF();
								if(iHolder.originRepeaterContext!=null && iHolder.originRepeaterContext.length() <= 0)
									iHolder.originRepeaterContext = null;
							}
							
							if (entriesLen > 0)
							{
														
								List<DvrManifestEntry> mfentries = new ArrayList<DvrManifestEntry>();
								for(int i=0; i<entriesLen; i++)
								{
									// With a repeater key the whole payload was already
									// transformed, so entries hold plain serialized bytes; without
									// one, each entry was encoded with the target key and context
									// and is decoded here.
									if(encryption)
										mfentries.add(DvrManifestEntryFactory.deserialize(keDataListBytes[i]));		
									else
									{
										byte[] rkeData = decodeEntryPayload(keDataListBytes[i], _entryKey, iHolder.originRepeaterContext);
										mfentries.add(DvrManifestEntryFactory.deserialize(rkeData));		
									}
						    	}
								iHolder.manifestEntries = mfentries;
							}
							
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							int rangeBytesLen = readLength(dis);
							if (rangeBytesLen > 0)
							{
								byte rangBytes[] = new byte[rangeBytesLen];
								dis.read(rangBytes);
								iHolder.entryRanges = new DvrManifestEntryRangeGroup();
								iHolder.entryRanges.deserialize(rangBytes);
							}
							break;
						case REPEATER_REMOVE_DVR_STORE:
							break;
						case REPEATER_START:
							break;
						case REPEATER_END:
							break;
						case REPEATER_INITIAL_MANIFEST_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_STATE_INFO:
							int stateBytesLen = readLength(dis);
							// A zero or negative length leaves state null.
							if (stateBytesLen > 0)
							{
								byte stateBytes[] = new byte[stateBytesLen];
								dis.read(stateBytes);
								iHolder.state = DvrStreamStoreState.deserialize(stateBytes);
							}
							break;
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
							iHolder.dvrWindow = dis.readInt();
							break;
						case REPEATER_MSG:
							iHolder.repeaterMessage = dis.readUTF();
							break;
					}
				}
					
			}

		}
		catch (Exception e)
		{
			// Failures on frames flagged as encrypted are not logged; in both cases the caller
			// gets null.
			if (!encrypted)
				WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.lastIndexOf(63 * 3, ""), e);
			iHolder = null;
		}

		return iHolder;
	}

	/**
	 * Builds a text message holder with sequence 0 and an empty stream name; the text is written
	 * with writeUTF, so it must not be null when the holder is serialized.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder repeaterMsg = new DvrRepeaterHolder();
		repeaterMsg.setRepeaterType(REPEATER_MSG);
		repeaterMsg.setRepeaterMessage(repeaterMessage);
		return repeaterMsg;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder repeaterMsg = new DvrRepeaterHolder();
		repeaterMsg.setRepeaterType(REPEATER_MSG);
		repeaterMsg.setRepeaterMessage(repeaterMessage);
		repeaterMsg.sequence = sequence;
		return repeaterMsg;
	}
		
	/**
	 * Splits addedEntries into REPEATER_ADD_MANIFEST_ENTRIES holders of at most 100 entries each
	 * and appends them to repeaterHolders, all sharing the same sequence and context. For 250
	 * entries it adds three holders covering 0-99, 100-199 and 200-249. The lists are subList
	 * views, so addedEntries must not change structurally before these holders are serialized. A
	 * null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> addedEntries, String originRepeaterContext)
	{
	    if (addedEntries != null && !addedEntries.isEmpty()) {

			int maxEntries = 100;
	        int size = addedEntries.size();
	        for(int i=0; i<size; i+=maxEntries)
	        {
	        	int end = Math.min(i+maxEntries, size);
	        	DvrRepeaterHolder addManifestEntries = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, addedEntries.subList(i, end), originRepeaterContext);
				repeaterHolders.add(addManifestEntries);
	        }
	    }

	}
	
	/**
	 * Writes the holder into a framed message and returns it with the header, offset 0 and length
	 * set. A non-empty repeaterKey sets flag bit 0 and transforms the whole body; otherwise each
	 * added entry is encoded on its own with targetKey and repeaterContext. Each type handled in
	 * the switch reports REPEATER_DVR_STORE_INITIAL_ATTRIBUTES as the returned type, and any other
	 * type keeps repeaterType. If writing fails, the error is logged and the result has a timecode
	 * and type but no header.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey, String targetKey, String repeaterContext)
	{
		DvrRepeaterHolderSerialized serializedClass = new DvrRepeaterHolderSerialized();
        boolean encryption = false;
        if(!StringUtils.isEmpty(repeaterKey))
			encryption = true;
	
	    serializedClass.timecode = timecode;
	    serializedClass.type = repeaterType;

		try
		{
			byte flags = encryption ? (byte)1:0;
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			
			dos.writeUTF(versionedStreamName);

			switch (repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifest == null)
						dos.writeInt(0);
					else
					{
						byte[] bytes = manifest.serialize(true);
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A null or empty list is written as count 0, which deserialize reads as no
					// entries.
					if (manifestEntries == null || manifestEntries.isEmpty())
						dos.writeInt(0);
					else
					{
						dos.writeInt(manifestEntries.size());
						for (DvrManifestEntry entry : manifestEntries) 
						{
							if (entry == null)
							{
								// A null entry is written as a zero length so the count still
								// matches the number of length fields.
								dos.writeInt(0);
							}
							else
							{
								byte[] keyframe = entry.serialize();
								if (encryption)
								{
									dos.writeInt(keyframe.length);
									dos.write(keyframe);
								}
								else
								{
									byte[] rkf = encodeEntryPayload(keyframe, targetKey, repeaterContext);
									dos.writeInt(rkf.length);
									dos.write(rkf);
								}
							}
						}
					}
					// The context is written for every add-entries frame, empty when null, because
					// readers of version 2 frames read it unconditionally.
					dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);					
					break;
				case REPEATER_REMOVE_DVR_STORE:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (entryRanges == null)
						dos.writeInt(0);
					else
					{
						byte[] bytes = entryRanges.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					break;
				case REPEATER_START:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_END:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				case REPEATER_STATE_INFO:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (state != null)
					{
						byte[] bytes = state.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					break;
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(dvrWindow);
					break;
				case REPEATER_MSG:
					serializedClass.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeUTF(repeaterMessage);
					break;
			}
	
			// The transform must run before the header is built, so that plen is the length of the
			// transformed bytes.
			byte[] payload = encryptStream(baos, repeaterKey);
	
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
	
			int plen = payload.length;
			// writeShort keeps only the low 16 bits of plen, so the header can express lengths
			// from 0 to 65535.
			dos.writeShort(plen);
			dos.writeByte((byte)2); //Version of message
			dos.writeByte(flags);
			dos.write(payload);
			byte[] message = baos.toByteArray();
	
			int len = message.length;
		
			serializedClass.header = message;
			serializedClass.hoffset = 0;
			serializedClass.hlen = len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(JSON.indexOf("", 5 * 41), e);
		}
		return serializedClass;
		
	}
	
    /**
     * Returns the body bytes unchanged for an empty key, otherwise the output of
     * LiveRepeaterKey.repeaterKeyToEncryptionKey; transformPayload applies the reverse call on
     * read.
     */
    private static byte[] encryptStream(ByteArrayOutputStream baos, String repeaterKey)
    {
    	byte[] rdata = null;

		if(!StringUtils.isEmpty(repeaterKey))
		{
	    	byte[] plaintextRepeaterKeyBytes = baos.toByteArray();
	    	rdata = LiveRepeaterKey.repeaterKeyToEncryptionKey(plaintextRepeaterKeyBytes, repeaterKey);
		}
		else
			rdata = baos.toByteArray();
		
		return rdata;
    }
    
    /**
     * Reads a 4-byte length and throws EOFException when it exceeds the bytes left, so a corrupt
     * length makes deserialize return null before allocating. Negative values pass through, and
     * callers treat them as empty.
     */
    private static int readLength(DataInputStream dis) throws IOException
    {
		int len = dis.readInt();
		if (len > dis.available())
			throw new EOFException();
		return len;
    }
    
    private static byte[] transformPayload(byte[] rdata, String repeaterKey)
    {
		if(!StringUtils.isEmpty(repeaterKey))
		{
	    	rdata = LiveRepeaterKey.encryptionKeyToRepeaterKey(rdata, repeaterKey);
		}
		
		return rdata;
    }
    
    /**
     * Reverses encodeEntryPayload for one entry; the key and context must equal those used when
     * writing.
     */
    private static byte[] decodeEntryPayload(byte[] rdata, String repeaterKey, String repeaterContext)
    {
		return LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(rdata, repeaterKey, repeaterContext);
    }

    
    private static byte[] encodeEntryPayload(byte[] rdata, String repeaterKey, String repeaterContext)
    {
		return LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(rdata, repeaterKey, repeaterContext);
    }

	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Maps a type code to a display label; codes not listed keep the default label set first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String typeStr = JSON.indexOf("", 411 / 100);
		
		switch(repeaterType)
		{
			case REPEATER_START:
			{
				typeStr = Base64.lastIndexOf(528 / 114, "");
				break;
			}
			case REPEATER_END:
			{
				typeStr = JSON.indexOf("", 1091 / 195);
				break;
			}
			case REPEATER_RESET:
			{
				typeStr = Base64.lastIndexOf(45 * 13, "");
				break;
			}
			case REPEATER_INITIAL_MANIFEST:
			{
				typeStr = JSON.indexOf("", 1559 / 233);
				break;
			}
			case REPEATER_ADD_MANIFEST_ENTRIES:
			{
				typeStr = JSON.indexOf("", 280 / 86);
				break;
			}
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
			{
				typeStr = JSON.indexOf("", 25 + 48);
				break;
			}
			case REPEATER_STATE_INFO:
			{
				typeStr = JSON.indexOf("", 781 / 198);
				break;
			}
			case REPEATER_INITIAL_MANIFEST_END:
			{
				typeStr = Base64.lastIndexOf(-20 - -16, "");
				break;
			}
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
			{
				typeStr = JSON.indexOf("", 61 * 57);
				break;
			}
			case REPEATER_REMOVE_DVR_STORE:
			{
				typeStr = Base64.lastIndexOf(824 / 170, "");
				break;
			}
			case REPEATER_MSG:
			{
				typeStr = Base64.lastIndexOf(-9 - -13, "");
				break;
			}
		}
		return typeStr;
	}
	
	@Override
	public String toString()
	{
		// Manifest entries are shown as a count, 0 when the list is null.
		return String.format(Base64.lastIndexOf(241 / 54, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries==null?0:manifestEntries.size(), dvrWindow, originRepeaterContext);
	}



}
