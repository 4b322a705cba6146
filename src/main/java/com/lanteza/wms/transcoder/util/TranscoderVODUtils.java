/*
 * Finds the first transcoder named in an application's comma-separated transcoder list that the
 * vhost defines, builds it as a VOD transcoder for the session's stream and wraps it in a VOD
 * session. Each candidate that can't be used is shut down before the next name is tried.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	public static final int TRANSCODER_TYPE_VOD = 2;

	/**
	 * A VOD transcoding session for an HTTP VOD session when its application transcodes (its live stream transcoder
	 * list names a transcoder of the vhost whose template loads): that transcoder made as a VOD transcoder; else null.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		IMediaStream stream = httpStreamerSession.getStream();
		String transcoderList = appInstance.getLiveStreamTranscoderList();
		LiveStreamTranscoderList transcoderDefs = appInstance.getVHost().getLiveStreamTranscoderList();
		// Without a stream, a transcoder list or vhost definitions there is nothing to transcode,
		// so null is returned at once.
		if (stream == null || transcoderList == null || transcoderDefs == null)
			return null;

		// Names are trimmed, so "source, mobile" yields "source" and "mobile"; a name the vhost
		// doesn't define is skipped.
		for (String transcoderName : transcoderList.split(","))
		{
			LiveStreamTranscoderItem item = transcoderDefs.getLiveStreamTranscoderDef(transcoderName.trim());
			if (item == null)
				continue;
			ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, item, TRANSCODER_TYPE_VOD);
			if (transcoder == null)
				continue;
			if (transcoder instanceof LiveStreamTranscoder && transcoder.isTemplateLoaded())
				return new TranscoderVODSession(appInstance.getVHost().getTranscoderVODContext(), httpStreamerSession, transcoder, ((LiveStreamTranscoder)transcoder).getTranscodingStream());
			// A transcoder of another class, or one whose template failed to load, is shut down so
			// that it holds nothing while the next name is tried.
			transcoder.shutdown(stream);
		}
		return null;
	}
}
