/*
 * Converts FLV-style audio and video packets into 188-byte MPEG transport stream packets,
 * optionally wrapped in RTP, and sends them on a transport track. handleAMFPacket is the entry
 * point. On its first call it reads tuning values from stream properties. It repeats the PAT and
 * PMT on a timer, groups AAC, MP3 or ADPCM frames in WaitingAAC, and turns H.264 AVCC frames into
 * Annex B access units. Each stream is packed into PES packets and cut into TS packets, and every
 * TS packet slot is claimed through reserveBlockPacket, which batches packets into a shared block.
 * extractStreamInfo should run first, since the codec fields it sets choose the PMT stream types
 * and whether audio or video time drives the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps muxing state between calls: the current output block, per-PID continuity counters, the
 * latest codec configuration and the last audio and video media times.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	/**
	 * 0x47, the value every TS packet begins with.
	 */
	public static final int TS_SYNCBYTE = 71;
	public static final int PCRINTERVAL = 36;
	public static final int PATINTERVAL = 1000;
	/**
	 * Default number of TS packets collected per block before sending; 7 x 188 = 1316 payload
	 * bytes.
	 */
	public static final int TS_PACKETPERBLOCK = 7; 
	/**
	 * Default number of audio frames grouped into one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
 	/**
 	 * Collects audio frames until mpegtsAudioGroupCount are queued, keeping the media time and 90
 	 * kHz PTS of the first and last frame plus the byte total used for the PES length.
 	 */
 	class WaitingAAC{
		long firstTimecode=-1;
		long firstPTS=-1;
		long lastTimecode=-1;
		long lastPTS=-1;
		int frameCount=0;
		int byteCount=0;
		List<PacketFragment> fragments=new ArrayList<PacketFragment>();
		/**
		 * Resetting firstTimecode to -1 is enough for the next frame to overwrite firstPTS, so the
		 * PTS fields are left as they are.
		 */
		public void clear()
		{
			firstTimecode=-1;
			lastTimecode=-1;
	 		frameCount=0;
	 		byteCount=0;
	 		fragments.clear();
		}
	};

	protected RTPTrack transportTrack=null;
	protected long lastPAT=-1;
	protected int patInterval=PATINTERVAL;
	protected boolean disablePCRPID=false;
	
	/**
	 * Output buffer for up to mpegtsPacketsPerBlock TS packets, after 12 bytes reserved for the
	 * RTP header when isRTPWrapped; pcount is the packets used and pptr the offset of the packet
	 * being written.
	 */
	protected byte[] block=null;
	protected int pcount=0;
	protected int pptr=0;
	protected int videoPID=0x100;
	protected byte videoStreamID=(byte)0xe0;
	protected int videoCodec=-1;
	protected int audioPID=0x101;
	protected int dataPID=0x102;
	protected byte audioStreamID=(byte)0xc0;
	protected int audioCodec=-1;
	protected int audioObjectType=-1;
	
	/**
	 * Per-PID 4-bit continuity counters; -1 means nothing sent yet, so the first packet carries 1.
	 * PAT and PMT share patCCounter.
	 */
	protected long videoCCounter=-1;
	protected long audioCCounter=-1;
	protected long patCCounter=0;
	
	protected AACFrame aacFrame=null;
	protected H264CodecConfigParts h264CodecConfigPart=null;
	protected H264CodecConfigInfo  h264CodecConfigInfo = null;
	
	protected long lastAudioTimecode=-1;
	protected long lastVideoTimecode=-1;

	protected long lastPCRTimecode=-1;
	
	protected boolean isFirstAudioPacket=true;
	protected boolean isFirstVideoPacket=true;
	
	protected WaitingAAC waitingAAC=new WaitingAAC();

	
	protected boolean inited=false;
	/**
	 * Delay in milliseconds subtracted from the latest media time to produce the PCR.
	 */
	protected int pcrBufferTime=750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock=TS_PACKETPERBLOCK; 
	protected int mpegtsAudioGroupCount=TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen=false;
	protected int lastAACSampleRate=-1;
	protected long lastAACTimecode=-1;
	protected boolean debugAACTimecodes=false;
	protected boolean moreAccurateTimecodes=true;
	
	/**
	 * Values of 0 or more override the PMT stream types derived from the codecs.
	 */
	protected int audioStreamType=-1;
	protected int videoStreamType=-1;
	protected int nalUnitLen=4;
	
	private boolean debugLogEnabled=false;
	private String logPrefix = null;
	
	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams; it also goes into every
		// RTP header and the SDP.
		this.sdpTypeId=33;
		
	}
	

	/**
	 * Claims the next 188-byte slot and leaves pptr at it. Example with 7 per block and RTP
	 * wrapping: the first call allocates 12+1316 bytes with pptr=12, the second moves pptr to 200,
	 * and the eighth sends the full block and starts a new one at 12. Blocks leave only here or
	 * through flushBlock, so the last packets of a call can wait in block until a later call.
	 */
	private final void reserveBlockPacket(OutputStream outstr,RTPTrack track,long pakctimecode)
	{
		
		if (block!=null && pcount<mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr+=TS_PACKETLEN;
		}
		else
		{
			if (block!=null)
				sendBlock(outstr,track,false,pakctimecode,false);
			
			block=new byte[(isRTPWrapped?TS_RTPHEADER:0)+(mpegtsPacketsPerBlock*TS_PACKETLEN)];
			pcount=1;
			pptr=(isRTPWrapped?TS_RTPHEADER:0);
		}
	}
	
	/**
	 * Sends whatever is pending and drops the block, so the next reserveBlockPacket allocates a
	 * fresh one.
	 */
	private final void flushBlock(OutputStream outstr,RTPTrack track,boolean isVideo,long pakctimecode,boolean hasVideo)
	{
		if (block!=null)
			sendBlock(outstr,track,isVideo,pakctimecode,hasVideo);
		block=null;
	}

	/**
	 * When wrapped, writes the RTP header into the first 12 bytes and advances the shared sequence
	 * number. It then sends only the header plus the pcount filled packets, so a part-full block
	 * is not padded.
	 */
	private final void sendBlock(OutputStream outstr,RTPTrack track,boolean isVideo,long pakctimecode,boolean hasVideo)
	{
		if(block!=null)
		{
			if (isRTPWrapped)
			{
				long ssrc=track.getSSRC();
				fillHeader(block, hasVideo, sequence, pakctimecode, ssrc, sdpTypeId);
				sequence++;
			}
			int len=(isRTPWrapped?TS_RTPHEADER:0)+(pcount*TS_PACKETLEN);
			track.sendRTPMessage(outstr,block, 0, len);
			
		}
	}
	
	/**
	 * Writes a PAT packet and then a PMT packet through reserveBlockPacket, so both join the
	 * current block. PMT stream types come from the codec fields unless audioStreamType or
	 * videoStreamType override them. The two tables share patCCounter, which advances once per
	 * pair.
	 */
	private final int writePatPmt(OutputStream outstr,IMediaStream stream,RTPTrack track,long pakctimecode)
	{
		int lenproduced=0;
		reserveBlockPacket(outstr, transportTrack, pakctimecode);
		lenproduced+=TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		lenproduced+=TS_PACKETLEN;

		int videoType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioType = TransportStreamUtils.audioCodecToStreamType(audioCodec,audioObjectType);

		if (audioStreamType>=0)
			audioType = audioStreamType;

		if (videoStreamType>=0)
			videoType = videoStreamType;

		if (debugLogEnabled)
			logInfo(Base64.lastIndexOf(-63 - -16, "")+(videoType&0xff)+Base64.lastIndexOf(53 * 27, "")+(audioType&0xff));
		
		reserveBlockPacket(outstr, transportTrack, pakctimecode);
		lenproduced+=TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter,disablePCRPID,videoPID,audioPID,videoType,audioType);
		lenproduced+=TS_PACKETLEN;
		
		patCCounter++;		

		return lenproduced;
	
	}
	
	/**
	 * Chooses the PCR time in milliseconds: the last video time when a video codec is known,
	 * otherwise the last audio time, minus pcrBufferTime. Example with 750: a time of 2000 gives
	 * 1250, and a time of 300 gives 95443717-450 = 95443267, just under the wrap point. The result
	 * is also stored in lastPCRTimecode.
	 */
	private final long nextPCRTimecode()
	{

 		long checkTimecode=-1L;
		if (videoCodec!=-1)
			checkTimecode=lastVideoTimecode;
		else
			checkTimecode=lastAudioTimecode;

 		
 		// Having seen no packet yet counts as time 0.
 		if (checkTimecode<0)
 			checkTimecode=0L;

		long returntime=-1;
		if (checkTimecode>=pcrBufferTime)
			returntime=checkTimecode-pcrBufferTime;
		else
		{
			// wrap below zero: 2^33 ticks of the 90kHz clock expressed in milliseconds
			returntime=95443717L-(pcrBufferTime-checkTimecode);
		}

		lastPCRTimecode=returntime;
	
		return returntime;
		
	}
	
	
	
	/**
	 * Muxes one FLV packet and returns a byte count, which also decides whether the per-packet
	 * flush runs. Media times arrive in milliseconds and are multiplied by 90 for the 90 kHz PTS
	 * clock. Type 8 is audio and type 9 is video, as in FLV tags.
	 */
	@Override
	public int handleAMFPacket(OutputStream outstr, IMediaStream stream, RTPTrack track,AMFPacket amfPacket, long orgPakcetTime) {

		 
		int lenproduced=0;
		long pakctimecode=orgPakcetTime*90L;
		long blockTimecode=pakctimecode;
		
		// Properties are read only on the first call; later changes to them are not picked up.
		if (!inited)
		{
			if (stream==null)
				stream=track.getRTPStream().getStream();

			if (stream!=null)
			{
				WMSProperties props = stream.getProperties();
				if (props!=null)
				{
					pcrBufferTime=props.getPropertyInt(JSON.indexOf("", 353 / 104),pcrBufferTime);
					pcrBufferTime=props.getPropertyInt(JSON.indexOf("", 57 * 7),pcrBufferTime);
					mpegtsPacketsPerBlock=props.getPropertyInt(JSON.indexOf("", 1038 / 182),mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount=props.getPropertyInt(Base64.lastIndexOf(59 * 59, ""),mpegtsAudioGroupCount); //how many frames of audio per group
					mpegtsFlushEveryPacket=props.getPropertyBoolean(Base64.lastIndexOf(43 * 51, ""),mpegtsFlushEveryPacket);
					debugAACTimecodes=props.getPropertyBoolean(Base64.lastIndexOf(44 - -1, ""),debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen=props.getPropertyBoolean(JSON.indexOf("", 2 + 5),mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes=props.getPropertyBoolean(JSON.indexOf("", 54 - 47),moreAccurateTimecodes);
					videoPID=props.getPropertyInt(JSON.indexOf("", 516 / 111),videoPID);
					videoStreamID=(byte)(props.getPropertyInt(Base64.lastIndexOf(21 * 41, ""),videoStreamID)&0xff);
					videoStreamType=props.getPropertyInt(Base64.lastIndexOf(62 - 11, ""),videoStreamType);
					audioPID=props.getPropertyInt(Base64.lastIndexOf(-56 - 7, ""),audioPID);
					audioStreamID=(byte)(props.getPropertyInt(Base64.lastIndexOf(47 * 27, ""),audioStreamID)&0xff);
					audioStreamType=props.getPropertyInt(Base64.lastIndexOf(98 - 5, ""),audioStreamType);
					patInterval=props.getPropertyInt(JSON.indexOf("", -35 - 38), patInterval);
					disablePCRPID=props.getPropertyBoolean(Base64.lastIndexOf(19 + 21, ""), disablePCRPID);
					this.debugLogEnabled=props.getPropertyBoolean(JSON.indexOf("", 508 / 93), this.debugLogEnabled);
					if (this.debugLogEnabled)
						logInfo(JSON.indexOf("", -57 - -38));
					
					if (mpegtsFlushEveryPacket)
						logInfo(Base64.lastIndexOf(882 / 235, "")+mpegtsFlushEveryPacket);
				}
			}
			inited=true;
		}
		
		long currenttime=System.currentTimeMillis();
		// PAT and PMT repeat on wall-clock time, not media time, so after a pause the next packet
		// writes them again at once.
		if (lastPAT==-1 || currenttime-lastPAT>patInterval)
		{
			lastPAT=currenttime;
			lenproduced+=writePatPmt(outstr, stream, track, pakctimecode);
		}
		
		int pktType=amfPacket.getType();
		// The lookup is retried on every call until it succeeds; media packets that arrive before
		// then are not muxed.
		if (transportTrack==null)
			transportTrack=track.getRTPStream().getTrack(Base64.lastIndexOf(73 + 8, "")); 
		if (transportTrack!=null)
		{
			track.getRTPStream();
			// Both FLV header bytes are needed: the first holds the codec, the second the AAC or
			// AVC packet type.
			if (amfPacket.getSize()>=2)
			{
				int flag1=amfPacket.getFirstByte();
				int flag2=amfPacket.getSecondByte();
				if (pktType==8)
				{
					byte[]data=amfPacket.getData();
					int size=amfPacket.getSize();

					int audioCodec=FLVUtils.getAudioCodec(flag1);
					
					// FLV audio codec ids: 10 = AAC, 2 = MP3, 1 = ADPCM
					if (audioCodec==10 && flag2!=1)
					{
						// AAC packet type 0 is the sequence header. It is decoded into aacFrame,
						// which later raw frames need for their ADTS headers and sample rate.
						// Other non-raw types are dropped.
						if (flag2==0)
						{
							aacFrame=AACUtils.decodeAACCodecConfig(data, 2);
							if (this.debugLogEnabled && aacFrame!=null)
								logInfo(JSON.indexOf("", -61 - -56)+aacFrame.toString());
						}
					}
					else if (audioCodec==10 && aacFrame==null)
					{
						// no AAC codec config received yet
					}
					else if (audioCodec==10 || audioCodec==2 || audioCodec==1)
					{
						// Raw AAC, MP3 and ADPCM frames are queued here; raw AAC that arrives
						// before any sequence header was skipped above.
						if (audioCodec==10)
						{
							// Derives the PTS from a running sample count instead of the
							// millisecond time. Example at 44100 Hz with 1024 samples per frame:
							// the count grows from 44100 to 45124, which is 1023 ms. If the packet
							// time is 1023, the error is 0 and the PTS becomes
							// round(45124*90000/44100) = 92090 instead of 92070. An error above 1
							// ms, or a new sample rate, resyncs the count to the packet time and
							// keeps the millisecond PTS.
							if (moreAccurateTimecodes)
							{
								if (lastAACSampleRate!=-1 && lastAACSampleRate==aacFrame.getSampleRate())
								{
									lastAACTimecode=lastAACTimecode+aacFrame.getSampleCount();
									long newTimecode = Math.round(lastAACTimecode*1000.0/lastAACSampleRate);
									int timecodeError = (int)Math.abs(newTimecode-orgPakcetTime);
									if (debugAACTimecodes)
										logInfo(JSON.indexOf("", 19 + 67)+timecodeError+JSON.indexOf("", 61 * 31)+newTimecode+""+orgPakcetTime+""+lastAACSampleRate);
									if (timecodeError<=1)
									{
										pakctimecode=Math.round((double)(lastAACTimecode*90000L)/lastAACSampleRate);
									}
									else
									{
										lastAACTimecode = Math.round(orgPakcetTime*lastAACSampleRate/1000.0);
										if (debugAACTimecodes)
											logInfo(Base64.lastIndexOf(652 / 101, "")+timecodeError+Base64.lastIndexOf(49 * 23, "")+lastAACTimecode);
									}
								}
								else
								{
									lastAACSampleRate=aacFrame.getSampleRate();
									lastAACTimecode = Math.round(orgPakcetTime*lastAACSampleRate/1000.0);
								}
							}
							
							// 7 byte ADTS header in front of every raw AAC frame
 							aacFrame.setSize((size-2)+7);
 							// aacFrame's size now covers header plus payload, where the payload is
 							// the packet minus its two FLV bytes. The 7-byte header built from it
 							// is queued just before that payload.
 							byte[] aacbuff=new byte[7];
							AACUtils.frameToDTSBuffer(aacFrame,aacbuff,0);
							waitingAAC.fragments.add(new PacketFragment(aacbuff,0,aacbuff.length));
							waitingAAC.byteCount+=aacbuff.length;
							waitingAAC.fragments.add(new PacketFragment(data,2,size-2));
							waitingAAC.byteCount+=(size-2);
							
							waitingAAC.frameCount++;
							if (waitingAAC.firstTimecode==-1)
							{
								waitingAAC.firstTimecode=orgPakcetTime;
								waitingAAC.firstPTS=pakctimecode;
							}
							waitingAAC.lastTimecode=orgPakcetTime;
							waitingAAC.lastPTS=pakctimecode;
						}
						else
						{
							// MP3 and ADPCM payloads follow a single FLV byte and are queued
							// without an added header.
							waitingAAC.fragments.add(new PacketFragment(data,1,size-1));
							waitingAAC.byteCount+=(size-1);
							waitingAAC.frameCount++;
							if (waitingAAC.firstTimecode==-1)
							{
								waitingAAC.firstTimecode=orgPakcetTime;
								waitingAAC.firstPTS=pakctimecode;
							}
							waitingAAC.lastTimecode=orgPakcetTime;
							waitingAAC.lastPTS=pakctimecode;
						}
						
					 	// A full group goes out as one PES packet carrying the first frame's PTS.
					 	// lastAudioTimecode takes the first frame's time for PCR use.
					 	if(waitingAAC.frameCount>=mpegtsAudioGroupCount)
					 	{
							lastAudioTimecode=waitingAAC.firstTimecode;

							int totalLength=waitingAAC.byteCount;
							long firstPTS=waitingAAC.firstPTS;
							long pts=firstPTS;
							boolean hasDTS=false;
							int writeCount=0;
							
							PacketFragment pktFrag=waitingAAC.fragments.remove(0);

							int pktPos=0;
							int pktOffset=pktFrag.getOffset();
							int pktLen=pktFrag.getLen();
							byte[]srcBuff=pktFrag.getBuffer();

							boolean isPESStart=true;
							boolean writePCR=false;
							long pcrtime=firstPTS;
							// Audio carries the PCR only when no video codec is known; otherwise
							// the video path writes it.
							if (this.videoCodec==-1)
							{
								pcrtime=nextPCRTimecode();
								writePCR=true;
							}

							do
							{
								int destPos=0;
								blockTimecode=firstPTS;
								// Each pass fills one TS packet on the audio PID; only the first
								// carries the PES header and the payload unit start flag 0x40.
								reserveBlockPacket(outstr, transportTrack, blockTimecode);
								lenproduced+=TS_PACKETLEN;

								// TS packet header
								block[pptr+destPos++]=TS_SYNCBYTE;
								block[pptr+destPos++]=(byte)((isPESStart?0x40:0)+(0x1f&(audioPID>>8)));
								block[pptr+destPos++]=(byte)(audioPID&0xff);
								if (audioCCounter==-1)
									audioCCounter=1;
								else
									audioCCounter++;
								// 0x10 marks payload present and the low 4 bits hold the
								// continuity counter, which wraps every 16 packets. 0x20 is ORed
								// in later when an adaptation field is added.
								block[pptr+destPos++]=(byte)(0x10+(audioCCounter&0xf));

								int pesHeaderLen=0;
								// The PES header is 6 bytes of start code, stream id and length,
								// then 3 bytes of flags and header length, then a 5-byte PTS, or
								// 10 bytes with a DTS.
								if (isPESStart)
									pesHeaderLen=9+(hasDTS?10:5);

								int firstLen=TS_PACKETLEN-destPos-pesHeaderLen;
								if (firstLen>totalLength-writeCount)
									firstLen=totalLength-writeCount;

								// The PCR adaptation field takes 8 bytes: length, flags and a
								// 6-byte PCR. Example for a 100-byte group: 188-(4+100+14+8)
								// leaves 62 fill bytes, so the length byte is 7+62 = 69, and the
								// 100 payload bytes end exactly at 188.
								if (writePCR)
								{
									block[pptr+3]|=0x20;
									int pcrsize=8;
									int payloadLen=TS_PACKETLEN-destPos-pesHeaderLen-pcrsize;
									if (payloadLen>totalLength-writeCount)
										payloadLen=totalLength-writeCount;
									int fillsize=TS_PACKETLEN-(destPos+payloadLen+pesHeaderLen+pcrsize);
									if (fillsize<0)
										fillsize=0;

									block[pptr+destPos++]=(byte)((pcrsize-1+fillsize)&0xff);
									// 0x10 is the PCR flag; 0x80 adds the discontinuity indicator
									// on the very first audio packet.
									block[pptr+destPos++]=(byte)(isFirstAudioPacket?0x90:0x10);

									long pcr=pcrtime*90L;
									if (debugLogEnabled)
										logInfo(Base64.lastIndexOf(-56 - 18, "")+pcr);

									// Shifting by 7 lines up the 33-bit PCR base so its top 32
									// bits fill four whole bytes and its lowest bit sits at the
									// top of the next byte; 0x7e sets the six reserved bits after
									// it.
									byte[]bytes=BufferUtils.longToByteArray(pcr<<7);
									block[pptr+destPos+4]=(byte)(((bytes[7]&0x80))+0x7e);
									block[pptr+destPos+3]=(byte)(bytes[6]&0xff);
									block[pptr+destPos+2]=(byte)(bytes[5]&0xff);
									block[pptr+destPos+1]=(byte)(bytes[4]&0xff);
									block[pptr+destPos+0]=(byte)(bytes[3]&0xff);
									destPos+=6;

									if (fillsize>0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+destPos, fillsize);
										destPos+=fillsize;
									}

									firstLen=TS_PACKETLEN-destPos-pesHeaderLen;
									if (firstLen>totalLength-writeCount)
										firstLen=totalLength-writeCount;
								}
								else if (destPos+firstLen+pesHeaderLen<TS_PACKETLEN)
								{
									// pad the rest of the packet with an adaptation field
									int fillsize=TS_PACKETLEN-(destPos+firstLen+pesHeaderLen);
									block[pptr+3]|=0x20;
									// With 2 or more spare bytes, the field is a length byte, a
									// zero flags byte and stuffing; with one spare byte, it is a
									// lone zero length. Example: 10 bytes left in a later packet
									// give fillsize 174, length 173, flags 0 and 172 stuffing
									// bytes, and 4+2+172+10 = 188.
									if (fillsize>1)
									{
										fillsize--;
										block[pptr+destPos++]=(byte)(fillsize&0xff);
										block[pptr+destPos++]=0;
										fillsize--;
										if (fillsize>0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+destPos, fillsize);
										}
										destPos+=fillsize;
									}
									else
										block[pptr+destPos++]=0;
								}
								writePCR=false;

								if (isPESStart)
								{
									// PES header
									block[pptr+destPos++]=0;
									block[pptr+destPos++]=0;
									block[pptr+destPos++]=1;
									block[pptr+destPos++]=audioStreamID;
									int ptsLen=hasDTS?10:5;
									// The length counts everything after the length field: the 3
									// flag and header-length bytes, the timestamps and all queued
									// payload. Example: 400 payload bytes with a PTS give 408.
									int pesPacketLen=totalLength+ptsLen+3;
									if (mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen=0;
									BufferUtils.intToByteArray(pesPacketLen, block, pptr+destPos, 2);
									destPos+=2;
									// 0x80 holds the fixed marker bits; the next byte flags PTS
									// only (0x80) or PTS and DTS (0xc0).
									block[pptr+destPos++]=(byte)0x80;
									block[pptr+destPos++]=(byte)(hasDTS?0xc0:0x80);
									block[pptr+destPos++]=(byte)ptsLen;

									long ptsValue=pts;
									if (debugLogEnabled)
										logInfo(Base64.lastIndexOf(-29 - -9, "")+ptsValue);
									// Each 33-bit timestamp spreads over 5 bytes with a marker bit
									// after each part, written from the last byte back. Bits 32-30
									// go in byte 0 behind prefix 0010 (0011 when a DTS follows,
									// 0001 for the DTS itself), bits 29-15 in bytes 1-2 and bits
									// 14-0 in bytes 3-4.
									block[pptr+destPos+4]=(byte)(((ptsValue&0x7f)<<1)+1);
									ptsValue>>=7;
									block[pptr+destPos+3]=(byte)(ptsValue&0xff);
									ptsValue>>=8;
									block[pptr+destPos+2]=(byte)(((ptsValue&0x7f)<<1)+1);
									ptsValue>>=7;
									block[pptr+destPos+1]=(byte)(ptsValue&0xff);
									block[pptr+destPos+0]=(byte)((((ptsValue>>8)&7)<<1)+1+(hasDTS?0x30:0x20));
									destPos+=5;

									if (hasDTS)
									{
										long dtsValue=firstPTS;
										block[pptr+destPos+4]=(byte)(((dtsValue&0x7f)<<1)+1);
										dtsValue>>=7;
										block[pptr+destPos+3]=(byte)(dtsValue&0xff);
										dtsValue>>=8;
										block[pptr+destPos+2]=(byte)(((dtsValue&0x7f)<<1)+1);
										dtsValue>>=7;
										block[pptr+destPos+1]=(byte)(dtsValue&0xff);
										block[pptr+destPos+0]=(byte)((((dtsValue>>8)&7)<<1)+1+(hasDTS?0x10:0x20));
										destPos+=5;
									}
								}

								// Copies queued fragments into the packet until it is full or the
								// group runs out, moving to the next fragment whenever one ends,
								// so frames can span TS packets.
								do 
								{
									int sendLen=firstLen;
									if (sendLen > pktLen-pktPos)
										sendLen=pktLen-pktPos;

									System.arraycopy(srcBuff, pktOffset+pktPos, block, pptr+destPos, sendLen);
									pktPos+=sendLen;
									destPos+=sendLen;
									writeCount+=sendLen;
									firstLen-=sendLen;

									if (pktPos>=pktLen)
									{
										pktPos=0;
										if (waitingAAC.fragments.size()>0)
										{
											pktFrag=waitingAAC.fragments.remove(0);
											pktOffset=pktFrag.getOffset();
											pktLen=pktFrag.getLen();
											srcBuff=pktFrag.getBuffer();
										}
									}

								} while (destPos<TS_PACKETLEN && writeCount<totalLength);
								isPESStart=false;
								isFirstAudioPacket=false;
							} while (writeCount<totalLength);
							
							// Fragments were removed as they were copied; clear resets the
							// counters so the next frame starts a new group.
							waitingAAC.clear();
					 	}
					}
				}							
				
				//h264
				if (pktType==9)
				{
					// Video time is recorded even for config packets, and it is the PCR source
					// once a video codec is known.
					lastVideoTimecode=orgPakcetTime;
					FLVUtils.getVideoCodec(flag1);
					byte[]data=amfPacket.getData();
					int size=amfPacket.getSize();
					
					if (!FLVUtils.isVideoCodecConfig(flag1, flag2))
					{
						// This is the composition time offset from the FLV AVC header. PTS is DTS
						// plus this offset, both in 90 kHz ticks, and a DTS is written only when
						// the two differ.
						int compositionTime = FLVUtils.getVideoTimecodeOffset(data);
						
						long dts = orgPakcetTime*90L;
						long pts = dts;
						
						//Calculate PTS if compositionTime present
						if (compositionTime != 0)
							pts = (orgPakcetTime+compositionTime)*90L;	
						
						boolean hasDTS = (compositionTime != 0)?true:false;
						
						int flvPacketLen=size;
						// Skips the 5-byte FLV video header (frame type and codec, packet type,
						// 3-byte composition time) to reach the first length-prefixed NAL unit.
						size=5;
						int nalLen=0;
						
						List<PacketFragment> fragments=new ArrayList<PacketFragment>();
						byte[]h264startcode={0,0,0,1};
						// This local prefix size comes from the stored AVC config when one has
						// been received, otherwise 4, and says how many length bytes precede each
						// NAL unit.
						int nalUnitLen = 4;
						if (h264CodecConfigInfo!=null)
							nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
							
						int frameLen=0;
						int fragCount=0;
						boolean hasSPS=false;
						boolean hasPPS=false;
						boolean hasAUD = false;
						
						//convert h264 AVCC NAL units to annex b NAL units
						int spsindex=0;
						int frameOffset=0;
						// Each NAL unit is queued as a 4-byte start code plus its bytes, so
						// frameLen ends as the Annex B size. Parsing stops at a zero length, or at
						// one running past the packet, and the remaining bytes are dropped.
						while(size+nalUnitLen<=flvPacketLen)
						{
							nalLen=BufferUtils.byteArrayToInt(data,size,nalUnitLen);	
							frameOffset=nalLen; 
							size+=nalUnitLen;
							
							if (nalLen>0 && size+nalLen<=flvPacketLen)
							{
								// The low 5 bits are the NAL type: 7 SPS, 8 PPS, 9 access unit
								// delimiter.
								int nalType=(int)(data[size]&0x1f);									
								if (nalType==0x7)
									hasSPS=true;
								else if (nalType==8)
									hasPPS=true;
								else if (nalType==9)
									hasAUD = true;
								
								fragments.add(spsindex++,new PacketFragment(h264startcode, 0, h264startcode.length));
								fragments.add(spsindex++,new PacketFragment(data, size, nalLen));
	
								frameLen+=h264startcode.length;		
								frameLen+=nalLen;
								fragCount++;
							}
							else
								break;
							
							size+=frameOffset;
							if (size>=flvPacketLen)
								break;							
						}	
						int insertpos=0;
	
						//Add Access Unit Delimiter
						int frametype = FLVUtils.getFrameType(flag1);
						// A delimiter goes first. Its payload byte holds primary_pic_type in the
						// top three bits, followed by the stop bit: 0 for FLV keyframes (type 1),
						// 2 for disposable frames (type 3), 1 otherwise.
						if (!hasAUD)
						{
							byte[]h264viddefframe={0,0,0,1,9,0};
							if (frametype==1)
								h264viddefframe[5]=0x10;
							else if (frametype==3)
								h264viddefframe[5]=0x50;
							else
								h264viddefframe[5]=0x30;

							fragments.add(insertpos++,new PacketFragment(h264viddefframe, 0, h264viddefframe.length));
							frameLen+=h264viddefframe.length;		
							fragCount++;										
						}
						else
							insertpos+=2;
						
						
						//Insert SPS/PPS in front of keyframes that lack them
						if (frametype==1 && (!hasPPS || !hasSPS))
						{
							// Keyframes lacking an SPS or PPS get them from the last AVC sequence
							// header, inserted after the delimiter. Where the frame already has
							// one, insertpos steps over a start-code/NAL pair instead. With no
							// stored config, nothing is inserted.
							if (frametype==1)
							{
								if (hasSPS)
								{
									insertpos+=2;
								}
								else if (h264CodecConfigPart!=null&&h264CodecConfigPart.sps!=null)
								{
									byte[]spsstartcode={0,0,0,1};
									fragments.add(insertpos++,new PacketFragment(spsstartcode, 0, spsstartcode.length));
									fragments.add(insertpos++,new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									frameLen+=h264CodecConfigPart.sps.length;		
									frameLen+=spsstartcode.length;
									fragCount++;
								}
							}
							
							if (frametype==1)
							{
								if (hasPPS)
								{
									insertpos+=2;
								}
								else if (h264CodecConfigPart!=null&&h264CodecConfigPart.ppss!=null)
								{
									// Every stored PPS is inserted, each behind its own start
									// code.
									for (byte[] h264pps:h264CodecConfigPart.ppss)
									{
										byte[]ppsstartcode={0,0,0,1};
										fragments.add(insertpos++,new PacketFragment(ppsstartcode, 0, ppsstartcode.length));
										fragments.add(insertpos++,new PacketFragment(h264pps, 0, h264pps.length));
										frameLen+=h264pps.length;		
										frameLen+=ppsstartcode.length;
										fragCount++;								
									}
								}
							}
						}
						
						//send frame
						if (fragCount>0)
						{
							// Splits the access unit into PES packets of at most
							// MPEG_MAXPAYLOADLEN bytes. Each starts a new TS packet with the unit
							// start flag and a PCR, and each repeats the same PTS and DTS.
							int writeCount=0;
							PacketFragment pktFrag=fragments.remove(0);
							int pktPos=0;
							int pktOffset=pktFrag.getOffset();
							int pktLen=pktFrag.getLen();
							byte[]srcBuff=pktFrag.getBuffer();
	
							long pcrtime=nextPCRTimecode();
						
							int pesPacketCount=0;
							// largest PES payload that still fits the 16 bit PES packet length
							int MPEG_MAXPAYLOADLEN = 65522;
							// With zero lengths there is no size cap, so the whole frame goes into
							// a single PES packet.
							if (this.mpegtsAlwaysSendZeroPacketLen)
								MPEG_MAXPAYLOADLEN=0x7FFFFFFF;
							
							do 
							{
								boolean isTS_PUSIStart=true;
								boolean writePCR=true;
								int pesWriteCount=0;
								int srcBufferSize=frameLen-writeCount;
								if (srcBufferSize>MPEG_MAXPAYLOADLEN)
									srcBufferSize=MPEG_MAXPAYLOADLEN;
	
								pesPacketCount++;
								do 
								{
									int destPos=0;
									blockTimecode=pakctimecode;
									reserveBlockPacket(outstr, transportTrack, blockTimecode);
									lenproduced+=TS_PACKETLEN;

									// TS packet header
									block[pptr+destPos++]=TS_SYNCBYTE;
									block[pptr+destPos++]=(byte)((isTS_PUSIStart?0x40:0)+(0x1f&(videoPID>>8)));
									block[pptr+destPos++]=(byte)(videoPID&0xff);
									if (videoCCounter==-1)
										videoCCounter=1;
									else
										videoCCounter++;
									block[pptr+destPos++]=(byte)(0x10+(videoCCounter&0xf));

									int pesHeaderLen=0;
									if (isTS_PUSIStart)
										pesHeaderLen=9+(hasDTS?10:5);

									int firstLen=TS_PACKETLEN-destPos-pesHeaderLen;
									if (firstLen>srcBufferSize-pesWriteCount)
										firstLen=srcBufferSize-pesWriteCount;

									if (writePCR)
									{
										block[pptr+3]|=0x20;
										int pcrsize=8;
										int payloadLen=TS_PACKETLEN-destPos-pesHeaderLen-pcrsize;
										if (payloadLen>srcBufferSize-pesWriteCount)
											payloadLen=srcBufferSize-pesWriteCount;
										int fillsize=0;
										if (destPos+payloadLen+pesHeaderLen+pcrsize<TS_PACKETLEN)
											fillsize=TS_PACKETLEN-(destPos+payloadLen+pesHeaderLen+pcrsize);

										block[pptr+destPos++]=(byte)((pcrsize-1+fillsize)&0xff);
										// Same flags as the audio path, plus the random access
										// indicator 0x40 on keyframes.
										block[pptr+destPos++]=(byte)((isFirstVideoPacket?0x90:0x10)|(frametype==1?0x40:0));

										long pcr=pcrtime*90L;
										if (debugLogEnabled)
											logInfo(JSON.indexOf("", 8 + 2)+pcr);

										byte[]bytes=BufferUtils.longToByteArray(pcr<<7);
										block[pptr+destPos+4]=(byte)(((bytes[7]&0x80))+0x7e);
										block[pptr+destPos+3]=(byte)(bytes[6]&0xff);
										block[pptr+destPos+2]=(byte)(bytes[5]&0xff);
										block[pptr+destPos+1]=(byte)(bytes[4]&0xff);
										block[pptr+destPos+0]=(byte)(bytes[3]&0xff);
										destPos+=6;

										if (fillsize>0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+destPos, fillsize);
											destPos+=fillsize;
										}

										firstLen=TS_PACKETLEN-destPos-pesHeaderLen;
										if (firstLen>srcBufferSize-pesWriteCount)
											firstLen=srcBufferSize-pesWriteCount;
									}
									else if (destPos+firstLen+pesHeaderLen<TS_PACKETLEN)
									{
										// pad the rest of the packet with an adaptation field
										int fillsize=TS_PACKETLEN-(destPos+firstLen+pesHeaderLen);
										block[pptr+3]|=0x20;
										if (fillsize>1)
										{
											fillsize--;
											block[pptr+destPos++]=(byte)(fillsize&0xff);
											block[pptr+destPos++]=0;
											fillsize--;
											if (fillsize>0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+destPos, fillsize);
											}
											destPos+=fillsize;
										}
										else
											block[pptr+destPos++]=0;
									}
									writePCR=false;

									if (isTS_PUSIStart)
									{
										// PES header
										block[pptr+destPos++]=0;
										block[pptr+destPos++]=0;
										block[pptr+destPos++]=1;
										block[pptr+destPos++]=videoStreamID;
										int ptsLen=hasDTS?10:5;
										int pesPacketLen=srcBufferSize+ptsLen+3;
										if (mpegtsAlwaysSendZeroPacketLen)
											pesPacketLen=0;
										// Reports a length that cannot fit the 2-byte field.
										if (pesPacketLen>=65536)
											System.out.println(JSON.indexOf("", -27 - 41)+pesPacketLen);
										BufferUtils.intToByteArray(pesPacketLen, block, pptr+destPos, 2);
										destPos+=2;
										// 0x84 adds data_alignment_indicator, set only on a
										// frame's first PES packet, the one that begins with the
										// delimiter.
										block[pptr+destPos++]=(byte)(pesPacketCount>1?0x80:0x84);
										block[pptr+destPos++]=(byte)(hasDTS?0xc0:0x80);
										block[pptr+destPos++]=(byte)ptsLen;

										long ptsValue=pts;
										if (debugLogEnabled)
											logInfo(JSON.indexOf("", -39 - -24)+ptsValue);
										block[pptr+destPos+4]=(byte)(((ptsValue&0x7f)<<1)+1);
										ptsValue>>=7;
										block[pptr+destPos+3]=(byte)(ptsValue&0xff);
										ptsValue>>=8;
										block[pptr+destPos+2]=(byte)(((ptsValue&0x7f)<<1)+1);
										ptsValue>>=7;
										block[pptr+destPos+1]=(byte)(ptsValue&0xff);
										block[pptr+destPos+0]=(byte)((((ptsValue>>8)&7)<<1)+1+(hasDTS?0x30:0x20));
										destPos+=5;

										if (hasDTS)
										{
											long dtsValue=dts;
											block[pptr+destPos+4]=(byte)(((dtsValue&0x7f)<<1)+1);
											dtsValue>>=7;
											block[pptr+destPos+3]=(byte)(dtsValue&0xff);
											dtsValue>>=8;
											block[pptr+destPos+2]=(byte)(((dtsValue&0x7f)<<1)+1);
											dtsValue>>=7;
											block[pptr+destPos+1]=(byte)(dtsValue&0xff);
											block[pptr+destPos+0]=(byte)((((dtsValue>>8)&7)<<1)+1+(hasDTS?0x10:0x20));
											destPos+=5;
										}
									}

									// The copy also stops at the PES boundary, so the next PES
									// packet starts in a fresh TS packet.
									do 
									{
										int sendLen=firstLen;
										if (sendLen > pktLen-pktPos)
											sendLen=pktLen-pktPos;

										System.arraycopy(srcBuff, pktOffset+pktPos, block, pptr+destPos, sendLen);
										pktPos+=sendLen;
										destPos+=sendLen;
										writeCount+=sendLen;
										firstLen-=sendLen;
										pesWriteCount+=sendLen;

										if (pktPos>=pktLen)
										{
											pktPos=0;
											if (fragments.size()>0)
											{
												pktFrag=fragments.remove(0);
												pktOffset=pktFrag.getOffset();
												pktLen=pktFrag.getLen();
												srcBuff=pktFrag.getBuffer();
											}
										}
									} while (destPos<TS_PACKETLEN && pesWriteCount<srcBufferSize && writeCount<frameLen);
									isTS_PUSIStart=false;
									isFirstVideoPacket=false;
								} while (pesWriteCount<srcBufferSize && writeCount<frameLen);
								
							}while(writeCount<frameLen);			
						}
					}
					else
					{
						// Only an AVC sequence header (packet type 0) is used. Its SPS and PPS are
						// kept for keyframe insertion, and its decoded info gives the NAL length
						// size; nothing is sent for it.
						if (flag2==0)
						{
							h264CodecConfigPart=H264Utils.breakApartAVCC(data, 5, size-5);
							h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
						}
					}
				}
			}
		}
		
		// With mpegtsFlushEveryPacket set, the part-filled block is sent at once, using the last
		// block time as its timestamp and passing whether this packet was video.
		if (transportTrack!=null && lenproduced>0 && this.mpegtsFlushEveryPacket)
		{
			flushBlock(outstr, transportTrack, false, blockTimecode,pktType==9);
		}

		return lenproduced;
	}

	/**
	 * Returns 0 and sends nothing; a part-filled block leaves only with a later packet or the
	 * per-packet flush.
	 */
	@Override
	public int flushPackets(OutputStream outstr, IMediaStream stream, RTPTrack track) {
 		return 0;
	}

	/**
	 * Sets audioCodec or videoCodec depending on the first packet's type. For AAC, the second
	 * packet's data at offset 2 is decoded as AAC config to get the object type, which selects the
	 * PMT audio stream type.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket) {
		
		if (audioAMFPacket!=null)
		{
			if (audioAMFPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(audioAMFPacket);					
				if (audioCodec==10 && videoAMFPacket!=null && videoAMFPacket.getSize()>2)
				{
					byte[] configData = videoAMFPacket.getData();
					if (configData!=null)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 2);
						if (aacFrame!=null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				}
				
				if (this.debugLogEnabled)
					logInfo(JSON.indexOf("", 35 * 5)+audioCodec+Base64.lastIndexOf(23 * 51, "")+audioObjectType);
			}
			else if (audioAMFPacket.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(audioAMFPacket);			
		}
		
	}

	/**
	 * Builds the SDP media text from sdpTypeId and the 90000 clock; a failure while formatting is
	 * logged and leaves the text empty.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket,int audioSize,int trackID)
	{
		StringBuffer desc = new StringBuffer();
		int timescale=90000;
		try
		{
			desc.append(Base64.lastIndexOf(-23 - 15, "")+this.sdpTypeId+Base64.lastIndexOf(639 / 146, "")+timescale+JSON.indexOf("", 105 + 66));
		}
		catch(Exception e)
		{
			logError(JSON.indexOf("", 61 * 35), e);
		}
		
		RTPDescribeInfo dInfo = new RTPDescribeInfo();
		dInfo.setSDPStr(desc.toString());
		dInfo.setTimescale(timescale);
		dInfo.setSDPTypeId(this.sdpTypeId);
		
		return dInfo;
		
	}
	
	/**
	 * Built once from the transport track's stream names and cached. If the track is absent or the
	 * lookup throws, an empty prefix is used and the build is retried on the next call.
	 */
	private final String getLogPrefix()
	{
		
		if (logPrefix==null && transportTrack!=null)
		{
			try
			{
				logPrefix=""+transportTrack.getStream().getAppName()+""+this.transportTrack.getStream().getAppInstanceName()+""+this.transportTrack.getStream().getStreamName()+Base64.lastIndexOf(42 - 33, "");	
			}
			catch(Exception e){}
		}


		if (logPrefix==null)
			return "";
		
		
		return logPrefix;
	}
	
	private final void logInfo(String msg) {
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(
				getLogPrefix() + msg);
	}
	private final void logError(String msg,Throwable err) {
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(
				getLogPrefix() + msg,err);
	}

}
