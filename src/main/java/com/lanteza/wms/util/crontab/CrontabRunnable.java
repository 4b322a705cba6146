/*
 * Runs one scheduling pass: it reads the clock once, fires the handler of every event in the
 * shared list whose schedule matches that time, then asks CrontabTimer to run it again at the
 * start of the next minute, so the task re-arms itself rather than repeating at a fixed rate.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable 
{

	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	
	protected List<CrontabEvent> list;

	public CrontabRunnable(List<CrontabEvent> list) 
	{
		this.list = list;
	}

	@Override
	public void run() 
	{
		boolean debug = false;
		long t1 = 0;

		MutableDateTime dt = MutableDateTime.now();

		if (debug) WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("",-48 - -57) + dt.toString(CrontabEvent.DT_FORMAT));
		
		for (CrontabEvent ev : list)
		{
			// debug ends up holding the last event's flag, which decides whether the delay is
			// logged after the loop.
			debug = ev.isDebugOn();
			
			if (ev.isMatch(dt))
			{
				ICrontabEventHandler eh = ev.getEventHandler();
				if(eh != null)
					eh.onCronEvent(ev);
			}
		}

		// reschedule for the start of the next minute
		dt = MutableDateTime.now();
		long t2 = dt.getMillis();
		// e.g. at 10:15:42.300 the floor is 10:15:00 and one minute on gives 10:16:00, so t1 =
		// 17700 ms.
		dt.minuteOfDay().roundFloor().addMinutes(1);
		t1 = dt.getMillis() - t2;			
		
		if (t1 < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(736 / 225,""));
			t1 = 1;
		}
		
		if (debug) WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(47 - -48,"") +  t1 + Base64.lastIndexOf(57 * 43,""));
		
		CrontabTimer.reschedule(t1);

	}
}
