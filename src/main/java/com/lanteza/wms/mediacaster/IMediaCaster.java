/*
 * Declares the contract for a media caster. Each caster is initialized with its stream item,
 * definition, application instance, id and stream extension, then tracks network sessions, an
 * attached media stream and registered players. Integer codes record why a stream timed out and
 * what kind of caster it is. Connection timestamps, timeout state, the reconnect wait and a
 * running flag with a start counter are exposed for watchdog checks. getLock returns the monitor
 * that guards the shared session and stream state.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	/**
	 * Timeout reason codes returned by getStreamTimeoutReason; MediaCaster starts with
	 * STREAMTIMEOUTREASON_UNKNOWN (0).
	 */
	public static final int STREAMTIMEOUTREASON_UNKNOWN = 0;
	public static final int STREAMTIMEOUTREASON_NOTIMEOUT = 1;
	public static final int STREAMTIMEOUTREASON_NOSESSION = 2;
	public static final int STREAMTIMEOUTREASON_NOURL = 3;
	public static final int STREAMTIMEOUTREASON_NOSTREAM = 4;
	public static final int STREAMTIMEOUTREASON_RECONNECTRUNNING = 5;
	public static final int STREAMTIMEOUTREASON_NORTSPSESSION = 6;
	
	public static final int STREAMTIMEOUTREASON_GOOD = 100;
	public static final int STREAMTIMEOUTREASON_MISSING = 101;
	
	/**
	 * Caster type codes returned by getMediaCasterType; MediaCaster starts with
	 * MEDIACASTERTYPE_UNKNOWN (0).
	 */
	public static final int MEDIACASTERTYPE_UNKNOWN = 0;
	public static final int MEDIACASTERTYPE_LIVEREPEATER = 1;
	public static final int MEDIACASTERTYPE_SHOUTCAST = 2;
	public static final int MEDIACASTERTYPE_RTPLIVE = 3;
	
	/**
	 * MediaCasterFactory calls this straight after creating the instance reflectively.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public void shutdown(boolean immediate);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public int getIdleTimeout();
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public long getStreamMissingTime();
	public long getStreamLastSeq();
	public boolean isSession();
	public boolean isStream();
	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();
	public boolean isStreamIsRunning(); 
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int type);
	/**
	 * In MediaCaster, this monitor guards the session list, the attached stream and the running
	 * flag with its counter.
	 */
	public Object getLock();
	public void setStreamRunning(boolean streamIsRunning);
	/**
	 * In MediaCaster the index grows by one on each change from stopped to running, so it counts
	 * stream starts.
	 */
	public long getStreamRunningIndex();
	
}
