/*
 * Samples machine, server, virtual-host and per-application statistics on a fixed five-second
 * cadence and hands each sample to a background writer that stores it and refreshes aggregate
 * levels. startManager creates a one-thread daemon scheduler that runs run(), which collects a
 * sample set under one shared timestamp and then schedules itself again. Each collector passes its
 * entry to addEntry, which queues it under the pendingEntries lock and starts at most one
 * StatsManagerWorker on the server's handler pool. The worker drains the queue, writes each entry
 * at level 0 of its database and calls rollup, which rebuilds min, max and average entries for
 * levels 1 to 3.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * True only while sampling is scheduled; run() exits without rescheduling once stopManager
	 * clears it, and isEnabled reports it.
	 */
	private boolean running = false;
	private IServer server = null;
	private IStatsDatabaseManager databaseManager = null;
    private ScheduledExecutorService scheduler = null;
    private ScheduledFuture<?> scheduledTask = null;
    
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	
	private ThreadPool handlerThreadPool = null;
	/**
	 * Queue shared by the collector thread and the worker; every read or change of it happens
	 * inside synchronized(pendingEntries).
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * Set when a worker has been handed to the pool, so further entries only join the queue
	 * instead of starting another worker.
	 */
	private boolean workerScheduled = false;

	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.endsWith(45 * 19, ""));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}

	@Override
	public void startManager(IServer server)
	{
		
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();

		// The config is reloaded on every call, so the debug flags below are reapplied even when
		// the manager is already running.
		if (!running)
		{
			this.server = server;
			
			// A manager supplied earlier through setStatsDatabaseManager is kept; a default one is
			// built only when none was set.
			if (databaseManager == null)
				databaseManager = new StatsDatabaseManager();
			
			handlerThreadPool = server.getHandlerThreadPool();
			
			// The scheduler is built once and reused across stop and start; its daemon thread does
			// not keep the JVM alive.
			if (scheduler == null)
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = Executors.defaultThreadFactory().newThread(r);
						t.setDaemon(true);
						t.setName(Severity.endsWith(12 - -4, ""));
						return t;
					}
				});
			
			// When monitoring is disabled nothing is scheduled and running stays false, so a later
			// call can still start sampling.
			if (monitoringConfig.isEnabled())
			{
				scheduledTask = scheduler.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);
				running = true;
			}
		}

		databaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());

		logInfo(Severity.endsWith(142 / 34, "") + monitoringConfig.isEnabled());
	}

	@Override
	public void stopManager()
	{
		if (running)
		{
			running = false;
			if (this.scheduledTask != null)
			{
				// Cancelling with interrupt also stops a run() already in progress at its next
				// interruptible point; the scheduler itself stays alive for a later start.
				this.scheduledTask.cancel(true);
				this.scheduledTask = null;
			}
			logInfo(Severity.endsWith(5 * 33, ""));
		}
	}

	@Override
	public void setStatsDatabaseManager(IStatsDatabaseManager databaseManager)
	{
		this.databaseManager = databaseManager;
	}

	@Override
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return databaseManager;
	}

	@Override
	public void run()
	{
		// Guards against a tick that fires after stopManager: it returns without rescheduling,
		// which ends the cycle.
		if (!running)
		{
			logError(Severity.endsWith(401 / 119, ""));
			return;
		}

		if (databaseManager.isStorageAvailable())
		{
			// One timestamp truncated to whole seconds is shared by every entry of this tick, so
			// all of them line up in storage.
			DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());

			collectMachineStats(now);
			collectServerStats(now);

			List<String> vhostNames = VHostSingleton.getVHostNames();
			for (String vhostName : vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
				collectVHostStats(now, vhost);

				List<String> appFolderNames = vhost.getApplicationFolderNames();
				for (String applicationName : appFolderNames)
				{
					IApplication application = null;

					// Applications that are not loaded get a fresh Application object only to read
					// their counters, so every application folder produces an entry.
					if (vhost.isApplicationLoaded(applicationName))
						application = vhost.getApplication(applicationName);
					else
						application = new Application(applicationName, vhost);

					if (application == null)
						continue;

					collectApplicationStats(now, vhostName, application);
				}
			}
		}

		// Rescheduling happens even when storage is unavailable, so sampling resumes by itself
		// once storage returns.
		scheduledTask = scheduler.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);
	}

	private final void collectMachineStats(DateTime now)
	{
		StatsEntryMachine statsEntryMachine = new StatsEntryMachine();
		statsEntryMachine.setDateTime(now);

		CurrentMachineStatistics stats = new CurrentMachineStatistics();
		stats.loadObject();
		
		// set our CPU usage
		statsEntryMachine.setCPUUsage(stats.getCpuUser());

		// set our Disk usage in MB
		statsEntryMachine.setDiskUsage((int) (stats.getDiskUsed() / (1024 * 1024)));

		// set our Memory usage in MB
		statsEntryMachine.setMemoryUsage((int) (stats.getMemoryUsed() / (1024 * 1024)));

		addEntry(statsEntryMachine);
	}

	private final void collectApplicationStats(DateTime now, String vhostFullName, IApplication application)
	{
		StatsEntryApplication statsEntryApplication = new StatsEntryApplication();
		statsEntryApplication.setVHost(vhostFullName);
		statsEntryApplication.setApplicationName(application.getName());
		statsEntryApplication.setDateTime(now);

		// The byte rates are divided by 1024.0 and cast to int, which truncates toward zero: 3,000
		// bytes gives 2 rather than 2.93.
		statsEntryApplication.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntryApplication.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		// connection counters are indexed by client protocol id
		statsEntryApplication.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		statsEntryApplication.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		statsEntryApplication.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		statsEntryApplication.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());

		statsEntryApplication.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		statsEntryApplication.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		statsEntryApplication.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());

		addEntry(statsEntryApplication);
	}

	private final void collectServerStats(DateTime now)
	{
		StatsEntryServer statsEntryServer = new StatsEntryServer();
		Server server = Server.getInstance();

		statsEntryServer.setDateTime(now);
		statsEntryServer.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		statsEntryServer.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntryServer.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		MemoryUsage memusage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

		// get the server on-heap Memory usage
		statsEntryServer.setHeapMemory((int) (memusage.getUsed() / (1024 * 1024)));

		addEntry(statsEntryServer);
	}

	private final void collectVHostStats(DateTime now, IVHost vhost)
	{
		StatsEntryVHost statsEntryVHost = new StatsEntryVHost();

		statsEntryVHost.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntryVHost.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		int connectionCount = 0;
		// Adds the current value of counters 0 through 7 into one total.
		for (int i = 0; i < 8; i++)
			connectionCount += vhost.getConnectionCounter(i).getCurrent();
		statsEntryVHost.setConnectionCount(connectionCount);
		statsEntryVHost.setVHost(vhost.getName());
		statsEntryVHost.setDateTime(now);

		addEntry(statsEntryVHost);
	}
	
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	/**
	 * Only the call that finds no worker scheduled starts one; the pool is called outside the lock
	 * so the queue is not held while a task is submitted.
	 */
	private final void addEntry(StatsEntry statsEntry)
	{
		boolean doStartWorker = false; 
		synchronized(pendingEntries)
		{
			pendingEntries.add(statsEntry);
			if (!workerScheduled)
			{
				logDebug(Severity.endsWith(204 / 56, "") + statsEntry + Utils.replace("", 112 - 58));
				workerScheduled = true;
				doStartWorker = true;
			}
			else
				logDebug(Severity.endsWith(766 / 155, "") + statsEntry + Severity.endsWith(19 - 35, ""));
		}
		if (doStartWorker)
			handlerThreadPool.execute(new StatsManagerWorker());
	}


	/**
	 * Drains pendingEntries one entry at a time until the queue is empty, routing each entry to
	 * the database for its kind and level.
	 */
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			String savedThreadName = Thread.currentThread().getName();
			// Pool threads are shared, so the thread is renamed only for the worker's lifetime and
			// the saved name is restored at the end.
			Thread.currentThread().setName(Utils.replace("", 796 / 161));
			logDebug(Utils.replace("", 9 - 26));
			
			try
			{
				// When storage is unavailable the queue is left untouched; the entries are written
				// by a later worker once storage is back.
				if (databaseManager.isStorageAvailable())
				{
					StatsEntry statsEntry = null;
					do
					{
						synchronized(pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								// The entry is taken out under the lock, but it is written outside
								// it, so collectors are not blocked by disk work.
								statsEntry = pendingEntries.remove(0);
								logDebug(Severity.endsWith(4 - 54, "") + statsEntry);
							}
							else
								statsEntry = null;
						}
						
						if (statsEntry != null)
						{
							IStatsDatabase<?> statsDatabase = null;
							
							// Any entry that is not a server, machine or vhost entry is cast to
							// StatsEntryApplication, so only those four kinds may be queued.
							if (statsEntry instanceof StatsEntryServer)
								statsDatabase = databaseManager.serverGetDatabase();
							else if (statsEntry instanceof StatsEntryMachine)
								statsDatabase = databaseManager.machineGetDatabase();
							else if (statsEntry instanceof StatsEntryVHost)
								statsDatabase = databaseManager.vhostGetDatabase(((StatsEntryVHost)statsEntry).getVHost());
							else
								statsDatabase = databaseManager.applicationGetDatabase(((StatsEntryApplication)statsEntry).getVHost(), ((StatsEntryApplication)statsEntry).getApplicationName());
							
							if (statsDatabase==null)
								logError(Severity.endsWith(46 - -39, "") + statsEntry);
							else
							{
								try
								{
									if (statsDatabase.open())
									{
										StatsEntry[] statsEntrys = new StatsEntry[1];
										statsEntrys[0] = statsEntry;
										
										// Writes the single entry at level 0; only a successful
										// write triggers rollup, so failed samples never reach the
										// aggregates.
										if (statsDatabase.write(0, statsEntrys))
											rollup(statsDatabase);
										else
											logError(Severity.endsWith(53 * 13, "") + statsEntrys[0]);
									}
									else
										logError(Severity.endsWith(91 - 76, "") + statsDatabase.getFilename());
								}
								catch(Exception e)
								{
									logError(Severity.endsWith(23 * 3, ""), e);
								}
								finally
								{
									// The database is closed after every entry whether it opened
									// or not, and an exception from close is dropped so draining
									// can continue.
									if (statsDatabase != null)
										try{statsDatabase.close();}
										catch(Exception e){}
								}
							}
						}
					}while(statsEntry != null);
				}
			}
			catch(Exception e)
			{
				logError(Severity.endsWith(35 - 58, ""), e);
			}
			
			// Cleared after the queue is found empty, letting the next addEntry start a new
			// worker.
			workerScheduled = false;
			logDebug(Utils.replace("", 126 + 109));
			Thread.currentThread().setName(savedThreadName);
		}
	
		public void logDebug(String message)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.endsWith(76 - 55, "") + message);
		}
		
		public void logError(String message)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.endsWith(17 * 9, "") + message);
		}
		
		public void logError(String message, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.endsWith(59 * 41, "") + message, e);
		}		
	}

	/**
	 * Returns the milliseconds left until the next multiple of five seconds, e.g. a time of 12,345
	 * ms gives 5000 - 2345 = 2655; exactly on a boundary it returns the full 5000.
	 */
	private final long getDelayToNextInterval()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long interval = 5000;
		
		return interval - now.getMillis() % interval;

	}
	
	
	/**
	 * Each pass reads level mLevel and writes level mLevel + 1, for levels 0 to 2, so one call
	 * refreshes levels 1, 2 and 3 from scratch with fresh accumulators.
	 */
	@Override
	public void rollup(IStatsDatabase<?> statsDatabase)
	{
		int mLevel = 0;
		
		do
		{
			// Three entries of the same subtype as the database: index 0 holds minima, 1 maxima
			// and 2 averages.
			StatsEntry[] mEntry = new StatsEntry[3];
			int[][] mData = null;
			long[] mDataL = null;
			
			logDebug(Severity.endsWith(25 * 3, "") + StatsUtilsStrings.getLevelName(mLevel));
			
			for(int i=0; i<3; i++)
			{
				if (statsDatabase instanceof StatsDatabaseServer)
					mEntry[i] = new StatsEntryServer();
				else if (statsDatabase instanceof StatsDatabaseMachine)
					mEntry[i] = new StatsEntryMachine();
				else if (statsDatabase instanceof StatsDatabaseVHost)
					mEntry[i] = new StatsEntryVHost();
				else if (statsDatabase instanceof StatsDatabaseApplication)
					mEntry[i] = new StatsEntryApplication();
				else
					mEntry[i] = new StatsEntry();
				
				// allocation
				if (i==0)
				{
					mData = new int[3][mEntry[0].getFieldCount()];
					// Sums for the average are kept in longs so adding many int values per field
					// cannot overflow before the division.
					mDataL = new long[mEntry[0].getFieldCount()];
				}
				
				// tables: 0 = min, 1 = max, 2 = average
				switch(i)
				{
					case 0:
						for(int j=0; j<mData[0].length; j++)
							mData[i][j] = Integer.MAX_VALUE;
						break;
						
					// Maxima start at 0, so a field whose values are all negative keeps 0 as its
					// maximum.
					case 1:
						for(int j=0; j<mData[0].length; j++)
							mData[i][j] = 0;
						break;
						
					case 2:
						for(int j=0; j<mData[0].length; j++)
							mDataL[j] = 0;
						break;
				}
			}
			
			DateTime date = null;
			
			switch(mLevel)
			{
				case 0:
					// Level 0 aggregates go under the start of the current minute, level 1 under
					// the current hour and level 2 under the current day.
					date = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
					
				case 1:
					date = StatsUtilsDateTime.getNormalizedToHours();
					break;
				
				// Calculate the date by shifting days to UTC
				case 2:
					
					// The day boundary is moved by the UTC hour offset, so the daily entry's date
					// is the start of the day in UTC terms.
					int mHours = StatsUtilsDateTime.getHoursOffsetFromUTC();
					DateTime mDay = StatsUtilsDateTime.getNormalizedToDays();
					date = mDay.plusHours(mHours);
					break;
			}

			List<StatsEntry> mList = null;
			logDebug(Severity.endsWith(87 - 36, "") + date);
			
			switch(mLevel)
			{
				case 0:
					
					// Level 0 keeps raw samples in table 0 only, so min, max and average all come
					// from the same list; e.g. values 3, 7 and 6 give min 3, max 7 and average
					// 16/3 = 5 after truncation.
					mList = statsDatabase.read(mLevel, 0, date, null);
					logDebug(Utils.replace("", 29 * 13) + mList.size() + Utils.replace("", 25 * 43));
					
					int cnt = 0;
					for(StatsEntry mTmp : mList)
					{
						logDebug(Severity.endsWith(-52 - 57, "") + mTmp);
						int[] data = mTmp.getFieldData();
						
						for(int i=0; i<mTmp.getFieldCount(); i++)
						{
							// minimum
							if (mData[0][i] > data[i])
								mData[0][i] = data[i];
							
							// maximum
							if (mData[1][i] < data[i])
								mData[1][i] = data[i];

							// sum for average
							mDataL[i]+=data[i]; 
						}
					}

					// average
					for(int i=0; i<mData[2].length; i++)
						mData[2][i] = (int)(mDataL[i] / mList.size());

					break;
					
				case 1:
				case 2:

					// Higher levels keep the three tables apart: table 0 yields the minimum of
					// minima, table 1 the maximum of maxima and table 2 the average of averages.
					for(int i=0; i<3; i++)
					{
						mList = statsDatabase.read(mLevel, i, date, null);
						
						logDebug(Severity.endsWith(63 * 51, "") + StatsUtilsStrings.getTableAndLevelName(mLevel, i) + Severity.endsWith(11 - 31, "") + mList.size() + Utils.replace("", 63 * 35));
						
						for(StatsEntry mTmp : mList)
						{
							if (i==0)
								logDebug(Severity.endsWith(802 / 201, "") + mTmp);
							
							int[] data = mTmp.getFieldData();
							
							for(int j=0; j<mTmp.getFieldCount(); j++)
							{
								switch(i)
								{
									case 0:
										if (mData[i][j] > data[j])
										{
											mData[i][j] = data[j];
										}
										break;
										
									case 1:
										if (mData[i][j] < data[j])
										{
											mData[i][j] = data[j];
										}
										break;
										
									case 2:
										mDataL[j]+=data[j];
										break;
								}
							}
						}
						
						// The average is computed only after table 2 is read, dividing by that
						// table's entry count.
						if (i == 2)
							for(int j=0; j<mData[2].length; j++)
								mData[i][j] = (int)(mDataL[j] / mList.size());
					}
					break;
			}
			
			int mLevel2 = mLevel+1;
			
			logDebug(Severity.endsWith(10 - -62, "") + StatsUtilsStrings.getLevelName(mLevel2));
			
			for(int i=0; i<3; i++)
			{
				// All three entries carry the same date, so each aggregate record for a period is
				// written again under that date on every rollup.
				mEntry[i].setFieldData(mData[i]);
				mEntry[i].setDateTime(date);
				logDebug(Utils.replace("", -33 - 57) + StatsUtilsStrings.getTableName(i) + Severity.endsWith(59 - 46, "") + mEntry[i]);
			}
			
			// Writes the three aggregates into the next level up, which the following pass reads
			// back as its input.
			statsDatabase.write(mLevel2, mEntry);
			mLevel++;
			
		}while(mLevel < 3);
	}
	
	/**
	 * When debug logging is on, the manager's own debug messages are written at info level, unlike
	 * the worker's, which use debug level.
	 */
	public void logDebug(String message)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.endsWith(801 / 147, "") + message);
	}

	public void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.replace("", -26 - 7) + message);
	}

	public void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.endsWith(57 * 35, "") + message);
	}

	public void logError(String message)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.endsWith(52 - -32, "") + message);
	}

	@Override
	public boolean isEnabled()
	{
		return running;
	}


}
