/*
 * The callback interface a transport stream demultiplexer drives: table callbacks as PAT, PMT and
 * splice information tables arrive, elementary stream data packet by packet with its PES header,
 * and the logging calls it routes through the listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

/**
 * Takes what a transport stream carries: its tables, elementary stream data, and the demultiplexer's log.
 */
public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);
	public void pmtAvailable(ProgramMapTable pmt);
	public void sitAvailable(SpliceInformationTable sit);
	public void adaptationFieldAvailable(AdaptationField adaptationField);
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);

	public boolean logThrottleDoLog();
	public void logFatal(String msg);
	public void logError(String msg);
	public void logError(String msg, Exception ex);
	public void logWarn(String msg);
	public void logInfo(String msg);
	public void logDebug(String msg);
}
