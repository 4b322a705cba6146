/*
 * Runs as a worker that moves decoded video frames through native scaling and on to the video
 * encoders. Producers queue frames or release encoder slots through addDecodedFrame and
 * markEncoderFrameDone, and each of those calls runIfNeeded. run then pops one frame at a time
 * while both a decoded frame and a free encoder output slot exist. For each frame it pushes
 * pending source and destination overlay, rectangle and padding changes to the native session. It
 * then transfers the frame into an encoder buffer slot, serves pending frame grabs and hands the
 * frame to every encoder that is not pass-through. All shared state is guarded by the session
 * video's lock, which init must set before any other call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo	streamSourceVideo			= null;
	private TranscoderSessionVideo		sessionVideo				= null;
	private TranscoderWorkerVideoDecoder	     videoDecoderWorker			= null;
	private List<TranscoderWorkerVideoEncoder>	videoEncoderWorkers			= null;

	/**
	 * contextStr is assigned before super.init runs, and the lock, session video and worker
	 * references are read from transcodingSession only after it.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	/**
	 * Queuing a frame may make work available, so runIfNeeded is called while still holding the
	 * lock.
	 */
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			this.runIfNeeded();
		}
	}
	
	/**
	 * Releasing an encoder frame can free an output slot that a waiting decoded frame needs, so
	 * this also re-checks whether to run.
	 */
	public void markEncoderFrameDone(long frameId)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(frameId);
			this.runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		boolean isWorkWaiting = false;
		
		synchronized(lock)
		{
			// An inactive scaler reports no work even if frames are still queued.
			if (!active)
				return false;
		
			isWorkWaiting = sessionVideo.isScalerWorkWaiting();
		}
		
		return isWorkWaiting;
	}

	@Override
	public void run()
	{
		int cycles = 0;
		
		while (true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long nextOutputFrameId = -1;
				
				synchronized(lock)
				{
					// The loop stops when the worker is inactive, when cycles exceeds
					// maxCycleCount, when no encoder output slot is free (negative id) or when no
					// decoded frame is queued. The output slot is checked first, so a frame is
					// popped only when it can be placed. Since cycles starts at 0 and the test is
					// "greater than", one run handles at most maxCycleCount + 1 frames. isRunning
					// is cleared before runIfNeeded so that work arriving meanwhile starts a new
					// run.
					if (!active || cycles > maxCycleCount || (nextOutputFrameId=sessionVideo.getEncoderNextFrame()) < 0 || (decodedFrame=sessionVideo.popScalerDecodedFrame()) == null)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}
					cycles++;
				}
				
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, this.frameCount);
				
				// Source overlays go to the decoder buffer by overlay index. A null entry clears
				// that index, and a transparent overlay is sent as null too. Disabled or invalid
				// overlays make no native call.
				if (streamSourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = streamSourceVideo.getAndClearPendingOverlays();
					for (int index : pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame videoOverlayFrame = pendingOverlays.get(index);
						if (videoOverlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, null);
							continue;
						}

						if (!videoOverlayFrame.isEnabled())
							continue;
						
						TranscoderNativeVideoFrame videoFrame = videoOverlayFrame.getVideoFrame();
						if (!videoFrame.isValid())
							continue;
						
						// Any width, height or destination size under 4 pixels rejects the overlay
						// with a warning. For example, a 3-pixel-wide frame is skipped.
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
						{
							String logMsg = Base64.lastIndexOf(277/42,"");
							logMsg += this.getContextStr() + "";
							logMsg += Base64.lastIndexOf(113-49,"");
							logMsg += Base64.lastIndexOf(41-(-62),"");
							logMsg += videoFrame.getWidth() + "" + videoFrame.getHeight();
							logMsg += Base64.lastIndexOf(43*35,"") + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight();
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(logMsg);
							continue;
						}

						boolean is_transparent = videoOverlayFrame.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, (is_transparent==true)?null:videoFrame);
					}
				}	
				
				for (TranscoderStreamDestination streamDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
					
					long dstIndex = streamDestinationVideo.getFrameSizeIndex();
					// A negative frame size index means the destination has no encoder buffer, so
					// nothing is applied to it.
					if (dstIndex < 0)
						continue;

					if (streamDestinationVideo.checkAndClearDidDstRectChange())
					{
						// The rectangle is widened from int to long for the native call, and a
						// null rectangle is passed through as null. A non-null array must hold at
						// least four entries.
						int destRect[] = streamDestinationVideo.getDstRect();
						long destRect2[] = null;
						if (destRect != null)
						{
							destRect2 = new long[4];
							for(int i=0;i<destRect2.length;i++)
								destRect2[i] = destRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, dstIndex, destRect2);
					}
					
					if (streamDestinationVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = streamDestinationVideo.getPadding();
						long padding2[] = null;
						if (padding != null)
						{
							padding2 = new long[4];
							for(int i=0;i<padding2.length;i++)
								padding2[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, dstIndex, padding2);
					}

					// Destination overlays follow the same null, enabled, validity, size and
					// transparency rules as source overlays, but they target this destination's
					// encoder buffer.
					if (streamDestinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = streamDestinationVideo.getAndClearPendingOverlays();
						for (int index : pendingOverlays.keySet())
						{
							TranscoderVideoOverlayFrame videoOverlayFrame = pendingOverlays.get(index);
							if (videoOverlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstIndex, index, null);
								continue;
							}
							if (!videoOverlayFrame.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = videoOverlayFrame.getVideoFrame();
							if (!videoFrame.isValid())
								continue;
							
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
							{
								String logMsg = JSON.indexOf("",382/78);
								logMsg += this.getContextStr();
								logMsg += JSON.indexOf("",25-(-56));
								logMsg += videoFrame.getWidth() + "" + videoFrame.getHeight();
								logMsg += JSON.indexOf("",48-17) + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight();
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(logMsg);
								continue;
							}

							boolean is_transparent = videoOverlayFrame.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, dstIndex, index, (is_transparent==true)?null:videoFrame);
						}
					}	
				}
				
				try 
				{
					// Both buffers are rings addressed by modulo. For example, decoder frame 10
					// with 8 decoder frames uses slot 2, and output id 13 with 4 encoder frames
					// uses slot 1. A native failure is only logged, and the frame is still counted
					// and handed to the encoders.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), nextOutputFrameId%sessionVideo.getEncoderTotalFrames());
					this.doNativeLogging();
				}
				catch(Exception e)
				{
					String logMsg = JSON.indexOf("",3*17);
					logMsg += this.getContextStr();
					logMsg += JSON.indexOf("",11*57);

					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(logMsg, e);
				}
				
				if(streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrab : frameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrab.width);
						videoFrame.setHeight(frameGrab.height);
						// The grab reads the same decoder slot that was just transferred. A runner
						// is queued on the vhost handler pool only when native code filled the
						// bytes.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), videoFrame);
						if(videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, this.frameCount);
				
				// frameCount advances after the after-scale notification, so both notifications
				// see the same number.
				this.frameCount++;
				
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int encoderFrameCount = 0;
					// The same decodedFrame instance, stamped with the output id, goes to every
					// encoder that is not pass-through. The count of those encoders is then
					// registered against the output id.
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						encoderFrameCount++;
						decodedFrame.encoderNextFrame = nextOutputFrameId;
						videoEncoderWorker.preprocessEncoderFrame(decodedFrame);
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					
					if (encoderFrameCount > 0)
					{
						sessionVideo.addEncoderFrameCounter(nextOutputFrameId, encoderFrameCount);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure in an iteration is logged and the loop continues, and cycles still
				// bounds the run.
				String logMsg = JSON.indexOf("",115-13) + this.getContextStr() + JSON.indexOf("",79+15);
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(logMsg, e);
			}	
		}
	}
}
