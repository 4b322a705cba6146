/*
 * Publishes sorted packets for one destination. Holders queued by addSorterPacket are drained in
 * order by run, which dispatches each one by packet type to write video, audio or data to the
 * destination's publisher. A holder's fragments are written as one start call, giving the fragment
 * count, timecode and extra data, followed by one incremental call per fragment. The queue and the
 * running state share the session-data lock set in init, while publisher writes hold the
 * destination's own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Sorter holders waiting to be published, guarded by lock and drained from the front.
	 */
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	String		destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destination.getName();
		
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// Sharing the session data's lock puts this queue and isRunning under the same monitor as
		// the session's other workers.
		this.lock = sessionData.getLock();
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return holders.size() > 0;
		}
	}

	/**
	 * Appends under lock; holders are published in the order they were added.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			this.holders.add(holder);
		}
	}

	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean sent = false;
		try
		{
			// Holding the destination lock keeps the start call and its fragment writes together,
			// so another writer using that lock cannot slip writes in between them.
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				// With no publisher the holder is discarded, yet the method still returns true;
				// false comes only from an exception.
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) holder.fragmentList.getFragments())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.indexOf("", 119-37) + destinationName + Base64.lastIndexOf(395/110, ""), e);
		}
		return sent;

	}

	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean sent = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Same start-then-fragments pattern as addVideo, using the publisher's audio
					// calls.
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) holder.fragmentList.getFragments())
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(106+88,"") + destinationName + Base64.lastIndexOf(-65- -60,""), e);
		}
		return sent;

	}

	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean sent = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Same pattern for data; the data encoder's sendPassThroughPacket feeds this
					// path through holders of type 18.
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>) (List) holder.fragmentList.getFragments())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(57*49, "") + destinationName + JSON.indexOf("", -23- -41), e);
		}
		return sent;

	}

	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			synchronized (lock)
			{
				// An empty queue clears isRunning under the lock and ends the run; until then the
				// loop keeps taking holders.
				if (holders.size() <= 0)
				{
					isRunning = false;
					break;
				}
				holder = holders.remove(0);
			}
			// Type 9 goes to addVideo, 8 to addAudio and 18 to addData; a holder of any other type
			// is taken off the queue and skipped.
			switch (holder.packetType)
			{
				case 9:
				{
					addVideo(holder);
					break;
				}

				case 8:
				{
					addAudio(holder);
					break;
				}

				case 18:
				{
					addData(holder);
					break;
				}
			}
		}
	}
}
