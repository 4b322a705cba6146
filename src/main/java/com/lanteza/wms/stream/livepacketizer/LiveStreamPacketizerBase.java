/*
 * Runs a packetizer's work through a queue on the vhost handler thread pool. startStream,
 * resetStream and handlePacket each enqueue an event; addEvent submits run when no run is pending,
 * and run passes events in arrival order to the three abstract methods. init copies properties and
 * registers for idle callbacks. onIdle then drives checkTimeout, which removes the packetizer when
 * touch has not been called recently enough. shutdown marks it inactive, drops the queued events
 * and unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.live.module.ModuleCEA608ToOnTextData;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the live stream packetizers. Packets and stream starts/resets are queued and handed to the subclass
 * one at a time on the vhost's handler thread pool; a packetizer that gets no packets for the stream timeout
 * (or none at all for the startup timeout) is removed from its stream map.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	/**
	 * One queued event. eventType picks the internal method run calls, and packet is null for
	 * start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
	}

	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected int id = 0;

	/**
	 * These are in the units of the ms values given to onIdle and touch. 12000 applies after the
	 * last touch, and 60000 while no touch has arrived yet. Checks run at most once per 250.
	 */
	protected int streamTimeout = 12000;
	protected int streamStartupTimeout = 60000;
	protected int checkTimeoutInterval = 250;
	/**
	 * -1 means no touch yet. lastStreamStartTime is set by the first check that finds no touch, so
	 * the startup timeout counts from that check, not from init.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected Object timeoutLock = new Object();
	protected boolean isActive = true;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * run handles at most 20 events, then resubmits itself so other pool tasks can run in between.
	 * The queue holds at most 10000 events; a maxEventCount of 0 or less removes the cap.
	 */
	protected int maxEventsPerRun = 20;
	protected int maxEventCount = 10000;
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * This is true from the moment addEvent submits run until run finds the queue empty, including
	 * across a resubmission. That keeps a second run from being submitted while one is pending.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	/**
	 * This is set before the start or reset event is queued, so it is visible while that event
	 * still waits.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	/**
	 * Settings read by initLiveCaptionIngestor; no method of this class changes them. While
	 * captionIngestType is null, no provider is created.
	 */
	protected boolean captionsEnabled = false;
	protected String captionIngestType = null;
	protected String captionDefaultLanguages = null;
	protected boolean captionUseStreamNameGroups = false;
	protected ILiveTimedTextProvider liveTimedTextProvider = null;

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		if (liveStreamPacketizerItem != null)
		{
			// The definition's properties are copied first and the application's packetizer
			// properties after them, so for a key in both, the application value wins.
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}
		if (appInstance.getLiveStreamPacketizerProperties() != null)
			properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Registering gives the onIdle callbacks that drive the timeout check; shutdown undoes
		// this.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		// count is the number of events handled in this run, checked against maxEventsPerRun.
		int count = 0;
		while (true)
		{
			PacketizerEventHolder holder = null;
			boolean reschedule = false;
			synchronized (runnerLock)
			{
				// isRunning is cleared under the same lock addEvent uses. An event added after
				// this point sees false and submits a new run, and one added before is taken by
				// this loop.
				if (events.isEmpty())
				{
					isRunning = false;
					return;
				}
				// After maxEventsPerRun events, the run resubmits itself and returns, and
				// isRunning stays true. With 45 events queued, three runs handle 20, 20 and 5.
				if (count >= maxEventsPerRun)
					reschedule = true;
				else
					holder = events.remove(0);
			}

			if (reschedule)
			{
				appInstance.getVHost().getHandlerThreadPool().execute(this);
				return;
			}

			count++;
			// The event is handled outside the lock, so addEvent can enqueue while a subclass
			// method is working.
			try
			{
				switch (holder.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);
						break;
				}
			}
			catch (Exception e)
			{
				// A failing event is logged, and the loop goes on with the next one, so a single
				// exception does not stall the queue.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.run[" + getContextStr() + "]", e);
			}
		}
	}

	protected void addEvent(PacketizerEventHolder holder)
	{
		boolean execute = false;
		synchronized (runnerLock)
		{
			// When the queue is full, the new event is dropped whatever its type, including start
			// and reset events, and nothing is submitted.
			if (maxEventCount > 0 && events.size() >= maxEventCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn("LiveStreamPacketizerBase.addEvent[" + getContextStr() + "]: event queue full, dropped: " + events.size());
				return;
			}
			events.add(holder);
			if (!isRunning)
			{
				isRunning = true;
				execute = true;
			}
		}
		// The pool is called outside the lock. Because isRunning is already set, callers arriving
		// meanwhile do not submit a second run.
		if (execute)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	public void startStream(IMediaStream stream)
	{
		// The start stream is recorded at once, before the pool processes the start event.
		startStream.set(stream);
		addEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream, null));
	}

	public void resetStream(IMediaStream stream)
	{
		startStream.set(stream);
		addEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream, null));
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	public void onIdle(long ms)
	{
		// The first idle callback always checks, and later ones check only once
		// checkTimeoutInterval has passed since the last check. With callbacks at 0, 100 and 260
		// and an interval of 250, checks run at 0 and 260.
		if (lastCheckTime == -1 || ms - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = ms;
			checkTimeout(ms);
		}
	}

	/** Removes the packetizer from its stream map when the stream has stopped sending packets. */
	protected void checkTimeout(long curTime)
	{
		// Repeaters and repeater edges are never timed out by this check.
		if (isRepeater || isRepeaterEdge)
			return;

		// timedOut is decided under timeoutLock but acted on after the lock is released, so the
		// removal call does not hold the lock.
		boolean timedOut = false;
		synchronized (timeoutLock)
		{
			if (!isActive)
				return;
			// Before any touch, the first check starts the startup clock. If that check is at
			// 1000, the packetizer times out at the first check after 61000. After touches, a last
			// touch at 5000 times it out at the first check after 17000.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime;
				else if (curTime - lastStreamStartTime > streamStartupTimeout)
					timedOut = true;
			}
			else if (curTime - lastStreamUpdate > streamTimeout)
				timedOut = true;
		}

		if (timedOut)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout[" + getContextStr() + "]: stream timed out");
			// The packetizer is removed through the application's stream map by stream and
			// packetizer name. isActive is not changed here, so until shutdown runs, every later
			// check that is due times out again.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public void touch(long ms)
	{
		synchronized (timeoutLock)
		{
			// Each touch restarts the streamTimeout window. It also ends the startup phase for
			// good, since no method here sets lastStreamUpdate back to -1.
			lastStreamUpdate = ms;
		}
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			// Once this is false, checkTimeout returns without checking.
			isActive = false;
		}
		synchronized (runnerLock)
		{
			// Queued events are dropped, but an event already being handled finishes. run then
			// finds the queue empty and stops.
			events.clear();
		}
		// This is skipped when appInstance is null, as before init.
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public String getContextStr()
	{
		// Stream cam1 with packetizer pk1 gives cam1/pk1. The application's context string and a
		// slash go in front when an application is set.
		String str = streamName + "/" + packetizerName;
		if (appInstance != null)
			str = appInstance.getContextStr() + "/" + str;
		return str;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/** True when the application runs the module that turns CEA-608 captions into onTextData events. */
	protected boolean isCEA608IngestModuleInstalled()
	{
		// Modules are matched by instance type, so a subclass of ModuleCEA608ToOnTextData counts
		// too; with no module list the answer is false.
		if (appInstance == null || appInstance.getModuleList() == null)
			return false;
		for (ModuleItem item : appInstance.getModuleList().getModuleItems().values())
		{
			if (item.getInstance() instanceof ModuleCEA608ToOnTextData)
				return true;
		}
		return false;
	}

	/** Creates the live timed text provider whose source type is the one the caption ingest type names. */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		// This does nothing when a provider exists or no ingest type is set, so repeated calls
		// keep the first provider.
		if (liveTimedTextProvider != null || StringUtils.isEmpty(captionIngestType))
			return;

		TimedTextProviderConfiguration config = appInstance.getVHost().getTimedTextProviderConfig();
		TimedTextLiveIngestTypeItem ingestType = config.getTimedTextLiveIngestTypeDef(captionIngestType);
		// The ingest type name is looked up as an ingest type definition, and that definition's
		// timed text type is used. Without a definition, the name itself serves as the timed text
		// type. It is then compared, ignoring case, with each provider definition's source type.
		String timedTextType = (ingestType == null) ? captionIngestType : ingestType.getTimedTextType();
		for (LiveTimedTextProviderItem item : config.getLiveTimedTextProviderDefs().values())
		{
			if (!timedTextType.equalsIgnoreCase(item.getSourceType()))
				continue;
			try
			{
				ILiveTimedTextProvider provider = (ILiveTimedTextProvider)Class.forName(item.getBaseClass()).newInstance();
				provider.init(timedTextType, item, new TimedTextLiveContext(appInstance, streamName));
				// The language list is comma separated; entries are trimmed and empty ones
				// skipped, so " en, ,fr" adds en and fr.
				if (!StringUtils.isEmpty(captionDefaultLanguages))
				{
					for (String language : captionDefaultLanguages.split(","))
					{
						if (language.trim().length() > 0)
							provider.getExpectedLanguages().add(language.trim());
					}
				}
				// The provider is stored only after init and the language list succeed; a failure
				// leaves the field null.
				liveTimedTextProvider = provider;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.initLiveCaptionIngestor[" + getContextStr() + "]: " + item.getBaseClass(), e);
			}
			// The loop stops at the first matching definition whether or not its provider was
			// created. A failing class is therefore not followed by any later match.
			break;
		}
	}
}
