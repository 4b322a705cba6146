/*
 * Waits on its own thread until the source stream is ready to publish, then starts the RTP pull to
 * the given destination and hands the session back to PushPublishRTP. It polls every 100 ms. Once
 * the wait timeout passes, it drops any track whose codec id is still -1 and checks once more with
 * the tracks left. If the stream is still not ready, it logs a warning and stops.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";
	
	IMediaStream srcStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublish;
	
	long rtpStreamWaitTimeout = 5000;

	public PushPublishRTPRunner(PushPublishRTP pushPublish, RTPDestination rtpDestination)
	{
		appInstance = pushPublish.getAppInstance();
		// If the publisher has no stream object, the stream is looked up by name in the
		// application instance.
		IMediaStream mediaStream = pushPublish.getSrcStream();
		if (mediaStream == null)
			mediaStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());
		
		this.rtpDestination = rtpDestination;
		this.srcStream = mediaStream;
		this.pushPublish = pushPublish;
		
		// The timeout is copied once here; later changes on the publisher don't affect this run.
		rtpStreamWaitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
		
	}

	@Override
	public void run()
	{
		
		// Both tracks are required until the timeout expires.
		boolean isAudioReady = true;
		boolean isVideoReady = true;
		
		long startTime = System.currentTimeMillis();
		while(true)
		{
			long currentTime = System.currentTimeMillis();

			boolean isPublishStreamReady = srcStream.isPublishStreamReady(isAudioReady, isVideoReady);
			// With the 5000 ms default, the first poll past 5000 ms elapsed counts as expired. If
			// the audio codec id is then -1, the next check needs only video.
			boolean waitExpired = (currentTime - startTime) > rtpStreamWaitTimeout;     
			
			if (waitExpired)
			{
				if (srcStream.getPublishAudioCodecId() == -1)
					isAudioReady = false;
				if (srcStream.getPublishVideoCodecId() == -1)
					isVideoReady = false;

				if (isAudioReady || isVideoReady)
					isPublishStreamReady = srcStream.isPublishStreamReady(isAudioReady, isVideoReady);
			}
			
			if (isPublishStreamReady)
			{
				IApplicationInstance srcAppInstance = srcStream.getStreams().getAppInstance();
				/*
				 * Begin RTP Push-Pull
				 */
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(srcAppInstance, srcStream.getName(), rtpDestination));
				// Stops after the first successful start; there is no retry after this point.
				break;
			}
			
			if (waitExpired)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(74 + 10, "") + srcStream.getName() + Base64.lastIndexOf(95 + 3, "") + isVideoReady + JSON.indexOf("", 47 * 55) + isAudioReady + "");
				// Gives up once the timeout passes; setRTPPushPublishSession is not called.
				break;
			}
			
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 18 + 57), e);
			}
		}
		
	}

}
