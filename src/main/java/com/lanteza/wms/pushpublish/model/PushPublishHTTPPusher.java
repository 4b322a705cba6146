/*
 * Pushes live chunks from a source stream's packetizer to an HTTP ingress endpoint. A daemon
 * poller thread checks the stream's live packetizer repeatedly. When a newer chunk id appears, it
 * asks the output builder for an output item that starts after the last sent id, and queues that
 * item. Queuing starts an OutputRunner on the vhost handler pool if none is active, and the runner
 * drains the queue over one HTTPByteReader. stateLock guards chunk tracking and playlist
 * availability, outputLock guards the queue and the runner flag, and disconnect stops both
 * threads.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher>	CLASS				= PushPublishHTTPPusher.class;
	public static final String							CLASSNAME			= "";

	HTTPPoller											poller				= null;
	IPushPublishHTTPOutputBuilder						outputBuilder		= null;
	IApplicationInstance								appInstance			= null;
	private boolean										running				= false;
	private Object										stateLock			= new Object();
	/**
	 * -1 means no chunk has been sent for the current packetizer; resetNewPacketizer returns it to
	 * -1.
	 */
	private int											lastSentChunkId		= -1;
	private boolean										playlistAvailable	= false;
	private int											retryCount			= 3;
	private ILiveStreamPacketizer						lastPacketizer		= null;
	/**
	 * chunkPollLimit is computed once, from the first target duration seen; until then the default
	 * of 2000 is passed to sendOutput.
	 */
	private boolean										durationPending		= true;
	private int											chunkPollLimit		= 2000;

	/**
	 * True while a runner owns the queue; it is read and written only under outputLock, so each
	 * idle period starts at most one runner.
	 */
	private boolean										outputRunning		= false;
	private Object										outputLock			= new Object();
	private List<PushPublishHTTPOutputItem>				outputQueue			= new ArrayList<PushPublishHTTPOutputItem>();

	/**
	 * The poller starts here, named after the hostname, and as a daemon it does not keep the JVM
	 * alive.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder, String hostname)
	{
		this.outputBuilder = outputBuilder;
		this.appInstance = outputBuilder.getAppInstance();

		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(hostname);
		poller.start();
	}

	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}

	/**
	 * The poller returns after its current pass, the runner stops at its next queue check, and any
	 * queued items are dropped.
	 */
	public void disconnect()
	{
		running = false;
		clearOutput();
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}

	public boolean isPlaylistAvailable()
	{
		synchronized(stateLock)
		{
			return playlistAvailable;
		}
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	/**
	 * Operates on the builder passed in, not the field; the poller calls it while already holding
	 * stateLock, which is reentrant.
	 */
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder)
	{
		synchronized(stateLock)
		{
			lastSentChunkId = -1;
			playlistAvailable = false;
			outputBuilder.resetNewPacketizer();
		}
	}

	public void startOutputRunner()
	{
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}

	/**
	 * The start decision is made inside the lock, but the runner is submitted after the lock is
	 * released.
	 */
	public void addOutput(PushPublishHTTPOutputItem item)
	{
		boolean startOutputProcessor = false;
		synchronized(outputLock)
		{
			outputQueue.add(item);
			if (!outputRunning)
			{
				outputRunning = true;
				startOutputProcessor = true;
			}
		}
		if (startOutputProcessor)
		{
			startOutputRunner();
		}
	}

	public class HTTPPoller extends Thread
	{
		/**
		 * A negative value makes the first pass only record the time, without checking the stream.
		 */
		protected long				lastUpdateTime			= -1;
		protected boolean			didIt					= false;
		protected int				pollInterval			= 300;
		private int					sleepMillis				= 100;
		/**
		 * Counts passes with no packetizer; the tenth logs one warning, and -1 then stops further
		 * counting.
		 */
		protected int				sendPacketizerWarning	= 0;

		public void run()
		{
			running = true;
			while (true)
			{
				long time = System.currentTimeMillis();
								
				// An update needs more than pollInterval ms since the last check, and the loop
				// sleeps 100 ms between tests.
				if (lastUpdateTime < 0 || time - lastUpdateTime > pollInterval)
				{
					boolean doUpdate = false;
					if (lastUpdateTime >= 0)
						doUpdate = true;
					lastUpdateTime = time;
					if (doUpdate)
					{
						IMediaStream mediaStream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
						if (mediaStream != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							if (liveStreamPacketizer == null)
							{
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(59 * 3, "") + getContextStr() + JSON.indexOf("", -64 - -15) + outputBuilder.getLiveStreamPacketizerName());
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{
								synchronized(stateLock)
								{
									// A different packetizer instance means the stream restarted,
									// so chunk tracking starts over.
									if (lastPacketizer != null && liveStreamPacketizer != lastPacketizer)
									{
										resetNewPacketizer(outputBuilder);
									}
									lastPacketizer = liveStreamPacketizer;

									// The playlist lock is held while the last id is read and the
									// item is built, so both see the same playlist.
									synchronized(outputBuilder.getPlaylistLock(liveStreamPacketizer))
									{
										int lastChunkId = outputBuilder.getLastChunkId(liveStreamPacketizer);
										// A negative id means no chunk exists yet, and an equal id
										// means nothing new has arrived.
										if (lastChunkId >= 0 && lastChunkId != lastSentChunkId)
										{
											// An id lower than the last sent one means numbering
											// restarted, so the item is built from -1.
											if (lastChunkId < lastSentChunkId)
											{
												resetNewPacketizer(outputBuilder);
											}

											if (durationPending)
											{
												int targetDuration = outputBuilder.getChunkDurationTarget(liveStreamPacketizer);
												if (targetDuration < 500)
													targetDuration = 500;
												if (targetDuration > 60000)
													targetDuration = 60000;
												// With targetDuration clamped to 500..60000, the
												// limit falls between 300 and 36000; for example,
												// 2000 ms gives 18000000 / 2000 = 9000.
												chunkPollLimit = 18000000 / targetDuration;
												if (outputBuilder.isDebugLog())
												{
													WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 46 + 117) + getContextStr() + Base64.lastIndexOf(61 * 55, "") + targetDuration + Base64.lastIndexOf(86 - 13, "") + chunkPollLimit);
												}
												durationPending = false;
											}

											// The item is built from the previous id before it is
											// advanced; for example, if 5 was last sent and 8 is
											// now the last, the item is built with 5 and
											// lastSentChunkId becomes 8.
											PushPublishHTTPOutputItem item = outputBuilder.createOutputItem(liveStreamPacketizer, lastSentChunkId);
											lastSentChunkId = lastChunkId;
											addOutput(item);

											playlistAvailable = true;
										}
									}
								}
							}
						}						
					}
				}

				if(!running)
					return;
								
				// An interrupted sleep is ignored and the loop continues.
				try
				{
					sleep(sleepMillis);
				}
				catch(Exception e)
				{
				}
			}
		}		
	}

	class OutputRunner implements Runnable
	{
		public void run()
		{
			int chunkCount = 0;
			// One reader is reused for every item this runner sends and is closed when the runner
			// exits.
			HTTPByteReader reader = new HTTPByteReader(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort());
			reader.setMaxRetries(retryCount);
			
			while (true)
			{				
				PushPublishHTTPOutputItem outputItem = null;
				
				boolean startAnother = false;
				
				synchronized(outputLock)
				{
					if (!running)
						break;
					if (outputQueue.size() > 0)
					{
						// After 20 items this runner hands off: it submits a fresh runner and then
						// exits. outputRunning stays true, so the new runner owns the queue.
						if(chunkCount < 20)
						{
							outputItem = outputQueue.remove(0);
						}
						else
						{
							startAnother = true;
						}
					}
					else
					{
						// Clearing the flag under the lock lets the next addOutput start a new
						// runner.
						outputRunning = false;
					}
				}
				
				if(startAnother)
					startOutputRunner();

				if (outputItem == null)
					break;
								
				chunkCount++;
				outputBuilder.sendOutput(outputItem, reader, chunkPollLimit);
			}
			
			if(reader != null)
				reader.close();
		}
	}	
}
