package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One connection's WOWZ framing: each message goes out as a compact header (WOWZHeader) and its whole
 * body, instead of as RTMP chunks. Besides the media and command messages, the two sides exchange
 * protocol messages: a start message telling how often the sender reports, then info messages with
 * the count and bytes of the messages sent so far, which the receiver checks against what it got.
 */
public class WOWZSession
{
	public static final int FLAG_CID_LONG = 1;
	public static final int FLAG_SIZE_LONG = 2;
	public static final int FLAG_TIMECODE_LONG = 4;
	public static final int FLAG_TIMECODE_ABS = 8;
	public static final int FLAG_SRC_LONG = 16;
	public static final int FLAG_PROTOCOL = 32;

	private final int version;
	private final int sessionFlags;

	// sending side
	private final WOWZProtocolMsgStart sendSettings = new WOWZProtocolMsgStart();
	private boolean startSent = false;
	private long sentCount = 0;
	private long sentBytes = 0;
	private long sentInfoIndex = 0;
	private long lastInfoCount = 0;
	private long lastInfoTime = System.currentTimeMillis();
	private int pendingHeaderSize = 0;
	private int pendingSize = 0;

	// receiving side
	private WOWZProtocolMsgStart recvSettings = null;
	private long recvCount = 0;
	private long recvBytes = 0;
	private long recvInfoIndex = 0;

	public WOWZSession(int version, int sessionFlags)
	{
		this.version = version;
		this.sessionFlags = sessionFlags;
		this.sendSettings.version = version;
	}

	public int getVersion()
	{
		return version;
	}

	/**
	 * The size of a header with these flags.
	 */
	public int getHeaderSize(byte flags)
	{
		int size = 2;
		size += (flags & FLAG_CID_LONG) != 0 ? 2 : 1;
		size += (flags & FLAG_SIZE_LONG) != 0 ? 4 : 2;
		if ((flags & FLAG_TIMECODE_ABS) != 0)
			size += (flags & FLAG_TIMECODE_LONG) != 0 ? 8 : 4;
		else
			size += (flags & FLAG_TIMECODE_LONG) != 0 ? 4 : 1;
		size += (flags & FLAG_SRC_LONG) != 0 ? 4 : 1;
		return size;
	}

	/**
	 * The header at offset, or null when fewer than its bytes are there.
	 */
	public WOWZHeader parseHeader(byte[] buf, int offset, int len)
	{
		if (len < 1)
			return null;
		byte flags = buf[offset];
		if (len < getHeaderSize(flags))
			return null;
		WOWZHeader header = new WOWZHeader();
		header.flags = flags;
		header.isProtocol = (flags & FLAG_PROTOCOL) != 0;
		header.isTimecodeAbs = (flags & FLAG_TIMECODE_ABS) != 0;
		int pos = offset + 1;
		header.type = buf[pos++] & 0xFF;
		int n = (flags & FLAG_CID_LONG) != 0 ? 2 : 1;
		header.cid = BufferUtils.byteArrayToInt(buf, pos, n);
		pos += n;
		n = (flags & FLAG_SIZE_LONG) != 0 ? 4 : 2;
		header.size = BufferUtils.byteArrayToInt(buf, pos, n);
		pos += n;
		if (header.isTimecodeAbs)
			n = (flags & FLAG_TIMECODE_LONG) != 0 ? 8 : 4;
		else
			n = (flags & FLAG_TIMECODE_LONG) != 0 ? 4 : 1;
		header.timecode = BufferUtils.byteArrayToLong(buf, pos, n);
		pos += n;
		n = (flags & FLAG_SRC_LONG) != 0 ? 4 : 1;
		header.src = BufferUtils.byteArrayToInt(buf, pos, n);
		return header;
	}

	/**
	 * Writes the header (whose flags updateFlags has set); returns the bytes written.
	 */
	public synchronized int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		byte flags = header.flags;
		int size = getHeaderSize(flags);
		byte[] buf = new byte[size];
		buf[0] = flags;
		buf[1] = (byte)header.type;
		int pos = 2;
		int n = (flags & FLAG_CID_LONG) != 0 ? 2 : 1;
		BufferUtils.intToByteArray(header.cid, buf, pos, n);
		pos += n;
		n = (flags & FLAG_SIZE_LONG) != 0 ? 4 : 2;
		BufferUtils.intToByteArray(header.size, buf, pos, n);
		pos += n;
		if ((flags & FLAG_TIMECODE_ABS) != 0)
			n = (flags & FLAG_TIMECODE_LONG) != 0 ? 8 : 4;
		else
			n = (flags & FLAG_TIMECODE_LONG) != 0 ? 4 : 1;
		BufferUtils.longToByteArray(header.timecode, buf, pos, n);
		pos += n;
		n = (flags & FLAG_SRC_LONG) != 0 ? 4 : 1;
		BufferUtils.intToByteArray(header.src, buf, pos, n);
		out.write(buf);
		if (!header.isProtocol)
		{
			pendingHeaderSize = size;
			pendingSize = header.size;
		}
		return size;
	}

	/**
	 * Called before a message is written: the first time, sends the start protocol message.
	 * Returns the bytes written.
	 */
	public synchronized int sendStart(OutputStream out) throws IOException
	{
		if (startSent)
			return 0;
		startSent = true;
		return writeProtocolMessage(out, sendSettings);
	}

	/**
	 * Called after a message was written: counts it, and sends an info message when the message or
	 * time interval of the start message has passed. Returns the bytes written.
	 */
	public synchronized int sendStop(OutputStream out) throws IOException
	{
		sentCount++;
		sentBytes += pendingHeaderSize + pendingSize;
		pendingHeaderSize = 0;
		pendingSize = 0;
		long now = System.currentTimeMillis();
		if (sentCount - lastInfoCount < sendSettings.sendMsgInterval && now - lastInfoTime < sendSettings.sendTimeInterval)
			return 0;
		lastInfoCount = sentCount;
		lastInfoTime = now;
		WOWZProtocolMsgInfo info = new WOWZProtocolMsgInfo();
		info.version = version;
		info.direction = 1;
		info.index = sentInfoIndex++;
		info.time = now;
		info.bytes = sentBytes;
		info.count = sentCount;
		return writeProtocolMessage(out, info);
	}

	private int writeProtocolMessage(OutputStream out, WOWZProtocolMsgBase msg) throws IOException
	{
		byte[] body = new byte[msg instanceof WOWZProtocolMsgInfo ? WOWZProtocolMsgInfo.SIZE : WOWZProtocolMsgStart.SIZE];
		msg.serialize(body, 0);
		WOWZHeader header = new WOWZHeader();
		header.isProtocol = true;
		header.isTimecodeAbs = true;
		header.size = body.length;
		header.updateFlags();
		int n = writeHeader(out, header);
		out.write(body);
		return n + body.length;
	}

	/**
	 * Writes an RTMP message given in RTMP chunks (a full first chunk header, chunks of 128 bytes) in
	 * WOWZ framing.
	 */
	public int wrapWrite(OutputStream out, byte[] buf, int offset, int len) throws IOException
	{
		int csid = buf[offset] & 0x3F;
		int pos = offset + 1;
		if (csid == 0)
			csid = 64 + (buf[pos++] & 0xFF);
		else if (csid == 1)
		{
			csid = 64 + (buf[pos] & 0xFF) + ((buf[pos + 1] & 0xFF) << 8);
			pos += 2;
		}
		WOWZHeader header = new WOWZHeader();
		header.cid = csid;
		header.timecode = BufferUtils.byteArrayToLong(buf, pos, 3);
		header.size = BufferUtils.byteArrayToInt(buf, pos + 3, 3);
		header.type = buf[pos + 6] & 0xFF;
		header.src = BufferUtils.byteArrayToInt(buf, pos + 7, 4, true);
		header.isTimecodeAbs = true;
		pos += 11;
		byte[] body = new byte[header.size];
		int filled = 0;
		while (filled < header.size && pos < offset + len)
		{
			if (filled > 0)
				pos += csid >= 320 ? 3 : (csid >= 64 ? 2 : 1); // continuation chunk header
			int n = Math.min(Math.min(128, header.size - filled), offset + len - pos);
			System.arraycopy(buf, pos, body, filled, n);
			filled += n;
			pos += n;
		}
		header.updateFlags();
		int total = sendStart(out);
		total += writeHeader(out, header);
		out.write(body);
		total += body.length;
		total += sendStop(out);
		return total;
	}

	/**
	 * Counts a received message (protocol messages are not counted).
	 */
	public synchronized WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		if (!header.isProtocol)
		{
			recvCount++;
			recvBytes += getHeaderSize(header.flags) + header.size;
		}
		return new WOWZProtocolMsgResponse();
	}

	/**
	 * Handles a protocol message: keeps the peer's start settings, and checks an info message's
	 * count and bytes against what was received; a mismatch is fatal.
	 */
	public synchronized WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		WOWZProtocolMsgBase base = WOWZProtocolMsgBase.parse(buf, offset, len);
		if (base == null)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_FATAL, "WOWZ protocol message too short: " + len);
		switch (base.msgId)
		{
			case 1:
				recvSettings = WOWZProtocolMsgStart.parse(buf, offset, len);
				if (recvSettings == null)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_FATAL, "WOWZ start message too short: " + len);
				return new WOWZProtocolMsgResponse();
			case 2:
			{
				WOWZProtocolMsgInfo info = WOWZProtocolMsgInfo.parse(buf, offset, len);
				if (info == null)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_FATAL, "WOWZ info message too short: " + len);
				if (info.index != recvInfoIndex || info.count != recvCount || info.bytes != recvBytes)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_FATAL, "WOWZ messages lost: info " + info.index + "/" + recvInfoIndex + " count " + info.count + "/" + recvCount + " bytes " + info.bytes + "/" + recvBytes);
				recvInfoIndex++;
				return new WOWZProtocolMsgResponse();
			}
			default:
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_FATAL, "WOWZ protocol message unknown: " + base.msgId);
		}
	}
}
