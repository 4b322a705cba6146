/*
 * Forwards each PES header of a video PID to the listener's videoAvailable, together with the
 * current packet.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor 
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}
	
	public void handlePESData(int pid, MPEG2PESPacket.PESHeader pesHeader)
	{
		this.listener.videoAvailable(this.currentPacket, pid, pesHeader);
	}

}
