/*
 * Compresses data in two ways: it gzips an in-memory byte array, and it packs every regular file
 * under a directory tree into one zip archive in a target directory. For the archive, zipDirectory
 * first gathers relative file names with the recursive collectFileNames, then streams each file
 * into its own zip entry through a shared 1 KB buffer. Neither method throws: toGzip catches IO
 * errors and still returns the buffer, and zipDirectory logs the failure and returns false.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	/**
	 * Copies the input in 1 KB chunks through a GZIPOutputStream into a memory buffer, so the
	 * result is the whole gzip stream. If an IOException occurs, the bytes buffered so far are
	 * returned.
	 */
	static public byte[] toGzip(byte[] input)
	{
		int read;
		ByteArrayInputStream ungzippedStream = new ByteArrayInputStream(input);
		ByteArrayOutputStream gzippedBuffer = null;
		try 
		{
			gzippedBuffer = new ByteArrayOutputStream();
			GZIPOutputStream gzippedStream = new GZIPOutputStream(gzippedBuffer);
			byte buffer[] = new byte[1024];
			while ((read = ungzippedStream.read(buffer)) >= 0) 
			{
				gzippedStream.write(buffer, 0, read);
			}
			// Make sure that the gzip stream outputs the gzip tail
			gzippedStream.close();
			gzippedBuffer.close();
		} 
		catch (IOException e) 
		{ 
		}
		
		return gzippedBuffer.toByteArray();
	}
	
	/**
	 * Returns true only when the source is an existing directory with at least one file and every
	 * file was copied. An empty or missing source returns false and creates no archive.
	 */
	static public boolean zipDirectory(String fromDirName, String toDirName, String zipFileName)
	{
		boolean res = false;
		
		ZipOutputStream fZip = null;
		FileOutputStream zipStream = null;
	    FileInputStream in = null;
		
		try
		{
			File fileOrDir = new File(fromDirName);
		    if (fileOrDir.exists() && fileOrDir.isDirectory())
		    {
		    	String dirNameToRemove = null;
		    	int index = fromDirName.lastIndexOf("");
		        if (index >= 0 && index < fromDirName.length())
		        	dirNameToRemove = fromDirName.substring(index + 1, fromDirName.length());
		        List<String> fileNames = ZipUtils.collectFileNames(fileOrDir, dirNameToRemove);
		        if (fileNames != null && fileNames.size() > 0)
		        {
		        	File toDir = new File(toDirName);
		        	// Missing parent directories of the target are created before the archive file
		        	// is opened.
		        	if (!toDir.exists())
		        		toDir.mkdirs();
		        	
					zipStream = new FileOutputStream(toDirName + "" + zipFileName);
					fZip = new ZipOutputStream(zipStream);
					byte b[] = new byte[1024];
					int count;
					
					for (String fileName : fileNames)
					{
						String rootDir;
						if (dirNameToRemove == null)
							rootDir = fromDirName;
						else 
							rootDir = fromDirName.substring(0, fromDirName.lastIndexOf(""));
						
						ZipEntry zipEntry = new ZipEntry(fileName);
						fZip.putNextEntry(zipEntry);
						
				        in = new FileInputStream(rootDir + "" + fileName);
					    while ((count = in.read(b)) > 0)
				            fZip.write(b, 0, count);
					    in.close();
					    in = null;
					}
					
					res = true;
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 32 - -9) + fromDirName + Base64.lastIndexOf(11*57, "") + toDirName + "" + zipFileName, e);
		}
		finally
		{
			try
			{
				// closeEntry finishes the last entry before close writes the archive's trailing
				// directory.
				if (fZip != null)
				{
					fZip.closeEntry();
					fZip.close();
				}
			}
			catch (Exception e)
			{
				
			}
			try
			{
				if (zipStream != null)
					zipStream.close();
			}
			catch (Exception e)
			{
				
			}
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
				
			}
		}
		return res;
	}

	/**
	 * Walks the tree depth-first and returns only regular files, each name prefixed by its parent
	 * path. Subdirectories recurse with the prefix extended by their own name, so empty
	 * subdirectories add nothing. A null from list() gives an empty result.
	 */
	private static List<String> collectFileNames(File dir, String rootDirName)
	{
		List<String> fileNames = new ArrayList<String>();
		String[] dirsAndFiles = dir.list();
		if (dirsAndFiles != null)
		{
			for (String item : dirsAndFiles)
			{
				File itemFile = new File(dir.getAbsoluteFile() + "" + item);
				if (itemFile.isFile())
					fileNames.add((rootDirName == null ? "" : rootDirName +  "") + itemFile.getName());
				else
					fileNames.addAll(ZipUtils.collectFileNames(itemFile, (rootDirName == null ? "" : rootDirName +  "") + itemFile.getName()));
			}
		}
		return fileNames;
	}
	
}
