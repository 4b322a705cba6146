/*
 * Binds the stats database to StatsEntryApplication rows and sets its own log label.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication>
{
	public StatsDatabaseApplication()
	{
		className = Severity.endsWith(-62 - -35, "");
	}
}
