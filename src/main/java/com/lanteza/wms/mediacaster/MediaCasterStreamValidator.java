/*
 * Watches the health of each media caster's stream and resets casters whose streams turn
 * unhealthy. Each validation pass calls onValidateMediaCaster for every caster. That call lazily
 * creates one MediaStreamMonitor per stream, runs it and records unhealthy casters in badStreams.
 * onValidateMediaCastersStop then takes those casters and force-resets either each one alone or
 * every caster reachable through the stream map's name groups. The two shared collections,
 * monitors and badStreams, are each guarded by synchronizing on the collection itself.
 * Stream-destroy callbacks drop the monitor for that stream.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * The timeout and tolerance settings below are copied into a monitor only when
	 * getStreamMonitor creates it. Changing one later affects only monitors for streams seen after
	 * the change.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;
	
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;
	
	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	
	/**
	 * Read in onValidateMediaCastersStop. When true, a bad caster's whole name-group closure is
	 * reset; when false, only the bad casters themselves are reset.
	 */
	protected boolean resetNameGroups = true;
	
	/**
	 * Read by init and by getStreamMonitor, which passes it on to each new monitor.
	 */
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds at most one monitor per stream object. Entries are added in getStreamMonitor and
	 * removed in onMediaStreamDestroy, always under synchronized(monitors).
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current pass. Being a set, a caster flagged twice is
	 * reset once. It is emptied at the end of each pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	/**
	 * Registers for stream callbacks so onMediaStreamDestroy can discard monitors; appInstance
	 * must be non-null here.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Logs the application context; with debugLog set, it also appends every timeout and tolerance
	 * value before logging.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		if (debugLog)
		{
			StringBuffer sbuff = new StringBuffer();
			sbuff.append(Base64.lastIndexOf(600 / 97, "") + streamStartTimeout);
			sbuff.append(JSON.indexOf("", 3 * 33) + streamTimeout);
			sbuff.append(Base64.lastIndexOf(91 - 78, "") + videoStartTimeout);
			sbuff.append(Base64.lastIndexOf(353 / 71, "") + videoTimeout);
			sbuff.append(JSON.indexOf("", 785 / 233) + audioStartTimeout);
			sbuff.append(JSON.indexOf("", 1055 / 247) + audioTimeout);
			sbuff.append(Base64.lastIndexOf(643 / 148, "") + videoTCToleranceEnable);
			sbuff.append(JSON.indexOf("", 35 * 63) + videoTCPosTolerance);
			sbuff.append(Base64.lastIndexOf(-39 - 21, "") + videoTCNegTolerance);
			sbuff.append(Base64.lastIndexOf(5 * 41, "") + audioTCToleranceEnable);
			sbuff.append(Base64.lastIndexOf(999 / 251, "") + audioTCPosTolerance);
			sbuff.append(Base64.lastIndexOf(46 + 106, "") + audioTCNegTolerance);
			sbuff.append(Base64.lastIndexOf(1025 / 160, "") + dataTCToleranceEnable);
			sbuff.append(Base64.lastIndexOf(120 - 50, "") + dataTCPosTolerance);
			sbuff.append(Base64.lastIndexOf(-32 - -15, "") + dataTCNegTolerance);
			sbuff.append(JSON.indexOf("", 46 + 19) + avSyncToleranceEnable);
			sbuff.append(JSON.indexOf("", -69 + 105) + avSyncTolerance);
			sbuff.append(Base64.lastIndexOf(17 - 37, "") + resetNameGroups);
			logger.info(Base64.lastIndexOf(70 - 23, "")+appInstance.getContextStr()+Base64.lastIndexOf(-36 - -40, "")+sbuff.toString());
		}
		else
		{
			logger.info(JSON.indexOf("", 727 / 125)+appInstance.getContextStr()+Base64.lastIndexOf(23 * 7, ""));
		}
	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the entry means a later stream object gets a fresh monitor with the settings
	 * current at that time.
	 */
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * The lookup and creation happen in one synchronized block, so two concurrent calls for the
	 * same stream cannot build two monitors.
	 */
	private final MediaStreamMonitor getStreamMonitor(IMediaStream stream) 
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.indexOf("", -37 - -25)+appInstance.getContextStr()+Base64.lastIndexOf(63 * 59, "") + stream.getName());
				
				// create monitor for stream
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				if (debugLog)
					monitor.debugLog = true;
				// The monitor is configured fully before init and stored only after init returns,
				// so other callers never get an unconfigured monitor.
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		
		return monitor;
	}
	
	/**
	 * Builds the key used for name-group lookups from the stream's extension and name. A caster
	 * without a stream falls back to the default name and MediaStream.BASE_STREAM_EXT.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.indexOf("", -49 - -59);
		String streamExt = MediaStream.BASE_STREAM_EXT;

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		
		return streamExt+""+streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true for type-1 casters and for casters with no stream, and false for any other
	 * caster. Its side effects are updating the caster's running flag and flagging it for reset at
	 * the end of the pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// casters of type 1 are not monitored
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		// validate running caster
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			// monitor stream
			MediaStreamMonitor monitor = getStreamMonitor(stream);
			monitor.monitor();
			// Health is read right after monitor() so it reflects this pass's check.
			int result = monitor.getHealthState();
			
			// States 0 and 1 are accepted; every other state is logged with its name and the
			// caster key, and the caster is queued for reset.
			switch (result)
			{
				case 0:
				case 1:
					break;
				
				default:
					WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.lastIndexOf(-6 - -61, "")+appInstance.getContextStr()+Base64.lastIndexOf(-46 - 10, "") + MediaStreamMonitor.healthStateToName(result) + Base64.lastIndexOf(47 * 63, "") + getCasterKey(mediaCaster));

					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
					break;
			}
			
			// Only state 0 marks the stream running; state 1 passes the check without setting the
			// flag.
			if (result == 0)
				mediaCaster.setStreamRunning(true);

			return false;
		}
		
		return true;
	}

	/**
	 * The reset targets are gathered while holding badStreams, but forceReset runs after the lock
	 * is released, so casters are reset without blocking further flagging.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badCasterSet = null;
		Set<MediaStreamMapGroup> groups = null;
		Set<String> names = null;

		MediaStreamMap streams = appInstance.getStreams();

		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// A caster whose stream has since gone is skipped on this path. A caster whose key
				// has no name group falls back to an individual reset.
				if (resetNameGroups)
				{	
					// bad stream group
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						Set<MediaStreamMapGroup> tmpGroups = streams.getNameGroups(getCasterKey(mediaCaster));
						if (tmpGroups == null)
						{
							if (badCasterSet == null)
								badCasterSet = new HashSet<IMediaCaster>();
							badCasterSet.add(mediaCaster);
							continue;
						}
						
						for (MediaStreamMapGroup group : tmpGroups)
						{
							// groups and names are created together, so a non-null names below
							// implies groups is non-null too.
							if (groups == null)
							{
								groups = new HashSet<MediaStreamMapGroup>();
								names = new HashSet<String>();
							}
							
							groups.add(group);
							names.addAll(group.getNames());
						}
					}
				}
				else
				{
					// With group reset off, every flagged caster is reset individually, including
					// those whose stream is now null.
					badCasterSet = new HashSet<IMediaCaster>();
					badCasterSet.addAll(badStreams);
				}
				
				// Cleared inside the lock so the next pass starts with no carried-over casters.
				badStreams.clear();
			}
		}
		
		// based on the stream name find all the groups
		if (names != null)
		{
			// Expands names to its closure over shared groups, repeating until a full sweep adds
			// nothing. For example, names {A,B} with B also in group {B,C} grows to {A,B,C} (size
			// 2 to 3); the next sweep adds nothing, so size stays 3 and the loop ends.
			int size = 0;
			do
			{
				size = names.size();
				// The loop walks a copy because names.addAll inside it would otherwise change the
				// set being iterated.
				for (String name : new HashSet<String>(names))
				{
					Set<MediaStreamMapGroup> tmpGroups = streams.getNameGroups(name);
					if (tmpGroups != null)
					{
						for (MediaStreamMapGroup group : tmpGroups)
						{
							groups.add(group);
							names.addAll(group.getNames());
						}
					}
				}
			} while (names.size() != size); 
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String name : names)
			{
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String clientID = "";
				// Splits any extension off the group name, returning the base name in slot 0 and
				// the extension in slot 1, with BASE_STREAM_EXT as the default.
				String[] result = ModuleUtils.decodeStreamExtension(streamName,streamExt);
				streamName = result[0];
				streamExt = result[1];
				
				boolean hasClientID = (streamName.indexOf(JSON.indexOf("", 36 + 41)) >= 0);
				int pos = streamName.indexOf("");
				if (!hasClientID && pos >= 0)
				{
					clientID = streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}
		
				// Names with no caster entry, or whose entry holds no caster, are skipped without
				// logging.
				MediaCasterStreamItem mcsi = mediaCasterStreams.getMediaCaster(streamName);
				if (mcsi == null)
					continue;
				IMediaCaster mediaCaster = mcsi.getMediaCaster();
				if (mediaCaster == null)
					continue;
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.indexOf("", 23 - -6)+appInstance.getContextStr()+JSON.indexOf("", 78 + 107) + name);
				// Every caster found for a name in the closure is reset, not just the one that was
				// flagged.
				mediaCaster.forceReset();
			}		
		}
		
		// only reset bad stream
		if (badCasterSet != null)
		{
			// These are the casters that had no name group, or every flagged caster when
			// resetNameGroups is false.
			for (IMediaCaster badStream : badCasterSet)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.lastIndexOf(523 / 111, "")+appInstance.getContextStr()+Base64.lastIndexOf(-48 - -31, "") + getCasterKey(badStream));
				badStream.forceReset();
			}
		}
	}

	/**
	 * Places no veto on resets; every reset request is allowed.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}
	
	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Takes effect at the next onValidateMediaCastersStop, since the flag is read only there.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
