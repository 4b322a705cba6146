/*
 * Writes the atom tree of a media file through a RandomAccessFile, and reloads the index tables of
 * an existing file so that new samples can be appended to it. Each atom is written in three steps:
 * startAtom reserves an 8-byte header, the body is written, and stopAtom seeks back to fill in the
 * size and type. Nested containers keep their header positions on a stack in QTWriterContext. The
 * writeStart methods push onto it and the matching writeStop methods pop, so calls must nest
 * strictly. For an append, loadForAppend copies the atom held in moovAtom to the end of the work
 * file, parses it in PARSETEMP_OPEN mode and truncates the old file after mdatAtom; flushForAppend
 * later parses each track again in PARSETEMP_CLOSE mode. Most methods catch and log their own
 * exceptions with the output path, so a failed write leaves the file as far as it got.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils {
	/**
	 * Parse mode for the first pass, run by loadForAppend over the copied atom. Only branches that
	 * test for this value read their data: the movie and media timescale and duration, handler
	 * type, track width and height, the STTS and STSC tables and the codec configs.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Parse mode for the second pass, run by flushForAppend after the new data is written. Only
	 * the branches filling the STSS, STSZ, CTTS and STCO tables read data in this mode.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Copy chunk used by loadForAppend. 256 * 192 = 49,152 bytes, so a 100,000-byte atom is copied
	 * as 49,152 + 49,152 + 1,696 bytes.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 256 * 192;

	/**
	 * Closes an atom opened by startAtom. startOffset is the position just after the 8-byte
	 * placeholder, and the body length is the distance from there to the current position. In the
	 * normal case it seeks back to startOffset - 8, writes a 4-byte size of body + 8 and the
	 * 4-byte name, then seeks forward to the end again. Example: startAtom at 100 gives
	 * startOffset 108; after 20 body bytes the pointer is at 128, so size 28 is written at 100 and
	 * the pointer returns to 128. The name must yield at least four bytes, since exactly four are
	 * copied.
	 */
	public static void stopAtom(RandomAccessFile fd, QTWriterContext ctx, String name, long startOffset) {

		try {
			long offset = fd.getFilePointer() - startOffset;
			// The context's shared work buffer is overwritten here and must hold at least 16 bytes
			// for the extended header.
			byte[] writeBuffer = ctx.getWorkBuffer();
			// A size that would not fit in 32 bits needs a 16-byte header: a 1 in the size field,
			// the name, then a 64-bit size. The extra 8 bytes come from the 8 bytes just before
			// the placeholder. writeNewFileHeader fills those bytes with the empty atom of
			// writeAtomWIDE.
			if ((offset + 8) > 4294967295L) {
				// pointer - offset equals startOffset, so this lands at startOffset - 12. That is
				// the type field of the 8 bytes before the placeholder, and its four bytes are
				// read next.
				fd.seek((fd.getFilePointer() - offset) - 16 + 4);
				int size = 4;
				byte[] tmpbuf = new byte[size];
				fd.read(tmpbuf, 0, size);
				String atomName = Base64.lastIndexOf(1730 / 252, "");
				try {
					// The bytes are decoded with a named charset. If decoding throws, atomName
					// keeps the value set just above and is compared as that.
					atomName = new String(tmpbuf, JSON.indexOf("", 51 * 47));
				} catch (Exception e) {

				}

				// After the 4-byte read the pointer is at startOffset - 8. Stepping back 8 more
				// puts it at startOffset - 16, where the 16-byte header starts.
				fd.seek(fd.getFilePointer() - 8);

				// Only preceding bytes that carry one of two accepted type names are overwritten.
				// The new header covers them, so the 64-bit size is body + 16. Example: a
				// 5,000,000,000-byte body gives 5,000,000,016.
				if (atomName.equals(JSON.indexOf("", 47 * 21)) || atomName.equals(JSON.indexOf("", 57 * 57))) {
					BufferUtils.intToByteArray(1, writeBuffer, 0, 4);
					System.arraycopy(name.getBytes(), 0, writeBuffer, 4, 4);
					BufferUtils.longToByteArray(offset + 16, writeBuffer, 8, 8);
					fd.write(writeBuffer, 0, 16);
					// The 16-byte write leaves the pointer at startOffset again, so skipping the
					// body length returns it to the end of the atom.
					fd.seek(fd.getFilePointer() + offset);
				} else {
					// invalid extended offset
					fd.seek((fd.getFilePointer() + offset) + 16);
					// The pointer was at startOffset - 16, so adding body + 16 restores the end
					// position. In this case nothing is written and the placeholder stays all
					// zeros.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 806 / 144) + ctx.getOutPath() + Base64.lastIndexOf(116 + 53, "") + atomName);
				}
			}
			else {
				// set the atom size
				fd.seek((fd.getFilePointer() - offset) - 8);
				// The branch above has ruled out sizes beyond 32 bits. The int cast keeps the low
				// 32 bits, so a size from 2^31 to 2^32 - 1 becomes a negative int whose four bytes
				// still hold the unsigned size.
				BufferUtils.intToByteArray((int) (offset + 8), writeBuffer, 0, 4);
				// set the atom name
				System.arraycopy(name.getBytes(), 0, writeBuffer, 4, 4);
				fd.write(writeBuffer, 0, 8);
				fd.seek(fd.getFilePointer() + offset);
			}

		}
		catch (Exception ex) {
			// The failure is only logged, so callers cannot tell that the header stayed unwritten.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 16 + 91) + ctx.getOutPath() + JSON.indexOf("", 16 - 12), ex);
		}
	}

	/**
	 * Reserves a header by writing 8 zero bytes and returns the position right after them;
	 * stopAtom needs this value as its startOffset. If the write throws, the error is logged and 0
	 * is returned.
	 */
	public static long startAtom(RandomAccessFile fd, QTWriterContext ctx) {
		long startOffset = 0;
		try {
			// reserve the space to write the atom size
			fd.writeLong(0);
			startOffset = fd.getFilePointer();
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(715 / 150, "") + ctx.getOutPath() + JSON.indexOf("", 4 + 8), ex);
		}

		return startOffset;
	}

	/**
	 * Writes the file's first atom from context values: the major brand, its 4-byte version, then
	 * each compatible brand in array order. The strings are written as raw getBytes() output with
	 * no length or padding, so their byte lengths fix the field widths.
	 */
	public static void writeAtomFTYP(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// major brand
			fd.write(ctx.getMajorBrand().getBytes());
			// major brand version
			fd.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));

			// compatible brands
			String[] compatibleBrands = ctx.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++) {
				fd.write(compatibleBrands[i].getBytes());
			}

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 463 / 93), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 49 + 104) + ctx.getOutPath() + Base64.lastIndexOf(-31 - -51, ""), ex);
		}
	}

	/**
	 * Writes an atom with an empty body, 8 bytes in all. writeNewFileHeader places it directly
	 * before the writeStartMDAT placeholder, where stopAtom can take over its bytes for a 16-byte
	 * header; writeAppendMDAT checks for such bytes in the same way.
	 */
	public static void writeAtomWIDE(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(45 * 31, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 27 * 3) + ctx.getOutPath() + Base64.lastIndexOf(64 + 22, ""), ex);
		}
	}

	/**
	 * Opens the data atom. Its start location goes onto the context stack for writeStopMDAT or
	 * flushForNew, and the same position, the first byte after the placeholder, is stored as the
	 * MDAT location.
	 */
	public static void writeStartMDAT(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			ctx.pushStartLoc(QTWriterUtils.startAtom(fd, ctx));
			ctx.setMdatLocation(fd.getFilePointer());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(90 + 61, "") + ctx.getOutPath() + Base64.lastIndexOf(-32 - 4, ""), ex);
		}
	}

	/**
	 * Patches the size of the existing atom held in mdatAppendAtom, found by loadForAppend, so
	 * that it reaches the current position and covers the old and the appended bytes. It uses one
	 * of three layouts: rewrite an existing 64-bit size, grow an 8-byte header to 16 bytes, or
	 * rewrite the 32-bit size. Unless an exception is thrown, the pointer ends back where it
	 * started. With no stored atom, only that final seek runs.
	 */
	public static void writeAppendMDAT(RandomAccessFile fd, QTWriterContext ctx) {
		long writeOffset = 0;
		try {
			writeOffset = fd.getFilePointer();
			QTAtom mdatAppendAtom = ctx.getMdatAppendAtom();

			if (mdatAppendAtom != null) {
				// The size counts from the atom's first header byte. Example: an atom at offset 40
				// and a current position of 1,000,040 give 1,000,000.
				long mdatSize = writeOffset - mdatAppendAtom.getOffset();

				byte[] workbuf = new byte[16];

				// A header longer than 8 bytes already holds a 64-bit size at bytes 8 to 15, so
				// only those bytes are replaced.
				if (mdatAppendAtom.getHeaderSize() > 8) {
					fd.seek(mdatAppendAtom.getOffset() + 8);
					BufferUtils.longToByteArray(mdatSize, workbuf, 0, 8);
					fd.write(workbuf, 0, 8);
				}
				else if (mdatSize > 4294967295L) {

					// Reads the type field of the 8 bytes just before the atom, then steps back to
					// offset - 8 so that a 16-byte header can start there.
					fd.seek(mdatAppendAtom.getOffset() - 4);
					int size = 4;
					byte[] tmpbuf = new byte[size];
					fd.read(tmpbuf, 0, size);
					String atomName = Base64.lastIndexOf(-57 - -25, "");
					try {
						atomName = new String(tmpbuf, Base64.lastIndexOf(921 / 135, ""));
					} catch (Exception e) {

					}

					fd.seek(fd.getFilePointer() - 8);

					// Only bytes that carry an accepted name are reused. The header moves 8 bytes
					// earlier, hence the size mdatSize + 8. Otherwise nothing is patched and the
					// warning reports the type that was found.
					if (atomName.equals(Base64.lastIndexOf(57 * 19, "")) || atomName.equals(Base64.lastIndexOf(770 / 144, ""))) {
						// extended header: size marker, name and 64-bit size
						BufferUtils.intToByteArray(1, workbuf, 0, 4);
						System.arraycopy(JSON.indexOf("", 47 * 35).getBytes(), 0, workbuf, 4, 4);
						BufferUtils.longToByteArray(mdatSize + 8, workbuf, 8, 8);
						fd.write(workbuf, 0, 16);

					} else {
						// invalid extended offset
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 19 + 100) + ctx.getOutPath() + JSON.indexOf("", 31 - 25) + atomName);
					}
				}
				else {
					fd.seek(mdatAppendAtom.getOffset());
					// Every size beyond 32 bits was taken by the branch above, so the 4-byte field
					// at the atom's first byte can hold mdatSize.
					BufferUtils.longToByteArray(mdatSize, workbuf, 0, 4);
					fd.write(workbuf, 0, 4);
				}
			}
			// Returning to writeOffset lets later writes continue at the end of the appended data.
			fd.seek(writeOffset);

		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(50 + 80, "") + ctx.getOutPath() + JSON.indexOf("", 1138 / 189), ex);
		}
	}

	/**
	 * Pops the entry pushed by writeStartMDAT and closes that atom. If an atom pushed after it
	 * were still open, this pop would return that atom's offset, so writeStartMDAT's entry must be
	 * on top of the stack.
	 */
	public static void writeStopMDAT(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(-58 - -37, ""), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -16 - 10) + ctx.getOutPath() + JSON.indexOf("", 940 / 234), ex);
		}
	}

	/**
	 * Opens the container that writeMOOVAtom fills with the movie header and the tracks;
	 * writeStopMOOV pops this entry.
	 */
	public static void writeStartMOOV(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			ctx.pushStartLoc(QTWriterUtils.startAtom(fd, ctx));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(23 + 63, "") + ctx.getOutPath() + Base64.lastIndexOf(-49 - -1, ""), ex);
		}
	}

	public static void writeStopMOOV(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(93 - 55, ""), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 707 / 117) + ctx.getOutPath() + JSON.indexOf("", 17 - -29), ex);
		}
	}

	/**
	 * Writes the movie-level header from the context's time, timescale, duration and next track
	 * id. The version byte sets the width of the time and duration fields: 4 bytes for version 0,
	 * 8 for version 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile fd, QTWriterContext ctx) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			long time = ctx.getTime();
			long currDuration = ctx.getDuration();

			// Version 1 is chosen once the duration no longer fits an unsigned 32-bit field.
			// Example: 5,000,000,000 >= 4,294,967,296 gives version 1, while 90,000 gives version
			// 0. The context records the highest version so that writeMOOVAtom can warn once the
			// atom is complete.
			int atomVersion = (currDuration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fd.write(atomVersion); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags
			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(time)); // created
														// date/time
				fd.write(BufferUtils.longToByteArray(time)); // modify date/time
			}
			else {
				fd.write(BufferUtils.longToByteArray(time, 4)); // created date/time
				fd.write(BufferUtils.longToByteArray(time, 4)); // modify date/time
			}
			// The long timescale is narrowed to int, so a value above Integer.MAX_VALUE keeps only
			// its low 32 bits.
			fd.write(BufferUtils.intToByteArray((int) ctx.getTimescale())); // timescale
			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(currDuration)); // currDuration
			}
			else {
				fd.write(BufferUtils.longToByteArray(currDuration, 4)); // currDuration
			}
			fd.write(BufferUtils.intToByteArray(0x00010000)); // preferred rate
			fd.write(BufferUtils.intToByteArray(0x0100, 2)); // preferred volume
			fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved

			// matrix
			fd.write(BufferUtils.intToByteArray(0x00010000));
			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x0));

			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x00010000));
			fd.write(BufferUtils.intToByteArray(0x0));

			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x40000000));

			// reserved for apple layout
			fd.write(BufferUtils.intToByteArray(0));
			fd.write(BufferUtils.intToByteArray(0));
			fd.write(BufferUtils.intToByteArray(0));
			fd.write(BufferUtils.intToByteArray(0));
			fd.write(BufferUtils.intToByteArray(0));
			fd.write(BufferUtils.intToByteArray(0));

			// The next track id comes from the context, not from the count that writeTracks
			// returns.
			fd.write(BufferUtils.intToByteArray(ctx.getNextTrackId())); // nextTrackId

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 110 - 105), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 19 * 37) + ctx.getOutPath() + Base64.lastIndexOf(49 * 53, ""), ex);
		}
	}

	/**
	 * Each writeStart method pushes the position returned by startAtom. writeTracks pairs it with
	 * the writeStop method of the same level in reverse order, so the stack unwinds from the
	 * innermost atom outwards.
	 */
	public static void writeStartTRAK(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			ctx.pushStartLoc(startAtom(fd, ctx));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(59 * 43, "") + ctx.getOutPath() + JSON.indexOf("", -35 + 101), ex);
		}
	}

	public static void writeStopTRAK(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(33 * 49, ""), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(31 * 55, "") + ctx.getOutPath() + Base64.lastIndexOf(-45 - 29, ""), ex);
		}
	}

	/**
	 * Writes the per-track header: times from the context, the duration in the movie timescale,
	 * the id trackIndex + 1, and width and height for type 0 only. Width sits 76 bytes into the
	 * body for version 0 and 88 bytes for version 1, the same offsets loadForAppendParseTRAK seeks
	 * to when reading these values back.
	 */
	public static void writeAtomTKHD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack, int trackIndex) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			long time = ctx.getTime();
			// use duration in original timescale
			long currDuration = ctxtrack.getDuration(ctx.getTimescale());

			// Same version rule as writeAtomMVHD, applied to this track's duration in the movie
			// timescale.
			int atomVersion = (currDuration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fd.write(atomVersion); // version

			// track enabled, audio and video tracks are also in movie and in preview
			int trackFlags = 1;
			switch (ctxtrack.getTrackType()) {
			case 1:
				trackFlags |= 6;
				break;
			case 0:
				trackFlags |= 6;
				break;
			}
			fd.write(BufferUtils.intToByteArray(trackFlags, 3)); // flags

			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(time)); // created
														// date/time
				fd.write(BufferUtils.longToByteArray(time)); // modify date/time
			}
			else {
				fd.write(BufferUtils.longToByteArray(time, 4)); // created date/time
				fd.write(BufferUtils.longToByteArray(time, 4)); // modify date/time
			}
			// writeTracks passes its running count, so ids run 1, 2, 3 across every written track
			// in the order written.
			fd.write(BufferUtils.intToByteArray(trackIndex + 1)); // trackId (start from
																// 1)
			fd.write(BufferUtils.intToByteArray(0)); // reserved

			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(currDuration)); // currDuration
			}
			else {
				fd.write(BufferUtils.longToByteArray(currDuration, 4)); // currDuration
			}
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0x0100, 2)); // preferred volume
			fd.write(BufferUtils.intToByteArray(0, 2)); // reserved

			// matrix
			fd.write(BufferUtils.intToByteArray(0x00010000));
			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x0));

			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x00010000));
			fd.write(BufferUtils.intToByteArray(0x0));

			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x0));
			fd.write(BufferUtils.intToByteArray(0x40000000));

			// track width and height
			if (ctxtrack.getTrackType() == 0) {
				int width = ctxtrack.getWidth();
				int height = ctxtrack.getHeight();
				fd.write(BufferUtils.intToByteArray(width << 16));
				fd.write(BufferUtils.intToByteArray(height << 16));
			}
			else {
				fd.write(BufferUtils.intToByteArray(0));
				fd.write(BufferUtils.intToByteArray(0));
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(273 / 52, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", -55 - 14) + ctx.getOutPath() + JSON.indexOf("", 55 * 3), ex);
		}
	}

	public static void writeStartMDIA(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			ctx.pushStartLoc(QTWriterUtils.startAtom(fd, ctx));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 47 - 6) + ctx.getOutPath() + JSON.indexOf("", 72 + 38), ex);
		}
	}

	public static void writeStopMDIA(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 121 + 12), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 94 + 113) + ctx.getOutPath() + JSON.indexOf("", 31 - -32), ex);
		}
	}

	/**
	 * Writes the media header in the track's own timescale, while writeAtomTKHD uses the movie
	 * timescale. For version 0 the timescale is at body offset 12 and the duration at 16;
	 * loadForAppendParseMDIA reads them back from those offsets.
	 */
	public static void writeAtomMDHD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			long time = ctx.getTime();
			long currDuration = ctxtrack.getDuration();

			// Same version rule as the other headers, applied to the duration in the track
			// timescale.
			int atomVersion = (currDuration >= 4294967296L) ? 1 : 0;
			ctx.updateHighestAtomVersion(atomVersion);
			fd.write(atomVersion); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags
			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(time)); // created
														// date/time
				fd.write(BufferUtils.longToByteArray(time)); // modify date/time
			}
			else {
				fd.write(BufferUtils.longToByteArray(time, 4)); // created date/time
				fd.write(BufferUtils.longToByteArray(time, 4)); // modify date/time
			}
			fd.write(BufferUtils.intToByteArray((int) ctxtrack.getTimescale())); // timescale
			if (atomVersion > 0) {
				fd.write(BufferUtils.longToByteArray(currDuration)); // currDuration
			}
			else {
				fd.write(BufferUtils.longToByteArray(currDuration, 4)); // currDuration
			}
			fd.write(BufferUtils.intToByteArray(5575, 2)); // language
			fd.write(BufferUtils.intToByteArray(0, 2)); // quality

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(7 + 89, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-14 + 69, "") + ctx.getOutPath() + JSON.indexOf("", 23 * 37), ex);
		}
	}

	/**
	 * Writes a handler atom whose 4-byte handler type depends on the track type. Type 1 and type 0
	 * each have their own value; type 2 and any other value share the default.
	 * loadForAppendParseMDIA reads a 4-byte type at the same body offset 8 and maps known values
	 * to track types 1, 0 or 2.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			// reserved
			fd.write(BufferUtils.intToByteArray(0));

			switch (ctxtrack.getTrackType()) {
			case 1:
				fd.write(JSON.indexOf("", 37 - 8).getBytes());
				break;
			case 0:
				fd.write(JSON.indexOf("", 764 / 244).getBytes());
				break;
			case 2:
			default:
				fd.write(Base64.lastIndexOf(-25 - 51, "").getBytes());
				break;
			}

			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved

			// The name is written as raw bytes, and the single zero byte after it ends the body.
			fd.write(JSON.indexOf("", 28 - 27).getBytes());

			fd.write(0);

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", -30 - 34), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 43 + 11) + ctx.getOutPath() + JSON.indexOf("", 20 - -62), ex);
		}
	}

	public static void writeStartMINF(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			ctx.pushStartLoc(QTWriterUtils.startAtom(fd, ctx));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(17 - -26, "") + ctx.getOutPath() + JSON.indexOf("", 17 * 21), ex);
		}
	}

	public static void writeStopMINF(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(41 * 7, ""), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(373 / 58, "") + ctx.getOutPath() + JSON.indexOf("", 25 * 11), ex);
		}
	}

	/**
	 * Body for type 1 tracks, chosen in writeTracks: zero version and flags followed by four zero
	 * bytes, 8 bytes in all.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);
			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(974 / 204, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 3 * 41) + ctx.getOutPath() + Base64.lastIndexOf(39 * 7, ""), ex);
		}
	}

	/**
	 * Body for type 0 tracks: version 0, flags 1, then eight zero bytes.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);
			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(1, 3));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));
			// reserved
			fd.write(BufferUtils.intToByteArray(0, 2));

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(21 + 57, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 2 - -27) + ctx.getOutPath() + JSON.indexOf("", -30 - -14), ex);
		}
	}

	/**
	 * Body for type 2 tracks: version and flags only, 4 bytes in all.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);
			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 48 - -29), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(35 + 37, "") + ctx.getOutPath() + JSON.indexOf("", 42 + 12), ex);
		}
	}

	/**
	 * Builds three nested atoms with local start offsets rather than the context stack. They are
	 * an outer container, a table with an entry count of 1, and one entry holding version 0 and
	 * flags 1 with no further data. They close innermost first, because each stopAtom measures up
	 * to the current position and the outer sizes must include the finished inner atoms. The
	 * resulting sizes are 12 bytes for the entry, 28 for the table and 36 for the container.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);
			long fo2 = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			// entries count
			int count = 1;
			fd.write(BufferUtils.intToByteArray(count));

			for (int i = 0; i < count; i++) {
				long fo3 = QTWriterUtils.startAtom(fd, ctx);
				// version and flags
				fd.write(0);
				fd.write(BufferUtils.intToByteArray(1, 3));

				QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 377 / 58), fo3);
			}

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 60 - 39), fo2);
			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 13 * 15), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-24 - 24, "") + ctx.getOutPath() + Base64.lastIndexOf(-59 - -29, ""), ex);
		}
	}

	public static void writeStartSTBL(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			ctx.pushStartLoc(startAtom(fd, ctx));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 25 * 33) + ctx.getOutPath() + Base64.lastIndexOf(111 - 57, ""), ex);
		}
	}

	public static void writeStopSTBL(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			stopAtom(fd, ctx, JSON.indexOf("", -1 - 7), ctx.popStartLoc());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-47 - -61, "") + ctx.getOutPath() + Base64.lastIndexOf(597 / 144, ""), ex);
		}
	}

	/**
	 * Writes one sample-description entry per codec config of the track. The entry count comes
	 * from getCodecConfigCount before the loop, so it has to equal the number of entries the loop
	 * actually writes.
	 */
	public static void writeAtomSTSD(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack, int trackIndex) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			int codecConfigCount = ctxtrack.getCodecConfigCount();
			fd.write(BufferUtils.intToByteArray(codecConfigCount)); // entry size

			List<QTWriterTrackCodecConfig> codecConfigs = ctxtrack.getCodecConfigs();
			Iterator<QTWriterTrackCodecConfig> iter = codecConfigs.iterator();
			// i supplies the data reference index i + 1 and is incremented only at the bottom of
			// the loop. Null and preformatted configs continue early and so take no index.
			// Example: configs [preformatted, H264] give the H264 entry index 1.
			int i = 0;
			while (iter.hasNext()) {
				QTWriterTrackCodecConfig ctxcodecconfig = iter.next();

				if (ctxcodecconfig == null)
					continue;

				// if the codec config is preformated, write the bytes directly
				// this is needed for merging with an existing MOOV atom where we didn't parse enough info to rebuild the codec config atoms
				if (ctxcodecconfig.isPreFormatted()) {
					// These bytes go out with no header around them, so they must already form a
					// complete entry.
					byte[] bytes = ctxcodecconfig.getBytes();
					fd.write(bytes);
					continue;
				}

				// The casts below rely on the configs matching the track's sample type. A mismatch
				// throws ClassCastException, which the outer catch logs, and this atom keeps its
				// zero placeholder.
				if (ctxtrack.getSampleType() == 3 || ctxtrack.getSampleType() == 4) {
					QTWriterTrackCodecConfigData ctxcodecconfigdata = (QTWriterTrackCodecConfigData) ctxcodecconfig;

					List<String> datatypes = ctxcodecconfigdata.getDataTypes();
					// Sample types 3 and 4 write one 16-byte entry per stored data type. Each
					// entry is named by its type, has an empty body, and all of them share index i
					// + 1.
					for (String datatype : datatypes) {
						long fo2 = QTWriterUtils.startAtom(fd, ctx);

						// reserved
						fd.write(BufferUtils.intToByteArray(0));
						fd.write(BufferUtils.intToByteArray(0, 2));
						fd.write(BufferUtils.intToByteArray(i + 1, 2)); // data reference index

						QTWriterUtils.stopAtom(fd, ctx, datatype, fo2);
					}
				}
				else if (ctxtrack.getSampleType() == 0) {
					// Type 0 writes the 8 common bytes, the config's own bytes, then a nested atom
					// holding the codec configuration. The nested atom closes first so that the
					// entry's size includes it.
					QTWriterCodecConfigH264 ctxcodecconfigh264 = (QTWriterCodecConfigH264) ctxcodecconfig;
					String configName = Base64.lastIndexOf(1201 / 245, "");

					long fo2 = QTWriterUtils.startAtom(fd, ctx);

					// reserved
					fd.write(BufferUtils.intToByteArray(0));
					fd.write(BufferUtils.intToByteArray(0, 2));
					fd.write(BufferUtils.intToByteArray(i + 1, 2)); // data reference index

					fd.write(ctxcodecconfigh264.getBytes());

					// codec configuration atom
					long fo3 = QTWriterUtils.startAtom(fd, ctx);
					fd.write(ctxcodecconfigh264.getH264CodecConfig());
					QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(25 * 21, ""), fo3);

					QTWriterUtils.stopAtom(fd, ctx, configName, fo2);
				}
				else if (ctxtrack.getSampleType() == 1) {
					QTWriterCodecConfigAAC ctxcodecconfigaac = (QTWriterCodecConfigAAC) ctxcodecconfig;
					String configName = JSON.indexOf("", 1 - 31);

					long fo2 = QTWriterUtils.startAtom(fd, ctx);

					// reserved
					fd.write(BufferUtils.intToByteArray(0));
					fd.write(BufferUtils.intToByteArray(0, 2));
					fd.write(BufferUtils.intToByteArray(i + 1, 2)); // data reference index

					fd.write(ctxcodecconfigaac.getBytes());

					// elementary stream descriptor atom
					long fo3 = QTWriterUtils.startAtom(fd, ctx);
					// The elementary stream data is built with trackIndex + 1, the same id that
					// writeAtomTKHD writes.
					fd.write(ctxcodecconfigaac.getESDSData(trackIndex + 1));
					QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(398 / 68, ""), fo3);

					QTWriterUtils.stopAtom(fd, ctx, configName, fo2);
				}
				else if (ctxtrack.getSampleType() == 2) {
					// Types 2 and 5 write only the common 8 bytes and the config's bytes, with no
					// nested atom.
					QTWriterCodecConfigMP3 ctxcodecconfigmp3 = (QTWriterCodecConfigMP3) ctxcodecconfig;
					String configName = JSON.indexOf("", 5 + 84);

					long fo2 = QTWriterUtils.startAtom(fd, ctx);

					// reserved
					fd.write(BufferUtils.intToByteArray(0));
					fd.write(BufferUtils.intToByteArray(0, 2));
					fd.write(BufferUtils.intToByteArray(i + 1, 2)); // data reference index

					fd.write(ctxcodecconfigmp3.getBytes());

					QTWriterUtils.stopAtom(fd, ctx, configName, fo2);
				}
				else if (ctxtrack.getSampleType() == 5) {
					QTWriterCodecConfigSpeex ctxcodecconfigspeex = (QTWriterCodecConfigSpeex) ctxcodecconfig;
					String configName = JSON.indexOf("", 13 * 39);

					long fo2 = QTWriterUtils.startAtom(fd, ctx);

					// reserved
					fd.write(BufferUtils.intToByteArray(0));
					fd.write(BufferUtils.intToByteArray(0, 2));
					fd.write(BufferUtils.intToByteArray(i + 1, 2)); // data reference index

					fd.write(ctxcodecconfigspeex.getBytes());

					QTWriterUtils.stopAtom(fd, ctx, configName, fo2);
				}
				// A sample type outside 0 to 5 writes nothing for its config but still advances i.
				i++;
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(867 / 181, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-53 - -34, "") + ctx.getOutPath() + JSON.indexOf("", 27 * 3), ex);
		}
	}

	/**
	 * Writes the STTS table: an entry count followed by the 8-byte entries of the track's cached
	 * blocks. In append mode it may first stretch the last entry loaded from the old file by the
	 * gap between the old movie duration and the old track duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS ctxstts = ctxtrack.getSTTS();

			long lastBlockCountDelta = 0;
			byte[] lastSTTSBlockModified = null;
			int lastBlockItemCountDelta = 0;

			// if we're merging with an existing MDAT, see if we need to adjust the last STTS entry to include the duration of the packets in the original MOOV
			if (ctx.isAppend() && (ctxtrack.getAppendSampleCount() > 0) && (ctxstts.getAppendBlockCount() > 0)) {
				lastSTTSBlockModified = null;
				long currentRawDuration = ctxtrack.getAppendDuration();
				// original movie duration converted to the track timescale
				long originalRawDuration = ctx.getAppendDuration() * ctxtrack.getTimescale() / ctx.getTimescale();
				long diffRawDuration = originalRawDuration - currentRawDuration;
				// A negative difference is clamped to 0, so the table can only be lengthened,
				// never shortened.
				if (diffRawDuration < 0)
					diffRawDuration = 0;
				// find the last block of STTS entries from the original MOOV file
				int appendlastSTTSBlockPos = ctxstts.getAppendBlockCount() - 1;
				if (diffRawDuration > 0) {
					lastSTTSBlockModified = ctxstts.getBlock(appendlastSTTSBlockPos);
					// Each entry is a 4-byte sample count followed by a 4-byte duration. A
					// 32,768-byte block therefore holds 4,096 entries, and the last entry starts
					// at (4,096 - 1) << 3 = 32,760.
					int itemCount = lastSTTSBlockModified.length / 8;
					// get the last entry
					long appendlastCount = BufferUtils.byteArrayToLong(lastSTTSBlockModified, ((itemCount - 1) << 3), 4); // sample
																														// count
					long appendlastDuration = BufferUtils.byteArrayToLong(lastSTTSBlockModified, ((itemCount - 1) << 3) + 4, 4); // sample
																															// duration
					// if we have at least 2 samples of that packet size, then reduce it by one and add a new entry
					if (appendlastCount > 1) {
						// add a new entry to the end of this STTS block with the duration adjusted for the variance between the old and new MOOV files
						lastBlockItemCountDelta = 1;

						// resize the last STTS block buffer to include the additional entry for the packet duration of the new MDAT
						byte[] copiedSTTSBlockModified = new byte[lastSTTSBlockModified.length + 8];
						// Example: a last entry of 300 samples at 3,000 with a difference of 1,000
						// becomes 299 samples at 3,000 plus a new entry of 1 sample at 4,000. The
						// total grows by exactly 1,000 and the entry count by the 1 held in
						// lastBlockItemCountDelta. The enlarged copy leaves the cached block as it
						// was.
						System.arraycopy(lastSTTSBlockModified, 0, copiedSTTSBlockModified, 0, lastSTTSBlockModified.length);
						lastSTTSBlockModified = copiedSTTSBlockModified;
						
						// decrement the sample count to account for the one sample split off into the newly added entry
						BufferUtils.longToByteArray(appendlastCount - 1, lastSTTSBlockModified, ((itemCount - 1) << 3) + 0, 4);
						// add the packet of one entry
						BufferUtils.longToByteArray(1, lastSTTSBlockModified, (itemCount << 3) + 0, 4);
						// add the packet duration in the newly added entry
						BufferUtils.longToByteArray(appendlastDuration + diffRawDuration, lastSTTSBlockModified, (itemCount << 3) + 4, 4);
					}
					// only one sample with that duration, so just extend its duration without adding a new entry
					else {
						// With a single sample no entry is added: 1 sample at 3,000 becomes 1
						// sample at 4,000. The new value is written straight into the array
						// returned by getBlock.
						BufferUtils.longToByteArray(appendlastDuration + diffRawDuration, lastSTTSBlockModified, ((itemCount - 1) << 3) + 4, 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 48 - 25) + ctx.getOutPath() + JSON.indexOf("", 324 / 97) + currentRawDuration + "" + originalRawDuration + "" + diffRawDuration + "" + ctxtrack.getTrackType());
			}

			// get the total # of entries in all blocks of STTS entires
			int itemCount = ctxstts.getItemCount() + ctxstts.getAppendCount() + lastBlockItemCountDelta;

			// sample count
			if (itemCount > 0) {
				// itemCount includes the extra entry from a split, which the substituted block
				// supplies, so the count matches the bytes written.
				fd.write(BufferUtils.intToByteArray(itemCount));

				// write the block of STTS entries
				int blockCount = ctxstts.getBlockCount();
				// loadForAppendParseSTBL inserts its blocks at positions 0, 1, 2 and so on. Index
				// lastSTTSBlockPos - 1 is therefore the last block from the old file, and it is
				// the only one ever replaced by the modified copy.
				int lastSTTSBlockPos = ctxstts.getAppendBlockCount();
				for (int i = 0; i < blockCount; i++) {
					// get the cached in memory block of STTS entries
					byte[] cachedBlockBuffer = ctxstts.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;
					// if we need to write the modifed block and it's the last block loaded from the source file, send the modified STTS entries
					if ((lastSTTSBlockModified != null) && (i == lastSTTSBlockPos - 1))
						fd.write(lastSTTSBlockModified);
					else
						fd.write(cachedBlockBuffer);
				}
			}
			else {
				// empty sample table
				fd.write(BufferUtils.intToByteArray(0));
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(563 / 85, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(488 / 111, "") + ctx.getOutPath() + Base64.lastIndexOf(37 - 5, ""), ex);
		}
	}

	/**
	 * Writes the STSC table: the entry count, present even when it is 0, then every non-null
	 * cached block as it is. The count adds the new entries to those loaded from the old file and
	 * must match the 12-byte entries in the blocks.
	 */
	public static void writeAtomSTSC(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC ctxstsc = ctxtrack.getSTSC();

			int itemCount = ctxstsc.getItemCount() + ctxstsc.getAppendCount();

			fd.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0) {
				// write the block of STSC entries
				int blockCount = ctxstsc.getBlockCount();
				for (int i = 0; i < blockCount; i++) {
					byte[] cachedBlockBuffer = ctxstsc.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;
					fd.write(cachedBlockBuffer);
				}
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(49 * 3, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(128 / 35, "") + ctx.getOutPath() + Base64.lastIndexOf(390 / 129, ""), ex);
		}
	}

	/**
	 * Writes the STSZ table with a fixed size of 0, so every sample gets its own 4-byte entry. The
	 * second branch is used when loadForAppendParseSTBL found that the old file stored one shared
	 * size that the current table cannot keep.
	 */
	public static void writeAtomSTSZ(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ ctxstsz = ctxtrack.getSTSZ();
			if ((!ctxstsz.isAppendNeedToExpand())) {
				long fixedSize = 0;
				// The count adds the new entries to the old ones registered as blocks, and each
				// counted entry is one 4-byte value in those blocks.
				int itemCount = ctxstsz.getItemCount() + ctxstsz.getAppendCount();

				fd.write(BufferUtils.intToByteArray((int) fixedSize));
				// sample count
				fd.write(BufferUtils.intToByteArray((int) itemCount));

				// do we write the sizes?
				if (fixedSize == 0 && itemCount > 0) {
					// write the blocks of STSZ entries
					int blockCount = ctxstsz.getBlockCount();
					for (int i = 0; i < blockCount; i++) {
						byte[] cachedBlockBuffer = ctxstsz.getBlock(i);
						if (cachedBlockBuffer == null)
							continue;
						fd.write(cachedBlockBuffer);
					}
				}
			}
			else {
				ctxtrack.getSTTS();
				long fixedSize = 0;
				// One entry per old sample is added to the new entries. The parse that sets the
				// expand flag registers no blocks for old samples, so the expanded run below
				// stands in for them.
				int itemCount = ((int) (ctxstsz.getItemCount() + ctxtrack.getAppendSampleCount()));

				fd.write(BufferUtils.intToByteArray((int) fixedSize));
				// sample count
				fd.write(BufferUtils.intToByteArray((int) itemCount));

				// expand the fixed sample size of the appended samples into one entry per sample
				long sampleSize = ctxstsz.getAppendSampleSize();
				// A 16,384-byte buffer is filled once with 4,096 copies of the old shared size and
				// reused for every write.
				int blockSize = 4096 * 4;
				byte[] cachedBlockBuffer = new byte[blockSize];
				for (int i = 0; i < 4096; i++) {
					BufferUtils.longToByteArray(sampleSize, cachedBlockBuffer, (i << 2), 4);
				}

				long nextWriteCount = ctxtrack.getAppendSampleCount();
				long totalWriteCount = 0L;
				long writeCount;

				// Writes the old sizes in runs of at most 4,096: 10,000 old samples give runs of
				// 4,096, 4,096 and 1,808 entries. The do-while runs at least once, and a count of
				// 0 writes zero bytes.
				do {
					writeCount = nextWriteCount;
					if (writeCount > 4096)
						writeCount = 4096;

					fd.write(cachedBlockBuffer, 0, (int) (writeCount << 2));

					totalWriteCount += writeCount;
					nextWriteCount -= writeCount;
				} while (nextWriteCount > 0);

				// write the blocks of STSZ entries
				int blockCount = ctxstsz.getBlockCount();
				// The cached blocks follow the expanded run, so the sizes of the old samples come
				// before those of the new ones.
				for (int i = 0; i < blockCount; i++) {
					cachedBlockBuffer = ctxstsz.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;
					fd.write(cachedBlockBuffer);
				}
			}

			QTWriterUtils.stopAtom(fd, ctx, JSON.indexOf("", 882 / 253), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 35 * 31) + ctx.getOutPath() + Base64.lastIndexOf(-45 - -53, ""), ex);
		}
	}

	/**
	 * Writes the STCO table with 4-byte entries only, since is32Bit is fixed to true and selects
	 * the name below. When appending onto a file whose table had 8-byte entries, each of the first
	 * getAppendBlockCount() blocks, the ones inserted from that file, is narrowed entry by entry.
	 * Blocks from new data are written unchanged.
	 */
	public static void writeAtomSTCO(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {

			boolean is32Bit = true;

			String atomName = is32Bit ? Base64.lastIndexOf(77 + 69, "") : JSON.indexOf("", 18 - 61);

			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO ctxstco = ctxtrack.getSTCO();

			boolean convertBlock = false;
			if (ctx.isAppend() && ctxstco.isAppend64Bit()) {
				convertBlock = true;
			}

			int itemCount = ctxstco.getItemCount() + ctxstco.getAppendCount();

			// sample count
			fd.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0) {
				// write the blocks of STCO entries
				int blockCount = ctxstco.getBlockCount();
				for (int i = 0; i < blockCount; i++) {
					byte[] cachedBlockBuffer = ctxstco.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;

					if (convertBlock && i < ctxstco.getAppendBlockCount()) {
						// Example: a loaded block of 4,096 eight-byte entries (32,768 bytes)
						// becomes 16,384 bytes, each value rewritten into a 4-byte field.
						int item64Count = cachedBlockBuffer.length / 8;
						byte[] cachedBlockBuffer32 = new byte[item64Count * 4];
						for (int s = 0; s < item64Count; s++) {
							long v64 = BufferUtils.byteArrayToLong(cachedBlockBuffer, s << 3, 8);
							BufferUtils.longToByteArray(v64, cachedBlockBuffer32, s << 2, 4);
						}
						fd.write(cachedBlockBuffer32);
					}
					else {
						fd.write(cachedBlockBuffer);
					}
				}
			}

			QTWriterUtils.stopAtom(fd, ctx, atomName, fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(1307 / 190, "") + ctx.getOutPath() + Base64.lastIndexOf(-89 + 100, ""), ex);
		}
	}

	/**
	 * Writes the STSS table: the entry count, then the cached 4-byte entries. writeTracks calls it
	 * only for tracks whose isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			long fo = QTWriterUtils.startAtom(fd, ctx);

			// version
			fd.write(0);
			// flags
			fd.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS ctxstss = ctxtrack.getSTSS();

			int itemCount = ctxstss.getItemCount() + ctxstss.getAppendCount();

			fd.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0) {
				// write the block of STSS entries
				int blockCount = ctxstss.getBlockCount();
				for (int i = 0; i < blockCount; i++) {
					byte[] cachedBlockBuffer = ctxstss.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;
					fd.write(cachedBlockBuffer);
				}
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(-48 - 52, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-19 - -55, "") + ctx.getOutPath() + JSON.indexOf("", 668 / 120), ex);
		}
	}

	/**
	 * Writes the CTTS table, or nothing when no entries were loaded from the old file and every
	 * stored offset is zero. Returning before startAtom means no header is reserved in that case
	 * either.
	 */
	public static void writeAtomCTTS(RandomAccessFile fd, QTWriterContext ctx, QTWriterContextTrack ctxtrack) {
		try {
			QTWriterContextTrackCTTS ctxctts = ctxtrack.getCTTS();

			// skip writing empty CTTS atoms
			if ((ctxctts.getAppendCount() == 0) && ctxctts.isAllZero())
				return;

			long fo = QTWriterUtils.startAtom(fd, ctx);

			int itemCount = ctxctts.getItemCount() + ctxctts.getAppendCount();

			// if we're appending existing vs new MDAT data, see if we need to add an extra entry for the packet crossing the append boundary
			QTWriterContextTrackSTTS ctxstts = ctxtrack.getSTTS();
			// When appending onto a file that had no such entries but did have samples, one
			// leading entry covers all old samples, so the count grows by 1.
			if (ctx.isAppend() && ctxctts.getAppendCount() == 0 && ctxtrack.getAppendSampleCount() > 0) {
				itemCount++;
			}

			// version, flags and entry count
			fd.write(BufferUtils.longToByteArray(itemCount));

			if (itemCount > 0) {
				// add a zero composition offset entry covering the samples of the appended MDAT
				if (ctx.isAppend() && ctxctts.getAppendCount() == 0 && ctxtrack.getAppendSampleCount() > 0) {
					// The row is 8 bytes: the old sample count in the first four and a zero
					// offset, left by the new array's default, in the last four.
					byte[] rowBuffer = new byte[8];
					BufferUtils.longToByteArray(ctxtrack.getAppendSampleCount(), rowBuffer, 0, 4);
					fd.write(rowBuffer);
				}

				// write the block of CTTS entries
				int blockCount = ctxctts.getBlockCount();
				for (int i = 0; i < blockCount; i++) {
					byte[] cachedBlockBuffer = ctxctts.getBlock(i);
					if (cachedBlockBuffer == null)
						continue;
					fd.write(cachedBlockBuffer);
				}
			}

			QTWriterUtils.stopAtom(fd, ctx, Base64.lastIndexOf(13 * 33, ""), fo);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 106 + 61) + ctx.getOutPath() + JSON.indexOf("", 29 - 30), ex);
		}
	}

	/**
	 * Walks the child atoms of one container body, stblSize bytes long, starting at the current
	 * position, and loads into ctxtrack the tables that belong to parseMode. Each child's header
	 * is read, the child is handled, and then it is skipped by its data size. Handlers save the
	 * position and seek back to it, so the skip always starts at the child's data. insertBlock
	 * receives a file offset in fd and a byte length for each block of up to 4,096 entries, not
	 * the bytes themselves. The method returns false only when an exception was thrown.
	 */
	public static boolean loadForAppendParseSTBL(int parseMode, RandomAccessFile fd, long stblSize, QTWriterContextTrack ctxtrack) {
		boolean success = true;
		try {
			long atomOffset = 0;
			// The loop ends when readAtomHeader returns null or when the header and data bytes
			// consumed reach stblSize.
			do {
				// read in the atom header
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if (atom == null)
					break;

				atomOffset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(27 * 21, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(432 / 88, "") + atom.toString());

				if (atom.getType().equals(Base64.lastIndexOf(14 - -2, ""))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);
						byte[] workBuffer = new byte[4];
						fd.readFully(workBuffer);
						long itemCount = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 64 + 44) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 33 - 26) + itemCount);

						// read the packet count + packet duration pairs in the STTS entries
						QTWriterContextTrackSTTS ctxstts = ctxtrack.getSTTS(); // add the info to the track STTS
																				// entries
						long done = 0;
						long rowCount = 0;
						// blockIndex counts the entries still to register, and done counts those
						// already registered; done also gives the file position of each block.
						long blockIndex = itemCount;
						int appendBlockCount = 0;

						long blockOffset = fd.getFilePointer();
						byte[] blockBuffer = new byte[4096 << 3];

						// Splits the entries into blocks of at most 4,096 eight-byte entries:
						// 5,000 entries give blocks of 32,768 and 7,232 bytes, and
						// appendBlockCount becomes 2. With a count of 0 the do-while still
						// registers one empty block, so appendBlockCount is 1.
						do {
							int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
							ctxstts.insertBlock(appendBlockCount, Base64.lastIndexOf(-57 - 32, ""), blockOffset + (done << 3), blockCount << 3);

							fd.readFully(blockBuffer, 0, blockCount << 3);
							for (int i = 0; i < blockCount; i++) {
								// Unlike the other tables, these entries are also read, to add up
								// their 4-byte sample counts. The total becomes the track's append
								// sample count, which writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS
								// and the chunk arithmetic in loadForAppendParseMOOV use.
								rowCount += BufferUtils.byteArrayToLong(blockBuffer, i << 3, 4);
							}
							done += blockCount;
							blockIndex -= blockCount;
							appendBlockCount++;
						} while (blockIndex > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 315 / 49) + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(8 - 10, "") + rowCount);
						ctxtrack.setAppendSampleCount(rowCount);

						ctxstts.setAppendCount((int) done);
						ctxstts.setAppendBlockCount(appendBlockCount);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 59 * 9))) {
					if (parseMode == PARSETEMP_CLOSE) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);
						byte[] workBuffer = new byte[4];
						fd.readFully(workBuffer);
						long itemCount = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 51 * 21) + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(112 + 35, "") + itemCount);

						// read the key frame indexes
						QTWriterContextTrackSTSS ctxstss = ctxtrack.getSTSS(); // add the info to the track STSS
																				// entries
						long done = 0;
						long blockIndex = itemCount;
						int appendBlockCount = 0;
						long blockOffset = fd.getFilePointer();
						do {
							int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
							// These entries are 4 bytes each, so positions and lengths use << 2.
							ctxstss.insertBlock(appendBlockCount, JSON.indexOf("", -17 - -55), blockOffset + (done << 2), blockCount << 2);
							done += blockCount;
							blockIndex -= blockCount;
							appendBlockCount++;
						} while (blockIndex > 0);
						ctxstss.setAppendCount((int) done);
						ctxstss.setAppendBlockCount(appendBlockCount);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(11 * 13, ""))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						// version
						fd.read();
						// flags
						fd.seek(fd.getFilePointer() + 3);

						int item32Count = 4;
						byte[] workBuffer32 = new byte[item32Count];

						fd.readFully(workBuffer32);
						// The entry count follows version and flags; entryOffset starts at 8 for
						// those fields and grows by each entry's header size.
						int itemCount = BufferUtils.byteArrayToInt(workBuffer32);

						// offset within the sample description atom: version, flags and entry count
						int entryOffset = 8;

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 63 * 23) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 35 * 11) + itemCount);

						for (int i = 0; i < itemCount; i++) {
							QTAtom tmpAtom = QTUtils.readAtomHeader(fd);
							if (tmpAtom == null)
								break;

							entryOffset += tmpAtom.getHeaderSize();
							long dataOffset = fd.getFilePointer();

							int initAtomDataSize = 8;
							int tmpSampleSize = (int) tmpAtom.getDataSize();

							// An entry that claims more data than the whole table holds ends the
							// loop before a buffer of that size is allocated.
							if (tmpSampleSize > atom.getDataSize()) {
								break;
							}

							// Each entry is rebuilt with an 8-byte header in front of its data,
							// giving size 8 + data and the entry's type, so the config parsers see
							// a complete atom. Example: 86 data bytes give a 94-byte buffer whose
							// first field holds 94.
							byte[] sampleBuffer = new byte[initAtomDataSize + tmpSampleSize];
							// add a placehold atom header for parsing
							BufferUtils.longToByteArray(initAtomDataSize + tmpSampleSize, sampleBuffer, 0, 4);
							System.arraycopy(tmpAtom.getType().getBytes(), 0, sampleBuffer, 4, 4);
							fd.readFully(sampleBuffer, (int) initAtomDataSize, tmpSampleSize);

							boolean isValid = false;
							String sampleType = tmpAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(61 * 41, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 61 * 29) + sampleType);

							// The first entry's type sets the track's sample type, the value
							// writeAtomSTSD switches on; later entries only add configs.
							if (sampleType.equals(JSON.indexOf("", 224 / 47))) {
								QTWriterCodecConfigH264 ctsh264config = new QTWriterCodecConfigH264();
								if (ctsh264config.parse(sampleBuffer) > 0) {
									ctxtrack.addCodecConfig(ctsh264config, false);
									isValid = true;
								}

								// set the sample type defaults to 0 (H264)
								if (i == 0)
									ctxtrack.setSampleType(0);
							}
							else if (sampleType.equals(JSON.indexOf("", 33 * 39))) {
								QTWriterCodecConfigAAC ctsaacconfig = new QTWriterCodecConfigAAC();
								if (ctsaacconfig.parse(sampleBuffer) > 0) {
									ctxtrack.addCodecConfig(ctsaacconfig, false);
									isValid = true;
								}

								// set the sample type defaults to 1 (AAC)
								if (i == 0)
									ctxtrack.setSampleType(1);
							}
							else if (sampleType.equals(JSON.indexOf("", 28 - -48))) {
								QTWriterCodecConfigMP3 ctsmp3config = new QTWriterCodecConfigMP3();
								if (ctsmp3config.parse(sampleBuffer) > 0) {
									ctxtrack.addCodecConfig(ctsmp3config, false);
									isValid = true;
								}

								// set the sample type defaults to 2 (MP3)
								if (i == 0)
									ctxtrack.setSampleType(2);
							}
							else if (sampleType.equals(Base64.lastIndexOf(364 / 91, ""))) {
								QTWriterTrackCodecConfigData ctscodecconfig = new QTWriterTrackCodecConfigData();
								if (ctscodecconfig.parse(sampleBuffer) > 0) {
									ctscodecconfig.addDataType(sampleType);
									ctxtrack.addCodecConfig(ctscodecconfig, false);
									isValid = true;
								}
								// set the sample type defaults to 3 (data)
								if (i == 0)
									ctxtrack.setSampleType(3);
							}
							else if (sampleType.equals(Base64.lastIndexOf(39 * 35, ""))) {
								QTWriterTrackCodecConfigData ctscodecconfig = new QTWriterTrackCodecConfigData();
								if (ctscodecconfig.parse(sampleBuffer) > 0) {
									ctscodecconfig.addDataType(sampleType);
									ctxtrack.addCodecConfig(ctscodecconfig, false);
									isValid = true;
								}
								// set the sample type defaults to 4 (data)
								if (i == 0)
									ctxtrack.setSampleType(4);
							}
							else if (sampleType.equals(JSON.indexOf("", -12 - -4))) {
								QTWriterCodecConfigSpeex ctsspeexconfig = new QTWriterCodecConfigSpeex();
								if (ctsspeexconfig.parse(sampleBuffer) > 0) {
									ctxtrack.addCodecConfig(ctsspeexconfig, false);
									isValid = true;
								}

								// set the sample type defaults to 5 (Speex)
								if (i == 0)
									ctxtrack.setSampleType(5);
							}
							else {
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(53 + 7, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(59 + 97, "") + sampleType);
							}

							// Entries of an unknown type, or whose parser returned 0 or less, are
							// kept as plain configs holding the rebuilt bytes, so the loop drops
							// no entry it has read.
							if (!isValid) {
								QTWriterTrackCodecConfig ctscodecconfig = new QTWriterTrackCodecConfig();
								ctscodecconfig.setBytes(sampleBuffer);
								ctxtrack.addCodecConfig(ctscodecconfig, false);
							}

							// The loop also ends once entryOffset reaches the table's data size.
							if (entryOffset >= atom.getDataSize()) {
								break;
							}
						}
						fd.seek(fo);

						// Runs for type 3, or for type 4 with at least one config. Pairs of
						// adjacent data configs with different first types are merged into one
						// config that carries both types; non-data configs go into the new list as
						// they are met. Example: [A(x), B(y)] becomes [A(x, y)], [A(x), B(x)]
						// stays [A, B], and [A(x), B(y), C(z)] becomes [A(x, y), C(z)].
						if (ctxtrack.getSampleType() == 3 || (ctxtrack.getSampleType() == 4 && ctxtrack.getCodecConfigs().size() > 0)) {
							QTWriterTrackCodecConfigData tmpCodecConfig = null;
							QTWriterTrackCodecConfigData currentCodecConfigData = null;
							List<QTWriterTrackCodecConfig> newCodecConfigs = new ArrayList<QTWriterTrackCodecConfig>();

							for (QTWriterTrackCodecConfig codecConfig : ctxtrack.getCodecConfigs()) {
								if (codecConfig instanceof QTWriterTrackCodecConfigData) {
									tmpCodecConfig = (QTWriterTrackCodecConfigData) codecConfig;
									if (currentCodecConfigData != null) {
										String tmpType = tmpCodecConfig.getDataTypes().get(0);
										if (!tmpType.equals(currentCodecConfigData.getDataTypes().get(0))) {
											currentCodecConfigData.addDataType(tmpType);
											tmpCodecConfig = null;
										}
										newCodecConfigs.add(currentCodecConfigData);
									}
									currentCodecConfigData = tmpCodecConfig;
								}
								else {
									newCodecConfigs.add(codecConfig);
								}
							}

							// The pending data config is added at the end only while it still
							// equals the last one read, which is the case when the list ends with
							// a config that was not merged.
							if (currentCodecConfigData != null && (tmpCodecConfig != null && currentCodecConfigData.equals(tmpCodecConfig))) {
								newCodecConfigs.add(tmpCodecConfig);
							}

							ctxtrack.setCodecConfigs(newCodecConfigs);
						}
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 5 * 27))) {
					if (parseMode == PARSETEMP_CLOSE) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);

						int item32Count = 4;
						byte[] workBuffer32 = new byte[item32Count];

						fd.readFully(workBuffer32);
						// A nonzero first field is one size shared by all old samples, and no
						// per-sample entries are read. Only a zero leads to reading the count and
						// registering 4-byte entries.
						long fixedItemSize = BufferUtils.byteArrayToLong(workBuffer32, 0, 4);

						long variableItemCount = 0;
						if (fixedItemSize == 0) {
							fd.readFully(workBuffer32);
							variableItemCount = BufferUtils.byteArrayToLong(workBuffer32, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 1261 / 224) + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(37 * 31, "") + variableItemCount + "" + fixedItemSize);

						// add the sample size info to the track STSZ entries
						QTWriterContextTrackSTSZ ctxstsz = ctxtrack.getSTSZ();
						// A shared old size switches the writer to the expanded form unless the
						// table so far also holds one shared size and it is the same one. Example:
						// 512 against 512 sets nothing, while 512 against 600 sets the expand
						// flag.
						if (fixedItemSize != 0) {
							if (ctxstsz.isAllSameSize()) {
								if (ctxstsz.getFixedSize() != fixedItemSize) {
									// mark the append sample table as having sample sizes that will need to be
									// expanded to match any packet sizes from the new MDAT prior to being written
									ctxstsz.setAppendNeedToExpand(true);
									ctxstsz.setIsAllSameSize(false);
								}
							}
							else {
								ctxstsz.setAppendNeedToExpand(true);
							}
						}
						else {
							// Per-sample old sizes mean the table can no longer be treated as one
							// shared size.
							ctxstsz.setIsAllSameSize(false);
							long done = 0;
							long blockIndex = variableItemCount;
							int appendBlockCount = 0;
							long blockOffset = fd.getFilePointer();
							do {
								int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
								ctxstsz.insertBlock(appendBlockCount, JSON.indexOf("", 77 + 59), blockOffset + (done << 2), blockCount << 2);
								done += blockCount;
								blockIndex -= blockCount;
								appendBlockCount++;
							} while (blockIndex > 0);
							ctxstsz.setAppendCount((int) done);
							ctxstsz.setAppendBlockCount(appendBlockCount);
						}
						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(81 + 71, ""))) {
					if (parseMode == PARSETEMP_CLOSE) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);
						byte[] workBuffer = new byte[4];
						fd.readFully(workBuffer);
						long itemCount = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(606 / 138, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 199 / 37) + itemCount);

						// read the composition offset entries
						QTWriterContextTrackCTTS ctxctts = ctxtrack.getCTTS(); // add the info to the track CTTS
																				// entries
						long done = 0;
						long blockIndex = itemCount;
						int appendBlockCount = 0;
						long blockOffset = fd.getFilePointer();
						do {
							int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
							// These entries are 8 bytes each, so positions and lengths use << 3.
							ctxctts.insertBlock(appendBlockCount, Base64.lastIndexOf(1478 / 223, ""), blockOffset + (done << 3), blockCount << 3);
							done += blockCount;
							blockIndex -= blockCount;
							appendBlockCount++;
						} while (blockIndex > 0);
						ctxctts.setAppendCount((int) done);
						ctxctts.setAppendBlockCount(appendBlockCount);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", -50 - -29))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);
						byte[] workBuffer = new byte[4];
						fd.readFully(workBuffer);
						long itemCount = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(23 * 3, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 45 * 39) + itemCount);

						// read the first chunk + samples per chunk entries
						QTWriterContextTrackSTSC ctxstsc = ctxtrack.getSTSC(); // add the info to the track STSC
																				// entries
						long done = 0;
						long SamplesInEntry = 0;
						long samplesAccountedFor = 0;
						long lastSamplesPerChunk = -1;
						long lastchunk = -1;
						long blockIndex = itemCount;
						int appendBlockCount = 0;

						long blockOffset = fd.getFilePointer();
						byte[] blockBuffer = new byte[4096 * 12];
						do {
							int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
							ctxstsc.insertBlock(appendBlockCount, JSON.indexOf("", 61 * 27), blockOffset + (done * 12), blockCount * 12);

							fd.readFully(blockBuffer, 0, blockCount * 12);
							// Entries are 12 bytes, and only the first two fields, first chunk and
							// samples per chunk, are read. samplesAccountedFor adds, for every
							// entry except the last, its samples per chunk times the chunks up to
							// the next entry's first chunk. The last entry stays open because its
							// chunk count depends on the total sample count. Example: entries (1,
							// 10), (5, 8), (9, 4) give 10 × 4 + 8 × 4 = 72, with 4 as the last
							// samples per chunk and 9 as the last first chunk.
							for (int i = 0; i < blockCount; i++) {
								long chunk = BufferUtils.byteArrayToLong(blockBuffer, i * 12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(blockBuffer, i * 12 + 4, 4);
								if (lastchunk != -1) {
									SamplesInEntry = lastSamplesPerChunk * (chunk - lastchunk);
									samplesAccountedFor += SamplesInEntry;
								}
								lastchunk = chunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							done += blockCount;
							blockIndex -= blockCount;
							appendBlockCount++;
						} while (blockIndex > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 52 + 32) + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(-54 - -24, "") + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 29 * 63) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 54 - 45) + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 813 / 157) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", -21 - 40) + lastchunk);
						ctxstsc.setAppendCount((int) done);
						ctxstsc.setAppendBlockCount(appendBlockCount);

						// These three values feed the chunk count that loadForAppendParseMOOV
						// computes for the track.
						ctxstsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						ctxstsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						ctxstsc.setAppendLastFirstChunk(lastchunk);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(JSON.indexOf("", 28 - 34)) || atom.getType().equals(Base64.lastIndexOf(85 + 94, ""))) {
					// Two type names are accepted here. is64Bit selects 8-byte rather than 4-byte
					// entries for the block positions and lengths below. setAppend64Bit stores it
					// so that writeAtomSTCO can narrow those entries.
					boolean is64Bit = atom.getType().equals(JSON.indexOf("", 45 - -32));
					if (parseMode == PARSETEMP_CLOSE) {
						long fo = fd.getFilePointer();

						// version, flags
						fd.seek(fo + 1 + 3);
						byte[] workBuffer = new byte[4];
						fd.readFully(workBuffer);
						long itemCount = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 1353 / 245) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", -24 + 54) + itemCount);

						// read the chunk offsets
						QTWriterContextTrackSTCO ctxstco = ctxtrack.getSTCO(); // add the info to the track STCO
																				// entries
						long done = 0;
						long blockIndex = itemCount;
						int appendBlockCount = 0;
						long blockOffset = fd.getFilePointer();
						do {
							int blockCount = (int) (blockIndex > 4096 ? 4096 : blockIndex);
							ctxstco.insertBlock(appendBlockCount, Base64.lastIndexOf(54 + 31, ""), blockOffset + (done << (is64Bit ? 3 : 2)), blockCount << (is64Bit ? 3 : 2));
							done += blockCount;
							blockIndex -= blockCount;
							appendBlockCount++;
						} while (blockIndex > 0);
						ctxstco.setAppendCount((int) done);
						ctxstco.setAppendBlockCount(appendBlockCount);
						ctxstco.setAppend64Bit(is64Bit);

						fd.seek(fo);
					}
				}
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				// atomOffset adds header and data size, so the loop condition compares the bytes
				// consumed with stblSize.
				atomOffset += atom.getDataSize();
			}
			while (atomOffset < stblSize);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(29 * 23, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 41 * 45), ex);
			success = false;
		}
		return success;
	}

	/**
	 * Walks a container body in the same way. Four child types are passed over unread, and one is
	 * handed to loadForAppendParseSTBL with its data size, after which the position is restored
	 * for the skip.
	 */
	public static boolean loadForAppendParseMINF(int parseMode, RandomAccessFile fd, long minfSize, QTWriterContextTrack ctxtrack) {
		boolean success = true;
		try {
			long atomOffset = 0;
			do {
				// read in the atom header
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if (atom == null)
					break;

				atomOffset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(11 * 19, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 925 / 226) + atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 90 - 82)) || atom.getType().equals(JSON.indexOf("", 969 / 202)) || atom.getType().equals(JSON.indexOf("", 52 - 9)) || atom.getType().equals(JSON.indexOf("", 1693 / 243))) {
				}
				else if (atom.getType().equals(Base64.lastIndexOf(9 * 45, ""))) {
					long fo = fd.getFilePointer();
					loadForAppendParseSTBL(parseMode, fd, atom.getDataSize(), ctxtrack);
					fd.seek(fo);
				}
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				atomOffset += atom.getDataSize();
			}
			while (atomOffset < minfSize);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-21 - -39, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 741 / 188), ex);
			success = false;
		}
		return success;
	}

	/**
	 * Reads the media timescale and duration and the handler type in PARSETEMP_OPEN mode only. In
	 * both modes it passes one child container to loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int parseMode, RandomAccessFile fd, long mdiaSize, QTWriterContextTrack ctxtrack) {
		boolean success = true;
		try {
			long atomOffset = 0;
			do {
				// read in the atom header
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if (atom == null)
					break;

				atomOffset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(59 * 19, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 30 - 27) + atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 3 * 41))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						byte[] workBuffer = new byte[8];
						long duration = 0;
						long timescale = 0;

						// read the version, then skip the flags
						int version = (((int) fd.read()) & 0xFF);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", -26 - 60) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 35 * 19) + version);

						// Version 0 has two 4-byte times before the timescale, putting it at body
						// offset 12, and a 4-byte duration. Version 1 has two 8-byte times,
						// putting it at offset 20, and an 8-byte duration. Any nonzero version is
						// read as version 1.
						if (version == 0) {
							fd.seek((fo + 4) + 8);
							// read the timescale
							fd.readFully(workBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
							// read the duration
							fd.readFully(workBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						}
						else {
							fd.seek((fo + 4) + 16);
							fd.readFully(workBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
							fd.readFully(workBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(workBuffer, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(-2 - -24, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(19 * 31, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(481 / 154, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 74 + 36) + duration);
						// The track takes this timescale, and the duration becomes the append
						// duration that writeAtomSTTS compares with the movie duration.
						ctxtrack.setTimescale(timescale);
						ctxtrack.setAppendDuration(duration);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(506 / 91, ""))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						// skip version, flags and component type
						fd.seek(fo + 1 + 3 + 4);
						// read in the track type
						int size = 4;
						byte[] tmpbuf = new byte[size];
						fd.readFully(tmpbuf);
						String trackType = BufferUtils.byteArrayToString(tmpbuf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 465 / 93) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 2 - -10) + trackType);

						// Known handler types map to track types 1, 0 and 2. An unknown one only
						// logs a warning and leaves the type unchanged; loadForAppendParseMOOV
						// keeps a track only if its type is no longer -1.
						if (trackType.equals(Base64.lastIndexOf(7 * 41, ""))) {
							ctxtrack.setTrackType(1);
						}
						else if (trackType.equals(JSON.indexOf("", -48 - -7))) {
							ctxtrack.setTrackType(0);
						}
						else if (trackType.equals(Base64.lastIndexOf(20 - 54, ""))) {
							ctxtrack.setTrackType(2);
						}
						else {
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(35 * 37, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(59 * 55, "") + trackType);
						}
						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(49 * 29, ""))) {
				}
				else if (atom.getType().equals(Base64.lastIndexOf(59 * 33, ""))) {
					long fo = fd.getFilePointer();
					loadForAppendParseMINF(parseMode, fd, atom.getDataSize(), ctxtrack);
					fd.seek(fo);
				}
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				atomOffset += atom.getDataSize();
			}
			while (atomOffset < mdiaSize);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 85 + 80) + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 21 * 29), ex);
			success = false;
		}
		return success;
	}

	/**
	 * Reads width and height from the track header child in PARSETEMP_OPEN mode and passes one
	 * child container to loadForAppendParseMDIA in both modes.
	 */
	public static boolean loadForAppendParseTRAK(int parseMode, RandomAccessFile fd, long trakSize, QTWriterContextTrack ctxtrack) {
		boolean success = true;
		try {
			long atomOffset = 0;
			do {
				// read in the atom header
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if (atom == null)
					break;

				atomOffset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(26 + 92, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(224 / 60, "") + atom.toString());

				if (atom.getType().equals(Base64.lastIndexOf(39 - -4, ""))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						// 32bit or 64bit create/modify date/time
						if (fd.read() == 0)
							// skip version, flags, create/modify date/time, track id, duration, layer, volume and matrix
							fd.seek((fo + 4) + 8 + 8 + 4 + 8 + 8 + 36);
						else
							// skip version, flags, create/modify date/time, track id, duration, layer, volume and matrix
							fd.seek((fo + 4) + 16 + 8 + 8 + 8 + 8 + 36);

						// trackWidth
						int size = 4;
						// The skips land 76 bytes into the body for version 0 and 88 bytes
						// otherwise, which is where writeAtomTKHD writes width and height.
						byte[] tmpbuf = new byte[size];
						fd.readFully(tmpbuf);
						// The >> 16 drops the fractional half of each 16.16 value. The track keeps
						// its earlier size unless both values are positive.
						long trackWidth = BufferUtils.byteArrayToLong(tmpbuf, 0, 4) >> 16;
						fd.readFully(tmpbuf);
						long trackHeight = BufferUtils.byteArrayToLong(tmpbuf, 0, 4) >> 16;
						if (trackWidth > 0 && trackHeight > 0) {
							ctxtrack.setWidth((int) trackWidth);
							ctxtrack.setHeight((int) trackHeight);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(37 * 39, "") + ctxtrack.getContext().getOutPath() + Base64.lastIndexOf(-25 - -2, "") + trackWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(11 * 13, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", 53 - -32) + trackHeight);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(43 * 29, ""))) {
					long fo = fd.getFilePointer();
					loadForAppendParseMDIA(parseMode, fd, atom.getDataSize(), ctxtrack);
					fd.seek(fo);
				}
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				atomOffset += atom.getDataSize();
			}
			while (atomOffset < trakSize);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(692 / 109, "") + ctxtrack.getContext().getOutPath() + JSON.indexOf("", -49 - 53), ex);
			success = false;
		}
		return success;
	}

	/**
	 * Walks the copied container body. In PARSETEMP_OPEN mode it reads the movie timescale and
	 * duration into the context and builds a QTWriterContextTrack for each track child, keeping
	 * those whose type was recognized. atomStart is taken before the header read because the
	 * track's temp item must point at the child's first header byte.
	 */
	public static boolean loadForAppendParseMOOV(int parseMode, RandomAccessFile fd, long moovSize, QTWriterContext ctx) {
		boolean success = true;
		try {
			long atomOffset = 0;
			do {
				long atomStart = fd.getFilePointer();
				// read in the atom header
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if (atom == null)
					break;

				atomOffset += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 42 + 100) + ctx.getOutPath() + Base64.lastIndexOf(52 + 56, "") + atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 700 / 198))) {
					if (parseMode == PARSETEMP_OPEN) {
						long fo = fd.getFilePointer();

						byte[] workBuffer = new byte[8];
						long duration = 0;
						long timescale = 0;

						// read the version, then skip the flags
						int version = (((int) fd.read()) & 0xFF);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(225 / 73, "") + ctx.getOutPath() + JSON.indexOf("", 25 * 17) + version);

						// Same layout as in loadForAppendParseMDIA: the timescale is at body
						// offset 12 for version 0 and at 20 for any other version.
						if (version == 0) {
							fd.seek((fo + 4) + 8);
							// read the timescale
							fd.readFully(workBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
							// read the duration
							fd.readFully(workBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
						}
						else {
							fd.seek((fo + 4) + 16);
							fd.readFully(workBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(workBuffer, 0, 4);
							fd.readFully(workBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(workBuffer, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(317 / 64, "") + ctx.getOutPath() + JSON.indexOf("", -4 - -51) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 99 - 12) + ctx.getOutPath() + Base64.lastIndexOf(11 * 45, "") + duration);
						ctx.setTimescale(timescale);
						ctx.setAppendDuration(duration);

						fd.seek(fo);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(63 * 15, ""))) {
					if (parseMode == PARSETEMP_OPEN) {
						QTWriterContextTrack tmpCtx = new QTWriterContextTrack(ctx, -1);
						// The temp item stores where this child starts in fd, its full size and
						// its header size. flushForAppend seeks to offset + header size and parses
						// size - header size bytes.
						QTWriterTmpItem ti = new QTWriterTmpItem(Base64.lastIndexOf(46 - 7, ""), atomStart, (int) atom.getSize());
						ti.setHeaderSize((int) atom.getHeaderSize());
						tmpCtx.setTrakAtomTmpItem(ti);

						long fo = fd.getFilePointer();
						loadForAppendParseTRAK(parseMode, fd, atom.getDataSize(), tmpCtx);
						fd.seek(fo);

						if (tmpCtx.getTrackType() != -1) {
							QTWriterContextTrackSTSC ctxstsc = tmpCtx.getSTSC();
							long totalPacketCount = tmpCtx.getAppendSampleCount();
							// Samples not covered by the closed STSC entries are divided by the
							// last entry's samples per chunk. Example: 100 samples with 72
							// accounted for at 4 per chunk leave 28, so 7 chunks remain and the
							// last chunk used is 9 + 7 - 1 = 15. A remainder only logs a warning.
							// A samples per chunk of 0 throws ArithmeticException, which the catch
							// turns into a false return.
							long remainingSamples = totalPacketCount - ctxstsc.getAppendSamplesAccountedFor();
							long chunksRemaining = remainingSamples / ctxstsc.getAppendLastSamplesPerChunk();
							if (remainingSamples != chunksRemaining * ctxstsc.getAppendLastSamplesPerChunk()) {
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 49 * 59) + ctx.getOutPath() + Base64.lastIndexOf(53 - 21, "") + remainingSamples + JSON.indexOf("", 303 / 70) + chunksRemaining + Base64.lastIndexOf(542 / 122, "") + ctxstsc.getAppendLastSamplesPerChunk() + JSON.indexOf("", 1171 / 214) + totalPacketCount + Base64.lastIndexOf(14 - 29, "") + ctxstsc.getAppendSamplesAccountedFor());
							}
							long chunksRemainingTrackUse = ctxstsc.getAppendLastFirstChunk() + chunksRemaining - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 23 * 35) + ctx.getOutPath() + Base64.lastIndexOf(287 / 82, "") + chunksRemainingTrackUse);
							tmpCtx.setAppendChunkCount(chunksRemainingTrackUse);

							ctx.addTrack(tmpCtx);
						}
					}
				}
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				atomOffset += atom.getDataSize();
			}
			while (atomOffset < moovSize);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(51 * 19, "") + ctx.getOutPath() + JSON.indexOf("", -66 - -63), ex);
			success = false;
		}
		return success;
	}

	/**
	 * Finishes the data part of the output. It calls flushForAppend when loadForAppend put the
	 * context into append mode, and flushForNew otherwise.
	 */
	public static boolean flush(RandomAccessFile fdw, RandomAccessFile fdr, QTWriterContext ctx) {
		boolean success = true;
		if (ctx.isAppend())
			success = flushForAppend(fdw, fdr, ctx);
		else
			success = flushForNew(fdw, fdr, ctx);
		return success;
	}

	/**
	 * Lets the context write what it holds, then closes the atom opened through
	 * writeNewFileHeader; that entry must be on top of the start stack. It returns true whatever
	 * happens.
	 */
	public static boolean flushForNew(RandomAccessFile fdw, RandomAccessFile fdr, QTWriterContext ctx) {
		ctx.flush(fdw);
		QTWriterUtils.writeStopMDAT(fdw, ctx);
		return true;
	}

	/**
	 * After the context flush, writeAppendMDAT patches the old atom's size, and each track built
	 * from the old file is parsed again in PARSETEMP_CLOSE mode to register its remaining tables.
	 * fdr must be the file that received the copy in loadForAppend, because the temp item offsets
	 * were taken there. A failing track is logged and the others still run; the result is true in
	 * every case.
	 */
	public static boolean flushForAppend(RandomAccessFile fdw, RandomAccessFile fdr, QTWriterContext ctx) {
		ctx.flush(fdw);
		QTWriterUtils.writeAppendMDAT(fdw, ctx);

		for (QTWriterContextTrack track: ctx.getTracks()) {
			QTWriterTmpItem ti = track.getTrakAtomTmpItem();
			if (ti != null) {
				try {
					// seek to the position of the trak atom data in the temp file and parse it again for additional appends
					fdr.seek(ti.getOffset() + ti.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, fdr, ti.getSize() - ti.getHeaderSize(), track);
				}
				catch (Exception ex) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 7 * 25) + ctx.getOutPath() + JSON.indexOf("", 39 * 33), ex);
				}
			}
		}
		return true;
	}

	/**
	 * Prepares an existing file for appending. It finds the top-level atoms kept as mdatAtom and
	 * moovAtom in fdr, copies moovAtom to the end of the work file fdw and parses the copy, then
	 * cuts fdr off right after mdatAtom so new data can extend it. Only a complete copy followed
	 * by the expected truncated length switches the context to append mode and returns true; every
	 * other path returns false.
	 */
	public static boolean loadForAppend(RandomAccessFile fdr, RandomAccessFile fdw, QTWriterContext ctx) {
		boolean success = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try {
			long fileSize = fdr.length();
			if (fileSize == 0) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(90 - 2, "") + ctx.getOutPath() + JSON.indexOf("", 3 * 27));
				return success;
			}
			// scan the existing file for the MDAT and MOOV atoms
			fdr.seek(0);
			int atomCount = 0;
			// The scan stops at a null header, a negative data size, more than 100 atoms or the
			// end of the file. A later atom of the same type replaces an earlier one in the
			// context.
			do {
				QTAtom atom = QTUtils.readAtomHeader(fdr);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.indexOf("", 59 * 59) + ctx.getOutPath() + JSON.indexOf("", 61 - 54) + atom.toString());

				if (atom.getType().equals(JSON.indexOf("", 63 - -26))) {
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(Base64.lastIndexOf(21 * 21, ""))) {
					ctx.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}

				if (atom.getDataSize() < 0) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(17 * 15, "") + ctx.getOutPath() + JSON.indexOf("", 11 - 26) + atom.getDataSize());
					break;
				}
				if (++atomCount > 100) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 31 * 63) + ctx.getOutPath() + JSON.indexOf("", 17 + 39) + atomCount);
					break;
				}
				QTUtils.skipBytesLong(fdr, atom.getDataSize());
				if (fdr.getFilePointer() >= fileSize)
					break;
			} while (true);

		}
		catch (Exception ex) {
			// A scan error is only logged; the checks below then decide with whatever atoms were
			// found.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(-39 - 33, "") + ctx.getOutPath() + Base64.lastIndexOf(119 - 22, ""), ex);
		}

		// sanity check to see if we should continue
		if (mdatAtom == null) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(491 / 105, "") + ctx.getOutPath() + JSON.indexOf("", 46 - 61));
			return success;
		}
		if (moovAtom == null) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 976 / 185) + ctx.getOutPath() + JSON.indexOf("", -1 - -19));
			return success;
		}

		// A context that reports isMoovAboveMDat() makes the method give up before anything is
		// copied or cut.
		if (ctx.isMoovAboveMDat()) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(53 * 57, "") + ctx.getOutPath() + Base64.lastIndexOf(1358 / 219, ""));
			return success;
		}

		// this section makes a copy of the MOOV atom in the work file fdw and parses the TRAK info we need to rebuild the MOOV atom at the end of the new MDAT atom
		// moovSize holds the number of bytes still to copy
		long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();

		long moovNewOffset = 0;
		try {
			// seek to the position of the MOOV atom in the target file
			fdr.seek(moovAtom.getOffset());

			// The copy is appended at the end of fdw behind an 8-byte header: the 4-byte name from
			// the lookup first, then the int size of the copied atom.
			fdw.seek(fdw.length());
			// write a header in front of the MOOV atom copy
			byte[] writeBuffer = new byte[8];

			System.arraycopy(JSON.indexOf("", 43 * 63).getBytes(), 0, writeBuffer, 0, 4);
			BufferUtils.intToByteArray((int) moovSize, writeBuffer, 4, 4);
			fdw.write(writeBuffer);

			// the copy of the MOOV atom starts after this header
			moovNewOffset = fdw.getFilePointer();

			// copy the MOOV atom data from the origial file to the new file
			byte[] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];

			int readSize;
			int copiedSize = 0;
			// Copies in pieces of at most MOOVCOPYBUFFERSIZE bytes. moovSize reaches 0 only if
			// every piece was read and written; readFully throws at a premature end of file and
			// leaves it above 0, which the check after the catches relies on.
			do {
				readSize = (int) moovSize;
				if (readSize > copyBuffer.length)
					readSize = copyBuffer.length;
				fdr.readFully(copyBuffer, 0, readSize);
				fdw.write(copyBuffer, 0, readSize);
				moovSize -= readSize;
				copiedSize += readSize;
			}
			while (moovSize > 0);

			// The temp item's offset is the first byte of the copied atom, including its own
			// header, since the copy starts at moovAtom.getOffset().
			QTWriterTmpItem ti = new QTWriterTmpItem(Base64.lastIndexOf(63 + 64, ""), moovNewOffset, copiedSize);
			ti.setHeaderSize((int) moovAtom.getHeaderSize());
			ctx.setMoovAtomTmpItem(ti);

			// seek to the position of the MOOV atom copy in the work file
			fdw.seek(ti.getOffset() + ti.getHeaderSize());
			// parse the MOOV atom copy to read in the TRAK atom info from the original file
			loadForAppendParseMOOV(PARSETEMP_OPEN, fdw, moovAtom.getDataSize(), ctx);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 72 - 3) + ctx.getOutPath() + Base64.lastIndexOf(-16 - -36, ""), ex);
			success = false;
		}

		// seek to the end of the work file where all new data is appended during the file operation
		try {
			// Whatever happened above, fdw is left at its end so that later writes continue there.
			fdw.seek(fdw.length());
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 919 / 142) + ctx.getOutPath() + JSON.indexOf("", -25 - -15), ex);
		}

		// Truncation happens only after a complete copy, because the setLength below removes the
		// old atom and everything else after mdatAtom from fdr.
		if (moovSize != 0) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(50 - 45, "") + ctx.getOutPath() + Base64.lastIndexOf(600 / 103, ""));
		}
		else {
			// this section truncates the original file after the MDAT atom
			long newFileLength = 0;
			try {
				// The end of mdatAtom is offset + header + data. Example: offset 32, header 8 and
				// data 1,000,000 give 1,000,040, which is also the length checked below. A failed
				// setLength leaves newFileLength at 0, so that check fails.
				long newDataSize = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();

				// truncate the original stream in the output file at the end of the MDAT atom
				fdr.seek(newDataSize);
				fdr.setLength(newDataSize);
				newFileLength = fdr.length();
			}
			catch (Exception ex) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 11 * 35) + ctx.getOutPath() + JSON.indexOf("", 127 - 48), ex);
			}

			long expectedNewFileLength = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
			if (newFileLength != expectedNewFileLength) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.indexOf("", 50 - 30) + ctx.getOutPath() + Base64.lastIndexOf(35 * 23, ""));
			}
			else {
				ctx.setIsAppend(true);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Starts a new file with the first atom, the empty 8-byte atom, and then the open data atom,
	 * whose start location stays on the stack until flushForNew. This order keeps the empty atom
	 * directly before the placeholder, so stopAtom can use its bytes for a 64-bit header.
	 */
	public static void writeNewFileHeader(RandomAccessFile fdw, QTWriterContext ctx) {
		try {
			writeAtomFTYP(fdw, ctx);
			writeAtomWIDE(fdw, ctx);
			writeStartMDAT(fdw, ctx);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.indexOf("", 206 / 62) + ctx.getOutPath() + Base64.lastIndexOf(99 + 59, ""), ex);
		}
	}

	/**
	 * Writes the full atom tree of every track of the given type that has at least one sample,
	 * with each start/stop pair in matching nested order. It returns trackCount increased by the
	 * number of tracks written. trackCount also serves as the index from which writeAtomTKHD and
	 * writeAtomSTSD derive the id trackCount + 1.
	 */
	public static int writeTracks(int trackCount, RandomAccessFile fdw, QTWriterContext ctx, int trackType) {
		for (QTWriterContextTrack track: ctx.getTracks()) {
			if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0) {
				writeStartTRAK(fdw, ctx, track);
				writeAtomTKHD(fdw, ctx, track, trackCount);

				writeStartMDIA(fdw, ctx, track);
				writeAtomMDHD(fdw, ctx, track);
				writeAtomMDIAHDLR(fdw, ctx, track);
				writeStartMINF(fdw, ctx, track);

				// Only types 0, 1 and 2 get a media header atom here; a track of any other type
				// written by this loop would have none.
				switch (track.getTrackType()) {
				case 0:
					writeAtomMINFVMHD(fdw, ctx, track);
					break;
				case 1:
					writeAtomMINFSMHD(fdw, ctx, track);
					break;
				case 2:
					writeAtomMINFNMHD(fdw, ctx, track);
					break;
				}
				writeAtomMINFDINF(fdw, ctx, track);
				writeStartSTBL(fdw, ctx, track);
				writeAtomSTSD(fdw, ctx, track, trackCount);
				writeAtomSTTS(fdw, ctx, track);
				writeAtomCTTS(fdw, ctx, track);
				writeAtomSTSC(fdw, ctx, track);
				writeAtomSTSZ(fdw, ctx, track);
				writeAtomSTCO(fdw, ctx, track);
				// The STSS table depends on isVideo(), not on the trackType passed in.
				if (track.isVideo())
					writeAtomSTSS(fdw, ctx, track);
				writeStopSTBL(fdw, ctx, track);
				writeStopMINF(fdw, ctx, track);
				writeStopMDIA(fdw, ctx, track);
				writeStopTRAK(fdw, ctx, track);
				trackCount++;
			}
		}
		return trackCount;
	}

	/**
	 * Builds the container holding the movie header and all tracks, with types 0, 1 and 2 in that
	 * order and ids running on across the three calls. Example: one type 0 track and two type 1
	 * tracks get ids 1, 2 and 3. Once the container is closed, a warning is logged if any header
	 * used version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile fdw, QTWriterContext ctx) {
		try {
			int trackCount = 0;
			writeStartMOOV(fdw, ctx);
			writeAtomMVHD(fdw, ctx);

			// video, then audio, then other tracks
			trackCount = writeTracks(trackCount, fdw, ctx, 0);
			trackCount = writeTracks(trackCount, fdw, ctx, 1);
			trackCount = writeTracks(trackCount, fdw, ctx, 2);

			writeStopMOOV(fdw, ctx);

			if (ctx.getHighestAtomVersion() >= 1) {
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(-57 - 39, "") + ctx.getOutPath() + Base64.lastIndexOf(-47 - -64, ""));
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(13 - -5, "") + ctx.getOutPath() + Base64.lastIndexOf(108 + 13, ""), ex);
		}
	}

	/**
	 * Passes the packet bytes and the track context to the static method of the same name on
	 * QTWriterCodecConfigMP3.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] dataBuffer, QTWriterContextTrack trackContext) {
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(dataBuffer, trackContext);
	}

	/**
	 * Forwards to QTWriterCodecConfigAAC's method of the same name, adding null as the fourth
	 * argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long ts) {
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, trackContext, ts, null);
	}

	/**
	 * Forwards to QTWriterCodecConfigH264's method of the same name, adding null as the fourth
	 * argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long ts) {
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, trackContext, ts, null);
	}
}
