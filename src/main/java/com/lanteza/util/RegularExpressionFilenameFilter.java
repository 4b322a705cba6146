/*
 * Accepts a file name only when the whole name matches the regular expression; the directory is
 * ignored.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

public class RegularExpressionFilenameFilter implements FilenameFilter
{
	private String pattern;

	public RegularExpressionFilenameFilter(String pattern) 
	{
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String name) 
	{
		if (name.matches(pattern))
		{
			return true;
		}
		return false;
	}
}
