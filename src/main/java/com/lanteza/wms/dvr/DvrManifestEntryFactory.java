/*
 * Rebuilds a DvrManifestEntry from the binary records written by the entry classes' serialize
 * methods. It reads a version byte and a type int, then switches on the type: 0 gives a metadata
 * entry, 8, 9 and 18 give a chunk entry with optional artifact and encryption holder, 999 gives a
 * codec entry, and 998 gives a time-map entry. Any other type returns null, and so does any
 * exception raised while reading, after it is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> LOG_CLASS = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try {
			int index = 0;
			long start = 0;
			long packetTime = 0;
			long utcTime = 0;
			DvrChunkArtifact dvrChunkArtifact = null;
			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;
			int mediaSampleHint = 0;
			int outIndex = 0;
			long outStart = 0;
			TimeMapRecord timeMapRecord = null;
			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			String container = null;
			String artifact = null;
			int size = 0;

			// The version only decides whether the optional time fields are present; records of
			// version 1 or lower lack them and keep the zero defaults.
			byte sdebtVersion = bb.get();

			int dvrChunkType = bb.getInt();

			DvrManifestEntry entry = null;

			int buflen = 0;
			byte buf[];

			switch (dvrChunkType) {
				// metadata entry
				case 0:

					index = bb.getInt();
					start = bb.getLong();

					if (sdebtVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					buf = null;
					// Each string is length-prefixed; a length of zero or less leaves the string
					// null.
					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						container = new String(buf);
					}

					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						artifact = new String(buf);
					}

					size = bb.getInt();

					// An artifact is built only when both strings were present; the size int is
					// read either way to keep the buffer position aligned.
					if (container != null && artifact != null)
						dvrChunkArtifact = new DvrChunkArtifact(container, artifact, size);

					// The metadata entry is created only when this trailing block has a positive
					// length; otherwise entry stays null and null is returned.
					buflen = bb.getInt();

					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);

						DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry = new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, dvrChunkArtifact, buf);
						entry = dvrManifestOnMetadataEntry;
					}

					return entry;

				// chunk entries
				case 8:
				// Types 8, 9 and 18 share the layout written by DvrManifestChunkEntry.serialize,
				// and the type value read from the record is passed on to the new entry.
				case 9:
				case 18:
					index = bb.getInt();
					start = bb.getLong();
					long stop = bb.getLong();
					if (sdebtVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					container = null;
					artifact = null;

					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						container = new String(buf);
					}

					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						artifact = new String(buf);
					}

					size = bb.getInt();
					if (container != null && artifact != null)
						dvrChunkArtifact = new DvrChunkArtifact(container, artifact, size);

					// A zero length leaves encryptions null; the holder logs and swallows its own
					// parse errors, so a bad nested block does not abort this entry.
					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						encryptionInfoHolder = new DvrEncryptionInfoHolder();
						encryptionInfoHolder.deserialize(buf);
					}

					entry = new DvrManifestChunkEntry(dvrChunkType, index, start, stop, packetTime, utcTime, dvrChunkArtifact, encryptionInfoHolder);

					break;
				// codec info entry
				case 999:

					// The codec record has no stop field; the codec entry constructor uses start
					// for both start and stop.
					index = bb.getInt();
					start = bb.getLong();

					if (sdebtVersion > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					// Video is read before audio, matching the order
					// DvrManifestCodecEntry.serialize writes them.
					buflen = bb.getInt();
					if (buflen > 0) {
						byte data[] = new byte[buflen];
						bb.get(data, 0, buflen);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(data, 0, buflen);
					}

					buflen = bb.getInt();
					if (buflen > 0) {
						byte data[] = new byte[buflen];
						bb.get(data, 0, buflen);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(data, 0, buflen);
					}

					entry = new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);

					break;
				// time map entry
				case 998:

					// Time-map layout: index and start, then for version greater than 1 a media
					// sample hint int ahead of packet time and UTC time.
					outIndex = bb.getInt();
					outStart = bb.getLong();

					if (sdebtVersion > 1) {
						mediaSampleHint = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					buflen = bb.getInt();
					if (buflen > 0) {
						buf = new byte[buflen];
						bb.get(buf, 0, buflen);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(buf, 0, buflen);
					}

					entry = new DvrManifestTimeMapEntry(outIndex, mediaSampleHint, outStart, packetTime, utcTime, timeMapRecord);

					break;

				default:
					return null;
			}

			return entry;

		} catch (Exception e) {
			// Truncated data shows up here as buffer underflow, among other exceptions.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(3 * 9, ""), e);
			return null;
		}
	}

}
