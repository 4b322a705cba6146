/*
 * Keeps, under one lock, the source codec info and bitrates and the destination list of a VOD
 * transcode, and turns a template destination into encoder settings. The source video info should
 * be set before index() runs, because frame sizes are worked out from its display size at that
 * point. getVideoTranscoderAVCCBytes borrows an encoder from the vhost context for a single
 * codec-config request and gives it back in a finally block.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The transcoding of one HTTP VOD session: the source's audio and video (as its index found them) and the template
 * destinations it is offered in. index() works out the destinations (those of the requested name group, or all)
 * and has the HTTP session index them; the VOD encoders of the vhost make what the destinations need.
 */
public class TranscoderVODSession
{
	/**
	 * Guards the source info, bitrates and destination list; getLock exposes it to code that needs
	 * the same guard.
	 */
	private Object lock = new Object();
	private TranscoderVODContext context = null;
	private IHTTPStreamerSession httpStreamerSession = null;
	private ILiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	/**
	 * Only ever replaced as a whole, by index() and shutdown(), and never changed in place, so
	 * each copy getVODDestinations hands out is consistent.
	 */
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Bitrates as the source index reported them; they are 0 until the setters run.
	 */
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession(TranscoderVODContext context, IHTTPStreamerSession httpStreamerSession, ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.context = context;
		this.httpStreamerSession = httpStreamerSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
	}

	public Object getLock()
	{
		return lock;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	/**
	 * Must run before index() for destinations to get an actual frame size: getFrameSizeHolder
	 * reads this info then, and skips the calculation when it is null or its display size is 0.
	 */
	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	/**
	 * Returns a copy, so callers can iterate while index() or shutdown() swaps the list.
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/** Sets up the destinations for the source indexed so far (those of the name group nameGroupName names, else all) and has the HTTP session index them. */
	public void index(IHTTPStreamerApplicationContext appContext, String nameGroupName)
	{
		// Stays null when nameGroupName is null or names no group, and then every enabled
		// destination is taken. If several groups share the name, the members of the last one win.
		Set<String> memberNames = null;
		for (TranscoderStreamNameGroup nameGroup : transcoderStream.getNameGroups().getNameGroups())
		{
			if (nameGroupName == null || !nameGroupName.equals(nameGroup.getName()))
				continue;
			memberNames = new HashSet<String>();
			for (TranscoderStreamNameGroupMember member : nameGroup.getMembers())
				memberNames.add(member.getName());
		}

		// Built outside the lock and swapped in at once, so a reader gets either the old list or
		// the new one, never one that is half built.
		List<TranscoderVODDestination> destinations = new ArrayList<TranscoderVODDestination>();
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			// Disabled destinations are left out even when the group names them: members {720p,
			// 360p} with 360p disabled give only 720p.
			if (destination.isEnable() && (memberNames == null || memberNames.contains(destination.getName())))
				destinations.add(new TranscoderVODDestination(destination, getFrameSizeHolder(destination.getVideo())));
		}

		synchronized(lock)
		{
			vodDestinations = destinations;
		}
		// Called outside the lock, after the new destinations are in place.
		httpStreamerSession.indexTranscoderVOD(appContext, nameGroupName);
	}

	/**
	 * Null for missing, pass-through or disabled video. Otherwise the template's size, fit mode,
	 * crop and codec rounding go into a holder, whose actual size is computed from the source
	 * display size when that size is known.
	 */
	private TranscoderVideoFrameSizeHolder getFrameSizeHolder(TranscoderStreamDestinationVideo video)
	{
		if (video == null || video.isPassThrough() || video.isDisable())
			return null;

		TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(),
				video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
		MediaCodecInfoVideo source = getCodecInfoVideo();
		if (source != null && source.getDisplayWidth() > 0 && source.getDisplayHeight() > 0)
			holder.calculateActualSize(source.getDisplayWidth(), source.getDisplayHeight());
		return holder;
	}

	/** What the VOD encoder is to make for a destination from the source video. */
	private TranscoderNativeVODTranscoderSettings getTranscoderSettings(TranscoderVODDestination destination)
	{
		// Fields not set below keep the defaults of a new settings object.
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		TranscoderStreamDestinationVideo video = destination.getStreamDestination().getVideo();
		MediaCodecInfoVideo source = getCodecInfoVideo();
		if (source != null)
		{
			settings.sourceCodec = source.getCodecId();
			settings.sourceCodecConfig = source.getCodecConfig();
			settings.frameRate = source.getFrameRate();
		}
		// When the source index gave no frame rate (no info, or 0 or less), the live transcoder's
		// source stream frame rate is used instead.
		if (settings.frameRate <= 0 && liveStreamTranscoder instanceof LiveStreamTranscoder)
			settings.frameRate = ((LiveStreamTranscoder)liveStreamTranscoder).getSourceStreamFrameRate();
		if (video != null)
		{
			settings.codec = video.getCodec();
			settings.implementation = video.getImplementation();
			settings.profile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
			settings.bitrate = video.getBitrate();
			settings.fitMode = video.getFrameSizeFitMode();
			// 0 is passed when the template follows the source's key frames; otherwise the
			// template's interval is passed.
			settings.keyFrameInterval = video.isKeyFrameIntervalFollowSource() ? 0 : video.getKeyFrameIntervalInterval();
			// Skipping n of every n+1 frames divides the rate: a 30 fps source with a skip count
			// of 1 gives 15, and with 2 gives 10.
			if (video.getSkipFrameCount() > 0)
				settings.frameRate /= video.getSkipFrameCount() + 1;
		}
		// Width and height keep their defaults for audio-only, pass-through or disabled video,
		// where no holder exists.
		TranscoderVideoFrameSizeHolder frameSizeHolder = destination.getVideoFrameSizeHolder();
		if (frameSizeHolder != null)
		{
			settings.width = frameSizeHolder.getActualWidth();
			settings.height = frameSizeHolder.getActualHeight();
		}
		return settings;
	}

	/** The AVCC codec config of a destination's encoded video as a VOD encoder makes it, or null. */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		// Null here means the native library is not loaded, so no config can be produced.
		TranscoderVODEncoder encoder = context.getEncoder();
		if (encoder == null)
			return null;

		try
		{
			TranscoderPacket packet = new TranscoderPacket();
			// A negative result, a missing buffer or a length of 0 or less counts as failure and
			// is logged with the destination name.
			long result = encoder.getVideoCodecConfig(getTranscoderSettings(destination), packet);
			if (result < 0 || packet.buffer == null || packet.len <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODSession.getVideoTranscoderAVCCBytes[" + destination.getStreamDestination().getName() + "]: no codec config: " + result);
				return null;
			}
			// Copies only the valid bytes, bounded by the buffer length as well: len 40 in a
			// 64-byte buffer yields 40 bytes.
			byte[] avcc = new byte[(int)Math.min(packet.len, packet.buffer.length)];
			System.arraycopy(packet.buffer, 0, avcc, 0, avcc.length);
			return avcc;
		}
		finally
		{
			// Runs on every path, including the failure return above.
			encoder.release();
		}
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized(lock)
		{
			// Clears the destinations before the transcoder is stopped, so getVODDestinations
			// returns an empty list from then on.
			vodDestinations = new ArrayList<TranscoderVODDestination>();
		}
		if (liveStreamTranscoder != null)
			liveStreamTranscoder.shutdown(stream);
	}
}
