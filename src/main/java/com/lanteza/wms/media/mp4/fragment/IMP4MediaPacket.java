package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// A sample of a fragment: its bytes, type (8 audio, 9 video), time, frame type and composition offset
public interface IMP4MediaPacket
{
	public long getTimecode();
	public void setTimecode(long timecode);
	public int getFrameType();
	public void setFrameType(int frameType);
	public int getSize();
	public PacketFragmentList getFragmentList();
	public void setFragmentList(PacketFragmentList fragmentList);
	public int getType();
	public void setType(int type);
	public int getCTTS();
	public void setCTTS(int ctts);
}
