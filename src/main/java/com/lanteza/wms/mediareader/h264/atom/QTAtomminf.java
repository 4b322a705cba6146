/*
 * Media information atom that stores the minf type string matched by track lookups and a link to
 * its sample table atom. Both constructors start the type at a fixed default until setMinfType is
 * called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom {

	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = JSON.indexOf("",85+46);
	}

	public QTAtomminf(QTAtom qatom)
	{
		super(qatom.type, qatom.offset, qatom.size, qatom.headerSize);
		minfType = JSON.indexOf("",15 - -43);
	}
	
	public String getMinfType() {
		return minfType;
	}
	public void setMinfType(String minfType) {
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom() {
		return stblAtom;
	}
	public void setStblAtom(QTAtomstbl stblAtom) {
		this.stblAtom = stblAtom;
	}

}
