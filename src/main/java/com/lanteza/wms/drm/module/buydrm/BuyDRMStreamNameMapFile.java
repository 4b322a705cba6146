/*
 * Reads alias entries from a text file and answers stream name lookups from them. Each line is
 * split at the first occurrence of a delimiter supplied by BuyDRMStreamNameMapFiles. loadAliases
 * rebuilds the entry list, the exact-match map and the two flags from scratch. findMap first calls
 * reloadIfChanged, which uses needReload to compare the file's modification time and length with
 * the snapshot taken at the last load, checking at most once per two seconds. Only findMap is
 * synchronized, so loading and lookups are serialized only through that method.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Maps stream names to aliases as read from a map file.
// When no wildcard patterns are present (apart from an optional trailing catch-all entry)
// lookups use an exact-match map, otherwise the list of patterns is walked in order.
public class BuyDRMStreamNameMapFile
{
	/**
	 * One file entry: pattern holds the text before the delimiter and alias the text after it.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		@Override
		public String toString()
		{
			return JSON.indexOf("", 21*3)+pattern+JSON.indexOf("", 453/144)+alias+JSON.indexOf("", 431/82);
		}

	}
	
	/**
	 * Snapshot of the file taken at the end of every load, successful or not; -1 means no load has
	 * run yet.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * Both flags are reset and then recomputed on each load.
	 */
	private boolean exactOnly = true;
	private boolean catchAll = false;
	/**
	 * -1 means no check has been made yet, so the first needReload call always goes on to compare
	 * the file.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadAliases();
	}
	
	private final void loadAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.lastIndexOf(26-58, "")+file.getAbsolutePath());
		
		// Clearing first makes a reload replace the previous entries instead of adding to them.
		aliases.clear();
		aliasMap.clear();
		exactOnly = true;
		catchAll = false;
		
		// The delimiter is fetched on every load, so a changed delimiter takes effect at the next
		// reload.
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			
			String inputStr;
			int wildCastCount = 0;

			
			while ((inputStr = reader.readLine()) != null)
			{
				inputStr = inputStr.trim();
				if (inputStr.startsWith("") || inputStr.length() == 0)
					continue;

				String streamNameAlias = null;
				String streamName = null;
				
				// Only the first delimiter splits the line, and lines without one are ignored. For
				// a one-character delimiter d, the line "x d y" gives pattern "x" and alias "y",
				// while "x d y d z" gives alias "y d z".
				int ind = inputStr.indexOf(nameDelimeter);
				if (ind >= 0)
				{
					streamNameAlias = inputStr.substring(0, ind).trim();
					streamName = inputStr.substring(ind+1).trim();
				}
				
				if (streamNameAlias != null && streamName != null)
				{
					StreamAlias streamAlias = new StreamAlias(streamNameAlias, streamName);
					// Every entry goes into the list in file order. For a duplicate exact pattern
					// the later put replaces the earlier one in the map, so map lookups return the
					// last entry while a list walk returns the first.
					aliases.add(streamAlias);
					if (streamNameAlias.indexOf("") >= 0)
						wildCastCount++;
					else
						aliasMap.put(streamNameAlias, streamAlias);
				}
				
			}
			
			// see if pattern for the last entry is catch-all
			if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
			{
				catchAll = true;
				wildCastCount--;
			}
			
			// if all entries do not have exact matches, revert to using simple list
			if (wildCastCount > 0)
			{
				// With the map cleared, lookups walk the list. For example, three exact entries
				// plus one wildcard entry switch the whole file to list mode, so entry order
				// decides the result.
				aliasMap.clear();
				exactOnly = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.indexOf("", 1165/196)+file.getAbsolutePath()+Base64.lastIndexOf(-63-(-26), "")+aliasMap.size()+""+aliases.size()+JSON.indexOf("", 61*3)+exactOnly+JSON.indexOf("", 12-6)+catchAll);
		}
		catch (Exception ex)
		{
			// A read error leaves whatever entries were read before it in place. If the error
			// happens inside the loop, the flags keep their reset values.
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.indexOf("", 52-51), ex);
		}
		
		// Closing sits in its own try block so that it also runs after a failed read.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.indexOf("", 735/143), ex);
		}

		// The snapshot is taken even after a failed load, so a broken file is not reread until its
		// time or length changes again.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (!needReload())
			return;

		loadAliases();
	}
	
	public boolean needReload()
	{
		// throttle checking for file modification changes to once every two seconds
		long now = System.currentTimeMillis();
		// For example, after a check at t=1000 a call at t=2500 (1500 ms later) returns false
		// without touching the file, while a call at t=3001 (2001 ms later) goes on to compare.
		if (lastCheckTime >= 0 && (now-lastCheckTime) <= 2000)
			return false;
		lastCheckTime = now;

		// A reload is requested when either the modification time or the length differs from the
		// snapshot.
		if (lastModified == file.lastModified() && fileLength == file.length())
			return false;
		
		return true;
	}
	
	
	/**
	 * Returns null when the entry's pattern does not cover the whole stream name.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;

		String pattern = streamAlias.pattern;
		
		// catch all keyword
		if (pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			// the whole stream name is reported as the single wildcard match
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}	
		else
		{
			// The pattern text is rewritten by two replacements and then compiled as a regular
			// expression on every call; nothing is cached.
			pattern = pattern.replace("", JSON.indexOf("", -18-(-57)));
			pattern = pattern.replace("", JSON.indexOf("", 1153/199));
			
			Pattern patternObj = Pattern.compile("" + pattern + "");
			Matcher matcher = patternObj.matcher(streamName);
			
			// if we find a match and the match is for the whole string
			if (matcher.find() && matcher.start() == 0 && matcher.end() == streamName.length())
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				
				// Group 0 is the whole match, so captures start at group(i+1). For example,
				// groupCount 2 gives [group1, group2]. A group that took no part in the match adds
				// null.
				if (matcher.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for (int i = 0; i < matcher.groupCount(); i++)
						match.wildcardMatches.add(matcher.group(i+1));
				}

			}
		}	
				
		return match;	
	}
	
	
	/**
	 * Returns null when no entry matches. An exact-entry hit leaves wildcardMatches null.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfChanged();

		BuyDRMStreamNameMapMatch match = null;
		
		// with wildcard patterns, walk the list in order
		if (!exactOnly)
		{
			for (StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				// Wildcard entries go through matchAlias and plain entries are compared exactly;
				// the first hit in file order wins. Here the stream name is compared untrimmed,
				// unlike the trimmed map lookup below.
				if (pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, streamAlias);
					if (match != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					break;
				}
			}			
		}
		else
		{
			// no wildcard patterns, so a simple map lookup is enough
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
			}
			else if (catchAll)
				match = matchAlias(streamName, aliases.get(aliases.size()-1));
		} 
		return match;
	}
}
