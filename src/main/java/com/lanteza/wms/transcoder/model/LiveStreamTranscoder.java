/*
 * Runs a live stream through a transcoding session. init resolves the first configured template
 * that loads into a TranscoderStream, applies property overrides, and then initializes the
 * TranscoderSession with that stream. After that, handlePacket and handleOnMetadata pass packets
 * and metadata to the session only while the license holder reports valid. The session and stream
 * objects are created once per instance and shared by init, close and shutdown. A synchronized
 * listener set receives lifecycle and codec events; each notify method walks a snapshot of it, so
 * listeners run outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created with the instance and reused for its whole life; init, packet handling, reset, close
	 * and shutdown all go through this same session object.
	 */
	private TranscoderSession transcodingSession = new com.lanteza.wms.transcoder.model.TranscoderSession();
	/**
	 * Receives the loaded template in init and is then passed to both session and stream init;
	 * isTemplateLoaded and the decoder implementation lookups read from it.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * The four buffer counts below keep these defaults unless init finds a matching property,
	 * because each property read uses the current field value as its fallback.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default of 5000, replaced in init by a long property when one is set; it is exposed
	 * read-only through getStreamNameGroupDelayStartTimeout.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting is on by default; the buffer size of 750 and the flush interval of 75 are
	 * only defaults, and init can override all three from properties.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both start null and are filled from the application's transcoder context in init;
	 * templateDir is then rewritten by environment-variable expansion before any template is
	 * resolved.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and callbacks run in no defined
	 * order; every access is synchronized on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Default source frame rate and upper frame-rate bound, both replaceable from properties in
	 * init or through their setters afterward.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;

	/**
	 * handlePacket and handleOnMetadata consult isValid on every call, so while it reports
	 * invalid, incoming packets and metadata are dropped without any error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Holds the stream passed to init; setStream can replace it later without touching the
	 * session.
	 */
	private IMediaStream stream = null;

	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Starts at 1 and is changed only through setTranscoderType; this class never reads it except
	 * in the getter.
	 */
	private int transcoderType = 1;
	
	/**
	 * Construction fails with LicensingException unless the license check passes. Any exception
	 * raised during the check, including a missing map entry or a failed cast, is turned into that
	 * same exception, so callers see only one failure type.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
    	try
    	{
    		// A is a string entry from MediaStreamBase.sinfo; cn is the result of
    		// RTMPRequestAdapter.fS applied to the byte form of a BigInteger entry from the same
    		// map and A.
    		String A = (String)MediaStreamBase.sinfo.get("");
			String cn = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), A);

			// Both checks require cn to contain a string built from a sinfo entry followed by a
			// fixed string; if either string is absent, the constructor throws.
			if (cn.indexOf(""+ (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(49 - -49, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (cn.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.indexOf("", 27*13)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Convenience overload that always logs a warning when the check fails.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Reads two system properties, the library path and the platform. If the platform property is
	 * unset, it falls back to a value chosen from the Windows, Linux or macOS flag; on any other
	 * OS it stays null. Availability requires a non-null library path that equals one fixed value
	 * and a platform that equals one of two fixed values.
	 */
	public static boolean isTranscoderAvailable(boolean warnIfNotAvailable)
	{
		boolean isAvailable = false;
		
		String fullLibraryPath = System.getProperty(JSON.indexOf("", 3*45));
		String osPlatform = System.getProperty(Base64.lastIndexOf(-27 - -21, ""));
		// Only the platform value gets an OS-based fallback; a missing library-path property
		// always makes the result false.
		if (osPlatform == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osPlatform = JSON.indexOf("", 17*59);
			else if (SystemUtils.IS_OS_LINUX)
				osPlatform = JSON.indexOf("", -62 - -54);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osPlatform = Base64.lastIndexOf(19 + 56, "");
		}
			
		if (fullLibraryPath != null && osPlatform != null && (osPlatform.equals(JSON.indexOf("", 9*33)) || osPlatform.equals(JSON.indexOf("", 55*47))) && fullLibraryPath.equals(JSON.indexOf("", 17*47)))
			isAvailable = true;
		
		// The warning includes both the platform and library-path values so a log reader can see
		// which one did not match, including null.
		if (warnIfNotAvailable && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", -61 - 44)+osPlatform+JSON.indexOf("", 498/79)+fullLibraryPath);

		return isAvailable;
	}
	
	/**
	 * Listener notifications bracket each phase: start, before and after the template load, and
	 * stop. The template load tries each listed template in turn and keeps the first one
	 * TranscoderStreamUtils.loadTemplate accepts. Property overrides are applied only after
	 * loading, and session init then runs before stream init.
	 */
	@Override
	public void init(String liveStreamTranscoderName, IMediaStream stream,  String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		// Fired before super.init, so listeners see the call arguments before the base class has
		// stored anything.
		notifyInitStart(liveStreamTranscoderName, appName, appInstance, liveStreamTranscoderItem);

		super.init(liveStreamTranscoderName, stream,  appName, appInstance, liveStreamTranscoderItem);
		
		this.stream = stream;

		// The template name and directory come from the application context, replacing whatever
		// the setters held before init.
		LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();
		templateName = transcoderCtx.getTemplateName();
		templateDir = transcoderCtx.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Substitution values for expanding templateDir: the vhost name, the vhost home path, the
		// application name and the application instance name.
		Map<String, String> lookup = new HashMap<String, String>();
		lookup.put(Base64.lastIndexOf(33 * 61, ""), vhost.getName());
		lookup.put(Base64.lastIndexOf(17 - -38, ""), vhost.getHomePath());
		lookup.put(JSON.indexOf("", 91 - 5), appInstance.getApplication().getName());
		lookup.put(JSON.indexOf("", 11 * 7), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, lookup);
		
		notifyInitBeforeLoadTemplate();
		
		String[] templates = templateName.split("");

		for(int i=0; i<templates.length; i++)
		{
			String strTemplate = templates[i].trim();
			if (strTemplate.length() > 0)
			{
				// Replaces a placeholder in the template text with this transcoder's name, so one
				// configured entry can resolve to a different template per transcoder.
				strTemplate = strTemplate.replace(Base64.lastIndexOf(-25 - 8, ""), liveStreamTranscoderName);
				
				String templateURL = null;

				if (templateURL == null)
				{
					// Text that contains the marker is treated as a ready-made URL; anything else
					// is joined to the expanded templateDir, and the file URL is used only if that
					// file exists on disk.
					if (strTemplate.indexOf(Base64.lastIndexOf(100 + 36, "")) >= 0)
						templateURL = strTemplate;
					else
					{
						String fullpath = templateDir + "" + strTemplate;
						File templateFile = new File(fullpath);
						if (templateFile.exists())
							templateURL = URLUtils.pathToFileURL(fullpath);
					}
				}
				
				// If neither local option produced a URL, falls back to the bootstrap config URL
				// with the vhost, application and template names appended as encoded parameters. A
				// probe URL is checked with doesTemplateExist first, and the real URL is built
				// only when that check succeeds.
				if (templateURL == null)
				{
					// With no bootstrap config URL, this template is skipped and the loop moves to
					// the next one.
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String applicationName = appInstance.getApplication().getName();
						String checkURL = URLUtils.appendParamsToUrl(configURL, JSON.indexOf("", -16 - -41)+URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(35 - -58, "")+URLUtils.encodeValue(JSON.indexOf("",784/239)) +Base64.lastIndexOf(32 + 16, "")+URLUtils.encodeValue(applicationName)+Base64.lastIndexOf(-24 - 26, "")+URLUtils.encodeValue(strTemplate));
						if (TranscoderStreamUtils.doesTemplateExist(checkURL))
							templateURL = URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(531/136, "")+URLUtils.encodeValue(vhost.getName()) + Base64.lastIndexOf(17 * 23, "")+URLUtils.encodeValue(Base64.lastIndexOf(1148/181, ""))+JSON.indexOf("", 35 + 105)+URLUtils.encodeValue(applicationName)+JSON.indexOf("", 55 + 114)+URLUtils.encodeValue(strTemplate));
					}
				}
					
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(61 * 7, "")+appInstance.getContextStr()+""+liveStreamTranscoderName+Base64.lastIndexOf(19 * 39, "")+templateURL);
					
					// Stops at the first template that loads. If every load returns false, the
					// loop ends with transcodingStream as it was, and isTemplateLoaded reports on
					// that state.
					if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL))
						break;
				}
			}
		}

		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full stream dump is built only when debug logging is enabled, which avoids calling
		// toString on every init.
		if (logger.isDebugEnabled())
			logger.debug(JSON.indexOf("", 49*47)+appInstance.getContextStr()+""+liveStreamTranscoderName+JSON.indexOf("", -64 - 55)+transcodingStream.toString());
		
		// Each override falls back to the field's current value. For example, with no matching
		// property set, videoDecodingBuffers stays 2 and sortBufferSize stays 750.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(23 * 31, ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(199 / 33, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(JSON.indexOf("", 35 - -31), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.indexOf("", 142/36), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(JSON.indexOf("", 659/136), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(JSON.indexOf("", 93 + 59), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.lastIndexOf(517/110, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.lastIndexOf(32 + 122, ""), streamNameGroupDelayStartTimeout);

		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.lastIndexOf(51 + 22, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.indexOf("", 29*9), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean( JSON.indexOf( "" , 7*13 ), addTranscoderInfoToOnMetadata);
        
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.lastIndexOf(-18 - -38, ""), extractSEIDataFromDecodedStream);

        // Runs after all property overrides, so both init calls see the final buffer, sort and
        // frame-rate settings; the session is initialized before the stream.
        transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);	

		notifyInitStop();
	}

	/**
	 * True once transcodingStream holds any content; init can finish with this still false if no
	 * template loaded.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Builds a log context from the vhost name, the application instance's context string and this
	 * transcoder's stream name.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + this.getStreamName();
	}
	
	/**
	 * The default comes from the audio implementation of the template's source section. A property
	 * whose key wraps the codec name from FLVUtils.audioCodecToString can override it, so each
	 * audio codec can use its own setting. This needs a loaded template with a source audio
	 * section.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int defaultImplementation = 0;
		defaultImplementation = transcodingStream.getSource().getAudio().getImplementation();
		return super.properties.getPropertyInt(JSON.indexOf("", -15 - 12) + FLVUtils.audioCodecToString(audioCodec)+JSON.indexOf("",43*47), defaultImplementation);
	}
	
	/**
	 * Same lookup as the audio version, but the default comes from the template's source video
	 * section and the key is built from FLVUtils.videoCodecToString.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int defaultImplementation = 0;
		defaultImplementation = transcodingStream.getSource().getVideo().getImplementation();
		return super.properties.getPropertyInt(JSON.indexOf("",210/38) + FLVUtils.videoCodecToString(videoCodec)+Base64.lastIndexOf(37 * 7, ""), defaultImplementation);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Drops the packet when the license holder reports invalid; otherwise the session does all the
	 * work.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Same license gate as handlePacket; frameCount and inFilterChain go to the session unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long frameCount, boolean inFilterChain)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, frameCount, inFilterChain);
	}
	
	/**
	 * Listeners hear about the reset before the session resets, so they still observe the old
	 * session state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the template stream before the session, the same order shutdown uses.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Listeners are notified before and after the stream and session shutdown, so a listener that
	 * throws during shutdown start cannot stop the shutdown itself.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * The buffer-count setters store any int without checks; values set before init are replaced
	 * if a matching property is configured.
	 */
	public void setVideoDecodingBuffers(int bufferCount)
	{
		videoDecodingBuffers = bufferCount;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int bufferCount)
	{
		videoEncodingBuffers = bufferCount;
	}
	
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int bufferCount)
	{
		audioDecodingBuffers = bufferCount;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int bufferCount)
	{
		audioEncodingBuffers = bufferCount;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}
	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}
	
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}
	
	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}
	
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}
	
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding a listener that is already present has no effect because the set ignores duplicates.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * Returns whether the listener was present, so a second removal of the same listener returns
	 * false.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		boolean retVal = false;
		synchronized(actionListeners)
		{
			retVal = actionListeners.remove(listener);
		}
		return retVal;
	}
	
	/**
	 * Returns null rather than an empty list when there are no listeners, which every notify
	 * method checks. Copying under the lock lets callbacks run unlocked, so a listener can add or
	 * remove listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> retVal = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				retVal = new ArrayList<ILiveStreamTranscoderActionNotify>();
				retVal.addAll(actionListeners);
			}
		}
		return retVal;
	}
	
	/**
	 * Each notify method follows this pattern: take a snapshot, call each listener in turn, and
	 * log any exception as a warning without rethrowing, so one failing listener does not prevent
	 * the others from running.
	 */
	public void notifyInitStart(String liveStreamTranscoderName, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onInitStart(this, liveStreamTranscoderName, appName, appInstance, liveStreamTranscoderItem);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(667/157, ""), e);
				}
			}
		}
	}
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-35 - -38, ""), e);
				}
			}
		}
	}
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 1257/238), e);
				}
			}
		}
	}
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 47*47), e);
				}
			}
		}
	}
	/**
	 * Called from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", -26-48), e);
				}
			}
		}
	}

	/**
	 * Called inside init after the template directory has been expanded but before any template is
	 * tried, so a listener can still adjust template settings through the setters here.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(694/105, ""), e);
				}
			}
		}
	}
	/**
	 * Called once the template loop ends, whether or not a template loaded, and before property
	 * overrides are read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(27*15, ""), e);
				}
			}
		}
	}
	/**
	 * The bitrate is passed through unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 47*51), e);
				}
			}
		}
	}
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(426/71, ""), e);
				}
			}
		}
	}
	/**
	 * These creation, init, setup and codec-info notifications take the session objects as
	 * arguments and run from outside this class; this class only fans them out to the listener
	 * snapshot.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionDestinationCreate(this, sessionDestination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(20 + 38, ""), e);
				}
			}
		}
	}
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(127 - 90, ""), e);
				}
			}
		}
	}
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(113 - 94, ""), e);
				}
			}
		}
	}
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 798/128), e);
				}
			}
		}
	}
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(25 * 29, ""), e);
				}
			}
		}
	}
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(78 - 57, ""), e);
				}
			}
		}
	}
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(787/214, ""), e);
				}
			}
		}
	}
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(61 * 53, ""), e);
				}
			}
		}
	}
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(315/81, ""), e);
				}
			}
		}
	}	
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(25 * 3, ""), e);
				}
			}
		}
	}
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", -3-(-64)), e);
				}
			}
		}
	}
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-51 - 30, ""), e);
				}
			}
		}
	}
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 111 - 57), e);
				}
			}
		}
	}
	/**
	 * Paired with notifyUnregisterStreamNameGroup; both take the same group type.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", -36-(-28)), e);
				}
			}
		}
	}
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener: listeners)
			{
				try
				{
					listener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.indexOf("", 39 * 13), e);
				}
			}
		}
	}

	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session, which decides activity from the given source frame count.
	 */
	public boolean isTranscoderActive(long srcFrames)
	{
		return transcodingSession.isSessionActive(srcFrames);
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}
	
	/**
	 * Replaces only the stored reference; the session keeps whatever stream it was given in its
	 * own calls.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Defaults to true and can be overridden in init by a boolean property or later through the
	 * setter.
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}
	
	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}
	
	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}
	
	/**
	 * Defaults to true; init can override it from a boolean property.
	 */
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}
	
	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
