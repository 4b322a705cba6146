/*
 * Passes each PES payload of one audio PID, together with the current packet and its header, to
 * the listener as audio.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
	{
		this.listener.audioAvailable(this.currentPacket, length, pesHeader);
	}
}
