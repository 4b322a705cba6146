/*
 * Supplies captions for VOD streams from a companion caption file, serving them as CEA-608, AMF or
 * WebVTT data. init reads settings from the application's timed text properties and then creates
 * one converter per format through its factory. indexTimedText loads timedText from the companion
 * reader and precomputes one AMF rendition per language into convertedAMF. The get methods return
 * data for a time window, either from a precomputed map or by converting generic captions on each
 * call. So init must run before indexTimedText, and AMF lookups only use the cache after indexing
 * has filled it.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

/**
 * Default WebVTT provider for VOD streams.
 *
 */
public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class reference used to obtain the logger in indexTimedText.
	 */
	static final Class<VODCaptionProviderWebVTT> selfClass = VODCaptionProviderWebVTT.class;

	/**
	 * Stays null until init; getCEA608Data returns null while it is null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Per-language AMF renditions filled by buildAmfRenditions; while the map is empty,
	 * getTimedTextAMF converts on every call instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Keyed by language id; while empty, getTimedTextWebVTT converts generic captions on every
	 * call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String extension, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Base init runs first; every property read below passes the current field value as its
		// default, so a missing property leaves that value unchanged.
		super.init(extension, item, mediaReader, ctx);

		mediaReaderType = JSON.indexOf("", 97 + 16);

		if (ctx != null && ctx.appInstance != null)
		{
			// properties are read through the context stored by the base class
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			undefinedLanguageId = props.getPropertyStr(JSON.indexOf("", 18 - -37), undefinedLanguageId);

			// Two keys are read in turn for the same setting: the second wins when present,
			// otherwise the first result is kept. The same pattern applies to the AMF, WebVTT and
			// debug settings.
			converterCea608Class = props.getPropertyStr(JSON.indexOf("", -58 + 95), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(-42 - 20, ""), converterCea608Class);

			converterAMFClass = props.getPropertyStr(Base64.lastIndexOf(63 * 33, ""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.lastIndexOf(104 - 36, ""), converterAMFClass);

			converterWebVTTClass = props.getPropertyStr(JSON.indexOf("", 31 - 6), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.indexOf("", 4 + 101), converterWebVTTClass);

			captionPathNamingRule = props.getPropertyStr(Base64.lastIndexOf(47 * 27, ""), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(Base64.lastIndexOf(677 / 120, ""), captionFileNamingRule);

			// Used by getCEA608Data to widen its lookup window backwards.
			maximumCaptionDuration = props.getPropertyInt(JSON.indexOf("", -7 - -17), maximumCaptionDuration);

			captionCharSet = props.getPropertyStr(Base64.lastIndexOf(805 / 198, ""), captionCharSet);

			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.indexOf("", 386 / 100), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(43 - 38, ""), debugCaptionFileDetermination);
			debugIndexingTime = props.getPropertyBoolean(JSON.indexOf("", 17 * 31), debugIndexingTime);
		}

		// The factories run even when ctx or appInstance is null, using whatever class names are
		// set; each getter checks its converter for null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void  indexTimedText()
	{
		// Start time for the optional indexing-time log.
		Date startTime = new Date();
		ITimedTextReader companionCaptionFile = getCompanionCaptionFile();
		// Without a companion file, timedText is left as it is and no AMF renditions are built.
		if (companionCaptionFile == null)
			return;

		try
		{
			// Opens the reader only if needed; the finally block closes it whether or not loading
			// succeeded.
			if (!companionCaptionFile.isOpen())
				companionCaptionFile.open();
			timedText = companionCaptionFile.getTimedText();
		}
		catch(Exception ex)
		{
			// A load failure is only logged; execution continues, so buildAmfRenditions still runs
			// on whatever timedText holds.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-47 - 20, ""), Base64.lastIndexOf(24 + 123, ""), ex.getMessage()), ex);
		}
		finally
		{
			companionCaptionFile.close();
		}

		if (debugIndexingTime)
		{
			Date endTime = new Date();
			// Logs the elapsed milliseconds together with contextStr.
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(51 - -21, ""), Base64.lastIndexOf(1300 / 202, ""), contextStr, Long.valueOf(endTime.getTime() - startTime.getTime())));
		}

		// Built after loading so that getTimedTextAMF can serve later requests from convertedAMF.
		buildAmfRenditions();
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		// A caption that began before startTime may still be showing, so the fetch starts
		// maximumCaptionDuration earlier, clamped at zero. For example, with a duration of 10000,
		// startTime 5000 gives startKey 0 and startTime 20000 gives 10000.
		long startKey = Math.max(0L, startTime - maximumCaptionDuration);
		long endKey = endTime;
		List captions = getGenericCaptions(languageId, startKey, endKey);
		List tempItems = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);

		List<TimedTextCEA608> items = new ArrayList<TimedTextCEA608>();
		// Keeps only converted items whose start time lies in [startTime, endTime], inclusive at
		// both ends, so the widened fetch does not leak earlier items.
		for(TimedTextCEA608 tempItem : (List<TimedTextCEA608>) tempItems)
			if (tempItem.getStartTime() >= startTime && tempItem.getStartTime() <= endTime)
				items.add(tempItem);
		return new TimedTextCEA608Set(items);
	}

	private final void buildAmfRenditions()
	{
		if (converterAmf == null)
			return;

		if (timedText == null)
			return;

		for(String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			// Languages with no captions get no entry in convertedAMF, so later lookups for them
			// take the empty-set path in getTimedTextAMF.
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;

			List captions = rendition.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;

			List items = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(items);

			// Replaces any earlier rendition for the same language if indexing runs again.
			convertedAMF.put(languageId, amfRendition);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// An empty cache means indexing produced nothing, so this falls back to converting generic
		// captions for the exact window, without the CEA-608 backward widening.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			List captions = getGenericCaptions(languageId, startTime, endTime);
			List items = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
			return new TimedTextAMFDataSet(items);
		}

		TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);
		// Once the cache is populated, an unknown language yields an empty data set rather than
		// null.
		if (amfRendition == null)
			return new TimedTextAMFDataSet();
		List amfObjects = amfRendition.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(amfObjects);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;

			List captions = getGenericCaptions(languageId, startTime, endTime);
			List items = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);
			return new TimedTextWebVTTDataSet(items);
		}

		// Cached path: reads the stored rendition's captions for the window.
		List webvttObjects = convertedWebVTT.get(languageId).getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(webvttObjects);
	}

	/**
	 * True if the provider can potentially provide data for the selected stream.
	 *
	 */
	@Override
	public boolean canProvideTimedText()
	{
		// A requested file whose extension is not supported rules this provider out; a request
		// with no filename or no extension goes on to the companion-file check.
		if (ctx != null && ctx.captionRequest != null)
		{
			String filename = ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String extension = getFileExtension(filename);
				if (extension != null && !supportsFileExtension(extension))
					return false;
			}
		}

		// Otherwise the result depends only on whether a companion caption reader can be found.
		ITimedTextReader companionCaptionFile = getCompanionCaptionFile();
		if (companionCaptionFile == null)
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		// Describes the provider with its supported language ids and file extensions.
		return String.format(Base64.lastIndexOf(179 / 38, ""), JSON.indexOf("", -44 - 46), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
