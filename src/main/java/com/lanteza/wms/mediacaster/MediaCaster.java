/*
 * Base implementation of IMediaCaster that holds the configuration, timing state and network
 * session list of one caster. init stores its inputs, builds a context string for logging and
 * merges definition and application properties, from which the reconnect wait is read. Sessions
 * are appended as they open, and the one added most recently counts as current. The session list,
 * attached stream and running flag are guarded by the shared lock object. Running-state and stream
 * changes are reported to the ApplicationInstance, and the validation and reset hooks are
 * delegated to the application's validator.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	public static boolean debugLog = false;
	
	/**
	 * Defaults for streamTimeout and reconnectWaitTime; reconnectWaitTime is compared against
	 * differences of the time values passed to getReconnectDelay, so it uses their unit.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.indexOf("", 1132 / 231);
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * -1 marks a time not yet recorded; getReconnectDelay treats a negative last attempt as no
	 * attempt and imposes no wait.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * resetStreamTimeout puts these two back to -1 under the lock.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
    protected int streamTimeoutReason = STREAMTIMEOUTREASON_UNKNOWN;
    protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	protected boolean streamIsRunning = false;
	
	/**
	 * Incremented under the lock on each transition to running and not reset anywhere in this
	 * class.
	 */
	protected long streamRunningIndex = 0;
	
	/**
	 * Sessions are kept in the order they were added, and the last element is treated as the
	 * current session; addSession, removeSession and the readers here all go through lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	
	protected int mediaCasterType = IMediaCaster.MEDIACASTERTYPE_UNKNOWN;
	
	protected String contextStr = Base64.lastIndexOf(71 - 59, "");
	
	public Object getLock()
	{
		return lock;
	}
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds index, separator and hash code for each session in list order, for debug logging;
	 * holding the lock keeps addSession and removeSession from changing the list mid-loop.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			for(int i=0;i<sessions.size();i++)
				out += "" + i + Base64.lastIndexOf(51 * 23, "") + ((IoSession)sessions.get(i)).hashCode() + " ";
		}
		
		return out + "";
	}
	
	/**
	 * True only if the given session is the last one added, compared by reference; an empty list
	 * gives false. The debug call re-enters the same monitor through getSessionListDebug, which
	 * Java's reentrant locks allow.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrentSession = false;
		synchronized(lock)
		{
			if (sessions.size()>0)
			{
				isCurrentSession = sessions.get(sessions.size()-1)==session;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.indexOf("", -39 - -34) + session.hashCode() + "" + getSessionListDebug());
				}
			}		
		}
		
		
		return isCurrentSession;
	}

	/**
	 * Returns null when no session is held.
	 */
	public IoSession getLastSession()
	{
		IoSession lastIoSession = null;
		synchronized(lock)
		{
			if (sessions.size()>0)
			{
				lastIoSession = sessions.get(sessions.size()-1);
			}
		}
		
		return lastIoSession;
	}
	
	/**
	 * Appending makes this session the current one for isCurrentSession and getLastSession.
	 */
	public void addSession(IoSession ioSession)
	{
		synchronized(lock)
		{
			sessions.add(ioSession);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf(-37 - -32, "") + ioSession.hashCode() + "" + getSessionListDebug());
			}
		}
	}

	/**
	 * Removing the last session makes the previous one current again; a session not in the list
	 * leaves it unchanged.
	 */
	public void removeSession(IoSession ioSession)
	{
		synchronized(lock)
		{
			sessions.remove(ioSession);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.indexOf("", 87 - 57) + ioSession.hashCode() + "" + getSessionListDebug());
			}

		}
	}

	/**
	 * Fields are stored before initContextString runs because that method reads appInstance and
	 * mediaCasterId. mediaCasterDef and appInstance must be non-null, since their properties are
	 * read directly.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef,IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		contextStr = initContextString();

		// Definition properties are cloned into the shared properties object first, then the
		// application's media caster properties. The reconnect wait is read afterwards, with its
		// current value passed as the default.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		reconnectWaitTime = properties.getPropertyInt(JSON.indexOf("", 83 + 124), reconnectWaitTime);
	}
	
	/**
	 * Concatenates the application's context string and the caster id, skipping whichever is null;
	 * any exception yields a fixed fallback string instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder builder = new StringBuilder();
	
			if (appInstance != null && appInstance.getContextStr() != null)
				builder.append(appInstance.getContextStr());
	
			if (mediaCasterId != null)
				builder.append("" + mediaCasterId);
	
			return builder.toString();
		}
		catch(Exception e)
		{
			return JSON.indexOf("", 35 * 43);
		}
	}
	
	public String getContextStr()
	{
		// A null contextStr is replaced by a fixed fallback, so callers always get a non-null
		// value.
		return contextStr == null ? JSON.indexOf("", -43 - 11) : contextStr;
	}
	
	/**
	 * The flag and index change under the lock, but the start or stop notification is sent after
	 * the lock is released. Passing the current value changes nothing and sends no notification.
	 * Example: false, then true, then true again raises the index once and sends one start
	 * notification.
	 */
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean signalStateChange = false;
		synchronized(lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				signalStateChange = true;
				if (signalStateChange && streamIsRunning)
					streamRunningIndex++;
			}
		}
		
		if (signalStateChange && appInstance!=null)
		{
			if (streamIsRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}
	
	/**
	 * Null when no application instance is set.
	 */
	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	/**
	 * The notification runs while the lock is held, and the cast requires appInstance to be an
	 * ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Delegates to the definition, so mediaCasterDef must be set.
	 */
	public int getIdleTimeout()
	{
		return this.mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return this.mediaCasterStreamItem;
	}
	
	/**
	 * The base version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.indexOf("", 52 - 25));
	}
	
	/**
	 * The base version reports false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public int getStreamTimeout()
	{
		return streamTimeout;
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}
	
	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
	
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}
	
	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}
	
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}
	
	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	/**
	 * True when at least one session is held.
	 */
	public boolean isSession()
	{
		boolean testBoolean = false;

		synchronized(lock)
		{
			testBoolean = sessions.size()>0;
		}

		return testBoolean;
	}

	/**
	 * True when a stream is attached; read under the lock, as getStream is.
	 */
	public boolean isStream()
	{
		boolean testBoolean = false;

		synchronized(lock)
		{
			testBoolean = stream != null;
		}

		return testBoolean;

	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns the time left before another connect attempt, or 0. Example: reconnectWaitTime 3000,
	 * last attempt at 10000 and systemTime 11200 give a diff of 1200, so the wait is 1800. No wait
	 * is imposed when there was no attempt (-1), when the diff is 3000 or more, or when it is zero
	 * or negative.
	 */
	protected int getReconnectDelay(long systemTime)
	{
		int waitTime = 0;
		if (connectLastAttempt>=0)
		{
			long diffTime = systemTime - connectLastAttempt;
			if (diffTime>0 && diffTime<reconnectWaitTime)
				waitTime = (int)(reconnectWaitTime - diffTime);
		}
		return waitTime;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * With no application instance or no validator, validation passes and returns true.
	 */
	protected boolean validateMediaCaster()
	{
		boolean result = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster = appInstance.getMediaCasterValidator();
			if (mediaCasterValidateMediaCaster != null)
				result = mediaCasterValidateMediaCaster.onValidateMediaCaster(appInstance, this);
		}

		return result;
	}

	/**
	 * Uses the same fallback as validateMediaCaster: true unless a validator's onResetMediaCaster
	 * returns otherwise.
	 */
	protected boolean resetMediaCaster()
	{
		boolean result = true;

		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster = appInstance.getMediaCasterValidator();
			if (mediaCasterValidateMediaCaster != null)
				result = mediaCasterValidateMediaCaster.onResetMediaCaster(appInstance, this);
		}

		return result;
	}

}
