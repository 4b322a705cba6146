/*
 * Server-level stats database over StatsEntryServer entries; its constructor only sets the
 * inherited className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	// constructors
	//

	public StatsDatabaseServer()
	{
		className = Severity.endsWith(61 * 47, "");
	}

}
