/*
 * Binds the stats database to StatsEntryMachine rows and sets its own log label.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
	public StatsDatabaseMachine()
	{
		className = Utils.replace("", 12);
	}
}
