/*
 * Makes an H.264 cursor whose data track comes from a timed-text provider instead of file samples.
 * When a provider is given, the data cursor is a QTDataCursorCaptionProvider for one language, and
 * each data sample is turned into a serialized AMF caption list by dataDataToAMF. The sample
 * number is converted to a timecode, the provider is asked for captions at exactly that timecode,
 * and the caption text, track index and language id are packed into the AMF list.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private ITimedTextProviderAMF provider;
	private String trackLanguage = "";
	/**
	 * -1 marks the index as not yet looked up; getTrackIndex fills it on first use.
	 */
	private int trackIndex = -1;
	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String trackLanguage, QTAtomtrak mediaTrak, QTAtomtrak audioTrak)
	{
		super(mediaTrak, audioTrak, null);
		this.trackLanguage = trackLanguage;
		this.provider = provider;
		initCursors();
	}
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String trackLanguage, QTAtomtrak mediaTrak, QTAtomtrak audioTrak, int cursorType)
	{
		super(mediaTrak, audioTrak, null, cursorType);
		this.trackLanguage = trackLanguage;
		this.provider = provider;
		initCursors();
	}
	
	
	private final void initCursors()
	{
		// With no provider, the normal track-based data cursor is used instead of the caption
		// cursor.
		if(provider == null)
		{
			initDataCursor();
		}
		else
		{
			dCursor = new QTDataCursorCaptionProvider(this.trackLanguage, provider);
			if (dCursor != null)
				dCursor.setCursorType(this.cursorType);
			if(dCursor == null)
				dAtEnd = true;
		}
		initVideoCursor();
		initAudioCursor();
		
	}
	
	protected int getTrackIndex()
	{
		// Computed once: 99 if the provider has no rendition for the language, otherwise the
		// rendition's own index; later calls return the cached value.
		if(trackIndex == -1)
		{
			trackIndex = 99;
			TimedTextLanguageRenditionAMF rendition = this.provider.getLanguageRenditionAMF(trackLanguage);
			if (rendition != null)
			{
				trackIndex = rendition.getTrackIndex();
			}
		}
		return trackIndex;
	}
	
	@Override
	public byte[] dataDataToAMF(long sampleNumber, QTAtomtrak dTrak, byte[] objectData, int desclen, int len)
	{
		byte[] rc = null;
		AMFDataList retObj = null;
		// The timecode comes from the data cursor, so for caption cursors it is the rendition's
		// timecode for that caption number.
		long localTimecode = dCursor.sampleToTimecode(sampleNumber);
		
		TreeMap<Long, TimedTextAMF> timedTextAMFMap = new TreeMap<Long, TimedTextAMF>();
		
		// Start and end are the same timecode, so only captions at that exact instant are
		// requested; the one stored under that key is serialized.
		TimedTextAMFDataSet timedTextAMFDataSet = this.provider.getTimedTextAMF(this.trackLanguage, localTimecode, localTimecode);
		if (timedTextAMFDataSet != null)
		{
			timedTextAMFMap.putAll(timedTextAMFDataSet.getTimedTextMap());
			if (!timedTextAMFMap.isEmpty())
			{
				TimedTextAMF captionAMF = timedTextAMFMap.get(localTimecode);
				int trackIndex = getTrackIndex();
				retObj = buildAMFList(captionAMF, trackIndex);
				if (retObj != null)
					rc = retObj.serialize(0);
			}
		}
		return rc;
	}
	
	/**
	 * Builds a two-item list: the caption's text type, then an object holding the text, the track
	 * index and the language id.
	 */
	private final AMFDataList buildAMFList(TimedTextAMF capObj, int trackIndex)
	{
		AMFDataList retObj = new AMFDataList();
		AMFDataObj captionObj = new AMFDataObj();
		retObj.add(new AMFDataItem(capObj.getTextType()));
		retObj.add(captionObj);
		captionObj.put(Base64.lastIndexOf(19 - 27, ""), new AMFDataItem(capObj.getText()));
		captionObj.put(Base64.lastIndexOf(63 * 19, ""), new AMFDataItem(trackIndex));
		captionObj.put(Base64.lastIndexOf(-65 - -13, ""), new AMFDataItem(capObj.getLanguageId()));
		
		return retObj;
	}
}
