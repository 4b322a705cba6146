package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * What takes in the data published to a live stream, chunk by chunk: the live receiver, or a live repeater's receiver.
 * bufferSize is the size of the packet the chunk belongs to; missing is what is still to come of it.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public int getAudioMissing(int bufferSize);
	public int getVideoMissing(int bufferSize);
	public int getDataMissing(int bufferSize);
	public void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode);
	public void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode);
	public void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode);
	public void resetTimecodes();
	public void close();
}
