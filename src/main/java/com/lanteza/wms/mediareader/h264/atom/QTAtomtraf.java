/*
 * A traf atom built from a parsed QTAtom, with no members of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom qatom)
	{
		super(qatom);
	}
}
