package com.lanteza.wms.util;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class AuthenticationUtils
{
	/**
	 * Checks that the vhost's authentication config file at the given URL can be read and parsed as XML; true when it can.
	 * No setting is taken from it.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configURL)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.newDocumentBuilder().parse(configURL);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).debug("AuthenticationUtils.loadConfigFile: cannot read " + configURL + ": " + e.toString());
		}
		return false;
	}

	/** An instance of the named username/password provider class, or null if it cannot be made. */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		try
		{
			return (IAuthenticateUsernamePasswordProvider)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.createUsernamePasswordProvider: " + className, e);
		}
		return null;
	}

	/** The parameters of an HTTP authentication header (RFC 7235 auth-params: name=token or name="quoted"), names in lower case. */
	public static Map<String, String> parseAuthenticationValues(String values)
	{
		Map<String, String> result = new HashMap<String, String>();
		int pos = 0;
		int len = values.length();
		while (pos < len)
		{
			while (pos < len && (values.charAt(pos) == ',' || Character.isWhitespace(values.charAt(pos))))
				pos++;
			int eq = values.indexOf('=', pos);
			if (eq < 0)
				break;
			String name = values.substring(pos, eq).trim().toLowerCase();
			pos = eq + 1;
			StringBuilder value = new StringBuilder();
			if (pos < len && values.charAt(pos) == '"')
			{
				pos++;
				while (pos < len && values.charAt(pos) != '"')
				{
					if (values.charAt(pos) == '\\' && pos + 1 < len)
						pos++;
					value.append(values.charAt(pos++));
				}
				pos++;
			}
			else
			{
				while (pos < len && values.charAt(pos) != ',')
					value.append(values.charAt(pos++));
			}
			result.put(name, value.toString().trim());
		}
		return result;
	}
}
