/*
 * A bandwidth reservation command that holds no payload fields; it only sets its type code and
 * name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = JSON.indexOf("", 215);
	}
}
