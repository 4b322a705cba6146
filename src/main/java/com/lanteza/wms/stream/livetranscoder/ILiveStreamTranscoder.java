/*
 * Defines the life of a live stream transcoder. LiveStreamTranscoderFactory creates one, sets its
 * type and then calls init with the stream and the definition. After that, packets and metadata
 * arrive through handlePacket and handleOnMetadata. resetStream, close and shutdown restart or end
 * its work for a stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/** Transcodes a live stream into the renditions its template names. */
public interface ILiveStreamTranscoder
{
	/**
	 * In LiveStreamTranscoderBase this also builds getProperties, from the item's properties and
	 * then the application instance's transcoder properties.
	 */
	public void init(String liveStreamTranscoderName, IMediaStream stream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void setTranscoderType(int transcoderType);
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long frameCount, boolean inFilterChain);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
}
