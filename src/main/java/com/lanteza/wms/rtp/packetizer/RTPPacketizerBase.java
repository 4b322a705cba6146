/*
 * Shared logic for RTP packetizers: subclasses queue complete packets as PendingBlocks, then
 * writePendingBlocks writes each RTP header, sends the packet through the RTPTrack and empties the
 * queue. The sequence number and the packet and byte counters live here; the counters yield the
 * octet count for RTCP, and init obtains the RTCP sender from a factory, passing this packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	protected class PendingBlock
	{
		/**
		 * Holds the whole packet with its first RTPHEADERSIZE bytes reserved for fillHeader to
		 * overwrite; length includes those header bytes.
		 */
		byte[] data = null;
		int length = 0;
		long timestamp = 0L;

		public PendingBlock(byte[] data, int length, long timestamp)
		{
			this.data = data;
			this.length = length;
			this.timestamp = timestamp;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0L;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();

	protected boolean isRTPWrapped = false;
	
	protected String baseType = JSON.indexOf("", -66);

	protected int sdpTypeId = 0;
	
	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		this.pendingBlocks.add(pendingBlock);
	}

	protected void fillHeader(byte[] buffer, boolean lastMessage, long sequence, long timestamp, long ssrc, int rtpPayloadType)
	{
		// 0x80 sets RTP version 2 with no padding, extension or CSRC entries.
		buffer[0] = (byte) 0x80;
		// The marker bit is added to the payload type, so rtpPayloadType must be 0 to 127; type 96
		// on the last block gives 0xE0.
		buffer[1] = (byte) ((lastMessage ? 0x80 : 0) + rtpPayloadType);
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);
		BufferUtils.longToByteArray(timestamp, buffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}

	@Override
	public long getPacketCount()
	{
		return packetCount.get();
	}

	@Override
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	@Override
	public long getRTCPOctetCount()
	{
		// Payload octets only: ten packets of 172 bytes give 1720 - 10 * 12 = 1600.
		return byteCount.get() - (packetCount.get()*RTPPacketizerBase.RTPHEADERSIZE);
	}

	/**
	 * The sequence is incremented before each header, so the first packet after resetSequence
	 * carries 1, matching getNextSequence; only the last block of a batch gets the marker bit.
	 * Returns the bytes sent, headers included.
	 */
	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int rtpPayloadType)
	{
		int totalBytes = 0;
		int pendingBlockSize = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (pendingBlockSize > 0)
		{
			for (int i = 0; i < pendingBlockSize; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				sequence++;
				fillHeader(pendingBlock.data, i == (pendingBlockSize - 1), sequence, pendingBlock.timestamp, ssrc, rtpPayloadType);
				rtpTrack.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
				totalBytes += pendingBlock.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			// Cleared after sending so the next call does not resend blocks whose headers were
			// already written in place.
			pendingBlocks.clear();
		}
		return totalBytes;
	}
	
	@Override
	public boolean isRTPWrapped()
	{
		return this.isRTPWrapped;
	}

	@Override
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	@Override
	public void resetSequence()
	{
		this.sequence = 0L;
	}

	@Override
	public int getNextSequence()
	{
		// Masked to 16 bits, so a sequence of 65535 yields 0 as the next value.
		return (int)((this.sequence+1)&0xFFFF);
	}
	
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket audioPacket) 
	{
	}

	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
