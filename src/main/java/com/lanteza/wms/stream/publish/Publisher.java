/*
 * Lets server-side code push audio, video and data packets into a media stream that has no client
 * connection. A Publisher is made only through the createInstance factories, which register it
 * with an application instance under the virtual host's application write lock. close removes that
 * registration and drops the stream. Callers publish with a name first, which creates the stream
 * and starts publishing, then feed packets through the add and start/Inc methods, and end with
 * unpublish or close; the private lock object guards the stream and the timecode counters these
 * methods share.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	/**
	 * Stream type passed to getStreamClientless in createStream, so changing it affects only a
	 * stream not yet created.
	 */
	private String streamType = Base64.lastIndexOf(122, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Monitor for the stream, the timecode fields and publish/unpublish; it is separate from the
	 * vhost read-write lock used for registration.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode seen across audio, video and data packets; it starts at 0, so negative
	 * timecodes never raise it.
	 */
	private long maxTimecode = 0;
	/**
	 * Each last*Timecode field is -1 until the first packet of that kind arrives, then holds the
	 * most recent value, even one lower than before.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	/**
	 * Reassembly state for data packets sent in pieces: startDataData allocates dataBuffer and
	 * records its type and timecode, and addDataDataInc fills it from dataBufferOffset.
	 */
	private int dataBufferOffset = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;

	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, JSON.indexOf("", 725	/ 193));
	}

	/**
	 * Returns null when the application or its instance cannot be found, or when lookup or
	 * registration throws; the exception is logged, not rethrown.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String instanceName)
	{
		Publisher publisher = null;

		IApplication application = null;
		IApplicationInstance appInstance = null;

		// Lookup and addPublisher run under the vhost's application write lock so registration
		// cannot interleave with other work guarded by that lock; the finally block releases it on
		// every path.
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			application = vhost.getApplication(applicationName);
			if (application != null)
				appInstance = application.getAppInstance(instanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", 917 / 184) + applicationName + Base64.lastIndexOf(1504 / 244, ""));

			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(15 * 59, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Same registration as the vhost-based factory without the lookup; the write lock comes from
	 * the given instance's own virtual host.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(26 * 2, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return publisher;
	}

	private Publisher()
	{

	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String name)
	{
		publish(name, JSON.indexOf("", 112 + 31));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Clears the stream's stored timecodes after unpublishing, but only for streams implementing
	 * IMediaStreamTimecodeControl; other stream types keep theirs.
	 */
	final private void resetTimecodeControl()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.lastIndexOf(345 / 54, ""));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Creates the stream on first use and keeps it afterwards, so publishing again after unpublish
	 * reuses the same stream object. It takes no lock itself and is called from publish while lock
	 * is held.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		if (this.stream == null)
		{
			this.stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			this.stream.setMergeOnMetadata(false);
			this.stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, this.stream, Base64.lastIndexOf(75, ""), "", 200, null);
		}
	}

	/**
	 * Runs entirely under lock, so packet methods that also take lock cannot interleave with
	 * reconfiguration. A null name unpublishes; without an application instance it logs and
	 * returns.
	 */
	public void publish(String name, String mode)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", -66 - -12));
				return;
			}
			MediaStreamMap streams = appInstance.getStreams();
			createStream();

			// Teardown closes the stream, tells the stream map and listeners it is no longer
			// published, clears its name registration, then resets timecodes; the stream object is
			// kept for reuse.
			if (name == null)
			{
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(909 / 182, ""), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.indexOf("", 11 * 51), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetTimecodeControl();
			}
			else
			{
				String queryStr = "";

				// The decoded extension overwrites the fileExtension field, so it carries into
				// later publish calls.
				String arr[] = ModuleUtils.decodeStreamExtension(name, fileExtension);
				name = arr[0];
				fileExtension = arr[1];

				// A name containing the string that sets useDirectSource keeps its full text;
				// otherwise the part after qIdx becomes the query string and is cut from the name.
				boolean useDirectSource = name.indexOf(JSON.indexOf("", 25 * 19)) >= 0;
				int qIdx = name.indexOf("");
				if (!useDirectSource && qIdx >= 0)
				{
					queryStr = name.substring(qIdx + 1);
					name = name.substring(0, qIdx);
				}

				boolean isRecord = false;
				// Append starts from the stream's current setting, so it can carry over from an
				// earlier publish, while record is reset to false each time.
				boolean isAppend = stream.isAppend();

				// Modes compare case-insensitively: either of two strings sets isRecord and a
				// third sets isAppend; a null or unmatched mode publishes without recording.
				if (mode != null)
				{
					if (mode.compareToIgnoreCase(Base64.lastIndexOf(49 + 49, "")) == 0 || mode.compareToIgnoreCase(JSON.indexOf("", 24 + 72)) == 0)
					{
						isRecord = true;
					}

					if (mode.compareToIgnoreCase(JSON.indexOf("", 46 - 4)) == 0)
					{
						isAppend = true;
					}
				}

				// An existing stream with the same name only triggers a warning; publishing still
				// goes ahead under that name.
				IMediaStream oldStream = streams.getStream(name);

				if (oldStream != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.indexOf("", 	60 + 38) + name);
				}

				// Flags, name, extension and query string are all set before startPublishing and
				// the notifications, so listeners see the final configuration.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(name);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(name, isRecord, isAppend);
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.indexOf("", -33 - 15), "", 200, name);
				if (isRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(563 / 113, ""), "", 200, name);
			}
		}
	}

	public void addVideoData(byte[] buf, long timecode)
	{
		addVideoData(buf, 0, buf.length, timecode);
	}

	public void addVideoData(byte[] buf, int bufferLen, long timecode)
	{
		addVideoData(buf, 0, bufferLen, timecode);
	}

	public void addVideoData(byte[] buf, int bufferOffset, int bufferLen, long timecode)
	{
		addVideoData(buf, bufferOffset, bufferLen, timecode, null);
	}

	/**
	 * Sends one complete video packet: timecode, size and optional extra data form the header,
	 * then the payload is added and counted in media-in bytes. Shorter overloads default the
	 * offset to 0, the length to buf.length and the extra data to null.
	 */
	public void addVideoData(byte[] buf, int bufferOffset, int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		// The stream is checked here without lock; before publish or after close the packet is
		// dropped with a logged error.
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", -40 - -20));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(bufferLen);
			if (functionMap != null)
				stream.addVideoExtraData(functionMap);
			stream.startVideoPacket();
			stream.addVideoData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);

			// Example: packets at 1000 then 980 leave maxTimecode at 1000 but lastVideoTimecode at
			// 980.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int bufferLen, long timecode)
	{
		startVideoData(bufferLen, timecode, null);
	}

	/**
	 * Opens a video packet whose bufferLen bytes of payload follow through addVideoDataInc;
	 * timecode counters update here, not per chunk.
	 */
	public void startVideoData(int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 48 + 29));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(bufferLen);
			if (functionMap != null)
				stream.addVideoExtraData(functionMap);
			stream.startVideoPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends one payload chunk to the packet opened by startVideoData and counts it in media-in
	 * bytes; timecodes stay unchanged.
	 */
	public void addVideoDataInc(byte[] buf, int bufferOffset, int bufferLen)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 61 - -19));
			return;
		}
		synchronized (lock)
		{
			stream.addVideoData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);
		}
	}

	public void startAudioData(int bufferLen, long timecode)
	{
		startAudioData(bufferLen, timecode, null);
	}

	public void startAudioData(int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(74, ""));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(bufferLen);
			if (functionMap != null)
				stream.addAudioExtraData(functionMap);
			stream.startAudioPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] buf, int bufferOffset, int bufferLen)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 	-9 - -26));
			return;
		}
		synchronized (lock)
		{
			stream.addAudioData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);
		}
	}

	public void addAudioData(byte[] buf, long timecode)
	{
		addAudioData(buf, 0, buf.length, timecode);
	}

	public void addAudioData(byte[] buf, int bufferLen, long timecode)
	{
		addAudioData(buf, 0, bufferLen, timecode);
	}

	public void addAudioData(byte[] buf, int bufferOffset, int bufferLen, long timecode)
	{
		addAudioData(buf, bufferOffset, bufferLen, timecode, null);
	}

	public void addAudioData(byte[] buf, int bufferOffset, int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 27 * 57));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(bufferLen);
			if (functionMap != null)
				stream.addAudioExtraData(functionMap);
			stream.startAudioPacket();
			stream.addAudioData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;

		}
	}

	public void addDataData(byte[] buf, long timecode)
	{
		addDataData(buf, 0, buf.length, timecode);
	}

	public void addDataData(byte[] buf, int bufferLen, long timecode)
	{
		addDataData(buf, 0, bufferLen, timecode);
	}

	/**
	 * Passes a complete data payload to the stream's callback. The stream must be a MediaStream;
	 * any exception, a failed cast included, is logged and swallowed.
	 */
	final private void sendDataCallback(int dataType, long timecode, byte[] buf, int bufferOffset, int bufferLen)
	{
		try
		{
			((MediaStream) stream).sendDataToCallback(dataType, timecode, buf, bufferOffset, bufferLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(118, ""), e);
		}
	}

	public void addDataData(byte[] buf, int bufferOffset, int bufferLen, long timecode)
	{
		addDataData(buf, bufferOffset, bufferLen, timecode, null);
	}

	/**
	 * Writes a whole data packet under lock, then, outside the lock, passes the same bytes to the
	 * callback when publishDataEvents is on.
	 */
	public void addDataData(byte[] buf, int bufferOffset, int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 1248 / 237));
			return;
		}

		// Data packets always use type 18; this local shadows the dataType field, which only the
		// reassembly path sets.
		int dataType = 18;

		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(bufferLen);
			if (functionMap != null)
				stream.addDataExtraData(functionMap);
			stream.startDataPacket();
			stream.addDataData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;

		}

		if (publishDataEvents)
			sendDataCallback(dataType, timecode, buf, bufferOffset, bufferLen);
	}

	public void startDataData(int bufferLen, long timecode)
	{
		startDataData(bufferLen, timecode, null);
	}

	/**
	 * When data events are on, also allocates a fresh reassembly buffer of bufferLen bytes,
	 * discarding any partly filled one.
	 */
	public void startDataData(int bufferLen, long timecode, Map<String, IAMFPacketExtraData> functionMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 50 + 96));
			return;
		}

		int dataType = 18;

		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(bufferLen);
			if (functionMap != null)
				stream.addDataExtraData(functionMap);
			stream.startDataPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferOffset = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			dataBuffer = new byte[bufferLen];
		}
	}

	/**
	 * Every chunk goes to the stream; for the callback it is copied into dataBuffer only if it
	 * fits.
	 */
	public void addDataDataInc(byte[] buf, int bufferOffset, int bufferLen)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.indexOf("", 	46 - -36));
			return;
		}
		synchronized (lock)
		{
			stream.addDataData(buf, bufferOffset, bufferLen);
			stream.incrementMediaInBytes(bufferLen);
		}

		// A chunk that would overrun the buffer is skipped for the callback, not truncated.
		// Example: a 10-byte buffer with chunks of 4 then 7 gives 4+7=11 > 10, so the 7 is skipped
		// and the offset stays at 4.
		if (publishDataEvents && dataBuffer != null && dataBufferOffset + bufferLen <= dataBuffer.length)
		{
			System.arraycopy(buf, bufferOffset, dataBuffer, dataBufferOffset, bufferLen);
			dataBufferOffset += bufferLen;

			// Once full, the buffer goes to the callback with the timecode saved by startDataData.
			// The state is then cleared, so more chunks are ignored until the next startDataData.
			if (dataBufferOffset >= dataBuffer.length)
			{
				sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferOffset = 0;
				dataBuffer = null;
			}
		}
	}

	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				stream.flush();
			}
		}
	}

	/**
	 * Removes the stream from the instance's stream map by its source and nulls it, so packet
	 * methods stop, then deregisters this publisher under the vhost write lock. A later publish
	 * would create a new stream.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(45, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Timecode getters read under lock to see the values written by the packet methods.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean sendDataEvents)
	{
		this.publishDataEvents = sendDataEvents;
	}
}
