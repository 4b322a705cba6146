/*
 * An onMetaData manifest entry of type 0 that carries the raw metadata bytes and, optionally, the
 * artifact they were stored in. serialize writes the common fields, then the artifact fields and
 * the data, each with a length in front. getManifestRepresentation writes the same values as text
 * attributes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * An onMetaData entry (type 0): the metadata packet's data, stored at a DVR time.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> LOG_CLASS = DvrManifestOnMetadataEntry.class;

	private DvrChunkArtifact artifact = null;
	private byte[] data = null;

	public DvrManifestOnMetadataEntry(int index, long start, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact, byte[] data)
	{
		// Type 0, with the one start time given for both start arguments.
		super(0, index, start, start, packetStartTime, utcStartTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	@Override
	public void serialize(DataOutputStream dataOutputStream)
	{
		try
		{
			dataOutputStream.writeByte(SERIALIZE_CURRENT_VERSION);
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(index);
			dataOutputStream.writeLong(dvrStart);
			dataOutputStream.writeLong(packetTime);
			dataOutputStream.writeLong(utcTime);
			// Without an artifact, three zero ints take the place of the two lengths and the size,
			// so the layout after them is unchanged.
			if (artifact != null)
			{
				dataOutputStream.writeInt(artifact.container.length());
				// writeBytes writes one byte for each char, using its low eight bits, so the
				// length in front is the string's char count.
				dataOutputStream.writeBytes(artifact.container);
				dataOutputStream.writeInt(artifact.artifact.length());
				dataOutputStream.writeBytes(artifact.artifact);
				dataOutputStream.writeInt(artifact.size);
			}
			else
			{
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeInt(0);
			}
			// Null data and empty data are both written as length 0, so the written form cannot
			// tell them apart.
			if (data == null)
				dataOutputStream.writeInt(0);
			else
			{
				dataOutputStream.writeInt(data.length);
				dataOutputStream.write(data);
			}
		}
		catch (Exception e)
		{
			// A failed write is only logged, and the stream may hold a partial entry.
			WMSLoggerFactory.getLogger(LOG_CLASS).error("DvrManifestOnMetadataEntry.serialize: " + e.toString(), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		StringBuilder ret = new StringBuilder(getCommonInitialTextRepString());
		// The size and artifact attributes appear only when there is an artifact; the metadata
		// attribute is always written.
		if (artifact != null)
			ret.append(String.format(" %s=\"%d\" %s=\"%s\"", MANIFESTFILE_KEY_SIZE, artifact.size, MANIFESTFILE_KEY_ARTIFACT, artifact.artifact));
		ret.append(String.format(" %s=\"%s\"", MANIFESTFILE_KEY_METADATA, encodeBytes(data)));
		ret.append("/>");
		return ret.toString();
	}

	@Override
	public String toString()
	{
		// The size shown is 0 when data is null.
		return "onMetadataEntry{index:" + index + " dvr:" + dvrStart + " packet:" + packetTime + " utc:" + utcTime + " size:" + (data == null ? 0 : data.length) + " " + artifact + "}";
	}
}
