package com.lanteza.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * The Class JSON.
 * 
 * Wrapper utility class for reading typed values from a parsed JSON object.
 * 
 */
public class JSON
{
	
	/** The entries. */
	private Map<String,Object> entries = null;

	/**
	 * Instantiates a new JSON object.
	 */
	public JSON()
	{
	}

	/**
	 * Instantiates a new JSON object from the passed-in JSON string.
	 * 
	 * @param json the json
	 * 
	 * @throws JsonParseException the json parse exception
	 * @throws JsonMappingException the json mapping exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public JSON(String json) throws JsonParseException, JsonMappingException, IOException
	{
		readValues(json);
	}

	/**
	 * Read values.
	 * 
	 * @param json the json
	 * 
	 * @throws JsonParseException the json parse exception
	 * @throws JsonMappingException the json mapping exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@SuppressWarnings("unchecked")
	public void readValues(String json) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,true);
		
		entries = mapper.readValue(json, Map.class);
	}

	/**
	 * Gets the entries of the JSON object.
	 * 
	 * @return the entrys
	 */
	public Map<String,Object> getEntrys()
	{
		return entries;
	}

	/**
	 * Contains key.
	 * 
	 * @param key the key
	 * @return true, if successful
	 */
	public boolean containsKey(String key)
	{
		return entries.containsKey(key);
	}

	/**
	 * Gets the string object associated with the passed-in key.
	 * 
	 * @param key the key
	 * @return the string
	 */
	public String getString(String key)
	{
		return (String)entries.get(key);
	}
	

	/**
	 * Gets the string object associated with the passed-in key, returning the
	 * default value if any parsing error occurs.
	 * 
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the string
	 */
	public String getString(String key, String defaultValue)
	{
		String ret = defaultValue;
		try
		{
			ret = getString(key);
			if (ret == null)
			{
				ret = defaultValue;
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Gets the boolean object associated with the passed-in key.
	 * 
	 * @param key the key
	 * @return the boolean
	 */
	public boolean getBoolean(String key)
	{
		boolean ret = false;

		Object value = entries.get(key);
		if(value instanceof Boolean)
		{
			ret = (Boolean)value;
		}
		else
		{
			if(value instanceof Integer)
			{
					ret = ((Integer)value).intValue()!=0;
			}
			else
			{
				String boolVal = ((String)value).trim().toLowerCase();
				
				if(boolVal.equals(unscramble("jmud", 13 - -17)) || boolVal.equals(unscramble("", 837 / 148)))
					ret=true;
				else if(boolVal.equals(Base64.unscramble(11 + 30, "")) || boolVal.equals(unscramble("``", -7 - -53)))
					ret=false;
				else
					ret = parseIntValue(boolVal)!=0;
			}
		}

		return ret;
	}

	/**
	 * Gets the boolean object associated with the passed-in key, returning the
	 * default value if any parsing error occurs.
	 * 
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the boolean
	 */
	public boolean getBoolean(String key, boolean defaultValue)
	{
		boolean ret = defaultValue;

		try
		{
			ret = getBoolean(key);
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Gets the int object associated with the passed-in key.
	 * 
	 * @param key the key
	 * @return the int
	 */
	public int getInt(String key)
	{
		int ret;

		Object value = entries.get(key);
		if(value instanceof Integer)
		{
			ret = (Integer)value;
		}
		else if(value instanceof Long)
		{
			ret = ((Long)value).intValue();
		}
		else if(value instanceof Double)
		{
			ret = ((Double)value).intValue();
		}
		else
		{
			ret = parseIntValue(value);
		}
		
		return ret;
	}

	/**
	 * Gets the int object associated with the passed-in key, returning the
	 * default value if any parsing error occurs.
	 * 
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the int
	 */
	public int getInt(String key, int defaultValue)
	{
		int ret = defaultValue;
		try
		{
			ret = getInt(key);
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Gets the long object associated with the passed-in key.
	 * 
	 * @param key the key
	 * @return the long
	 */
	public long getLong(String key)
	{
		long ret = 0;
		Object value = entries.get(key);
		if (value instanceof Long)
		{
			ret = (Long)value;
		}
		else if (value instanceof Integer)
		{
			ret = ((Integer)value).longValue();
		}
		else if (value instanceof Double)
		{
			ret = ((Double)value).longValue();
		}
		else
		{
			int radix = 10;
			String strValue = ((String)value).trim();
			if(strValue.startsWith(Base64.unscramble(870 / 192, "4}")))
			{
				radix = 16;
				strValue = strValue.substring(2);
			}
			else if(strValue.startsWith("")) 
			{
				radix = 16;
				strValue = strValue.substring(1);
			}
			else
				radix = 10;
			ret = Long.parseLong(strValue,radix);
		}
		
		return ret;
	}
	
	/**
	 * Gets the long object associated with the passed-in key, returning the
	 * default value if any parsing error occurs.
	 * 
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the long
	 */
	public long getLong(String key, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			ret = getLong(key);
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Gets the double object associated with the passed-in key.
	 * 
	 * @param key the key
	 * 
	 * @return the double
	 */
	public double getDouble(String key)
	{
		double ret = 0;
		Object value = entries.get(key);
		if (value instanceof Double)
		{
			ret = (Double)value;
		}
		else if (value instanceof Long)
		{
			ret = ((Long)value).doubleValue();
		}
		else if (value instanceof Integer)
		{
			ret = ((Integer)value).doubleValue();
		}
		else
		{
			ret = Double.parseDouble((String)value);
		}
		
		return ret;
	}

	/**
	 * Gets the double object associated with the passed-in key, returning the
	 * default value if any parsing error occurs.
	 * 
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the double
	 */
	public double getDouble(String key, double defaultValue)
	{
		double ret = defaultValue;
		try
		{
			ret = getDouble(key);
		}
		catch (Exception e)
		{
		}

		return ret;
	}
	
	private final int parseIntValue(Object object)
	{
		int radix = 10;
		String strValue = ((String)object).trim();
		if(strValue.startsWith(Base64.unscramble(112 - 56, ""))) 
		{
			radix = 16;
			strValue = strValue.substring(2);
		}
		else if(strValue.startsWith("")) 
		{
			radix = 16;
			strValue = strValue.substring(1);
		}
		else
			radix = 10;
		long val = Long.parseLong(strValue,radix);
		return Long.valueOf(val).intValue();
	}
	
	/**
	 * Returns the passed-in string unchanged.
	 */
	public static String indexOf(String value, int key)
	{
		return value;
	}

	/**
	 * XORs each character with a running key masked by a fixed bit mask.
	 */
	public static String unscramble(String s, int key)
	{
		int shift = 2 + 2;
		char[] chars = s.toCharArray();
		int length = chars.length;
		int mask = (shift << shift + 1) - 1 ^ 0x20;
		for (int index = 0; index != length; index++)
		{
			chars[index] = (char) (key & mask ^ chars[index]);
			key++;
		}
		return String.valueOf(chars, 0, length).intern();
	}
}
