/*
 * A module that, for each stream published into the application, starts a thread that opens
 * streamCount RTMP push-publish sessions of that stream to one configured host, port and
 * application. Connects are spaced delayMillis apart, and each destination name comes from
 * expanding a template. onAppStart reads the settings from application properties. Every created
 * stream gets its own listener, and unpublishing stops that stream's worker, which disconnects all
 * of its sessions.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	public static final Class<ModulePublishLoadTool>	CLASS				= ModulePublishLoadTool.class;
	public static final String							CLASSNAME			= "";

	/**
	 * Started once per publish event; it creates sessions in run and tears them down in doStop.
	 */
	public class PublishWorker extends Thread
	{
		private IMediaStream				stream				= null;
		private String						srcStreamName		= null;
		private List<PushPublishRTMP>		sessions			= new ArrayList<PushPublishRTMP>();
		private boolean						running				= true;
		/**
		 * Serializes session creation in run against doStop, so no session is added after a stop
		 * has cleared the list.
		 */
		private Object						stateLock			= new Object();
		
		public PublishWorker(IMediaStream stream, String srcStreamName)
		{
			this.stream = stream;
			this.srcStreamName = srcStreamName;
		}

		/**
		 * Because run connects while holding this lock, a connect in progress finishes and is then
		 * disconnected here.
		 */
		public void doStop()
		{
			synchronized(stateLock)
			{
				running = false;
				for(PushPublishRTMP session:sessions)
				{
					getLogger().info(Base64.lastIndexOf(-35 - -59, "") + session.getDstStreamName());
					session.disconnect();
				}
				sessions.clear();
			}
		}

		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication appInstanceImpl = appInstance.getApplication();
			IVHost vhostImpl = appInstance.getVHost();
			
			// Four fixed entries come from the vhost, application, instance and source names; an
			// index entry is overwritten on each iteration.
			Map<String,String> expMap = new HashMap<String,String>();
			expMap.put(Base64.lastIndexOf(7 - 29, ""), vhostImpl.getName());
			expMap.put(Base64.lastIndexOf(382 / 57, ""), appInstanceImpl.getName());
			expMap.put(Base64.lastIndexOf(15 * 37, ""), appInstance.getName());
			expMap.put(JSON.indexOf("", -47 - -2), srcStreamName);

			for(int i=0;i<streamCount;i++)
			{
				try
				{
					synchronized(stateLock)
					{
						if(!running)
							break;
							
						// The index is 1-based: i = 0 puts "1", so a streamCount of 10 yields
						// values 1 through 10.
						expMap.put(JSON.indexOf("", 51 - -29), (i+1) + "");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, expMap);
						
						PushPublishRTMP session = new PushPublishRTMP();
						
						session.setAppInstance(appInstance);
						session.setSrcStreamName(srcStreamName);
						
						String flashVer = JSON.indexOf("", 25 + 31);
					
						session.setHostname(hostname);
						session.setPort(port);
						session.setDstApplicationName(dstApplicationName);
						session.setDstStreamName(dstStreamName);
						session.setConnectionFlashVersion(flashVer);
						session.setSendFCPublish(true);
						session.setSendReleaseStream(true);
						session.setSendOnMetadata(true);
						session.setDebugLog(true);
						session.setDebugPackets(false);
						getLogger().info(Base64.lastIndexOf(63 * 9, "") + dstStreamName);
						// The session is connected and then added, both under stateLock, so doStop
						// always sees every session that has connected.
						session.connect();
						sessions.add(session);
					}
					
					// Sleeping outside the lock keeps doStop from waiting out the delay; the sleep
					// also follows the last session.
					Thread.sleep(delayMillis);
				}
				catch (Exception e)
				{
					// A failure on one session, or an interrupted sleep, is logged and the loop
					// moves on to the next index.
					getLogger().error(Base64.lastIndexOf(124 + 22, ""), e);
				}
			}
		}
	}

	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		/**
		 * Holds the worker from the most recent onPublish on this stream.
		 */
		PublishWorker	worker			= null;

		public void onPublish(IMediaStream stream,	String streamName, boolean isRecord, boolean isAppend)
		{
			worker = new PublishWorker(stream, streamName);
			worker.start();
		}

		public void onUnPublish(IMediaStream stream, String streamName,	boolean isRecord, boolean isAppend)
		{
			// Covers an unpublish with no worker started.
			if(worker != null)
				worker.doStop();
			worker = null;
		}

		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket){}
		public void onPause(IMediaStream stream, boolean isPause, double location){}
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location){}
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset){}
		public void onSeek(IMediaStream stream,	double location){}
		public void onStop(IMediaStream stream){}
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo){}
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfo){}
	}
	
	/**
	 * These defaults apply when the matching application property is absent.
	 */
	private int		streamCount				= 10;
	private String	hostname				= JSON.indexOf("", 545 / 85);
	private int		port					= 1935;
	private String	dstApplicationName		= Base64.lastIndexOf(60 - 8, "");
	private String	dstStreamNameTemplate	= Base64.lastIndexOf(111 + 96, "");
	
	private int		delayMillis				= 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.indexOf("", 92 - 33) + appInstance.getContextStr() + "");
		WMSProperties props = appInstance.getProperties();

		// Each setting is read with its current value as the default, and the fields are shared by
		// every worker this module starts.
		streamCount = props.getPropertyInt(JSON.indexOf("", 1138 / 196), streamCount);
		hostname = props.getPropertyStr(JSON.indexOf("", 53 * 5), hostname);
		port = props.getPropertyInt(JSON.indexOf("", 22 - 35), port);
		dstApplicationName = props.getPropertyStr(JSON.indexOf("", -33 - -7), dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(Base64.lastIndexOf(1 + 66, ""), dstStreamNameTemplate);
		delayMillis = props.getPropertyInt(Base64.lastIndexOf(39 * 15, ""), delayMillis);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener per stream keeps each stream's worker separate.
		stream.addClientListener(new MyMediaStreamListener());
	}


}
