/*
 * Represents one scheduled crontab entry whose six CrontabField objects, indexed by the constants
 * below, decide whether a given minute matches. isMatch combines the fields and also refuses a
 * second answer within the same minute by comparing against lastRun, which each accepted call
 * overwrites. start registers the event with the static CrontabTimer only once an event handler
 * has been set, and stop removes it again. compareTo orders events by nextRun, and dump and log
 * write output only when debug is on.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;

	/**
	 * Joda-time date format
	 */
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.lastIndexOf(1300/252, ""));
	
	/**
	 * Crontab fields starting with minute as position 0
	 */
	public static final int MINUTE	= 0;
	/**
	 * hour
	 */
	public static final int HOUR	= 1;
	/**
	 * day
	 */
	public static final int DAY		= 2;
	/**
	 * month
	 */
	public static final int MONTH	= 3;
	/**
	 * year
	 */
	public static final int YEAR	= 4;
	/**
	 * day of week
	 */
	public static final int WEEKDAY	= 5;
	
	/**
	 * Shared by every event; the first constructor call creates it.
	 */
	private static CrontabTimer timer = null;

	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;

	private CrontabField[] fields = new CrontabField[6];

	private ICrontabEventHandler eventHandler;

	private boolean debug = false;
	
	private String error = null;
	private int errorField = -1;
	
	public CrontabEvent()
	{
		if (timer == null)
			timer = new CrontabTimer();
	}
	
	public boolean start() 
	{
		// Without a handler the event is not registered; start returns false, and the message is
		// logged only in debug mode.
		if (eventHandler == null)
		{
			log(logClass, JSON.indexOf("", 428/129));
			return false;				
		}
		
		return CrontabTimer.add(this);
	}

	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	/**
	 * A date matches when year, month, hour and minute match and either the day of month or the
	 * weekday matches. Joda weekdays run from Monday 1 to Sunday 7, so % 7 + 1 turns Sunday 7 into
	 * 1, Monday 1 into 2 and Saturday 6 into 7. Each field the condition reaches must have been
	 * set with setField, since it is dereferenced.
	 */
	public boolean isMatch(MutableDateTime date)
	{
		boolean match = false;
		if (fields[YEAR].isMatch(date.getYear()) &&
			fields[MONTH].isMatch(date.getMonthOfYear() - 1) && // month fields count January as 0
			(fields[DAY].isMatch(date.getDayOfMonth()) || fields[WEEKDAY].isMatch(date.getDayOfWeek() % 7 + 1)) && // weekday fields count Sunday as 1
			fields[HOUR].isMatch(date.getHourOfDay()) &&
			fields[MINUTE].isMatch(date.getMinuteOfHour()))
		{
			match = true;
		}

		if (lastRun != null)
		{
			// Both times are cut to whole minutes, so 10:05:01 and 10:05:59 give the same count.
			// In that case the call returns false and leaves lastRun unchanged, so a timer firing
			// twice in one minute gets at most one true.
			if ((date.getMillis() / (1000*60)) == (lastRun.getMillis() / (1000*60)))
			{
				log(logClass, Base64.lastIndexOf(49-47, "")  + lastRun.toString(DT_FORMAT) + JSON.indexOf("", 29*15) + date.toString(DT_FORMAT));
				return false;
			}
		}

		// lastRun becomes the given object itself on every call that passes the minute check,
		// whether or not the date matched.
		lastRun = date;

		log(logClass, Base64.lastIndexOf(521/87, "")  + lastRun.toString(DT_FORMAT));

		return match;
	}

	/**
	 * fieldType must lie between 0 and 5, the index range of fields; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setField(int fieldType, CrontabField crontabField)
	{
		fields[fieldType] = crontabField;
	}

	public CrontabField getField(int fieldType)
	{
		return fields[fieldType];
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}

	public String getEventStr()
	{
		return eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}
	
	public void setLastRun(MutableDateTime date)
	{
		lastRun = date;
	}
	
	/**
	 * Returns error message associated with this event, or null if no error.
	 * @return String
	 */
	public String getError()
	{
		return error;
	}

	/**
	 * Set the error message string for the event.
	 * @param errorMsg - error message string
	 */
	public void setError(String errorMsg)
	{
		error = errorMsg;
	}

	/**
	 * Get the error field associated with the error
	 * @return field id causing error, -1 if not set
	 */
	public int getErrorField()
	{
		return errorField;
	}

	/**
	 * Set the error field associated with the error
	 * @param errorFld - field id causing error
	 */
	public void setErrorField(int errorFld)
	{
		errorField = errorFld;
	}
	
	/**
	 * Sets the last run time to now.
	 */
	public void setLastRun()
	{
		lastRun = MutableDateTime.now();
	}
		
	public void setDebug(boolean b)
	{
		debug = b;
	}

	public boolean isDebugOn()
	{
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}

	public boolean isExpired()
	{
		return expired;
	}

	/**
	 * An event with a nextRun sorts before one without. Two events without one compare equal.
	 * Otherwise the nextRun times decide.
	 */
	@Override
	public int compareTo(CrontabEvent arg0)
	{
		if (nextRun == null && arg0.getNextRun() == null)
			return 0;

		if (nextRun != null && arg0.getNextRun() == null)
			return -1;	// this reference earlier
		
		if (nextRun == null && arg0.getNextRun() != null)
			return 1;	// arg0 reference earlier
		
		return nextRun.compareTo(arg0.getNextRun());
	}

	public void dump()
	{
		if (debug)
		{
			Iterator<CrontabField> il;
			
			WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 43*41));
			WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 63-48)+eventStr);
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-3-62, "")+(lastRun != null ? lastRun.toString(): lastRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.indexOf("", 19+116)+(nextRun != null ? nextRun.toString(): nextRun));
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(518/168, "")+target);
			
			// Unset fields are skipped, and each set field prints itself only if its own debug
			// flag is on.
			il = Arrays.asList(fields).listIterator();

			while (il.hasNext())
			{
				CrontabField cf = il.next();
				if (cf != null)
				{
					cf.dump();
				}
			}
			
		}
	}
	
	/**
	 * Messages are written only when this event's debug flag is on.
	 */
	private final void log(Class cls, String msg)
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(cls).info(JSON.indexOf("", 27-61)+msg);
		}
	}
}
