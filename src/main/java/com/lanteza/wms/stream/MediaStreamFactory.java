package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates a stream of a stream type of the vhost (live, file, record, the media caster types, ...): an instance of
 * the type's stream class, with a player of its play class when the type names one.
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		StreamItem streamDef = streams.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not defined: " + streamType);
			return null;
		}

		IMediaStream stream = null;
		try
		{
			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			stream.init(streams, src, streamDef.getProperties());
			stream.setStreamType(streamType);

			if (streamDef.getPlayClass() != null)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(streamDef.getPlayClass()).newInstance();
				stream.setPlayer(player);
				player.init(stream, streams);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + streamDef.getBaseClass() + ", " + streamDef.getPlayClass(), e);
			stream = null;
		}
		return stream;
	}
}
