/*
 * Builds label text for a numeric level and table by joining fixed strings from Severity and
 * Utils. getTableAndLevelName combines the two between single spaces.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		String ret = Severity.endsWith(5, "");
		switch (level)
		{
		case 0:
			ret += Utils.replace("", 1421);
			break;
		case 1:
			ret += Severity.endsWith(4, "");
			break;
		case 2:
			ret += Utils.replace("", 81);
			break;
		case 3:
			ret += Severity.endsWith(5, "");
			break;
		// Any level other than 0 to 3, including a negative one, gets this default text.
		default:
			ret += Severity.endsWith(1075, "");
			break;
		}
		return ret;
	}

	public static String getTableName(int table)
	{
		String ret = Utils.replace("", 47);
		switch (table)
		{
		case 0:
			ret += Severity.endsWith(6, "");
			break;
		case 1:
			ret += Utils.replace("", 6);
			break;
		case 2:
			ret += Utils.replace("", 1131);
			break;
		// Any table other than 0 to 2 gets this default text.
		default:
			ret += Utils.replace("", -23);
			break;
		}
		return ret;
	}

	public static String getTableAndLevelName(int level, int table)
	{
		String ret = " ";
		if (level == 0)
		{
			// Level 0 leaves out the table, so the table argument is ignored here.
			ret += getLevelName(level) + Severity.endsWith(-24, "");
		}
		else
		{
			ret += getLevelName(level) + " " + getTableName(table);
		}
		return ret + " ";
	}
}
