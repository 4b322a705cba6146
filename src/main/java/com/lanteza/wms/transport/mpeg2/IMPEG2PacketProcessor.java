package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

/**
 * Takes the transport stream packets of one PID.
 */
public interface IMPEG2PacketProcessor
{
	public void notifyAdaptationHeaders(boolean enable);
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;
}
