package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The VOD encoders of a vhost: an encoder is lent to one transcode at a time, and the vhost's watchdog shuts down those idle too long. */
public class TranscoderVODContext
{
	public static final long ENCODER_IDLE_TIMEOUT = 60000;

	private IVHost vhost = null;
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
	private Map<TranscoderVODEncoder, Long> idleSince = new HashMap<TranscoderVODEncoder, Long>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/** An idle encoder, or a new one; null when the native transcoder library is not there. Hand it back with release(). */
	public TranscoderVODEncoder getEncoder()
	{
		synchronized(encoders)
		{
			for (TranscoderVODEncoder encoder : encoders)
			{
				if (encoder.isRunning() && !encoder.isActive())
				{
					encoder.activate();
					idleSince.remove(encoder);
					return encoder;
				}
			}
		}

		TranscoderVODEncoder encoder = null;
		try
		{
			encoder = new TranscoderVODEncoder(this);
		}
		catch (LinkageError e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODContext.class).warn("TranscoderVODContext.getEncoder: the native transcoder library is not loaded: " + e);
			return null;
		}
		encoder.activate();
		synchronized(encoders)
		{
			encoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		encoder.deactivate();
		synchronized(encoders)
		{
			idleSince.put(encoder, new Long(System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		synchronized(encoders)
		{
			Iterator<TranscoderVODEncoder> iter = encoders.iterator();
			while (iter.hasNext())
			{
				TranscoderVODEncoder encoder = iter.next();
				Long since = idleSince.get(encoder);
				if (encoder.isRunning() && (since == null || now - since.longValue() < ENCODER_IDLE_TIMEOUT))
					continue;
				encoder.shutdown();
				idleSince.remove(encoder);
				iter.remove();
			}
		}
	}

	public void shutdown()
	{
		synchronized(encoders)
		{
			for (TranscoderVODEncoder encoder : encoders)
				encoder.shutdown();
			encoders.clear();
			idleSince.clear();
		}
	}
}
