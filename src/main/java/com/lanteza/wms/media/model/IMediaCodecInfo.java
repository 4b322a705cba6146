/*
 * Describes a media stream's codec (audio or video type, codec id and config bytes) and how it is
 * serialized to and from a byte array at an offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] buf, int offs);
	public int deserialize(byte[] buf, int offs, int len);
	public String toCodecsStr();
}
