/*
 * Contract of a live caption source on a stream. It is set up from a configuration item and
 * context, and receives ingested data and audio/video packets. It collects captions per language,
 * reports its languages and can be asked to purge captions by timecode.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ILiveTimedTextProvider
{
	public void init(String type, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	public String getName();
	public String getSourceType();
	public TimedTextRepresentation getTimedTextRepresentation();
	public List<String> getExpectedLanguages();
	public void addGenericCaption(String languageId, TimedTextEntry entry);
	public void purgeCaptions(long timecode);
	public void onIngestDataPacket(AMFPacket amfPacket);
	public void onIngestAVPacket(AMFPacket amfPacket);
	/**
	 * LiveTimedTextProviderBase answers this with an isInstance test on itself.
	 */
	public boolean supportsInterface(Class<?> iface);
}
