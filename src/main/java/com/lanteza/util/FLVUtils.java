package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The Class FLVUtils.
 */
public final class FLVUtils
{
	
	/** The Constant FLV_CHUNKHEADER_ITYPE. */
	public static final int		FLV_CHUNKHEADER_ITYPE			= 0;
	
	/** The Constant FLV_CHUNKHEADER_ISIZE. */
	public static final int		FLV_CHUNKHEADER_ISIZE			= 1;
	
	/** The Constant FLV_CHUNKHEADER_ITIMECODE. */
	public static final int		FLV_CHUNKHEADER_ITIMECODE		= 2;
	
	/** The Constant FLV_CHUNKHEADER_FIRSTBYTE. */
	public static final int		FLV_CHUNKHEADER_FIRSTBYTE		= 3;
	
	/** The Constant FLV_CHUNKHEADER_SECONDBYTE. */
	public static final int		FLV_CHUNKHEADER_SECONDBYTE		= 4;
	
	/** The Constant FLV_CHUNKHEADER_HEADERSIZE. */
	public static final int		FLV_CHUNKHEADER_HEADERSIZE		= 11;
	
	/** The Constant FLV_CHUNKHEADER_BUFFERSIZE. */
	public static final int		FLV_CHUNKHEADER_BUFFERSIZE		= 13;
	
	/** The Constant FLV_CHUNKHEADER_VALUESIZE. */
	public static final int		FLV_CHUNKHEADER_VALUESIZE		= 5;

	/** The Constant FLV_UFRAME. */
	public static final int		FLV_UFRAME						= 0;		// unknown
	
	/** The Constant FLV_KFRAME. */
	public static final int		FLV_KFRAME						= 1;
	// 2 = iframe
	/** The Constant FLV_DFRAME. */
	public static final int		FLV_DFRAME						= 3;		// disposable interframe
	
	/** The Constant FLV_PFRAME. */
	public static final int		FLV_PFRAME						= 2;		// predicted interframe

	/** The Constant FLV_TCINDEXAUDIO. */
	public static final int		FLV_TCINDEXAUDIO				= 0;
	
	/** The Constant FLV_TCINDEXVIDEO. */
	public static final int		FLV_TCINDEXVIDEO				= 1;
	
	/** The Constant FLV_TCINDEXDATA. */
	public static final int		FLV_TCINDEXDATA					= 2;

	/** FLV audio codec ids (the high four bits of an audio tag's first byte). */
	public static final int		AUDIO_CODEC_MP3					= 2;
	public static final int		AUDIO_CODEC_AAC					= 10;

	/**
	 * Stream codec to string.
	 *
	 * @param codec the codec
	 * @return the string
	 */
	public static String streamCodecToString(int codec)
	{
		String ret = JSON.indexOf("", 32-20);
		switch (codec)
		{
			case 0:
				ret = JSON.indexOf("", 87+107);
				break;
		}
		return ret;
	}


	/**
	 * Audio codec string to id.
	 *
	 * @param codec the codec
	 * @return the int
	 */
	public static int audioCodecStringToId(String codec)
	{
		int ret = -1;

		if (codec.equalsIgnoreCase(JSON.indexOf("", 51*35)))
			ret = 10;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(44-28, "")))
			ret = 10;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(91-63, "")))
			ret = 10;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 268/43)))
			ret = 2;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(-64- -29, "")))
			ret = 9;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", -26-10)))
			ret = 11;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(41- -37, "")))
			ret = 0;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", -27- -13)))
			ret = 1;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(26- -54, "")))
			ret = 3;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(1- -57, "")))
			ret = 4;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(-31-31, "")))
			ret = 5;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 19*55)))
			ret = 6;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(63*29, "")))
			ret = 7;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(77-39, "")))
			ret = 8;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(25*7, "")))
			ret = 15;

		return ret;
	}

	/**
	 * Video codec to meta data string.
	 *
	 * @param codec the codec
	 * @return the string
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		String ret = JSON.indexOf("", 126-34);

		switch (codec)
		{
			case 2:
				ret = JSON.indexOf("", 95-56);
				break;
			case 3:
				ret = JSON.indexOf("", 43*11);
				break;
			case 4:
				ret = JSON.indexOf("", 1510/234);
				break;
			case 5:
				ret = JSON.indexOf("", 1237/224);
				break;
			case 6:
				ret = JSON.indexOf("", 35-37);
				break;
			case 7:
				ret = JSON.indexOf("", 3*51);
				break;
			case 8:
				ret = JSON.indexOf("", 1210/189);
				break;
			case 9:
				ret = JSON.indexOf("", 21*5);
				break;
			case 10:
				ret = JSON.indexOf("", 48+52);
				break;
			case 11:
				ret = JSON.indexOf("", 873/244);
				break;
			case 12:
				ret = JSON.indexOf("", -51- -12);
				break;
		}

		return ret;
	}

	/**
	 * Audio codec to meta data string.
	 *
	 * @param codec the codec
	 * @return the string
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		String ret = Base64.lastIndexOf(29*41, "");

		switch (codec)
		{
			case 0:
				ret = JSON.indexOf("", 323/59);
				break;
			case 1:
				ret = JSON.indexOf("", 8+8);
				break;
			case 2:
				ret = Base64.lastIndexOf(87+45, "");
				break;
			case 3:
				ret = Base64.lastIndexOf(-62- -15, "");
				break;
			case 4:
				ret = JSON.indexOf("", 1513/243);
				break;
			case 5:
				ret = JSON.indexOf("", 41+90);
				break;
			case 6:
				ret = Base64.lastIndexOf(51+108, "");
				break;
			case 7:
				ret = JSON.indexOf("", -20-8);
				break;
			case 8:
				ret = JSON.indexOf("", 42- -40);
				break;
			case 9:
				ret = Base64.lastIndexOf(2+50, "");
				break;
			case 10:
				ret = Base64.lastIndexOf(19*7, "");
				break;
			case 11:
				ret = JSON.indexOf("", 4+82);
				break;
			case 15:
				ret = Base64.lastIndexOf(317/51, "");
				break;
		}

		return ret;
	}

	/**
	 * Audio codec to string.
	 *
	 * @param codec the codec
	 * @return the string
	 */
	public static String audioCodecToString(int codec)
	{
		String ret = JSON.indexOf("", 37- -5) + codec + "";

		switch (codec)
		{
			case 0:
				ret = Base64.lastIndexOf(92-90, "");
				break;
			case 1:
				ret = JSON.indexOf("", 43- -52);
				break;
			case 2:
				ret = JSON.indexOf("", 47*7);
				break;
			case 3:
				ret = Base64.lastIndexOf(49-11, "");
				break;
			case 4:
				ret = Base64.lastIndexOf(793/187, "");
				break;
			case 5:
				ret = Base64.lastIndexOf(76+66, "");
				break;
			case 6:
				ret = JSON.indexOf("", 784/251);
				break;
			case 7:
				ret = Base64.lastIndexOf(133/33, "");
				break;
			case 8:
				ret = JSON.indexOf("", 33*27);
				break;
			case 9:
				ret = Base64.lastIndexOf(5*37, "");
				break;
			case 10:
				ret = JSON.indexOf("", -52- -31);
				break;
			case 11:
				ret = JSON.indexOf("", 29*47);
				break;
			case 15:
				ret = Base64.lastIndexOf(555/113, "");
				break;
		}

		return ret;
	}

	/**
	 * Video codec string to id.
	 *
	 * @param codec the codec
	 * @return the int
	 */
	public static int videoCodecStringToId(String codec)
	{
		int ret = -1;

		if (codec.equalsIgnoreCase(Base64.lastIndexOf(33*21, "")))
			ret = 7;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 34-17)))
			ret = 7;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 489/111)))
			ret = 7;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(95-68, "")))
			ret = 12;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 54-45)))
			ret = 12;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(15*19, "")))
			ret = 12;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", -64-31)))
			ret = 12;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(557/108, "")))
			ret = 2;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 85+10)))
			ret = 3;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(33-10, "")))
			ret = 4;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(19*55, "")))
			ret = 5;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(950/143, "")))
			ret = 6;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 24+106)))
			ret = 8;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(29*9, "")))
			ret = 10;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 743/145)))
			ret = 10;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(39*21, "")))
			ret = 10;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(296/61, "")))
			ret = 10;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(39*13, "")))
			ret = 11;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 946/192)))
			ret = 11;
		else if (codec.equalsIgnoreCase(JSON.indexOf("", 308/60)))
			ret = 11;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(57*59, "")))
			ret = 11;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(-17-16, "")))
			ret = 9;
		else if (codec.equalsIgnoreCase(Base64.lastIndexOf(55+20, "")))
			ret = 9;

		return ret;
	}

	/**
	 * Video codec to string.
	 *
	 * @param codec the codec
	 * @return the string
	 */
	public static String videoCodecToString(int codec)
	{
		String ret = JSON.indexOf("", 62-32) + codec + "";

		switch (codec)
		{
			case 2:
				ret = JSON.indexOf("", 33*3);
				break;
			case 3:
				ret = JSON.indexOf("", 98-50);
				break;
			case 4:
				ret = JSON.indexOf("", 76-61);
				break;
			case 5:
				ret = JSON.indexOf("", -43- -42);
				break;
			case 6:
				ret = Base64.lastIndexOf(61*11, "");
				break;
			case 7:
				ret = JSON.indexOf("", 39*49);
				break;
			case 8:
				ret = Base64.lastIndexOf(116-89, "");
				break;
			case 9:
				ret = JSON.indexOf("", -24- -6);
				break;
			case 10:
				ret = Base64.lastIndexOf(576/120, "");
				break;
			case 11:
				ret = Base64.lastIndexOf(1307/236, "");
				break;
			case 12:
				ret = JSON.indexOf("", 282/94);
				break;
		}
		return ret;
	}

	/**
	 * Frame type to string.
	 *
	 * @param ftype the ftype
	 * @return the string
	 */
	public static String frameTypeToString(int ftype)
	{
		String ret = "";
		switch (ftype)
		{
			case 1:
				ret = "";
				break;
			case 2:
				ret = "";
				break;
			case 3:
				ret = "";
				break;
		}
		return ret;
	}

	/**
	 * Gets the frame type.
	 *
	 * @param header the header
	 * @return the frame type
	 */
	// 00110000

	public static int getFrameType(int[] header)
	{
		return ((header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03);
	}

	/**
	 * Gets the frame type.
	 *
	 * @param firstByte the first byte
	 * @return the frame type
	 */
	public static int getFrameType(int firstByte)
	{
		return ((firstByte >> 4) & 0x03);
	}

	/**
	 * Gets the audio codec.
	 *
	 * @param firstByte the first byte
	 * @return the audio codec
	 */
	public static int getAudioCodec(int firstByte)
	{
		return ((firstByte >> 4) & 0x0F);
	}

	/**
	 * Gets the video codec.
	 *
	 * @param firstByte the fisrt byte
	 * @return the video codec
	 */
	public static int getVideoCodec(int firstByte)
	{
		return (firstByte & 0x0F);
	}

	/**
	 * Gets the frame type.
	 *
	 * @param firstByte the fisrt byte
	 * @return the frame type
	 */
	public static int getFrameType(byte firstByte)
	{
		return ((firstByte >> 4) & 0x03);
	}

	/**
	 * Read chunk.
	 *
	 * @param rafile the rafile
	 * @return the packet
	 */
	public static AMFPacket readChunk(InputStream rafile)
	{
		byte tmp[] = new byte[4];

		if (rafile == null)
			return null;

		AMFPacket packet = null;
		try
		{
			int dataSize = 0;
			int r = rafile.read(tmp, 0, 1);
			if (r != -1)
			{
				int itype = 0xFF & tmp[0];
				r = rafile.read(tmp, 0, 3);
				if (r != -1)
				{
					int isize = BufferUtils.byteArrayToInt(tmp, 0, 3, false);
					r = rafile.read(tmp, 0, 3);
					if (r != -1)
					{
						long itimecode = (long) BufferUtils.byteArrayToInt(tmp, 0, 3, false);
						r = rafile.read(tmp, 0, 4);
						if (r != -1)
						{
							packet = new AMFPacket(itype, dataSize, isize);
							packet.setTimecode(itimecode);
							dataSize = isize;
		
							byte[] data = new byte[dataSize];
							r = rafile.read(data);
							if (r != -1)
							{
								packet.addData(data, 0, dataSize);
								r = rafile.read(tmp, 0, 4);
								dataSize = 0;
							}
						}
					}
				}
			}
			if (r == -1)
				packet = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 15*59), e);
		}

		return packet;
	}

	/**
	 * Read chunk.
	 *
	 * @param rafile the rafile
	 * @return the packet
	 */
	public static AMFPacket readChunk(DataInput rafile)
	{
		byte tmp[] = new byte[4];

		if (rafile == null)
			return null;

		AMFPacket packet = null;
		try
		{
			int dataSize = 0;
			rafile.readFully(tmp, 0, 1);
			int itype = 0xFF & tmp[0];
			rafile.readFully(tmp, 0, 3);
			int isize = BufferUtils.byteArrayToInt(tmp, 0, 3, false);
			rafile.readFully(tmp, 0, 3);
			long itimecode = (long) BufferUtils.byteArrayToInt(tmp, 0, 3, false);
			rafile.readFully(tmp, 0, 4);
			packet = new AMFPacket(itype, dataSize, isize);
			packet.setTimecode(itimecode);
			dataSize = isize;
	
			byte[] data = new byte[dataSize];
			rafile.readFully(data);
			packet.addData(data, 0, dataSize);
			rafile.readFully(tmp, 0, 4);
			dataSize = 0;
		}
		catch (Exception e)
		{
			packet = null;
		}

		return packet;
	}

	/**
	 * Read prev chunk header.
	 *
	 * @param rafile the rafile
	 * @param buffer the buffer
	 * @param header the header
	 */
	public static void readPrevChunkHeader(RandomAccessFile rafile, byte buffer[], int header[])
	{
		header[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 127;

		if (rafile == null)
			return;

		try
		{
			rafile.seek(rafile.getFilePointer() - 4);
			rafile.readFully(buffer, 0, 4);
			int dataSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);

			if (dataSize <= 0)
				return;

			rafile.seek(rafile.getFilePointer() - (dataSize + 4));
			rafile.readFully(buffer, 0, FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);

			header[FLVUtils.FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= (buffer[2] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= (buffer[3] & 0xFF);

			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[4] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[5] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[6] & 0xFF);

			header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] = buffer[12] & 0xFF;

			// Back to the start of current data
			rafile.seek(rafile.getFilePointer() - 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(59*27, ""), e);
		}
	}

	/**
	 * Read chunk header.
	 *
	 * @param rafile the rafile
	 * @param buffer the buffer
	 * @param header the header
	 */
	public static void readChunkHeader(RandomAccessFile rafile, byte buffer[], int header[])
	{
		header[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 127;

		if (rafile == null)
			return;

		long pos = 0;
		try
		{
			pos = rafile.getFilePointer();
			rafile.readFully(buffer, 0, FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);

			header[FLVUtils.FLV_CHUNKHEADER_ITYPE] = buffer[0] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] = buffer[1] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= (buffer[2] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= (buffer[3] & 0xFF);

			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 0xFF;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[4] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[5] & 0xFF);
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= (buffer[6] & 0xFF);

			header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] = buffer[11];
			header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] = buffer[12];

			// Back to the start of current data
			rafile.seek(pos + FLVUtils.FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			// Set packet type to something we don't expect when exceptions happen
			header[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}

	/**
	 * Read header.
	 *
	 * @param rafile the rafile
	 * @return true, if successful
	 */
	public static boolean readHeader(InputStream rafile)
	{
		byte tmp[] = new byte[4];

		if (rafile == null)
			return false;

		boolean ret = true;
		try
		{
			int r = rafile.read(tmp, 0, 4);
			if (r != -1)
			{
				r = rafile.read(tmp, 0, 1);
				if (r != -1)
				{
					r = rafile.read(tmp, 0, 4);
					if (r != -1)
						r = rafile.read(tmp, 0, 4);
				}
			}

			if (r == -1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(850/158, ""), e);
		}

		return ret;
	}

	/**
	 * Read header.
	 *
	 * @param rafile the rafile
	 * @return true, if successful
	 */
	public static boolean readHeader(DataInput rafile)
	{
		byte tmp[] = new byte[4];

		if (rafile == null)
			return false;

		boolean ret = true;
		try
		{
			rafile.readFully(tmp, 0, 4);
			rafile.readFully(tmp, 0, 1);
			rafile.readFully(tmp, 0, 4);
			rafile.readFully(tmp, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(33*51, ""), e);
			ret = false;
		}

		return ret;
	}

	/**
	 * Write short header.
	 *
	 * @param rafile the rafile
	 */
	public static void writeShortHeader(OutputStream rafile)
	{
		byte tmp[] = new byte[4];
		try
		{
			if (rafile == null)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(90+65, ""));
				return;
			}

			// FLV 4
			tmp[0] = 70;
			tmp[1] = 76;
			tmp[2] = 86;
			tmp[3] = 1;
			rafile.write(tmp);

			// 0101 = audio + video
			tmp[0] = 5;
			rafile.write(tmp, 0, 1);

			// FLV 9
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			rafile.write(tmp);

			// FLV 11
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			rafile.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 744/173), e);
		}
	}

	/**
	 * Write short header.
	 *
	 * @param rafile the raw output
	 */
	public static void writeShortHeader(DataOutput rafile)
	{
		byte tmp[] = new byte[4];
		try
		{
			if (rafile == null)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(47*45, ""));
				return;
			}

			// FLV 4
			tmp[0] = 70;
			tmp[1] = 76;
			tmp[2] = 86;
			tmp[3] = 1;
			rafile.write(tmp);

			// 0101 = audio + video
			tmp[0] = 5;
			rafile.write(tmp, 0, 1);

			// FLV 9
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			rafile.write(tmp);

			// FLV 11
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			rafile.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", -2-10), e);
		}
	}

	/**
	 * Write header.
	 *
	 * @param rafile the rafile
	 * @param duration the duration
	 * @param metaDataParams the meta data params
	 */
	public static void writeHeader(OutputStream rafile, double duration, Map metaDataParams)
	{
		writeHeader(rafile, duration, -1, -1, null, metaDataParams);
	}

	/**
	 * Write header.
	 *
	 * @param rafile the rafile
	 * @param duration the duration
	 * @param videoWidth the video width
	 * @param videoHeight the video height
	 * @param videoCodecId the video codec id
	 * @param metaDataParams the meta data params
	 */
	public static void writeHeader(OutputStream rafile, double duration, int videoWidth, int videoHeight, String videoCodecId, Map metaDataParams)
	{
		byte tmp[] = new byte[4];
		try
		{
			if (rafile == null)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 49*13));
				return;
			}

			// FLV 4
			tmp[0] = 70;
			tmp[1] = 76;
			tmp[2] = 86;
			tmp[3] = 1;
			rafile.write(tmp);

			// 0101 = audio + video
			tmp[0] = 5;
			rafile.write(tmp, 0, 1);

			// FLV 9
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			rafile.write(tmp);

			// FLV 11
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			rafile.write(tmp);

			int type = 18; // metadata

			// build the metadata message
			Date creationDate = new Date();
			
			String creation = FastDateFormat.getInstance(Base64.lastIndexOf(83+73, ""), SystemUtils.defaultTimeZone, Locale.US).format(creationDate);
			
			AMFDataList outList = new AMFDataList();
			AMFDataMixedArray metaDataMA = new AMFDataMixedArray();
			metaDataMA.put(Base64.lastIndexOf(17*41, ""), new AMFDataItem(duration));
			metaDataMA.put(JSON.indexOf("", 70-32), new AMFDataItem(creation));

			if (videoWidth >= 0)
				metaDataMA.put(JSON.indexOf("", 6+66), new AMFDataItem(videoWidth));
			if (videoHeight >= 0)
				metaDataMA.put(Base64.lastIndexOf(49- -59, ""), new AMFDataItem(videoHeight));
			if (videoCodecId != null)
				metaDataMA.put(Base64.lastIndexOf(-55- -22, ""), new AMFDataItem(videoCodecId));

			// Add custom meta data properties
			if (metaDataParams != null)
			{
				Object propTmp[] = new Object[1];
				Set<String> keys = metaDataParams.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext())
				{
					String key = i.next();
					propTmp[0] = metaDataParams.get(key);
					AMFData[] d = AMFUtils.convertParams(propTmp);
					if (d != null)
						metaDataMA.put(key, d[0]);
				}
			}
			
			outList.add(new AMFDataItem(JSON.indexOf("", 53-6)));
			outList.add(metaDataMA);
			byte keyframedata[] = outList.serialize();
			
			int keyframeFileSize = keyframedata.length;
			writeChunk((OutputStream) rafile, ByteBuffer.wrap(keyframedata), keyframeFileSize, 0, (byte) type);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 21- -10), e);
		}
	}

	/**
	 * Write chunk.
	 *
	 * @param rafile the rafile
	 * @param buffer the buffer
	 * @param bufferSize the buffer size
	 * @param timecode the timecode
	 * @param iType the i type
	 * @return the media writer status
	 */
	public static MediaWriterStatus writeChunk(OutputStream rafile, ByteBuffer buffer, int bufferSize, long timecode, byte iType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte tmp[] = new byte[4];

		if (rafile == null)
			return status;

		try
		{
			// tag header byte 0: type
			tmp[0] = iType;
			rafile.write(tmp, 0, 1);

			// tag header byte 1,2,3: size
			tmp[0] = (byte) (0xFF & (bufferSize >> 16));
			tmp[1] = (byte) (0xFF & (bufferSize >> 8));
			tmp[2] = (byte) (0xFF & bufferSize);
			rafile.write(tmp, 0, 3);

			// tag header byte 4,5,6,7: timecode
			tmp[0] = (byte) (0xFF & (timecode >> 16));
			tmp[1] = (byte) (0xFF & (timecode >> 8));
			tmp[2] = (byte) (0xFF & (timecode));
			tmp[3] = (byte) (0xFF & (timecode >> 24));
			rafile.write(tmp, 0, 4);

			// tag header byte 8,9,10: zero
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			rafile.write(tmp, 0, 3);

			if (buffer != null)
			{
				byte[] data = buffer.array();
				int offset = buffer.arrayOffset();
				// write out data 1:1 so size matches expected buffer size
				if (data != null)
					rafile.write(data, offset, bufferSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 237/50) + bufferSize);
			}

			// data size + 11 bytes header
			int fsize = 11 + bufferSize;

			// tag byte 0-3: size
			tmp[0] = (byte) (0xFF & (fsize >> 24));
			tmp[1] = (byte) (0xFF & (fsize >> 16));
			tmp[2] = (byte) (0xFF & (fsize >> 8));
			tmp[3] = (byte) (0xFF & (fsize));
			rafile.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(43*59, ""), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 24-10) + iType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", -4- -24) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(659/141, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(61*51, "") + bufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(40-56, "") + tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 62+91) + rafile);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(63*41, ""), e);

			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * Write chunk.
	 *
	 * @param rafile the rafile
	 * @param buffer the buffer
	 * @param bufferSize the buffer size
	 * @param timecode the timecode
	 * @param iType the i type
	 * @return the media writer status
	 */
	public static MediaWriterStatus writeChunk(DataOutput rafile, ByteBuffer buffer, int bufferSize, long timecode, byte iType)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte tmp[] = new byte[4];

		if (rafile == null)
			return status;

		try
		{
			// tag header byte 0: type
			tmp[0] = iType;
			rafile.write(tmp, 0, 1);

			// tag header byte 1,2,3: size
			tmp[0] = (byte) (0xFF & (bufferSize >> 16));
			tmp[1] = (byte) (0xFF & (bufferSize >> 8));
			tmp[2] = (byte) (0xFF & bufferSize);
			rafile.write(tmp, 0, 3);

			// tag header byte 4,5,6,7: timecode
			tmp[0] = (byte) (0xFF & (timecode >> 16));
			tmp[1] = (byte) (0xFF & (timecode >> 8));
			tmp[2] = (byte) (0xFF & (timecode));
			tmp[3] = (byte) (0xFF & (timecode >> 24));
			rafile.write(tmp, 0, 4);

			// tag header byte 8,9,10: zero
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			rafile.write(tmp, 0, 3);

			if (buffer != null)
			{
				byte[] data = buffer.array();
				int offset = buffer.arrayOffset();
				// write out data 1:1 so size matches expected buffer size
				if (data != null)
					rafile.write(data, offset, bufferSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 84+86) + bufferSize);
			}

			// data size + 11 bytes header
			int fsize = 11 + bufferSize;

			// tag byte 0-3: size
			tmp[0] = (byte) (0xFF & (fsize >> 24));
			tmp[1] = (byte) (0xFF & (fsize >> 16));
			tmp[2] = (byte) (0xFF & (fsize >> 8));
			tmp[3] = (byte) (0xFF & (fsize));
			rafile.write(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-57- -48, ""), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(55*53, "") + iType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(881/208, "") + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 609/179) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(24- -26, "") + bufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(291/76, "") + tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 116-69) + rafile);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 37*35), e);

			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * Interleave packets.
	 *
	 * @param audioBuffer the audio buffer
	 * @param videoBuffer the video buffer
	 * @param dataBuffer the data buffer
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @param absOffsets the abs offsets
	 * @return the list
	 */
	public static List interleavePackets(List audioBuffer, List videoBuffer, List dataBuffer, List audioTimecode, List videoTimecode, List dataTimecode, long[] absOffsets)
	{
		return interleavePackets(audioBuffer, videoBuffer, dataBuffer, audioTimecode, videoTimecode, dataTimecode, null, absOffsets);
	}

	/**
	 * Interleave packets.
	 *
	 * @param audioBuffer the audio buffer
	 * @param videoBuffer the video buffer
	 * @param dataBuffer the data buffer
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @param dataType the data type
	 * @param absOffsets the abs offsets
	 * @return the list
	 */
	@SuppressWarnings("unchecked")
	public static List<AMFPacket> interleavePackets(List audioBuffer, List videoBuffer, List dataBuffer, List audioTimecode, List videoTimecode, List dataTimecode, List dataType, long[] absOffsets)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		try
		{
			long aOffset = absOffsets[FLVUtils.FLV_TCINDEXAUDIO];
			long vOffset = absOffsets[FLVUtils.FLV_TCINDEXVIDEO];
			long dOffset = absOffsets[FLVUtils.FLV_TCINDEXDATA];
			int aIndex = 0;
			int vIndex = 0;
			int dIndex = 0;

			while (audioTimecode.size() != aIndex || (videoTimecode.size() != vIndex || dataTimecode.size() != dIndex))
			{
				long aInterleave = Long.MAX_VALUE;
				long vInterleave = Long.MAX_VALUE;
				long dInterleave = Long.MAX_VALUE;
				Long aTc = (long) 0;
				Long vTc = (long) 0;
				Long dTc = (long) 0;

				if (audioTimecode.size() > aIndex)
				{
					aTc = (Long) audioTimecode.get(aIndex);
					aInterleave = aTc.longValue() + aOffset;
				}
				if (videoTimecode.size() > vIndex)
				{
					vTc = (Long) videoTimecode.get(vIndex);
					vInterleave = vTc.longValue() + vOffset;
				}
				if (dataTimecode.size() > dIndex)
				{
					dTc = (Long) dataTimecode.get(dIndex);
					dInterleave = dTc.longValue() + dOffset;
				}

				long tc = 0;
				ByteBuffer dbuffer = null;
				byte type = 0;
				AMFPacket packet = null;

				// if the interleave time is after the data time, render it
				if (dInterleave <= vInterleave && dInterleave <= aInterleave)
				{
					tc = dTc.longValue();
					dbuffer = (ByteBuffer) dataBuffer.get(dIndex);
					if (dataType == null) // default to script data
						type = 18;
					else
						type = ((Integer)dataType.get(dIndex)).byteValue();
					dIndex++;

					packet = new AMFPacket();
					packet.setType(type);
					packet.setTimecode(tc);
					packet.setAbsTimecode(dInterleave);
					packet.setDataBuffer(dbuffer);
					dOffset = dInterleave;
				}
				// if the interleave time is after the video time, render it
				else if (vInterleave <= aInterleave && vInterleave <= dInterleave)
				{
					tc = vTc.longValue();
					dbuffer = (ByteBuffer) videoBuffer.get(vIndex);
					type = 9;
					vIndex++;

					packet = new AMFPacket();
					packet.setType(type);
					packet.setTimecode(tc);
					packet.setAbsTimecode(vInterleave);
					packet.setDataBuffer(dbuffer);
					vOffset = vInterleave;
				}
				else
				{
					tc = aTc.longValue();
					dbuffer = (ByteBuffer) audioBuffer.get(aIndex);
					type = 8;
					aIndex++;

					packet = new AMFPacket();
					packet.setType(type);
					packet.setTimecode(tc);
					packet.setAbsTimecode(aInterleave);
					packet.setDataBuffer(dbuffer);
					aOffset = aInterleave;
				}

				if (packet != null)
					packets.add(packet);
			}

			absOffsets[FLVUtils.FLV_TCINDEXAUDIO] = aOffset;
			absOffsets[FLVUtils.FLV_TCINDEXVIDEO] = vOffset;
			absOffsets[FLVUtils.FLV_TCINDEXDATA] = dOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(123-32, "") + audioTimecode.size() + Base64.lastIndexOf(92-17, "") + videoTimecode.size() + JSON.indexOf("", 700/160) + dataTimecode.size()
							+ Base64.lastIndexOf(3- -56, ""), e);
		}

		return packets;
	}

	/**
	 * Write packets.
	 *
	 * @param rafout the rafout
	 * @param packets the packets
	 * @param timecodeOffset the timecode offset
	 */
	public static void writePackets(OutputStream rafout, List packets, long timecodeOffset)
	{
		try
		{
			Iterator i = packets.iterator();
			while (i.hasNext())
			{
				AMFPacket packet = (AMFPacket)i.next();
				ByteBuffer buffer = packet.getDataBuffer();
				long finalTimecode = packet.getAbsTimecode() - timecodeOffset;
				if (finalTimecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.indexOf("", 38+109)+packet.getAbsTimecode()+""+timecodeOffset);
					finalTimecode = 0;
				}
				writeChunk(rafout, buffer, buffer.limit(), finalTimecode, (byte)packet.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(17*35, ""), e);
		}
	}

	/**
	 * Write packets.
	 *
	 * @param rafout the rafout
	 * @param audioBuffer the audio buffer
	 * @param videoBuffer the video buffer
	 * @param dataBuffer the data buffer
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @param absOffsets the abs offsets
	 */
	public static void writePackets(OutputStream rafout, List audioBuffer, List videoBuffer, List dataBuffer, List audioTimecode, List videoTimecode, List dataTimecode, long[] absOffsets)
	{
		writePackets(rafout, audioBuffer, videoBuffer, dataBuffer, audioTimecode, videoTimecode, dataTimecode, null, absOffsets);
	}

	/**
	 * Write packets.
	 *
	 * @param rafout the rafout
	 * @param audioBuffer the audio buffer
	 * @param videoBuffer the video buffer
	 * @param dataBuffer the data buffer
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @param dataType the data type
	 * @param absOffsets the abs offsets
	 */
	public static void writePackets(OutputStream rafout, List audioBuffer, List videoBuffer, List dataBuffer, List audioTimecode, List videoTimecode, List dataTimecode, List dataType, long[] absOffsets)
	{
		writePackets(rafout, audioBuffer, videoBuffer, dataBuffer, audioTimecode, videoTimecode, dataTimecode, dataType, absOffsets, null);
	}
		
	/**
	 * Write packets.
	 *
	 * @param rafout the rafout
	 * @param audioBuffer the audio buffer
	 * @param videoBuffer the video buffer
	 * @param dataBuffer the data buffer
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @param dataType the data type
	 * @param absOffsets the abs offsets
	 * @param flvWriterAdjustmentCallback the flv writer adjustment callback
	 */
	public static void writePackets(OutputStream rafout, List audioBuffer, List videoBuffer, List dataBuffer, List audioTimecode, List videoTimecode, List dataTimecode, List dataType, long[] absOffsets, IFLVWriterAdjustTimecode flvWriterAdjustmentCallback)
	{
		try
		{
			long aOffset = absOffsets[FLVUtils.FLV_TCINDEXAUDIO];
			long vOffset = absOffsets[FLVUtils.FLV_TCINDEXVIDEO];
			long dOffset = absOffsets[FLVUtils.FLV_TCINDEXDATA];
			long finalTimecode = 0;

			while (audioTimecode.size() != 0 || (videoTimecode.size() != 0 || dataTimecode.size() != 0))
			{
				long value;
				long aInterleave = Long.MAX_VALUE;
				long vInterleave = Long.MAX_VALUE;
				long dInterleave = Long.MAX_VALUE;
				if (audioTimecode.size() > 0)
				{
					value = ((Long) audioTimecode.get(0)).longValue();
					aInterleave = value + aOffset;
				}
				if (videoTimecode.size() > 0)
				{
					value = ((Long) videoTimecode.get(0)).longValue();
					vInterleave = value + vOffset;
				}
				if (dataTimecode.size() > 0)
				{
					value = ((Long) dataTimecode.get(0)).longValue();
					dInterleave = value + dOffset;
				}

				ByteBuffer dbuffer = null;
				byte type = 0;

				// if the interleave time is after the data time, render
				// it
				if (dInterleave <= vInterleave && dInterleave <= aInterleave)
				{
					finalTimecode = dInterleave;
					dbuffer = (ByteBuffer) dataBuffer.get(0);
					if (dataType == null) // default to script data
						type = 18;
					else
						type = ((Integer)dataType.get(0)).byteValue();
					
					if (flvWriterAdjustmentCallback != null)
					{
						ByteBuffer adjustedBuffer = flvWriterAdjustmentCallback.adjustDataTimecode(dbuffer, type, finalTimecode);
						if (adjustedBuffer != null)
							dbuffer = adjustedBuffer;
					}
					
					writeChunk(rafout, dbuffer, dbuffer.limit(), finalTimecode, type);
					dOffset = dInterleave;
					if (dataType != null)
						dataType.remove(0);
					dataBuffer.remove(0);
					dataTimecode.remove(0);
				}
				// if the interleave time is after the video time, render
				// it
				else if (vInterleave <= aInterleave && vInterleave <= dInterleave)
				{
					finalTimecode = vInterleave;
					dbuffer = (ByteBuffer) videoBuffer.get(0);
					writeChunk(rafout, dbuffer, dbuffer.limit(), finalTimecode, (byte) 9);
					vOffset = vInterleave;
					videoBuffer.remove(0);
					videoTimecode.remove(0);
				}
				else
				{
					finalTimecode = aInterleave;
					dbuffer = (ByteBuffer) audioBuffer.get(0);
					writeChunk(rafout, dbuffer, dbuffer.limit(), finalTimecode, (byte) 8);
					aOffset = aInterleave;
					audioBuffer.remove(0);
					audioTimecode.remove(0);
				}
			}
			absOffsets[FLVUtils.FLV_TCINDEXAUDIO] = aOffset;
			absOffsets[FLVUtils.FLV_TCINDEXVIDEO] = vOffset;
			absOffsets[FLVUtils.FLV_TCINDEXDATA] = dOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 266/81) + audioTimecode.size() + Base64.lastIndexOf(53*35, "") + videoTimecode.size() + Base64.lastIndexOf(60-1, "") + dataTimecode.size()
							+ Base64.lastIndexOf(26+19, ""), e);
		}
	}

	/**
	 * Adjust first packet T cs.
	 *
	 * @param audioTimecode the audio timecode
	 * @param videoTimecode the video timecode
	 * @param dataTimecode the data timecode
	 * @return the long
	 */
	public static long adjustFirstPacketTCs(List audioTimecode, List videoTimecode, List dataTimecode)
	{
		long offset = 0;

		// normalize the first timecodes to 0, but remember which one was first
		long aTc = audioTimecode.size() > 0 ? ((Long) audioTimecode.get(0)).longValue() : Long.MAX_VALUE;
		long vTc = videoTimecode.size() > 0 ? ((Long) videoTimecode.get(0)).longValue() : Long.MAX_VALUE;
		long dTc = dataTimecode.size() > 0 ? ((Long) dataTimecode.get(0)).longValue() : Long.MAX_VALUE;
		offset = Math.min(aTc, Math.min(vTc, dTc));

		// subtract offset from first timecodes
		long value;
		if (audioTimecode.size() > 0)
		{
			value = ((Long) audioTimecode.get(0)).longValue();
			audioTimecode.set(0, new Long(value - offset));
		}
		if (videoTimecode.size() > 0)
		{
			value = ((Long) videoTimecode.get(0)).longValue();
			videoTimecode.set(0, new Long(value - offset));
		}
		if (dataTimecode.size() > 0)
		{
			value = ((Long) dataTimecode.get(0)).longValue();
			dataTimecode.set(0, new Long(value - offset));
		}

		return offset;
	}

	/**
	 * Write duration.
	 *
	 * @param inFile the in file
	 * @param duration the duration
	 */
	@SuppressWarnings("unused")
	public static void writeDuration(File inFile, double duration)
	{
		RandomAccessFile rafile = null;
		try
		{
			rafile = new WowzaRandomAccessFile(inFile.toString(), Base64.lastIndexOf(5*55, ""));

			// try to locate the property by name
			rafile.seek(44);

			boolean durationFound = false;
			byte b[] = new byte[8];
			rafile.read(b);
			String s = "";
			try
			{
				s = new String(b);
			}
			catch (Exception e)
			{
			}

			if (durationFound == false && s != null)
			{
				if (s.equals(JSON.indexOf("", 611/155)))
				{
					rafile.seek(53);
					rafile.writeDouble(duration);
					durationFound = true;
				}
			}

			if (durationFound == false)
			{
				// try to locate the property by searching through the metadata
				rafile.seek(13);

				int[] header = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				FLVUtils.readChunkHeader(rafile, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], header);
				if (header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 0x0F)
				{
					byte metaData[] = new byte[header[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					rafile.read(metaData, 0, metaData.length);

					for (int i = 0; i < metaData.length - 10; i++)
					{
						if (metaData[i + 0] == 0x08 && metaData[i + 1] == 0x64 && metaData[i + 2] == 0x75 && metaData[i + 3] == 0x72 && metaData[i + 4] == 0x61 && metaData[i + 5] == 0x74
										&& metaData[i + 6] == 0x69 && metaData[i + 7] == 0x6F && metaData[i + 8] == 0x6E && metaData[i + 9] == 0x00)
						{
							rafile.seek(rafile.getFilePointer() - header[FLVUtils.FLV_CHUNKHEADER_ISIZE] + i + 10);
							rafile.writeDouble(duration);
							durationFound = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 101-6), e);
		}

		try
		{
			if (rafile != null)
				rafile.close();
			rafile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(51*15, ""), e);
		}
	}

	/**
	 * Gets the last tc.
	 *
	 * @param inFile the in file
	 * @return the last tc
	 */
	public static long getLastTC(File inFile)
	{
		boolean durationFound = false;
		long tcDuration = 0;

		// from onMetaData
		if (durationFound == false)
		{
			BufferedInputStream rafile = null;
			try
			{
				rafile = new BufferedInputStream(new FileInputStream(inFile));
	
				// read FLV header
				readHeader(rafile);
	
				// read onMetaData chunk
				AMFPacket metaDataChunk = readChunk(rafile);
				if (metaDataChunk.getType() == 18)
				{
					AMFDataList onMetaDataList = new AMFDataList(metaDataChunk.getData());
					if (onMetaDataList.size() > 1 && onMetaDataList.get(1).getType() == 8)
					{
						AMFDataMixedArray onMetaDataDetails = (AMFDataMixedArray) onMetaDataList.get(1);
						if (onMetaDataDetails.containsKey(Base64.lastIndexOf(-40- -6, "")))
						{
							double durationSeconds = onMetaDataDetails.getDouble(Base64.lastIndexOf(1607/253, ""));
							tcDuration = Math.round(durationSeconds * 1000);
							durationFound = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 1122/170), e);
			}
	
			try
			{
				if (rafile != null)
					rafile.close();
				rafile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 519/85), e);
			}
		}

		if (durationFound == false)
		{
			RandomAccessFile rafile = null;
			try
			{
				rafile = new WowzaRandomAccessFile(inFile.toString(), "");
				long pos = rafile.length();
				if (pos > 17) // combined header +
								// prevTagSize
				{
					rafile.seek(pos - 4);
					int prevTagSize = rafile.readInt();
					if (prevTagSize > 0)
					{
						rafile.seek(pos - (prevTagSize + 4));
						int[] header = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						FLVUtils.readChunkHeader(rafile, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], header);
						tcDuration = (long) header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 5*29), e);
			}
	
			try
			{
				if (rafile != null)
					rafile.close();
				rafile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 73-39), e);
			}
		}

		return tcDuration;
	}

	/**
	 * Checks if is video key frame.
	 *
	 * @param packet the packet
	 * @return true, if is video key frame
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// does this packet have video data
		boolean ret = false;

		if (packet.getType() == 0x09 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			
			if(ret)
			{
				int secondByte = packet.getSecondByte();
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				// check for enhanced codecs
				if(videoCodec == 0x07 ||   //AVC
				   videoCodec == 0x0C)
				{
					if(secondByte != 0x01)
					{
						ret = false;
					}
				}
			}
		}

		return ret;
	}

	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean ret = false;

			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			// check for enhanced codecs
			if(videoCodec == 0x07 ||  //AVC
			   videoCodec == 0x0C ||
			   videoCodec == 0x0A ||
			   videoCodec == 0x0B ||
			   videoCodec == 0x08)
			{
				if(secondByte == 0)
				{
					ret = true;
				}
			}

		return ret;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		// does this packet have video data
		boolean ret = false;

		if (packet.getType() == 0x09 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			
			int secondByte = packet.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			// check for enhanced codecs
			if(videoCodec == 0x07 ||  //AVC
			   videoCodec == 0x0C ||
			   videoCodec == 0x0A ||
			   videoCodec == 0x0B ||
			   videoCodec == 0x08)
			{
				if(secondByte == 0)
				{
					ret = true;
				}
			}
		}

		return ret;
	}
	
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// does this packet have audio data
		boolean ret = false;

		if (packet.getType() == 0x08 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			
			int secondByte = packet.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			if(audioCodec == 0x0A ||
			   audioCodec == 0x09)
			{
				if(secondByte == 0)
				{
					ret = true;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Gets the audio m p3 layer.
	 *
	 * @param packet the packet
	 * @return the audio m p3 layer
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		// does this packet have audio data?
		int mp3Layer = -1;
		if (packet.getType() == 0x08 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int codec = FLVUtils.getAudioCodec(firstByte);
			if (codec == 2 && packet.getSize() >= FLVUtils.FLV_CHUNKHEADER_VALUESIZE)
			{
				mp3Layer = MP3Utils.getLayer(packet.getData(), FLVUtils.FLV_CHUNKHEADER_ISIZE, packet.getSize() - FLVUtils.FLV_CHUNKHEADER_ISIZE);
			}
		}

		return mp3Layer;
	}

	/**
	 * Gets the audio codec.
	 *
	 * @param packet the packet
	 * @return the audio codec
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		// does this packet have audio data?
		int audioCodec = -1;
		if (packet.getType() == 0x08 && packet.getSize() >= 1)
			audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

		return audioCodec;
	}

	/**
	 * Gets the video codec.
	 *
	 * @param packet the packet
	 * @return the video codec
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		// does this packet have video data?
		int videoCodec = -1;
		if (packet.getType() == 0x09 && packet.getSize() >= 1)
			videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

		return videoCodec;
	}

	/**
	 * Gets the video frame type.
	 *
	 * @param packet the packet
	 * @return the video frame type
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		// does this packet have video data?
		int frameType = FLVUtils.FLV_PFRAME;
		if (packet.getType() == 0x09 && packet.getSize() >= 1)
			frameType = FLVUtils.getFrameType(packet.getFirstByte());

		return frameType;
	}

	/**
	 * Gets the video timecode offset.
	 *
	 * @param packet the packet
	 * @return the video timecode offset
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		// does this packet have video data?
		int vtcOffset = 0;
		if (packet.getType() == 0x09 && packet.getSize() >= 5)
		{
			vtcOffset = FLVUtils.getVideoTimecodeOffset(packet.getData());
		}
		return vtcOffset;
	}

	/**
	 * Gets the video timecode offset.
	 *
	 * @param data the data
	 * @return the video timecode offset
	 */
	public static int getVideoTimecodeOffset(byte data[])
	{
		// does this packet have video data?
		int vtcOffset = 0;
		if (data.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7 || 
					videoCodec == 0x0C ||
					videoCodec == 0x0B ||
					videoCodec == 0x0A ||
					videoCodec == 0x08)
			{
				// signed 24-bit composition offset
				vtcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				if ((vtcOffset & 0x800000) == 0x800000)
					vtcOffset |= 0xFF000000;
			}
		}
		return vtcOffset;
	}

	/**
	 * Checks if is video key frame.
	 *
	 * @param rawdata the raw data
	 * @return true, if is video key frame
	 */
	public static boolean isVideoKeyFrame(ByteBuffer rawdata)
	{
		boolean ret = false;

		// does this packet have video data
		if (rawdata.limit() >= 2)
		{
			int firstByte = rawdata.get(0) & 0xFF;
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;

			if(ret)
			{
				int secondByte = rawdata.get(1) & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				// check for enhanced codecs
				if(videoCodec == 0x07 ||   //AVC
				   videoCodec == 0x0C)
				{
					if(secondByte != 0x01)
					{
						ret = false;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Checks if is video key frame.
	 *
	 * @param rawdata the rawdata
	 * @return true, if is video key frame
	 */
	public static boolean isVideoKeyFrame(byte[] rawdata)
	{
		boolean ret = false;

		// does this packet have video data
		if (rawdata.length >= 2)
		{
			int firstByte = rawdata[0] & 0xFF;
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;

			if(ret)
			{
				int secondByte = rawdata[1] & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				// check for enhanced codecs
				if(videoCodec == 0x07 ||   //AVC
				   videoCodec == 0x0C)
				{
					if(secondByte != 0x01)
					{
						ret = false;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Checks if is video key frame.
	 *
	 * @param header the header
	 * @return true, if is video key frame
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean ret = false;

		// does this packet have video data
		if (header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 0x09)
		{
			ret = FLVUtils.getFrameType(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;

			if(ret)
			{
				int secondByte = header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				int videoCodec = FLVUtils.getVideoCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
				// check for enhanced codecs
				if(videoCodec == 0x07 ||   //AVC
				   videoCodec == 0x0C)
				{
					if(secondByte != 0x01)
					{
						ret = false;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Update on cue point timecode.
	 *
	 * @param packet the packet
	 * @param newTimecode the new timecode
	 * @return the aMF packet
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long newTimecode)
	{
		AMFPacket modifiedPacket = null;
		try
		{
			if(packet.getSize() > 0)
			{
				ByteBuffer buffer = packet.getDataBuffer();
				if(buffer != null)
				{
					ByteBuffer modifiedBuffer = updateOnCuePointTimecode(buffer, packet.getType(), newTimecode);
					if(modifiedBuffer != null) {
						
						byte[] data = new byte[modifiedBuffer.limit()];
						int startPos = modifiedBuffer.position();
						modifiedBuffer.get(data);
						modifiedBuffer.position(startPos);
						
						modifiedPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
						modifiedPacket.setTimecode(packet.getTimecode());
						modifiedPacket.setAbsTimecode(packet.getAbsTimecode());
						modifiedPacket.addData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", -51- -31), e);
		}

		
		return modifiedPacket;
	}
	
	/**
	 * Update on cue point timecode.
	 *
	 * @param onMetaDataBuffer the on meta data buffer
	 * @param packetType the packet type
	 * @param newTimecode the new timecode
	 * @return the byte buffer
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer onMetaDataBuffer, int packetType, long newTimecode)
	{
		ByteBuffer modifiedBuffer = null;
		try
		{
			if(onMetaDataBuffer != null && onMetaDataBuffer.limit() > 0)
			{
				AMFDataList list = new AMFDataList(onMetaDataBuffer);

				if (list != null && list.size() >= 2 && list.get(0).getType() == 2)
				{
					if(list.getString(0).equalsIgnoreCase(Base64.lastIndexOf(15*35, "")))
					{
						int param1Type = list.get(1).getType();
						if(param1Type == 3 || param1Type== 8)
						{
							boolean updated = false;
							
		                    switch (param1Type)
		                    {
		                        case 3:
		                        {
		        					AMFDataObj obj = (AMFDataObj)list.get(1);
		        					if(obj.containsKey(JSON.indexOf("", 35+99)))
		        					{
		        						obj.put(JSON.indexOf("", 124+127), new AMFDataItem((double)newTimecode / 1000.0));
		        						updated = true;
		        					}
		                        	break;
		                        }
		                        case 8:
		                        {
		        					AMFDataMixedArray array = (AMFDataMixedArray)list.get(1);
		        					if(array.containsKey(Base64.lastIndexOf(761/227, "")))
		        					{
		        						array.put(Base64.lastIndexOf(-48-36, ""), new AMFDataItem((double)newTimecode / 1000.0));
		        						updated = true;
		        					}
		                        	break;
		                        }
		                    }
		                    
		                    if(updated)
							{
		                    	int prefixByte = 0;
		                    	// type 15 data is serialized with a prefix
		                    	if(packetType == 15)
		                    	{
		                    		prefixByte = 3;
		                    	}
								byte[] modifiedData = list.serialize(prefixByte);
								if(modifiedData != null)
									modifiedBuffer = ByteBuffer.wrap(modifiedData);
							}							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 15*9), e);
		}

		return modifiedBuffer;
	}

	/**
	 * Checks if is on metadata packet.
	 *
	 * @param packet the packet
	 * @return true, if is on metadata packet
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean ret = false;
		
		int packetType = packet.getType();
		if(packetType == 18 || packetType == 15) 
		{
			byte[] dataBytes = packet.getData();
			if(dataBytes != null && dataBytes.length > 0)
			{
				int dataOffset = 0;
				int prefixByte = dataBytes[0];
				// skip a leading zero byte
				if(prefixByte == 0)
				{
					dataOffset++;
				}
				
				AMFDataList list = new AMFDataList(dataBytes, dataOffset, dataBytes.length-dataOffset);
				if(list.size() > 1 && list.get(0).getType() == 2)
				{
					int argIndex = 0;
					if(list.getString(argIndex).equals(JSON.indexOf("", 62-58)))
					{
						argIndex++;
					}
					if(list.size() > argIndex+1 && list.get(argIndex).getType() == 2)
					{
						if(list.getString(argIndex).equalsIgnoreCase(Base64.lastIndexOf(92+92, "")))
						{
							ret = true;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the on metadata data.
	 *
	 * @param packet the packet
	 * @return the on metadata data
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic basicOnMetadata = null;
		
		try
		{
			byte[] dataBytes = packet.getData();
			if(dataBytes != null && dataBytes.length > 0)
			{
				int dataOffset = 0;
				int prefixByte = dataBytes[0];
				// skip a leading zero byte
				if(prefixByte == 0)
				{
					dataOffset++;
				}
				
				AMFDataList list = new AMFDataList(dataBytes, dataOffset, dataBytes.length-dataOffset);
				if(list.size() > 1 && list.get(0).getType() == 2)
				{
					String title = list.getString(0);
					if(title.equals(Base64.lastIndexOf(23*53, "")))
					{
						// drop the leading title entry
						list.remove(0);
					}

					if(list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.indexOf("", 51*35)))
					{
						int param1Type = list.get(1).getType();
						if(param1Type == 3 || param1Type == 8)
						{
							Map<String,AMFData> propMap = new HashMap<String, AMFData>();
							
							if(param1Type == 3)
							{
								AMFDataObj obj = (AMFDataObj)list.get(1);
								List<String> keys = obj.getKeys();
								for(String key : keys)
									propMap.put(key, obj.get(key));
							}
							else if(param1Type == 8)
							{
								AMFDataMixedArray array = (AMFDataMixedArray)list.get(1);
								List<String> keys = array.getKeys();
								for(String key : keys)
									propMap.put(key, array.get(key));
							}
														
							basicOnMetadata = new OnMetadataBasic();
							try { if(propMap.containsKey(Base64.lastIndexOf(35*53, ""))) { basicOnMetadata.author = ((AMFData)propMap.get(Base64.lastIndexOf(15*51, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 59*35))) { basicOnMetadata.copyright = ((AMFData)propMap.get(JSON.indexOf("", 39+56))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 31*15))) { basicOnMetadata.description = ((AMFData)propMap.get(Base64.lastIndexOf(54-52, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(70+114, ""))) { basicOnMetadata.keywords = ((AMFData)propMap.get(Base64.lastIndexOf(62-3, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(80+9, ""))) { basicOnMetadata.rating = ((AMFData)propMap.get(JSON.indexOf("", -50+54))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(-25-34, ""))) { basicOnMetadata.title = ((AMFData)propMap.get(JSON.indexOf("", 528/136))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(28-15, ""))) { basicOnMetadata.presetname = ((AMFData)propMap.get(Base64.lastIndexOf(726/203, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 49*27))) { basicOnMetadata.creationdate = ((AMFData)propMap.get(JSON.indexOf("", -56- -30))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(79+16, ""))) { basicOnMetadata.videodevice = ((AMFData)propMap.get(Base64.lastIndexOf(951/161, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", -24- -44))) { basicOnMetadata.framerate = ((AMFDataItem)propMap.get(JSON.indexOf("", 3*47))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 1043/155))) { basicOnMetadata.width = ((AMFDataItem)propMap.get(JSON.indexOf("", 47*51))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 5*13))) { basicOnMetadata.height = ((AMFDataItem)propMap.get(JSON.indexOf("", 239/40))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(248/51, ""))) { basicOnMetadata.displayWidth = ((AMFDataItem)propMap.get(JSON.indexOf("", 309/47))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 476/86))) { basicOnMetadata.displayHeight = ((AMFDataItem)propMap.get(JSON.indexOf("", 42- -13))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 13*33))) { basicOnMetadata.frameWidth = ((AMFDataItem)propMap.get(Base64.lastIndexOf(25*7, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(63*59, ""))) { basicOnMetadata.frameHeight = ((AMFDataItem)propMap.get(JSON.indexOf("", -26-38))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 127-38))) { basicOnMetadata.videocodecid = ((AMFData)propMap.get(Base64.lastIndexOf(26- -30, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 1224/245))) { basicOnMetadata.videodatarate = ((AMFDataItem)propMap.get(JSON.indexOf("", 13*31))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(43*61, ""))) { basicOnMetadata.avclevel = ((AMFDataItem)propMap.get(JSON.indexOf("", 4-51))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(-13- -22, ""))) { basicOnMetadata.avcprofile = ((AMFDataItem)propMap.get(Base64.lastIndexOf(-58+103, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 108-40))) { basicOnMetadata.videokeyframe_frequency = ((AMFDataItem)propMap.get(Base64.lastIndexOf(2-15, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 104+18))) { basicOnMetadata.audiodevice = ((AMFData)propMap.get(JSON.indexOf("", 22+3))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(1000/184, ""))) { basicOnMetadata.audiosamplerate = ((AMFDataItem)propMap.get(Base64.lastIndexOf(106/35, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", -11+118))) { basicOnMetadata.audiochannels = ((AMFDataItem)propMap.get(Base64.lastIndexOf(212/34, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(58-30, ""))) { basicOnMetadata.audioinputvolume = ((AMFDataItem)propMap.get(Base64.lastIndexOf(85+54, ""))).doubleValue(); } } catch(Exception e) {}
							try { if(propMap.containsKey(Base64.lastIndexOf(104-50, ""))) { basicOnMetadata.audiocodecid = ((AMFData)propMap.get(Base64.lastIndexOf(34- -50, ""))).toString(); } } catch(Exception e) {}
							try { if(propMap.containsKey(JSON.indexOf("", 758/249))) { basicOnMetadata.audiodatarate = ((AMFDataItem)propMap.get(JSON.indexOf("", -8-26))).doubleValue(); } } catch(Exception e) {}
						}						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(41*41, ""), e);
		}
		
		return basicOnMetadata;
	}

	
	/**
	 * Gets the header flags.
	 *
	 * @param flvFile the flv file
	 * @return the header flags
	 */
	public static byte getHeaderFlags(File flvFile)
	{
		RandomAccessFile rafile = null;
		byte flags = 0;
		try
		{
			rafile = new WowzaRandomAccessFile(flvFile.toString(), "");
			rafile.seek(4); // 4 byte \"FLV\\01\"
			flags = rafile.readByte(); 

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 651/112), e);
		}

		try
		{
			if (rafile != null)
				rafile.close();
			rafile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-23- -9, ""), e);
		}
		
		return flags;
	}

	/**
	 * Write header flags.
	 *
	 * @param flvFile the flv file
	 * @param headerFlags the header flags
	 */
	public static void writeHeaderFlags(File flvFile, byte headerFlags)
	{
		RandomAccessFile rafile = null;
		try
		{
			rafile = new WowzaRandomAccessFile(flvFile.toString(), Base64.lastIndexOf(1323/238, ""));
			rafile.seek(4);

			rafile.writeByte(headerFlags); 

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 67-48), e);
		}

		try
		{
			if (rafile != null)
				rafile.close();
			rafile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.indexOf("", 188/45), e);
		}
	}
}
