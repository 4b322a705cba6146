package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a stream to an RTSP/RTP player through the packetizers of its RTP tracks: a live stream's new packets as they
 * come, a file (read by the RTP stream's media reader) paced in real time from the timecode play starts at.
 */
public class RTPPlayer
{
	public static final int VOD_READ_AHEAD = 1000;

	private IMediaStream stream = null;
	private Object lock = new Object();
	private long lastSeq = -1;
	private PlaylistCursor cursor = null;
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	private long vodReadTC = 0;
	private long vodStartTC = 0;
	private long vodStartTime = -1;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	private static IRTPPacketizer getPacketizer(RTPTrack track)
	{
		return track == null ? null : track.getRTPPacketizer();
	}

	private static RTPTrack getTrack(RTPStream rtpStream, AMFPacket packet)
	{
		if ((packet.getType() == 8 || packet.getType() == 9) && rtpStream.getStreamTrack() != null)
			return rtpStream.getStreamTrack();
		if (packet.getType() == 8)
			return rtpStream.getAudioTrack();
		if (packet.getType() == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	public int getNextAudioSequence()
	{
		return nextSequence(stream.getRTPStream(), true);
	}

	public int getNextVideoSequence()
	{
		return nextSequence(stream.getRTPStream(), false);
	}

	private int nextSequence(RTPStream rtpStream, boolean audio)
	{
		if (rtpStream == null)
			return 1;
		IRTPPacketizer packetizer = getPacketizer(audio ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack());
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/** Reads the file on until durationMs past where playing starts and returns the packets not sent yet. */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMs)
	{
		synchronized (lock)
		{
			readVOD(rtpStream, vodStartTC + durationMs);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	/** Playing the file starts (again) at timecode: packets are sent in real time from there. */
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			vodStartTC = timecode;
			vodStartTime = -1;
		}
	}

	/** A live play begins at the packet numbered seq (one RTP-Info names), or at the earlier one named already. */
	public void setStartSeq(long seq)
	{
		synchronized (lock)
		{
			if (lastSeq < 0 || seq <= lastSeq)
				lastSeq = seq - 1;
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			cursor = null;
			vodPackets.clear();
			vodReadTC = 0;
			vodStartTime = -1;
		}
	}

	private void readVOD(RTPStream rtpStream, long untilTC)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return;
		if (cursor == null)
		{
			cursor = new PlaylistCursor();
			vodReadTC = vodStartTC;
		}
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		while (vodReadTC < untilTC)
		{
			vodReadTC = Math.min(untilTC, vodReadTC + VOD_READ_AHEAD);
			writeControl.setMaxTC(vodReadTC);
			mediaReader.writePackets(vodPackets, cursor, writeControl, cursor.getWriteResults(), new long[8], null);
		}
	}

	/** Sends what is due now; returns the bytes written to out (the RTSP connection when interleaved). */
	public int play(OutputStream out)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			if (rtpStream.isLive())
			{
				IMediaStream source = stream.getStreams().getStream(stream.getName());
				List<AMFPacket> playPackets = source == null ? null : source.getPlayPackets();
				if (playPackets != null)
				{
					for (AMFPacket packet : playPackets)
					{
						if (packet.getSeq() > lastSeq)
						{
							packets.add(packet);
							lastSeq = packet.getSeq();
						}
					}
				}
			}
			else
			{
				long now = System.currentTimeMillis();
				if (vodStartTime < 0)
					vodStartTime = now;
				long dueTC = vodStartTC + (now - vodStartTime);
				readVOD(rtpStream, dueTC + VOD_READ_AHEAD);
				while (!vodPackets.isEmpty() && vodPackets.get(0).getAbsTimecode() <= dueTC)
					packets.add(vodPackets.remove(0));
			}
		}

		int bytes = 0;
		for (AMFPacket packet : packets)
		{
			RTPTrack track = getTrack(rtpStream, packet);
			IRTPPacketizer packetizer = getPacketizer(track);
			if (packetizer == null)
				continue;
			try
			{
				bytes += packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play[" + stream.getName() + "]", e);
			}
		}
		if (!packets.isEmpty())
		{
			for (RTPTrack track : new RTPTrack[] {rtpStream.getAudioTrack(), rtpStream.getVideoTrack(), rtpStream.getStreamTrack()})
			{
				IRTPPacketizer packetizer = getPacketizer(track);
				if (packetizer != null)
					bytes += packetizer.flushPackets(out, stream, track);
			}
		}
		return bytes;
	}
}
