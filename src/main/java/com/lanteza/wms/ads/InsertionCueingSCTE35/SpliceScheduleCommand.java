/*
 * Parses a splice schedule command: a count byte followed by that many events. toString reports
 * only the name and the number of events.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();

	public SpliceScheduleCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_SCHEDULE;
		name = Base64.lastIndexOf(3, "");
		byte eventCount = bb.get();
		// Events are parsed with insert set to false, so their times are read as plain 32-bit
		// values, not in splice_time() form.
		for (int i = 0; i < eventCount; i++)
			spliceEvents.add(new SpliceEvent(bb, false));
	}

	public String toString()
	{
		return String.format(JSON.indexOf("", 32), name, spliceEvents.size());
	}
}
