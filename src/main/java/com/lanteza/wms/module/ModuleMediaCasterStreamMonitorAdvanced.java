/*
 * Watches the health of media-caster streams and force-resets the casters whose streams go bad. On
 * start it loads monitoring thresholds from application properties and registers itself as the
 * application's media caster validator. During each validation pass, every caster with a stream
 * gets a per-stream MediaStreamMonitor from the shared monitors map, and unhealthy casters are
 * collected in badStreams. When the pass ends, the collected casters are reset either one by one
 * or through every name group linked to them. Both shared collections are guarded by synchronizing
 * on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as an application module receiving lifecycle events and as the validator the
 * application calls around each media caster validation pass.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster {

	/**
	 * Default thresholds handed to every new MediaStreamMonitor; onAppStart may replace any of
	 * them from application properties, and the negative tolerances stay negative unless
	 * overridden.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart; getOrCreateMonitor reads its context string for logging, so a monitor
	 * must not be requested before the application has started.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per live stream, so a stream's state carries over between validation
	 * passes until onStreamDestroy or onAppStop drops it.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<>();
	/**
	 * Filled during a validation pass and drained at its end by onValidateMediaCastersStop; being
	 * a set, a caster reported twice in one pass is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<>();
	
	public ModuleMediaCasterStreamMonitorAdvanced() {
		super();
	}

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		getLogger().info(JSON.indexOf("", 65 + 116)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();

		// Each lookup passes the field's current value as the default, so a missing property
		// leaves the built-in value above in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.indexOf("", 29 * 41), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.indexOf("", 24 - 25), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.lastIndexOf(31 - 16, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.lastIndexOf(15 - -33, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(JSON.indexOf("", 41 * 15), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.indexOf("", 236 / 48), streamMonitorAudioTimeout);
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(11 * 35, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.indexOf("", 29 * 37), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf(-48 - 34, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.indexOf("", 51 * 17), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.indexOf("", 119 + 55), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf(9 * 41, ""), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.indexOf("", 108 - 26), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.indexOf("", 462 / 123), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf(40 - 21, ""), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(64 + 2, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.indexOf("", 583 / 180), streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.lastIndexOf(1146 / 213, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.lastIndexOf(1206 / 188, ""), streamMonitorDebug);
		// Debug mode logs every effective setting here and also turns on the debug flag of each
		// monitor created later.
		if (streamMonitorDebug) {
			getLogger().info(Base64.lastIndexOf(5 + 8, "")+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.lastIndexOf(1214 / 185, "")+streamMonitorStreamTimeout);
			getLogger().info(JSON.indexOf("", 51 * 41)+streamMonitorVideoStartTimeout);
			getLogger().info(JSON.indexOf("", 6 + 75)+streamMonitorVideoTimeout);
			getLogger().info(JSON.indexOf("", 27 + 66)+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.lastIndexOf(342 / 87, "")+streamMonitorAudioTimeout);
			getLogger().info(JSON.indexOf("", 61 * 61)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.indexOf("", 21 + 109)+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.lastIndexOf(31 * 5, "")+streamMonitorVideoTCNegTolerance);
			getLogger().info(JSON.indexOf("", -49 - -17)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.indexOf("", 2 + 104)+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.lastIndexOf(776 / 208, "")+streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.lastIndexOf(57 * 63, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.lastIndexOf(559 / 132, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.lastIndexOf(49 * 49, "")+streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.lastIndexOf(43 * 39, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.lastIndexOf(39 + 84, "")+streamMonitorAVSyncTolerance);
			getLogger().info(JSON.indexOf("", 419 / 100)+streamMonitorResetNameGroups);
		}
		
		// Registering last means validation callbacks only arrive once all settings are loaded.
		appInstance.setMediaCasterValidator(this);
	}

	/**
	 * Drops all monitors and unregisters the validator, so later passes neither reuse old monitor
	 * state nor call back into this module.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		int nmonitors = 0;
		
		// The count is taken inside the lock so it matches exactly the monitors being cleared.
		synchronized(monitors) {
			nmonitors = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.lastIndexOf(9 * 61, "")+appInstance.getContextStr()+JSON.indexOf("", 2 - 11)+nmonitors);
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream) {
	}

	/**
	 * Removing the monitor here means a stream object that is created again starts with fresh
	 * timers instead of inheriting old health state.
	 */
	public void onStreamDestroy(IMediaStream stream) {
		synchronized(monitors) {
			monitors.remove(stream);
		}
	}
	
	/**
	 * Looks up the monitor for a stream under the monitors lock and builds one if none exists, so
	 * two concurrent callers for the same stream share a single monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream) {
		MediaStreamMonitor streamMonitor = null;
		
		synchronized(monitors) {
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null) {
				getLogger().info(JSON.indexOf("", 910 / 165)+appInstance.getContextStr()+Base64.lastIndexOf(106 + 72, "")+stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
					streamMonitor.debugLog = true;
				// init runs after all thresholds are set, so the monitor starts with the
				// configured values rather than its own defaults.
				streamMonitor.init(stream);
				monitors.put(stream, streamMonitor);
			}
		}
		
		return streamMonitor;
	}
	
	/**
	 * Builds the lookup key by putting the stream's extension before its name; with no stream
	 * attached, the base extension and a default name are used instead.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster) {
		String streamWithExt = JSON.indexOf("", 31 + 30);
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null) {
			streamWithExt = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt+""+streamWithExt;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance) {
	}
	
	/**
	 * Casters of type 1 and casters without a stream are passed through as alive. For every other
	 * caster the stream is sampled once and the method returns false.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) {
		boolean alive = true;
		
		if (mediaCaster.getMediaCasterType() == 1)
			return alive;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return alive;
		
		// Each call advances the same monitor, so health is judged across successive validation
		// passes rather than from a single sample.
		MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
		streamMonitor.monitor();
		int healthState = streamMonitor.getHealthState();
		// State 0 marks the caster's stream as running, state 1 changes nothing, and any other
		// state queues the caster for a reset at the end of the pass.
		if (healthState != 0 && healthState != 1) {
			getLogger().info(JSON.indexOf("", 53 * 43)+appInstance.getContextStr()+JSON.indexOf("", 514 / 109)+MediaStreamMonitor.healthStateToName(healthState)+JSON.indexOf("", 18 - -21)+getStreamKey(mediaCaster));
			synchronized(badStreams) {
				badStreams.add(mediaCaster);
			}
		} else if (healthState == 0) {
			mediaCaster.setStreamRunning(true);
		}
		alive = false;
		
		return alive;
	}

	/**
	 * Works in two phases: it decides under the badStreams lock what to reset and then clears the
	 * set, and it calls forceReset only after the lock is released.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance) {
		Set<IMediaCaster> killList = null;
		Set<MediaStreamMapGroup> resetList = null;
		Set<String> resetNames = null;
		
		MediaStreamMap streamMapsForMediaCasters = appInstance.getStreams();
		
		synchronized(badStreams) {
			if (badStreams.size() > 0) {
				// With name-group resets enabled, a caster whose key belongs to no name group goes
				// to the kill list alone. Otherwise its groups and all their names are gathered
				// for a group-wide reset, and bad casters with no stream are skipped.
				if (streamMonitorResetNameGroups) {
					for (IMediaCaster mediaCaster : badStreams) {
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						String streamKey = getStreamKey(mediaCaster);
						Set<MediaStreamMapGroup> nameGroups = streamMapsForMediaCasters.getNameGroups(streamKey);
						if (nameGroups == null) {
							if (killList == null)
								killList = new HashSet<>();
							killList.add(mediaCaster);
						}
						else {
							for (MediaStreamMapGroup nameGroup : nameGroups) {
								if (resetList == null) {
									resetList = new HashSet<>();
									resetNames = new HashSet<>();
								}
								resetList.add(nameGroup);
								resetNames.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else {
					// With name-group resets disabled, every bad caster is reset on its own.
					killList = new HashSet<>();
					killList.addAll(badStreams);
				}
				badStreams.clear();
			}
		}
		
		// resetList and resetNames are created together, so a non-null resetNames also means
		// resetList is ready.
		if (resetNames != null) {
			// grow the set of names until no linked name group adds new ones
			do {
				int prevLen = resetNames.size();
				// Iterates over a copy because the loop adds to resetNames. For example, if name
				// A's group holds A and B, and B's group holds B and C, the first round grows the
				// set from {A, B} to {A, B, C}, and the next round adds nothing and stops.
				for (String name : new HashSet<>(resetNames)) {
					Set<MediaStreamMapGroup> nameGroups = streamMapsForMediaCasters.getNameGroups(name);
					if (nameGroups == null)
						continue;
					else {
						for (MediaStreamMapGroup nameGroup : nameGroups) {
							resetList.add(nameGroup);
							resetNames.addAll(nameGroup.getNames());
						}
					}
				}
				if (resetNames.size() == prevLen)
					break;
			} while(true);
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for (String name : resetNames) {
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQuery = "";
				// Splits each collected name into stream name and extension before looking up the
				// caster that owns it.
				String[] streamProps = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamProps[0];
				streamExt = streamProps[1];
				boolean isMediaCasterKey = false;
				
				isMediaCasterKey = (streamName.indexOf(Base64.lastIndexOf(7 - 21, "")) >= 0);

				int qIdx = streamName.indexOf("");
				// Names that are not media caster keys lose the part after the query separator, so
				// the lookup uses only the base stream name.
				if (!isMediaCasterKey && qIdx >= 0) {
					streamQuery = streamName.substring(qIdx+1);
					streamName = streamName.substring(0, qIdx);
				}
							
				// Names with no registered caster, or an entry without a caster, are skipped
				// silently.
				MediaCasterStreamItem msi = mediaCasterStreamMap.getMediaCaster(streamName);
				if (msi == null)
					continue;
				IMediaCaster mediaCaster = msi.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(Base64.lastIndexOf(7 * 3, "")+appInstance.getContextStr()+JSON.indexOf("", 3 * 59)+name);
				// A caster listed under several names in the closure may be reset once per name in
				// this loop.
				mediaCaster.forceReset();
			}
		}
		
		// Kill-list casters are reset individually, each logged with its stream key.
		if (killList != null) {
			for (IMediaCaster mediaCaster : killList) {
				getLogger().info(Base64.lastIndexOf(19 + 100, "")+appInstance.getContextStr()+JSON.indexOf("", 1345 / 196)+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Always returns true, letting the application go ahead with any caster reset it asks about.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) {
		return true;
	}
}
