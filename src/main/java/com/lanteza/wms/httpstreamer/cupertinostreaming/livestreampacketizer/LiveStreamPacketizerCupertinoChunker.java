/*
 * Builds the bytes of one segment from the packets already read for it. It shifts the timecodes
 * and picks TS or packed-audio output, writes the header and the start-time ID3 frames, then walks
 * the packets: video is written at once, audio in groups and data through the VOD listeners.
 * Finally the whole chunk is encrypted when the encryptor works on whole chunks. One
 * CupertinoTSPacketizer is kept across calls, so its counters carry from chunk to chunk unless
 * onChunkStartResetCounter is set, and its encryptor is set again on every call. The setters
 * configure the packetizer and the flags before fillChunk runs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns the packets a file reader read for one VOD segment into the segment's bytes: an MPEG-TS segment
 * (stream mode 1) or packed audio (2 MP3, 3 AAC, 4 AC-3) led by its ID3 timestamp tag; then encrypts it.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/** 10 seconds in 90kHz units, added to the timestamps so that they never start at zero. */
	public static final long TS_OFFSET = 900000L;

	/**
	 * Reused for every chunk, so its counters and ingested video codec config carry over between
	 * fillChunk calls.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Number of audio packets written together; with 3, seven audio packets go out as 3, 3 and a
	 * final 1.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames, ID3Frames extraID3Frames, ICupertinoEncryptor encryptor, boolean videoDemuxingEnabled)
	{
		// Each holder's timecode is changed in place, so the same packet list must not go through
		// fillChunk twice or the offset is added again.
		long offset90 = addTSOffset ? TS_OFFSET : 0;
		for (CupertinoPacketHolder holder : packets)
			holder.setTimecode90(holder.getTimecode90() + offset90);
		// With no packets the start comes from the chunk, times 90 (milliseconds to 90kHz): 2000
		// gives 180000 + 900000 = 1080000.
		long startTimecode90 = packets.isEmpty() ? chunk.getStartTimecode() * 90L + offset90 : packets.get(0).getTimecode90();

		// A codec of -1 means the track is absent; keyframe-only renditions drop audio along with
		// video-only ones.
		boolean includeVideo = videoCodec != -1 && !rendition.isAudioOnly();
		boolean includeAudio = audioCodec != -1 && !rendition.isVideoOnly() && !rendition.isKeyFrameOnly();
		// Any video, or the force flag, means TS; otherwise the mode the caller set on the chunk
		// stands.
		int streamMode = includeVideo || packetizeAllStreamsAsTS ? LiveStreamPacketizerCupertino.STREAMMODE_TS : chunk.getStreamMode();
		chunk.setStreamMode(streamMode);
		chunk.setCodecInfoVideo(index.getCodecInfoVideo());
		chunk.setCodecInfoAudio(index.getCodecInfoAudio());

		if (onChunkStartResetCounter)
			packetizer.resetCounters();
		// The packetizer gets null unless the encryptor works per sample, so an encryptor from an
		// earlier chunk is never left behind.
		boolean sampleEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncrypted ? encryptor : null);

		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// The header lists only the tracks kept, passing -1 for a dropped one.
			byte[] header = packetizer.getTSHeader(includeVideo ? videoCodec : -1, index.getCodecInfoVideo(), includeAudio ? audioCodec : -1, index.getCodecInfoAudio(), sampleEncrypted);
			chunk.addBlock(header, 0, header.length);
			addData(chunk, id3Frames, startTimecode90, true);
			addData(chunk, extraID3Frames, startTimecode90, true);
		}
		else
		{
			// Packed audio takes its timestamp from the first audio packet that is not codec
			// config, and falls back to the segment start when there is none.
			long audioStart90 = startTimecode90;
			for (CupertinoPacketHolder holder : packets)
			{
				if (holder.getType() == 8 && !holder.isCodecConfig())
				{
					audioStart90 = holder.getTimecode90();
					break;
				}
			}
			byte[] header = CupertinoTSPacketizer.getAudioID3TagHeader(audioStart90, audioCodec, index.getCodecInfoAudio(), sampleEncrypted);
			chunk.addBlock(header, 0, header.length);
			addData(chunk, id3Frames, audioStart90, false);
			addData(chunk, extraID3Frames, audioStart90, false);
		}

		// Audio waiting here is written after any video or data blocks that come later in the
		// list, until the group fills or the loop ends.
		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			if (holder.getType() == 9 && includeVideo)
			{
				// Codec config is handed to the packetizer and never written as a frame, so it is
				// not counted.
				if (holder.isCodecConfig())
				{
					packetizer.videoCodecConfigIngest(holder.getPacket());
					continue;
				}
				byte[] data = packetizer.videoPacketToTS(holder);
				// A null result adds no block and leaves the counters unchanged.
				if (data == null)
					continue;
				chunk.addBlock(data, 0, data.length);
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				chunk.incDataSize(holder.getDataLen());
			}
			else if (holder.getType() == 8 && includeAudio)
			{
				audioGroup.add(holder);
				// An audioGroupCount of 1 or less flushes after every packet.
				if (audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, audioGroup, streamMode);
			}
			else if (holder.getType() == 18 && enableDataEvents && appContext != null)
			{
				// listeners turn a data packet into timed ID3 metadata
				ID3Frames frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, rendition, holder.getPacket(), frames);
				// Data packets are dropped when events are off or no app context is given; in
				// packed-audio mode the frames go in without a timecode.
				addData(chunk, frames, holder.getTimecode90(), streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);
			}
		}
		// Writes the remainder of the audio group; flushAudio returns at once if it is empty.
		flushAudio(chunk, audioGroup, streamMode);

		// Whole-chunk encryption runs last, after every block, header included, is in place.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}

	private void addData(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames frames, long timecode90, boolean asTS)
	{
		// Nothing is written when events are off or there are no frames.
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return;
		byte[] data = asTS ? packetizer.dataPacketsToTS(frames, timecode90) : packetizer.dataPacketsToAAC(frames);
		if (data != null)
			chunk.addBlock(data, 0, data.length);
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, int streamMode)
	{
		if (audioGroup.isEmpty())
			return;
		// Frames count only non-config packets, while the data length includes config packets too.
		int frames = 0;
		int dataLen = 0;
		for (CupertinoPacketHolder holder : audioGroup)
		{
			if (!holder.isCodecConfig())
				frames++;
			dataLen += holder.getDataLen();
		}
		byte[] data = null;
		switch (streamMode)
		{
		case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			data = packetizer.audioPacketsToMP3(audioGroup);
			break;
		case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			data = packetizer.audioPacketsToAAC(audioGroup);
			break;
		case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
			data = packetizer.audioPacketsToAC3(audioGroup);
			break;
		default:
			data = packetizer.audioPacketsToTS(audioGroup);
			break;
		}
		// The group is cleared even when nothing was produced, so those packets are dropped rather
		// than retried.
		audioGroup.clear();
		// An empty result leaves both counters unchanged.
		if (data == null || data.length == 0)
			return;
		chunk.addBlock(data, 0, data.length);
		chunk.setAudioCount(chunk.getAudioCount() + frames);
		chunk.incDataSize(dataLen);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		// Passed on to the packetizer as well, so the flag rules both this class's data handling
		// and its own.
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int pid)
	{
		packetizer.setVideoPID(pid);
	}

	public void setAudioPID(int pid)
	{
		packetizer.setAudioPID(pid);
	}

	public void setDataPID(int pid)
	{
		packetizer.setDataPID(pid);
	}
}
