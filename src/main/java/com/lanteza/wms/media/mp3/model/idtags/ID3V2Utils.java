package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 synchsafe integers: 7 bits a byte, the top bit always 0
public class ID3V2Utils
{
	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>>= 7;
		}
	}

	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}
}
