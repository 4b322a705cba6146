/*
 * Base for parsed splice commands. It holds a numeric type code, which stays INVALID until set,
 * and a display name. Subclasses set both, and toString joins the name, a separator string and the
 * type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceCommand
{
	public static final int INVALID = -1;

	public static final byte SPLICE_COMMAND_NULL = 0x0;
	public static final byte SPLICE_COMMAND_SCHEDULE = 0x4;
	public static final byte SPLICE_COMMAND_INSERT = 0x5;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 0x6;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 0x7;

	public int type = INVALID;
	public String name = JSON.indexOf("", -1);
	public String toString()
	{
		return name + JSON.indexOf("", 5) + type;
	}
}
