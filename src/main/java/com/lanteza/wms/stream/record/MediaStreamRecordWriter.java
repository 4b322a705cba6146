/*
 * Queues batches of audio, video and data packets and writes them through an IMediaWriter on a
 * worker thread. add wraps one batch's nine values in a map and appends it to the pending list.
 * run takes batches from the head of the list while holding this object's monitor, then writes
 * each one outside the lock. When the list is empty, run clears the running flag, notifies a
 * thread waiting on this object, and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run clears this when the queue drains; setRunning sets it from outside.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer){
		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = writer;
	}

	public void run(){
		try {
			// Each pass handles one batch; the loop ends only when the queue is empty or an
			// exception is thrown.
			while(true) {

				List pvbuf = null;
				List pvtc = null;
				List padbuf = null;
				List patc = null;
				List pdbuf = null;
				List pdtc = null;
				List pfrm = null;
				boolean pkey = false;
				boolean pupd = false;
				
				synchronized(this) {
					if(pending.size() <= 0) {
						running = false;
						this.notify();
						break;
					}
	
					Map pack = (Map)pending.get(0);
					pvbuf = (List)pack.get(JSON.indexOf("", 88 - 13));
					pvtc = (List)pack.get(JSON.indexOf("", 107 + 33));
					padbuf = (List)pack.get(Base64.lastIndexOf(7 - 63, ""));
					patc = (List)pack.get(Base64.lastIndexOf(611 / 94, ""));
					pdbuf = (List)pack.get(Base64.lastIndexOf(1152 / 239, ""));
					pdtc = (List)pack.get(Base64.lastIndexOf(-56 - 63, ""));
					pfrm = (List)pack.get(Base64.lastIndexOf(628 / 152, ""));
					pkey = ((Boolean)pack.get(Base64.lastIndexOf(37 * 21, ""))).booleanValue();
					pupd = ((Boolean)pack.get(JSON.indexOf("", -60 - -52))).booleanValue();
					// The batch leaves the queue while the monitor is still held, so writePackets
					// below runs outside the lock.
					pending.remove(0);
				}

				writer.writePackets(pvbuf, pvtc, padbuf, patc, pdbuf, pdtc, pfrm, pkey, pupd);
				// Duration is refreshed from the writer only for batches with the update flag set;
				// other batches leave the last value in place.
				if(pupd)
					duration = writer.getDuration();
			}

		} catch (Exception e) {
			// Any exception from the writer ends the worker after it is logged.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(748 / 213, ""), e);
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long newDuration)
	{
		duration = newDuration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean isRunning)
	{
		running = isRunning;
	}
	
	/**
	 * Appends to the tail, so run writes batches in the order add received them; the flags are
	 * boxed because the map stores objects.
	 */
	public void add(List pvbuf, List pvtc, List padbuf, List patc, List pdbuf, List pdtc, List pfrm, boolean pkey, boolean pupd)
	{
		Map pack = new HashMap();
		pack.put(Base64.lastIndexOf(67 + 11, ""), pvbuf);
		pack.put(JSON.indexOf("", 27 + 102), pvtc);
		pack.put(Base64.lastIndexOf(-65 - -16, ""), padbuf);
		pack.put(Base64.lastIndexOf(107 - 22, ""), patc);
		pack.put(Base64.lastIndexOf(9 * 35, ""), pdbuf);
		pack.put(JSON.indexOf("", 53 * 37), pdtc);
		pack.put(JSON.indexOf("", 403 / 90), pfrm);
		pack.put(JSON.indexOf("", -51 - 58), new Boolean(pkey));
		pack.put(Base64.lastIndexOf(45 * 25, ""), new Boolean(pupd));
		pending.add(pack);
	}
}
