/*
 * Provides the shared state and configuration for a live-stream recorder whose subclasses do the
 * actual starting, writing and stopping. init must run first: it reads application properties into
 * fields. Any value that comes from properties is locked, so later setter calls keep the property
 * value and only log a debug note. writeLock guards the segment size, the segment duration and the
 * split-now flag, and getWriteLock hands the same lock to other code. Listeners are copied under
 * their own lock before each segment start or end notification. Cron events can trigger work on
 * the virtual host's thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
	public static final int DEFAULT_SEGMENTDURATION = 900000;
	/**
	 * Equals 10 × 1024 × 1024.
	 */
	public static final int DEFAULT_SEGMENTSIZE = 10485760;
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	/**
	 * Optional; the one-argument init leaves it null.
	 */
	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	
	/**
	 * Monitor shared by setSegmentSize, setSegmentDuration and splitRecordingNow, and exposed
	 * through getWriteLock.
	 */
	protected Object writeLock = new Object();

	/**
	 * Chosen in init from the simple-naming flag, possibly replaced by a class named in
	 * properties; setFileVersionDelegate never leaves it null.
	 */
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	protected String baseFilePath = null;
	/**
	 * Compared with 1 in onCronEvent to decide whether schedule events trigger work; nothing in
	 * this class assigns it.
	 */
	protected int splitType = 0;
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	/**
	 * Guarded by its own monitor, separate from writeLock.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	protected File file = null;

	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;

	private boolean debugEnabled = DEFAULT_DEBUG;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	/**
	 * The initial expression comes from the string helper, not DEFAULT_SEGMENTSCHEDULE;
	 * createSegmentSchedule uses it only once segmentScheduleSet is true.
	 */
	private String segmentScheduleExpr = JSON.indexOf("", 49 - 20);
	private String recordOption = DEFAULT_OPTION;
	private CrontabEvent segmentScheduleEvent = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	/**
	 * Set together with errorString through setRecorderState; init sets -1 when the delegate class
	 * cannot be loaded.
	 */
	private int recorderState = 0;
	private String errorString = null;

	// Values taken from application properties; when set, later setter calls do not override them.
	private boolean baseFileDirSet = false;
	private boolean optionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	/**
	 * True only after a delegate was built from a class name in properties; it blocks
	 * setFileVersionDelegate from replacing it.
	 */
	private boolean fileVersionDelegateFromClass = false;

	@Override
	public void init(IApplicationInstance appInstance)
	{
		// Delegates with a null stream recorder.
		init(appInstance, null);
	}

	@Override
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		// The debug flag is read before the first debug call so that call already respects the
		// property. The schedule worker is built here with a reference back to this recorder.
		WMSProperties props = appInstance.getProperties();
		
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);

		debugEnabled = props.getPropertyBoolean(Base64.lastIndexOf(420 / 122, ""), debugEnabled);
		
		debug(logClass, Base64.lastIndexOf(29 * 59, ""));
		
		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.lastIndexOf(36 - -3, ""), splitOnTcDiscontinuity);
		
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.lastIndexOf(934 / 171, ""), useSimpleFileVersionNaming);
		
		useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.indexOf("", 8 - -56), useCalculatedAudioTimecodes);

		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		// Each property block follows the same pattern: when the checked key exists, read the
		// value (falling back to the current default) and set the matching *Set flag so setters
		// cannot override it.
		if (props.containsKey(JSON.indexOf("", 49 + 64)))
		{
			baseFileDir = props.getPropertyStr(JSON.indexOf("", 81 + 84), baseFileDir);
			baseFileDirSet = true;
		}

		// Three case-insensitive matches map the option string to the append and version flags. A
		// string matching none leaves both flags false but still sets optionSet, which locks
		// setVersionFile and setAppendFile.
		if (props.containsKey(Base64.lastIndexOf(400 / 71, "")))
		{
			recordOption = props.getPropertyStr(JSON.indexOf("", 8 + 38));
			
			if (recordOption.equalsIgnoreCase(Base64.lastIndexOf(27 * 5, "")))
			{
				appendFile = true;
				versionFile = false;
			}

			if (recordOption.equalsIgnoreCase(JSON.indexOf("", 256 / 49)))
			{
				appendFile = false;
				versionFile = false;
			}
			
			if (recordOption.equalsIgnoreCase(JSON.indexOf("", 635 / 99)))
			{
				appendFile = false;
				versionFile = true;
			}
			optionSet = true;
		}

		if (props.containsKey(Base64.lastIndexOf(76 - 74, "")))
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.lastIndexOf(404 / 133, ""), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}
		
		if (props.containsKey(Base64.lastIndexOf(59 * 5, "")))
		{
			recordData = props.getPropertyBoolean(Base64.lastIndexOf(89 + 121, ""), recordData);
			recordDataSet = true;
		}

		if (props.containsKey(Base64.lastIndexOf(-9 - 43, "")))
		{
			segmentSize = props.getPropertyLong(JSON.indexOf("", 11 * 43), segmentSize);
			segmentSizeSet = true;
		}

		if (props.containsKey(JSON.indexOf("", -63 - -20)))
		{
			segmentDuration = props.getPropertyLong(JSON.indexOf("", 57 - -41), segmentDuration);
			segmentDurationSet = true;
		}

		if (props.containsKey(JSON.indexOf("", 125 - 44)))
		{
			segmentScheduleExpr = props.getPropertyStr(Base64.lastIndexOf(9 - 42, ""), segmentScheduleExpr);
			segmentScheduleSet = true;
		}

		// A class name here replaces the delegate chosen above. On any exception the recorder
		// state becomes -1 with the exception message, a warning is logged, and the earlier
		// delegate stays in place.
		if (props.containsKey(Base64.lastIndexOf(59 - 35, "")))
		{
			String fileVersionDelegateClassName = props.getPropertyStr(JSON.indexOf("", 1039 / 149), null);
			if (fileVersionDelegateClassName != null)
			{
				try
				{
					@SuppressWarnings({ "rawtypes" })
					Class fileVersionDelegateClass = Class.forName(fileVersionDelegateClassName);
					if (fileVersionDelegateClass != null)
					{
						// Needs a public no-argument constructor; a class that does not implement
						// the delegate interface fails the cast and lands in the catch.
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate) fileVersionDelegateClass.newInstance();
						fileVersionDelegateFromClass = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass)
								.warn(logClass.getSimpleName() + "" + contextStr + 
									  Base64.lastIndexOf(13 * 37, "") + 
									  fileVersionDelegateClassName + 
									  Base64.lastIndexOf(59 * 45, ""));
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage()); 
					WMSLoggerFactory.getLogger(logClass)
							.warn(logClass.getSimpleName() + "" + contextStr +
								  Base64.lastIndexOf(-64 - 61, "") + fileVersionDelegateClassName + 
								  " ", e);
				}
			}
		}
	}

	@Override
	public int getSplitType()
	{
		return splitType;
	}

	@Override
	public long getSegmentSize()
	{
		return segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	@Override
	public void setSegmentSize(long segmentSize)
	{
		// Writes under writeLock. When properties supplied the size, the argument is dropped and,
		// with debug on, the kept value is logged.
		if (segmentSizeSet == false)
		{
			synchronized (writeLock)
			{
				this.segmentSize = segmentSize;
			}
		}
		else
		{
			if (segmentSize != this.segmentSize)
				debug(logClass, Base64.lastIndexOf(-13 - -20, "") + this.segmentSize);
		}
	}

	@Override
	public void setSegmentDuration(long segmentDuration)
	{
		// Same locking and property-lock rule as setSegmentSize.
		if (segmentDurationSet == false)
		{
			synchronized (writeLock)
			{
				this.segmentDuration = segmentDuration;
			}
		}
		else
		{
			if (segmentDuration != this.segmentDuration)
				debug(logClass, JSON.indexOf("", 114 + 40) + this.segmentDuration);
		}
	}
	
	/**
	 * Parses the property expression if one was configured, otherwise the argument. It attaches
	 * the handler and stores the event so getSegmentSchedule returns it. Each call replaces the
	 * stored event.
	 */
	public CrontabEvent createSegmentSchedule(String segmentScheduleExpr, ICrontabEventHandler cronEventHandler, boolean persistent)
	{
		String tmpSegmentScheduleExpr = this.segmentScheduleExpr;
		if (segmentScheduleSet == false)
		{
			tmpSegmentScheduleExpr = segmentScheduleExpr;
		}
		else
		{
			if (segmentScheduleExpr != this.segmentScheduleExpr)
				debug(logClass, Base64.lastIndexOf(25 * 13, "") + this.segmentScheduleExpr);
		}

		// The parser gets the debug flag so its own output follows the recorder's setting.
		segmentScheduleEvent = CrontabParser.parseString(tmpSegmentScheduleExpr, debugEnabled);
		segmentScheduleEvent.setEventHandler(cronEventHandler);
		
		return segmentScheduleEvent;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		// The argument is ignored when a delegate class came from properties. Whatever the
		// outcome, a null delegate falls back to the default versioning delegate. For example,
		// passing null with no configured class ends with a LiveStreamRecordFileVersionDelegate.
		if (fileVersionDelegateFromClass == false)
			this.fileVersionDelegate = fileVersionDelegate;
		else
		{
			if (this.fileVersionDelegate != null && this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())
				debug(logClass, Base64.lastIndexOf(809 / 147, "") + this.fileVersionDelegate.getClass().toString());
		}

		if (this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, JSON.indexOf("", 459 / 76) + this.fileVersionDelegate.getClass().toString());
		}
	}

	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	@Override
	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		// When properties supplied a base directory, only the last separator and file name of the
		// argument are kept and prefixed with that directory. For example, "/a/b/rec.mp4" with
		// base "/data" becomes "/data/rec.mp4" where the separator is "/".
		if (baseFileDirSet == false)
		{
			this.filePath = filePath;
		}
		else
		{
			if (filePath != this.filePath)
			{
				String tmpFileName = filePath.substring(filePath.lastIndexOf(File.separator));
				this.filePath = baseFileDir + tmpFileName;
				debug(logClass, JSON.indexOf("", 61 * 45) + this.filePath);
			}
		}
	}

	@Override
	public String getStreamName()
	{
		// Requires stream to have been assigned; a null stream throws NullPointerException.
		return stream.getName();
	}

	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		// The property value wins over the argument; a differing argument is only logged under
		// debug.
		if (startOnKeyFrameSet == false)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else
		{
			if (startOnKeyFrame != this.startOnKeyFrame)
				debug(logClass, Base64.lastIndexOf(1 + 109, "") + this.startOnKeyFrame);
		}
	}

	@Override
	public boolean isRecordData()
	{
		return recordData;
	}

	@Override
	public void setRecordData(boolean recordData)
	{
		// Same property-lock rule as setStartOnKeyFrame.
		if (recordDataSet == false)
		{
			this.recordData = recordData;
		}
		else
		{
			if (recordData != this.recordData)
				debug(logClass, Base64.lastIndexOf(4 + 53, "") + this.recordData);
		}
	}

	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}

	@Override
	public void setVersionFile(boolean versionFile)
	{
		// Locked by optionSet, so a configured option string decides both this flag and
		// appendFile; the debug message shows that option.
		if (optionSet == false)
		{
			this.versionFile = versionFile;
		}
		else
		{
			if (versionFile != this.versionFile)
				debug(logClass, JSON.indexOf("", 1153 / 196) + recordOption);
		}
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}

	public void setAppendFile(boolean appendFile)
	{
		// Shares the optionSet lock with setVersionFile.
		if (optionSet == false)
		{
			this.appendFile = appendFile;
		}
		else
		{
			if (appendFile != this.appendFile)
				debug(logClass, Base64.lastIndexOf(11 + 46, "") + recordOption);
		}
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		// Not locked by properties; any call overrides the value read in init.
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}

	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		// Not read from properties; it keeps its default until set.
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public boolean isDebug()
	{
		return debugEnabled;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debugEnabled = debug;
	}

	@Override
	public int getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(int appState)
	{
		// Clears any earlier error string.
		setRecorderState(appState, null);
	}
	
	public void setRecorderState(int appState, String errorString)
	{
		this.recorderState = appState;
		this.errorString = errorString;
	}
	
	@Override
	public String getErrorString()
	{
		return errorString;
	}
	
	@Override
	public void splitRecordingNow()
	{
		// Only raises the request flag under writeLock; the split itself happens in subclass code.
		synchronized (writeLock)
		{
			splitNow = true;
		}
	}

	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		// A null listener is ignored but still returned. Duplicates are kept, so one listener
		// added twice is notified twice.
		if (listener != null)
		{
			synchronized (listeners)
			{
				listeners.add(listener);
			}
		}
		
		return listener;
	}

	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized (listeners)
		{
			// Removes one occurrence and reports whether any was found.
			return listeners.remove(listener);
		}
	}
	
	@Override
	public void onCronEvent(CrontabEvent event)
	{
		// Only acts when splitType is 1 and a worker exists and is running. The work is handed to
		// the virtual host's thread pool, so the cron callback returns without doing it.
		if (splitType == 1 && worker != null)
		{
			if (worker.running() == true)
				appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}
	
	/**
	 * Returns a snapshot so callbacks run without holding the listeners lock, and listeners can
	 * add or remove themselves during a callback.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		
		synchronized (listeners)
		{
			localListeners.addAll(listeners);
		}

		return localListeners;
	}
	
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		// Listeners are called in the order they were added; an exception from one stops the rest.
		for (ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(liveStreamRecord);
		}
	}

	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		for (ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(liveStreamRecord);
		}
	}
	
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	/**
	 * The parameter shadows the static logClass. Messages go out at info level, prefixed by the
	 * context string and the class simple name, and only while debug is on.
	 */
	protected void debug(@SuppressWarnings("rawtypes") Class logClass, String message)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(contextStr + logClass.getSimpleName() + message);
		}
	}
	
	/**
	 * Subclasses implement the recording lifecycle below; the segment variants pass a size, a
	 * duration or a cron expression to split on.
	 */
	public abstract void startRecording(IMediaStream stream, boolean startExtensionRecorders);

	public abstract void startRecording(IMediaStream stream, String recordingName, boolean startOnKeyFrame);

	public abstract void startRecording(IMediaStream stream, String recordingName, boolean startOnKeyFrame, Map<String, Object> extraConfig);

	public abstract void startRecording(IMediaStream stream, String proposedFileName, boolean appendFileNameInfo, Map<String, Object> extraConfig, int recorderInstanceType);

	public abstract void startRecordingSegmentBySize(IMediaStream stream, String recordingName, Map<String, Object> extraConfig, long segmentSize);

	public abstract void startRecordingSegmentByDuration(IMediaStream stream, String recordingName, Map<String, Object> extraConfig, long segmentDuration);

	public abstract void startRecordingSegmentBySchedule(IMediaStream stream, String recordingName, Map<String, Object> extraConfig, String segmentSchedule);

	public abstract void stopRecording();

	public abstract void onPublish();

	/**
	 * Called when the stream stops publishing, the counterpart of onPublish.
	 */
	public abstract void onUnPublish();
	
	public abstract void workStop();

	/**
	 * Performs recording work; workStop ends it.
	 */
	public abstract void work();

}
