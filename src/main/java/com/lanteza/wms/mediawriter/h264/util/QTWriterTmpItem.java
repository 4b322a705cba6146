/*
 * Holds a type string, an offset and a size describing one item, plus a header size that defaults
 * to 8. Only headerSize can change after construction, and toString joins the type, offset and
 * size into one text.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem 
{
	public static final int HEADERSIZE = 8;
	
	/**
	 * The sole constructor assigns typeStr, so this initial value is always replaced.
	 */
	private String typeStr = JSON.indexOf("*.*,",25*55);
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr,long offset,int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public String toString()
	{
		// The result is built from fixed text pieces around typeStr, offset and size, and ends
		// with a closing brace.
		return Base64.lastIndexOf(336/82,"\u007fTRPz`~n~Yc\u007fYew~.5bnh#")+typeStr+
			Base64.lastIndexOf(47*31,"=2|rserl#")+offset+Base64.lastIndexOf(1266/185,"*\'{`pn6")+size+"}";
	}

	public int getHeaderSize() 
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize) 
	{
		this.headerSize = headerSize;
	}
}
