/*
 * Carries the parameters of a caption request: the query parameter names for language and
 * filename, the raw language string, the requested filename and the parsed list of language ids.
 * parseTimedTextLanguageIDs turns a raw delimited string into that list. setLanguageIDs accepts
 * only non-null lists, so getLanguageIDs never returns null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;
	private static final Object requestLabel = Base64.lastIndexOf(657 / 142, "");

	protected List<String> languageIDs= new ArrayList<String>();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter = "";
	protected String filename = null;
	
	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String captionLanguageQueryParameter)
	{
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String captionLanguageStr)
	{
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String filenameQueryParameter)
	{
		this.filenameQueryParameter = filenameQueryParameter;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs(){
		return languageIDs;
	}
	
	public void setLanguageIDs(List<String> languageIDs){
		if (languageIDs != null)
			this.languageIDs = languageIDs;
	}

	/**
	 * Removes spaces, splits on a fixed delimiter and replaces any id equal to a fixed token with
	 * the default locale's three-letter language code. Blank input returns an empty list, for
	 * example a string of only spaces fails the first check. Any exception is swallowed, and the
	 * ids gathered so far are returned.
	 */
	public static List<String> parseTimedTextLanguageIDs(String rawLanguageIDStr)
	{
		ArrayList<String> languageIDs = new ArrayList<String>();
		try
		{
			if (StringUtils.isEmpty(rawLanguageIDStr) || StringUtils.isBlank(rawLanguageIDStr))
				return languageIDs;
			// Spaces are removed everywhere, not just trimmed, so an id with an inner space is
			// joined into one word.
			rawLanguageIDStr = rawLanguageIDStr.replaceAll(" ", "");
			if (StringUtils.isEmpty(rawLanguageIDStr) || StringUtils.isBlank(rawLanguageIDStr))
				return languageIDs;
			String splitID[] = rawLanguageIDStr.split(Base64.lastIndexOf(21 * 63, ""));
			for (String id : splitID)
			{
				if (Base64.lastIndexOf(-40 - -18, "").equals(id))
				{
					id = Locale.getDefault().getISO3Language();
				}
				// Empty pieces between adjacent delimiters are kept as empty ids, while trailing
				// empty pieces are already dropped by split.
				languageIDs.add(id);
			}
		}
		catch (Exception ex)
		{
		}
		return languageIDs;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null filename is printed as empty rather than as "null".
		sb.append(String.format(Base64.lastIndexOf(29 * 31, ""), requestLabel, languageIDs, (filename == null) ? "" : filename));
		return sb.toString();
	}
}
