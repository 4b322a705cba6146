/*
 * Loads captions from a companion caption file next to an H.264 VOD asset and serves them as
 * CEA-608, AMF and WebVTT data. init reads timed-text properties from the application instance and
 * builds one converter per output format through its factory. indexTimedText must run afterwards:
 * it fills the inherited timedText field from the file, then pre-converts each language that has
 * captions to AMF into convertedAMF. The query methods slice by language and time window, reading
 * that cache or, while a cache is empty, converting generic captions on demand. Only
 * indexTimedText is synchronized.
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

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT 
{
	/**
	 * Passed to WMSLoggerFactory so every log entry from this provider is attributed to this
	 * class.
	 */
	static final Class<VODCaptionProviderSRT> loggerClass = VODCaptionProviderSRT.class;
	
	/**
	 * Built in init from converterCea608Class; when the factory yields null, getCEA608Data returns
	 * null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;					
	
	protected ITimedTextAMFConverter converterAmf = null;					
	/**
	 * AMF renditions keyed by language id, filled only by convertLanguageRenditionsToAmf during
	 * indexTimedText; while empty, getTimedTextAMF converts on every call instead of reading it.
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
		// Base initialisation runs first; everything below reads and overrides inherited fields.
		super.init(filePath, timedTextItem, mediaReader, mediaReaderContext);
		
		this.mediaReaderType = Base64.lastIndexOf(991 / 180, "");
		
		// Properties are applied only when an application instance is present; otherwise the
		// inherited defaults stand and the converters below are still created from them.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();

			contextStr = mediaReaderContext.appInstance.getContextStr() + "" + mediaReaderContext.mediaName;
			// Each property read passes the field's current value as its default.
			this.undefinedLanguageId = timedTextProps.getPropertyStr(JSON.indexOf("", 890 / 200), this.undefinedLanguageId);
			
			this.converterCea608Class = timedTextProps.getPropertyStr(JSON.indexOf("", 17 - -48), this.converterCea608Class);
			// In paired reads into one field, as here and for the AMF, WebVTT and debug fields,
			// the second read gets the first read's result as its default, so the later key
			// decides whenever it yields a value.
			this.converterCea608Class = timedTextProps.getPropertyStr(Base64.lastIndexOf(53 - 34, ""), this.converterCea608Class);
			this.converterAMFClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(-46 - 36, ""), this.converterAMFClass);
			this.converterAMFClass = timedTextProps.getPropertyStr(JSON.indexOf("", 513 / 123), this.converterAMFClass);
			this.converterWebVTTClass = timedTextProps.getPropertyStr(JSON.indexOf("", 6 - 56), this.converterWebVTTClass);
			this.converterWebVTTClass = timedTextProps.getPropertyStr(JSON.indexOf("", 20 - 8), this.converterWebVTTClass);
			this.captionPathNamingRule = timedTextProps.getPropertyStr(JSON.indexOf("", -9 + 66), this.captionPathNamingRule);
			this.captionFileNamingRule = timedTextProps.getPropertyStr(JSON.indexOf("", 18 - -42), this.captionFileNamingRule);

			// getCEA608Data subtracts this value from the window start to look back for earlier
			// captions.
			this.maximumCaptionDuration = timedTextProps.getPropertyInt(JSON.indexOf("", 759 / 136), this.maximumCaptionDuration);
			this.captionCharSet = timedTextProps.getPropertyStr(JSON.indexOf("", -28 - 4), this.captionCharSet);
			this.debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(JSON.indexOf("", 65 - 55), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(1163 / 233, ""), this.debugCaptionFileDetermination);
			this.debugIndexingTime = timedTextProps.getPropertyBoolean(JSON.indexOf("", -27 - -46), this.debugIndexingTime);
		}
				
		// A null converter disables that output format in the matching getter.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderContext, this.converterCea608Class);
						
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderContext, this.converterAMFClass);
		
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderContext, this.converterWebVTTClass);
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Indexing runs only for H.264 media readers; for any other reader timedText and
		// convertedAMF stay as they were.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date dtStart = new Date();
			ITimedTextReader companionCaptionFile = this.getCompanionCaptionFile();
			// No companion file means nothing to index and no timing log.
			if (companionCaptionFile == null) {
				return;
			}
			try
			{
				// The reader is opened only if not already open; the finally block closes it
				// whether parsing succeeded or threw.
				if (!companionCaptionFile.isOpen()) {
					companionCaptionFile.open();
				}
				this.timedText = companionCaptionFile.getTimedText();
			}
			catch (Exception e)
			{
				// The failure is logged with its exception and indexing carries on, leaving
				// timedText as it was before this call.
				WMSLoggerFactory.getLogger(VODCaptionProviderSRT.loggerClass).error(String.format(Base64.lastIndexOf(11 - -57, ""), Base64.lastIndexOf(92 + 77, ""), e.getMessage()), e);
			}
			finally
			{
				companionCaptionFile.close();
			}
			
			if (this.debugIndexingTime)
			{
				// Elapsed wall-clock milliseconds from before the file lookup to after close; a
				// start of 1000 and an end of 1250 log 250.
				Date dtEnd = new Date();
				WMSLoggerFactory.getLogger(VODCaptionProviderSRT.loggerClass).info(String.format(JSON.indexOf("", 39 * 11), JSON.indexOf("", -44 - -14), this.contextStr, (dtEnd.getTime() - dtStart.getTime())));
			}
						
			// Runs after the reader is closed, even after a logged failure; it returns early when
			// timedText is null.
			convertLanguageRenditionsToAmf();
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTc, long endTc)
	{
		if (this.converterCea608 == null) return null;
		
		// The lower bound is pulled back by maximumCaptionDuration and clamped at zero, so
		// captions that start shortly before the window reach the converter: startTc 10000 with a
		// duration of 4000 asks from 6000, while startTc 3000 asks from 0.
		List timedTextList = getGenericCaptions(languageId, Math.max(0L, startTc - this.maximumCaptionDuration), endTc);

		List<TimedTextCEA608> cea608GlobalList = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, timedTextList);

		List<TimedTextCEA608> cea608List = new ArrayList<>();
		
		for(TimedTextCEA608 cea608 : cea608GlobalList)
		{
			// Only converted entries whose start time lies in the inclusive range startTc..endTc
			// are returned.
			if (cea608.getStartTime() >= startTc && cea608.getStartTime() <= endTc){
				cea608List.add(cea608);
			}
		}
		return new TimedTextCEA608Set(cea608List);
	}

	/**
	 * Converts each language's whole caption list in one call and caches it; languages with no
	 * rendition or no captions get no entry, so if none qualify the cache stays empty and
	 * getTimedTextAMF keeps converting on demand.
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
		// Once the cache holds any language, an unknown language id yields an empty data set
		// rather than null.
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
				// refused before any file lookup; a missing filename or extension skips this
				// check.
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
		return String.format(JSON.indexOf("", 45 * 55), JSON.indexOf("", 37 - -11), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
