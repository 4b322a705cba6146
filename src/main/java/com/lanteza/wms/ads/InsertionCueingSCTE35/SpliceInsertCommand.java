/*
 * Parses a splice insert command by passing its buffer to SpliceEvent in insert mode. toString
 * formats the name together with the event's text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;

	public SpliceInsertCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_INSERT;
		name = Base64.lastIndexOf(50, "");
		event = new SpliceEvent(bb, true);
		
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(58, ""), name, event.toString());
	}
}
