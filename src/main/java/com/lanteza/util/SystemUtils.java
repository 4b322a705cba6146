package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System level helpers: ${name} expansion of settings, the default locale and time zones, NTP time.
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP era 0) to 1970-01-01
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} in str with its value from vars, else from the Java system properties,
	 * else from the environment; names found nowhere are left as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map vars)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				sb.append(str, pos, str.length());
				break;
			}
			String name = str.substring(start + 2, end);
			Object value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			sb.append(str, pos, start);
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return sb.toString();
	}

	/**
	 * Converts milliseconds since 1970 to a 64 bit NTP timestamp (32 bits seconds since 1900, 32 bits fraction).
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000L + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000L) << 32) / 1000L;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the Bouncy Castle security provider when it is on the class path and not yet added.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		if (Security.getProvider("BC") != null)
			return;
		try
		{
			Class<?> cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Security.addProvider((Provider)cls.getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SystemUtils.class).warn("SystemUtils.addBouncyCastleSecurityProvider: provider not available: " + e.toString());
		}
	}
}
