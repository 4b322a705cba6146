/*
 * Holds the decoder settings as plain fields, and under one private lock the collections that
 * other threads fill: overlay images by id, pending overlay changes, frame grab requests and frame
 * infos sorted by timecode. Overlay changes and frame grabs are handed over by getAndClear calls,
 * which copy and empty the collection in one locked step, so each request is returned once. Frame
 * infos are looked up by exact timecode, and trimFrameInfo drops the oldest of them.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * How the source video is decoded, the overlays drawn on the decoded frames, the frame grabs waiting for the next
 * decoded frame, and the SEI units and extra data of the source frames by timecode (the encoders copy them over).
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * At 30 frames a second, 300 entries span about ten seconds of source video.
	 */
	public static final int FRAMEINFO_MAXCOUNT = 300;

	private Object lock = new Object();
	private int implementation = TranscoderStream.DECODING_VIDEO_IMPLEMENTATION_DEFAULT;
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int gpuID = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	/**
	 * getEncodingParameters returns this map itself, so callers change it in place and no lock
	 * guards it.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	/**
	 * overlayImages keeps images until they are replaced; overlays holds changes not yet picked up
	 * and is emptied by getAndClearPendingOverlays.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}

	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}

	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(overlayId), frame);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock)
		{
			// Returns null rather than an empty map when no image is stored; otherwise it returns
			// a copy, so later adds do not show in it.
			return overlayImages.size() > 0 ? new HashMap<Integer, TranscoderVideoOverlayFrame>(overlayImages) : null;
		}
	}

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), frame);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			// Stores null rather than removing the key, so the cleared id still reaches the next
			// getAndClearPendingOverlays as a change, and isOverlayAvailable reports true.
			overlays.put(new Integer(overlayId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		synchronized(lock)
		{
			// Copying and clearing under one lock means a change added between two calls lands in
			// exactly one result.
			Map<Integer, TranscoderVideoOverlayFrame> pending = new HashMap<Integer, TranscoderVideoOverlayFrame>(overlays);
			overlays.clear();
			return pending;
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		synchronized(lock)
		{
			// Requests come back in the order they were added, and each is returned only once.
			List<TranscoderFrameGrabHolder> pending = new ArrayList<TranscoderFrameGrabHolder>(frameGrabs);
			frameGrabs.clear();
			return pending;
		}
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized(lock)
		{
			// A second info at the same timecode replaces the first.
			frameInfos.put(new Long(timecode), frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized(lock)
		{
			// Exact-match lookup: a timecode between two stored keys returns null.
			return frameInfos.get(new Long(timecode));
		}
	}

	/** Keeps the frame infos of the last FRAMEINFO_MAXCOUNT source frames. */
	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// The TreeMap orders entries by timecode, so pollFirstEntry drops the lowest; with 302
			// entries, the two earliest go.
			while (frameInfos.size() > FRAMEINFO_MAXCOUNT)
				frameInfos.pollFirstEntry();
		}
	}
}
