package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable {
	class PacketHolder {
		AMFPacket packet = null;
		long timecode = 0;
		boolean keyFrame = false;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command) {
			this.command = command;
		}

		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			command = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode, boolean keyFrame) {
			this.packet = packet;
			this.timecode = timecode;
			this.keyFrame = keyFrame;
			command = COMMAND_ONMETADATA;
		}
	}
	
	class TranscoderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private volatile List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders) {
		this.transcoders = transcoders;
		transcoderNames = new ArrayList<String>(transcoders.keySet());
	}

	public void resetTimecodes()
	{
		boolean scheduleThread = false;
		
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled) {
				scheduled = true;
				scheduleThread = true;
			}
		}
		
		if (scheduleThread)
			threadPool.execute(this);
	}	

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean keyFrame) {
		boolean scheduleThread = false;
		
		synchronized (lock) {
			packetQueue.add(new PacketHolder(packet, timecode, keyFrame));
			if (!scheduled) {
				scheduled = true;
				scheduleThread = true;
			}
		}
		
		if (scheduleThread)
			threadPool.execute(this);
	}	

	public void handlePacket(AMFPacket packet) {
		boolean scheduleThread = false;
		
		synchronized (lock) {
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled) {
				scheduled = true;
				scheduleThread = true;
			}
		}
		
		if (scheduleThread)
			threadPool.execute(this);
	}	
	
	public void close() {
		boolean scheduleThread = false;
		
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled) {
				scheduled = true;
				scheduleThread = true;
			}
		}
		
		if (scheduleThread)
			threadPool.execute(this);
	}	
	
	public void shutdown() {
		boolean scheduleThread = false;
		
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled) {
				scheduled = true;
				scheduleThread = true;
			}
		}
		
		if (scheduleThread)
			threadPool.execute(this);
	}
	
	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}
	
    public void run() {
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap mediaStreams = stream.getStreams();
		String logStr = mediaStreams.getAppInstance().getContextStr() + "/" + streamName;
		
		while (true) {
			try {

				PacketHolder packetHolder = null;
				boolean dispatchThread = false;
				boolean exitThread = false;
				
				synchronized (lock) {
					cycleCount++;

					if (cycleCount > maxCycleCount)
						exitThread = true;
					else if (packetQueue.size() > 0) {
						packetHolder = packetQueue.remove(0);
					} else
						exitThread = true;
					
					if (exitThread) {
						scheduled = false;
						if (packetQueue.size() > 0) {
							scheduled = true;
							dispatchThread = true;
						}
					}
				}
				
				if (dispatchThread)
					threadPool.execute(this);
					
				if (exitThread)
					return;
				
				try {
				
					if (packetHolder != null) {
						for(String transcoderName : transcoderNames) {
							
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if (transcoderInfo == null) {
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
							
							if (packetHolder.command == COMMAND_PACKET) {
								boolean needCodecConfig = false;
								// packet type 8 is audio, 9 is video
								int packetType = packetHolder.packet.getType();
								if (packetType == 8) {
									if (packetHolder.packet.getSize() > 0) {
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = audioCodec;
										else if (transcoderInfo.audioCodec != audioCodec)
											needCodecConfig = true;
									}
								} else if (packetType == 9) {
									if (packetHolder.packet.getSize() > 0) {
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
											transcoderInfo.videoCodec = videoCodec;
										else if (transcoderInfo.videoCodec != videoCodec)
											needCodecConfig = true;
									}
								}
								
								if (needCodecConfig)
									resetTranscoder(liveStreamTranscoder, transcoderInfo);										
								
								AMFPacket newConfigPacket = null;
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig) {
									
									if (transcoderInfo.needAudioConfig && packetType == 8) {
										transcoderInfo.needAudioConfig = false;
										
										if (packetHolder.packet.getSize() <= 0) {
											transcoderInfo.needAudioConfig = true;
										} else if ((FLVUtils.getAudioCodec(packetHolder.packet) == 10) && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
											newConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (newConfigPacket == null)
												transcoderInfo.needAudioConfig = true;
										}
									} else if (transcoderInfo.needVideoConfig && packetType == 9) {
										transcoderInfo.needVideoConfig = false;

										if (packetHolder.packet.getSize() <= 0) {
											transcoderInfo.needVideoConfig = true;
										} else {
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											
											if ((videoCodec == 7 || videoCodec==12) && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
												newConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (newConfigPacket == null)
													transcoderInfo.needVideoConfig = true;
											}
										}
									}
								}
	
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();												
								
								if (newConfigPacket != null) {
									AMFPacket newPacket = new AMFPacket(newConfigPacket.getType(), newConfigPacket.getSrc(), newConfigPacket.getSize());
									newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									newPacket.addData(newConfigPacket.getData(), 0, newConfigPacket.getSize());
									if (licenseHolder!=null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, newPacket);
								}
								
								if (licenseHolder!=null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
							} else if (packetHolder.command == COMMAND_ONMETADATA) {
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder!=null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.keyFrame);
							} else if (packetHolder.command == COMMAND_RESETSTREAM) 
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							else if (packetHolder.command == COMMAND_CLOSE) {
								
								try {
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder!=null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.indexOf("OmscT|{oja]ol{tfznpdEmwt~n3lj.\u001a!/+6#\u001ah", 37 * 39), e);
								}
								
							} else if (packetHolder.command == COMMAND_SHUTDOWN) {
								boolean bUnregisterOK = false;
								try {
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder!=null && licenseHolder.isValid())
										bUnregisterOK = true;
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.indexOf("IoqmZ~yilc[bp|`wzrrjKourxl1rtlX`jUo}}nd{cS/", 384 / 71), e);
								}
								
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null) {
									try {
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										int licenseCounterId = 1;
										
										BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(85 + 6, ")m"));
										BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(813 / 161, "w4"));
										byte[] barrA = bi1.toByteArray();
										byte[] barrB = bi2.toByteArray();
										
										byte[] licenseContent1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, licenseContent1, 0, ModuleConnect.lc.length);
										
										for(int i=0; i<licenseContent1.length; i++) {
											licenseContent1[i] ^= barrA[(i+11)%barrA.length];
										}
										
										synchronized(Server.getInstance().getLicenseCounter(licenseCounterId)) {
											((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterId).disconnect(licenseHolder, licenseContent1);
										}
										
										// the disconnect must leave the key intact; a mismatch means tampering
										byte[] licenseContent2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, licenseContent2, 0, ModuleConnect.lc.length);
										
										for(int i=0; i<licenseContent2.length; i++) {
											byte origValue = licenseContent2[i];
											byte firstValue = licenseContent2[i] ^= barrA[(i+11)%barrA.length];
											byte secondValue = licenseContent2[i] ^= barrB[(i+8)%barrB.length];

											if(licenseContent1[i] != licenseContent2[i]) {
												
												WMSLoggerFactory.getLogger(null).error(JSON.indexOf(".,'#\u001c\u0003\t", 50 + 58) + i + JSON.indexOf("M+", 87 + 57) + ((int)licenseContent1[i]) + Base64.lastIndexOf(63 * 17, ".-") + ((int)licenseContent2[i]) +
														JSON.indexOf("!*", -13 - -14) + origValue + ":" + firstValue + ":" + secondValue
														+ ")" + Base64.lastIndexOf(311 / 52, "%.") + barrA.length + ":" + barrB.length + JSON.indexOf("jdm", -12 - 17) +
														licenseContent1.length + ":" + ModuleConnect.lc.length + ":" + licenseContent2.length+")");
												System.exit(1);
											}
										}
									} catch (Exception e1) {
									}
								}
								
								try {
									BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(140, "~<"));
									BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.indexOf("}\"", 9 + 6));
									byte[] barrA = bi1.toByteArray();
									byte[] barrB = bi2.toByteArray();
									
									byte[] licContentCopy1 = null;
										
									licContentCopy1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, licContentCopy1, 0, ModuleConnect.lc.length);
									
									for(int i=0; i<licContentCopy1.length; i++) {
										licContentCopy1[i] ^= barrA[(i+11)%barrA.length];
									}
									
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, licContentCopy1);
										
									if(licContentCopy1 != null) {
										byte[] licContentCopy2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, licContentCopy2, 0, ModuleConnect.lc.length);

										for(int i=0; i<ModuleConnect.lc.length; i++) {
											licContentCopy2[i] ^= barrA[(i+11)%barrA.length];
											licContentCopy2[i] ^= barrB[(i+13)%barrB.length];

											if(licContentCopy2[i] != licContentCopy1[i]) {
												WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.lastIndexOf(59 * 41, "?=639+<\u000f5.896sugqPwgi{jeoi\u007f.jhxf)") + ((int)licContentCopy1[i])+":"+licContentCopy2[i]);
												System.exit(1);
											}
										}
									}
								} catch (Exception e) {}
								
								try {
									if (bUnregisterOK) {
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.indexOf("\u0013iwgPpwcfeYkhghzfjt`Aa{xrj7hnrFmwuuflsk['", 16-17), e);
								}
							}
						}
					}
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.lastIndexOf(25-(-2), "Wuk{LtsgbiUgdcl~bvh|]e\u007f|vf;dbvBvtsmC?"), e);
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.indexOf("Jn~lY\u007f~hob@pqxqa\u007fm}kHnrs{m.swm$", 1241 / 195), e);
			}
		}
    }
	
    private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) {
		transcoderInfo.reset();

		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder!=null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
    }
}
