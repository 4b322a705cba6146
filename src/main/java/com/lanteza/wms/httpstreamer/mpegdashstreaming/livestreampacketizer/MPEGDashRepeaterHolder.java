/*
 * Packs the events of a live DASH packetizer (stream start, stream end, media packet, reset, video
 * or audio codec info, and text message) into bytes and rebuilds them from bytes. Each event is
 * built by one of the constructors or by createRepeaterMessage. serialize writes a header that
 * begins with a two-byte length, then the type, timecode and sequence, then fields that depend on
 * the type. deserialize reads the same fields in the same order, so any change to one side's
 * layout must be made on the other side as well.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder {
	/**
	 * Type codes written as the fourth header byte and switched on by serialize and deserialize;
	 * END and RESET carry only the common fields, and MSG's value 100 still fits in the signed
	 * byte that deserialize reads.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;

	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder holder = null;
	private long sequence = 0;
	/**
	 * chunkId is never written by serialize, so a deserialized holder always has 0 here.
	 */
	private long chunkId = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private CencInfo encInfo = null;
	private String originRepeaterContext = null;

	/**
	 * Used by deserialize and createRepeaterMessage; repeaterType stays 0 until a type is
	 * assigned.
	 */
	public MPEGDashRepeaterHolder()
	{
		
	}

	/**
	 * Start event; a null encInfo is allowed and serializes as a zero length.
	 */
	public MPEGDashRepeaterHolder(long packetId,long chunkId,int streamMode,int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = packetId;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}

	public MPEGDashRepeaterHolder(long packetId,long chunkId,long timecode)
	{
		this.sequence = packetId;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * Packet event; the timecode is taken from the packet holder, so holder must not be null.
	 */
	public MPEGDashRepeaterHolder(long packetId,long chunkId,LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = packetId;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * Reset event; timecode stays 0, which is the value serialize writes for it.
	 */
	public MPEGDashRepeaterHolder(long packetId,long chunkId)
	{
		this.sequence = packetId;
		this.chunkId = chunkId;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a label; a code with no case keeps the label assigned before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String result = JSON.indexOf("", 958 / 207);
		switch (type)
		{
    		case MPEGDashRepeaterHolder.REPEATER_START:
    			result = JSON.indexOf("", 51 + 75);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_END:
    			result = JSON.indexOf("", 112 + 8);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_TS:
    			result = JSON.indexOf("", 72 + 110);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_RESET:
    			result = JSON.indexOf("", -12 - 56);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
    			result = JSON.indexOf("", 17 * 3);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
    			result = JSON.indexOf("", 1417 / 218);
    			break;
    		case MPEGDashRepeaterHolder.REPEATER_MSG:
				result = Base64.lastIndexOf(-3 - 17, "");
    			break;
		}
		return result;
	}

	/*
	 * Reads a repeater holder instance from a byte array 
	 * byte[0-1] length of repeater data 
	 * byte[2] = format ID (1 = DASH)
	 * byte[3] = repeater type
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] data, int readOffset, int len) 
	{
		// Returns an empty holder with type 0 when input is too short or the declared length
		// overruns len, and returns null when parsing throws, so callers must handle both.
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();

		try
		{
			// At least the two length bytes plus format and type bytes must be present, or nothing
			// is parsed.
			if (len >= 4 )
			{
				int bytesAvail = 0;
				// The first two bytes count what follows them; e.g. with len 40, a dataLen of 38
				// passes because 38 <= 40 - 2, while 39 is rejected.
				int dataLen = BufferUtils.byteArrayToInt(data, readOffset+bytesAvail, 2);
				bytesAvail += 2;
				if (dataLen > len - bytesAvail)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.lastIndexOf(1348 / 218, "") + dataLen + "" + len);
					return holder;
				}
							
				// The stream is bounded to dataLen bytes, so a field that reads past the header
				// throws EOFException, and the catch below turns that into a null result.
				ByteArrayInputStream bis = new ByteArrayInputStream(data,readOffset+bytesAvail,dataLen);
				DataInputStream dis = new DataInputStream(bis);
				bytesAvail += dataLen;

				dis.readByte(); // format ID
				holder.repeaterType = dis.readByte();
				holder.timecode = dis.readLong();
				holder.sequence = dis.readLong();

				switch (holder.repeaterType)
				{
					case REPEATER_START:
						holder.streamMode = dis.readInt();
						holder.videoCodec = dis.readInt();
						holder.audioCodec = dis.readInt();
						holder.originRepeaterContext = dis.readUTF();
						// serialize writes an empty string for a null context, and this maps it
						// back to null.
						if (holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0){
							holder.originRepeaterContext = null;
						}
						// A length of 0 means the start event carried no encryption info.
						int encData = dis.readInt();
						if (encData>0) {
							byte[] encInfoBytes = readBytes(dis, encData);
							holder.encInfo = CencInfo.deserialize(encInfoBytes);
						}
						break;
						
					case REPEATER_TS:
						long index = dis.readLong();
						byte type = dis.readByte();
						byte codec = dis.readByte();
						boolean isKey = (dis.readByte() != 0);
							
						// For packet events the packet bytes are not inside the counted header but
						// follow it up to len; e.g. len 500 with dataLen 30 leaves 500 - 32 = 468
						// packet bytes.
						int remainBytes = len - bytesAvail;
						byte[] pktBytes = new byte[remainBytes];
						System.arraycopy(data, readOffset+bytesAvail, pktBytes, 0, remainBytes);
						AMFPacket pkt = AMFPacket.deserializePacket(pktBytes);
						holder.holder = new LiveStreamPacketizerPacketHolder(pkt, type, codec, false, index, 0);
						holder.holder.setKey(isKey);
						break;

					case REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;

					case REPEATER_SETCODECINFOVIDEO:
						holder.codecInfoVideo = new MediaCodecInfoVideo();
						int serializeSize = dis.readInt();
						if (serializeSize >0){
							byte[] codecInfoVByets = readBytes(dis, serializeSize);
							holder.codecInfoVideo.deserialize(codecInfoVByets,0,serializeSize);
						}
						break;
						
					case REPEATER_SETCODECINFOAUDIO:
						holder.codecInfoAudio = new MediaCodecInfoAudio();
						serializeSize = dis.readInt();
						if (serializeSize>0){
							byte[] codecInfoABytes = readBytes(dis, serializeSize);
							holder.codecInfoAudio.deserialize(codecInfoABytes,0,serializeSize);
						}
						break;
				}
			}
		}
		catch(Exception ex)
		{
			// Any parsing failure discards the partly filled holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.indexOf("", 1282 / 213), ex);
			holder = null;
		}
		
		return holder;
	}
	
	
	/**
	 * Checking available() first makes a length larger than the bytes left throw EOFException
	 * before any array of that size is allocated.
	 */
	private static byte[] readBytes(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[size];
		dis.readFully(bytes);
		return bytes;
	}

	/**
	 * Message events carry no sequence or timecode, so both serialize as 0.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String msg)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}

	
	/**
	 * The result keeps the header and, for packet events only, the packet bytes as separate
	 * arrays. On an exception the error is logged and the result is returned without its header
	 * fields being set.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized repeaterDataSerialized = new MPEGDashRepeaterHolderSerialized();
		repeaterDataSerialized.timecode = timecode;
		// Most types overwrite this with 9 below; MSG, and RESET (which has no case), keep their
		// own code.
		repeaterDataSerialized.type = repeaterType;

		try 
		{
	   		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	   		DataOutputStream dos = new DataOutputStream(bos);
	   		
	   		// Placeholder, overwritten once the full header size is known.
	   		dos.writeShort(0);		// length = 0	
	   		dos.writeByte(1); 		// 1=DASH
	   		dos.writeByte(repeaterType);	//type-repeaterType
	   		dos.writeLong(timecode); 	//timecode
	   		dos.writeLong(sequence);	//sequence
	   		
	   		switch (repeaterType)
	   		{
    			case MPEGDashRepeaterHolder.REPEATER_START:
    				repeaterDataSerialized.type = 9;
    				
    		   		dos.writeInt(streamMode); 	//streamMode
    		   		dos.writeInt(videoCodec); 	//videoCodec
    		   		dos.writeInt(audioCodec); 	//audioCodec
    		   		dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext); //origin_info
    		   		if (encInfo != null) {
    		   			byte[] encBytes = encInfo.serialize();
						dos.writeInt(encBytes.length);
						dos.write(encBytes);
    		   		} else {
    		   			dos.writeInt(0);
    		   		}
    		   		break;
    				
    			case MPEGDashRepeaterHolder.REPEATER_END:
    				repeaterDataSerialized.type = 9;
    		   		break;
    		   		
    			case MPEGDashRepeaterHolder.REPEATER_TS:
    				repeaterDataSerialized.type = 9;

    				// These 11 bytes end the header for packet events; the packet bytes go in the
    				// separate data field, and deserialize expects them to follow the header
    				// directly.
    				dos.writeLong(holder.getTimecode());	//timecode
    				dos.writeByte(holder.getType());		//type
    				dos.writeByte(holder.getCodec());		//codec
    				dos.writeByte(holder.isKey()?1:0);		//isKey
    				
    		   		byte[] tsBytes = holder.getPacket().serializePacket();
    		   		// When the packet yields no bytes, only the header is filled and the data
    		   		// fields are left as they are.
    		   		if (tsBytes != null)
    		   		{
    			   		repeaterDataSerialized.data = tsBytes;
    			   		repeaterDataSerialized.doffset = 0;
    			   		repeaterDataSerialized.dlen = tsBytes.length;
        			}
    		   		break;

    			case MPEGDashRepeaterHolder.REPEATER_MSG:
    				// DataOutputStream.writeUTF throws on a null message, and the catch below logs
    				// it.
    				dos.writeUTF(repeaterMessage);
    		   		break;

    			case MPEGDashRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
    				repeaterDataSerialized.type = 9;
    				if (codecInfoVideo != null){
    					// The byte buffer is sized from getSerializeSize before serialize fills it
    					// from offset 0; the length goes first so the reader knows how many bytes
    					// to take.
    					int serializeSize = codecInfoVideo.getSerializeSize();
    					dos.writeInt(serializeSize);
    					byte[] codecInfoVByets = new byte[serializeSize];
    					codecInfoVideo.serialize(codecInfoVByets, 0);
    					dos.write(codecInfoVByets);
    				} else {
    					dos.writeInt(0);
    				}
    		   		break;
    			case MPEGDashRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
    				repeaterDataSerialized.type = 9;
    				if (codecInfoAudio != null){
    					int serializeSize = codecInfoAudio.getSerializeSize();
    					dos.writeInt(serializeSize);
    					byte[] codecInfoAByets = new byte[serializeSize];
    					codecInfoAudio.serialize(codecInfoAByets, 0);
    					dos.write(codecInfoAByets);
    				} else {
    					dos.writeInt(0);
    				}
    		   		break;
	   		}

	   		byte[] bytes = bos.toByteArray();
	   		int headerLen = bytes.length;
	   		// The stored length leaves out its own two bytes; e.g. a start event with no origin
	   		// context and no encryption info is 2+1+1+8+8+4+4+4+2+4 = 38 bytes, so 36 is stored. A
	   		// two-byte field cannot hold a count above 65535.
	   		BufferUtils.intToByteArray(headerLen-2, bytes, 0, 2);
	   		repeaterDataSerialized.header = bytes;
	   		repeaterDataSerialized.hoffset = 0;
	   		repeaterDataSerialized.hlen = headerLen;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.indexOf("", 57 - 28), ex);
		}

		return repeaterDataSerialized;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder() {
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	/**
	 * The parameter is the same packet id the constructors store as the sequence.
	 */
	public void setSequence(long packetId) {
		this.sequence = packetId;
	}

	public long getChunkId() {
		return chunkId;
	}

	public void setChunkId(long chunkId) {
		this.chunkId = chunkId;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	/**
	 * There is no setter; only the start constructor and deserialize assign this.
	 */
	public CencInfo getEncInfo() {
		return encInfo;
	}

	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}

}
