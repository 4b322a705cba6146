/*
 * Text helpers for caption conversion: splitting on or replacing HTML line breaks, stripping tags,
 * wrapping text to a width, and formatting WebVTT cues and timestamps. All methods are static and
 * keep no state; null text gives an empty list or null.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

public class TimedTextConversionUtils
{
	/**
	 * Matches <br>, <BR/> and <br /> in any letter case.
	 */
	private static final Pattern HTML_BREAK = Pattern.compile("(?i)<br\\s*/?>");
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> ret = new ArrayList<String>();
		if (text == null)
			return ret;
		// The limit of -1 keeps trailing empty strings, so "a<br>" gives ["a", ""].
		for (String part : HTML_BREAK.split(text, -1))
			ret.add(part);
		return ret;
	}

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		// quoteReplacement makes any $ or \ in the replacement literal instead of a group
		// reference.
		return HTML_BREAK.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}

	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		// Removes only complete <...> tags; a lone < with no closing > stays.
		return HTML_TAG.matcher(text).replaceAll("");
	}

	// Breaks text into lines of at most maxChars characters, at spaces where there are any
	public static List<String> breakTextIntoLines(String text, int maxChars)
	{
		List<String> ret = new ArrayList<String>();
		if (text == null)
			return ret;
		String rest = text.trim();
		while (rest.length() > maxChars && maxChars > 0)
		{
			// For "hello big world" with maxChars 8, the last space at or before index 8 is at 5,
			// giving "hello". "big world" is still 9 long, so its space at 3 gives "big", then
			// "world".
			int pos = rest.lastIndexOf(' ', maxChars);
			// With no space to break at, the line is cut hard at maxChars; a maxChars of zero or
			// less returns the trimmed text as one line.
			if (pos <= 0)
				pos = maxChars;
			ret.add(rest.substring(0, pos).trim());
			rest = rest.substring(pos).trim();
		}
		if (rest.length() > 0)
			ret.add(rest);
		return ret;
	}

	// A WebVTT cue: its timing line, its text and a blank line
	public static String formatWebVTTCaption(TimedTextWebVTT cue)
	{
		if (cue == null)
			return null;
		String text = cue.getText() == null ? "" : cue.getText();
		return formatWebVTTTime(cue.getStartTime()) + " --> " + formatWebVTTTime(cue.getEndTime()) + "\n" + text + "\n\n";
	}

	// hh:mm:ss.ttt
	public static String formatWebVTTTime(long millis)
	{
		if (millis < 0)
			millis = 0;
		// For 3723004 ms: 1 hour, 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds and 4 ms, giving
		// 01:02:03.004; hours above 99 widen the first field.
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}
}
