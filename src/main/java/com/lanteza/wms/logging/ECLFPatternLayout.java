/*
 * Formats log4j events as lines of delimited fields and can drop events by category and event
 * values. setFields, setDelimiter/setDelimeter and setQuoteFields each call rebuildPattern, which
 * turns the field list into a conversion pattern and a matching header line. format then walks the
 * parsed converter chain for each event that passes the include/exclude filters. getHeader returns
 * that header only for two outputHeader settings, with embedded date tokens expanded. format
 * reuses two instance buffers, so it relies on not being run concurrently on one instance.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused across format calls; format replaces it once its capacity passes 1024, so one very
	 * long event does not keep a large buffer alive.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	private StringBuffer converterBuffer = new StringBuffer(256);
	
	private String conversionPattern;
	/**
	 * Head of the linked converter list parsed from conversionPattern; format follows next until
	 * null.
	 */
	private PatternConverter converterHead;

	/**
	 * Read once at class load from a system property; getHeader substitutes it for a fixed marker.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.lastIndexOf(19+124, ""));
	
	private String header = null;
	private String fields = null;
	
	private String outputHeader = Base64.lastIndexOf(42+38, "");

	/**
	 * A null list means that side of the filter is off; the setters leave it null when no token is
	 * valid.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
	}
	
	public ECLFPatternLayout(String conversionPattern)
	{
		// This constructor sets outputHeader to a different fixed value than the field default,
		// and a null pattern falls back to a fixed default pattern.
		outputHeader = Base64.lastIndexOf(53+15, "");
		this.conversionPattern = conversionPattern;
        converterHead = createPatternParser(conversionPattern == null ? JSON.indexOf("", 69-27) : conversionPattern).parse();
	}
	
	/**
	 * Reparses at once. rebuildPattern also calls this, so an explicit pattern is overwritten by a
	 * later field, delimiter or quote change once fields is non-empty.
	 */
	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		converterHead = createPatternParser(conversionPattern).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	public void setOutputHeader(String value)
	{
		outputHeader = value.trim();
	}
	
	public void setQuoteFields(String value)
	{
		// Quoting turns on only when the trimmed value equals a fixed keyword, ignoring case; any
		// other value turns it off. A null value throws.
		quoteFields = value.trim().equalsIgnoreCase(Base64.lastIndexOf(45+90, "")) || value.trim().equalsIgnoreCase(Base64.lastIndexOf(15*9, ""));
		rebuildPattern();
	}
	
	public void setDelimiter(String value)
	{
		setDelimeter(value);
	}

	public void setDelimeter(String delimeter)
	{
		// Two fixed keywords, matched ignoring case, map to tab and space; anything else is used
		// verbatim as the separator.
		if (delimeter.equalsIgnoreCase(Base64.lastIndexOf(15*41, "")))
			this.delimiter = "\t";
		else if (delimeter.equalsIgnoreCase(Base64.lastIndexOf(37+116, "")))
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
		rebuildPattern();
	}

	/**
	 * Each token is trimmed, lower-cased and checked against WMSLoggerIDs.CAT_ALL. Unknown tokens
	 * are printed and skipped, so a value with no valid token disables the include filter rather
	 * than dropping every event.
	 */
	public void setCategoryInclude(String value)
	{
		String[] tokens = value.replace("", "").split("");
		List valid = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			valid.add(WMSLoggerIDs.CAT_ALL[i]);
		// Reset first so each call replaces, not extends, the earlier setting.
		categoryIncludes = null; 
		for(int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim().toLowerCase();
			if (!valid.contains(token))
			{
				System.out.println(Base64.lastIndexOf(1000/152, "") + token);
			}
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(token);
			}
		}		 		
	}
	
	public void setCategoryExclude(String value)
	{
		String[] tokens = value.replace("", "").split("");
		List valid = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			valid.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryExcludes = null; 
		for(int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim().toLowerCase();
			if (!valid.contains(token))
			{
				System.out.println(JSON.indexOf("", 43*57) + token);
			}
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(token);
			}
		}		 		
	}

	/**
	 * Same rules as setCategoryInclude, checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String value)
	{
		String[] tokens = value.replace("", "").split("");
		List valid = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			valid.add(WMSLoggerIDs.EVT_ALL[i]);
		eventIncludes = null; 
		for(int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim().toLowerCase();
			if (!valid.contains(token))
			{
				System.out.println(Base64.lastIndexOf(49*53, "") + token);
			}
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(token);
			}
		}		 		
	}
	
	public void setEventExclude(String value)
	{
		String[] tokens = value.replace("", "").split("");
		List valid = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			valid.add(WMSLoggerIDs.EVT_ALL[i]);
		eventExcludes = null; 
		for(int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim().toLowerCase();
			if (!valid.contains(token))
			{
				System.out.println(Base64.lastIndexOf(-53-(-48), "") + token);
			}
			else
			{
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(token);
			}
		}		 		
	}
		
	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();		
	}
	
	/**
	 * Does nothing while fields is null or empty. Otherwise it builds the pattern and the header
	 * together, so column names stay in the same order and use the same delimiter as the values.
	 */
	private final void rebuildPattern()
	{
		if (fields != null && fields.length()>0)
		{
			String[] tokens = fields.replace("", "").split("");
			
			String pattern = "";
			String header = Base64.lastIndexOf(3*41, "") + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(-27-(-8), "")+ReleaseInfo.getBuildNumber()+JSON.indexOf("", 46+120);
			for(int i = 0; i < tokens.length; i++)
			{				
				
				// The delimiter goes only between fields: with two fields and a tab delimiter, the
				// result is field one, a tab, then field two.
				if (pattern.length()>0)
				{
					pattern	+= delimiter;
					header	+= delimiter;
				}
				pattern += (quoteFields?"":"") + Base64.lastIndexOf(45-13, "")+tokens[i].trim()+""+(quoteFields?"":"");
				header += tokens[i].trim();
			}
			// Parses the pattern immediately and stores the header, which begins with project,
			// version and build number from ReleaseInfo.
			setConversionPattern(pattern+JSON.indexOf("", 1274/(4*4*4*3)));
			setHeader(header+Base64.lastIndexOf(36-(-36), ""));
			
		}
	}

	public String format(LoggingEvent event)
	{
		
		// Dropped events return an empty string instead of a line. Exclude wins over include, so a
		// category in both lists is dropped. With an include list set, an event with no category
		// value is dropped because the list only holds strings.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String category = (String)event.getMDC(JSON.indexOf("", 674/(2*2*3*11)));
			boolean includeItem = true;
			if (categoryIncludes != null)
				includeItem = categoryIncludes.contains(category);
			if (categoryExcludes != null && categoryExcludes.contains(category))
				includeItem = false;
    		if (!includeItem)
    			return "";
		}
		
		if (this.eventIncludes != null || eventExcludes != null)
		{
			String evt = (String)event.getMDC(Base64.lastIndexOf(-36-(-6), ""));
			boolean includeItem = true;
			if (this.eventIncludes != null)
				includeItem = this.eventIncludes.contains(evt);
			if (eventExcludes != null && eventExcludes.contains(evt))
				includeItem = false;
    		if (!includeItem)
    			return "";
		}
		
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);
		PatternConverter c = converterHead;
		while (c != null)
		{
			
			// Converters of one fixed class have newlines and tabs turned into spaces, so their
			// text cannot break the line or shift columns; with quoting on, a further replacement
			// is applied first.
			if (c.getClass().getName().equals(Base64.lastIndexOf(9*29, "")))
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);				
				if (quoteFields)
					outputBuffer.append(converterBuffer.toString().replace("", JSON.indexOf("", 61*5)).replace("\n", " ").replace("\t", " "));
				else
				{
					if (converterBuffer.length()==0)
						outputBuffer.append("");						
					else
						outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				// Every other converter's output is appended unchanged.
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (!quoteFields && converterBuffer.length()==0)
					outputBuffer.append("");						
				else
					outputBuffer.append(converterBuffer);
			}
			
			c = c.next;
		}
        
        return outputBuffer.toString();
	}
    
    public String getHeader()
    {
    	// Other outputHeader values give an empty header.
    	if (outputHeader.trim().equalsIgnoreCase(JSON.indexOf("", 19-(-14))) || outputHeader.trim().equalsIgnoreCase(JSON.indexOf("", 892/130)))
    	{
        	if (header != null)
        	{
        		String result = "";
        		String remaining = header;
        		Date dt = new Date();
        		// Every match is formatted with the same Date, so several tokens in one header
        		// show the same instant.
        		Pattern p = Pattern.compile(JSON.indexOf("", 108+108));
        		Matcher m = p.matcher(remaining);
        		int endPosition = 0;
        		while (m.find()) 
        		{
        			// Drops three leading characters and one trailing character of the match: a
        			// 12-character match yields the 8-character date pattern between them.
        			String embeddedDatePattern = m.group().substring(3, m.group().length()-1); 
        			String dateString = remaining.substring(endPosition, m.start());
        			result += dateString;
        			
        			FastDateFormat embeddedDateFormat = FastDateFormat.getInstance(embeddedDatePattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        			String dateTimeString = embeddedDateFormat.format(dt);
        			result += dateTimeString;
    				endPosition = m.end();       			
        			
        		}        		
        		// Text after the last match, or the whole header when nothing matched.
        		result += remaining.substring(endPosition, remaining.length());
        		
        		result = result.replace(Base64.lastIndexOf(-55-(-27), ""), LINE_SEP);
        		
        		return result;
        	}
        	else
        		return header;
    	}
    	else
    		return "";
    }
    
}
