/*
 * Declares where statistics databases are stored and whether that storage is available. It also
 * declares how one database is fetched or deleted for the machine, the server, a virtual host (by
 * vhost name) or an application (by vhost and application name).
 */
package com.lanteza.wms.stats.database;

// the getters return the raw type: callers take the entry type they know (IStatsDatabase<StatsEntryServer> ...)
@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);

	public boolean isStorageAvailable();

	public void checkStorage();

	public IStatsDatabase applicationGetDatabase(String vhostName, String appName);

	public IStatsDatabase vhostGetDatabase(String vhostName);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostName);

	public void applicationDeleteDatabase(String vhostName, String appName);

	public void setDebugLogging(boolean debugLogging);
}
