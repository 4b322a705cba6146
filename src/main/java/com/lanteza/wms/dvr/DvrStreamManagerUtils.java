package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Versioned DVR stream names ("name.N") and the look-up of a stream's DVR stream manager.
 */
public class DvrStreamManagerUtils
{
	private static int versionSeparator(String streamName)
	{
		if (streamName == null)
			return -1;
		int pos = streamName.lastIndexOf('.');
		if (pos <= 0 || pos == streamName.length() - 1)
			return -1;
		for (int i = pos + 1; i < streamName.length(); i++)
		{
			if (!Character.isDigit(streamName.charAt(i)))
				return -1;
		}
		return pos;
	}

	/**
	 * @return the version of a versioned stream name, -1 when the name carries none
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int pos = versionSeparator(streamName);
		if (pos < 0)
			return -1;
		try
		{
			return Integer.parseInt(streamName.substring(pos + 1));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * @return the stream name without its version
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int pos = versionSeparator(streamName);
		return pos < 0 ? streamName : streamName.substring(0, pos);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean create)
	{
		if (appInstance == null || packetizerName == null || streamName == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		Object packetizer = streams.getLiveStreamPacketizer(parseVersionedStreamForBase(streamName), packetizerName, create);
		return packetizer instanceof IDvrStreamManager ? (IDvrStreamManager)packetizer : null;
	}

	/**
	 * @return the store of the given version of a stream, or the manager's default streaming store for a name without version
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrManagerId, String streamName)
	{
		IDvrStreamManager manager = getStreamManager(appInstance, dvrManagerId, streamName, false);
		if (manager == null)
			return null;
		if (parseVersionedStreamForVersion(streamName) >= 0)
			return manager.getStreamStore(streamName);
		return manager.getDefaultStreamingStore();
	}
}
