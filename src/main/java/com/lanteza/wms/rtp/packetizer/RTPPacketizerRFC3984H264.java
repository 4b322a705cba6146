/*
 * Turns H.264 video packets from FLV-style AMF packets into RTP payloads and builds the SDP media
 * description for the track. Each handle call sends RTCP first, then either stores the AVC decoder
 * configuration or walks the length-prefixed NAL units after the 5-byte video tag header. Each NAL
 * unit goes out as a single-NAL payload, a STAP-A aggregate (type 24) or FU-A fragments (type 28).
 * Each payload buffer reserves its first 12 bytes before the payload and is queued with
 * addPendingBlock, then written by writePendingBlocks. The decoded configuration is kept in
 * fields, so later frames use its NAL length-field size.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload budget in bytes. Aggregates are flushed before exceeding it, and NAL units larger
	 * than it are fragmented.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be packed into one STAP-A, together with pendingCount and pendingSize,
	 * which the multi-optimization path keeps in step with this list.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, oversized NAL units are cut into equal-sized fragments instead of full fragments
	 * plus a short remainder.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * Chooses between the two handle paths; read once from stream properties on the first packet.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 is a dynamic RTP payload type, reused in every SDP line this class emits.
		this.sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		// The property is read only on the first call, so later property changes and a null stream
		// on that call leave the default in force.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.indexOf("", -62 - -31), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outs, stream, track, amfPacket, timecode);    	
		return handleAMFPacketMultiOptimization(outs, stream, track, amfPacket, timecode);
	}

	/**
	 * Greedily packs consecutive small NAL units into STAP-A aggregates and fragments large ones,
	 * flushing the aggregate whenever the next unit would overflow maxPacketSize.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outs, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outs, this, stream, track, amfPacket, timecode);

		try
		{
			// Nine bytes is the 5-byte tag header plus at least one 4-byte length field; shorter
			// packets produce only RTCP output.
			if(amfPacket.getSize() >= 9)
			{
				byte[] buf = amfPacket.getData();
				int bufLen = amfPacket.getSize();

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				FLVUtils.getVideoCodec(firstByte);
				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
    				// AVCPacketType 0 is the sequence header, whose AVCC record starts after the
    				// 5-byte tag header.
    				if(secondByte == 0)
    				{
    					h264CodecConfigPart=H264Utils.breakApartAVCC(buf, 5, bufLen-5);
    					h264CodecConfigInfo=H264Utils.decodeAVCC(buf, 5);
    				}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = track.getTimescale();
					long timestamp = 0;
					// Adds the composition offset to get the presentation time in ms, then scales
					// to RTP units: 1000 ms at timescale 90000 gives 90000.
					timecode += FLVUtils.getVideoTimecodeOffset(buf);
					timestamp = (long)(timecode * timeScale / 1000L);
					lastTimecode = timestamp;

					int nalLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalLenSize = h264CodecConfigInfo.getNALUnitLen();

					int pos = 5;
					// A zero, negative or overrunning length ends the walk, and any remaining
					// bytes in the packet are dropped.
					while (pos + nalLenSize <= bufLen)
					{
						int nalSize = (int) BufferUtils.byteArrayToInt(buf, pos, nalLenSize);
						pos += nalLenSize;
						if (nalSize <= 0 || pos + nalSize > bufLen)
							break;

						if (nalSize > maxPacketSize)
						{
							// flush the data first
							if (pendingCount > 0)
							{
								queuePendingFragments(outs, pendingCount, pendingSize, timestamp);
								pendingCount = 0;
								pendingSize = 0;
							}

							// Fragment copying starts at offset 1 because the original NAL header
							// byte is rebuilt from nri and nalType in the FU indicator and header.
							int fbpos = 1;
							int nalType = (int) (buf[pos] & 31);
							int nri = (int) (buf[pos] & 0xE0);
							
							int maxFBLen = maxPacketSize - 2;
							
							// balanced mode spreads the NAL unit evenly over the fewest fragments
							if (isBalanced)
							{
								// Example with nalSize 3000 and maxPacketSize 1360: 2999 payload
								// bytes over 1358-byte slots gives count 3, and the even size is
								// 1000, so fragments carry 1000, 1000 and 999 bytes.
								int count = (nalSize - 1) / (this.maxPacketSize - 2) + ((nalSize - 1) % (this.maxPacketSize - 2) > 0 ? 1 : 0);

								int size = (nalSize - 1) / count + ((nalSize - 1) % count > 0 ? 1 : 0);

								maxFBLen = size;
							}
							
							while (true)
							{
								int len = maxFBLen;
								if ((fbpos + len) > nalSize)
									len = nalSize - fbpos;
								// 128 marks the first fragment and 64 the last; both are tested
								// against positions, so a single-fragment split carries both bits.
								int flags = (fbpos == 1 ? 128 : 0) | ((fbpos + len == nalSize) ? 64 : 0) | nalType;
								byte[] newBuf = new byte[14 + len];
								PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
								addPendingBlock(pendingBlock);
								// The FU indicator keeps the original NRI bits with type 28.
								newBuf[12] = (byte) (nri + 28);
								newBuf[13] = (byte) flags;
								System.arraycopy(buf, pos + fbpos, newBuf, 14, len);

								fbpos += len;

								if (fbpos >= nalSize)
									break;
							}
						}
						else
						{
							// The projected STAP-A size is 1 type byte plus a 2-byte length per
							// unit plus the data; for example, two queued 600-byte units plus a
							// 200-byte one give 1+6+1400=1407, over 1360, so the first two are
							// flushed.
							if (1 + (2 * (pendingCount + 1)) + (pendingSize + nalSize) > maxPacketSize)
							{
								// flush the data first
								queuePendingFragments(outs, pendingCount, pendingSize, timestamp);
								pendingCount = 0;
								pendingSize = 0;
							}

							pendingFragments.add(new PacketFragment(buf, pos, nalSize));
							pendingCount++;
							pendingSize += nalSize;
						}

						pos += nalSize;
						if (pos >= bufLen)
							break;
					}

					// The final flush keeps queued NAL units from carrying over into the next AMF
					// packet.
					if (pendingCount > 0)
					{
						queuePendingFragments(outs, pendingCount, pendingSize, timestamp);
						pendingCount = 0;
						pendingSize = 0;
					}

					bytesWritten += writePendingBlocks(outs, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.indexOf("", 25 * 43), e);
		}

		return bytesWritten;
	}

	/**
	 * Packs the queued fragments into one payload buffer and empties the list; the count and size
	 * arguments size only the STAP-A case.
	 */
	private final void queuePendingFragments(OutputStream outs, int count, int size, long timestamp)
	{
		int pendingSize = pendingFragments.size();
		if (pendingSize > 0)
		{
			// A lone unit is sent as a plain single-NAL payload, because a STAP-A header would
			// only add overhead.
			if (pendingSize == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);

				byte newBuf[] = new byte[12 + fragment.getLen()];
				PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
				addPendingBlock(pendingBlock);

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newBuf, 12, fragment.getLen());
			}
			else
			{
				// Fragments of 100 and 200 bytes give 1+2*2+300+12 = 317 bytes: type byte, two
				// length fields, data and the reserved 12 bytes.
				byte newBuf[] = new byte[1 + 2 * count + size + 12];
				PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
				addPendingBlock(pendingBlock);

				newBuf[12] = 24; // STAP-A
				int pos = 1;
				while (pendingSize > 0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), newBuf, pos + 12, 2);
					pos += 2;

					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newBuf, 12 + pos, fragment.getLen());
					pos += fragment.getLen();

					pendingSize--;
				}
			}
		}
	}


	/**
	 * Decides per AMF packet: all NAL units in one STAP-A if they fit, otherwise each unit on its
	 * own, either whole or as full-size FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outs, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outs, this, stream, track, amfPacket, timecode);

		try
		{
			if(amfPacket.getSize() >= 9)
			{
				byte[] buf = amfPacket.getData();
				int bufLen = amfPacket.getSize();

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				FLVUtils.getVideoCodec(firstByte);
				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
    				if(secondByte == 0)
    				{
    					h264CodecConfigPart=H264Utils.breakApartAVCC(buf, 5, bufLen-5);
    					h264CodecConfigInfo=H264Utils.decodeAVCC(buf, 5);
    				}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = track.getTimescale();
					long timestamp = 0;
					timecode += FLVUtils.getVideoTimecodeOffset(buf);
					timestamp = (long)(timecode * timeScale / 1000L);
					lastTimecode = timestamp;

					int nalLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalLenSize = h264CodecConfigInfo.getNALUnitLen();

					boolean foundBigData = false;
					// Starts at 1 for the STAP-A type byte and gains 2 length bytes per unit, so
					// it ends as the exact aggregate size: units of 10, 4 and 500 give 521.
					int pendingBlockSize = 1;
					int nalCount = 0;
					
					int pos = 5;
					while (pos + nalLenSize <= bufLen)
					{
						int nalSize = (int) BufferUtils.byteArrayToInt(buf, pos, nalLenSize);
						pos += nalLenSize;
						if (nalSize <= 0 || pos + nalSize > bufLen)
							break;
						nalCount++;
						pendingBlockSize += nalSize + 2;
						if (nalSize > maxPacketSize)
							foundBigData = true;

						pos += nalSize;
						if (pos >= bufLen)
							break;
					}
										

					// Any oversized unit, a single unit, or an aggregate over budget falls back to
					// per-unit sending.
					if (foundBigData || nalCount <= 1 || pendingBlockSize > maxPacketSize)
					{
						// Single block
						pos = 5;
						while (pos + nalLenSize <= bufLen)
						{
							int nalSize = (int) BufferUtils.byteArrayToInt(buf, pos, nalLenSize);
							pos += nalLenSize;
							if (nalSize <= 0 || pos + nalSize > bufLen)
								break;

							if (nalSize <= maxPacketSize)
							{
					            byte[] newBuf = new byte[12 + nalSize];
				                PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
				                addPendingBlock(pendingBlock);
				                System.arraycopy(buf, pos, newBuf, 12 , nalSize);

							}
							else
							{
								// This path does not balance, so fragments carry maxPacketSize-2
								// bytes, with the last one taking the remainder.
								int size = maxPacketSize - 2;

								int fbpos = 1;
								int nalType = (int) (buf[pos] & 31);
								int nri = (int) (buf[pos] & 0xE0);
								while (true)
								{
									int len = size;
									if ((fbpos + len) > nalSize)
										len = nalSize - fbpos;
									int flags = (fbpos == 1 ? 128 : 0) | ((fbpos + len == nalSize) ? 64 : 0) | nalType;
									byte[] newBuf = new byte[14 + len];
									PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
									addPendingBlock(pendingBlock);
									newBuf[12] = (byte) (nri + 28);
									newBuf[13] = (byte) flags;
									System.arraycopy(buf, pos + fbpos, newBuf, 14, len);

									fbpos += len;

									if (fbpos >= nalSize)
										break;
								}

							}

							pos += nalSize;
							if (pos >= bufLen)
								break;
						}
					}
					else
					{
						// Packet mode
						byte[] newBuf = new byte[12+pendingBlockSize];
		                PendingBlock pendingBlock = new PendingBlock(newBuf, newBuf.length, timestamp);
		                int bufPos = 0;
		                addPendingBlock(pendingBlock);

		                newBuf[12+bufPos++] = 24;
						pos = 5;
						while (pos + nalLenSize <= bufLen)
						{
							int nalSize = (int) BufferUtils.byteArrayToInt(buf, pos, nalLenSize);
							pos += nalLenSize;
							if (nalSize <= 0 || pos + nalSize > bufLen)
								break;
		
		                	BufferUtils.intToByteArray(nalSize, newBuf, 12+bufPos, 2);
		                	bufPos += 2;
		                	System.arraycopy(buf, pos, newBuf, 12+bufPos, nalSize);
		                	bufPos += nalSize;

		                	pos += nalSize;
							if (pos >= bufLen)
								break;
						}
					}
					
					bytesWritten += writePendingBlocks(outs, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.indexOf("", 21 - -49), e);
		}

		return bytesWritten;
	}
	
	@Override
	public int flushPackets(OutputStream outs, IMediaStream stream, RTPTrack track)
	{
	    return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket cfgBuffer, int initialPPS, int timeScale)
    {
		RTPDescribeInfo rri = null;
		StringBuffer sb = new StringBuffer();
        
		// 90000 is the standard RTP clock rate for video, used whenever the caller passes no
		// positive rate.
		if (timeScale <= 0)
			timeScale = 90000;

		try
		{
            String fmtpParams = JSON.indexOf("", 30 - -31);
    		String sizeStrRev=null;
    		String sizeStr=null;
    		double fps = 0;
    		
    		boolean outputDisplaySize = false;
    		if (rtpTrack != null)
    		{
        		RTPStream rtpStream = rtpTrack.getRTPStream();
        		if (rtpStream != null)
        		{
        			IApplicationInstance appInstance = rtpStream.getAppInstance();
        			if (appInstance != null)
        			{
    					// When this RTP property is set, the display dimensions are advertised in
    					// place of the coded frame dimensions.
    					outputDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(JSON.indexOf("", 787 / 115), outputDisplaySize);
        			}
        		}
    		}
    		
    		long ts = 0;
    		if (firstPacket != null)
    		{
    			ts = firstPacket.getAbsTimecode();
    		}

    		// At least seven bytes are needed past the 5-byte tag header to hold the start of an
    		// AVCC record.
    		if(cfgBuffer!=null && cfgBuffer.getSize() >= 7)        {
    			int startAt=5;
    			H264CodecConfigParts h264CodecConfigPart = null;
    			h264CodecConfigPart=H264Utils.breakApartAVCC(cfgBuffer.getData(), startAt, cfgBuffer.getSize()-startAt);
    			if(h264CodecConfigPart!=null) {
    				try {
						H264CodecConfigInfo h264CodecConfigInfo=H264Utils.decodeAVCC(cfgBuffer.getData(), startAt);
						if(h264CodecConfigInfo!=null) {
							fps = h264CodecConfigInfo.frameRate;
							if (outputDisplaySize)
							{
								sizeStr=h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
								sizeStrRev=JSON.indexOf("", 60 - -52)+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
							}
							else
							{								
								sizeStr=h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								sizeStrRev=JSON.indexOf("", 548 / 104)+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
							}
						}
					} catch (Exception e) {
					}
    				String levelNum=h264CodecConfigPart.getProfileLevelIdStr();
    				if(levelNum.length()>0)
    					fmtpParams = fmtpParams + JSON.indexOf("", 738 / 167) + levelNum.toUpperCase();
    				String sprop=h264CodecConfigPart.getSpropParameterSetsStr();
    				if(sprop.length()>0)
    					fmtpParams = fmtpParams + Base64.lastIndexOf(-98 + 99, "") + sprop;
    			}
    		}

    		// Size values missing from the configuration fall back to the stream's video track:
    		// the reversed form from a track info entry, the plain form from frame or display
    		// dimensions, used only when both are positive.
    		if ((sizeStrRev == null) || (sizeStr == null))
    		{
    			if (stream != null)
    			{
	        		RTPStream rtpStream = stream.getRTPStream();
	        		if (rtpStream != null)
	        		{
	        			RTPTrack videoTrack = rtpStream.getVideoTrack();
	        			if (videoTrack != null)
	        			{
	        				if (sizeStrRev == null)
	        				{
	        					String controlValue = videoTrack.getTrackInfo(Base64.lastIndexOf(42 - 2, ""));
	        					if (controlValue != null)
	        						sizeStrRev = controlValue;
	        				}
	        				if (sizeStr == null)
	        				{
	        					int width = videoTrack.getFrameWidth();
	        					int height = videoTrack.getFrameHeight();
	        					if (outputDisplaySize)
	        					{
		        					width = videoTrack.getDisplayWidth();
		        					height = videoTrack.getDisplayHeight();	        						
	        					}
	        					if ((width > 0) && (height > 0))
	        						sizeStr=width+""+height;
	        				}
	        			}
	        		}
    			}
    		}
    		
    		int sdpTypeId = this.sdpTypeId;
    		// Builds the payload-type and clock-rate line, then the format-parameter line using
    		// the collected fmtpParams.
    		sb.append(Base64.lastIndexOf(51 * 25, "")+sdpTypeId+JSON.indexOf("", 36 + 71)+timeScale+Base64.lastIndexOf(49 * 37, ""));
    		sb.append(JSON.indexOf("", 40 - 4)+sdpTypeId + " "+fmtpParams + JSON.indexOf("", 17 * 33));
    		
    		if(sizeStrRev!=null)
    			sb.append(JSON.indexOf("", 635 / 168) + sizeStrRev + JSON.indexOf("", 1214 / 188));
    		if(sizeStr!=null)
    			sb.append(JSON.indexOf("", -32 - -34)+sdpTypeId + " " + sizeStr + JSON.indexOf("", 29 + 108));
    		// Frame rate is written only when the configuration produced a positive value.
    		if(fps>0)
    			sb.append(Base64.lastIndexOf(100 + 2, "") + fps + JSON.indexOf("", 633 / 111));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.indexOf("", 112 + 93), e);
		}
		
		// A description is always returned; after an exception it holds whatever lines were
		// appended before the failure.
		rri = new RTPDescribeInfo();
		rri.setSDPStr(sb.toString());
		rri.setTimescale(timeScale);
		rri.setSDPTypeId(sdpTypeId);
        return rri;		
	}


}
