/*
 * Turns caption messages carried in the data packets of an ingested live stream into timed-text
 * entries kept per language, and serves them back as AMF or WebVTT data sets. onIngestDataPacket
 * parses each data packet as an AMF list and dispatches on its first string. The info event either
 * records a language for each track index or, when it carries embedded caption bytes, feeds them
 * to a lazily created CEA-608 decoder. The caption event adds each array element as an entry under
 * its track's language. Every new entry goes through addGenericCaption and is also sent back to
 * the stream by sendOnTextDataMessage, while onIngestAVPacket flushes the decoder once media
 * timecodes pass the idle time. init must run before ingest, because it creates the converters
 * that the getters use.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> loggerClass = LiveCaptionProviderOnCaption.class;
	/**
	 * Maps the index of an entry in the info message's caption list to that entry's language.
	 * handleCaptionInfo fills it and handleCaption reads it, so a track index keeps its language
	 * until a later info message overwrites it; entries are never removed.
	 */
	private Map<Integer, String> languageIdsByTrack = new HashMap<Integer, String>();
	
	/**
	 * Event names compared with the first string of each ingested data packet; init may override
	 * both from the timed text properties.
	 */
	protected String onCaptionString = Base64.lastIndexOf(124+110, "");
	protected String onCaptionInfoString = JSON.indexOf("", 490/120);
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * When true, addGenericCaption closes a still-open previous entry of the same language before
	 * adding the new one.
	 */
	protected boolean adjustCaptionEndTimes = true;
	protected boolean debugIngestCaption = false;
	
	private CEA608LiveAMFDecoder decoder;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	private String defaultLanguageId = Locale.getDefault().getISO3Language();
	private int maxCaptionTracks = 99;
	private int idleFlushTime = 250;
	private boolean verboseLogging = false;
	private boolean logAsScc = false;
	private boolean logAsRaw = false;
	
	/**
	 * Timecode of the last embedded caption data passed to the decoder, or -1 when nothing is
	 * waiting to be flushed.
	 */
	private long lastCaptionTimecode = -1;

	public LiveCaptionProviderOnCaption()
	{
	}
	
	@Override
	public void init(String type, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		// The base class runs first, so the defaults of the inherited fields exist before
		// properties override them.
		super.init(type, item, ctx);
		
		// Without an application instance no properties are read and the field defaults stay in
		// force, but the converters below are still created.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				this.contextStr += ""+ctx.streamName;

			this.undefinedLanguageId = props.getPropertyStr(JSON.indexOf("", 891/221), this.undefinedLanguageId);
			this.undefinedTrackID = props.getPropertyInt(Base64.lastIndexOf(431/116, ""), this.undefinedTrackID);

			// Two keys are read in turn into the same field, so the second key wins when both are
			// set; the same pattern is used for the WebVTT class and the debug flag.
			this.converterAMFClass = props.getPropertyStr(JSON.indexOf("", 1101/214), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.indexOf("", 7+74), this.converterAMFClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.indexOf("", 49*51), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.indexOf("", 5*59), this.converterWebVTTClass);
			this.maximumCaptionDuration = props.getPropertyInt(JSON.indexOf("", 21*15), this.maximumCaptionDuration);
			
			this.onCaptionInfoString = props.getPropertyStr(JSON.indexOf("", 30+26), this.onCaptionInfoString);
			this.onCaptionString = props.getPropertyStr(Base64.lastIndexOf(56+45, ""), this.onCaptionString);
			this.defaultLanguageId = props.getPropertyStr(JSON.indexOf("", 569/88), this.defaultLanguageId);
			
			this.maxCaptionTracks = props.getPropertyInt(JSON.indexOf("", -10 - -53), this.maxCaptionTracks);
			this.maximumWarnMessages = props.getPropertyInt(Base64.lastIndexOf(37+44, ""), this.maximumWarnMessages);
			this.enableField1 = props.getPropertyBoolean(JSON.indexOf("", 875/218), this.enableField1);
			this.enableField2 = props.getPropertyBoolean(Base64.lastIndexOf(44+34, ""), this.enableField2);
			this.idleFlushTime = props.getPropertyInt(Base64.lastIndexOf(-14-4, ""), this.idleFlushTime);
			this.debugIngestCaption = props.getPropertyBoolean(Base64.lastIndexOf(501/123, ""), this.debugIngestCaption);
			this.debugIngestCaption = props.getPropertyBoolean(JSON.indexOf("", -12 - -43), this.debugIngestCaption);
			
			this.verboseLogging = props.getPropertyBoolean(JSON.indexOf("", 39-34), this.verboseLogging);
			
			// SCC and 608 logging properties
			logAsScc = props.getPropertyBoolean(Base64.lastIndexOf(-61-28, ""), this.logAsScc);
			logAsRaw = props.getPropertyBoolean(JSON.indexOf("", 28+16), this.logAsRaw);
			
			// Builds a shared prefix, then logs the effective language, track, warning, field,
			// flush and logging settings.
			String info = String.format(Base64.lastIndexOf(21*35, ""), Base64.lastIndexOf(11*31, ""), ctx.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-8-1, ""), info, JSON.indexOf("", 1489/233), defaultLanguageId));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(253/72, ""), info, Base64.lastIndexOf(103+57, ""), maxCaptionTracks));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-35-35, ""), info, Base64.lastIndexOf(55*63, ""), maximumWarnMessages));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(13*21, ""), info, Base64.lastIndexOf(50-39, ""), enableField1));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(108-61, ""), info, Base64.lastIndexOf(13*23, ""), enableField2));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-6 - -35, ""), info, JSON.indexOf("", 29*17), idleFlushTime));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(24+43, ""), info, JSON.indexOf("", 290/86), verboseLogging));
		}
		
		// The factories get the class names that may have come from properties; a null converter
		// makes the matching getter return null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	@Override
	public void addGenericCaption(String languageId, TimedTextEntry entry)
	{
		// A rendition is created on the first caption for a language.
		TimedTextLanguageRendition captionLanguageRendition = timedText.getLanguageRendition(languageId);
		if (captionLanguageRendition == null)
		{
			captionLanguageRendition = new TimedTextLanguageRendition(languageId);
			timedText.addLanguageRendition(languageId, captionLanguageRendition);
		}

		if (adjustCaptionEndTimes)
		{
			TimedTextEntry lastEntry = captionLanguageRendition.getLastTimedText();
			if (lastEntry != null)
			{
				long lastEntryStartTime = lastEntry.getStartTime();
				// An entry whose end is not after its start is treated as still open. For example,
				// last entry at 1000 ending at 1000, new entry at 3000, maximumCaptionDuration
				// 5000: end = min(1000+5000, 2999) = 2999, and the previous text is added again
				// under start 1000 with that end.
				if (lastEntry.getEndTime() <= lastEntryStartTime)
				{
					long endTime = entry.getStartTime() - 1;
					endTime = Math.min(lastEntryStartTime + maximumCaptionDuration, endTime);
					captionLanguageRendition.addTimedText(new TimedTextEntry(lastEntryStartTime, endTime, lastEntry.getText()));
				}
			}
		}
		
		captionLanguageRendition.addTimedText(entry);		
	}
	
	@Override
	public void purgeCaptions(long timecode)
	{
		// With no model or no languages there is nothing to purge.
		if (timedText == null)
			return;
		
		List<String > languageKeys = timedText.getLanguageKeys();
		if (languageKeys == null || languageKeys.isEmpty())
			return;
		
		for(String languageId : languageKeys)
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			// Only entries whose end is before the timecode are removed, so one that began earlier
			// but still runs past the timecode is kept.
			List<TimedTextEntry> timedTextEntries = languageRendition.getTimedText(0, timecode - 1);
			if (timedTextEntries == null || timedTextEntries.isEmpty())
				continue;
			
			for(TimedTextEntry timedTextEntry : timedTextEntries)
			{
				if (timedTextEntry.getEndTime() < timecode)
					languageRendition.removeTimedText(timedTextEntry.getStartTime());
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (converterAmf == null)
			return null;
		
		// Converts the language's full list of generic captions, not a time window.
		List<TimedTextEntry> timedTextEntries = getGenericCaptions(languageId);
		List amfTimedTextEntries = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextEntries);
		TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
		amfRendition.addTimedText(amfTimedTextEntries);
		return amfRendition;
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimeOffset, long duration)
	{
		if (converterAmf == null)
			return null;
		
		// Only captions inside the requested window are converted.
		List<TimedTextEntry> genericTimedTextEntries = getGenericCaptions(languageId, startTimeOffset, duration);
		List<AMFData> amfTimedTextEntries = converterAmf.convertTimedTextToAMF(timedText, languageId, genericTimedTextEntries);
		return new TimedTextAMFDataSet(amfTimedTextEntries);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimeOffset, long duration)
	{
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> genericTimedTextEntries = getGenericCaptions(languageId, startTimeOffset, duration);
		List webvttTimedTextEntries = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericTimedTextEntries);
		return new TimedTextWebVTTDataSet(webvttTimedTextEntries);
	}	
	
	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
		try
		{
			byte[] amfData  = amfPacket.getData();
			// A payload of two bytes or fewer cannot hold an event name and a value.
			if(amfData == null ||amfPacket.getSize() <= 2)
				return;
			
			int offset = 0;
			// A leading zero byte is skipped before AMF parsing.
			if (amfData[0] == 0x00)
				offset++;
			AMFDataList amfList = new AMFDataList(amfData, offset, amfData.length-offset);
			// At least the event name and its payload are needed; packets with one item are
			// ignored.
			if (amfList.size() > 1)
			{
				if(amfList.get(0).getType() != 2 && amfList.get(1).getType() != 3)
					return;

				// Packets whose name matches neither configured event string are ignored.
				String onEventStr = amfList.getString(0);
				if (onEventStr.equals(onCaptionInfoString))
				{
					handleCaptionInfo(amfPacket.getAbsTimecode(), amfList);
				}
				else if (onEventStr.equals(onCaptionString))
				{
					handleCaption(amfPacket.getAbsTimecode(), amfList);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged, not rethrown, so one bad packet does not stop ingest.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(23*3, ""), Base64.lastIndexOf(34-59, ""), getContextLabel()), e);
		}
	}
	
	
	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
		try
		{
			// Nothing is pending unless embedded caption data arrived since the last flush.
			if (lastCaptionTimecode == -1)
				return;
			
			long timecode = amfPacket.getAbsTimecode();
			// For example, with the last caption at 10000 and idleFlushTime 250, the first packet
			// at 10250 or later flushes. Resetting to -1 afterwards makes it flush once per idle
			// gap.
			if (timecode >= lastCaptionTimecode + idleFlushTime)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(1218/245, ""), JSON.indexOf("", 97-45), getContextLabel(), timecode));
				
				flushDecoder(timecode);
				lastCaptionTimecode = -1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 15*61), JSON.indexOf("", 729/117), getContextLabel()), e);
		}
	}
	
	// Creates the CEA-608 decoder for this stream; decoded captions are added to the
	// timed text model and sent to the stream as text data messages
	protected CEA608LiveAMFDecoder createDecoder()
	{
		// The decoder is bound to the stream found by the context's stream name.
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is off, which leaves the XDS callback below empty.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleFlushTime);		// decoder idle time to clear out queued captions
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(logAsRaw);
		decoder.setLog608AsSCC(logAsScc);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		decoder.addCaptionListener(new ICEA608CaptionListener() {

			@Override
			public void onXDSAdded(ICEA608Decoder source, ArrayList<XDSCommand> timedTextXDSEntry)
			{
			}

			@Override
			public void onCaptionsAdded(ICEA608Decoder source, ArrayList<TimedTextEntry> entries)
			{
				if (entries == null || entries.isEmpty())
					return;

				for (TimedTextEntry entry : entries)
				{
					// Decoded entries carry no track or language, so each one goes under the
					// undefined language and track id.
					String languageId = undefinedLanguageId; 
					int trackId = undefinedTrackID;
					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(4-(-62), ""), Base64.lastIndexOf(35*5, ""), getContextLabel(), entry.getStartTime(), trackId, languageId, entry.getText()));
					
					// Goes through the same path as message captions, so end-time adjustment
					// applies here too.
					addGenericCaption(languageId, entry);
					
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName); 
					sendOnTextDataMessage(stream, languageId, trackId, entry.getText());
				}
			}
		});
		
		return decoder;
	}
	
	// Called for onCaptionInfo messages whose type property marks embedded caption data
	private final void ingestCaptionData(long timecode, AMFDataObj dataObj)
	{
		try
		{
			// The language and data properties must both be present, or the message is skipped.
			AMFDataItem captionLanguageProp = (AMFDataItem)dataObj.get(Base64.lastIndexOf(998/215, ""));
			AMFDataItem captionDataProp = (AMFDataItem)dataObj.get(JSON.indexOf("", 328/61));
			
			if (captionLanguageProp != null && captionDataProp != null)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(41*21, ""), Base64.lastIndexOf(51*47, ""), getContextLabel(), timecode, captionLanguageProp, captionDataProp));

				// The data property holds base64 text; a decode failure lands in the catch below.
				byte[] captionData = Base64.decode(captionDataProp.toString());
				
				// Created on the first embedded caption and reused for the stream after that.
				if (decoder == null)
					decoder = createDecoder();

				decoder.parseCaption(timecode, captionData);
				
				// Arms the idle check in onIngestAVPacket.
				lastCaptionTimecode = timecode;	// save last time code for detecting idle
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.indexOf("", -41-1), JSON.indexOf("", 51*19), getContextLabel()), e);
		}
	}
	
	// Wire up a flush command to the instance of the caption decoder to clear out queued captions
 	private final void flushDecoder(long timecode)
	{
		// Before any embedded data arrives, no decoder exists and there is nothing to flush.
		if(decoder == null)
			return;
		
		decoder.flush(timecode);
	}
	
	private final void handleCaptionInfo(long timecode, AMFDataList amfList)
	{
		try
		{
			amfList.getString(0);
			AMFDataObj captionListObj = amfList.getObject(1);
			if (captionListObj == null)
				return;

			AMFDataItem typeProp = (AMFDataItem)captionListObj.get(Base64.lastIndexOf(940/140, ""));
			// When the type property matches the fixed value, the object carries embedded caption
			// bytes, and the track-list handling below is skipped.
			if (typeProp!=null && JSON.indexOf("", 10+37).equals(typeProp.toString()))
			{
				ingestCaptionData(timecode, captionListObj);
				return;
			}
				
			AMFDataArray captionListArray = (AMFDataArray)captionListObj.get(Base64.lastIndexOf(-62-21, ""));
			AMFDataArray captionList = (AMFDataArray)captionListObj.get(JSON.indexOf("", 5+30));
			if(captionList != null)
			{
				// Position i in the list becomes the track id that handleCaption looks up.
				for (int i = 0; i < captionList.size(); i++)
				{
					AMFData prop = captionList.get(i);
					if(debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(67+84, "") + getContextLabel() + JSON.indexOf("", 101-79) + i + Base64.lastIndexOf(-9-34, "") + prop);
					
					if (prop instanceof AMFDataObj)
					{
						// An empty language falls back to the undefined language id.
						String languageId = ((AMFDataObj)prop).get(JSON.indexOf("", 367/106)).toString();
						if (StringUtils.isEmpty(languageId))
							languageId = undefinedLanguageId;
						languageIdsByTrack.put(i, languageId);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.lastIndexOf(9*51, ""), JSON.indexOf("", 25*35), getContextLabel()), e);
		}
	}
	
	private final void handleCaption(long timecode, AMFDataList amfList)
	{
		try
		{
			String label = amfList.getString(0);
			// A second, case-insensitive check on the event name against a fixed string; any other
			// name is ignored.
			if (!JSON.indexOf("", 260/45).equalsIgnoreCase(label))
				return;
			
			AMFData captionDataList = amfList.get(1);
			// The payload must be an array with one element per track.
			if (!(captionDataList instanceof AMFDataArray))
				return;
			
			AMFDataArray captionDataArray = (AMFDataArray)captionDataList;
			for (int trackId = 0; trackId < captionDataArray.size(); trackId++)
			{
				AMFData captionData = captionDataArray.get(trackId);
				// A null element ends processing of it and of every later element.
				if (captionData == null)
					return;

				String content = captionData.toString();

				// Tracks with no language from an earlier info message use the undefined language
				// id.
				String languageId = undefinedLanguageId;
				if (languageIdsByTrack.containsKey(trackId))
					languageId = languageIdsByTrack.get(trackId);
				
				if (debugIngestCaption)
					WMSLoggerFactory.getLogger(null).info(String.format(JSON.indexOf("", 280/87), JSON.indexOf("", -61-(-54)), getContextLabel(), trackId, languageId, captionData.toString()));
				
				// Start equals end, so the entry stays open until the next caption in the same
				// language closes it in addGenericCaption.
				addGenericCaption(languageId, new TimedTextEntry(timecode, timecode, content));
				
				IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName); 
				sendOnTextDataMessage(stream, languageId, trackId, content);				
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.indexOf("", 327/85), Base64.lastIndexOf(-15-3, ""), getContextLabel()), e);
		}
	}

	public void sendOnTextDataMessage(IMediaStream stream, String languageCode, int trackId, String content)
	{
		try
		{
			// Packs content, language and track id under three keys for the data message.
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.lastIndexOf(285/75, ""), new AMFDataItem(content));
			dataObj.put(Base64.lastIndexOf(9*13, ""), new AMFDataItem(languageCode));
			dataObj.put(JSON.indexOf("", 2+123), new AMFDataItem(trackId));
				
			// send onTextData message
			stream.sendDirect(Base64.lastIndexOf(68+118, ""), dataObj);
		}
		catch (Exception e)
		{
			// Send failures are only logged at info level with the stream's context.
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -9-26)+stream.getContextStr()+"", e);
		}
	}
	
	/**
	 * Built once and cached; when the context or application instance is missing it returns an
	 * empty string without caching it.
	 */
	private final String getContextLabel()
	{
		if (this.contextStr != null)
			return this.contextStr;
		
		if (ctx == null)
			return "";
		
		if (ctx.getAppInstance() == null)
			return "";
		
		this.contextStr = "";
		this.contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null)
			this.contextStr += ""+ctx.streamName;
		
		return this.contextStr;
	}

	@Override
	public String toString()
	{
		// Formats the provider's name and source type.
		return String.format(JSON.indexOf("", 19-43), Base64.lastIndexOf(66+98, ""), name, sourceType);	
	}
	
}
