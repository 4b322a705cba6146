/*
 * Queues pass-through data packets and metadata for one destination and forwards them on a worker
 * thread. Producers add holders to pendingFrames and call runIfNeeded. run takes the holders in
 * arrival order and sends each packet either into the session's packet sorter or straight to the
 * destination's publisher. It then applies any metadata to the destination and asks it to send a
 * metadata update. All queue access shares the session-data lock set in init, so producers, this
 * worker and the sort adder coordinate through one monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdder = null;

	/**
	 * Must run before any add call. It replaces the inherited lock with the session data's lock
	 * and looks up this destination's session destination and sort-adder worker by name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.name = destinationData.getDestination().getName();

		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
		this.sortAdder = transcodingSession.getSortAdderWorker(name);
		
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Metadata packets are not queued through this path; the two onMetadata add methods queue them
	 * together with their timecode and set-data flag.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (FLVUtils.isOnMetadataPacket(packet))
			return;
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean sent = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", -14- -9) + name + Base64.lastIndexOf(37+107, ""), e);
		}

		return sent;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sent = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// With a sorter present, the packet is wrapped as a type-18 holder keyed by its
				// absolute timecode and carrying sortAdder. The sort adder's run later routes type
				// 18 to addData.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdder, 18, packet.getAbsTimecode(), packet.extraDataClone());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name,holder);
			}
			else
			{
				// Without a sorter the packet goes straight to the publisher under the
				// destination's lock. If no publisher exists yet, the packet is dropped but still
				// reported as sent.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.indexOf("", 200/58) + name + Base64.lastIndexOf(47*35, ""), e);
		}
		return sent;
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				synchronized (lock)
				{
					// The run stops when the worker is deactivated, when the cycle cap is passed
					// or when the queue is empty. With maxCycleCount 20, frames are taken while
					// cycleCount is 0 through 20, so 21 frames go out before the check 21 > 20
					// ends the run.
					boolean breakFlag = false;
					if (!active)
						breakFlag = true;
					else if (cycleCount > maxCycleCount)
						breakFlag = true;
					else if (pendingFrames.size() > 0)
					{
						holder = pendingFrames.remove(0);
						cycleCount++;
					}
					else
						breakFlag = true;

					if (breakFlag)
					{
						// isRunning is cleared and runIfNeeded is called under the same lock, so
						// frames still queued go to a fresh submission and a long queue gives up
						// the thread instead of being dropped.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder may carry a packet, metadata or both; each part that is present is
				// sent, the packet first.
				if (holder.packet != null)
					sendPassThroughPacket(holder.packet);
				
				if (holder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(holder.onMetadataPacket, holder.timecode, holder.isSetDataFrame);
				
				// Runs after every holder, whether it carried a packet or metadata.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Errors are logged and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(33*53, ""), e);
			}
		}

	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
