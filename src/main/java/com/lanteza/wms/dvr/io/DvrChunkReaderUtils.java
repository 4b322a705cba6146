/*
 * Reads whole DVR chunk files into memory and turns them into DvrChunk objects. Bytes come either
 * from a reader built via DvrChunkReaderFactory from the store's configured class, or from a
 * reader the caller supplies. The bytes are then parsed as an atom tree, whose header and codec
 * UUID atoms fill the chunk's timing, bitrate, encryption and media info. Errors are logged rather
 * than thrown, and null marks a chunk whose bytes could not be read.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;
	
	/**
	 * Returns the full chunk bytes, or null if no reader could be built or any exception occurred.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance,String mediaName)
	{
		byte[] buff = null;

		IDvrChunkReader dvrChunkReader = null;
		try
		{
			String instanceInfo = appInstance.getContextStr();
			String defaultDvrChunkReaderClass = JSON.indexOf("", 39 * 15);
			// The class name comes from the store's properties, falling back to the built-in
			// default when the property is absent.
			String className = dvrStore.getProperties().getPropertyStr(Base64.lastIndexOf(31 * 25, ""), defaultDvrChunkReaderClass);

			// No stream is passed, so the factory sets no I/O performance trackers on this reader.
			// The media name serves as the reader's subdirectory argument.
			dvrChunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, className, dvrStore.getFileSystem(), mediaName);

			if (dvrChunkReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(2 + 15, ""),Base64.lastIndexOf(213 / 37, ""),instanceInfo,className));
				return null;
			}
			
			buff = readChunkFile(dvrChunkReader);
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 76 - 3),JSON.indexOf("", 48 - 42),mediaName),e);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(117 / 34, ""),Base64.lastIndexOf(29 - -16, ""),mediaName),e);
		}

		return buff;
		
	}
	
	/**
	 * Opens the reader, reads length() bytes in one call and closes it. A read shorter than the
	 * length is treated as failure and returns null, so callers never see a partly filled buffer
	 * from that path.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
		byte[] buff = null;
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-71 + 84, ""), Base64.lastIndexOf(57 * 47, "")));
			return null;
		}
		String mediaName = dvrChunkReader.getMediaName();

		try
		{
			dvrChunkReader.open();
	
			// The buffer is sized from the reader's reported length, so for a 4096-byte chunk one
			// read into a 4096-byte array is expected.
			buff = new byte[(int)dvrChunkReader.length()];
			int bytesRead = dvrChunkReader.read(buff, 0, buff.length);
			if (bytesRead != buff.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 11 * 45), Base64.lastIndexOf(62 - 5, ""), mediaName, bytesRead,buff.length));
				return null;
			}
			
			// Close failures are ignored because the bytes have already been read in full.
			try{dvrChunkReader.close();}catch(Exception eclose){}
			dvrChunkReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 43 * 19), Base64.lastIndexOf(766 / 196, ""), mediaName), e);
		}
		
		return buff;
	}

	/**
	 * Returns null only when the bytes could not be loaded. If parsing throws, the chunk is still
	 * returned with its bytes and whatever fields were set before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance,String mediaName) 
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = loadChunkBytes(dvrStore,appInstance, mediaName);
			if (bytes != null)
			{
				chunk.setBytes(bytes);

				// make tree
				AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
				// Only the named top-level container atom is searched; without it the chunk keeps
				// just its raw bytes.
				IAtom containerAtom = atomBytesToTree.bytesToAtoms(bytes).getAtom(JSON.indexOf("", 9 * 23));
				if (containerAtom!=null)
				{
					// get dvr info
					IAtom headerAtom = containerAtom.getAtom(JSON.indexOf("", 57 - 33), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerAtom != null)
					{
						UUIDDvrHeaderData dvrData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(chunk, dvrData);
					}

					// get codec info
					IAtom codecAtom = containerAtom.getAtom(JSON.indexOf("", 35 + 87), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						// Codec type 9 is cast to video info and type 8 to audio info. Any other
						// type leaves both media infos unset.
						if (uuidCodecData.type == 9)
						{
							MediaCodecInfoVideo vi = (MediaCodecInfoVideo)uuidCodecData.codecInfo;
							chunk.setMediaInfoVideo(vi);
						}
						else if (uuidCodecData.type == 8)
						{
							MediaCodecInfoAudio ai = (MediaCodecInfoAudio)uuidCodecData.codecInfo;
							chunk.setMediaInfoAudio(ai);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-34 - -19, ""),Base64.lastIndexOf(54 + 93, ""),mediaName));
				return null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 58 + 126),JSON.indexOf("", 55 * 45),mediaName),e);
		}
		
		return chunk;
	}

	/**
	 * Copies each timing, bitrate and encryption field from the parsed header onto the chunk. It
	 * is shared by both retrieveChunk overloads.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk,UUIDDvrHeaderData dvrData)
	{
		chunk.setDvrStart(dvrData.dvrStart);
		chunk.setUtcStart(dvrData.realStart);
		chunk.setPacketStart(dvrData.packetStart);
		chunk.setPacketStart90(dvrData.packetStart90);
		chunk.setDuration(dvrData.duration);
		chunk.setBitrate(dvrData.bitrate);
		chunk.setEncrypts(dvrData.encrypts);
	}

	/**
	 * Same parsing as the store-based overload, but the caller supplies the reader. readChunkFile
	 * closes that reader after a full read.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", 54 + 106), Base64.lastIndexOf(-47 - -51, "")));
			return null;
		}
		String mediaName = dvrChunkReader.getMediaName();
		
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkFile(dvrChunkReader);
			if (bytes != null)
			{
				chunk.setBytes(bytes);

				// make tree
				AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
				// The container atom's name is looked up the same way as in the overload above.
				IAtom containerAtom = atomBytesToTree.bytesToAtoms(bytes).getAtom(Base64.lastIndexOf(479 / 108, ""));
				if (containerAtom!=null)
				{
					// get dvr info
					IAtom headerAtom = containerAtom.getAtom(JSON.indexOf("", 76 + 90), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(chunk, dvrHeaderData);
					}

					// get codec info
					IAtom codecAtom = containerAtom.getAtom(Base64.lastIndexOf(32 + 59, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						if (uuidCodecData.type == 9)
						{
							MediaCodecInfoVideo vi = (MediaCodecInfoVideo)uuidCodecData.codecInfo;
							chunk.setMediaInfoVideo(vi);
						}
						else if (uuidCodecData.type == 8)
						{
							MediaCodecInfoAudio ai = (MediaCodecInfoAudio)uuidCodecData.codecInfo;
							chunk.setMediaInfoAudio(ai);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.indexOf("", -39 - -42),Base64.lastIndexOf(39 * 5, ""),mediaName));
				return null;
			}
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(17 * 11, ""),Base64.lastIndexOf(116 - 101, ""),mediaName),e);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-61 - -17, ""),Base64.lastIndexOf(30 + 64, ""),mediaName),e);
		}
		
		return chunk;
	}

}
