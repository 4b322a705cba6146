/*
 * A live, published media stream that hands buffering, timecode tracking, codec-config storage,
 * packetizer lookup and per-track statistics to one LiveReceiver. init must run first: it binds
 * the receiver to this stream, applies latency and packet-rate limits from the stream properties,
 * sets the receiver's source id and registers it as the metadata provider. The add*Data and
 * get*Missing methods read the per-track size and timecode under the inherited lock, then call the
 * receiver outside that lock. shutdown and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl {
	/**
	 * One receiver for each stream, made at construction; every delegating method below reads it,
	 * and init ties it to this stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	public MediaStreamLive() {
		super();
	}

	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProperties) {
		// Runs before the receiver setup so that getProperties returns this stream's properties
		// when the limits are read.
		super.init(mediaStreamMap, streamId, streamProperties);
		
		liveReceiver.init(this);
		
		// Falls back to 8000 when the property is absent; the value goes to the receiver
		// unchanged.
		int maxLatency = getProperties().getPropertyInt(JSON.indexOf("3>xmkuadscaffjxh`li", -3 - -1), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);

		// Falls back to 200 when the property is absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.lastIndexOf(13*61, "t{cL|}teuqSawUbkfdo"), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		
		// The receiver's source id is this stream's id.
		liveReceiver.setSrc(streamId);
		// Metadata requests on this stream are answered by the receiver from here on.
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing() {
	}
	
	public void stopPublishing() {
	}
	
	public int getVideoMissing() {
		int videoSize = 0;
		// Only the copy is made under the lock; the receiver is then called without holding this
		// stream's lock.
		synchronized(lock) {
			videoSize = this.videoSize;
		}
		
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing() {
		int dataSize = 0;
		synchronized(lock) {
			dataSize = this.dataSize;
		}
		
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing() {
		int audioSize = 0;
		synchronized(lock) {
			audioSize = this.audioSize;
		}
		
		return liveReceiver.getAudioMissing(audioSize);
	}

	
	public void addVideoData(byte[] data, int offset, int size) {
		long videoTC = 0;
		int videoSize = 0;
		// Timecode and size are read in one locked block, so the receiver gets a pair taken at the
		// same moment.
		synchronized(lock) {
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}
	
	public void addDataData(byte[] data, int offset, int size) {
		long dataTC = 0;
		int dataSize = 0;
		
		// Same snapshot pattern as video: the timecode and size pair is consistent, and the call
		// runs outside the lock.
		synchronized(lock) {
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}
	
	public void addAudioData(byte[] data, int offset, int size) {
		long audioTC = 0;
		int audioSize = 0;
		
		// Same snapshot pattern for the audio track.
		synchronized(lock) {
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
	}
	
	public long getMaxTimecode() {
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount() {
		return liveReceiver.getPacketCount();
	}
	
	public AMFPacket getLastPacket() {
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame() {
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets() {
		return liveReceiver.getPlayPackets();
	}

	public void trim() {
		liveReceiver.trim();
	}
	
	public void publish() {}
	
	public void shutdown() {
		// The receiver stops before the base stream, which reverses the order used in init.
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close() {
		// Same order as shutdown: the receiver first, then the base close.
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes() {
		liveReceiver.resetTimecodes();
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only for a stream that is not in play mode.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
		RTPStream rtpStream = getRTPStream();
		// Either the RTP stream or its session may be null, so each is checked before the session
		// logging values are refreshed.
		if (rtpStream != null) {
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}
	
	public long getTimecodeOffset() {
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC() {
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC() {
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC() {
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC() {
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC() {
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC() {
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC() {
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC() {
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC() {
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode() {
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode() {
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime() {
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC() {
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC() {
		return liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * The lookup is by absolute timecode and can return null; the transcoder runner treats null as
	 * no config yet and tries again on a later audio packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTimecode) {
		return liveReceiver.getAudioCodecConfigPacket(absTimecode);
	}
	
	/**
	 * Also nullable; the transcoder runner asks for this only for video codec ids 7 and 12 when
	 * the packet is not itself a config packet.
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTimecode) {
		return liveReceiver.getVideoCodecConfigPacket(absTimecode);
	}
	
	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket packet) {
		liveReceiver.addAudioCodecConfigPacket(absTimecode, packet);
	}
	
	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket packet) {
		liveReceiver.addVideoCodecConfigPacket(absTimecode, packet);
	}

	public void flush() {
		liveReceiver.flush();
	}
	
	public void startAudioPacket() {
		liveReceiver.startAudioPacket();
	}
	
	public void startVideoPacket() {
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId) {
		return liveReceiver.getLiveStreamPacketizer(packetizerId);
	}
	
	public int getPublishVideoCodecId() {
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId() {
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId) {
		liveReceiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId) {
		liveReceiver.setAudioCodecId(codecId);
	}
	
	/**
	 * Each flag says whether that track must be ready; the receiver decides the result.
	 */
	public boolean isPublishStreamReady(boolean audioRequired, boolean videoRequired) {
		return liveReceiver.isPublishStreamReady(audioRequired, videoRequired);
	}
	
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) {
		liveReceiver.addAudioExtraData(extraData);
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) {
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) {
		liveReceiver.addDataExtraData(extraData);
	}	
}
