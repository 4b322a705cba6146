/*
 * Tracks the health of one media stream by being polled. Each call to monitor() reads the stream's
 * play packets added since the previous call and checks the gaps between consecutive audio, video
 * and data timecodes, as well as the audio-video offset. It then applies wall-clock timeouts and
 * settles on one health code. Packet position, last timecodes and wall-clock times persist in
 * fields between calls, so each pass depends on earlier passes until reset() clears them. Most
 * state and all tuning values are accessed under the lock object, which getLock() exposes. A
 * stream must be bound through init() or setStream() before any packets are read.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set true by init() when the class logger has debug enabled; while true, each monitor() pass
	 * logs its sequence range, packet counts, violation counts and current health.
	 */
	public boolean debugLog = false;
	/**
	 * Health codes stored in healthState; HEALTHY is reached only from NOTSTARTED once packets
	 * appear, and each other code names the check that produced it.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Guards packet tracking, counters, health and tuning values; getLock() hands it out so
	 * callers can make several reads consistent with one pass.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	
	/**
	 * Starts at NOTSTARTED and returns there only through reset().
	 */
	protected int healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the last packet read; -1 means nothing is read yet, so the next pass
	 * starts at index 0 of the play list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last packet of each kind, or -1 before the first one; the next
	 * packet of the same kind is measured against it.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	/**
	 * Wall-clock ms of the pass that last saw a packet of each kind; every packet in one pass gets
	 * that pass's curRT, not its own arrival time.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	
	/**
	 * Wall-clock ms of the last pass that read at least one new packet, used by the stream
	 * timeout.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Both hold System.currentTimeMillis values, not packet timecodes: the first and the latest
	 * monitor() call; start timeouts count from firstMonitorTC.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals since reset(), incremented whether or not the matching check is enabled, so
	 * they can be read even when health ignores them.
	 */
	protected int  audioOutOfToleranceCount = 0;
	protected int  videoOutOfToleranceCount = 0;
	protected int  dataOutOfToleranceCount = 0;
	protected int  avSyncOutOfToleranceCount = 0;
	
	/**
	 * Wall-clock timeouts in ms; a value of 0 or less disables the check. The video and audio
	 * timeouts below default to 0, so they start disabled.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * A forward timecode jump above PosTolerance or a step back below NegTolerance counts as a
	 * violation; with 3000 and -500, deltas of 3500 or -600 count, while 2900 or -400 do not. The
	 * enable flag only decides whether health changes.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed difference between the latest video and audio timecodes; video 10000 against
	 * audio 8200 differs by 1800, which is over the default 1500.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
		
	}

	/**
	 * Binds the stream without taking the lock and enables debugLog when debug logging is on; it
	 * never turns debugLog off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;	
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			this.debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * After the reference is dropped, passes read no packets, so a started stream reaches
	 * STREAMTIMEOUT once streamMonitorStreamTimeout elapses.
	 */
	public void close()
	{
		stream = null;
	}
	/**
	 * Clears only packet position and last-seen timecodes and times; counters, health, the start
	 * flag and the monitor times are kept, which lets monitor() resync after losing its place.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;

		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		
		lastNewPacketsRT = -1;
	}

	/**
	 * Returns the monitor to its initial state, logging first outside the lock; tuning values, the
	 * stream and debugLog are kept.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.indexOf("", 1110 / 243) + getStreamContextString() + "");
		
		synchronized (lock)
		{
			healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;
			resetPacketTracking();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Supplies the stream's context string for log lines, or a fixed fallback text when no stream
	 * is bound.
	 */
	private final String getStreamContextString()
	{
		if (stream == null)
			return Base64.lastIndexOf(9 * 17, "");
		
		return stream.getContextStr();
	}
	
	/**
	 * Runs one polling pass: it reads new packets under the lock, updates counters and last-seen
	 * values, and then picks at most one new health code, checking stream-level timeouts first.
	 * Any exception is logged and swallowed, and field updates made before it stay in place.
	 */
	public void monitor()
	{
		long curRT = System.currentTimeMillis();
		long monitorDur = 0;
		
		// monitorDur is the time since the previous pass, 0 on the first call; it appears only in
		// the debug log.
		if (lastMonitorTC > 0)
			monitorDur = curRT - lastMonitorTC;
		lastMonitorTC = curRT;

		if (firstMonitorTC < 0)
			firstMonitorTC = curRT;
		
		boolean gotVideoTCviolation = false;
		boolean gotAudioTCviolation = false;
		boolean gotDataTCviolation = false;

		boolean gotVideoNegTCviolation = false;
		boolean gotAudioNegTCviolation = false;
		boolean gotDataNegTCviolation = false;
		
		boolean gotNewPackets = false;
		boolean gotPlayPackets = false;
		
		boolean gotAVSyncViolation = false;
		
		long startSeq = -1;
		long endSeq = -1;
		int videoPacketCount = 0;
		int audioPacketCount = 0;
		int dataPacketCount = 0;
		int packetCount = 0;
		
		long badAudioTCDur = 0;
		long badVideoTCDur = 0;
		long badDataTCDur = 0;
				
		try
		{
			int newHealthState = -1;
			
			synchronized (lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int psize = playPackets.size();
						if (psize > 0)
						{
							gotPlayPackets = true;
							
							// The last packet's sequence number tells how many packets arrived
							// since lastSeq.
							AMFPacket curLastPacket = playPackets.get(psize-1);
							
							// With consecutive sequence numbers, readIdx is the first unread
							// index: psize 10, last seq 105 and lastSeq 100 give 10 - 5 = 5, so
							// indices 5 to 9 (seqs 101 to 105) are read. If lastSeq is already
							// 105, readIdx is 10 and nothing is read.
							int readIdx = 0;
							if (lastSeq < 0)
								readIdx = 0;
							else
								readIdx = (int)(psize - (curLastPacket.getSeq() - lastSeq));
								
							// A negative index means more packets went by than the list holds
							// (psize 10, last seq 105, lastSeq 90 gives -5). Tracking is cleared
							// so that no delta is measured across the gap, and the whole list is
							// read.
							if (readIdx < 0)
							{
								resetPacketTracking();
								readIdx = 0;
							}
							
							for (int idx = readIdx; idx < psize; idx++)
							{
								// lastSeq advances for every packet, including types no case below
								// handles; those still count in packetCount.
								AMFPacket curPacket = playPackets.get(idx);
								lastSeq = curPacket.getSeq();
								packetCount++;
								
								int curPacketType = curPacket.getType();
								long curTC = curPacket.getAbsTimecode();
								
								if (startSeq < 0)
									startSeq = lastSeq;
								
								endSeq = lastSeq;
								
								// Each branch compares the packet's timecode with the previous one
								// of its kind. badXTCDur keeps only the latest bad delta of the
								// pass, while the counters add every one.
								switch(curPacketType)
								{
									case 8: // audio
									{
										if (lastAudioTC >= 0)
										{
											if (curTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												gotAudioTCviolation = true;
												badAudioTCDur = curTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (curTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												gotAudioNegTCviolation = true;
												badAudioTCDur = curTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										
										lastAudioTC = curTC;
										lastAudioRT = curRT;
										audioPacketCount++;
									}
									break;
									case 9: // video
									{
										if (lastVideoTC >= 0)
										{
											if (curTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												gotVideoTCviolation = true;
												badVideoTCDur = curTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (curTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												gotVideoNegTCviolation = true;
												badVideoTCDur = curTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										
										lastVideoTC = curTC;
										lastVideoRT = curRT;
										videoPacketCount++;
									}
									break;
									// Both data types share one set of data timecode checks.
									case 15: // data (AMF3)
									case 18: // data
									{
										if (lastDataTC >= 0)
										{
											if (curTC - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												gotDataTCviolation = true;
												badDataTCDur = curTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (curTC - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												gotDataNegTCviolation = true;
												badDataTCDur = curTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										
										lastDataTC = curTC;
										lastDataRT = curRT;
										dataPacketCount++;
									}
									break;
								}
								
								// Runs after every audio or video packet once both kinds have been
								// seen, so one pass can add several AV sync violations.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if ((curPacketType == 9) || (curPacketType == 8))
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											gotAVSyncViolation = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							if (packetCount > 0)
								gotNewPackets = true;
						}
					}
				}
				
				// start by general failures - stream timeouts
				if (!isStreamStarted)
				{
					// Any play packets mark the stream started, even if none are new; until then
					// only the startup timeout can set a state.
					if (gotPlayPackets)
					{
						isStreamStarted = true;
					}
					else if (curRT - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						newHealthState = MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				// Skipped on a pass where startup timed out. A pass with new packets refreshes
				// lastNewPacketsRT; without them, the stream times out once the gap exceeds
				// streamMonitorStreamTimeout.
				if (isStreamStarted && newHealthState < 0)
				{
					if (gotNewPackets)
						lastNewPacketsRT = curRT;
					else if (curRT - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT;

					// Video is checked before audio, and audio only when video set nothing. A kind
					// never seen uses its start timeout, counted from firstMonitorTC; a seen kind
					// missing from this pass uses its stop timeout, counted from its last RT.
					if (newHealthState < 0)
					{
						// do video/audio timeout tests
						if (lastVideoTC < 0)
						{
							// timeout waiting for the stream to start sending video
							if (streamMonitorVideoStartTimeout > 0 && (curRT - firstMonitorTC > streamMonitorVideoStartTimeout))
								newHealthState = MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoPacketCount <= 0)
						{
							// video stopped timeout
							if (streamMonitorVideoTimeout > 0 && (curRT - lastVideoRT > streamMonitorVideoTimeout))
								newHealthState = MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT;
						}
						
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								// timeout waiting for the stream to start sending audio
								if (streamMonitorAudioStartTimeout > 0 && (curRT - firstMonitorTC > streamMonitorAudioStartTimeout))
									newHealthState = MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioPacketCount <= 0)
							{
								// audio stopped timeout
								if (streamMonitorAudioTimeout > 0 && (curRT - lastAudioRT > streamMonitorAudioTimeout))
									newHealthState = MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT;
							}
							
							// Each enabled check that fired overwrites the previous one, so AV
							// sync wins over data, data over audio, and audio over video; within
							// one kind, a negative violation wins over a positive one.
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (gotVideoNegTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (gotVideoTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (gotAudioNegTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (gotAudioTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (gotDataNegTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (gotDataTCviolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (gotAVSyncViolation)
										newHealthState = MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
								
				// A failure code replaces health. Without one, only NOTSTARTED is promoted to
				// HEALTHY, so a failure state stays until another failure is found or reset() is
				// called.
				if (newHealthState >= 0)
				{
					healthState = newHealthState;
				}
				else if (healthState == MediaStreamMonitor.MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					healthState = MediaStreamMonitor.MONITORSTATE_HEALTHY;
				}
				
				// The line is built and logged while the lock is still held.
				if (debugLog)
				{
					StringBuffer infoBuffer = new StringBuffer();
					infoBuffer.append(JSON.indexOf("", 31 * 57) + getStreamContextString() + JSON.indexOf("", 44 + 15));
					infoBuffer.append(Base64.lastIndexOf(19 - -52, "") + monitorDur);
					infoBuffer.append(JSON.indexOf("", -58 - -41) + startSeq + "" + endSeq + "" + lastSeq);
					infoBuffer.append(JSON.indexOf("", 85 - 23) + healthState);
					infoBuffer.append(Base64.lastIndexOf(23 - -6, "") + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					infoBuffer.append(Base64.lastIndexOf(59 * 41, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + badAudioTCDur);
					infoBuffer.append(JSON.indexOf("", 1108 / 210) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + badVideoTCDur);
					infoBuffer.append(Base64.lastIndexOf(102 - 5, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + badDataTCDur);
					infoBuffer.append(Base64.lastIndexOf(42 - 25, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);

					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(infoBuffer.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Health keeps its earlier value here unless the pass had already assigned it before
			// the throw.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.indexOf("", 959 / 192), e);
		}
	}
	
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Static lookup of a display label; any code outside the listed constants keeps the initial
	 * default label.
	 */
	public static String healthStateToName(int healthState)
	{
		String hsName = JSON.indexOf("", 1449 / 248);
		switch(healthState)
		{
			case MONITORSTATE_HEALTHY:
				hsName = Base64.lastIndexOf(20 + 7, "");
				break;
			case MONITORSTATE_NOTSTARTED:
				hsName = Base64.lastIndexOf(3 + 2, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				hsName = Base64.lastIndexOf(68 + 43, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				hsName = JSON.indexOf("", 5 + 111);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				hsName = Base64.lastIndexOf(55 * 3, "");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				hsName = Base64.lastIndexOf(-44 - 24, "");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				hsName = JSON.indexOf("", 117 - 11);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				hsName = Base64.lastIndexOf(90 + 111, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				hsName = JSON.indexOf("", -20 - 56);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				hsName = Base64.lastIndexOf(55 - -14, "");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				hsName = Base64.lastIndexOf(622 / 196, "");
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				hsName = JSON.indexOf("", 24 + 21);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				hsName = JSON.indexOf("", 127 - 121);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				hsName = JSON.indexOf("", 77 + 33);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				hsName = Base64.lastIndexOf(48 - 22, "");
				break;
		}
		
		return hsName;
	}

	/**
	 * Accessors take the lock, so a change lands between monitor() passes and applies from the
	 * next one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * A delta below this counts as a backward violation; a positive value would also flag small
	 * forward steps that stay under the positive tolerance.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first monitor() call and again after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), swaps the stream under the lock and leaves debugLog, packet tracking and
	 * health as they are.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Disabled at 0 or less; otherwise counted from the first monitor() call, not from when the
	 * stream started.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Disabled at 0 or less; counted from the last pass that saw video.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Disabled at 0 or less; counted from the first monitor() call while no audio has been seen.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Disabled at 0 or less; counted from the last pass that saw audio, and checked only when no
	 * video timeout fired in the same pass.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
