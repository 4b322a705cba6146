package com.lanteza.wms.media.mp3.model.idtags;

// An ID3v2.4 frame: a 10 byte header and its body
public interface IID3V2Frame
{
	public String getIdStr();
	public void setIdStr(String identifier);
	public int getFlags();
	public void setFlags(int flags);
	// header and body bytes
	public int getSize();
	// the key of the frame in a tag's map of frames
	public String getMapIdStr();
	public int getBodySize();
	public void deserializeBody(byte[] buffer, int offset, int endOffset);
	public int serializeBody(byte[] buffer, int offset);
	// returns the bytes written
	public int serialize(byte[] buffer, int offset);
}
