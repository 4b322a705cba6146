package com.lanteza.wms.transcoder.model;

import java.util.Map;

/** Overlays waiting to be handed to the native side (a null frame clears that overlay). */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame);
	public void clearOverlay(int overlayId);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
