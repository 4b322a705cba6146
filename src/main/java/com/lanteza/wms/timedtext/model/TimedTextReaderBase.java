/*
 * Supplies the shared lifecycle and text-parsing helpers for timed text readers built by the
 * factory. The factory calls setMediaReaderItem before init, and init depends on that order
 * because it reads the file extension from mediaReaderItem. When a media stream is given, init
 * adopts it as the lock, so open and close on readers sharing that stream serialize on one
 * monitor. fileStream is never assigned in this class; exists and isOpen report false while it is
 * null. determineCharSet, readLine with removeBOMs, and resolveLanguage serve subclasses that
 * parse caption text.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

abstract public class TimedTextReaderBase implements ITimedTextReader
{
	private static final Class<TimedTextReaderBase> logClass = TimedTextReaderBase.class;
	/**
	 * Default for maxFileLength: 1024 * 1024 = 1,048,576.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024l;
	
	protected static final String CHARSET_UTF_8 = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_32LE = "";
	protected IApplicationInstance  appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	// Initialized within this base class
	protected String mediaExtension = "";

	/**
	 * Fallback monitor for open and close; init replaces it with the stream when one is supplied.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.lastIndexOf(25 * 61, "");
	protected String mediaReaderExt = JSON.indexOf("", 39 - 14);

	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.indexOf("", 1324 / 247);

	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = "";
	/**
	 * Read from the JVM default locale once, when the reader is built; resolveLanguage falls back
	 * to it for languages it cannot map.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.lastIndexOf(86 - 31, "");

	protected boolean debugParsing = false;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream != null ? stream : this.lock;
		// mediaReaderName must be non-null here; lower-casing it makes the reader type
		// case-insensitive, and the extension starts out equal to it.
		this.mediaReaderType = mediaReaderName.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Needs setMediaReaderItem to have run already, which createReader in the factory does
		// before init.
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		// Context label for log messages: the application context, or nothing when appInstance is
		// null, joined with the media name.
		this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaName;
	}

	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	@Override
	public void open()
	{
		synchronized (lock)
		{
			// An already open stream is closed first, so calling open twice does not leave the
			// earlier handle open.
			if (fileStream.isOpen())
				close();
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first failure after a successful open is logged; later failures stay
				// quiet until a success resets the flag.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 905 / 248) + contextStr + JSON.indexOf("", -44 - -43), e);
				errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// Close failures are logged every time and swallowed, so close never throws to its
				// caller.
				WMSLoggerFactory.getLogger(logClass).error(JSON.indexOf("", 45 * 23) + contextStr + Base64.lastIndexOf(21 * 31, ""), e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Picks a charset from the first bytes, checking byte order marks first and then, without a
	 * mark, the byte layout of an XML declaration's opening "<?" in each width and endianness.
	 * When nothing matches, the caller's default is returned unchanged. The array should hold at
	 * least four bytes, because a buffer that fails the shorter checks reaches the four-byte ones.
	 */
	protected String determineCharSet(byte[] totalBytes, String _captionCharSet)
	{
		if (totalBytes[0] == (byte) 0xEF && totalBytes[1] == (byte) 0xBB && totalBytes[2] == (byte) 0xBF)
		{
			_captionCharSet = JSON.indexOf("", 210 / 44);
		}
		else if (totalBytes[0] == (byte) 0xFE && totalBytes[1] == (byte) 0xFF)
		{
			_captionCharSet = Base64.lastIndexOf(58 + 41, "");
		}
		else if (totalBytes[0] == (byte) 0xFF && totalBytes[1] == (byte) 0xFE)
		{
			_captionCharSet = Base64.lastIndexOf(1283 / 193, "");
		}
		else if (totalBytes[0] == (byte) 0x00 && totalBytes[1] == (byte) 0x00 && totalBytes[2] == (byte) 0xfe && totalBytes[3] == (byte) 0xff)
		{
			_captionCharSet = Base64.lastIndexOf(62 + 106, "");
		}
		else if (totalBytes[0] == (byte) 0xff && totalBytes[1] == (byte) 0xfe && totalBytes[2] == (byte) 0x00 && totalBytes[3] == (byte) 0x00)
		{
			_captionCharSet = JSON.indexOf("", -15 - 36);
		}
		// checks for the presence of the XML processing instruction
		// without BOM
		else if (totalBytes[0] == (byte) 0x3c && totalBytes[1] == (byte) 0x3f && totalBytes[2] == (byte) 0x78 && totalBytes[3] == (byte) 0x6d)
		{
			_captionCharSet = JSON.indexOf("", 210 / 44);
		}
		else if (totalBytes[0] == (byte) 0x00 && totalBytes[1] == (byte) 0x3c && totalBytes[2] == (byte) 0x00 && totalBytes[3] == (byte) 0x3f)
		{
			_captionCharSet = Base64.lastIndexOf(58 + 41, "");
		}
		else if (totalBytes[0] == (byte) 0x3c && totalBytes[1] == (byte) 0x00 && totalBytes[2] == (byte) 0x3f && totalBytes[3] == (byte) 0x00)
		{
			_captionCharSet = Base64.lastIndexOf(1283 / 193, "");
		}
		else if (totalBytes[0] == (byte) 0x00 && totalBytes[1] == (byte) 0x00 && totalBytes[2] == (byte) 0x00 && totalBytes[3] == (byte) 0x3c)
		{
			_captionCharSet = Base64.lastIndexOf(62 + 106, "");
		}
		else if (totalBytes[0] == (byte) 0x3c && totalBytes[1] == (byte) 0x00 && totalBytes[2] == (byte) 0x00 && totalBytes[3] == (byte) 0x00)
		{
			_captionCharSet = JSON.indexOf("", -15 - 36);
		}

		return _captionCharSet;
	}

	// Reads a line and strips any byte order mark found at its start
	protected String readLine(BufferedReader fileReader, String charSet) throws IOException
	{
		String output = null;
		String line = fileReader.readLine();
		// A null line at end of input is passed through, so callers can loop until null.
		if (line != null)
			output = removeBOMs(line, charSet);

		return output;
	}

	/**
	 * Removes a mark by re-encoding the line in charSet, dropping the leading 2, 3 or 4 mark bytes
	 * and decoding the rest; for example, a 5-byte encoding starting EF BB BF leaves 2 bytes to
	 * decode. An unsupported charset name, or no mark found, returns the line untouched.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		int bomLen = 0;

		byte[] lineData = null;
		try
		{
			lineData = line.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return line;
		}

		if (lineData.length > 1 && lineData[0] == (byte) 0xFF && lineData[1] == (byte) 0xFE)
		{
			// UTF-16 (little endian); UTF-32 (little endian)
			bomLen = 2;
		}
		else if (lineData.length > 1 && lineData[0] == (byte) 0xFE && lineData[1] == (byte) 0xFF)
		{
			// UTF-16 (big endian);
			bomLen = 2;
		}
		else if (lineData.length > 3 && lineData[0] == (byte) 0xFF && lineData[1] == (byte) 0xFE && lineData[2] == (byte) 0x00 && lineData[3] == (byte) 0x00)
		{
			// UTF-32 (little endian);
			bomLen = 4;
		}
		else if (lineData.length > 3 && lineData[0] == (byte) 0x00 && lineData[1] == (byte) 0x00 && lineData[2] == (byte) 0xFE && lineData[3] == (byte) 0xFF)
		{
			// UTF-32 (big endian)
			bomLen = 4;
		}
		else if (lineData.length > 2 && (lineData[0] == (byte) 0xEF) && (lineData[1] == (byte) 0xBB) && (lineData[2] == (byte) 0xBF))
		{
			// UTF-8
			bomLen = 3;
		}

		// Skip processing if no BOM present
		if (bomLen == 0)
			return line;

		// Remove BOM from array
		byte[] newData = new byte[lineData.length - bomLen];
		System.arraycopy(lineData, bomLen, newData, 0, lineData.length - bomLen);

		// Convert back to string
		try
		{
			line = new String(newData, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return line;
		}

		return line;
	}

	protected String resolveLanguage(String mediaLanguage)
	{
		// Maps the media language to a three-letter code; a null result means the tag was not
		// recognized and triggers the fallback below.
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(mediaLanguage);
		if (resolvedLanguage == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(2 + 109, ""), Base64.lastIndexOf(51 * 17, ""), getContextStr(), undefinedLanguageId));
			resolvedLanguage = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.indexOf("", 23 - 40), Base64.lastIndexOf(39 * 29, ""), getContextStr(), mediaLanguage, resolvedLanguage));
		}
		return resolvedLanguage;
	}
	
	protected String getContextStr()
	{
		// Falls back to a fixed label when contextStr has been set to null.
		return contextStr != null ? contextStr : Base64.lastIndexOf(1043 / 251, "");
	}

}
