/*
 * Declares a reader of one media file for a stream. It is given properties and its reader item,
 * initialized with the application instance, stream and media type, then opened by base path and
 * media name. Once open, it provides metadata, duration and length, and rewinds or seeks. It
 * writes packets either to an output stream or into a packet list, moving a playlist cursor and
 * reporting through write results and a counts array.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	/**
	 * The frame type mask limits which frames the seek may land on; the outcome comes back as a
	 * PlaylistSeekResult.
	 */
	public PlaylistSeekResult seek(long timecode, int frameTypeSeekMask);
	/**
	 * The position is an opaque IMediaReaderStreamPosition that can be read and set again; its
	 * isValid says whether it can be used.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Takes the same arguments as the stream form of writePackets, for a key frame the reader
	 * generates.
	 */
	public int writeGeneratedKeyFrame(IMediaStream mediaStream, OutputStream outputStream, AMFObj amfObjVideo, AMFObj amfObjAudio, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts, FastPlaySettings fastPlaySettings, boolean firstPacket);
	public int writePackets(IMediaStream mediaStream, OutputStream outputStream, AMFObj amfObjVideo, AMFObj amfObjAudio, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts, FastPlaySettings fastPlaySettings, boolean firstPacket);
	/**
	 * Writes into a list of AMFPacket instead of an output stream, so it takes no media stream,
	 * AMF objects or first-packet flag.
	 */
	public int writePackets(List<AMFPacket> output, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts, FastPlaySettings fastPlaySettings);
	/**
	 * Writes an empty packet on the given channel at the given timecode, through the same cursor,
	 * control, results and counts as writePackets.
	 */
	public int sendZeroLengthPacket(int channelNumber, int timecode, boolean clearTimecode, IMediaStream mediaStream, OutputStream outputStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts, boolean firstPacket);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
