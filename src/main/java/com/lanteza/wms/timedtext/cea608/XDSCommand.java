/*
 * Holds one XDS command code with the data bytes that add appends in order. getBytesAsString casts
 * each byte straight to a char, and toString prints the command's name from CEA608XDSUtils with
 * the byte list.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		this.bytes.add(Byte.valueOf(b));
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	public String getBytesAsString()
	{
		String s="";
		for(byte b:bytes)
			s+=(char)b;
		return s;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(63 * 35, ""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}
	
	public short getCommand()
	{
		return this.command;
	}
}
