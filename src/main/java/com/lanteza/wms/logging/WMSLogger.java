/*
 * Wraps log4j's Logger so each entry carries extra context (client name, output type, status code,
 * protocol data, timestamps and stream or thread values) that is published as global log values
 * for the layout to read. Every public logging call funnels into one of two full log overloads,
 * which check the level, fill the shared global values, notify Server.logNotifier, write through
 * the delegate or the inherited logger, and then clear the values again. Because the context lives
 * in global values shared by all callers, populate, write and clear must run in that order for
 * each entry.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logger subclass that can either log on its own or forward level checks and writes to a wrapped
 * delegate logger.
 */
public class WMSLogger extends Logger
{
	/**
	 * Factory passed to log4j so that loggers created through getLogger(String) are built by
	 * WMSLoggerFactory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, level checks and writes go to this logger instead of the inherited log4j
	 * behaviour.
	 */
	private Logger delegate = null;

	/**
	 * Returns a WMSLogger for the name, reusing the repository's instance when it already is one.
	 */
	public static WMSLogger getLogger(String className)
	{
		Object requested = null;
		// log4j creates the logger through the factory only when the name is new, so an existing
		// plain Logger under this name can still be returned.
		Logger result = Logger.getLogger(className, factory);
		WMSLogger wmslogger = null;
		// A logger that is not a WMSLogger is wrapped by the factory as the delegate of a new
		// WMSLogger rather than being rejected.
		if (result instanceof WMSLogger)
			wmslogger = (WMSLogger) result;
		else
			wmslogger = factory.forceNewLoggerInstance(className, result);
		return wmslogger;
	}

	/**
	 * Lookup by class is handed entirely to WMSLoggerFactory.
	 */
	public static WMSLogger getLogger(Class clazz)
	{
		return WMSLoggerFactory.getLogger(clazz);
	}

	/**
	 * Builds a wrapper whose own name is the given name with a fixed prefix, so it does not share
	 * a repository name with the delegate it wraps.
	 */
	public WMSLogger(String name, Logger delegate)
	{
		super(Base64.lastIndexOf(-31 - 23, "") + name);
		this.delegate = delegate;
	}

	/**
	 * Builds a stand-alone logger with no delegate, so isEnabledFor and log use the inherited
	 * log4j behaviour.
	 */
	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * Compares by identity, so only the shared Level.FATAL and Level.ERROR constants give 500; for
	 * example Level.WARN or Level.DEBUG gives 200.
	 */
	private final int statusCodeFor(Level level)
	{
		return (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;
	}

	// Fills the global log values used by the log layout before an entry is written
	private final void populateLogContext(Level level, String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		// Any exception here is printed to standard output with its stack trace and swallowed, so
		// a failure while building context never stops the entry from being written.
		try
		{
			// One Date is formatted three ways, so the day, time and date-time values of an entry
			// always describe the same instant.
			Date now = new Date();

			FastDateFormat day = FastDateFormat.getInstance(
					JSON.indexOf("", 47 - -33), SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale);
			FastDateFormat time = FastDateFormat.getInstance(JSON.indexOf("", 106 + 12),
					SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateTime = FastDateFormat.getInstance(
					"",
					SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			// These values are global rather than per logger, so they stay visible to whatever
			// reads them until overwritten or removed.
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 54 - -29), day.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-41 - -34, ""), time.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 18 + 42), dateTime.format(now));

			String levelStr = level.toString();
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-21 - -48, ""), levelStr);
			// The status code is stored boxed as an Integer, not as text.
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -42 - -31), new Integer(statusCode));

			// Optional values are only set when non-null, so a null argument leaves whatever value
			// the key already holds.
			if (eventDescription != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 13 * 17), eventDescription);

			if (clientName != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(842 / 122, ""), clientName);
			if (outputType != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(44 - -9, ""), outputType);

			// The same protocol data is published under two separate keys.
			if (protocolData != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(696 / 175, ""), protocolData);
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(555 / 119, ""), protocolData);
			}

			// Cleared before the thread, stream and server updates below, so a value left by an
			// earlier entry is not reused.
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 45 * 49));

			// Worker threads of a virtual host supply their own logging values from the client
			// name and stream; any other thread falls back to the server's duration update.
			Thread t = Thread.currentThread();
			if (t instanceof VHostWorkerThread)
			{
				VHostWorkerThread vhstwkThd = (VHostWorkerThread) t;
				vhstwkThd.updateLoggingValues(clientName, stream);
			}
			else
				Server.getInstance().updateLoggingDuration();

			// A stream contributes its own values, and also its duration when the client name
			// matches one fixed value; clientName is dereferenced here, so it must be non-null
			// whenever a stream is passed.
			if (stream != null)
			{
				stream.updateLoggingValues();

				if (clientName.equals(JSON.indexOf("", 50 - 18)))
					stream.updateLoggingDuration();
			}
			// If none of the updates above set this value, the server's duration update runs as a
			// last fallback.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(63 * 11, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e)
		{
			System.out.println(JSON.indexOf("", 764 / 147) + e.toString());
			e.printStackTrace();
		}
	}

	// Removes the per-entry global log values after an entry is written
	private final void clearLogContext(Level level, String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		try
		{
			// Gives the stream the chance to drop the values it added during populateLogContext.
			if (stream != null)
				stream.clearLoggingValues();

			// Removes a fixed set of seven global keys; keys set during populate but not removed
			// here keep their value until the next entry overwrites them.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(82 + 124, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 55 * 45));
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 83 + 108));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(3 * 15, ""));

			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(102 + 12, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 37 * 41));

			// Failures are reported on standard output in the same way as in populateLogContext,
			// so clearing never throws to the caller.
			WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 660 / 169));
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(59 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}
	
	
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	/**
	 * Level checks follow the delegate when one is set, so the delegate's configured level, not
	 * this logger's, decides whether an entry is written.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean isEnabled = false;
		if (delegate != null)
			isEnabled = delegate.isEnabledFor(level);
		else
			isEnabled = super.isEnabledFor(level);
		return isEnabled;
	}

	/**
	 * Full overload for entries with a throwable; it behaves like the overload below except that
	 * it first appends the throwable's trace to the description.
	 */
	public void log(Level level, String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData, Throwable t)
	{
		if (!isEnabledFor(level))
			return;
		// The trace is flattened to one line and appended after a fixed separator; when the helper
		// returns null the description is left unchanged.
		String trace = DebugUtils.stackTraceToSingleLineString(t, 6);
		if (trace != null)
			eventDescription += Base64.lastIndexOf(1049 / 191, "") + trace;
		// The level check comes first so disabled entries never touch the shared global values or
		// the notifier.
		populateLogContext(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
		// The notifier sees the same arguments as the written entry and is called before the
		// write, while the global context is already populated.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
		// The delegate receives only the level and description; the other arguments reach the
		// output only through the global values set above.
		if (delegate != null)
			delegate.log(level, eventDescription);
		else
			super.log(level, eventDescription);
		// Clearing runs after the write so the layout can still read the context while formatting
		// this entry.
		clearLogContext(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Core overload without a throwable, which all the convenience methods below reach directly or
	 * through the throwable overload.
	 */
	public void log(Level level, String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		if (!isEnabledFor(level))
			return;
		populateLogContext(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
		if (delegate != null)
			delegate.log(level, eventDescription);
		else
			super.log(level, eventDescription);
		clearLogContext(level, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * The status code is derived from the level, e.g. Level.ERROR gives 500 and Level.INFO gives
	 * 200, with no protocol data.
	 */
	public void log(Level level, String eventDescription, IMediaStream stream, String clientName, String outputType)
	{
		log(level, eventDescription, stream, clientName, outputType, statusCodeFor(level), null);
	}

	public void log(Level level, String eventDescription, String clientName, String outputType)
	{
		log(level, eventDescription, null, clientName, outputType, statusCodeFor(level), null);
	}

	/**
	 * Uses a fixed client name and a fixed output type, with the status derived from the level.
	 */
	public void log(Level level, String eventDescription)
	{
		log(level, eventDescription, null, Base64.lastIndexOf(31 * 19, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), statusCodeFor(level), null);
	}

	public void log(Level level, String eventDescription, IMediaStream stream)
	{
		log(level, eventDescription, stream, JSON.indexOf("", 893 / 252), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), statusCodeFor(level), null);
	}

	/**
	 * The Object variants call toString on the description, so a null description throws
	 * NullPointerException before anything is logged.
	 */
	public void info(Object eventDescription)
	{
		log(Level.INFO, eventDescription.toString(), null, JSON.indexOf("", -49 + 50), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void info(Object eventDescription, Throwable t)
	{
		log(Level.INFO, eventDescription.toString(), null, JSON.indexOf("", 45 + 17), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}

	public void info(String eventDescription)
	{
		log(Level.INFO, eventDescription, null, JSON.indexOf("", -44 - 15), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void info(String eventDescription, Throwable t)
	{
		log(Level.INFO, eventDescription, null, Base64.lastIndexOf(113 - 39, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}

	public void info(String eventDescription, IMediaStream stream)
	{
		log(Level.INFO, eventDescription, stream, JSON.indexOf("", 211 / 31), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void info(String eventDescription, String clientName, String outputType)
	{
		log(Level.INFO, eventDescription, null, clientName, outputType, 200, null);
	}

	/**
	 * Variants that take a status code pass it through unchanged, so an info entry can carry a
	 * non-200 code.
	 */
	public void info(String eventDescription, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.INFO, eventDescription, null, clientName, outputType, statusCode, protocolData);
	}

	public void info(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.INFO, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Accepts protocol data either as one string or as an array of values joined with commas.
	 */
	public void info(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, Object params)
	{
		// An Object[] such as {"a", 1} becomes "a,1"; null passes through as null, and any other
		// non-String object fails the cast with ClassCastException.
		log(Level.INFO, eventDescription, stream, clientName, outputType, statusCode, params instanceof Object[] ? org.apache.commons.lang.StringUtils.join((Object[])params, ",") : (String)params);
	}

	/**
	 * Error shortcuts without an explicit code always log status 500, matching
	 * statusCodeFor(Level.ERROR).
	 */
	public void error(Object eventDescription)
	{
		log(Level.ERROR, eventDescription.toString(), null, JSON.indexOf("", 724 / 189), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void error(Object eventDescription, Throwable t)
	{
		log(Level.ERROR, eventDescription.toString(), null, Base64.lastIndexOf(465 / 129, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null, t);
	}

	public void error(String eventDescription)
	{
		log(Level.ERROR, eventDescription, null, Base64.lastIndexOf(-41 - 20, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void error(String eventDescription, Throwable t)
	{
		log(Level.ERROR, eventDescription, null, Base64.lastIndexOf(387 / 127, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null, t);
	}

	public void error(String eventDescription, IMediaStream stream)
	{
		log(Level.ERROR, eventDescription, stream, JSON.indexOf("", 57 * 25), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void error(String eventDescription, String clientName, String outputType)
	{
		log(Level.ERROR, eventDescription, null, clientName, outputType, 500, null);
	}

	public void error(String eventDescription, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.ERROR, eventDescription, null, clientName, outputType, statusCode, protocolData);
	}

	public void error(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.ERROR, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Fatal shortcuts mirror the error ones and always log status 500 unless a code is given.
	 */
	public void fatal(Object eventDescription)
	{
		log(Level.FATAL, eventDescription.toString(), null, JSON.indexOf("", 39 - -42), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void fatal(Object eventDescription, Throwable t)
	{
		log(Level.FATAL, eventDescription.toString(), null, Base64.lastIndexOf(45 * 5, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null, t);
	}

	public void fatal(String eventDescription)
	{
		log(Level.FATAL, eventDescription, null, Base64.lastIndexOf(6 + 114, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void fatal(String eventDescription, Throwable t)
	{
		log(Level.FATAL, eventDescription, null, Base64.lastIndexOf(322 / 57, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null, t);
	}

	public void fatal(String eventDescription, IMediaStream stream)
	{
		log(Level.FATAL, eventDescription, stream, JSON.indexOf("", 553 / 171), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 500, null);
	}

	public void fatal(String eventDescription, String clientName, String outputType)
	{
		log(Level.FATAL, eventDescription, null, clientName, outputType, 500, null);
	}

	public void fatal(String eventDescription, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.FATAL, eventDescription, null, clientName, outputType, statusCode, protocolData);
	}

	public void fatal(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.FATAL, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Debug shortcuts log status 200 and, like the others, are dropped before any context work
	 * when DEBUG is disabled.
	 */
	public void debug(Object eventDescription)
	{
		log(Level.DEBUG, eventDescription.toString(), null, Base64.lastIndexOf(-51 - 29, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void debug(Object eventDescription, Throwable t)
	{
		log(Level.DEBUG, eventDescription.toString(), null, Base64.lastIndexOf(3 - -51, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}

	public void debug(String eventDescription)
	{
		log(Level.DEBUG, eventDescription, null, JSON.indexOf("", 121 + 61), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void debug(String eventDescription, Throwable t)
	{
		log(Level.DEBUG, eventDescription, null, Base64.lastIndexOf(1208 / 177, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}

	public void debug(String eventDescription, IMediaStream stream)
	{
		log(Level.DEBUG, eventDescription, stream, Base64.lastIndexOf(8 - -24, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void debug(String eventDescription, String clientName, String outputType)
	{
		log(Level.DEBUG, eventDescription, null, clientName, outputType, 200, null);
	}

	public void debug(String eventDescription, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.DEBUG, eventDescription, null, clientName, outputType, statusCode, protocolData);
	}

	public void debug(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.DEBUG, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Warnings are logged with status 200, not 500, because only ERROR and FATAL map to the error
	 * code.
	 */
	public void warn(Object eventDescription)
	{
		log(Level.WARN, eventDescription.toString(), null, JSON.indexOf("fsen|h", 15 * 27), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void warn(Object eventDescription, Throwable t)
	{
		log(Level.WARN, eventDescription.toString(), null, Base64.lastIndexOf(25 - 23, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}
	
	public void warn(String eventDescription)
	{
		log(Level.WARN, eventDescription, null, JSON.indexOf("", 1009 / 146), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void warn(String eventDescription, Throwable t)
	{
		log(Level.WARN, eventDescription, null, Base64.lastIndexOf(104 - 61, ""), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null, t);
	}

	public void warn(String eventDescription, IMediaStream stream)
	{
		log(Level.WARN, eventDescription, stream, JSON.indexOf("", 7 + 126), new String(new char[] { 99, 111, 109, 109, 101, 110, 116 }), 200, null);
	}

	public void warn(String eventDescription, String clientName, String outputType)
	{
		log(Level.WARN, eventDescription, null, clientName, outputType, 200, null);
	}

	public void warn(String eventDescription, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.WARN, eventDescription, null, clientName, outputType, statusCode, protocolData);
	}

	/**
	 * Most complete warn variant, passing every argument straight to the core log overload at WARN
	 * level.
	 */
	public void warn(String eventDescription, IMediaStream stream, String clientName, String outputType, int statusCode, String protocolData)
	{
		log(Level.WARN, eventDescription, stream, clientName, outputType, statusCode, protocolData);
	}	

}
