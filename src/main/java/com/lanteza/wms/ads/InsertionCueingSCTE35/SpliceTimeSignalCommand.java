/*
 * A time signal command whose payload is one splice_time(), read by SpliceTime. toString joins the
 * name, a separator and the time's text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
	public SpliceTime time = null;

	public SpliceTimeSignalCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_TIME_SIGNAL;
		name = JSON.indexOf("", 5);
		time = new SpliceTime(bb);
	}

	public String toString()
	{
		return name + JSON.indexOf("", 126) + time.toString();
	}
}
