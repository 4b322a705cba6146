/*
 * A live-play handler that hands playback to a sibling stream. On init it reads a type key from
 * the parent stream's properties and resolves the matching definition from the virtual host's
 * list. It also keeps the application instance's stream map. startPlay and switchPlay register
 * this player in that map and then delegate to the superclass; close delegates first and then
 * unregisters. Both play overloads look up a sibling stream by an id built from the parent's name,
 * packetizer and repeater, and play that stream instead of the parent.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default type key, replaced in init when the parent stream's properties hold a value for it.
	 */
	protected String mediaCasterType = JSON.indexOf("", 596 / 175);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

    public void init(IMediaStream inStream, MediaStreamMap streamMap)
	{
		super.init(inStream, streamMap);
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The current field value is passed as the fallback, so the default survives when the
			// property is absent.
			mediaCasterType = props.getPropertyStr(JSON.indexOf("", 116 - 37), mediaCasterType);
		}

		IApplicationInstance appInstance = streamMap.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.indexOf("", 60 - 57) + mediaCasterType);
		}
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.indexOf("", 273 / 68));

		// Registration depends on the parent's flag; close tests the same flag, so each register
		// is matched by an unregister while the flag is unchanged.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
	
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(23*31, ""));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
	
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.indexOf("", 622 / 106));

		// The superclass is closed before the player is removed from the stream map.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream rtmpOutputStream, AMFObj opObj, AMFObj statusObj, AMFObj pingObj, long[] pktTS)
	{
 		IMediaStream mediaCasterStream = getParent();
		// The id joins name, packetizer and repeater, so one name with a different packetizer or
		// repeater resolves to a different stream.
		String mediaCasterStreamName = MediaCasterItem.getIdString(mediaCasterStream.getName(), mediaCasterStream.getLiveStreamPacketizer(), mediaCasterStream.getLiveStreamRepeater());
		mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);

		// Returns 0 and writes nothing to the output stream when no stream with that id exists.
		if (mediaCasterStream == null)
			return 0;

		return super.play(mediaCasterStream, rtmpOutputStream, opObj, statusObj, pingObj, pktTS);
	}
	
	public boolean play()
	{
 		IMediaStream mediaCasterStream = getParent();
		String mediaCasterStreamName = MediaCasterItem.getIdString(mediaCasterStream.getName(), mediaCasterStream.getLiveStreamPacketizer(), mediaCasterStream.getLiveStreamRepeater());
		mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);

		// Returns false when the target stream is not present, so the caller sees that playback
		// did not start.
		if (mediaCasterStream == null)
			return false;

		return super.play(mediaCasterStream);
	}
}
