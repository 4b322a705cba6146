/*
 * Writes DVR packet holders to a logger at a chosen level for debugging: logChunk prints one line
 * with the three durations, then hands each non-null holder to logPacketHolder, which walks group
 * holders recursively and prints one line per leaf packet with its type, size, timecode, delta and
 * key flag.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs the durations and packet holders of the video, audio and data chunks handed to a store together.
	 */
	public static void logChunk(WMSLogger logger, Level level, String context, int totalMSVideo, DvrPacketHolder videoChunk, int totalMSAudio, DvrPacketHolder audioChunk, int totalMSData, DvrPacketHolder dataChunk)
	{
		logger.log(level, context + " video:" + totalMSVideo + "ms audio:" + totalMSAudio + "ms data:" + totalMSData + "ms");
		if (videoChunk != null)
			logPacketHolder(logger, level, context + " video", videoChunk);
		if (audioChunk != null)
			logPacketHolder(logger, level, context + " audio", audioChunk);
		if (dataChunk != null)
			logPacketHolder(logger, level, context + " data", dataChunk);
	}

	/**
	 * Logs a packet holder and, for a group, each packet in it.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String context, DvrPacketHolder holder)
	{
		logger.log(level, context + " " + holder);
		// A null holder still gets its line, printed as "null", before returning.
		if (holder == null || !holder.isGroup())
			return;
		List<DvrPacketHolder> holders = null;
		// Copies the children while holding the list's own lock, so the loop runs over a snapshot
		// instead of the shared list.
		synchronized (holder.getHolders())
		{
			holders = new ArrayList<DvrPacketHolder>(holder.getHolders());
		}
		for (DvrPacketHolder child : holders)
		{
			AMFPacket packet = child.getPacket();
			// A child without a packet is walked as a nested holder; the extra space in its
			// context indents its lines one level.
			if (packet == null)
				logPacketHolder(logger, level, context + " ", child);
			else
				logger.log(level, context + "  type:" + packet.getType() + " size:" + packet.getSize() + " timecode:" + child.getPacketTimecode() + " delta:" + packet.getTimecode() + " key:" + child.isKey());
		}
	}
}
