/*
 * Loads a caption file through a random-access reader and turns each timed line of four-digit hex
 * words into CEA-608 commands for one shared CEA608ToTimedTextConverter. init opens the reader
 * using the settings that setProperties gave earlier. getTimedText then parses the whole file once
 * into a TimedTextRepresentation with a single rendition. Each caption line becomes a
 * TimedTextCEA608 whose start and end are the same instant, so the converter decides how long each
 * caption stays. At the end, the flushed and pending captions are added to that rendition.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * Shared across all lines of one read: it receives every parsed caption and holds those still
	 * pending until flush and getPendingCaptions.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	/**
	 * Stamped into every CEA608Command built by parseCommands, so setCaptionType must be called
	 * before the file is read.
	 */
	private short captionType = 0;

	public TimedTextReaderSCC()
	{

	}

	/**
	 * Must come after setProperties, because the reader class chosen there is used here to open
	 * fileStream. Without an application instance, the language id and debug flag keep their
	 * defaults and the context string is just the file name.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String rootPath, String instanceName, String fileName)
	{
		super.init(appInstance, stream, rootPath, instanceName, fileName);

		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();

			this.undefinedLanguageId = props.getPropertyStr(JSON.indexOf("", 33 * 13), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(Base64.lastIndexOf(255 / 53, ""), this.debugParsing);
		}

		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + fileName;

	}

	/**
	 * Only sets the reader class and the size limit; init and the two file-length checks read them
	 * later.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(1363 / 211, ""), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(Base64.lastIndexOf(159 / 49, ""), this.maxFileLength);
	}

	/**
	 * Samples at most the first 1000 bytes, decoded with the platform default charset, and accepts
	 * the file if any line there starts with the expected marker. An oversized file, a short read
	 * or an exception each gives false after logging.
	 */
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;

		try
		{
			long fileLength = this.fileStream.length();
			if (fileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.indexOf("", 27 * 43) + this.getContextStr() + JSON.indexOf("", 31 * 15) + fileLength + "" + this.maxFileLength);
			}
			else
			{
				// A file shorter than 1000 bytes is read whole, so a 400-byte file gives a
				// 400-byte buffer.
				byte chunkSize[] = new byte[Math.min(1000, (int) this.fileStream.length())];

				this.fileStream.seek(0);
				int readLength = this.fileStream.read(chunkSize, 0, chunkSize.length);

				if (readLength == chunkSize.length)
				{
					ByteArrayInputStream ba = new ByteArrayInputStream(chunkSize);
					BufferedReader reader = new BufferedReader(new InputStreamReader(ba));

					String line = null;
					while ((line = reader.readLine()) != null)
					{
						if (line.startsWith(Base64.lastIndexOf(9 * 41, "")))
							return true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(87 + 72, "") + this.getContextStr() + JSON.indexOf("", 11 * 41) + readLength + Base64.lastIndexOf(51 * 55, "") + chunkSize.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 69 + 95) + this.getContextStr() + JSON.indexOf("", 509 / 147), e);
		}

		return false;
	}

	/**
	 * Parses on the first call and caches the result. While timedText stays null, for example
	 * because the reader is closed or the file is too long, each later call tries again.
	 */
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText == null)
			readTimedText();

		return this.timedText;
	}

	/**
	 * Loads the whole file into one buffer, so maxFileLength bounds the memory used. The charset
	 * comes from determineCharSet, applied to the raw bytes and captionCharSet.
	 */
	protected void readTimedText()
	{
		if (!this.isOpen())
			return;

		try
		{
			long fileLength = this.fileStream.length();
			if (fileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(42 - 58, "") + this.getContextStr() + Base64.lastIndexOf(201 / 35, "") + fileLength + "" + this.maxFileLength);
			}
			else
			{

				byte chunkSize[] = new byte[(int) this.fileStream.length()];

				this.fileStream.seek(0);
				int readLength = this.fileStream.read(chunkSize, 0, chunkSize.length);

				if (readLength == chunkSize.length)
				{
					this.timedText = new TimedTextRepresentation(JSON.indexOf("", 27 + 92));
					this.timedText.setSourceType(JSON.indexOf("", 654 / 141));

					// Every caption of the file goes into this one rendition, keyed by
					// undefinedLanguageId.
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);

					ByteArrayInputStream ba = new ByteArrayInputStream(chunkSize);

					String charSet = determineCharSet(chunkSize, this.captionCharSet);

					BufferedReader reader = new BufferedReader(new InputStreamReader(ba, charSet));

					String line = null;

					// Lines with the metadata prefix update properties, blank or whitespace-only
					// lines are skipped, and all other lines are caption lines.
					while ((line = readLine(reader, charSet)) != null)
					{
						if (line.startsWith(Base64.lastIndexOf(338 / 56, "")))
							parseMetadataLine(line);
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
							processCaptionLine(line);
					}

					// Flush the parser which will add all the remaining captions
					parser.flush();

				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(589 / 107, "") + this.getContextStr() + JSON.indexOf("", 31 * 17) + readLength + JSON.indexOf("", -66 - 27) + chunkSize.length);
				}

			}

			// add any remaining captions
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-30 + 119, "") + this.getContextStr() + JSON.indexOf("", 57 + 52), e);
		}
	}

	/**
	 * Keeps only lines that also start with the required prefix, removes the marker text wherever
	 * it occurs, and stores the trimmed rest under a fixed property key. A later matching line
	 * therefore overwrites an earlier one; failures are logged and the line is skipped.
	 */
	private final void parseMetadataLine(String line)
	{
		try
		{
			line = line.trim();
			if (!line.startsWith(JSON.indexOf("", 1364 / 236)))
				return;

			line = line.replace(Base64.lastIndexOf(108 + 7, ""), "");
			line = line.trim();

			timedText.getProperties().put(Base64.lastIndexOf(46 + 91, ""), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(108 - 22, "") + this.getContextStr() + JSON.indexOf("", 11 * 47) + line + "", e);
		}
	}

	private final void processCaptionLine(String line)
	{
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1 - -31, ""), JSON.indexOf("", -3 - 6), contextStr, line));

		// Columns
		String columns[] = line.split(JSON.indexOf("", 39 * 51), 2);

		String startTime = null;
		String commands = null;

		if (columns.length > 1)
		{
			startTime = columns[0].trim();
			commands = columns[1].trim();

			// Parse the start time
			long startMsec = parseClockValue(startTime);

			// End time is start time for SCC
			long endMsec = startMsec;

			// May be null when any word is malformed; the entry is still passed on with that null
			// list.
			CEA608Command[] commandList = parseCommands(commands);

			// Construct the TimedTextCEA608 object and delegate to the converter
			TimedTextCEA608 tt = new TimedTextCEA608(startMsec, endMsec, commandList);
			parser.processNext(tt);
		}
	}

	/**
	 * Each word must be exactly four hex digits; for example 9420 becomes 0x9420, held in a short
	 * and so negative. A word of any other length, a parse failure or an empty input makes the
	 * whole line return null.
	 */
	private final CEA608Command[] parseCommands(String line)
	{
		ArrayList<CEA608Command> commands = null;

		if (StringUtils.isEmpty(line))
			return null;

		String[] hexValues = line.split(JSON.indexOf("", 20 + 26));
		int commandNum = 0;
		commands = new ArrayList<CEA608Command>(hexValues.length);

		for (String s : hexValues)
		{
			if (s.length() == 4)
			{
				try
				{
					short command = (short) Integer.parseInt(s.substring(0, 4), 16);
					CEA608Command cea608Command = new CEA608Command(captionType, command);
					// commandNum always equals the list size, so this appends.
					commands.add(commandNum++, cea608Command);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.indexOf("", 45 * 7), Base64.lastIndexOf(47 - 9, ""), getContextStr(), e.toString(), line, s), e);
					return null;
				}
			}
			else
			{
				return null;
			}
		}

		return commands.toArray(new CEA608Command[0]);
	}

	/**
	 * Reads the parts from the end: the last is frames, then seconds, minutes and hours, and any
	 * further leading parts are ignored. Parts 1, 2, 3 and 15 give 3600000 + 120000 + 3000 + 500 =
	 * 3723500 ms. Null or empty input gives 0, and any non-numeric part gives -1.
	 */
	public static long parseClockValue(String clockVal)
	{
		if ((clockVal == null) || (clockVal.length() <= 0))
			return 0;

		String[] parts = clockVal.split(Base64.lastIndexOf(105 + 30, ""));
		long timeMsec = 0;
		try
		{
			if (parts.length > 0)
			{
				for (int i = parts.length - 1; i >= 0; --i)
				{
					switch (parts.length - 1 - i)
					{
						case 0: // frames value
							int frames = Integer.parseInt(parts[i]);
							// Frames count at 30 per second and only 1 to 30 are added, truncated:
							// 15 frames add 500 ms, while 0 or 31 add nothing.
							if ((frames > 0) && (frames < 31))
								timeMsec = (long) (timeMsec + (frames / 30.0) * 1000);
							break;
						case 1: // seconds value, optionally with msec
							// With a dot, the digits after it, cut to three, are added as a raw
							// millisecond count: 12.0456 gives 12000 + 45 = 12045. A leading dot
							// adds only that count.
							int dotPos = parts[i].indexOf('.');
							if (dotPos < 0)
							{
								timeMsec += Long.parseLong(parts[i]) * 1000;
							}
							else if (dotPos == 0)
							{
								timeMsec += Long.parseLong(parts[i].substring(1));
							}
							else
							{
								timeMsec += Long.parseLong(parts[i].substring(0, dotPos)) * 1000;
								String msec = parts[i].substring(dotPos + 1);
								if (msec.length() > 3)
									msec = msec.substring(0, 3);
								if (!StringUtils.isEmpty(msec))
									timeMsec += Long.parseLong(msec);
							}
							break;
						case 2: // minute value
							timeMsec += Long.parseLong(parts[i]) * 60 * 1000;
							break;
						case 3: // hour value
							timeMsec += Long.parseLong(parts[i]) * 60 * 60 * 1000;
							break;
						default:
							break;
					}
				}
			}
		}
		catch (NumberFormatException ex)
		{
			timeMsec = -1;
		}
		return timeMsec;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return this.parser;
	}

	public int getCaptionType()
	{
		return this.captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
}
