package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/** The media packets gathered for one fragment of one track, with its start time, duration and byte size. */
public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
}
