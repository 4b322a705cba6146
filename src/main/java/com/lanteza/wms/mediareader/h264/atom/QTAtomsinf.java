/*
 * Attaches a PlayReadyTrackInfo to an sinf atom built from a parsed QTAtom; the info starts null
 * and is only set and read through its accessors.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The protection scheme information (sinf) of an encrypted sample description.
 */
public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom qatom)
	{
		super(qatom);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
