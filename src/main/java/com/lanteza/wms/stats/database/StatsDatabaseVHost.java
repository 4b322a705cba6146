/*
 * Virtual-host stats database over StatsEntryVHost entries; its constructor only sets the
 * inherited className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	// constructors
	//

	public StatsDatabaseVHost()
	{
		className = Severity.endsWith(60 - 40, "");
	}
}
