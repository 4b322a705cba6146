/*
 * Matches source names against a wildcard pattern in which each * stands for any run of
 * characters, and all other text is taken literally.
 */
package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

public class MediaCacheSourceFilter
{
	private Pattern regex = null;

	public MediaCacheSourceFilter(String pattern)
	{
		StringBuilder sb = new StringBuilder();
		// A limit of -1 keeps empty pieces, so a leading or trailing * still yields .*; for
		// example, "a*" splits into [a, ""].
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(".*");
			sb.append(Pattern.quote(parts[i]));
		}
		this.regex = Pattern.compile(sb.toString());
	}

	public boolean isMatch(String sourceName)
	{
		// matches() requires the whole name to fit the pattern; a null name gives false instead of
		// an exception.
		return sourceName != null && regex.matcher(sourceName).matches();
	}
}
