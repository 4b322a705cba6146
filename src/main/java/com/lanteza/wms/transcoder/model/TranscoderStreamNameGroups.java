/*
 * init initializes every group, then starts a daemon timer. Every CHECK_INTERVAL ms the timer
 * checks each group's readiness and sends the ready ones; once the delay-start timeout passes, it
 * sends every group and stops. shutdown cancels the timer before shutting the groups down. The
 * group list is the monitor for both the list and the timer field.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The name groups of a transcoder template. Once the transcoder starts, each group is sent (registered with the
 * application's streams) as soon as all its members know their codecs, or when the transcoder's name group delay
 * start timeout has passed.
 */
public class TranscoderStreamNameGroups
{
	public static final long CHECK_INTERVAL = 250;

	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private Timer timer = null;

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(nameGroups)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized(nameGroups)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(final LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		// Works on a copy taken here, so a group added later is not checked by this timer.
		final List<TranscoderStreamNameGroup> groups = getNameGroups();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcodingStream);
		if (groups.isEmpty())
			return;

		final long startTime = System.currentTimeMillis();
		synchronized(nameGroups)
		{
			timer = new Timer("TranscoderStreamNameGroups", true);
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					// The timeout is read from the transcoder on each tick. With a 1000 ms
					// timeout, the tick near 1000 ms sends every group whether ready or not.
					boolean timedOut = System.currentTimeMillis() - startTime >= liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
					for (TranscoderStreamNameGroup nameGroup : groups)
					{
						TranscoderStreamNameGroupRediness rstate = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rstate);
						// A ready group is sent on every tick it is found ready, not just once,
						// until the timeout stops the timer.
						if (timedOut || rstate.isReady())
							nameGroup.send(liveStreamTranscoder);
					}
					if (timedOut)
						stopTimer();
				}
			}, CHECK_INTERVAL, CHECK_INTERVAL);
		}
	}

	private void stopTimer()
	{
		synchronized(nameGroups)
		{
			if (timer != null)
				timer.cancel();
			timer = null;
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Stopped first so no new tick starts while the groups shut down; Timer.cancel does not
		// interrupt a tick already running.
		stopTimer();
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
