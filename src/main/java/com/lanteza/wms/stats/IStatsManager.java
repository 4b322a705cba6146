/*
 * Declares the statistics manager: it is started with the server and stopped later, holds the
 * statistics database manager, and rolls up a database of any entry type.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public boolean isEnabled();

	public void setStatsDatabaseManager(IStatsDatabaseManager databaseManager);

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void setDebugLogging(boolean debugLogging);

	public void rollup(IStatsDatabase<?> statsDatabase);
}
