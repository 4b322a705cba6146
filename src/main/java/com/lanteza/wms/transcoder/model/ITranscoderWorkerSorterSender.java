package com.lanteza.wms.transcoder.model;

/** Where the packet sorter sends a destination's packets once they are in order. */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
}
