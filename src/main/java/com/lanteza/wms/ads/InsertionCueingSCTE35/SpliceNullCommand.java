/*
 * A null splice command with no payload. Its toString gives only the name, without the type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = JSON.indexOf("", 29);
	}

	public String toString()
	{
		return name;
	}
}
