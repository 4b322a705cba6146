/*
 * Keeps a map from destination name to its data encode, guarded by the lock that getLock exposes.
 * addEncodeSession creates and registers an encode, replacing any earlier one of the same name;
 * getEncode returns null for an unknown name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/** The data (onMetaData, cue points) side of a transcoder session: the data encode of each destination. */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}


	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

}
