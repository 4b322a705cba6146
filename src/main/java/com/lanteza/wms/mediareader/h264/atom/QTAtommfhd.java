/*
 * An mfhd atom built from a parsed QTAtom, adding nothing beyond its constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom qatom)
	{
		super(qatom);
	}
}
