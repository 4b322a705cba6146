/*
 * Abstract base for VOD timed-text providers. It keeps the name, configuration item, media reader
 * and reader context passed to init, and answers language and caption queries from the timedText
 * representation; all of these queries go through getLanguageRendition, which yields null for an
 * unknown code. A companion caption file is found lazily: getCompanionCaptionFile runs
 * determineCaptionFile once. That method expands the path and file naming rules with application
 * and media properties for each configured extension, and keeps the first reader whose file exists
 * and has valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider {
	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	protected String converterCea608Class = Base64.lastIndexOf(43 - 32, "");
	protected String converterAMFClass = Base64.lastIndexOf(405 / 88, "");
	protected String converterWebVTTClass = Base64.lastIndexOf(93 - 22, "");
	/**
	 * Three-letter ISO 639 code of the JVM's default locale, e.g. "eng" under an English locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.lastIndexOf(-22 - -54, ""));

	protected int maximumCaptionDuration = 5 * 1000;

	/**
	 * Set before any lookup is tried, so determineCaptionFile runs at most once through
	 * getCompanionCaptionFile, even when the context is invalid or nothing is found; captionFile
	 * then stays null.
	 */
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;
	protected String captionPathNamingRule = JSON.indexOf("", 738 / 126);
	protected String captionFileNamingRule = Base64.lastIndexOf(65 + 47, "");
	protected String captionCharSet = JSON.indexOf("", -30 - 56);
	protected String contextStr = "";
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";

	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String langCode) {
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(langCode);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}

	public int getNumberCaptions(String langCode) {
		TimedTextLanguageRendition languageRendition = getLanguageRendition(langCode);
		if (languageRendition == null)
			return 0;
		return languageRendition.getNumberCaptions();
	}
	
	public List<String> getFileExtensions() {
		return item.getFileExtensions();
	}

	@Override
	public List<String> getSupportedLanguageIDs() {
		// A fresh list is returned, so adding to or removing from it does not change the
		// representation's own key list.
		List<String> list = new ArrayList<String>();
		if (timedText == null)
			return list;
		List<String> langKeys = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(langKeys))
			list.addAll(langKeys);
		return list;
	}
	
	@Override
	public boolean supportsLanguage(String langCode) {
		if (timedText == null)
			return false;
		return timedText.getLanguageRendition(langCode) != null;
	}


	@Override
	public boolean supportsInterface(Class<?> iface) {
		if (iface == null)
			return false;
		// True for any interface or class this object is an instance of, including supertypes; a
		// null class answers false.
		return iface.isInstance(this);
	}
	
	
	protected String getFileExtension(String filePath) {
		String[] toks = null;
		String extension = null;
		try {
			// Yields the second token of the split. A path with no separator gives a one-element
			// array, so toks[1] throws; that case and a null path both return null.
			toks = filePath.split(JSON.indexOf("", -59 - 15));
			extension = toks[1];
			return extension;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean supportsFileExtension(String extension) {
		List<String> extensionList = getFileExtensions();
		// Exact, case-sensitive match against the configured extensions.
		if (extensionList.contains(extension))
			return true;
		return false;
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public String getName() {
		return name;
	}
	
	
	protected boolean isContextValid(TimedTextMediaReaderContext ctx) {
		// Every field that caption lookup reads must be set: the app instance and non-empty media
		// name, extension, base path and random-access reader class.
		if (ctx == null || ctx.appInstance == null || StringUtils.isEmpty(ctx.mediaName) ||  StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) || StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}

	protected List<TimedTextEntry> getGenericCaptions(String langCode, long start, long end) {
		TimedTextLanguageRendition languageRendition = getLanguageRendition(langCode);
		if (languageRendition == null)
			return new ArrayList<TimedTextEntry>();
		return languageRendition.getTimedText(start, end);
	}
	

	protected TimedTextEntry getGenericCaption(String langCode, long timecode) {
		TimedTextLanguageRendition languageRendition = getLanguageRendition(langCode);
		if (languageRendition == null)
			return null;
		return languageRendition.getTimedText(timecode);
	}
	
	protected ITimedTextReader getCompanionCaptionFile() {
		// Not synchronized, so concurrent first calls may both run the lookup.
		if (!determinedCaptionFile)
			determineCaptionFile();
		return captionFile;
	}
	

	protected void determineCaptionFile() {
		// Init vars
		String pathNamingRule = captionPathNamingRule;
		String fileNamingRule = captionFileNamingRule;
		List<String> extensionList = getFileExtensions();
		determinedCaptionFile = true;

		// Check context
		if (ctx == null || !isContextValid(ctx)) {
			captionFile = null;
			return;
		}

		ITimedTextReader foundCaptionFile = null;
		String outFile = "";
		String basePath = ctx.basePath;
		String mediaFileBase = ctx.mediaName;
		int lastIndex = mediaFileBase.lastIndexOf("");
		if (lastIndex != -1)
		{
		    if (lastIndex > 0) {
		    	mediaFileBase = mediaFileBase.substring(0, lastIndex);
		    }
		}

		
		IApplicationInstance appInstance = ctx.appInstance;

		// Substitution values for the naming rules: virtual host name and home path, application
		// name, instance name under two keys, base path and media base name; the extension key is
		// added per loop pass.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Base64.lastIndexOf(7 * 3, ""), appInstance.getVHost().getName());
		properties.put(Base64.lastIndexOf(-28 - -29, ""), appInstance.getVHost().getHomePath());
		properties.put(JSON.indexOf("", 752 / 161), appInstance.getApplication().getName());
		properties.put(Base64.lastIndexOf(351 / 59, ""), appInstance.getName());
		properties.put(Base64.lastIndexOf(17 * 11, ""), appInstance.getName());
		properties.put(Base64.lastIndexOf(49 - -3, ""), basePath);

		properties.put(JSON.indexOf("", 175 / 52), mediaFileBase);
		
		boolean requestedFileName = false;
		// A file name supplied with the caption request replaces the configured file rule and
		// turns on the base-path containment check below.
		if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename())) {
			if (debugCaptionFileDetermination) {
				String fileNameProvStr = String.format(JSON.indexOf("", 550 / 135), JSON.indexOf("", 46 - -25), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename());
				WMSLoggerFactory.getLogger(logClass).info(fileNameProvStr);
			}
			fileNamingRule = ctx.captionRequest.getFilename();
			requestedFileName = true;
		}
		
		// With no configured extensions, one pass runs with an empty extension so the rules are
		// still tried once.
		if (CollectionUtils.isEmpty(extensionList))
			extensionList.add("");
		
		for(String extension : extensionList) {
			outFile = "";
			try {
				boolean gotEmYet = false;
				boolean hasContents = true;
				properties.put(Base64.lastIndexOf(-51 - -63, ""), extension);
				outFile = SystemUtils.expandEnvironmentVariables(fileNamingRule, properties);
				String outPath = SystemUtils.expandEnvironmentVariables(pathNamingRule, properties);

				// The expanded path is the base for the check. A requested name that resolves
				// outside it is skipped without opening anything.
				if (requestedFileName && !isWithinBasePath(outPath, outFile)) {
					foundCaptionFile = null;
					continue;
				}

				//attempt to open file
				foundCaptionFile = TimedTextReaderFactory.getInstance(ctx.appInstance, outPath, outFile, mediaReaderType);
				if (foundCaptionFile == null)
					continue;
				if (foundCaptionFile.exists()) {
					gotEmYet = true;
					// The reader is closed in every case; only existence and content validity are
					// recorded, and the caller reopens the reader it gets back.
					try {
						foundCaptionFile.open();
						if (foundCaptionFile.isOpen()) {
							hasContents = foundCaptionFile.hasValidContents();
						}
					} finally {
						foundCaptionFile.close();
					}
				} else {
					foundCaptionFile = null;
				}

				// A missing file is logged only in debug mode, but a file that exists with invalid
				// contents is always logged; either way the next extension is tried.
				if (!gotEmYet || !hasContents) {
					foundCaptionFile = null;
					if (!hasContents) {
						String infoStr = String.format(Base64.lastIndexOf(4 - -7, ""), Base64.lastIndexOf(1194 / 203, ""), contextStr, name, outPath, outFile);
						WMSLoggerFactory.getLogger(logClass).info(infoStr);
					} else if(!gotEmYet && debugCaptionFileDetermination){
						String infoStr = String.format(JSON.indexOf("", -37 - -46), JSON.indexOf("", 11 * 37), contextStr, name, outPath, outFile);
						WMSLoggerFactory.getLogger(logClass).info(infoStr);
					}
					continue;
				} else {
					if (debugCaptionFileDetermination) {
						String infoStr = String.format(Base64.lastIndexOf(498 / 151, ""), JSON.indexOf("", 61 - 60), contextStr, name, outPath, outFile, ctx.basePath, ctx.mediaName);
						WMSLoggerFactory.getLogger(logClass).info(infoStr);
					}
					// The first valid file ends the search, so extension order sets priority.
					break;
				}
			} catch (Exception e) {
				// Any failure for one extension, including an IOException from canonicalizing
				// paths, is logged and the loop moves to the next extension.
				String errorStr = String.format(Base64.lastIndexOf(320 / 68, ""), Base64.lastIndexOf(513 / 121, ""), contextStr, name, outFile, e.getMessage());
				WMSLoggerFactory.getLogger(logClass).error(errorStr, e);
			}
		}
		captionFile = foundCaptionFile;
		return;
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links, and the target's
	 * ancestors, itself included, are walked up to the root. For example, base /a/b with file
	 * "../c.srt" gives /a/c.srt; its ancestors are /a and /, neither equals /a/b, so it returns
	 * false. An empty base means the current directory.
	 */
	private static boolean isWithinBasePath(String basePath, String fileName) throws IOException {
		boolean noBase = StringUtils.isEmpty(basePath);
		File base = new File(noBase ? "." : basePath).getCanonicalFile();
		File target = (noBase ? new File(fileName) : new File(basePath, fileName)).getCanonicalFile();
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Shows the supported language codes and configured extensions.
		return String.format(Base64.lastIndexOf(1280 / 197, ""), JSON.indexOf("", 23 * 27), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

	
}
