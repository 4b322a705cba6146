package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * The playing streams that have media ready for a client: each writes its packets on the client's next response.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	/**
	 * Lets each stream's player write its packets; counts them as the client's media out.
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> list = null;
		synchronized (this)
		{
			list = streams;
			streams = new ArrayList<IMediaStream>();
		}
		int written = 0;
		for (IMediaStream stream : list)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			long[] counts = new long[8];
			int len = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), counts);
			if (len > 0)
				client.incrementMediaOutBytes(counts[1] + counts[3], len);
			written += len;
		}
		return written;
	}
}
