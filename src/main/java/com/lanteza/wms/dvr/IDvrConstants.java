/*
 * Names the DVR, packet and UTC time scales that DvrPlaylistRequest times are given in.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
