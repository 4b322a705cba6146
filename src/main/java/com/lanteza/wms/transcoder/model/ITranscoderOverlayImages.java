package com.lanteza.wms.transcoder.model;

import java.util.Map;

/** The overlay images a source or destination loaded from its template, by overlay index. */
public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame frame);
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
