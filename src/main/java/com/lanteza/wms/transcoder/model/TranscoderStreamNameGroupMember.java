package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

/**
 * One member of a name group: the template destination it names and the media list rendition that describes it
 * (size and bitrates filled in from the encoded stream once its codec is known).
 */
public class TranscoderStreamNameGroupMember
{
	public boolean isAudio = true;
	public boolean isVideo = true;

	private String name = null;
	private Object lock = new Object();
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/** The audio codec the member's destination sends: the source's when it passes audio through. */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		if (destination == null || destination.getAudio() == null)
			return -1;
		if (destination.isAudioPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	/** The video codec the member's destination sends: the source's when it passes video through. */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		if (destination == null || destination.getVideo() == null)
			return -1;
		if (destination.isVideoPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	/** Marks the check not ready while the codec info of the member's audio or video is unknown; fills the rendition from it once known. */
	public void checkRediness(TranscoderStreamNameGroupRediness rstate, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(name);
		if (destination == null)
			return;

		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		boolean checkVideo;
		boolean checkAudio;
		synchronized(lock)
		{
			checkVideo = isVideo;
			checkAudio = isAudio;
		}

		if (checkVideo && destination.getVideo() != null)
		{
			MediaCodecInfoVideo codecInfo = null;
			long bitrate = destination.getVideo().getBitrate();
			if (destination.isVideoPassThru())
			{
				codecInfo = session.getSessionVideo().getCodecInfo();
				bitrate = session.getSourceVideoBitrate();
			}
			else if (session.getSessionVideo().getEncode(name) != null)
				codecInfo = session.getSessionVideo().getEncode(name).getCodecInfo();

			if (codecInfo == null)
				rstate.setReady(false);
			else
			{
				if (mediaListRendition.getWidth() <= 0 && codecInfo.getDisplayWidth() > 0)
					mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
				if (mediaListRendition.getBitrateVideo() <= 0 && bitrate > 0)
					mediaListRendition.setBitrateVideo((int)bitrate);
			}
		}

		if (checkAudio && destination.getAudio() != null)
		{
			MediaCodecInfoAudio codecInfo = null;
			long bitrate = destination.getAudio().getBitrate();
			if (destination.isAudioPassThru())
			{
				codecInfo = session.getSessionAudio().getCodecInfo();
				bitrate = session.getSourceAudioBitrate();
			}
			else if (session.getSessionAudio().getEncode(name) != null)
				codecInfo = session.getSessionAudio().getEncode(name).getCodecInfo();

			if (codecInfo == null)
				rstate.setReady(false);
			else if (mediaListRendition.getBitrateAudio() <= 0 && bitrate > 0)
				mediaListRendition.setBitrateAudio((int)bitrate);
		}
	}
}
