package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the payload of a data track sample into the AMF data message sent for it (null: send it as it is).
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] payload, int offset, int size);
}
