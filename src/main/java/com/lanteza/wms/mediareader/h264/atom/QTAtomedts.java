/*
 * An edts atom built from a parsed QTAtom, with no members of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom qatom)
	{
		super(qatom);
	}
}
