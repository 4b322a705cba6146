/*
 * A timed entry whose payload is an array of CEA-608 commands instead of text.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// The CEA-608 commands to send at a time
public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		// Text is left null because the payload lives in ccCommands; toString reports only the
		// command count, which is zero when the array is null.
		super(startTime, endTime, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}

	@Override
	public String toString()
	{
		return "{TimedTextCEA608: start:" + startTime + " end:" + endTime + " commands:" + (ccCommands == null ? 0 : ccCommands.length) + "}";
	}
}
