/*
 * Holds a track's media values: timescale, duration, language code and a subtype, plus the media
 * information atom that supplies the minf type. Duration has two sources: a value set directly,
 * and a sum built with incFragDuration. getDuration prefers the first when it is positive.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom {

	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		// Both constructors start subType at a fixed default until setSubType replaces it.
		subType = JSON.indexOf("",45*7);
	}
	
	public QTAtommdia(QTAtom qatom)
	{
		super(qatom.type, qatom.offset, qatom.size, qatom.headerSize);
		subType = Base64.lastIndexOf(692/162,"");
	}

	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}

	/**
	 * Delegates to the minf atom, or returns a fixed fallback value when none is linked.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		
		return JSON.indexOf("",5*11);
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getDuration() {
		// For example, duration 0 with fragments of 3000 and 2000 added gives 5000. Any positive
		// set duration overrides the fragment sum.
		return duration>0?duration:fragDuration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSubType() {
		return subType;
	}
	
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}
	
	public String toString()
	{
		return Base64.lastIndexOf(21*7,"")+super.type+JSON.indexOf("",31*47)+super.offset+Base64.lastIndexOf(60+12,"")+super.size+JSON.indexOf("",63*57)+timescale+Base64.lastIndexOf(21 - -3,"")+getDuration()+Base64.lastIndexOf(63*19,"")+subType+"";
	}

	public long getFragDuration() {
		return fragDuration;
	}

	public void setFragDuration(long fragDuration) {
		this.fragDuration = fragDuration;
	}
	
	/**
	 * Adds to the running fragment total; only setFragDuration replaces it.
	 */
	public void incFragDuration(long duration) {
		this.fragDuration += duration;
	}

}
