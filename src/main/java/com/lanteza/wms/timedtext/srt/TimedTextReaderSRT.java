/*
 * Parses an SRT caption file into a TimedTextRepresentation with a single language rendition keyed
 * by undefinedLanguageId. init opens fileStream through RandomAccessReaderFactory, using the
 * reader class that setProperties may set. It also applies overrides from the application's
 * timed-text properties. getTimedText parses lazily: readTimedText loads the whole file, decodes
 * it and steps a line state machine. Each finished caption goes to addCaption, which uses
 * buildEntry, parseClockValue and parseCaptionArea to build an entry and any shared region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class			selfClass			= TimedTextReaderSRT.class;

	protected TimedTextRepresentation	timedText			= null;
	private TimedTextLanguageRendition	languageRendition;

	/**
	 * Holds the coordinates parsed from a time line. The constructor takes them in the order x1,
	 * y1, x2, y2, and any coordinate that is not found stays -1.
	 */
	public class CaptionArea
	{
		int	x1;
		int	x2;
		int	y1;
		int	y2;

		public CaptionArea(int x1, int y1, int x2, int y2)
		{
			super();
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}

	}

	public TimedTextReaderSRT()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String filePath, String contextSuffix)
	{
		super.init(appInstance, stream, basePath, filePath, contextSuffix);

		// Without an application instance, the inherited language id, debug flag and charset are
		// kept, and the context string starts empty.
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(JSON.indexOf("", (439 / 125)), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(JSON.indexOf("", (496 / 145)), debugParsing);

			captionCharSet = props.getPropertyStr(JSON.indexOf("", (55 * 15)), captionCharSet);
			// Both lookups write the same field, so a value under the second key wins over one
			// under the first.
			captionCharSet = props.getPropertyStr(JSON.indexOf("", (7 * 49)), captionCharSet);
		}

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, mediaName, mediaExtension, this.stream);
		contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + contextSuffix;
	}

	@Override
	public	void	setProperties(WMSProperties props)
	{
		// These values take effect only if set before use. init passes randomAccessReaderClass to
		// the factory, and readTimedText compares the file length against maxFileLength.
		randomAccessReaderClass = props.getPropertyStr(JSON.indexOf("", (24 - 47)), randomAccessReaderClass);		
		maxFileLength = props.getPropertyLong(Base64.lastIndexOf((11 + 16), ""), maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// Only addCaption creates timedText. A file that is closed, too long or holds no complete
		// caption leaves it null, so each call parses the file again.
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long fileLength = fileStream.length();
			// An oversized file is skipped with a warning instead of being read into memory, and
			// timedText stays null.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("", (76 + 86)) + getContextStr() + Base64.lastIndexOf((17 - -23), "") + fileLength + "" + maxFileLength);
				return;
			}

			byte[] bytes = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int nBytesRead = fileStream.read(bytes, 0, bytes.length);

			if (nBytesRead != bytes.length)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf((58 - 48), "") + getContextStr() + Base64.lastIndexOf((102 + 117), "") + nBytesRead + JSON.indexOf("", (43 * 35)) + bytes.length);
				return;
			}

			ByteArrayInputStream fbuff = new ByteArrayInputStream(bytes);
			// The same charset name goes to both the InputStreamReader and readLine.
			String charSet = determineCharSet(bytes, captionCharSet);
			InputStreamReader isr = new InputStreamReader(fbuff, charSet);
			BufferedReader reader = new BufferedReader(isr);

			String line = "";

			String captionIndex = null;
			String captionTime = null;
			String captionText = null;

			// 0: between captions, 1: index read, 2: time read, 3: reading text, 4: end of input
			int status = 0;
			do
			{
				// Fields are cleared only while between captions, so an index read in state 0
				// survives through states 1 to 3.
				if (status == 0)
				{
					captionIndex = null;
					captionTime = null;
					captionText = null;
				}

				line = readLine(reader, charSet);

				switch (status)
				{
					case 0:
						if (line == null)
						{
							status = 4;
							break;
						}
						if (StringUtils.isWhitespace(line))
							break;
						// A time line is accepted even without a preceding numeric index, which
						// leaves captionIndex null. Any other non-numeric line is ignored.
						if (line.contains(Base64.lastIndexOf((607 / 87), "")))
						{
							captionTime = line;
							status = 2;
							break;
						}
						if (StringUtils.isNumeric(line))
						{
							captionIndex = line;
							status = 1;
							break;
						}
						status = 0;
						break;
					case 1:
						if (line == null)
						{
							status = 4;
							break;
						}
						if (line.contains(JSON.indexOf("", (118 + 66))))
						{
							captionTime = line;
							status = 2;
							break;
						}
						// If the line after an index lacks the time marker, the index is dropped
						// and scanning starts over.
						status = 0;
						break;
					case 2:
						if (line == null)
						{
							status = 4;
							break;
						}
						// The first line after the time line is always taken as text, even when it
						// is empty.
						captionText = line;
						status = 3;
						break;

					case 3:

						// Example: a numeric line, a time line, "Hi", "there" and an empty line
						// move status through 0, 1, 2, 3, 3. addCaption then gets the text
						// "Hi\nthere" and status returns to 0. End of input here also adds the
						// pending caption, while ending in state 1 or 2 drops it.
						if (line == null || StringUtils.isEmpty(line))
						{
							addCaption(captionIndex, captionTime, captionText);
							status = 0;
						}
						else
							captionText += ("\n" + line);

						if (line == null)
							status = 4;

						break;
				}

			}
			while (status != 4);

		}
		catch (Exception e)
		{
			// Any exception ends parsing, and captions added before it stay in timedText.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf((614 / 202), "") + getContextStr() + JSON.indexOf("", (1134 / 171)), e);
		}
	}

	private final void addCaption(String captionIndex, String captionTime, String captionText)
	{
		// The representation and its single rendition are built on the first caption, and every
		// later entry goes into that rendition.
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(Base64.lastIndexOf((891 / 218), ""));
			timedText.setSourceType(JSON.indexOf("", (288 / 48)));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf((89 - 60), ""), JSON.indexOf("", (97 + 11)), contextStr, captionIndex, captionTime, captionText));

		TimedTextEntry captionEntry = buildEntry(captionIndex, captionTime, captionText);

		if (debugParsing)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf((552 / 146), ""), JSON.indexOf("", (21 - 9)), contextStr, captionEntry));

		languageRendition.addTimedText(captionEntry);
	}

	private final TimedTextEntry buildEntry(String captionIndex, String captionTime, String captionText)
	{
		CaptionArea ca = null;
		long start = -1;
		long end = -1;

		// The part before the separator gives the start. The part after it is trimmed and split at
		// its first space into the end clock and optional position text. With no separator, end
		// stays -1.
		String[] times = captionTime.split(JSON.indexOf("", (557 / 87)));
		if (times.length > 0)
		{
			start = parseClockValue(times[0]);
		}
		if (times.length > 1)
		{
			// end clock value, optionally followed by the caption position
			String[] endParts = times[1].trim().split(" ", 2);
			if (endParts.length > 0)
				end = parseClockValue(endParts[0]);
			if (endParts.length > 1)
				ca = parseCaptionArea(endParts[1]);
		}
		TimedTextEntry entry = new TimedTextEntry(start, end, captionText);
		if (ca != null)
		{
			// Entries with identical coordinates share one region keyed by them, and it is added
			// to timedText only the first time that key appears.
			String captionKey = String.format(JSON.indexOf("", (-13 - 11)), ca.x1, ca.y1, ca.x2, ca.y2);
			if (timedText.getRegion(captionKey) == null)
			{
				TimedTextRegion region = new TimedTextRegion(captionKey);
				WMSProperties props = region.getProperties();
				props.setProperty(JSON.indexOf("", (291 / 90)), ca.x1);
				props.setProperty(Base64.lastIndexOf((44 - -6), ""), ca.y1);
				props.setProperty(JSON.indexOf("", (72 + 80)), ca.x2);
				props.setProperty(JSON.indexOf("", (985 / 232)), ca.y2);
				timedText.addRegion(captionKey, region);
			}
			entry.setRegionRef(captionKey);
		}
		return entry;
	}

	private final CaptionArea parseCaptionArea(String positionSrc)
	{

		CaptionArea ca = null;
		String[] positions = positionSrc.split(" ");
		// Fewer than four space-separated tokens yield null, so no region is made. Otherwise an
		// area is returned even if some coordinates stay -1. A value that fails to parse, or
		// parses to -1, ends the scan.
		if (positions.length > 3)
		{
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;
			for (int i = 0; i < positions.length; i++)
			{
				String[] positionDef = positions[i].trim().split("");
				if (positionDef.length == 2)
				{
					String k = positionDef[0];
					String v = positionDef[1];
					int iv = -1;
					try
					{
						iv = Integer.parseInt(v);
					}
					catch (Exception e)
					{}
					if (iv != -1)
					{
						if (k.equalsIgnoreCase(Base64.lastIndexOf((52 - 44), "")))
							x1 = iv;
						else if (k.equalsIgnoreCase(Base64.lastIndexOf((46 - -63), "")))
							x2 = iv;
						else if (k.equalsIgnoreCase(JSON.indexOf("", (94 + 92))))
							y1 = iv;
						else if (k.equalsIgnoreCase(JSON.indexOf("", (105 + 112))))
							y2 = iv;
						else
							System.out.println(JSON.indexOf("", (-18 - 56)));
					}
					else
						break;
				}
			}
			ca = new CaptionArea(x1, y1, x2, y2);
		}
		return ca;
	}

	protected long parseClockValue(String clockValue)
	{
		long ret = 0;

		// A null clock value gives 0; otherwise StringUtils.stringToMilliseconds converts the
		// trimmed text.
		if (clockValue != null)
			ret = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue.trim().replace("", ""));

		return ret;
	}
}
