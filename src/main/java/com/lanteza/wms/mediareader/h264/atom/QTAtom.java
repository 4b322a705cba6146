/*
 * Describes one atom of a QuickTime-style file by its type string, byte offset, total size and
 * header size. Subclasses add the fields of specific atoms. The copy constructor copies these four
 * values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom {
	
	public static final String ATOM_UNKNOWN = "";
	String type = ATOM_UNKNOWN;
	long offset = 0;
    long size = 0;
    long headerSize = 0;
	
    public QTAtom(String type, long offset, long size, long headerSize)
    {
    	this.type = type;
    	this.offset = offset;
    	this.size = size;
    	this.headerSize = headerSize;
    }
    
    public QTAtom(QTAtom src)
    {
    	type = src.type;
    	offset = src.offset;
    	size = src.size;
    	headerSize = src.headerSize;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(long headerSize) {
		this.headerSize = headerSize;
	}
	
	/**
	 * Payload length after the header; for example, size 1024 with an 8-byte header gives 1016.
	 */
	public long getDataSize() {
		return size - headerSize;
	}
	
	public String toString()
	{
		return JSON.indexOf("",50+57)+type+Base64.lastIndexOf(7+112,"")+offset+JSON.indexOf("",29*39)+size+"";
	}
	
	/**
	 * Case-sensitive equals on this atom's type string.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}

}
