/*
 * Reads a QuickTime-style atom tree from a random-access reader and turns it into a
 * QTMediaContainer holding per-track sample tables, fragment run data and protection info.
 * parseQTMediaContainer walks the top-level atoms and hands children to a chain of parseAtom*
 * methods, each of which reads child headers with readAtomHeader, parses the types it knows and
 * skips the rest by data size. Each parser is expected to leave the reader at the end of the atom
 * it was given, mostly by seeking back to the payload start and skipping the whole payload, so the
 * caller's size bookkeeping stays aligned. A shared QTParseContext supplies scratch buffers, the
 * optional index file and the track filters, and counts index references; fragment parsing uses
 * the moov atom already stored in the container when one came earlier in the file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{
	public final static boolean debug = false;
	/**
	 * Length in bytes of the key ID read from protection boxes in parseAtomtraf and parseAtomsinf;
	 * both allocate exactly this many bytes.
	 */
	public final static int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16-byte identifier read from a box in parseAtomsinf;
	 * only on a match are algorithm ID, IV size and key ID taken from that box.
	 */
	public final static byte UUID_TRACKBOX[] = {};
	/**
	 * Compared with Arrays.equals against the 16-byte identifier read from a fragment child in
	 * parseAtomtraf; only on a match is a PlayReadySampleIndex built.
	 */
	public final static byte UUID_FRAGBOX[] = {};
	/**
	 * Compared with Arrays.equals against the 16-byte identifier read from a moov child in
	 * parseAtommoov; only on a match is PlayReadyMediaInfo read.
	 */
	public final static byte UUID_PROTECTIONBOX[] = {};
	
	/**
	 * Moves the reader n bytes from its current pointer by seeking relative to it, backward if n
	 * is negative. Any exception is printed to standard output and swallowed, so the caller
	 * carries on from wherever the reader was left; the parsers use this to skip atoms they don't
	 * handle.
	 */
	public static void skipBytesLong(IRandomAccessReader ch, long n)
	{
		try
		{
			long fp = ch.getFilePointer();
			fp += n;
			ch.seek(fp);
		}
		catch (Exception e)
		{
			System.out.println(JSON.indexOf("", -20 - 49) + e.toString());
		}
	}

	/**
	 * Same relative seek for a plain RandomAccessFile. RandomAccessFile allows seeking past the
	 * end without changing the file length, so a large n does not fail here; only an I/O error
	 * reaches the catch.
	 */
	public static void skipBytesLong(RandomAccessFile ch, long n)
	{
		try
		{
			long fp = ch.getFilePointer();
			fp += n;
			ch.seek(fp);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(32 + 14, "") + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current pointer and returns a QTAtom with its type, start
	 * position, total size and header length. A 32-bit size of 1 means the real size follows the
	 * type as a 64-bit value, so the header is 16 bytes instead of 8: bytes 00 00 00 01, a
	 * four-byte type, then 00 00 00 00 00 01 00 00 give size 65536 and header size 16. The reader
	 * is left at the first payload byte. It throws instead of returning null.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ch) throws Exception
	{
		Object atom = null;
		try
		{
			// The start position is taken before any read so the atom records where its header
			// begins, which parseQTMediaContainer and the other walkers rely on.
			long sp = ch.getFilePointer();
			int atomHeaderSize = 0;
			byte atomHeader[] = new byte[4];
			ch.read(atomHeader, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomHeader, 0, 4);
			atomHeaderSize += 4;
			ch.read(atomHeader, 0, 4);
			atomHeaderSize += 4;
			String atomType = new String(atomHeader, Base64.lastIndexOf(993 / 225, ""));
			if (atomSize == 1L)
			{
				byte atomHeader2[] = new byte[8];
				ch.read(atomHeader2, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomHeader2, 0, 8);
				atomHeaderSize += 8;
			}
			atom = new QTAtom(atomType, sp, atomSize, atomHeaderSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtom) atom;
	}

	/**
	 * Same header layout as the reader version, but readFully throws EOFException when fewer bytes
	 * remain, so a truncated header fails here instead of yielding a partial size.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ch) throws Exception
	{
		Object atom = null;
		try
		{
			long sp = ch.getFilePointer();
			int atomHeaderSize = 0;
			byte atomHeader[] = new byte[4];
			ch.readFully(atomHeader, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomHeader, 0, 4);
			atomHeaderSize += 4;
			ch.readFully(atomHeader, 0, 4);
			atomHeaderSize += 4;
			String atomType = new String(atomHeader, Base64.lastIndexOf(57 * 23, ""));
			if (atomSize == 1L)
			{
				byte atomHeader2[] = new byte[8];
				ch.readFully(atomHeader2, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomHeader2, 0, 8);
				atomHeaderSize += 8;
			}
			atom = new QTAtom(atomType, sp, atomSize, atomHeaderSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtom) atom;
	}

	/**
	 * Walks the top-level atoms from the current pointer until fsize bytes are accounted for,
	 * passing one type to parseAtommoov, parsing each fragment atom with parseAtommoof, recording
	 * the payload position of the atom that sets mdatFileOffset, and skipping everything else. If
	 * no atom reached parseAtommoov an exception is thrown; on success the container's flush is
	 * called once, after the loop.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ch, long fsize, QTParseContext context) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		try
		{
			// The container spans from the current pointer for fsize bytes.
			mediaContainer = new QTMediaContainer(Base64.lastIndexOf(396 / 94, ""), ch.getFilePointer(), fsize, 0L);
			boolean foundMoov = false;
			boolean foundFragment = false;
			// needMdatOffset is fixed when the first fragment is met: it is true if a data atom
			// already appeared before any fragment. In that case the earlier offset is given to
			// every fragment as it is parsed; otherwise each data atom found later is given to the
			// most recent fragment. So a data atom ahead of all fragments makes every fragment
			// share its offset, while the order fragment, data, fragment, data pairs each fragment
			// with the data atom after it.
			boolean needMdatOffset = false;
			QTAtommoof moof = null;
			long mdatFileOffset = -1L;
			long sizeProcessed = 0L;
			// The walk stops when fewer than 8 bytes remain, the smallest possible header, so
			// trailing bytes are not read as an atom.
			while ((sizeProcessed < fsize) && ((fsize - sizeProcessed) >= 8))
			{
				QTAtom atom = QTUtils.readAtomHeader(ch);
				if (atom == null)
				{
					break;
				}
				if (atom.isType(JSON.indexOf("", -4 - 47)))
				{
					QTAtommoov moovAtom = QTUtils.parseAtommoov(ch, atom, context);
					mediaContainer.setMoovAtom(moovAtom);
					foundMoov = true;
				}
				else if (atom.isType(JSON.indexOf("", 15 * 47)))
				{
					moof = QTUtils.parseAtommoof(ch, atom, context, mediaContainer);
					if (!foundFragment)
					{
						needMdatOffset = mdatFileOffset >= 0;
					}
					foundFragment = true;
					if (needMdatOffset && moof != null)
					{
						moof.setMdatFileOffset(mdatFileOffset, mediaContainer);
					}
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.lastIndexOf(13 - -8, "")))
				{
					// The pointer is just past the header here, so the recorded offset is the
					// first byte of that atom's payload.
					mdatFileOffset = ch.getFilePointer();
					if (!needMdatOffset && moof != null)
					{
						moof.setMdatFileOffset(mdatFileOffset, mediaContainer);
					}
					QTUtils.skipBytesLong(ch, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(ch, atom.getDataSize());
				}
				long dataSize = atom.getSize();
				// A size of zero or less would keep sizeProcessed from advancing and loop forever,
				// so it is rejected; this also rejects a zero size meant to run to the end of the
				// file.
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(-36 - 51, "") + dataSize);
				}
				sizeProcessed += dataSize;
			}
			if (!foundMoov)
			{
				throw new Exception(JSON.indexOf("", 31 * 41));
			}
			// flush runs only after every top-level atom has been seen and at least one reached
			// parseAtommoov.
			mediaContainer.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		return mediaContainer;
	}

	/**
	 * Walks the children of a user-data atom by raw size and type, filling the QTAtomudta: one
	 * child type has its own entries counted and skipped, another yields entries stored through
	 * addHinfData or setPaytType and setPaytStr, and a third is read whole as a name; any other
	 * child is skipped. It reads child headers itself, so 64-bit sizes are not recognised here.
	 * Whatever the inner reads did, it ends by seeking back to the payload start and skipping the
	 * full data size.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomudta udtaAtom = null;
		try
		{
			udtaAtom = new QTAtomudta(atom);
			byte buffer[] = new byte[4];
			long startFp = ch.getFilePointer();
			long parseSize = atom.getDataSize();
			long dataRead = 0L;
			while (dataRead < parseSize)
			{
				ch.read(buffer, 0, 4);
				dataRead += 4;
				// A size of 4 or less can't hold a header, so the walk ends early; the final seek
				// still puts the reader at the atom's end.
				int size = BufferUtils.byteArrayToInt(buffer);
				if (size <= 4)
				{
					break;
				}
				ch.read(buffer, 0, 4);
				dataRead += 4;
				String type = new String(buffer, JSON.indexOf("", 49 * 61));
				if (type.equals(JSON.indexOf("", 538 / 137)))
				{
					int metaDataRead = 0;
					// Each inner entry is checked against the whole user-data payload size, not
					// its parent's, and then skipped past its 8-byte header.
					while (metaDataRead < (size - 8))
					{
						ch.read(buffer, 0, 4);
						metaDataRead += 4;
						int ilstSize = BufferUtils.byteArrayToInt(buffer);
						ch.read(buffer, 0, 4);
						metaDataRead += 4;
						String ilstType = new String(buffer, JSON.indexOf("", -23 - 43));
						if ((ilstSize < 0) || (ilstSize > atom.getDataSize()))
						{
							throw new Exception(JSON.indexOf("", 5 + 81) + ilstSize + "" + atom.getDataSize());
						}
						QTUtils.skipBytesLong(ch, ilstSize - 8);
						metaDataRead += ilstSize - 8;
					}
					// dataRead advances by the child's payload length in one step, independent of
					// what the inner loop counted.
					dataRead += size - 8;
					continue;
				}
				else if (type.equals(Base64.lastIndexOf(3 * 59, "")))
				{
					int hdlrRead = 0;
					while (hdlrRead < (size - 8))
					{
						ch.read(buffer, 0, 4);
						hdlrRead += 4;
						int hinfSize = BufferUtils.byteArrayToInt(buffer);
						ch.read(buffer, 0, 4);
						hdlrRead += 4;
						String hinfType = new String(buffer, Base64.lastIndexOf(951 / 250, ""));
						if ((hinfSize < 0) || (hinfSize > atom.getDataSize()))
						{
							throw new Exception(Base64.lastIndexOf(-16 - 59, "") + hinfType + Base64.lastIndexOf(17 * 9, "") + hinfSize + "" + atom.getDataSize());
						}
						// For this entry type the payload is a 4-byte type, one skipped byte, then
						// a string filling the rest: a 20-byte entry leaves 20 - 8 - 4 - 1 = 7
						// bytes of text.
						if (hinfType.equals(Base64.lastIndexOf(29 - 7, "")))
						{
							ch.read(buffer, 0, 4);
							hdlrRead += 4;
							int paytType = BufferUtils.byteArrayToInt(buffer);
							ch.read(buffer, 0, 1);
							hdlrRead++;
							byte paytBuffer[] = new byte[hinfSize - 8 - 4 - 1];
							ch.read(paytBuffer, 0, hinfSize - 8 - 4 - 1);
							hdlrRead += hinfSize - 8 - 4 - 1;
							String paytStr = new String(paytBuffer, JSON.indexOf("", 31 * 51));
							udtaAtom.setPaytType(paytType);
							udtaAtom.setPaytStr(paytStr);
						}
						else
						{
							if ((hinfSize < 0) || (hinfSize > atom.getDataSize()))
							{
								throw new Exception(Base64.lastIndexOf(63 * 53, "") + hinfType + Base64.lastIndexOf(43 * 5, "") + hinfSize + "" + atom.getDataSize());
							}
							// Any other entry's payload is kept raw under its type through
							// addHinfData.
							byte hinfBuffer[] = new byte[hinfSize - 8];
							ch.read(hinfBuffer, 0, hinfSize - 8);
							hdlrRead += hinfSize - 8;
							udtaAtom.addHinfData(hinfType, hinfBuffer);
							if (hinfType.equals(JSON.indexOf("", 5 * 61)))
							{
								BufferUtils.byteArrayToInt(hinfBuffer);
								BufferUtils.byteArrayToInt(hinfBuffer, 4);
							}
							else if ((hinfSize - 8) == 4)
							{
								BufferUtils.byteArrayToInt(hinfBuffer);
							}
							else if ((hinfSize - 8) == 8)
							{
								BufferUtils.byteArrayToLong(hinfBuffer, 0, 8);
							}
						}
					}
					dataRead += size - 8;
					continue;
				}
				else if (type.equals(Base64.lastIndexOf(57 - 26, "")))
				{
					// This child's whole payload becomes the name string.
					byte hinfBuffer[] = new byte[size - 8];
					ch.read(hinfBuffer, 0, size - 8);
					dataRead += size - 8;
					String name = new String(hinfBuffer, JSON.indexOf("", 31 * 47));
					udtaAtom.setName(name);
					continue;
				}
				QTUtils.skipBytesLong(ch, size - 8);
				dataRead += size - 8;
			}
			// Rewinding to the payload start and skipping the whole data size places the reader at
			// the atom's end even after an early break or a miscounted entry.
			ch.seek(startFp);
			QTUtils.skipBytesLong(ch, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return udtaAtom;
	}

	/**
	 * Records the moof payload start as the fragment's file offset, then walks its children: each
	 * child of the type handled by parseAtomtraf is parsed against this moof and the container,
	 * and every other child, including the second type tested, is skipped by data size. A child
	 * size of zero or less throws so the loop cannot stall.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ch, QTAtom atom, QTParseContext context, QTMediaContainer mediaContainer) throws Exception
	{
		Object moofAtom = null;
		try
		{
			moofAtom = new QTAtommoof(atom);
			((QTAtommoof) moofAtom).setMoofFileOffset(ch.getFilePointer());
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom fragAtom = QTUtils.readAtomHeader(ch);
				if (fragAtom == null)
				{
					break;
				}
				if (fragAtom.isType(JSON.indexOf("", -11 - 56)))
				{
					QTUtils.parseAtomtraf(ch, fragAtom, context, (QTAtommoof) moofAtom, mediaContainer);
				}
				else if (fragAtom.isType(JSON.indexOf("", 59 - 29)))
				{
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				long dataSize = fragAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(JSON.indexOf("", 29 * 39) + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtommoof) moofAtom;
	}

	/**
	 * Returns a QTAtommfhd wrapping the header and moves the reader past the payload without
	 * reading any field from it.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		Object mfhdAtom = null;
		try
		{
			mfhdAtom = new QTAtommfhd(atom);
			byte buffer[] = new byte[4];
			long sp = ch.getFilePointer();
			ch.seek(sp);
			QTUtils.skipBytesLong(ch, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtommfhd) mfhdAtom;
	}

	/**
	 * Parses one track fragment. The header child selects the track and its default sample values;
	 * each run child appends its samples' durations, sizes, composition offsets and sync flags
	 * plus one chunk to the container-wide QTFragmentTrakData; a per-sample dependency child adds
	 * sync samples; and a 16-byte-identified child registers a protection sample index on the
	 * track. The header child has to come first, because the run and dependency children
	 * dereference fragmentData and trakData, which only it sets, and can throw
	 * NullPointerException without it.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ch, QTAtom atom, QTParseContext context, QTAtommoof moofAtom, QTMediaContainer mediaContainer) throws Exception
	{
		Object trafAtom = null;
		try
		{
			trafAtom = new QTAtomtraf(atom);
			byte buffer[] = new byte[4];
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			QTFragmentMfhdData fragmentData = null;
			QTFragmentTrakData trakData = null;
			QTAtommoov moovAtom = null;
			QTAtomtrak trakAtom = null;
			QTAtommdia mdiaAtom = null;
			QTAtomstbl stblAtom = null;
			while (dataProcessed < dataToRead)
			{
				QTAtom fragAtom = QTUtils.readAtomHeader(ch);
				if (fragAtom == null)
				{
					break;
				}
				// fp is the child's payload start; every handled branch seeks back here before
				// skipping the data size, so partial reads of the payload never misalign the walk.
				long fp = ch.getFilePointer();
				if (fragAtom.isType(Base64.lastIndexOf(33 * 53, "")))
				{
					long dataSize = fragAtom.getDataSize();
					// The whole payload is read into a scratch buffer from the context, and every
					// field below is decoded from that buffer by offset.
					byte atomBuffer[] = context.getAtomBuffer((int) dataSize);
					ch.read(atomBuffer, 0, (int) dataSize);
					int offset = 0;
					// Byte 0 is the version; the 24-bit flags in bytes 1 to 3 decide which
					// optional fields follow the track ID.
					int flags = BufferUtils.byteArrayToInt(atomBuffer, offset + 1, 3);
					offset += 4;
					int trackID = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
					offset += 4;
					fragmentData = moofAtom.getFragmentTrakData(trackID);
					trakData = mediaContainer.getFragmentTrakData(trackID);
					// startSampleOffset is the track's container-wide sample count before this
					// fragment, so sample numbers in this fragment are global: a track with 250
					// samples from earlier fragments starts this one at 250.
					fragmentData.startSampleOffset = trakData.getCurrentSample();
					moovAtom = mediaContainer.getMoovAtom();
					// With no moov yet, or no track with this ID, mdiaAtom and stblAtom stay null
					// and the duration update and key fallback below are skipped.
					if (moovAtom != null)
					{
						trakAtom = moovAtom.getTrackById(trackID);
						if (trakAtom != null)
						{
							mdiaAtom = trakAtom.getMdiaAtom();
							stblAtom = mdiaAtom.getMinfAtom().getStblAtom();
						}
					}
					// Optional fields appear in flag-bit order and each advances offset only when
					// present: flags 0x18 put the default duration at offset 8 and the default
					// size at offset 12, while bit 0x01 adds an 8-byte base offset ahead of them.
					if ((flags & 0x01) == 1)
					{
						fragmentData.base_data_offset = BufferUtils.byteArrayToLong(atomBuffer, offset, 8);
						offset += 8;
					}
					if ((flags & 0x02) == 2)
					{
						fragmentData.sample_description_index = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					if ((flags & 0x08) == 8)
					{
						fragmentData.default_sample_duration = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					if ((flags & 0x10) == 16)
					{
						fragmentData.default_sample_size = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					if ((flags & 0x20) == 32)
					{
						fragmentData.default_sample_flags = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				else if (fragAtom.isType(Base64.lastIndexOf(31 - -45, "")))
				{
					long dataSize = fragAtom.getDataSize();
					byte atomBuffer[] = context.getAtomBuffer((int) dataSize);
					ch.read(atomBuffer, 0, (int) dataSize);
					int offset = 0;
					// Same version and 24-bit flags layout; bits 0x01 and 0x04 gate the run's data
					// offset and first-sample flags, and bits 0x100 to 0x800 gate the four
					// per-sample fields.
					int flags = BufferUtils.byteArrayToInt(atomBuffer, offset + 1, 3);
					offset += 4;
					int sampleCount = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
					offset += 4;
					int nextOffset = 0;
					int firstSampleFlags = 0;
					// The track's running sample count is advanced by the whole run up front; the
					// sync numbers below use startSampleOffset, not this counter.
					trakData.incCurrentSample(sampleCount);
					if ((flags & 0x01) == 1)
					{
						nextOffset = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					if ((flags & 0x04) == 4)
					{
						firstSampleFlags = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
						offset += 4;
					}
					// Per-sample fields are packed in the order duration, size, flags, composition
					// offset, each present only if its flag bit is set; absent durations and sizes
					// fall back to the header child's defaults.
					for (int i = 0; i < sampleCount; i++)
					{
						int dur;
						if ((flags & 0x100) == 256)
						{
							dur = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
							offset += 4;
						}
						else
						{
							dur = fragmentData.default_sample_duration;
						}
						trakData.addTimeToSample(dur);
						if (mdiaAtom != null)
						{
							// Fragment durations also accumulate on the moov track's media atom
							// when one was found.
							mdiaAtom.incFragDuration(dur);
						}
						int sz;
						if ((flags & 0x200) == 512)
						{
							sz = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
							offset += 4;
						}
						else
						{
							sz = fragmentData.default_sample_size;
						}
						trakData.addSampleSize(sz);
						// Flags start from the default, the first sample takes the first-sample
						// flags when bit 0x04 is set, and explicit per-sample flags override both.
						int sampleFlags = fragmentData.default_sample_flags;
						if ((i == 0) && ((flags & 0x04) == 4))
						{
							sampleFlags = firstSampleFlags;
						}
						if ((flags & 0x400) == 1024)
						{
							sampleFlags = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
							offset += 4;
						}
						// Bits 24 and 25 of the sample flags hold the depends-on value; 2 means
						// the sample depends on no other and is recorded as sync. Its number adds
						// the runs already seen in this fragment: start 100, an earlier run of 30
						// samples and i = 5 give sample 135.
						int dependsOn = (sampleFlags >> 24) & 0x03;
						if (dependsOn == 2)
						{
							trakData.addSyncSample(fragmentData.startSampleOffset + fragmentData.trunSampleOffset + i);
						}
						int cttsOffset = 0;
						if ((flags & 0x800) == 2048)
						{
							cttsOffset = BufferUtils.byteArrayToInt(atomBuffer, offset, 4);
							offset += 4;
						}
						// A composition offset is added for every sample, 0 when the run has none,
						// so that list stays aligned with the sizes and durations.
						trakData.addCTTS(cttsOffset);
					}
					fragmentData.trunSampleOffset += sampleCount;
					// Each run becomes one chunk holding its samples, tagged with the header
					// child's sample description index.
					trakData.addChunk(sampleCount, fragmentData.sample_description_index);
					long base_data_offset = fragmentData.base_data_offset;
					// A positive run offset with no explicit base is taken relative to the moof
					// start: getMoofFileOffset is the payload start, so minus 8 reaches the start
					// of an 8-byte header. Example: moof header at 1000, payload at 1008, run
					// offset 1200 gives a chunk at 2200.
					if ((nextOffset > 0) && (base_data_offset <= 0))
					{
						base_data_offset = moofAtom.getMoofFileOffset() - 8L; // the offset was moofOffset + 8 (moof) + 0 (data)

					}
					// When neither gives a positive position no chunk offset is stored, and
					// doFileoffset is set on the fragment data instead.
					if ((base_data_offset + nextOffset) > 0)
					{
						trakData.addChunkFileOffset(base_data_offset + nextOffset);
					}
					else
					{
						fragmentData.doFileoffset = true;
					}
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				else if (fragAtom.isType(Base64.lastIndexOf(1099 / 235, "")))
				{
					// The first 4 bytes are version and flags. Only the track equal to video track
					// 0, or a track not found in the moov, has its per-sample bytes scanned.
					ch.read(buffer, 0, 4);
					boolean parse = true;
					moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trak = moovAtom.getTrackById(fragmentData.trakId);
						if (trak != null)
						{
							parse = trak.equals(moovAtom.getVideoTrack(0));
						}
					}
					if (parse)
					{
						int dataLen = (int) fragAtom.getDataSize() - 4;
						byte tbuffer[] = new byte[dataLen];
						ch.read(tbuffer, 0, dataLen);
						for (int i = 0; i < dataLen; i++)
						{
							// Each payload byte describes one sample; bits 4 and 5 hold its
							// depends-on value, and 2 records the sample, numbered from
							// startSampleOffset, as sync.
							int dependsOn = (tbuffer[i] >> 4) & 0x03;
							if (dependsOn == 2)
							{
								trakData.addSyncSample(fragmentData.startSampleOffset + i);
							}
						}
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				else if (fragAtom.isType(Base64.lastIndexOf(593 / 167, "")))
				{
					// The child starts with a 16-byte identifier followed by version and 24-bit
					// flags; only when the identifier equals UUID_FRAGBOX is a
					// PlayReadySampleIndex built.
					byte uuidBuffer[] = new byte[16];
					ch.read(uuidBuffer, 0, 16);
					ch.read(buffer, 0, 4);
					int flags = BufferUtils.byteArrayToInt(buffer, 1, 3);
					if (Arrays.equals(QTUtils.UUID_FRAGBOX, uuidBuffer))
					{
						PlayReadySampleIndex skd = new PlayReadySampleIndex();
						skd.setFlags(flags);
						// Flag bit 0x01 means the fragment carries its own 3-byte algorithm ID,
						// 1-byte IV size and 16-byte key ID; otherwise they are copied from the
						// track's sample-table PlayReady info when that exists.
						if ((flags & 0x01) == 1)
						{
							ch.read(buffer, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer, 0, 3);
							ch.read(buffer, 0, 1);
							int iv_size = BufferUtils.byteArrayToInt(buffer, 0, 1);
							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							ch.read(keyID, 0, keyID.length);
							skd.setAlgorithmID(algorithmID);
							skd.setIvSize(iv_size);
							skd.setKeyID(keyID);
							skd.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							PlayReadyTrackInfo info = stblAtom.getPlayReadyTrackInfo();
							if (info != null)
							{
								skd.setAlgorithmID(info.getAlgorithmID());
								skd.setIvSize(info.getIvSize());
								skd.setKeyID(info.getKeyID());
							}
						}
						// Four more bytes are passed, and the rest of the payload from here is
						// recorded by position and length for later reading: a 500-byte payload
						// with no local key info has 16 + 4 + 4 = 24 bytes consumed, leaving 476.
						ch.read(buffer, 0, 4);
						long filePos = ch.getFilePointer();
						int size = (int) (fragAtom.getDataSize() - (filePos - fp));
						skd.setFilePos(filePos);
						skd.setSize(size);
						// The index is keyed by the fragment's first global sample number and
						// counted in the context only when a track is known; otherwise it is
						// dropped.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragmentData.startSampleOffset, skd);
							context.incIndexRefCount();
						}
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(ch, fragAtom.getDataSize());
				}
				long dataSize = fragAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(10 - 49, "") + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtomtraf) trafAtom;
	}

	/**
	 * Walks the moov children: track children are parsed and kept according to the context's audio
	 * and video switches, the user-data child goes to parseAtomudta, and a 16-byte-identified
	 * child can yield PlayReadyMediaInfo; others are skipped. Tracks that are neither audio nor
	 * video are always kept.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommoov moovAtom = null;
		try
		{
			moovAtom = new QTAtommoov(atom);
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom moovChildAtom = QTUtils.readAtomHeader(ch);
				if (moovChildAtom == null)
				{
					break;
				}
				long fp = ch.getFilePointer();
				if (moovChildAtom.isType(JSON.indexOf("", 49 - 5)))
				{
					// parseAtomtrak has already called putTrack for any track with a header child,
					// so getTrackById can find a track even when the switches below leave it out
					// of addTrak.
					QTAtomtrak trakAtom = QTUtils.parseAtomtrak(ch, moovAtom, moovChildAtom, context);
					if (trakAtom.isAudio())
					{
						if (context.isParseAudioTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
					}
					else if (trakAtom.isVideo())
					{
						if (context.isParseVideoTrack())
						{
							moovAtom.addTrak(trakAtom);
						}
					}
					else
					{
						moovAtom.addTrak(trakAtom);
					}
				}
				else if (moovChildAtom.isType(Base64.lastIndexOf(37 * 37, "")))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(ch, moovChildAtom, context);
					moovAtom.setUdtaAtom(udtaAtom);
				}
				else if (moovChildAtom.isType(JSON.indexOf("", 7 * 15)))
				{
					// Layout: 16-byte identifier, 4 bytes of version and flags, then, for
					// UUID_PROTECTIONBOX, a 16-byte system ID, a 4-byte length and that many bytes
					// of data.
					byte uuidBuffer[] = new byte[16];
					ch.read(uuidBuffer, 0, uuidBuffer.length);
					byte buffer[] = new byte[4];
					ch.read(buffer, 0, 4);
					if (Arrays.equals(uuidBuffer, QTUtils.UUID_PROTECTIONBOX))
					{
						byte systemID[] = new byte[16];
						ch.read(systemID, 0, systemID.length);
						ch.read(buffer, 0, 4);
						int dataLen = BufferUtils.byteArrayToInt(buffer, 0, 4);
						byte extraData[] = null;
						if (dataLen > 0)
						{
							// The length must fit in what is left of this child's payload: with a
							// 100-byte payload and 40 bytes consumed, remaining is 60 and a length
							// of 70 throws. A length of 0 or less leaves extraData null.
							long remaining = moovChildAtom.getDataSize() - (ch.getFilePointer() - fp);
							if (dataLen > remaining)
							{
								throw new Exception("Invalid protection data length: " + dataLen + " " + remaining);
							}
							extraData = new byte[dataLen];
							ch.read(extraData, 0, dataLen);
						}
						PlayReadyMediaInfo info = new PlayReadyMediaInfo();
						info.setSystemId(systemID);
						info.setExtraData(extraData);
						moovAtom.setPlayReadyInfo(info);
					}
					// Rewinding to the payload start and skipping its size leaves the reader at
					// the child's end whether or not the identifier matched.
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, moovChildAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(ch, moovChildAtom.getDataSize());
				}
				long dataSize = moovChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(JSON.indexOf("", 7 - 57) + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return moovAtom;
	}

	/**
	 * Walks a track's children, attaching the media, user-data, header and edit children to the
	 * QTAtomtrak and skipping the rest. The header child is what registers the track: it sets the
	 * track ID, takes the next index from the context's counter and stores the track in the moov
	 * by ID; a track without that child is never passed to putTrack.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ch, QTAtommoov moovAtom, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtrak trakAtom = null;
		try
		{
			trakAtom = new QTAtomtrak(atom);
			byte buffer[] = new byte[4];
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom trakChildAtom = QTUtils.readAtomHeader(ch);
				if (trakChildAtom == null)
				{
					break;
				}
				if (trakChildAtom.isType(Base64.lastIndexOf(55 - 53, "")))
				{
					QTAtommdia mdiaAtom = QTUtils.parseAtommdia(ch, trakChildAtom, context);
					trakAtom.setMdiaAtom(mdiaAtom);
				}
				else if (trakChildAtom.isType(JSON.indexOf("", -11 - 59)))
				{
					QTAtomudta udtaAtom = QTUtils.parseAtomudta(ch, trakChildAtom, context);
					trakAtom.setUdtaAtom(udtaAtom);
				}
				else if (trakChildAtom.isType(JSON.indexOf("", 1026 / 175)))
				{
					QTAtomtkhd tkhdAtom = QTUtils.parseAtomtkhd(ch, trakChildAtom, context);
					trakAtom.setTkhdAtom(tkhdAtom);
					int trackID = (int) tkhdAtom.getTrackId();
					trakAtom.setTrackId(trackID);
					// The counter lives in the context, so it numbers tracks across the whole
					// parse in header order, including tracks that parseAtommoov later leaves out.
					trakAtom.setTrackIndex(context.getAndIncTrackIndex());
					moovAtom.putTrack(trackID, trakAtom);
				}
				else if (trakChildAtom.isType(JSON.indexOf("", 3 * 7)))
				{
					QTUtils.parseAtomedts(ch, trakChildAtom, trakAtom, context);
				}
				else
				{
					QTUtils.skipBytesLong(ch, trakChildAtom.getDataSize());
				}
				long dataSize = trakChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(JSON.indexOf("", 55 - -54) + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return trakAtom;
	}

	/**
	 * Reads the edit-list child of an edit atom and adds one QTEditListEntry per entry to the
	 * track. fp is taken before the try so the finally block can always seek back and skip the
	 * whole payload; it runs on success and on failure, and an exception still propagates after
	 * it.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader ch, QTAtom atom, QTAtomtrak trakAtom, QTParseContext context) throws Exception
	{
		Object edtsAtom = null;
		long fp = ch.getFilePointer();
		try
		{
			edtsAtom = new QTAtomedts(atom);
			byte buffer[] = new byte[4];
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom edtsChildAtom = QTUtils.readAtomHeader(ch);
				if (edtsChildAtom == null)
				{
					break;
				}
				if (edtsChildAtom.isType(Base64.lastIndexOf(16 + 10, "")))
				{
					QTEditListEntry entry = null;
					ch.read(buffer, 0, 1);
					// Each entry after the version, flags and count is three 4-byte fields: track
					// duration, media time and rate.
					int version = buffer[0] & 0xFF;
					ch.read(buffer, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buffer, 0, 3);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer, 0, 4);
					for (int i = 0; i < entryCount; i++)
					{
						entry = new QTEditListEntry();
						ch.read(buffer, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);
						ch.read(buffer, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(buffer, 0, 4);
						ch.read(buffer, 0, 4);
						// The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						entry.mediaRate = BufferUtils.byteArrayToInt(buffer, 0, 4) / 65536.0;
						trakAtom.addEditListEntry(entry);
					}
				}
				else
				{
					QTUtils.skipBytesLong(ch, edtsChildAtom.getDataSize());
				}
				long dataSize = edtsChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(JSON.indexOf("", 1434 / 207) + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ch.seek(fp);
			QTUtils.skipBytesLong(ch, atom.getDataSize());
		}
		return (QTAtomedts) edtsAtom;
	}

	/**
	 * Reads the track header fields into a QTAtomtkhd by fixed offsets, with 64-bit times and
	 * duration when the version is above 0 and 32-bit ones otherwise. The finally block seeks back
	 * to the payload start and skips the whole payload, so the reader ends at the atom's end even
	 * if a read fails. Nothing is read when the payload is empty.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;
		long fp = ch.getFilePointer();
		try
		{
			tkhdAtom = new QTAtomtkhd(atom);
			byte buffer[] = new byte[4];
			byte buffer8[] = new byte[8];
			long dataProcessed = 0L;
			if (dataProcessed < atom.getDataSize())
			{
				ch.read(buffer, 0, 1);
				int version = buffer[0] & 0xFF;
				ch.read(buffer, 0, 3);
				int flags = BufferUtils.byteArrayToInt(buffer, 0, 3);
				tkhdAtom.setFlags(flags);
				if (version > 0)
				{
					ch.read(buffer8, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(buffer8, 0, 8);
					tkhdAtom.setCreationTime(creationTime);
					ch.read(buffer8, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(buffer8, 0, 8);
					tkhdAtom.setModificationTime(modificationTime);
					ch.read(buffer, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setTrackId(trackId);
					// Four reserved bytes sit between the track ID and the duration.
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer8, 0, 8);
					long duration = BufferUtils.byteArrayToLong(buffer8, 0, 8);
					tkhdAtom.setDuration(duration);
				}
				else
				{
					ch.read(buffer, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setCreationTime(creationTime);
					ch.read(buffer, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setModificationTime(modificationTime);
					ch.read(buffer, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setTrackId(trackId);
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					long duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setDuration(duration);
				}
				// Next come 8 reserved bytes, the three 2-byte fields, 2 reserved bytes and a
				// matrix of nine 4-byte values, all passed to reach width and height.
				ch.seek(ch.getFilePointer() + 8);
				ch.read(buffer, 0, 2);
				int layer = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setLayer(layer);
				ch.read(buffer, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setAlternateGroup(alternateGroup);
				ch.read(buffer, 0, 2);
				int volume = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setVolume(volume);
				ch.seek(ch.getFilePointer() + 2);
				ch.seek(ch.getFilePointer() + 9 * 4);
				ch.read(buffer, 0, 4);
				// Width and height are 16.16 fixed point; the shift keeps the integer part, so
				// 0x01400000 becomes 320.
				long width = BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16;
				tkhdAtom.setTrackWidth(width);
				ch.read(buffer, 0, 4);
				long height = BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16;
				tkhdAtom.setTrackHeight(height);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ch.seek(fp);
			QTUtils.skipBytesLong(ch, atom.getDataSize());
		}
		return tkhdAtom;
	}

	/**
	 * Walks the media atom's children: one gives timescale, duration and language, one gives a
	 * four-character subtype, and one is handed to parseAtomminf; the rest are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommdia mdiaAtom = null;
		try
		{
			mdiaAtom = new QTAtommdia(atom);
			byte buffer[] = new byte[4];
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom mdiaChildAtom = QTUtils.readAtomHeader(ch);
				if (mdiaChildAtom == null)
				{
					break;
				}
				if (mdiaChildAtom.isType(JSON.indexOf("", 79 + 73)))
				{
					long fp = ch.getFilePointer();
					ch.read(buffer, 0, 1);
					int version = buffer[0] & 0xFF;
					// After the version byte the 3 flag bytes are skipped, then the creation and
					// modification times, 8 bytes each in version 1 and 4 bytes each otherwise.
					ch.seek(ch.getFilePointer() + 3);
					if (version == 1)
					{
						ch.seek(ch.getFilePointer() + 2 * 8);
					}
					else
					{
						ch.seek(ch.getFilePointer() + 2 * 4);
					}
					ch.read(buffer, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);
					long duration = 0;
					if (version == 1)
					{
						byte buffer8[] = new byte[8];
						ch.read(buffer8, 0, 8);
						duration = BufferUtils.byteArrayToLong(buffer8, 0, 8);
					}
					else
					{
						ch.read(buffer, 0, 4);
						duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					}
					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);
					ch.read(buffer, 0, 2);
					// The 2-byte language field is stored as read, without unpacking.
					int language = BufferUtils.byteArrayToInt(buffer, 0, 2);
					mdiaAtom.setLanguage(language);
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, mdiaChildAtom.getDataSize());
				}
				else if (mdiaChildAtom.isType(Base64.lastIndexOf(211 / 44, "")))
				{
					long fp = ch.getFilePointer();
					// Skips 4 bytes of version and flags and 4 more bytes, then takes the next 4
					// bytes as the subtype string.
					ch.seek(ch.getFilePointer() + 4 + 4);
					ch.read(buffer, 0, 4);
					mdiaAtom.setSubType(new String(buffer, Base64.lastIndexOf(23 * 5, "")));
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, mdiaChildAtom.getDataSize());
				}
				else if (mdiaChildAtom.isType(Base64.lastIndexOf(672 / 139, "")))
				{
					QTAtomminf minfAtom = QTUtils.parseAtomminf(ch, mdiaChildAtom, context);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					QTUtils.skipBytesLong(ch, mdiaChildAtom.getDataSize());
				}
				long dataSize = mdiaChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(51 * 5, "") + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return mdiaAtom;
	}

	/**
	 * Makes two passes over the media information children. The first pass sets minfType from
	 * whichever known header child it meets, the last one winning, and skips every child; the
	 * second rewinds to the payload start and passes that type to parseAtomstbl, because
	 * sample-table parsing depends on the type and the header child may come after the table in
	 * the file.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader ch, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomminf minfAtom = null;
		try
		{
			minfAtom = new QTAtomminf(atom);
			long fp = ch.getFilePointer();
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom minfChildAtom = QTUtils.readAtomHeader(ch);
				if (minfChildAtom.isType(JSON.indexOf("", 99 - 64)))
				{
					minfAtom.setMinfType(Base64.lastIndexOf(59 * 51, ""));
				}
				else if (minfChildAtom.isType(JSON.indexOf("", 856 / 252)))
				{
					minfAtom.setMinfType(Base64.lastIndexOf(78 + 47, ""));
				}
				else if (minfChildAtom.isType(Base64.lastIndexOf(98 - 6, "")))
				{
					minfAtom.setMinfType(JSON.indexOf("", 55 * 27));
				}
				else if (minfChildAtom.isType(Base64.lastIndexOf(61 - -40, "")))
				{
					minfAtom.setMinfType(Base64.lastIndexOf(70 + 49, ""));
				}
				else if (minfChildAtom.isType(JSON.indexOf("", 37 * 29)))
				{
					minfAtom.setMinfType(Base64.lastIndexOf(-44 - 53, ""));
				}
				QTUtils.skipBytesLong(ch, minfChildAtom.getDataSize());
				long dataSize = minfChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(32 - 38, "") + dataSize);
				}
				dataProcessed += dataSize;
			}
			// Rewinds to the first child header so the second pass sees the same children.
			ch.seek(fp);
			dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom minfChildAtom = QTUtils.readAtomHeader(ch);
				if (minfChildAtom == null)
				{
					break;
				}
				if (minfChildAtom.isType(JSON.indexOf("", -62 - -37)))
				{
					QTAtomstbl stblAtom = QTUtils.parseAtomstbl(ch, minfChildAtom, minfAtom.getMinfType(), context);
					minfAtom.setStblAtom(stblAtom);
				}
				else
				{
					QTUtils.skipBytesLong(ch, minfChildAtom.getDataSize());
				}
				long dataSize = minfChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(51 * 35, "") + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return minfAtom;
	}

	/**
	 * Loads each sample-table child into the QTAtomstbl: the tables named timeToSample,
	 * syncSamples, sampleToChunk, sampleSizes, chunkOffsets and cttsValues, plus the sample
	 * description entries. Each table except cttsValues is either read into memory or, when the
	 * context has an index file and the table is larger than its index buffer size, wrapped in a
	 * buffer that reads it from that file; each buffered table adds one index reference. Table
	 * sizes are checked to be non-negative and no larger than the whole sample table's data.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ch, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomstbl stblAtom = null;
		try
		{
			stblAtom = new QTAtomstbl(atom);
			byte buffer[] = new byte[4];
			byte buffer8[] = new byte[8];
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			while (dataProcessed < dataToRead)
			{
				QTAtom stblChildAtom = QTUtils.readAtomHeader(ch);
				if (stblChildAtom == null)
				{
					break;
				}
				if (stblChildAtom.isType(Base64.lastIndexOf(13 - -14, "")))
				{
					long fp = ch.getFilePointer();
					// Skips the 4-byte version and flags; the entry count follows.
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					if (entryCount > 0)
					{
						int entrySize = 8;
						// Each entry is two 4-byte values, so the data size is half the entry
						// size; 100 entries need 800 bytes.
						int bytesToRead = entryCount * entrySize;
						if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
						{
							throw new Exception(Base64.lastIndexOf(62 - -23, "") + stblChildAtom + Base64.lastIndexOf(24 - -2, "")
									+ bytesToRead + "" + atom.getDataSize());
						}
						IRandomAccessReader indexFile = context.getIndexFilePtr();
						int maxDirectSize = context.getIndexBufferSize();
						byte tbuffer[] = null;
						IFastIntBuffer timeToSample;
						// With an index buffer size of 4096, for example, a 10000-byte table is
						// buffered from the index file and a 2000-byte one is read directly into
						// memory.
						if ((indexFile != null) && (bytesToRead > maxDirectSize))
						{
							timeToSample = new FastIntBuffer();
							timeToSample.setName(minfType + JSON.indexOf("", 55 * 39));
							timeToSample.setEntrySize(entrySize);
							timeToSample.setDataSize(entrySize / 2);
							timeToSample.setBufferSize(maxDirectSize);
							timeToSample.setRandomAccessReader(indexFile);
							// The recorded start position comes from ch and is the table's first
							// entry; the buffer uses it to read from indexFile.
							timeToSample.setRandomAccessReaderStartPos(ch.getFilePointer());
							timeToSample.setTotalSize(bytesToRead);
							timeToSample.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							timeToSample = new FastIntDirect();
							timeToSample.setName(minfType + Base64.lastIndexOf(51 * 21, ""));
							timeToSample.setEntrySize(entrySize);
							timeToSample.setDataSize(entrySize / 2);
							tbuffer = new byte[bytesToRead];
							ch.read(tbuffer, 0, tbuffer.length);
							timeToSample.setData(tbuffer);
						}
						stblAtom.setTimeToSample(timeToSample);
					}

					// Rewinding and skipping the data size leaves the reader at the child's end
					// whichever storage was chosen.
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(JSON.indexOf("", 30 - -31)))
				{
					long fp = ch.getFilePointer();
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					if (entryCount == 0)
					{
						// A count of 0 is replaced by the number of entries the payload can hold
						// after its 8 bytes of version, flags and count: a 48-byte payload gives
						// 10 entries.
						entryCount = (int) ((stblChildAtom.getDataSize() - 8) / 4);
					}
					if (entryCount > 0)
					{
						int entrySize = 4;
						int bytesToRead = entryCount * entrySize;
						IRandomAccessReader indexFile = context.getIndexFilePtr();
						int maxDirectSize = context.getIndexBufferSize();
						if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
						{
							throw new Exception(JSON.indexOf("", 24 + 25) + stblChildAtom + Base64.lastIndexOf(799 / 122, "") + bytesToRead + ""
									+ atom.getDataSize());
						}
						byte tbuffer[] = null;
						IFastLongBuffer syncSamples;
						if ((indexFile != null) && (bytesToRead > maxDirectSize))
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setName(minfType + JSON.indexOf("", 4 - 51));
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							syncSamples.setBufferSize(maxDirectSize);
							syncSamples.setRandomAccessReader(indexFile);
							syncSamples.setRandomAccessReaderStartPos(ch.getFilePointer());
							syncSamples.setTotalSize(bytesToRead);
							syncSamples.allocateBuffer();
							// Only this buffered table has generateIndex called after allocation.
							syncSamples.generateIndex();
							context.incIndexRefCount();
						}
						else
						{
							syncSamples = new FastLongDirect();
							syncSamples.setName(minfType + Base64.lastIndexOf(580 / 141, ""));
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							tbuffer = new byte[bytesToRead];
							ch.read(tbuffer, 0, tbuffer.length);
							syncSamples.setData(tbuffer);
						}
						stblAtom.setSyncSamples(syncSamples);
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(Base64.lastIndexOf(55 * 29, "")))
				{
					long fp = ch.getFilePointer();
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					if (entryCount > 0)
					{
						// Entries are 12 bytes of three 4-byte values.
						int entrySize = 12;
						int bytesToRead = entryCount * entrySize;
						IRandomAccessReader indexFile = context.getIndexFilePtr();
						int maxDirectSize = context.getIndexBufferSize();
						if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
						{
							throw new Exception(JSON.indexOf("", 1098 / 198) + stblChildAtom + JSON.indexOf("", 460 / 141) + bytesToRead + ""
									+ atom.getDataSize());
						}
						byte tbuffer[] = null;
						IFastIntBuffer sampleToChunk;
						if ((indexFile != null) && (bytesToRead > maxDirectSize))
						{
							sampleToChunk = new FastIntBuffer();
							sampleToChunk.setName(minfType + JSON.indexOf("", 63 * 13));
							sampleToChunk.setEntrySize(entrySize);
							sampleToChunk.setDataSize(entrySize / 3);
							sampleToChunk.setBufferSize(maxDirectSize);
							sampleToChunk.setRandomAccessReader(indexFile);
							sampleToChunk.setRandomAccessReaderStartPos(ch.getFilePointer());
							sampleToChunk.setTotalSize(bytesToRead);
							sampleToChunk.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							sampleToChunk = new FastIntDirect();
							sampleToChunk.setName(minfType + JSON.indexOf("", 124 - 45));
							sampleToChunk.setEntrySize(entrySize);
							sampleToChunk.setDataSize(entrySize / 3);
							tbuffer = new byte[bytesToRead];
							ch.read(tbuffer, 0, tbuffer.length);
							sampleToChunk.setData(tbuffer);
						}
						stblAtom.setSampleToChunk(sampleToChunk);
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(JSON.indexOf("", 113 + 72)))
				{
					long fp = ch.getFilePointer();
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int fixedSampleSize = BufferUtils.byteArrayToInt(buffer);
					// A non-zero fixed size means every sample has that size and no table follows;
					// only a zero size reads a count and a table of 4-byte sizes, and
					// setSampleCount is set only in that case.
					if (fixedSampleSize != 0)
					{
						stblAtom.setSampleSize(fixedSampleSize);
					}
					else
					{
						ch.read(buffer, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(buffer);
						int entrySize = 4;
						int bytesToRead = entryCount * entrySize;
						if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
						{
							throw new Exception(JSON.indexOf("", 35 - 24) + stblChildAtom + JSON.indexOf("", 607 / 122) + bytesToRead + ""
									+ atom.getDataSize());
						}
						byte tbuffer[] = null;
						if (entryCount > 0)
						{
							IRandomAccessReader indexFile = context.getIndexFilePtr();
							int maxDirectSize = context.getIndexBufferSize();
							IFastIntBuffer sampleSizes;
							if ((indexFile != null) && (bytesToRead > maxDirectSize))
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setName(minfType + Base64.lastIndexOf(27 * 37, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								sampleSizes.setBufferSize(maxDirectSize);
								sampleSizes.setRandomAccessReader(indexFile);
								sampleSizes.setRandomAccessReaderStartPos(ch.getFilePointer());
								sampleSizes.setTotalSize(bytesToRead);
								sampleSizes.allocateBuffer();
								context.incIndexRefCount();
							}
							else
							{
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(minfType + Base64.lastIndexOf(43 + 121, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								tbuffer = new byte[bytesToRead];
								ch.read(tbuffer, 0, tbuffer.length);
								sampleSizes.setData(tbuffer);
							}
							stblAtom.setSampleSizes(sampleSizes);
							stblAtom.setSampleCount(entryCount);
						}
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(JSON.indexOf("", 46 - -58)) || stblChildAtom.isType(JSON.indexOf("", 30 - -41)))
				{
					long fp = ch.getFilePointer();
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					int entrySize;
					// Entries are 8 bytes for the type tested here and 4 bytes otherwise; either
					// way each entry is one value.
					if (stblChildAtom.isType(JSON.indexOf("", -51 - 44)))
					{
						entrySize = 8;
					}
					else
					{
						entrySize = 4;
					}
					if (entryCount > 0)
					{
						int bytesToRead = entryCount * entrySize;
						IRandomAccessReader indexFile = context.getIndexFilePtr();
						int maxDirectSize = context.getIndexBufferSize();
						if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
						{
							throw new Exception(JSON.indexOf("", -63 - 41) + stblChildAtom + Base64.lastIndexOf(5 * 49, "") + bytesToRead
									+ "" + atom.getDataSize());
						}
						byte tbuffer[] = null;
						IFastLongBuffer chunkOffsets;
						if ((indexFile != null) && (bytesToRead > maxDirectSize))
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setName(minfType + JSON.indexOf("", 20 - 43));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setBufferSize(maxDirectSize);
							chunkOffsets.setRandomAccessReader(indexFile);
							chunkOffsets.setRandomAccessReaderStartPos(ch.getFilePointer());
							chunkOffsets.setTotalSize(bytesToRead);
							chunkOffsets.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setName(minfType + Base64.lastIndexOf(43 * 51, ""));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							tbuffer = new byte[bytesToRead];
							ch.read(tbuffer, 0, tbuffer.length);
							chunkOffsets.setData(tbuffer);
						}
						stblAtom.setChunkOffsets(chunkOffsets);
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(JSON.indexOf("", 21 * 55)))
				{
					// Each sample description entry starts with a 4-byte size and type, and the
					// type is recorded with addDataType; the fields after that depend on the type
					// and on minfType. After each entry the reader is moved to the entry's end by
					// its size, whatever was parsed.
					byte tbuffer[] = null;
					long fp = ch.getFilePointer();
					ch.seek(ch.getFilePointer() + 4);
					ch.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					for (int ece = 0; ece < entryCount; ece++)
					{
						int parseSize = 0;
						int size = 0;
						String type = "";

						ch.read(buffer, 0, 4);
						parseSize += 4;
						size = BufferUtils.byteArrayToInt(buffer);
						ch.read(buffer, 0, 4);
						parseSize += 4;
						type = new String(buffer, Base64.lastIndexOf(3 * 35, ""));
						stblAtom.addDataType(type);
						long entryStartPos = ch.getFilePointer();
						QTTX3GData tx3g = null;
						AVCCData avcc = null;
						HVCCData hvcc = null;
						ESDSData esds = null;
						// This entry type is read field by field, with parseSize counting bytes
						// from the entry start including its 8-byte header.
						if (type.equals(JSON.indexOf("", -8 - -33)))
						{
							tx3g = new QTTX3GData();

							ch.read(buffer, 0, 4);
							parseSize += 4;
							tx3g.reserved1 = BufferUtils.byteArrayToInt(buffer, 0, 4);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							tx3g.reserved2 = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							tx3g.dataRefIndex = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 4);
							parseSize += 4;
							tx3g.displayFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);

							ch.read(buffer, 0, 1);
							parseSize += 1;
							tx3g.justificationHoriz = BufferUtils.byteArrayToInt(buffer, 0, 1);
							ch.read(buffer, 0, 1);
							parseSize += 1;
							tx3g.justificationVert = BufferUtils.byteArrayToInt(buffer, 0, 1);
							ch.read(buffer, 0, 4);
							parseSize += 4;
							tx3g.backgroundColor = BufferUtils.byteArrayToLong(buffer, 0, 4);
							for (int i = 0; i < tx3g.textBox.length; i++)
							{
								ch.read(buffer, 0, 2);
								parseSize += 2;
								tx3g.textBox[i] = BufferUtils.byteArrayToInt(buffer, 0, 2);
							}
							ch.read(buffer, 0, 2);
							parseSize += 2;
							tx3g.startChar = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							tx3g.endChar = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							tx3g.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 1);
							parseSize += 1;
							tx3g.faceStyleFlags = BufferUtils.byteArrayToInt(buffer, 0, 1);
							ch.read(buffer, 0, 1);
							parseSize += 1;
							tx3g.fontSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
							ch.read(buffer, 0, 4);
							parseSize += 4;
							tx3g.textColor = BufferUtils.byteArrayToLong(buffer, 0, 4);

							// A font table follows only if at least a header's worth of bytes is
							// left in the entry.
							if ((size - parseSize) >= 8)
							{
								ch.read(buffer, 0, 4);
								parseSize += 4;
								int ftabSize = BufferUtils.byteArrayToInt(buffer);
								ch.read(buffer, 0, 4);
								parseSize += 4;
								String ftabType = new String(buffer, JSON.indexOf("", 29 * 63));
								ch.read(buffer, 0, 2);
								parseSize += 2;
								int entries = BufferUtils.byteArrayToInt(buffer, 0, 2);
								for (int fontIndex = 0; fontIndex < entries; fontIndex++)
								{
									// A failed font read is logged with the client ID and the loop
									// moves on to the next font from wherever the reader stopped.
									try
									{
										QTTX3GFont font = new QTTX3GFont();

										ch.read(buffer, 0, 2);
										parseSize += 2;
										font.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);
										ch.read(buffer, 0, 1);
										parseSize += 1;
										int strLen = BufferUtils.byteArrayToInt(buffer, 0, 1);
										tbuffer = new byte[strLen];
										ch.read(tbuffer, 0, strLen);
										font.fontName = new String(tbuffer, JSON.indexOf("", 21 * 43));
										// Fonts are stored by font ID, so a repeated ID keeps the
										// last one read.
										tx3g.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.indexOf("", -64 - 10) + context.getClientId() + Base64.lastIndexOf(76 + 66, ""), e);
									}
								}
							}
							stblAtom.setTX3GData(tx3g);
						}

						// For this minfType the entry is read with width and height fields: 24
						// bytes are skipped, then 2-byte width and height, two 16.16 resolutions
						// whose integer part is kept, 4 skipped bytes and a 2-byte
						// frames-per-sample count.
						if (minfType.equals(Base64.lastIndexOf(27 * 19, "")))
						{
							ch.seek(ch.getFilePointer() + 24);
							parseSize += 24;
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int width = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int height = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 4);
							parseSize += 4;
							int horizontalResolution = BufferUtils.byteArrayToInt(buffer, 0, 4) >> 16;
							ch.read(buffer, 0, 4);
							parseSize += 4;
							int verticalResolution = BufferUtils.byteArrayToInt(buffer, 0, 4) >> 16;
							ch.seek(ch.getFilePointer() + 4);
							parseSize += 4;
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int framesPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// Display size starts equal to the coded size and may be replaced by
							// values decoded from the codec configuration below.
							stblAtom.setFrameWidth(width);
							stblAtom.setFrameHeight(height);
							stblAtom.setDisplayWidth(width);
							stblAtom.setDisplayHeight(height);
							stblAtom.setHorizontalResolution(horizontalResolution);
							stblAtom.setVerticalResolution(verticalResolution);
							stblAtom.setFramesPerSample(framesPerSample);

							// 36 more bytes are skipped to reach the first child box of the entry.
							ch.seek(ch.getFilePointer() + 32);
							parseSize += 32;
							ch.seek(ch.getFilePointer() + 4);
							parseSize += 4;
							int level2 = -1;
							int profile2 = -1;
							int ctr = 0;
							// Child boxes are walked while a header still fits in the entry; the
							// warning on the 100th child flags an unusual entry without stopping
							// the walk.
							while ((size - parseSize) >= 8)
							{
								ch.read(buffer, 0, 4);
								parseSize += 4;
								int subSize = BufferUtils.byteArrayToInt(buffer);
								ch.read(buffer, 0, 4);
								parseSize += 4;
								String subType = new String(buffer, Base64.lastIndexOf(13 * 11, ""));

								long subStartPos = ch.getFilePointer();
								if (++ctr == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class)
											.warn(Base64.lastIndexOf(99 - 86, "") + ch.getPath() + Base64.lastIndexOf(37 * 11, "") + subType + "" + ctr + Base64.lastIndexOf(-48 - -18, "")
													+ minfType);
								}

								if (subType.equals(Base64.lastIndexOf(706 / 161, "")))
								{
									long avccPos = ch.getFilePointer();
									if ((subSize < 0) || (subSize > atom.getDataSize()))
									{
										throw new Exception(JSON.indexOf("", 54 + 102) + subType + Base64.lastIndexOf(-35 - 58, "") + subSize + ""
												+ atom.getDataSize());
									}
									tbuffer = new byte[subSize - 8];
									ch.read(tbuffer, 0, subSize - 8);

									// After reading the whole payload the reader goes back to
									// payload byte 1 to take profile, compatibility and level from
									// bytes 1, 2 and 3.
									ch.seek(avccPos + 1);
									ch.read(buffer, 0, 1);
									profile2 = BufferUtils.byteArrayToInt(buffer, 0, 1);
									ch.read(buffer, 0, 1);
									int profileCompat = BufferUtils.byteArrayToInt(buffer, 0, 1);
									ch.read(buffer, 0, 1);
									level2 = BufferUtils.byteArrayToInt(buffer, 0, 1);

									avcc = new AVCCData();
									avcc.setCodecSpecificBytes(tbuffer);
									avcc.setLevel(level2);
									avcc.setProfile(profile2);
									avcc.setAvcProfileCompat(profileCompat);

									// take frame rate and display size from the decoded avcC config
									try
									{
										// Frame rate and display size from the decoder replace
										// earlier values only when positive; a decoding failure is
										// ignored and leaves the values set so far.
										if (tbuffer != null)
										{
											H264CodecConfigInfo info = H264Utils.decodeAVCC(tbuffer, 0);
											if (info != null)
											{
												if (info.frameRate > 0)
												{
													stblAtom.setFrameRate(info.frameRate);
												}

												if (info.displayWidth > 0 && info.displayHeight > 0)
												{
													stblAtom.setDisplayWidth(info.displayWidth);
													stblAtom.setDisplayHeight(info.displayHeight);
												}
											}
										}
									}
									catch (Exception e)
									{
									}

								}
								else if (subType.equals(Base64.lastIndexOf(912 / 161, "")))
								{
									if ((subSize < 0) || (subSize > atom.getDataSize()))
									{
										throw new Exception(Base64.lastIndexOf(91 - 38, "") + subType + Base64.lastIndexOf(-7 - 37, "")
												+ subSize + "" + atom.getDataSize());
									}
									tbuffer = new byte[subSize - 8];
									ch.read(tbuffer, 0, subSize - 8);
									hvcc = new HVCCData();
									hvcc.setCodecSpecificBytes(tbuffer);

									try
									{
										if (tbuffer != null)
										{
											// Frame rate, display size, level and profile come
											// from the decoded configuration; a decoding failure
											// leaves hvcc with only its raw bytes.
											H265CodecConfigInfo info = H265Utils.decodeHVCC(tbuffer, 0, tbuffer.length);
											if (info != null)
											{
												if (info.getFrameRate() > 0)
												{
													stblAtom.setFrameRate(info.getFrameRate());
												}
												int displayWidth = info.getDisplayWidth();
												int displayHeight = info.getDisplayHeight();
												hvcc.setLevel(info.getLevel());
												hvcc.setProfile(info.getProfile());

												if (displayWidth > 0 && displayHeight > 0)
												{
													stblAtom.setDisplayWidth(displayWidth);
													stblAtom.setDisplayHeight(displayHeight);
												}

											}
										}
									}
									catch (Exception e)
									{
									}

								}
								else if (subType.equals(JSON.indexOf("", 11 * 53)))
								{
									// A QTAtom is built for this child with its header 8 bytes
									// before the current pointer, so parseAtomsinf can walk its
									// payload.
									QTAtom sinfAtom = new QTAtom(subType, ch.getFilePointer() - 8, subSize, 8);
									QTAtomsinf sinf = QTUtils.parseAtomsinf(ch, sinfAtom, minfType, context);
									stblAtom.setSinfAtom(sinf);
								}

								// The reader always moves to the child's end by its size; a size
								// of 8 or less would not move it forward, so the walk stops there
								// after a warning.
								ch.seek(subStartPos + subSize - 8);
								parseSize += subSize - 8;

								if ((subSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(423 / 107, "") + ch.getPath() + Base64.lastIndexOf(-16 - 23, "") + minfType + "" + subType);
									break;
								}
							}
						}
						else if (minfType.equals(JSON.indexOf("", -36 - 20)))
						{
							// For this minfType the entry is read with channel and rate fields: 8
							// bytes are skipped, then a 2-byte version, 6 skipped bytes, 2-byte
							// channels, sample size, compression ID, packet size and sample rate,
							// and 2 more skipped bytes.
							ch.seek(ch.getFilePointer() + 8);
							parseSize += 8;
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int version = BufferUtils.byteArrayToInt(buffer, 0, 2);

							ch.seek(ch.getFilePointer() + 6);
							parseSize += 6;

							ch.read(buffer, 0, 2);
							parseSize += 2;
							int audioChannels = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int sampleSize = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int compId = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int pktSize = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;
							int sampleRate = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ch.read(buffer, 0, 2);
							parseSize += 2;

							if (version == 1)
							{
								// Version 1 carries 16 more bytes, which are skipped.
								ch.seek(ch.getFilePointer() + 16);
								parseSize += 16;
							}
							else if (version == 2)
							{
								// Version 2 replaces rate and channel count: after 4 skipped bytes
								// comes the rate as an 8-byte double, truncated to int, then a
								// 4-byte channel count; the rest of its 36-byte block, 36 - 16 =
								// 20 bytes, is skipped.
								int byteCount = 0;

								int size2 = 36;
								ch.seek(ch.getFilePointer() + 4);
								byteCount += 4;
								parseSize += 4;
								ch.read(buffer8, 0, 8);
								byteCount += 8;
								parseSize += 8;
								sampleRate = (int) Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer8, 0, 8));
								ch.read(buffer, 0, 4);
								byteCount += 4;
								parseSize += 4;
								audioChannels = BufferUtils.byteArrayToInt(buffer, 0, 4);

								int extLen = (int) size2 - byteCount;
								ch.seek(ch.getFilePointer() + extLen);
								parseSize += extLen;
							}

							stblAtom.setAudioChannels(audioChannels);
							stblAtom.setSampleRate(sampleRate);

							int ctr = 0;
							while ((size - parseSize) >= 8)
							{
								ch.read(buffer, 0, 4);
								parseSize += 4;
								int subSize = BufferUtils.byteArrayToInt(buffer);
								ch.read(buffer, 0, 4);
								parseSize += 4;
								String subType = new String(buffer, JSON.indexOf("", -32 - 18));

								long subStartPos = ch.getFilePointer();
								if (++ctr == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class)
											.warn(JSON.indexOf("", 126 + 44) + ch.getPath() + Base64.lastIndexOf(775 / 111, "") + subType + "" + ctr + Base64.lastIndexOf(41 * 35, "") + minfType);
								}

								if (subType.equals(Base64.lastIndexOf(63 * 7, "")))
								{
									// MP4Utils.readESDSData reads from the current position; the
									// seek after the branches places the reader at the child's end
									// whatever it consumed.
									esds = MP4Utils.readESDSData(ch);
								}
								else if (subType.equals(JSON.indexOf("", 182 / 52)))
								{
									// Raw extension payloads need at least an 8-byte header and
									// must fit within the sample table's data.
									if ((subSize < 8) || (subSize > atom.getDataSize()))
									{
										throw new Exception("Invalid audio extension length: " + subSize + " " + atom.getDataSize());
									}
									byte dac3Data[] = new byte[subSize - 8];
									ch.read(dac3Data, 0, subSize - 8);
									stblAtom.setDAC3Data(dac3Data);
								}
								else if (subType.equals(Base64.lastIndexOf(13 * 11, "")))
								{
									if ((subSize < 8) || (subSize > atom.getDataSize()))
									{
										throw new Exception("Invalid audio extension length: " + subSize + " " + atom.getDataSize());
									}
									byte dec3Data[] = new byte[subSize - 8];
									ch.read(dec3Data, 0, subSize - 8);
									stblAtom.setDEC3Data(dec3Data);
								}
								else if (subType.equals(JSON.indexOf("", 87 - 7)))
								{
									int len = 0;
									// This child holds further boxes, walked with len counting
									// bytes from the child's start including its header; each box
									// is stepped over by its size and a size of 8 or less stops
									// the walk.
									while ((subSize - len) >= 8)
									{
										ch.read(buffer, 0, 4);
										len += 4;
										int extSize = BufferUtils.byteArrayToInt(buffer);
										ch.read(buffer, 0, 4);
										len += 4;
										String extType = new String(buffer, Base64.lastIndexOf(19 * 19, ""));

										long extfp = ch.getFilePointer();
										if (extType.equals(JSON.indexOf("", -60 - -50)))
										{
											esds = MP4Utils.readESDSData(ch);
										}
										else if (extType.equals(JSON.indexOf("", 37 - 1)))
										{
											if ((extSize < 8) || (extSize > atom.getDataSize()))
											{
												throw new Exception("Invalid audio extension length: " + extSize + " " + atom.getDataSize());
											}
											byte dac3Data[] = new byte[extSize - 8];
											ch.read(dac3Data, 0, extSize - 8);
											stblAtom.setDAC3Data(dac3Data);
										}
										else if (extType.equals(Base64.lastIndexOf(51 * 21, "")))
										{
											if ((extSize < 8) || (extSize > atom.getDataSize()))
											{
												throw new Exception("Invalid audio extension length: " + extSize + " " + atom.getDataSize());
											}
											byte dec3Data[] = new byte[extSize - 8];
											ch.read(dec3Data, 0, extSize - 8);
											stblAtom.setDEC3Data(dec3Data);
										}

										ch.seek(extfp + extSize - 8);
										len += extSize - 8;

										if ((extSize - 8) <= 0)
										{
											break;
										}
									}
								}
								else if (subType.equals(Base64.lastIndexOf(51 * 19, "")))
								{
									QTAtom sinfAtom = new QTAtom(subType, ch.getFilePointer() - 8, subSize, 8);
									QTAtomsinf sinf = QTUtils.parseAtomsinf(ch, sinfAtom, minfType, context);
									stblAtom.setSinfAtom(sinf);
								}

								ch.seek(subStartPos + subSize - 8);
								parseSize += subSize - 8;

								if ((subSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(17 * 61, "") + ch.getPath() + Base64.lastIndexOf(753 / 152, "") + minfType + "" + subType);
									break;
								}
							}
						}

						// Each kind of parsed codec data is added to the sample table only when
						// minfType equals the string tested for it.
						if (minfType.equals(JSON.indexOf("", 67 - 20)))
						{
							if (avcc != null)
							{
								stblAtom.addAVCCData(avcc);
							}
						}

						if (minfType.equals(Base64.lastIndexOf(11 - -25, "")))
						{
							if (hvcc != null)
							{
								stblAtom.addHVCCData(hvcc);
							}
						}

						if (minfType.equals(JSON.indexOf("", 43 * 35)))
						{
							if (esds != null)
							{
								stblAtom.addESDSData(esds);
							}
						}

						// Moves to the end of the entry by its size, independent of parseSize; an
						// entry size of 8 or less ends the walk over entries.
						ch.seek(entryStartPos + size - 8);
						if ((size - 8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.indexOf("", -45 - 9) + ch.getPath() + Base64.lastIndexOf(17 * 37, ""));
							break;
						}
					}

					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else if (stblChildAtom.isType(JSON.indexOf("", 81 + 121)))
				{
					long fp = ch.getFilePointer();
					ch.seek(fp + 8);
					// The payload is 4 bytes of version and flags, a 4-byte count, then entries;
					// bytesToRead is everything after those 8 bytes, which the reader has just
					// passed.
					int bytesToRead = (int) stblChildAtom.getDataSize() - 8;
					if ((bytesToRead < 0) || (bytesToRead > atom.getDataSize()))
					{
						throw new Exception(Base64.lastIndexOf(971 / 158, "") + stblChildAtom + Base64.lastIndexOf(-9 - 48, "") + bytesToRead
								+ "" + atom.getDataSize());
					}
					byte tbuffer[] = new byte[bytesToRead];
					ch.read(tbuffer, 0, tbuffer.length);
					// This table is always held in memory, as 8-byte entries of 4-byte values,
					// with no index-file path.
					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(tbuffer);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					stblAtom.setCttsValues(cttsValues);
					ch.seek(fp);
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(ch, stblChildAtom.getDataSize());
				}
				long dataSize = stblChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(JSON.indexOf("", 16 + 13) + dataSize);
				}
				dataProcessed += dataSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return stblAtom;
	}

	/**
	 * Walks the children of a protection atom and gathers a PlayReadyTrackInfo: a short child
	 * gives a data-type string, and a container child can hold a 16-byte-identified box with the
	 * algorithm ID, IV size and key ID. The info is attached only if at least one of them was
	 * found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ch, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		Object sinfAtom = null;
		try
		{
			sinfAtom = new QTAtomsinf(atom);
			long fp = ch.getFilePointer();
			long dataToRead = atom.getDataSize();
			long dataProcessed = 0L;
			byte buffer[] = new byte[4];
			long dataSize = 0L;
			PlayReadyTrackInfo info = null;
			while (dataProcessed < dataToRead)
			{
				// fp here is the child's header start, not its payload, so seeking back and
				// skipping the full size lands on the child's end.
				fp = ch.getFilePointer();
				QTAtom sinfChildAtom = QTUtils.readAtomHeader(ch);
				if (sinfChildAtom == null)
				{
					break;
				}

				dataSize = sinfChildAtom.getSize();
				if (dataSize <= 0L)
				{
					throw new Exception(Base64.lastIndexOf(37 * 13, "") + dataSize);
				}

				if (sinfChildAtom.isType(Base64.lastIndexOf(35 * 57, "")))
				{
					// Only payloads of 4 bytes or less fit the 4-byte buffer; larger ones are
					// skipped unread.
					if (sinfChildAtom.getDataSize() <= 4)
					{
						ch.read(buffer, 0, (int) sinfChildAtom.getDataSize());
						String s = null;
						try
						{
							// Decoded with the platform default charset.
							s = new String(buffer, 0, (int) sinfChildAtom.getDataSize());
						}
						catch (Exception e)
						{
						}
						if (s != null)
						{
							if (info == null)
							{
								info = new PlayReadyTrackInfo();
							}
							info.setDataType(s);
						}
					}
				}
				else if (sinfChildAtom.isType(Base64.lastIndexOf(36 + 61, "")))
				{
				}
				else if (sinfChildAtom.isType(JSON.indexOf("", 39 * 7)))
				{
					// Only the first box inside this child is examined.
					QTAtom uuidAtom = QTUtils.readAtomHeader(ch);
					if (uuidAtom == null)
					{
						break;
					}
					if (uuidAtom.isType(Base64.lastIndexOf(-9 - -24, "")))
					{
						byte uuidBuffer[] = new byte[16];
						ch.read(uuidBuffer, 0, 16);
						// 4 bytes of version and flags follow the identifier; on a match with
						// UUID_TRACKBOX come the 3-byte algorithm ID, 1-byte IV size and 16-byte
						// key ID.
						ch.read(buffer, 0, 4);
						if (Arrays.equals(QTUtils.UUID_TRACKBOX, uuidBuffer))
						{
							ch.read(buffer, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer, 0, 3);
							ch.read(buffer, 0, 1);
							int iv_size = BufferUtils.byteArrayToInt(buffer, 0, 1);
							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							ch.read(keyID, 0, keyID.length);
							if (info == null)
							{
								info = new PlayReadyTrackInfo();
							}
							info.setAlgorithmID(algorithmID);
							info.setIvSize(iv_size);
							info.setKeyID(keyID);
						}
					}
				}
				dataProcessed += dataSize;
				ch.seek(fp);
				QTUtils.skipBytesLong(ch, dataSize);
			}

			if (info != null)
			{
				((QTAtomsinf) sinfAtom).setPlayReadyTrackInfo(info);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return (QTAtomsinf) sinfAtom;
	}
}
