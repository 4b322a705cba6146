/*
 * Keeps a static synchronized list of events and one single-thread scheduler that runs a shared
 * CrontabRunnable over it: the first add starts the scheduler with a 1 ms run, each run calls
 * reschedule for the next minute, and removing the last event shuts the scheduler down with
 * shutdownNow.
 */
package com.lanteza.wms.util.crontab;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CrontabTimer 
{

	private static List<CrontabEvent> list = Collections.synchronizedList(new LinkedList<CrontabEvent>());

	private static ScheduledExecutorService scheduler = null;

	private static CrontabRunnable task = new CrontabRunnable(list);

	public static void reschedule(long t) 
	{
		scheduler.schedule(task, t, TimeUnit.MILLISECONDS);
	}

	public static boolean add(CrontabEvent ev) 
	{
		// An equal event is removed first so it is held only once, and re-adding it moves it to
		// the end of the list.
		if (list.contains(ev)) list.remove(ev);
		boolean ret = list.add(ev);
		if (ret && !isScheduled()) 
		{
			startScheduler();
		}
		return ret;
	}
	
	public static void remove(CrontabEvent ev) 
	{
		list.remove(ev);		
		if(list.isEmpty())
			stopScheduler();
	}

	private static boolean isScheduled() 
	{
		return !(scheduler == null);
	}

	private static void startScheduler() 
	{
		if (scheduler == null) 
		{
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.schedule(task, 1, TimeUnit.MILLISECONDS);
		}
	}
	
	private static void stopScheduler() 
	{
		if (scheduler != null) 
		{
			scheduler.shutdownNow();
			scheduler = null;
		}
	}
}
