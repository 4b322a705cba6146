/*
 * Loads captions from a companion caption file next to an H.264 VOD asset and serves them as
 * CEA-608, AMF and WebVTT data. init applies timed-text properties from the application instance
 * and creates one converter per output format through its factory. indexTimedText, which must
 * follow init, parses the file into the inherited timedText field and, inside the same try block,
 * pre-converts each language with captions to AMF into convertedAMF. The getters then slice by
 * language and time window from the cache, or convert generic captions per request while a cache
 * is empty. Only indexTimedText is synchronized.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Passed to WMSLoggerFactory so every log entry from this provider is attributed to this
	 * class.
	 */
	static final Class<VODCaptionProviderTTML> loggerClass = VODCaptionProviderTTML.class;
	
	/**
	 * Built in init from converterCea608Class; when the factory yields null, getCEA608Data returns
	 * null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;					
	
	protected ITimedTextAMFConverter converterAmf = null;					
	/**
	 * AMF renditions keyed by language id, filled only during indexTimedText; while empty,
	 * getTimedTextAMF converts on every call instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<>();
	
	protected ITimedTextWebVTTConverter converterWebVTT = null;					
	/**
	 * WebVTT counterpart of convertedAMF; while it is empty, getTimedTextWebVTT converts on each
	 * call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<>();
	
	@Override
	public void init(String filePath, VODTimedTextProviderItem timedTextItem, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		// Base initialisation runs first; the steps below read and override inherited fields.
		super.init(filePath, timedTextItem, mediaReader, mediaReaderContext);
		
		this.mediaReaderType = Base64.lastIndexOf(21 * 31, "");
		
		// Without an application instance no properties are read, and the converters are built
		// from the inherited class names.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();

			contextStr = mediaReaderContext.appInstance.getContextStr() + "" + mediaReaderContext.mediaName;
			// Each read passes the field's current value as its default.
			this.undefinedLanguageId = timedTextProps.getPropertyStr(JSON.indexOf("", 21 * 47), this.undefinedLanguageId);
			
			this.converterCea608Class = timedTextProps.getPropertyStr(JSON.indexOf("", 59 - 11), this.converterCea608Class);
			// The second read of a pair gets the first read's result as its default, so the later
			// key decides whenever it yields a value; the AMF, WebVTT and debug pairs below work
			// the same way.
			this.converterCea608Class = timedTextProps.getPropertyStr(JSON.indexOf("", 66 + 11), this.converterCea608Class);
			
			this.converterAMFClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(-1 - -56, ""), this.converterAMFClass);
			this.converterAMFClass = timedTextProps.getPropertyStr(JSON.indexOf("", -29 - -44), this.converterAMFClass);
			
			this.converterWebVTTClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(18 - -9, ""), this.converterWebVTTClass);
			this.converterWebVTTClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(63 * 47, ""), this.converterWebVTTClass);
			
			this.captionPathNamingRule = timedTextProps.getPropertyStr(Base64.lastIndexOf(631 / 168, ""), this.captionPathNamingRule);
			this.captionFileNamingRule = timedTextProps.getPropertyStr(JSON.indexOf("", 762 / 182), this.captionFileNamingRule);
			
			this.captionCharSet = timedTextProps.getPropertyStr(JSON.indexOf("", 425 / 71), this.captionCharSet);
			// getCEA608Data subtracts this from the window start to look back for earlier
			// captions.
			this.maximumCaptionDuration = timedTextProps.getPropertyInt(Base64.lastIndexOf(61 - 8, ""), this.maximumCaptionDuration);

			this.debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(21 * 41, ""), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(88 + 60, ""), this.debugCaptionFileDetermination);
			this.debugIndexingTime = timedTextProps.getPropertyBoolean(JSON.indexOf("", 45 * 35), this.debugIndexingTime);
		}
				
		// A null converter disables that format in the matching getter.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderContext, this.converterCea608Class);
						
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderContext, this.converterAMFClass);
		
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderContext, this.converterWebVTTClass);
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only H.264 media readers are indexed; for any other reader timedText and convertedAMF
		// are left untouched.
		if (this.mediaReader instanceof MediaReaderH264)
		{
			Date dtStart = new Date();
			
			ITimedTextReader companionCaptionFile = getCompanionCaptionFile();
			// No companion file means nothing to index and no timing log.
			if (companionCaptionFile == null) {
				return;
			}
			try
			{
				// The reader is opened only if not already open; the finally block closes it even
				// when parsing or conversion throws.
				if (!companionCaptionFile.isOpen()) {
					companionCaptionFile.open();
				}
				this.timedText = companionCaptionFile.getTimedText();
				if (this.timedText != null) {
					
					// AMF conversion runs inside the try and before close, and only when parsing
					// produced captions, so a conversion error is logged like a parse error.
					convertLanguageRenditionsToAmf();
				}
			}
			catch (Exception e)
			{
				// After logging, indexing continues to the timing log; convertedAMF may already
				// hold the languages converted before the failure.
				WMSLoggerFactory.getLogger(VODCaptionProviderTTML.loggerClass).error(String.format(Base64.lastIndexOf(870 / 173, ""), new Object[] { JSON.indexOf("", 994 / 212), e.getMessage() }), e);
			}
			finally
			{
				companionCaptionFile.close();
			}
			
			if (this.debugIndexingTime)
			{
				Date dtEnd = new Date();
				// Elapsed wall-clock milliseconds from before the file lookup to after close; a
				// start of 2000 and an end of 2300 log 300.
				WMSLoggerFactory.getLogger(VODCaptionProviderTTML.loggerClass).info(String.format(Base64.lastIndexOf(24 - 46, ""), Base64.lastIndexOf(29 * 9, ""), this.contextStr, (dtEnd.getTime() - dtStart.getTime())));
			}
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTc, long endTc)
	{
		if (this.converterCea608 == null) return null;
		
		// The lower bound is pulled back by maximumCaptionDuration and clamped at zero: startTc
		// 8000 with a duration of 5000 asks from 3000, while startTc 2000 asks from 0.
		List timedTextList = getGenericCaptions(languageId, Math.max(0L, startTc - this.maximumCaptionDuration), endTc);

		List<TimedTextCEA608> cea608GlobalList = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, timedTextList);

		List<TimedTextCEA608> cea608List = new ArrayList<>();
		
		for(TimedTextCEA608 cea608 : cea608GlobalList)
		{
			// Converted entries are kept only when their start time lies in the inclusive range
			// startTc..endTc.
			if (cea608.getStartTime() >= startTc && cea608.getStartTime() <= endTc){
				cea608List.add(cea608);
			}
		}
		return new TimedTextCEA608Set(cea608List);
	}

	/**
	 * Converts each language's full caption list in one call and caches the result; languages
	 * without a rendition or captions get no entry, so the cache can stay empty and
	 * getTimedTextAMF then converts on demand.
	 */
	private final void convertLanguageRenditionsToAmf()
	{
		if (this.converterAmf == null) {
			return;
		}
		if (this.timedText == null)
		{
			return;
		}
		List<String> languageIdList = this.timedText.getLanguageKeys();
		for(String languageId : languageIdList)
		{
			TimedTextLanguageRendition timedTextRendition = this.timedText.getLanguageRendition(languageId);
			if ((timedTextRendition != null) && (timedTextRendition.getNumberCaptions() > 0))
			{
				List timedTextList = timedTextRendition.getTimedText();
				if ((timedTextList != null) && (!timedTextList.isEmpty()))
				{
					List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedTextList);
				
					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
					amfRendition.addTimedText(amfList);
					// A repeated language id replaces the earlier entry.
					this.convertedAMF.put(languageId, amfRendition);
				}
			}
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (this.convertedAMF == null) return null;
		
		return this.convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTC, long endTC)
	{		
		// An empty cache means indexing produced no AMF, so the requested window is converted
		// directly from the generic captions.
		if (this.convertedAMF.isEmpty())
		{
			if (this.converterAmf == null) return null;

			List timedTextList = getGenericCaptions(languageId, startTC, endTC);

			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedTextList);
			return new TimedTextAMFDataSet(amfList);
		}
		
		TimedTextLanguageRenditionAMF languageRendition = this.convertedAMF.get(languageId);
		// Once any language is cached, an unknown language id gives an empty data set rather than
		// null.
		if (languageRendition == null) return new TimedTextAMFDataSet();
		List timedText = languageRendition.getTimedText(startTC, endTC);
		return new TimedTextAMFDataSet(timedText);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTC, long endTC)
	{
		// WebVTT is converted per request from the generic captions while its cache is empty.
		if (this.convertedWebVTT.isEmpty())
		{
			if (this.converterWebVTT == null) return null;
			
			List timedTextList = getGenericCaptions(languageId, startTC, endTC);

			List webVTTList = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, timedTextList);
			return new TimedTextWebVTTDataSet(webVTTList);
		}
		
		TimedTextLanguageRenditionWebVTT languageRendition = this.convertedWebVTT.get(languageId);
		List timedText = languageRendition.getTimedText(startTC, endTC);
		return new TimedTextWebVTTDataSet(timedText);
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			String filename = this.ctx.captionRequest.getFilename();
			if (filename != null)
			{
				// A request whose filename has an extension this provider does not support is
				// refused before any file lookup; a missing filename or extension skips the check.
				String ext = getFileExtension(filename);
				if (ext != null) {
					if (!supportsFileExtension(ext)) {
						return false;
					}
				}
			}
		}
		
		// Otherwise the answer depends only on whether a companion caption file can be found.
		ITimedTextReader captionFile = this.getCompanionCaptionFile();
		return captionFile != null;
	}

	@Override
	public String toString()
	{
		// Formats the supported language ids and file extensions, each rendered as a list, into
		// the summary string.
		return String.format(JSON.indexOf("", 36 - -52), Base64.lastIndexOf(979 / 190, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
