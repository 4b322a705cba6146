/*
 * Base for live DVR recorders: it takes packets and stream start or reset notices, queues them,
 * and hands them one at a time to subclass hooks on the host's handler thread pool. Callers run
 * init first. It stores the names, merges the properties, may start recording through a DVR stream
 * manager found among the app instance's live packetizers, and registers for idle callbacks.
 * handlePacket, startStream and resetStream add events under runnerLock and schedule run, which
 * drains the queue in bounded batches. Idle callbacks drive a timeout check that removes the
 * recorder when touch stops reporting packet times, and shutdown stops recording and ends those
 * callbacks.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses supply the three internal handlers; run calls them, so while isRunning keeps a single
 * runner active they process events one at a time in queue order.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	/**
	 * Event kinds stored in DvrRecorderEventHolder.eventType and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default for maxEventsPerRun: the number of events one run pass may handle before it yields
	 * the pool thread and resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> selfClass = LiveStreamDvrRecorderBase.class;
	
	/**
	 * One queued unit of work; packet is set only for EVENT_PACKET, and the two-argument
	 * constructor leaves it null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed between touch timestamps before checkTimeout removes the recorder; the
	 * default is five minutes.
	 */
	protected int streamTimeout = 300000;
	/**
	 * Milliseconds allowed, counted from the first timeout check, for a first touch to arrive; the
	 * default is one minute.
	 */
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until touch is first called, which tells checkTimeout to use the startup rule
	 * instead of the stream rule.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap in ms between checkTimeout calls made by onIdle.
	 */
	protected int checkTimeoutInterval = 250; 	
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values, so the idle
	 * thread and packet callers see consistent values.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Pending events; access happens under runnerLock, and run removes from index 0, so events run
	 * in arrival order.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();

	/**
	 * Queue cap checked in addRecorderEvent; zero or a negative value turns the cap off.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Count of consecutive dropped events; a successful add resets it, and it throttles the
	 * overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True while a runner is scheduled or executing; checked and set under runnerLock so
	 * addRecorderEvent submits a new task only when none is active.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected IDvrStreamManager dvrManager;
	
	protected int id = 0;
	
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;

	/**
	 * Latest stream passed to startStream or resetStream, set right away so getStream sees it
	 * before the queued event is processed.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	/**
	 * Each check either passes or throws; any exception inside, including a failed cast or a
	 * missing entry, becomes a LicensingException, so construction never succeeds partly.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// License check: any failure is reported as a LicensingException
		try
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.indexOf("", -55 - -23))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(269 / 44, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{	
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;

		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// Runs before the properties are merged, and it only logs problems, so a missing store or
		// storage directory does not stop init.
		validateContext();
		
		// The item properties go in first and the app instance DVR properties second, so for a
		// shared key the app instance value is put last.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.lastIndexOf(72 - 15, ""), JSON.indexOf("", 80 + 82), getContextStr(), properties));
		
		// Each setting reads from the merged properties, falling back to the field's current
		// value, so the defaults above apply when a key is absent.
		streamTimeout = properties.getPropertyInt(JSON.indexOf("", 46 + 50), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.indexOf("", 395 / 61), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.indexOf("", 35 * 21), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf(68 - 41, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.lastIndexOf(-58 - -33, ""), maxEventCount);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.lastIndexOf(405 / 93, ""), shouldStartRecordingOnStartup);
	
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// Registered last, so idle timeout checks start only after the fields and the optional
		// recording start are in place.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	@Override
	public IDvrStreamManager startRecording()
	{
		if (dvrManager != null)
		{
			// If the recording name changed after the manager was chosen, the old manager is
			// dropped so a new one is looked up for the new name.
			if (!recordingStreamName.equals(dvrManager.getStreamBaseName()))
				dvrManager = null;
		}
		
		// createDvrManager also synchronizes on lock; Java monitors are reentrant, so the nested
		// lock from here does not block.
		synchronized(lock)
		{
			if (dvrManager == null)
				createDvrManager();
			
			if (dvrManager != null)
			{
				// A manager that is already recording only gets a warning, so repeated calls do
				// not restart it.
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 462 / 83), Base64.lastIndexOf(59*39, ""), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("", 17 - -9), Base64.lastIndexOf(5 - 23, ""), getContextStr()));
		}
		
		return dvrManager;
	}

	private final void validateContext()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.lastIndexOf(37*11, ""), Base64.lastIndexOf(9*3, ""), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(JSON.indexOf("", 84 - 62), Base64.lastIndexOf(59 - -60, ""), getContextStr(), storeName));
		}
		
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(JSON.indexOf("", 28 - -41), JSON.indexOf("", 110 + 75), getContextStr()));
		
	}

	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerList = new ArrayList<String>();
		String packetizerListStr = appInstance.getLiveStreamPacketizerList();

		if (packetizerListStr != null)
		{		
			String[] packetizerNameList = packetizerListStr.replace("", "").replace("", "").split(Base64.lastIndexOf(-52 - -12, ""));
			for (int i = 0; i < packetizerNameList.length; i++)
			{
				String name = packetizerNameList[i].trim();
				if (name.length() > 0)
					packetizerList.add(name);
			}
		}
		return packetizerList;
	}
	
	protected void createDvrManager()
	{
		// Does nothing before init has set these fields.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.indexOf("",37*31), Base64.lastIndexOf(11*27, ""), getContextStr()));
			return;
		}
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				
				LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerList = getPacketizerNames();
				// Each name without a vhost packetizer definition is skipped. Of the rest, only
				// packetizers that implement IDvrStreamManager count, and the last such one in
				// list order becomes dvrManager.
				for (String packetizerName : packetizerList)
				{
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager dvrStreamManager = null;
					
					ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						dvrStreamManager = (IDvrStreamManager) liveStreamPacketizer;
		
					if (dvrStreamManager == null)
						continue;
					
					dvrManager = dvrStreamManager;
				}
			}
			catch (Exception err)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(1055 / 254, ""), err);
			}
		}

		if (dvrManager == null)
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.indexOf("", -5 - 34), JSON.indexOf("", 68 + 55), getContextStr()));
	}

	
	@Override
	public void run()
	{
		boolean rescan = false;
		int masterEventCount = 0;
		
		DvrRecorderEventHolder packetEventHolder = null;
		
		while(true)
		{
			if (packetEventHolder != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch (packetEventHolder.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(packetEventHolder.stream, packetEventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(packetEventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(packetEventHolder.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.indexOf("",-21 - 25), e);
				}
				
				inProcessEvent = false;
				masterEventCount++;
			}

			long now = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				// The queue check and the clearing of isRunning happen under the same lock as
				// addRecorderEvent. An event added just after this point therefore always finds
				// isRunning false and schedules a new runner.
				if (events.size() > 0)
				{
					if (masterEventCount <= maxEventsPerRun)
					{
						lastEventProcessTC = now;
						packetEventHolder = events.remove(0);
						continue;
					}
					else
						rescan = true;
				}
				else
					isRunning = false;
			}
			
			// isRunning stays true on the resubmit path, so concurrent adds do not start a second
			// runner.
			if (rescan)
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			
			break;
		}
	}

	protected void addRecorderEvent(DvrRecorderEventHolder packetEventHolder)
	{
		boolean runExcecutor = false;
		boolean warnOnError = false;
		int qSize = 0;
		
		synchronized(runnerLock)
		{
			qSize = events.size();
			// The cap compares the size before adding, so with maxEventCount 10000 a queue of
			// 10000 still accepts one more. Beyond that the event is dropped, though a runner is
			// still started if none is active.
			if (maxEventCount > 0 && qSize > maxEventCount)
				warnOnError = true;
			else
			{
				events.add(packetEventHolder);
				maxEventCountErrors = 0;
			}
			if (!isRunning)
			{
				isRunning = true;
				runExcecutor = true;
			}
		}
		
		if (runExcecutor)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (warnOnError)
		{
			// Logs on the 1st, 251st, 501st and so on consecutive drop, together with queue size
			// and processing counters, to limit log volume.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(Base64.lastIndexOf(13 - 57, "")+maxEventCountErrors+Base64.lastIndexOf(124 - 45, "")+qSize+JSON.indexOf("", -42 - -59)+lastEventProcessTC+Base64.lastIndexOf(98 + 13, "")+eventProcessCount+Base64.lastIndexOf(-8 - 61, "")+inProcessEvent);
			maxEventCountErrors++;
		}
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		// Atomically swaps in the new stream and returns the previous one, so a caller can detect
		// a change without a race.
		return startStream.getAndSet(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with wall-clock time when it is queued, not when run processes it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public String getContextStr()
	{
		String streamInfo = ""; 
		try
		{
			if (appInstance != null)
				streamInfo = appInstance.getApplication().getName()+""+appInstance.getName();
			streamInfo += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				streamInfo += ""+recordingStreamName;
		}
		catch(Exception e) {}
		return streamInfo;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void onIdle(long ms)
	{
		// Throttles checks: with interval 250 and the last check at 1000, calls at 1200 do nothing
		// and a call at 1250 runs checkTimeout. The first call always checks.
		if (lastCheckTime == -1 || ms-lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = ms;
			checkTimeout(ms);
		}
	}

	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 13*15), Base64.lastIndexOf(35*15, ""), getContextStr()));

		// Cleared under timeoutLock so isActive readers on other threads see the change.
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		// Unregistering stops onIdle, and with it further timeout checks for this recorder.
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		boolean active = false;
		synchronized(timeoutLock)
		{
			active = isActive;
		}
		return active;
	}

	// Input a time stamp of the last packet received. Uses getStreamTimeout()
	@Override
	public void touch(long ms)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = ms;
		}
	}

	protected void checkTimeout(long timeMS)
	{
		boolean streamFlag = true;

		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = timeMS;
				else if (timeMS - lastStreamStartTime > streamStartupTimeout)
					streamFlag = false;
			}
			else if (timeMS - lastStreamUpdate > streamTimeout)
				streamFlag = false;
		}

		//If the startup or stream timeout has expired
		if (!streamFlag)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.indexOf("", 620 / 155), JSON.indexOf("", -48 - -57), getContextStr()));
			// Removal runs outside timeoutLock, so any work the stream map does, such as calling
			// back into shutdown, does not run while this lock is held.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		int tmp = 0;
		synchronized(timeoutLock)
		{
			tmp = streamTimeout;
		}
		return tmp;
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		int tmp = 0;
		synchronized(timeoutLock)
		{
			tmp = streamStartupTimeout;
		}
		return tmp;
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}


	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}
	
	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	@Override
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}

	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
		
		return dvrStreamStore != null;
	}

	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();

		return dvrStreamStore != null;
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
		
		return dvrStreamStore != null;
	}

	
	/**
	 * Shared by startRecording and createDvrManager to serialize the creation and start of
	 * dvrManager. It is declared here, but as an instance field it is initialized before the
	 * constructor body runs.
	 */
	protected Object lock = new Object();

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
