/*
 * Holds one timed chunk of DVR media: its start on the DVR, UTC and packet time scales, duration,
 * bitrate, payload bytes, optional audio and video codec info and encryption info. serialize
 * writes a fixed header followed by four length-prefixed sections (audio info, video info,
 * encryption, payload), and deserialize reads them back in that same order, so the two must change
 * together. Bitrate is not part of the serialized form, so a round trip keeps whatever bitrate the
 * reading chunk already had. deepCopy builds independent copies of the nested data, and equals and
 * hashCode both cover every field, bitrate included.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk{
	private final static Class<DvrChunk> logClass = DvrChunk.class;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private byte[] bytes = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio	mediaInfoAudio = null;
	/**
	 * The holder starts non-null, but setEncrypts may replace it with any value, including null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public long getDvrStart(){
		return dvrStart;
	}

	public void setDvrStart(long dvrStart){
		this.dvrStart = dvrStart;
	}

	public long getUtcStart() {
		return utcStart;
	}

	public void setUtcStart(long utcStart) {
		this.utcStart = utcStart;
	}

	public int getDuration(){
		return duration;
	}

	public void setDuration(int duration){
		this.duration = duration;
	}

	public long getPacketStart(){
		return packetStart;
	}

	public void setPacketStart(long packetStart){
		this.packetStart = packetStart;
	}

	public long getPacketStart90(){
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90){
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes(){
		return bytes;
	}

	public void setBytes(byte[] bytes){
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo(){
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo){
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio(){
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio){
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate){
		this.bitrate = bitrate;
	}

	public int getBitrate(){
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder) {
		this.encryptionHolder = encryptionHolder;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}

	/**
	 * Any exception is logged and not rethrown, so the caller gets no signal and dos may hold only
	 * part of a record.
	 */
	public void serialize(DataOutputStream dos, boolean writeEncryption){
		try
		{
			// first write version 1 info
			dos.writeByte(1);
			// The header is one version byte plus dvrStart, duration, utcStart, packetStart and
			// packetStart90 in this order: 37 bytes in all (1+8+4+8+8+8).
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			//write audioInfo bytes
			byte[] audioBytes = null;
			if (mediaInfoAudio != null)
				audioBytes = mediaInfoAudio.serialize();

			// Each optional section is an int length followed by that many bytes, and a length of
			// 0 marks it absent; deserialize relies on this to decide whether a body follows.
			if (audioBytes != null)
			{
				dos.writeInt(audioBytes.length);
				dos.write(audioBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			//write videoInfo bytes
			byte[] videoBytes = null;
			if (mediaInfoVideo != null)
				videoBytes = mediaInfoVideo.serialize();

			if (videoBytes != null)
			{
				dos.writeInt(videoBytes.length);
				dos.write(videoBytes);
			}
			else
			{
				dos.writeInt(0);
			}

           byte[] encryptBytes = null;
           // Encryption bytes are written only when writeEncryption is set, the holder is non-null
           // and its serialized form is non-empty; every other case writes a zero length, so the
           // record always has all four sections.
           if (writeEncryption) {
        	   if (encryptionHolder != null)
        		   encryptBytes = encryptionHolder.serialize();
        	   if (encryptBytes != null && encryptBytes.length > 0) {
        		   dos.writeInt(encryptBytes.length);
        		   dos.write(encryptBytes);
        	   } else {
        		   dos.writeInt(0);
        	   }
           } else {
        	   dos.writeInt(0);
           }

			// Example: a chunk with no codec info, no encryption and a 4-byte payload serializes
			// to the 37 header bytes, three zero lengths (12 bytes), a 4-byte length and the 4
			// payload bytes, 57 bytes in total.
			if (bytes != null)
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			else
			{
				dos.writeInt(0);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(229 / 53, ""), e);
		}
	}

	/**
	 * If serialize fails partway, the returned array holds whatever was written before the
	 * exception.
	 */
	public byte[] serialize(boolean writeEncryption)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(dos, writeEncryption);

		return baos.toByteArray();
	}

	public void deserialize(byte[] data) {
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads the layout written by serialize from the buffer's current position and advances it;
	 * the version byte is read only to move past it.
	 */
	public void deserialize(ByteBuffer bb) {
		try {
			//get version 1 chunk info first
			@SuppressWarnings("unused")
			byte chunkVersion = bb.get();//no need to do anything with this, but at least reads it off in order
			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
	    	packetStart = bb.getLong();
	    	packetStart90 = bb.getLong();

	    	// get media info audio
	    	int audioLength = bb.getInt();
	    	// A length of zero or less leaves the field as it was, so a reused chunk keeps its
	    	// earlier audio info, video info, encryption holder or payload for any section that is
	    	// absent.
	    	if (audioLength > 0)
	    	{
				byte[] audioBytes = new byte[audioLength];
				bb.get(audioBytes, 0, audioLength);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
	    	}

	    	// get media info video
	    	int videoLength = bb.getInt();
	    	if (videoLength > 0)
	    	{
				byte[] videoBytes = new byte[videoLength];
				bb.get(videoBytes, 0, videoLength);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
	    	}

	    	int encryptLength = bb.getInt();
	    	if (encryptLength > 0) {
	    		byte[] encryptBytes = new byte[encryptLength];
	    		bb.get(encryptBytes, 0, encryptLength);
	    		encryptionHolder = new DvrEncryptionInfoHolder();
	    		encryptionHolder.deserialize(encryptBytes);
	    	}

	    	//get chunk bytes
	    	int bytesLength = bb.getInt();
	    	if (bytesLength > 0)
	    	{
				byte[] chunkBytes = new byte[bytesLength];
				bb.get(chunkBytes, 0, bytesLength);
				bytes = chunkBytes;
	    	}


		} catch (Exception e) {
			// Buffer underflow or a failure in a nested deserialize is logged with the buffer
			// capacity and the position where reading stopped; fields read before the failure stay
			// set.
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", -37 - 14)+ bb.capacity() + "" + bb.position() + Base64.lastIndexOf(615 / 107, ""), e);
		}
	}

	/**
	 * Gives this chunk its own codec info objects, encryption holder and payload array, so later
	 * changes to other do not reach it. Fields that are null in other keep this chunk's current
	 * values instead of being cleared.
	 */
	public void deepCopy(DvrChunk other) {
		if (other == null)
			return;

		this.dvrStart = other.dvrStart;
		this.utcStart = other.utcStart;
		this.packetStart = other.packetStart;
		this.packetStart90 = other.packetStart90;
		this.duration = other.duration;
		this.bitrate = other.bitrate;

		if (other.mediaInfoVideo != null) {
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(other.mediaInfoVideo);
		}

		if (other.mediaInfoAudio != null) {
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(other.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder oldHolder = other.getEncryptionHolder();
		if (oldHolder != null) {
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> list = oldHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(list)) {
				for (IDvrEncryptionInfo info : list) {
					try {
						// An entry whose clone throws CloneNotSupportedException is left out of
						// the copy, and the remaining entries are still copied.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) info.clone());
					} catch (CloneNotSupportedException e) {
						// noop
					}
				}
			}
		}

		if (other.bytes != null) {
			this.bytes = new byte[other.bytes.length];
			System.arraycopy(other.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DvrChunk)) {
			return false;
		}

		DvrChunk other = (DvrChunk) obj;

		return (dvrStart == other.dvrStart
				&& duration == other.duration
				&& packetStart == other.packetStart
				&& packetStart90 == other.packetStart90
				&& utcStart == other.utcStart
				&& bitrate == other.bitrate
				&& (mediaInfoAudio == null ? other.mediaInfoAudio == null : mediaInfoAudio.equals(other.mediaInfoAudio))
				&& (mediaInfoVideo == null ? other.mediaInfoVideo == null : mediaInfoVideo.equals(other.mediaInfoVideo))
				&& (encryptionHolder == null ? other.encryptionHolder == null : encryptionHolder.equals(other.encryptionHolder))
				&& Arrays.equals(bytes, other.bytes));
	}

	@Override
	public int hashCode() {
		int hash = 0;

		// Each long is cast to int, keeping only its low 32 bits; equal chunks still hash equally
		// because equals compares the full values.
		hash = 31 * hash + (int) dvrStart;
		hash = 31 * hash + duration;
		hash = 31 * hash + (int) packetStart;
		hash = 31 * hash + (int) packetStart90;
		hash = 31 * hash + (int) utcStart;
		hash = 31 * hash + bitrate;
		hash = 31 * hash + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		hash = 31 * hash + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		hash = 31 * hash + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		hash = 31 * hash + Arrays.hashCode(bytes);

		return hash;
	}

	@Override
	public String toString() {
		return String.format(JSON.indexOf("", 113 + 110),
				dvrStart, duration, packetStart, packetStart90, utcStart, bitrate,  (bytes == null ? 0 : bytes.length),  mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}
}
