/*
 * Accepts a file name only when it ends with a dot followed by the stored extension, compared
 * case-sensitively; the directory argument is ignored.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

/** 
 * Implementation of FilenameFilter to filter by extension
 */

public class FileExtensionFilenameFilter implements FilenameFilter
{
	private String extension;

	public FileExtensionFilenameFilter(String ext) 
	{
		extension = ext;
	}

	@Override
	public boolean accept(File dir, String name) 
	{
		if (name.endsWith("."+extension)) 
			return true;
		return false;
	}
}
