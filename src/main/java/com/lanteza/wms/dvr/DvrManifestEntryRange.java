/*
 * Pairs a manifest entry type with an index range and converts the pair to and from a 13-byte
 * binary form: a version byte, the type, the start index and the end index. serialize writes
 * through writeTo, and deserialize reads through readFrom and replaces both type and range in
 * place. Range queries go straight to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> LOG_CLASS = DvrManifestEntryRange.class;

	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{}

	/**
	 * Package-private; creates an entry whose range is -1 to -1.
	 */
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	/**
	 * A stop below start is raised to start, so (5, 2) becomes 5..5; readFrom does not apply this
	 * rule and keeps the stored values as they are.
	 */
	public DvrManifestEntryRange(int type, int startIndex, int stopIndex)
	{
		this.type = type;
		if (stopIndex < startIndex)
			stopIndex = startIndex;
		range = new IndexRange(startIndex, stopIndex);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	private final void writeTo(DataOutputStream dataOutputStream)
	{
		try {

			// readFrom skips this version byte without checking it.
			dataOutputStream.writeByte(1);
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(range.getStartIndex());
			dataOutputStream.writeInt(range.getEndIndex());

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(43 * 49, ""), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(byteArrayOutputStream));
		return byteArrayOutputStream.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		readFrom(ByteBuffer.wrap(data));
	}

	private final void readFrom(ByteBuffer bb)
	{
		try {
			// version byte
			bb.get();
			type = bb.getInt();
			int startIndex = bb.getInt();
			int stopIndex = bb.getInt();

			// If reading fails after the type was read but before this line, type is already
			// updated while the old range is kept.
			range = new IndexRange(startIndex, stopIndex);

		} catch (Exception e) {
			// Appends the buffer's capacity and position to the log message to show where reading
			// stopped.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(531 / 97, "") + bb.capacity() + "" + bb.position() + JSON.indexOf("", 100 + 45), e);
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.indexOf("", 1203 / 249), JSON.indexOf("", 18 - -14), type, range.getStartIndex(), range.getEndIndex());
	}
}
