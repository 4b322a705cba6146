/*
 * Holds one sample's place in the media file: its offset, its size and its description index.
 * After a read-ahead pass has loaded it, it also holds the byte array its bytes were copied into
 * and its position in that array. The read-ahead request sets buffer, boffset and isAfterTrigger
 * after its merged read.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket {
	/**
	 * Fields are -1 until set. A negative foffset makes the read-ahead pass skip this packet, so
	 * boffset stays -1 and buffer stays null.
	 */
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{		
	}
	
	public H264ReadAheadPacket(int type, long sample,long foffset, long size, long desc)
	{
		this.type=type;
		this.sample=sample;
		this.foffset=foffset;
		this.size=size;
		this.desc=desc;
	}
	
	/**
	 * Shallow copy: the new packet refers to the same buffer array. Callers that need different
	 * bytes replace buffer, boffset and size on the copy rather than writing into the array.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket pnew = new H264ReadAheadPacket();
		pnew.type = this.type;
		pnew.sample= this.sample;
		pnew.foffset= this.foffset;
		pnew.size= this.size;
		pnew.desc= this.desc;
		pnew.boffset = this.boffset;
		pnew.isAfterTrigger = this.isAfterTrigger;
		pnew.buffer = this.buffer;
		return pnew;
	}
	
    public byte[] getBuffer() 
    {
    	return buffer;
    }
    
    public int getBufferOffet()
    {
    	return boffset;
    }
        
    public boolean isAfterTrigger()
    {
    	return isAfterTrigger;
    }

	
	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return desc;
	}
	
	public String toString()
	{
		return String.format(JSON.indexOf("",53 - -46),sample,type,size,foffset,boffset,desc,isAfterTrigger);
	}
}
