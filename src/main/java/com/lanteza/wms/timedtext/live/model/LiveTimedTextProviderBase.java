/*
 * Base for live caption providers. init records the item, context and source type and creates a
 * new TimedTextRepresentation. addGenericCaption files entries into it per language, creating each
 * language rendition on first use. The getters read captions back by language, whole or for a time
 * window, and return an empty list when there are none. The packet hooks and purgeCaptions do
 * nothing unless a subclass overrides them; init must run before addGenericCaption, which uses
 * timedText without a null check.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	protected String name = null;
	protected String sourceType = null;
	protected LiveTimedTextProviderItem item = null;
	protected TimedTextLiveContext ctx = null;
	protected String contextStr = null;
	/**
	 * Three-letter ISO 639 code of the JVM default locale at construction time.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;
	protected String converterAMFClass = null;
	protected String converterWebVTTClass = null;
	/**
	 * Five seconds, in milliseconds.
	 */
	protected int maximumCaptionDuration = 5 * 1000;
	protected TimedTextRepresentation timedText = null;

	@Override
	public void init(String type, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.item = item;
		this.ctx = ctx;
		this.sourceType = type;
		// name stays null when no item is given.
		if (item != null)
			this.name = item.getName();
		// Replaces any earlier representation, so calling init again drops every caption collected
		// so far.
		this.timedText = new TimedTextRepresentation(type);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	public TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	// The languages captions have come in for
	@Override
	public List<String> getExpectedLanguages()
	{
		// An empty list while init has not yet run.
		return timedText == null ? new ArrayList<String>() : timedText.getLanguageKeys();
	}

	@Override
	public void addGenericCaption(String languageId, TimedTextEntry entry)
	{
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		// The first caption of a language creates and registers its rendition; later captions
		// reuse it.
		if (rendition == null)
		{
			rendition = new TimedTextLanguageRendition(languageId);
			timedText.addLanguageRendition(languageId, rendition);
		}
		rendition.addTimedText(entry);
	}

	@Override
	public void purgeCaptions(long timecode)
	{
	}

	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
	}

	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
	}

	@Override
	public boolean supportsInterface(Class<?> iface)
	{
		// True when this object is an instance of iface, whether through a class or an interface;
		// null gives false rather than an exception.
		return iface != null && iface.isInstance(this);
	}

	public List<TimedTextEntry> getGenericCaptions(String languageId)
	{
		TimedTextLanguageRendition rendition = timedText == null ? null : timedText.getLanguageRendition(languageId);
		return rendition == null ? new ArrayList<TimedTextEntry>() : rendition.getTimedText();
	}

	// The captions shown from startTime to endTime
	public List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition rendition = timedText == null ? null : timedText.getLanguageRendition(languageId);
		// Selecting entries by the time window is done by the rendition's getTimedText.
		return rendition == null ? new ArrayList<TimedTextEntry>() : rendition.getTimedText(startTime, endTime);
	}
}
