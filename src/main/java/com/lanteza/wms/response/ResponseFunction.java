package com.lanteza.wms.response;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

/**
 * One RTMP message queued for a client or a net connection: a function call or result (AMF0 type 20,
 * AMF3 type 17), a data message (18/15), a shared object message (19/16), a raw body, or bytes that are
 * already framed (addBytes). write() frames it into chunks on the chunk stream its AMFObj holds.
 */
public class ResponseFunction
{
	public static final long TIMECODE_EXTENDED = 0xFFFFFFL;

	public boolean doBreak = false;

	private AMFObj amfObj = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private int retAMFNumber = 3;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList message = null;
	private byte[] body = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * A call or result: name, call id and the (null) command object; bodies follow.
	 */
	public void createDefaultMessage(String name, double callId)
	{
		type = 20;
		message = new AMFDataList();
		message.add(new AMFDataItem(name));
		message.add(new AMFDataItem(callId));
		message.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int callId)
	{
		createDefaultMessage(name, (double)callId);
	}

	/**
	 * A data message (type 18) that carries the handler name and then its bodies.
	 */
	public void createPlayStatusMessage(String name)
	{
		type = 18;
		message = new AMFDataList();
		message.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/**
	 * A shared object message whose body is already serialised (AMF3 encoded bodies start with a 0 byte).
	 */
	public void createSOMessage(byte[] buf, int objectEncoding)
	{
		type = objectEncoding > 0 ? 16 : 19;
		body = buf;
	}

	public void createBroadcastMessage(java.nio.ByteBuffer data)
	{
		java.nio.ByteBuffer dup = data.duplicate();
		body = new byte[dup.remaining()];
		dup.get(body);
	}

	public void addBody(AMFData data)
	{
		if (message == null)
			message = new AMFDataList();
		message.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		message.set(index, data);
	}

	/**
	 * Bytes that are written as they are (already framed RTMP chunks such as control messages).
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	private int getObjectEncoding()
	{
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private AMFObj getAMFObj()
	{
		if (amfObj == null)
		{
			if (client != null)
				amfObj = client.getResponseAMFObj(retAMFNumber);
			else if (netConnection != null)
				amfObj = netConnection.getResponseAMFObj(retAMFNumber);
			if (amfObj == null)
				amfObj = new AMFObj(retAMFNumber);
		}
		return amfObj;
	}

	/**
	 * The message body as sent, and the type set to match the encoding (17/15 for AMF3 clients).
	 */
	public byte[] getBody()
	{
		if (message == null)
			return body == null ? new byte[0] : body;
		int encoding = getObjectEncoding();
		if (encoding == 0 || (type != 20 && type != 17))
			return message.serialize(type == 15 ? 3 : 0);
		type = 17;
		byte[] amf = message.serialize(3);
		byte[] ret = new byte[amf.length + 1];
		System.arraycopy(amf, 0, ret, 1, amf.length);
		return ret;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	/**
	 * Writes the message in chunks of chunkSize. With compressHeader the message header is shortened
	 * against the last one sent on the chunk stream (types 1-3), otherwise a full header (type 0) goes out.
	 * Returns the number of bytes written.
	 */
	public int write(OutputStream out, boolean compressHeader, int chunkSize)
	{
		int written = 0;
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				if (raw.length > 0)
				{
					if (protocol == 4)
						IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, raw, 0, raw.length);
					else
						out.write(raw);
				}
				written += raw.length;
			}
			if (message == null && body == null)
				return written;

			byte[] data = getBody();
			AMFObj obj = getAMFObj();
			synchronized (obj)
			{
				// a delta that needs the extended timestamp goes as an absolute timecode (the readers take it so)
				boolean abs = !compressHeader || obj.isNew() || src != obj.getSrc() || timecode < obj.getAbsTimecode()
					|| timecode - obj.getAbsTimecode() >= TIMECODE_EXTENDED;
				long tc = abs ? timecode : timecode - obj.getAbsTimecode();
				if (protocol == 4)
					written += writeWOWZ(out, obj, data, abs, tc);
				else
					written += writeChunks(out, obj, data, abs, tc, chunkSize <= 0 ? 128 : chunkSize);
				obj.setNew(false);
				obj.setSize(data.length);
				obj.setType(type);
				obj.setSrc(src);
				obj.setTimecode(abs ? 0 : tc);
				obj.setLastSentAbsTimecode(abs);
				obj.setAbsTimecodeLong(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write", e);
		}
		return written;
	}

	private int writeWOWZ(OutputStream out, AMFObj obj, byte[] data, boolean abs, long tc) throws Exception
	{
		WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
		WOWZHeader header = new WOWZHeader();
		header.cid = obj.getId();
		header.timecode = tc;
		header.isTimecodeAbs = abs;
		header.size = data.length;
		header.type = type;
		header.src = src;
		header.updateFlags();
		int written = wowzSession.sendStart(out);
		written += wowzSession.writeHeader(out, header);
		out.write(data);
		written += data.length;
		written += wowzSession.sendStop(out);
		return written;
	}

	private int writeChunks(OutputStream out, AMFObj obj, byte[] data, boolean abs, long tc, int chunkSize) throws Exception
	{
		int fmt = 0;
		if (!abs)
		{
			if (data.length != obj.getSize() || type != obj.getType())
				fmt = 1;
			else if (obj.isLastSentAbsTimecode() || tc != obj.getTimecode())
				fmt = 2;
			else
				fmt = 3;
		}
		boolean extended = tc >= TIMECODE_EXTENDED;
		ByteArrayOutputStream hdr = new ByteArrayOutputStream(18);
		writeBasicHeader(hdr, fmt, obj.getId());
		if (fmt <= 2)
			writeInt(hdr, extended ? TIMECODE_EXTENDED : tc, 3, false);
		if (fmt <= 1)
		{
			writeInt(hdr, data.length, 3, false);
			hdr.write(type);
		}
		if (fmt == 0)
			writeInt(hdr, src, 4, true);
		if (extended)
			writeInt(hdr, tc, 4, false);
		hdr.writeTo(out);
		int written = hdr.size();

		int offset = 0;
		while (true)
		{
			int len = Math.min(chunkSize, data.length - offset);
			out.write(data, offset, len);
			written += len;
			offset += len;
			if (offset >= data.length)
				break;
			hdr.reset();
			writeBasicHeader(hdr, 3, obj.getId());
			if (extended)
				writeInt(hdr, tc, 4, false);
			hdr.writeTo(out);
			written += hdr.size();
		}
		return written;
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int cid)
	{
		if (cid < 64)
			out.write((fmt << 6) | cid);
		else if (cid < 320)
		{
			out.write(fmt << 6);
			out.write(cid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((cid - 64) & 0xff);
			out.write(((cid - 64) >> 8) & 0xff);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, long value, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
			out.write((int)(0xff & (littleEndian ? value >> (8 * i) : value >> (8 * (len - 1 - i)))));
	}
}
