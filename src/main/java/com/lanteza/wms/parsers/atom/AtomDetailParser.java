/*
 * Decodes the body bytes of single boxes into small field holders, each static method reading from
 * IAtom.getData at fixed or flag-driven offsets. In the standard boxes, byte 0 is the version and
 * bytes 1 to 3 the flags. In the uuid boxes a 16-byte guid comes first, so the version sits at 16,
 * the flags at 17 to 19, and the fields start at 20.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// Reads the fields of fragment boxes and of the uuid boxes that fragment and DVR chunk writers add (data: 16 byte guid, version and flags, fields)
public class AtomDetailParser
{
	public static class MfhdData
	{
		public int sequenceNumber = 0;

		@Override
		public String toString()
		{
			return "[mfhd sequenceNumber:" + sequenceNumber + "]";
		}
	}

	public static class TfhdData
	{
		public int flags = 0;
		public int trackId = 0;
		/**
		 * Fields left at -1 were not present, because their flag bit was clear.
		 */
		public long baseDataOffset = -1;
		public int sampleDescriptionIndex = -1;
		public int defaultSampleDuration = -1;
		public int defaultSampleSize = -1;
		public int defaultSampleFlags = -1;

		@Override
		public String toString()
		{
			return "[tfhd flags:" + Integer.toHexString(flags) + " trackId:" + trackId + " baseDataOffset:" + baseDataOffset + " defaultSampleDuration:" + defaultSampleDuration
					+ " defaultSampleSize:" + defaultSampleSize + " defaultSampleFlags:" + Integer.toHexString(defaultSampleFlags) + "]";
		}
	}

	public static class TrunData
	{
		public int flags = 0;
		public int dataOffset = 0;
		public int firstSampleFlags = 0;
		public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

		@Override
		public String toString()
		{
			return "[trun flags:" + Integer.toHexString(flags) + " dataOffset:" + dataOffset + " records:" + records + "]";
		}
	}

	public static class SdtpData
	{
		public byte[] data = null;

		@Override
		public String toString()
		{
			return "[sdtp samples:" + (data == null ? 0 : data.length) + "]";
		}
	}

	private static int readInt(byte[] data, int pos, int len)
	{
		return BufferUtils.byteArrayToInt(data, pos, len);
	}

	private static long readLong(byte[] data, int pos)
	{
		return BufferUtils.byteArrayToLong(data, pos, 8);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		MfhdData ret = new MfhdData();
		// Version and flags fill bytes 0 to 3, so the sequence number is at 4.
		ret.sequenceNumber = readInt(atom.getData(), 4, 4);
		return ret;
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TfhdData ret = new TfhdData();
		ret.flags = readInt(data, 1, 3);
		ret.trackId = readInt(data, 4, 4);
		// Optional fields follow the track id in flag-bit order, each taking space only when its
		// bit is set. With flags 0x28, the default duration is at 8 and the default flags at 12.
		int pos = 8;
		if ((ret.flags & 0x01) != 0)
		{
			ret.baseDataOffset = readLong(data, pos);
			pos += 8;
		}
		if ((ret.flags & 0x02) != 0)
		{
			ret.sampleDescriptionIndex = readInt(data, pos, 4);
			pos += 4;
		}
		if ((ret.flags & 0x08) != 0)
		{
			ret.defaultSampleDuration = readInt(data, pos, 4);
			pos += 4;
		}
		if ((ret.flags & 0x10) != 0)
		{
			ret.defaultSampleSize = readInt(data, pos, 4);
			pos += 4;
		}
		if ((ret.flags & 0x20) != 0)
			ret.defaultSampleFlags = readInt(data, pos, 4);
		return ret;
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TrunData ret = new TrunData();
		ret.flags = readInt(data, 1, 3);
		// The sample count sits at byte 4.
		int count = readInt(data, 4, 4);
		int pos = 8;
		if ((ret.flags & 0x001) != 0)
		{
			ret.dataOffset = readInt(data, pos, 4);
			pos += 4;
		}
		if ((ret.flags & 0x004) != 0)
		{
			ret.firstSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		// Each record takes only the fields its flags select. With flags 0x301, the data offset is
		// at 8 and 8-byte records (duration, then size) start at 12, so record 1 begins at 20.
		for (int i = 0; i < count; i++)
		{
			TrunDataRecord record = new TrunDataRecord();
			if ((ret.flags & 0x100) != 0)
			{
				// Masked to an unsigned 32-bit value, so durations above 0x7fffffff stay positive.
				record.duration = readInt(data, pos, 4) & 0xffffffffL;
				pos += 4;
			}
			if ((ret.flags & 0x200) != 0)
			{
				record.size = readInt(data, pos, 4);
				pos += 4;
			}
			if ((ret.flags & 0x400) != 0)
			{
				record.flags = readInt(data, pos, 4);
				pos += 4;
			}
			if ((ret.flags & 0x800) != 0)
			{
				record.ctts = readInt(data, pos, 4);
				pos += 4;
			}
			ret.records.add(record);
		}
		return ret;
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		SdtpData ret = new SdtpData();
		// Skips the 4 bytes of version and flags and keeps the rest as one byte per sample.
		ret.data = new byte[data.length - 4];
		System.arraycopy(data, 4, ret.data, 0, ret.data.length);
		return ret;
	}

	// guid, version and flags, start time (8), duration (8)
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// 20 is past the 16-byte guid and 4 bytes of version and flags.
		return new UUIDDurationData(readLong(data, 20), readLong(data, 28));
	}

	// guid, version and flags, count (1), then start time (8) and duration (8) of each
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// A one-byte count allows at most 255 entries of 16 bytes starting at 21; entry 1 has its
		// start time at 37 and its duration at 45.
		int count = data[20] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = readLong(data, 21 + i * 16);
			durations[i] = readLong(data, 29 + i * 16);
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// guid, version and flags, track id (2), media type (4), codec info length (2), the serialized codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int trackId = readInt(data, 20, 2);
		int type = readInt(data, 22, 4);
		int len = readInt(data, 26, 2);
		IMediaCodecInfo codecInfo = null;
		// Only types 9 and 8 carry codec info, deserialized into a video or an audio holder; any
		// other type, or a length of 0, leaves it null.
		if (len > 0 && (type == 9 || type == 8))
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, 28, len);
		}
		return new UUIDCodecInfoData(trackId, type, codecInfo);
	}

	// guid, version and flags, four 8 byte and two 4 byte fields, encryption info length (4) and bytes
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[16] & 0xff;
		DvrEncryptionInfoHolder encrypts = null;
		// The 8-byte fields sit at 20, 28, 36 and 44, the 4-byte fields at 52 and 56, the length
		// at 60 and the encryption bytes from 64. A length of 0 or less leaves encrypts null.
		int encLen = readInt(data, 60, 4);
		if (encLen > 0)
		{
			byte[] encBytes = new byte[encLen];
			System.arraycopy(data, 64, encBytes, 0, encLen);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encBytes);
		}
		return new UUIDDvrHeaderData(version, readLong(data, 20), readLong(data, 28), readLong(data, 36), readLong(data, 44), readInt(data, 52, 4), readInt(data, 56, 4), encrypts);
	}

	// guid, version and flags, the metadata
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Everything after the 20-byte guid, version and flags is metadata.
		byte[] metadata = new byte[data.length - 20];
		System.arraycopy(data, 20, metadata, 0, metadata.length);
		return new UUIDMetadataData(metadata);
	}

	// guid, version and flags, [algorithm id (3), iv size (1), key id (16) with flag 1], sample count (4), the sample data
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[16] & 0xff;
		int flags = readInt(data, 17, 3);
		// With flag bit 0x01 set, 20 bytes of algorithm id, iv size and key id come before the
		// count, moving it from 20 to 40.
		int pos = 20 + ((flags & 0x01) != 0 ? 20 : 0);
		int count = readInt(data, pos, 4);
		pos += 4;
		// All bytes after the count are copied as the sample data.
		byte[] samples = new byte[data.length - pos];
		System.arraycopy(data, pos, samples, 0, samples.length);
		return new UUIDPlayReadyData(version, count, flags, samples.length, count, samples);
	}
}
