/*
 * Keeps the registry of media streams for one application instance, along with the live stream
 * packetizers, DVR recorders, published-name index, stream-name groups and license holders that
 * belong to it. Streams are keyed by a 64-bit index: the owning client or net connection id sits
 * in the upper 32 bits and the stream src in the lower bits, while clientless streams use the src
 * alone. The streamLock guards streams and both license maps. The streamNamesLock guards the name
 * index and all name-group state. The packetizer and recorder maps lock on their own monitors, and
 * listeners are notified from a copy of the listener list. Stream ids are reserved by the
 * getNextStreamIndex methods before the getStream methods create the stream, and destroyStream
 * later tears down the stream and frees its licenses.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
    /**
     * Logger class used only by getDvrRecorders; every other method passes MediaStreamMap.class or
     * a null logger directly.
     */
    private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;

    public static final int MAXSTREAMINDEX = 65536;

    /**
     * Stream index to stream. A key may map to null while its id is reserved by a
     * getNextStreamIndex method and not yet filled by getStream, so every reader of the values
     * must skip nulls. Guarded by streamLock.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Published stream name to the stream that currently owns it. setStreamName overwrites, so the
     * last stream to set a name wins until it is cleared. Guarded by streamNamesLock.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * License holders for each stream index, then for each license type. Guarded by streamLock,
     * the same lock as streams, so destroyStream can remove a stream and its licenses in one write
     * section.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * License holders for each packetizer instance, then for each license type. Also guarded by
     * streamLock, and emptied in removeLiveStreamPacketizer.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

    /**
     * Each stream name maps to every registered group whose name set contains it. The map stays
     * null until initNameGroups runs from addNameGroup or removeNameGroup, so the read methods
     * test it for null first.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    /**
     * Registered name groups, searched linearly by signature, id or group name. It is also created
     * lazily by initNameGroups.
     */
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next group id to hand out. It starts at 1 and is shared by addNameGroup and
     * getNextNameGroupId, and both advance it only while holding the streamNamesLock write lock.
     */
    protected long nameGroupId = 1;
    
    /**
     * Delay in milliseconds before a requested group removal takes effect, compared against
     * System.currentTimeMillis in doWatchdog. At 0, removal is immediate. A positive value defers
     * removal to the watchdog. A negative value makes removeNameGroup leave the entries in place
     * without scheduling anything.
     */
    protected int nameGroupRemoveDelayTime = 0;
    
    /**
     * A pending deferred removal: the time the removal was requested and the group it applies to.
     * Entries are created by removeNameGroupEntries and consumed by doWatchdog.
     */
    class NameGroupHolder
    {
    	long removeRequestTime = -1;
    	MediaStreamMapGroup group = null;
    }
    
    /**
     * Pending removals keyed by group name. A second deferred removal for the same name replaces
     * the first, and addNameGroup deletes the entry so a re-added group is not removed later by
     * the watchdog.
     */
    protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();
    
    /**
     * Protects streams, streamLicenses and packetizerLicenses. None of the methods here hold both
     * this lock and streamNamesLock at the same time.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Protects streamNames and all name-group state, including nameGroupId and
     * nameGroupDelayRemoveMap.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    
    protected IApplicationInstance appInstance = null;
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

    /**
     * Counter behind getNextStreamIndex() for clientless streams. Only its low 16 bits are used,
     * so the ids it yields wrap around.
     */
    protected AtomicLong nextStreamId = new AtomicLong();

    
    /**
     * Packetizers keyed by buildPacketizerKey, which puts the packetizer name before the stream
     * name. Access synchronizes on the map itself, and getLiveStreamPacketizerLock exposes that
     * monitor to callers.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * DVR recorders keyed the same way by buildDvrRecorderKey. Access synchronizes on this map's
     * own monitor.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    /**
     * appInstance may be null. The stream create and destroy paths check for that and then skip
     * module callbacks and listener notification.
     */
    public MediaStreamMap(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }

    /**
     * Exposes the lock that guards streams and the license maps, so callers can coordinate with
     * this map's own locking.
     */
    public WMSReadWriteLock getStreamListLock()
    {
        return streamLock;
    }
    
    public WMSReadWriteLock getStreamNameLock()
    {
        return streamNamesLock;
    }
    
    /**
     * Returns a snapshot copy of the published names taken under the read lock, so later publishes
     * or clears do not change the list.
     */
    public List<String> getPublishStreamNames()
    {
    	List<String> list = null;
    	streamNamesLock.readLock().lock();
        try
        {
        	list = new ArrayList<String>(streamNames.keySet()); 
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 94 - 25)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        return list;
    }
    
    /**
     * Copies the values under the read lock and filters afterwards, so the lock is held only for
     * the copy.
     */
    public List<IMediaStream> getStreams()
    {
    	List<IMediaStream> l = new ArrayList<IMediaStream>();
    	streamLock.readLock().lock();
        try
        {
            l.addAll(streams.values()); 
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", -11 - 13)+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }

        // it's possible for a value to be null
        for(int i=l.size()-1;i>=0;i--)
        {
        	if (l.get(i) == null)
        		l.remove(i);
        }
        
        return l;
    }

    /**
     * Lookup only; a missing stream is not created.
     */
    public IMediaStream getStream(IClient client, int src)
    {
        return getStream(client, src, false);
    }

    /**
     * Clientless streams are keyed by src alone, the same key space used by getNextStreamIndex()
     * and removeStream(int). The caller supplies the stream type handed to MediaStreamFactory.
     */
    public IMediaStream getStreamClientless(int src, String streamType)
    {
    	
        long id;
        IMediaStream mediaStream = null;
        id = src;

        streamLock.readLock().lock();
        try
        {
            mediaStream = streams.get(new Long(id));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 47 * 29)+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
 	
        
        // The stream is built outside the lock so factory work does not block other users of the
        // map. The put then replaces any null reservation left for this id.
        if (mediaStream == null)
        {
			mediaStream = MediaStreamFactory.createStream(streamType, this, src);

			streamLock.writeLock().lock();
	        try
	        {
	            streams.put(new Long(id), mediaStream);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(45 - -44, "")+e.toString());
	        }
	        finally
	        {
	        	streamLock.writeLock().unlock();
	        }
        }

        // Reads the field once into a local, so the null test and the calls below all use the same
        // reference.
        IApplicationInstance appInstance = this.appInstance;
        if (appInstance != null)
        	appInstance.getModFunctions().onStreamCreate(mediaStream);
        
        if (appInstance != null)
            notifyMediaStreamCreate(mediaStream);
        
        return mediaStream;
    }
    
    /**
     * Builds the same key as streamToIndex for client-owned streams. For example, client id 5 and
     * src 3 give (5 << 32) + 3 = 21474836483. With a null client the key is just src.
     */
    public IMediaStream getStream(IClient client, int src, boolean bCreate)
    {
        long id;
        IMediaStream mediaStream = null;
        id = src;

        if (client != null)
        {
            // The cast to long happens before the shift because Java masks an int shift distance
            // to five bits, so an int shifted by 32 would not move at all.
            id = (long) client.getClientId();
            id <<= 32;
            id += src;
        }

        streamLock.readLock().lock();
        try
        {
            mediaStream = streams.get(new Long(id));

            if(!bCreate)
            {
            	// look the stream up in the client's stream cache
            	Map streamCache = ((Client)client).getStreamCache();
            	synchronized (streamCache) 
            	{
            		mediaStream = (IMediaStream)streamCache.get(new Long(id));
				}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(23 - -47, "")+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }

        // Creates the stream only when asked. The stream type defaults to a constant and is
        // replaced by the client's stream type when the client reports one.
        if (mediaStream == null && bCreate)
        {
            String string = null;
            String streamType = JSON.indexOf("", -3 - 8);
            if (client != null)
                string = client.getStreamType();
            if(string != null)
                streamType = string;
			mediaStream = MediaStreamFactory.createStream(streamType, this, src);

			streamLock.writeLock().lock();
	        try
	        {
	            streams.put(new Long(id), mediaStream);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 52 - -61)+e.toString());
	        }
	        finally
	        {
	        	streamLock.writeLock().unlock();
	        }

	        // Once the stream is in the map, it takes the client's buffer time and packetizer and
	        // transcoder lists, is registered with the client, and is put into the client's stream
	        // cache. Later lookups made without create read it from that cache.
	        if (client != null)
	        {
	        	mediaStream.setBufferTime(client.getBufferTime());
	        	mediaStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
	        	mediaStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
	        	((Client)client).registerStream(mediaStream);
	            mediaStream.setClient(client);
            	Map streamCache = ((Client)client).getStreamCache();
            	synchronized (streamCache) 
            	{
            		streamCache.put(new Long(id), mediaStream);
				}
	        }

	        // Module onStreamCreate runs first, then the registered listeners, and both run only
	        // after the stream is fully registered.
	        IApplicationInstance appInstance = this.appInstance;
	        if (appInstance != null)
	        	appInstance.getModFunctions().onStreamCreate(mediaStream);
            
            if (appInstance != null)
                notifyMediaStreamCreate(mediaStream);
        }

        return mediaStream;
    }

    
    /**
     * Lookup only; a missing stream is not created.
     */
    public IMediaStream getStream(INetConnection connection, int src)
    {
    	return getStream(connection, src, false);
    }
    
    /**
     * Uses the same key layout as the client variant, but the upper 32 bits come from the net
     * connection id. With a null connection the key is src alone.
     */
    public IMediaStream getStream(INetConnection connection, int src, boolean bCreate)
    {
        long id;
        IMediaStream mediaStream = null;
        id = src;

        if (connection != null)
        {
            id = connection.getNetConnectionId();
            id <<= 32;
            id += src;
        }

        streamLock.readLock().lock();
        try
        {
            mediaStream = streams.get(new Long(id));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-52 - 32, "")+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }

        if (mediaStream == null && bCreate)
        {
            // With a connection, the stream type comes from the connection when it is non-null,
            // otherwise from a constant default.
            if (connection != null)
            {
                String string = null;
                String streamType = JSON.indexOf("", 31 - 63);
                string = connection.getStreamType();
                if(string != null)
                    streamType = string;
    			mediaStream = MediaStreamFactory.createStream(streamType, this, src);
            }
            else
            {
            	// Without a connection, the stream class is loaded by name through reflection and
            	// instantiated, and any exception from that is caught and ignored.
            	try
            	{
                    Class<?> baseClass = Class.forName(Base64.lastIndexOf(1018 / 184, ""));
                    if (baseClass != null)
                    {
                        mediaStream = (IMediaStream) baseClass.newInstance();
                    }
            	}
            	catch (Exception e) {}
            	
            	// Reflection-built streams do not get their src from the factory, so it is set
            	// here.
            	mediaStream.setSrc(src);
            }

			streamLock.writeLock().lock();
	        try
	        {
	            streams.put(new Long(id), mediaStream);
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", -33 - 11)+e.toString());
	        }
	        finally
	        {
	        	streamLock.writeLock().unlock();
	        }

            // Only a connection-owned stream is registered back with its connection.
            if (connection != null)
            {
            	connection.registerStream(mediaStream);
            }
            
	        // This path runs the module onStreamCreate callback but does not call
	        // notifyMediaStreamCreate.
	        IApplicationInstance appInstance = this.appInstance;
	        if (appInstance != null)
	        	appInstance.getModFunctions().onStreamCreate(mediaStream);
        }

        return mediaStream;
    }
    
    /**
     * Returns the stream currently owning the published name, or null when none has set it.
     */
    public IMediaStream getStream(String streamName)
    {
        IMediaStream mediaStream = null;

        streamNamesLock.readLock().lock();
        try
        {
        	mediaStream = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(74 + 26, "")+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        return mediaStream;
    }

    /**
     * Replaces any stream already mapped to this name without checking who owned it.
     */
    public void setStreamName(IMediaStream mediaStream, String streamName)
    {

        streamNamesLock.writeLock().lock();
        try
        {
        	streamNames.put(streamName, mediaStream);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(78 + 99, "")+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Unconditional removal; compare the two-argument overload, which removes only for the owning
     * stream.
     */
    public void clearStreamName(String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
        	streamNames.remove(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", -42 - -48)+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    }
    
    /**
     * Recomputes a stream's map key from its client id and src. For client 5 and src 3 this gives
     * 21474836483. For a stream with no client it gives the src alone.
     */
    public long streamToIndex(IMediaStream mediaStream)
    {
        long streamIndex = mediaStream.getSrc();
        IClient client = mediaStream.getClient();
        if (client != null)
        {
            streamIndex += (long) client.getClientId() << 32;
        }
        return streamIndex;
    }

    /**
     * Removes the name only when it still points at a stream with the same index. A stream that
     * stops publishing therefore does not unmap a newer publisher that has since taken the name
     * through setStreamName.
     */
    public void clearStreamName(String streamName, IMediaStream mediaStream)
    {
        streamNamesLock.writeLock().lock();
        try
        {
        	IMediaStream sn = streamNames.get(streamName);
        	if (sn != null)
        	{
        		if (streamToIndex(mediaStream) == streamToIndex(sn))
        		{
        			streamNames.remove(streamName);
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 109 + 87)+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    }    
    
    /**
     * Scans srcs upward from 1 and reserves the first that is free under this connection. For
     * example, if srcs 1 and 2 already exist, it returns 3 and leaves a null placeholder at
     * (connectionId << 32) + 3.
     */
    public int getNextStreamIndex(INetConnection connection)
    {
        int streamId = 0;

        for (;;)
        {
            long streamIndex = 0;
            Long streamObjKey = null;
            streamId++;

            streamIndex = connection.getNetConnectionId();
            streamIndex <<= 32;
            streamIndex += streamId;

            streamLock.readLock().lock();
	        try
	        {
	        	// Cheap check under the read lock. A null streamObjKey means the src is taken and
	        	// the loop moves on to the next one.
	        	if (streams.containsKey(streamObjKey = new Long(streamIndex)))
	        	{
	        		streamObjKey = null;
	        	}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1178 / 213, "")+e.toString());
	        }
	        finally
	        {
	            streamLock.readLock().unlock();
	        }
	        
            if (streamObjKey != null)
            {
            	boolean streamExists = false;
                streamLock.writeLock().lock();
		        try
		        {
		        	// The key is checked again under the write lock, because another thread may
		        	// have reserved it between releasing the read lock and taking the write lock.
		        	if (streams.containsKey(streamObjKey))
		        	{
		        		streamObjKey = null;
		        		streamExists = true;
		        	}
		        	if (!streamExists)
		        	{
		        		// A null value reserves the id. getStream later replaces it with the real
		        		// stream, and readers such as getStreams and getPlayStreamsByName skip
		        		// null values.
		        		streams.put(streamObjKey,null);
		        	}
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(44 - 53, "")+e.toString());
		        }
		        finally
		        {
		        	streamLock.writeLock().unlock();
		        }
	            
                // A non-null key here means this thread made the reservation.
                if (streamObjKey != null)
                {
                    break;
                }
            }
        }

        return streamId;
    }
    
    /**
     * Same reserve-first-free-src scan as the connection variant, but under the client's id.
     */
    public int getNextStreamIndex(IClient client)
    {
        int streamId = 0;

        for (;;)
        {
            long streamIndex = 0;
            Long streamObjKey = null;
            streamId++;

            streamIndex = client.getClientId();
            streamIndex <<= 32;
            streamIndex += streamId;

            streamLock.readLock().lock();
	        try
	        {
	        	if (streams.containsKey(streamObjKey = new Long(streamIndex)))
	        	{
	        		streamObjKey = null;
	        	}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(51 - -11, "")+e.toString());
	        }
	        finally
	        {
	            streamLock.readLock().unlock();
	        }
	        
            if (streamObjKey != null)
            {
            	boolean streamExists = false;
                streamLock.writeLock().lock();
		        try
		        {
		        	if (streams.containsKey(streamObjKey))
		        	{
		        		streamObjKey = null;
		        		streamExists = true;
		        	}
		        	if (!streamExists)
		        	{
		        		streams.put(streamObjKey,null);
		        	}
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(356 / 52, "")+e.toString());
		        }
		        finally
		        {
		        	streamLock.writeLock().unlock();
		        }
	            
                if (streamObjKey != null)
                {
                    break;
                }
            }
        }

        return streamId;
    }

    public int getNextStreamIndex()
    {
        int streamId;

        for (;;)
        {
            Long streamObjKey;

            // Only the low 16 bits of the counter are kept. For example, counter value 65535 gives
            // 65535, 65536 gives 0, which is skipped, and 65537 gives 1. Results therefore lie in
            // 1 to 65535, and the loop keeps cycling until it reserves a free value.
            streamId = (int) (nextStreamId.incrementAndGet() & 0xFFFF);

            if (streamId == 0)
                continue;

            streamObjKey = new Long(streamId);

            streamLock.readLock().lock();
	        try
	        {
	        	// Uses the same double-checked reservation as the owner-keyed variants, but on the
	        	// bare src key.
	        	if (streams.containsKey(streamObjKey))
	        	{
	        		streamObjKey = null;
	        	}
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(51 * 9, "")+e.toString());
	        }
	        finally
	        {
	            streamLock.readLock().unlock();
	        }
	        
            if (streamObjKey != null)
            {
            	boolean streamExists = false;
                streamLock.writeLock().lock();
		        try
		        {
		        	if (streams.containsKey(streamObjKey))
		        	{
		        		streamObjKey = null;
		        		streamExists = true;
		        	}
		        	if (!streamExists)
		        	{
		        		streams.put(streamObjKey,null);
		        	}
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(15 * 33, "")+e.toString());
		        }
		        finally
		        {
		        	streamLock.writeLock().unlock();
		        }
	            
                if (streamObjKey != null)
                {
                    break;
                }
            }
        }

        return streamId;
    }
    
    /**
     * The count includes null reservation placeholders as well as live streams.
     */
    public int getCount()
    {
    	int count = 0;
        streamLock.readLock().lock();
        try
        {
            count = streams.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 9 - -35)+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
        
        return count;
    }
    
    /**
     * Builds the same key as getStream(INetConnection, ...) so it reaches the stream created
     * there.
     */
    public void removeStream(INetConnection connection, int src)
    {
        Long streamIndex = new Long(((long) connection.getNetConnectionId() << 32) + src);
        destroyStream(streamIndex, JSON.indexOf("", 569 / 84));
    }
    
    /**
     * Drops the stream from the client's stream cache before destroying it, so a later lookup
     * without create through the cache cannot return the destroyed stream.
     */
    public void removeStream(IClient client, int src)
    {
        Long streamIndex = new Long(((long) client.getClientId() << 32) + src);
    	Map streamCache = ((Client)client).getStreamCache();
    	synchronized (streamCache) 
    	{
    		streamCache.remove(streamIndex);
		}
        destroyStream(streamIndex, Base64.lastIndexOf(50 - 15, ""));
    }    

    /**
     * Bare src key, matching getStreamClientless and getNextStreamIndex().
     */
    public void removeStream(int src)
    {
        Long streamIndex = new Long(src);
        destroyStream(streamIndex, JSON.indexOf("", 200 / 37));
    }
    
    /**
     * Tears a stream down in a fixed order: look it up, run module and listener destroy callbacks
     * while the stream is still live, shut it down, remove it and its licenses from the maps,
     * release those licenses, and finally detach it from its client and connection.
     */
    private final void destroyStream(Long streamIndex, String closeType)
    {
		IApplicationInstance appInstance = this.appInstance;
		IMediaStream mediaStream = null;
		streamLock.readLock().lock();
		try
		{
			mediaStream = streams.get(streamIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(45 - 31, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
        
		if (mediaStream != null)
		{
            // Callbacks run before shutdown so modules and listeners still see a working stream.
            if (appInstance != null)
            {
            	appInstance.getModFunctions().onStreamDestroy(mediaStream);
            	notifyMediaStreamDestroy(mediaStream);
            }
            
            mediaStream.shutdown();
		}
		else
		{
        	// A missing value, including a reservation placeholder, is only logged. Removal still
        	// proceeds below, so the key and any licenses are cleared either way.
        	WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.indexOf("", 5 * 57)+ closeType +Base64.lastIndexOf(49 * 55, "")+ streamIndex);		
		}
		
		// Licenses leave the map in the same write section as the stream, but are released after
		// the lock is dropped, because releaseLicenses takes license counter monitors and can
		// terminate the process.
		Map licenseMap = null;
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndex);
			licenseMap = streamLicenses.remove(streamIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(9 * 59, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (licenseMap != null)
			releaseLicenses(licenseMap);
		
		if (mediaStream != null)
		{
			// Detaches the stream from the client's registered, play and publish lists and from
			// its net connection, after it is already gone from the map.
			Client client = (Client)mediaStream.getClient();
			if (client != null)
			{
				client.unregisterStream(mediaStream);
				client.removePlayStreams(mediaStream);
				client.removePublishStreams(mediaStream);
			}
			INetConnection netConnection = mediaStream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(mediaStream);
		    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, mediaStream, JSON.indexOf("", -12 - 61), "", 200, mediaStream.getSrc() + "");
		}
		
    }

    public String getAppName()
    {
        // Falls back to a constant name when there is no application instance.
        String name = Base64.lastIndexOf(958 / 163, "");
        IApplicationInstance appInstance = this.appInstance;
        if(appInstance != null)
            name = appInstance.getApplication().getName();
        return name;
    }

    public String getAppInstanceName()
    {
        String name = Base64.lastIndexOf(273 / 58, "");
        IApplicationInstance appInstance = this.appInstance;
        if(appInstance != null)
            name = appInstance.getName();
        return name;
    }

    public IVHost getVHost()
    {
        IVHost vhost = null;
        IApplicationInstance appInstance = this.appInstance;
        if(appInstance != null)
        	vhost = appInstance.getVHost();
        return vhost;
    }

    public IApplicationInstance getAppInstance() {
		return appInstance;
	}

    /**
     * Acts only when the stream's name is currently mapped to this very stream, compared by index.
     * If another publisher owns the name, its players are left alone.
     */
    public void notifyPlayUnpublish(IMediaStream mediaStream)
    {
        Boolean bcontinue = false;
        
        String streamName = mediaStream.getName();
        
        IMediaStream sn = null;
    	streamNamesLock.readLock().lock();
        try
        {
        	sn = streamNames.get(streamName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", -63 - 17)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        if (sn != null)
        {
        	bcontinue = (streamToIndex(sn) == streamToIndex(mediaStream));
        }            

        if(bcontinue)
        	notifyPlayUnpublish(streamName);
    }
    
    /**
     * Snapshots all streams under the read lock, then filters outside the lock. It keeps the
     * non-null streams that are in play mode and whose name equals streamName, and the cost is
     * linear in the number of streams.
     */
    private final List<IMediaStream> getPlayStreamsByName(String streamName)
    {
    	List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
    	List<IMediaStream> l = new ArrayList<IMediaStream>();
    	streamLock.readLock().lock();
        try
        {
            l.addAll(streams.values()); 
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(123 + 65, "")+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
        
        IMediaStream s = null;
        for(int i=0;i<l.size();i++)
        {
        	s = l.get(i);
        	if (s == null)
        		continue;
        	if (!s.isPlay() || !s.getName().equals(streamName))
        		continue;
        	playStreams.add(s);
        }
        l.clear();
        
        return playStreams;
    }
    
    /**
     * Resets the player of every stream playing this name and queues a status response for each
     * connected client. The response is sent on the player's own src, and its body object carries
     * the stream name and the player's client id.
     */
    public void notifyPlayUnpublish(String streamName)
    {
        List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
        for(IMediaStream stream : playStreams)
        {
        	IMediaStreamPlay iplayer = stream.getPlayer();
            if(iplayer != null)
                iplayer.resetNoLookup();
            
            IClient recordingClient = stream.getClient();
            if(recordingClient == null)
                continue;
            
            // Kept as a double because AMFDataItem is given a numeric value here.
            double recordId = recordingClient.getClientId();
            
            if (recordingClient.isConnected())
            {
                // The response is appended to the client's response function list rather than
                // written directly.
                ResponseFunction responseFunction = new ResponseFunction(recordingClient, stream.getRespAMFDataObj());
                responseFunction.createDefaultMessage(Base64.lastIndexOf(47 * 19, ""), 0.0);

                responseFunction.setSrc(stream.getSrc());
                
                AMFDataObj amfobj = new AMFDataObj();

                amfobj.put(Base64.lastIndexOf(-39 - 2, ""), new AMFDataItem(JSON.indexOf("", 90 - 71)));
                amfobj.put(Base64.lastIndexOf(117 + 2, ""), new AMFDataItem(JSON.indexOf("", -13 - 17)));
                amfobj.put(JSON.indexOf("", 100 - 19), new AMFDataItem(streamName + JSON.indexOf("", 603 / 137)));
                amfobj.put(JSON.indexOf("", -15 - -33), new AMFDataItem(recordId));

                responseFunction.addBody(amfobj);
                ((Client) recordingClient).getRespFunctions().add(responseFunction);            	
            }            
            
        }
    }
    
    /**
     * Returns the smallest object encoding among clients playing the stream's name. For example,
     * players with encodings 3 and 0 give 0. With no client-backed players the -1 start value is
     * turned into 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream)
    {
    	int encoding = -1;
    	int e = -1;
        List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
        for(IMediaStream s : playStreams)
        {
            IClient client = s.getClient();
            if(client == null)
                continue;
            e = client.getObjectEncoding();
            if (encoding == -1)
            {
            	encoding = e;
            }
            else
            {
            	if (e < encoding)
            		encoding = e;
            }
        }
        
        if(encoding == -1)
        	encoding = 0;
        
		return encoding;
    }
    
	/**
	 * Queues the same payload, timecode and message type to every connected player of the stream's
	 * name, each on its own src. Type 0 selects message type 18 and any other value selects 15.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer audioData, int type)
    {
        List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
        for(IMediaStream s : playStreams)
        {
            IClient client = s.getClient();
            if(client == null)
                continue;

            if (client.isConnected())
            {
                ResponseFunction responseFunction = new ResponseFunction(client, s.getRespAMFDataObj());
                responseFunction.createBroadcastMessage(audioData);
				responseFunction.setSrc(s.getSrc());
                responseFunction.setTimecode(timecode);
                responseFunction.setType(type==0?18:15);
                ((Client) client).getRespFunctions().add(responseFunction);            	
            }
        }    	
    	
    }

	/**
	 * Calls reset(true) on each player of the stream's name, then queues a status message to every
	 * connected player client. The message body carries the publishing stream's name and the
	 * player's client id.
	 */
	public void notifyPlayPublish(IMediaStream stream)
    {
        List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
        for(IMediaStream s : playStreams)
        {
        	IMediaStreamPlay iplayer = s.getPlayer();
            if(iplayer != null)
                iplayer.reset(true);            
            
            IClient recordingClient = s.getClient();

            if(recordingClient == null)
                continue;
            
            double recordId = recordingClient.getClientId();
            
            if (recordingClient.isConnected())
            {
                ResponseFunction responseFunction = new ResponseFunction(recordingClient, s.getRespAMFDataObj());
                responseFunction.createDefaultMessage(Base64.lastIndexOf(351 / 109, ""), 0.0);
				responseFunction.setSrc(s.getSrc());

                AMFDataObj amfobj = new AMFDataObj();

                amfobj.put(JSON.indexOf("", 9 * 37), new AMFDataItem(Base64.lastIndexOf(-46 - -28, "")));
                amfobj.put(Base64.lastIndexOf(569 / 121, ""), new AMFDataItem(Base64.lastIndexOf(-6 - -49, "")));
                amfobj.put(JSON.indexOf("", 8 + 18), new AMFDataItem(stream.getName() + Base64.lastIndexOf(52 + 12, "")));
                amfobj.put(JSON.indexOf("", 347 / 72), new AMFDataItem(recordId));

                responseFunction.addBody(amfobj);
                ((Client) recordingClient).getRespFunctions().add(responseFunction);            	
            }            
        }
    }

    public void addMediaStreamListener(IMediaStreamNotify listener)
    {
    	// The listener list is guarded by its own monitor, which both notify methods also use when
    	// they copy it.
    	synchronized(mediaStreamListeners)
    	{
            mediaStreamListeners.add(listener);
    	}
    }
    
    public void removeMediaStreamListener(IMediaStreamNotify listener)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.remove(listener);
    	}
    }
    
	/**
	 * Copies the listener list under its monitor and calls the listeners outside it. A listener
	 * can then add or remove listeners during the callback without a concurrent modification, and
	 * a slow listener does not block registration.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream) 
	{
		IMediaStreamNotify listener = null;
		
		ArrayList<IMediaStreamNotify> d = null;
    	synchronized(mediaStreamListeners)
    	{
    		d = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	
    	for(int i=0;i<d.size();i++)
    	{
			listener = d.get(i);
			listener.onMediaStreamCreate(stream);
    	}
	}

	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate, used from destroyStream before the
	 * stream is shut down.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream) 
	{
		IMediaStreamNotify listener = null;
		
		ArrayList<IMediaStreamNotify> d = null;
    	synchronized(mediaStreamListeners)
    	{
    		d = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	
    	for(int i=0;i<d.size();i++)
    	{
			listener = d.get(i);
			listener.onMediaStreamDestroy(stream);
    	}
	}
	
    /**
     * The key is the packetizer name followed by the stream name; findPacketizerKeys relies on
     * that order when it matches by suffix.
     */
    private final String buildPacketizerKey(String name, String packetizer)
    {
    	return packetizer + "" + name;
    }

    /**
     * Snapshots the keys under the map monitor and returns those ending with the stream name,
     * which finds that stream's packetizers of every type.
     */
    private final List<String> findPacketizerKeys(String name)
    {
    	List<String> names = new ArrayList<String>();
    	List<String> currentNames = new ArrayList<String>();
    	synchronized(liveStreamPacketizers)
    	{
    		currentNames.addAll(liveStreamPacketizers.keySet());
    	}
    	
    	String matchName = "" + name;
    	for(String currentName : currentNames)
		{
    		if (currentName.endsWith(matchName))
    			names.add(currentName);
		}
    	
    	return names;
    }

    /**
     * Removes every packetizer registered for the stream name, taking the packetizer part of each
     * matching key and delegating to the two-argument overload.
     */
    public void removeLiveStreamPacketizer(String name)
    {
    	List<String> liveStreamPacketizerNames = findPacketizerKeys(name);
    	for(String liveStreamPacketizerName : liveStreamPacketizerNames)
    	{
    		int i = liveStreamPacketizerName.indexOf("");
    		if (i < 0)
    			continue;
    		String packetizer = liveStreamPacketizerName.substring(0, i);
    		removeLiveStreamPacketizer(name, packetizer);
    	}
    }
    
    /**
     * The entry is taken out of the map under its monitor first, so only one caller gets a
     * non-null packetizer and runs the teardown. Teardown then notifies the application, shuts the
     * packetizer down, returns its id, and releases its licenses.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String name, String packetizer)
    {
    	
   		ILiveStreamPacketizer liveStreamPacketizer = null;
    
        String liveStreamPacketizerName = buildPacketizerKey(name, packetizer);
       	synchronized(liveStreamPacketizers)
       	{
       		liveStreamPacketizer = liveStreamPacketizers.remove(liveStreamPacketizerName);
       	}
    

        if (liveStreamPacketizer != null)
        {
        	
        	appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
        	
        	liveStreamPacketizer.shutdown();
        	
        	// The id came from the server's client id generator in getLiveStreamPacketizer and is
        	// returned to it here. Non-positive ids are not released.
        	int pid = liveStreamPacketizer.getLiveStreamPacketizerId();
        	if(pid > 0)
        		Server.getInstance().getClientIdGenerator().releaseId(pid);

    		Map licenseMap = null;
    		streamLock.writeLock().lock();
    		try
    		{
    			// packetizerLicenses is guarded by streamLock, not by the packetizer map's
    			// monitor.
    			licenseMap = packetizerLicenses.remove(liveStreamPacketizer);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 1495 / 232)+e.toString());
    		}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		if (licenseMap != null)
    			releaseLicenses(licenseMap);
        	
        	WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 113 + 102)+appInstance.getApplication().getName()+""+appInstance.getName()+""+name+JSON.indexOf("", 59 - 46)+packetizer);
        }

        return liveStreamPacketizer;
    }
    
    /**
     * Returns the packetizer map itself, so external code can synchronize on the same monitor this
     * class uses.
     */
    public Object getLiveStreamPacketizerLock()
    {
    	return (Object) liveStreamPacketizers;
    }
	
    /**
     * Returns the packetizer for this stream name and packetizer name. With create set it builds a
     * missing one from the vhost's packetizer definition and the class that definition names. It
     * returns null when the definition is missing or the class cannot be loaded.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String name, String packetizer, boolean create)
    {
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean needsPacketizerInit = false;
		
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		IApplicationInstance appInstance = this.getAppInstance();
         
        String liveStreamPacketizerName = buildPacketizerKey(name, packetizer);
       	synchronized(liveStreamPacketizers)
       	{
       		liveStreamPacketizer = liveStreamPacketizers.get(liveStreamPacketizerName);
       	}
    
        if(liveStreamPacketizer == null && create)
        {
            try
            {
            	// A missing definition for the packetizer name is logged and yields null, and
            	// nothing is registered.
            	liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizer);
            	if(liveStreamPacketizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 164 / 47)+appInstance.getContextStr()+""+name+JSON.indexOf("", 47 * 41)+packetizer+""+name);
            		return null;
            	}
            	
                String baseClassStr = liveStreamPacketizerItem.getBaseClass();
                
                Class<?> baseClass = Class.forName(baseClassStr);
                if(baseClass == null)
                {
            		WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 241 / 51)+appInstance.getContextStr()+""+name+Base64.lastIndexOf(13 * 3, "")+packetizer+""+name+JSON.indexOf("", 37 - 17)+baseClassStr);
                    return null;
                }
                
            	liveStreamPacketizer = (ILiveStreamPacketizer)baseClass.newInstance();
            	
            	// The id is taken before entering the monitor. If another thread registered a
            	// packetizer for this key meanwhile, the new instance is discarded, its id is
            	// released, and the existing packetizer is returned.
            	int pid = Server.getInstance().getClientIdGenerator().getNextId();
            	synchronized(liveStreamPacketizers)
            	{
            		ILiveStreamPacketizer lsp = liveStreamPacketizers.get(liveStreamPacketizerName);
            		if(lsp == null)
            		{
            			liveStreamPacketizers.put(liveStreamPacketizerName, liveStreamPacketizer);
            			needsPacketizerInit = true;
            			liveStreamPacketizer.setLiveStreamPacketizerId(pid);
            		}
            		else
            		{
            			liveStreamPacketizer = lsp;
            			Server.getInstance().getClientIdGenerator().releaseId(pid);
            		}
            	}
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 62 - -58)+appInstance.getContextStr()+""+name+Base64.lastIndexOf(31 + 52, "")+packetizer+""+name+JSON.indexOf("", -60 - 44),e);
            }
        }
        
        // Only the thread that inserted the packetizer runs the create callback, init and init
        // callback, in that order and outside the map monitor.
        if (needsPacketizerInit && liveStreamPacketizer != null)
        {
        	// do the callback that packetizer is created
        	appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, name);
        	
        	// init the packetizer
        	liveStreamPacketizer.init(name, packetizer, appInstance, liveStreamPacketizerItem);
        	
        	// do the callback that packetizer is inited
        	appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, name);
        	
            WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(89 + 59, "")+appInstance.getContextStr()+""+name+Base64.lastIndexOf(109 - 29, "")+packetizer+""+name);
        }
        
        return liveStreamPacketizer;
    }
    
    /**
     * Called with the streamNamesLock write lock held, from addNameGroup and removeNameGroup.
     */
    private final void initNameGroups()
    {
    	if (nameGroups == null)
    		nameGroups = new ArrayList<>();
    	if (streamNameToGroup == null)
    		streamNameToGroup = new HashMap<>();
    }
    
    /**
     * Matches groups by the string from toHashString rather than by identity, so a new group
     * object with the same signature finds the registered one.
     */
    private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup lgroup = null;
    	
    	if (nameGroups != null)
    	{
        	String groupSig = group.toHashString();
        	for(MediaStreamMapGroup g : nameGroups)
        	{
        		if (groupSig.equals(g.toHashString()))
        		{
        			lgroup = g;
        			break;
        		}
        	}    		
    	}
    	
    	return lgroup;
    }
    
    /**
     * Linear search by id. Returns null when groups were never initialized or no id matches.
     */
    private final MediaStreamMapGroup findNameGroupById(int id)
    {
    	MediaStreamMapGroup lgroup = null;
    	
    	if (nameGroups != null)
    	{
        	for(MediaStreamMapGroup g : nameGroups)
        	{
        		if (id == g.getId())
        		{
        			lgroup = g;
        			break;
        		}
        	}    		
    	}
    	
    	return lgroup;
    }
    
    /**
     * Returns the current counter and advances it under the write lock. The counter is shared with
     * addNameGroup, so ids from either path do not repeat.
     */
    public long getNextNameGroupId(MediaStreamMapGroup group)
    {
    	long rnum = -1;
    	
        streamNamesLock.writeLock().lock();
        try
        {
        	rnum = nameGroupId++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 112 + 6)+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    	
    	return rnum;
    	
    }

    /**
     * Registers a group and indexes it by each of its stream names. A registered group with the
     * same signature is first removed immediately, and any pending delayed removal under the new
     * group's name is cancelled. The group passed in is what gets registered and returned.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup llgroup = null; 
    	
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	llgroup = findNameGroup(group);
        	if (llgroup != null)
        	{
        		// false bypasses the delay, so the old group's entries are gone before the new
        		// group's are added.
        		removeNameGroupEntries(llgroup, false);
        	}
        	
        	nameGroupDelayRemoveMap.remove(group.getName());
        	
        	llgroup = group;
        	// A negative id means the group has no id yet, so it takes the next one from
        	// nameGroupId.
        	if (group.getId() < 0)
        	{
        		group.setId(nameGroupId);
        		nameGroupId++;
        	}
        	
        	nameGroups.add(group);
        	
        	Set<String> streamNames = group.getNames();
        	for(String sn : streamNames)
        	{
        		// Each name's set is created on first use. A HashSet keeps a group from being
        		// listed twice under one name.
        		Set<MediaStreamMapGroup> groups = streamNameToGroup.get(sn);
        		if (groups == null)
        		{
        			groups = new HashSet<>();
        			streamNameToGroup.put(sn, groups);
        		}
        		groups.add(group);
        	}
        	
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(78 + 124, "")+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    	
    	return llgroup;
    }

    /**
     * Caller holds the streamNamesLock write lock. With addToDelay false, or a delay of 0, the
     * entries go at once. With a positive delay, a holder is recorded and doWatchdog removes the
     * group later. With a negative delay, the group is neither removed nor scheduled.
     */
    private final void removeNameGroupEntries(MediaStreamMapGroup group, boolean addToDelay)
    {
    	boolean bReadyForRemove = true;
    	
    	if (addToDelay && nameGroupRemoveDelayTime != 0)
		{
    		bReadyForRemove = false;
    		if (nameGroupRemoveDelayTime > 0)
    		{
    			NameGroupHolder ngh = new NameGroupHolder();
    			ngh.removeRequestTime = System.currentTimeMillis();
    			ngh.group = group;
    			nameGroupDelayRemoveMap.put(group.getName(), ngh);
    		}
		}
    	
    	if (bReadyForRemove)
    	{
	    	nameGroups.remove(group);
	    	
	    	Set<String> streamNames = group.getNames();
	    	for(String sn : streamNames)
	    	{
	    		Set<MediaStreamMapGroup> groups = streamNameToGroup.get(sn);
	    		if (groups == null)
	    		{
	    			continue;
	    		}
	    		groups.remove(group);
	    		// Empty sets are dropped, so streamNameToGroup only holds names still in some
	    		// group, and getNameGroups(String) returns null for the others.
	    		if(groups.size() <= 0)
	    		{
	    			streamNameToGroup.remove(sn);
	    		}
	    	}
    	}
    }
    
    /**
     * Finds the group by id and requests its removal, which may be deferred. The found group is
     * returned even when its entries are still registered.
     */
    public MediaStreamMapGroup removeNameGroup(int groupId)
    {
    	MediaStreamMapGroup rgroup = null;
    
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	rgroup = findNameGroupById(groupId); 
        	if (rgroup != null)
        	{
        		removeNameGroupEntries(rgroup, true);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-66 - 34, "")+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    	
    	return rgroup;
    }
    
    /**
     * Same as the id overload, but finds the group by signature match.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
    {
    	MediaStreamMapGroup rgroup = null;
    
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	rgroup = findNameGroup(group); 
        	if (rgroup != null)
        	{
        		removeNameGroupEntries(rgroup, true);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 108 - 25)+e.toString());
        }
        finally
        {
        	streamNamesLock.writeLock().unlock();
        }
    	
    	return rgroup;
    }    
    
    /**
     * Returns a copy of the registered groups, or null if groups were never initialized.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
    	Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups != null)
        	{
        		groups = new HashSet<>();
        		groups.addAll(nameGroups);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 536 / 83)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        return groups;
    }    
    
    /**
     * Returns the first registered group with this name, or null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
    	MediaStreamMapGroup namedGroup = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups != null)
        	{
            	for(MediaStreamMapGroup g : nameGroups)
            	{
            		if (groupName.equals(g.getName()))
            		{
            			namedGroup = g;
            			break;
            		}
            	}        		
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 61 * 29)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        return namedGroup;
    }    
    
    /**
     * Returns a copy of the groups containing this stream name, or null when none do.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
    	Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
        		Set<MediaStreamMapGroup> g = streamNameToGroup.get(streamName);
        		if (g != null)
        		{
        			groups = new HashSet<>();
        			groups.addAll(g);
        		}
        	}
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 11 + 15)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
        
        return groups;
    }
    
    /**
     * Returns the union of names across every group that contains publishName. For example, if
     * groups {a,b} and {a,c} both contain a, the result is {a,b,c}. The result is null when no
     * group contains it.
     */
    public Set<String> getNameGroupStreamNames(String publishName)
    {
    	Set<String> streamNames = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
        		Set<MediaStreamMapGroup> groups = streamNameToGroup.get(publishName);
        		if (groups != null)
        		{
        			if (streamNames == null)
        				streamNames = new HashSet<>();

        			for(MediaStreamMapGroup g : groups)
	        		{
        				g.addNamesToSet(streamNames);
	        		}
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 433 / 67)+e.toString());
        }
        finally
        {
        	streamNamesLock.readLock().unlock();
        }
    	
    	return streamNames;
    }    
    
    /**
     * Same key layout as buildPacketizerKey, recorder name first and then stream name, which
     * findDvrRecorderKeys matches by suffix.
     */
    private final String buildDvrRecorderKey(String name, String packetizer)
    {
    	return packetizer + "" + name;
    }

    /**
     * Returns the DVR recorder for the stream name and recorder name, creating it on request with
     * the same double-checked insert as getLiveStreamPacketizer. A newly built recorder that has a
     * license holder also goes through license acceptance.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String name, String dvrRecorderName, boolean create)
    {
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean needsDvrRecorderInit = false;
		
		DvrRecorderItem liveStreamDvrRecorderItem = null;

		IApplicationInstance appInstance = this.getAppInstance();

		// appInstanceStr is used only in log text. It starts from the recorder name and is rebuilt
		// from the application context when an application instance exists.
		String appInstanceStr = dvrRecorderName+ "";
        if(appInstance != null)
        	appInstanceStr = appInstance.getContextStr()+ "";
        appInstanceStr += name;
         
        String liveStreamPacketizerName = buildDvrRecorderKey(name, dvrRecorderName);
       	synchronized(dvrRecorders)
       	{
       		dvrRecorder = dvrRecorders.get(liveStreamPacketizerName);
       	}
    
       	if(dvrRecorder == null && create)
        {
            try
            {
            	// A missing recorder definition on the vhost is logged and yields null.
            	liveStreamDvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
            	if(liveStreamDvrRecorderItem == null)
            	{
            		WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 39 * 39)+appInstanceStr+JSON.indexOf("", 47 * 51)+dvrRecorderName);
            		return null;
            	}
            	
                Class<?> baseClass = null;
                String baseClassStr = liveStreamDvrRecorderItem.getBaseClass();
                
                baseClass = Class.forName(baseClassStr);
                if(baseClass == null)
                {
            		WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", -32 - 5)+appInstanceStr+Base64.lastIndexOf(32 + 98, "")+baseClassStr);
                    return null;
                }
                
                dvrRecorder = (ILiveStreamDvrRecorder)baseClass.newInstance();
                
            	// On losing the insert race to another thread, the new instance is dropped, its id
            	// is released, and the registered recorder is used.
            	int pid = Server.getInstance().getClientIdGenerator().getNextId();
            	synchronized(dvrRecorders)
            	{
            		ILiveStreamDvrRecorder lsp = dvrRecorders.get(liveStreamPacketizerName);
            		if(lsp == null)
            		{
            			dvrRecorders.put(liveStreamPacketizerName, dvrRecorder);
            			needsDvrRecorderInit = true;
            			dvrRecorder.setDvrRecorderId(pid);
            		}
            		else
            		{
            			dvrRecorder = lsp;
            			Server.getInstance().getClientIdGenerator().releaseId(pid);
            		}
            	}
            	
        		// License acquisition runs only when the recorder supplies a holder, and always
        		// with license type 3.
        		LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
        		if (licenseHolder != null)
        		{
	                int licenseType = 3;
	                
	        		// Both values are read from MediaStreamBase.sinfo under constant keys and
	        		// turned into byte arrays for the key derivation below.
	        		BigInteger infoNum1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 77 + 2));
	        		BigInteger infoNum2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 43 * 31));
	        		
	        		// synch license info
	    			byte[] infoBytes = infoNum1.toByteArray();
	    			byte[] infoBytes2 = infoNum2.toByteArray();
	    			// Two copies of ModuleConnect.lc are made. connKey is passed unchanged to
	    			// validation, while connKeyRev is XORed with infoBytes at the rotating index
	    			// (11+i) mod length, so with a 16-byte infoBytes, i=0 uses index 11 and i=5
	    			// wraps to 0.
	    			byte[] connKey = new byte[ModuleConnect.lc.length];
	    			byte[] connKeyRev = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
	    			System.arraycopy(ModuleConnect.lc, 0, connKeyRev, 0, ModuleConnect.lc.length);
	    			for (int i=0; i<connKeyRev.length; i++)
	    			{
	    				int ik = (11+i)%infoBytes.length;
	    				connKeyRev[i] = (byte) (connKeyRev[i] ^ infoBytes[ik]);
	    			}
	    			
	    			// lookup license counters
	    			LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
	    			LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    			boolean validNewConnection = false;
	            	// Validation and the following accept or reject run under the server-wide
	            	// counter's monitor, so no other operation synchronized on that counter can
	            	// interleave between them.
	            	synchronized(licenseCounterServer)
	    			{
	            		validNewConnection = licenseCounter.validateNewConnection(licenseHolder, connKey);
	            		if(validNewConnection)
	        				licenseCounter.acceptConnection(licenseHolder, connKeyRev);
	        			else
	        				licenseCounter.rejectConnection(licenseHolder, 0, connKeyRev);
	    			}
	            	
	    			// verify the connection key
	    			if (connKey != null)
	    			{
	    				// Recomputes a value from ModuleConnect.lc and both info arrays and
	    				// compares it byte by byte with connKey. Any mismatch logs an error and
	    				// calls System.exit(1), ending the whole server process.
	    				byte[] conntmp = new byte[ModuleConnect.lc.length];
	    				System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
	    				for (int i=0; i<ModuleConnect.lc.length; i++)
	    				{
	    					conntmp[i] ^= infoBytes2[(i+3) % infoBytes2.length];
	    					conntmp[i] ^= infoBytes[(i+8) % infoBytes.length];
	    					conntmp[i] ^= infoBytes2[(i+2) % infoBytes2.length];
	    					conntmp[i] ^= infoBytes[(i+1) % infoBytes.length];
	    					if (conntmp[i] != connKey[i])
	    					{
	    						WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf(-34 - 42, "")+ connKey[i]+"" + conntmp[i]);
	    						System.exit(1);
	    					}
	    				}
	    			}
	    			if (connKeyRev != null)
	    			{
	    				// Second check against connKeyRev. It also ends the process on the first
	    				// mismatching byte, after logging the index, the bytes involved and the
	    				// array lengths.
	    				byte[] conntmp = new byte[ModuleConnect.lc.length];
	    				System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
	    				for (int i=0; i<ModuleConnect.lc.length; i++)
	    				{
	    					byte c1 = conntmp[i];
	    					conntmp[i] ^= infoBytes[(i+11) % infoBytes.length];
	    					byte c2 = conntmp[i];
	    					conntmp[i] ^= infoBytes2[(i+8) % infoBytes2.length];
	    					if (connKeyRev[i] != conntmp[i])
	    					{
	    						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(818 / 144, "")+i+JSON.indexOf("", 804 / 245)+connKeyRev[i]+JSON.indexOf("", 77 + 18)+conntmp[i]+JSON.indexOf("", 175 / 40)+c1+""+c2+""+conntmp[i]+""+Base64.lastIndexOf(54 + 52, "")+infoBytes.length+""+infoBytes2.length+Base64.lastIndexOf(-46 - 21, "")+connKeyRev.length+""+ModuleConnect.lc.length+""+conntmp.length+""); 
	    						System.exit(1);
	    					}
	    				}
	    			}

	    			// A rejected license only logs a warning with appInstanceStr inserted into its
	    			// text, and the recorder is still returned and initialized. On acceptance, the
	    			// server counter's current value is printed to standard output.
	    			if (!validNewConnection)
	    			{
	    		        String errSrc = ModuleConnect.getN(146);
	    		        String errMsg = RTMPRequestAdapter.fN(errSrc);
	            		WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errMsg.replace(JSON.indexOf("", -55 - 9),appInstanceStr));
	    			}
	    			else
	    			{
	    			    long c = Server.getInstance().getLicenseCounter(licenseType).getCurrent();
	    			    System.out.println(JSON.indexOf("", -48 - -6)+c);
	    			}
        		}
        		
       
            }
            catch (Exception e)
            {
                // Exceptions anywhere in creation or licensing are logged. If the recorder was
                // already inserted, needsDvrRecorderInit stays true, so init still runs below.
                WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 23 * 35)+appInstanceStr+Base64.lastIndexOf(1221 / 175, ""),e);
            }
        }
        
        // Init runs only on the thread that inserted the recorder: create callback, then init,
        // then init callback.
        if (needsDvrRecorderInit && dvrRecorder != null)
        {
        	// do the callback that the recorder is created
        	appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, name);
        	
        	// init the recorder
        	dvrRecorder.init(name, dvrRecorderName, appInstance, liveStreamDvrRecorderItem);
        	
        	// do the callback that the recorder is inited
        	appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, name);
        	
            WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 27 * 19)+appInstanceStr+JSON.indexOf("", 63 + 96)+dvrRecorderName);
        }
        
        return dvrRecorder;
    }
    
    /**
     * Snapshots recorder keys under the map monitor and returns those ending with the stream name.
     */
    private final List<String> findDvrRecorderKeys(String name)
    {
    	List<String> names = new ArrayList<String>();
    	List<String> currentNames = new ArrayList<String>();
    	synchronized(dvrRecorders)
    	{
    		currentNames.addAll(dvrRecorders.keySet());
    	}
    	
    	String matchName = "" + name;
    	for(String currentName : currentNames)
		{
    		if (currentName.endsWith(matchName))
    			names.add(currentName);
		}
    	
    	return names;
    }

    /**
     * Removes every recorder registered for the stream name, taking the recorder part of each
     * matching key and delegating to the two-argument overload.
     */
    public void removeDvrRecorder(String name)
    {
    	List<String> dvrRecorderNames = findDvrRecorderKeys(name);
    	for(String dvrRecorderName : dvrRecorderNames)
    	{
    		int i = dvrRecorderName.indexOf("");
    		if (i < 0)
    			continue;
    		String packetizer = dvrRecorderName.substring(0, i);
    		removeDvrRecorder(name, packetizer);
    	}
    }
    
    /**
     * Only the caller that takes the entry out of the map gets a recorder and runs the teardown:
     * destroy notification, shutdown, then license disconnect.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String name, String dvrRecorderName)
    {
   		ILiveStreamDvrRecorder dvrRecorder = null;
    
        String dvrRecorderKey = buildDvrRecorderKey(name, dvrRecorderName);
       	synchronized(dvrRecorders)
       	{
       		dvrRecorder = dvrRecorders.remove(dvrRecorderKey);
       	}
    
        if (dvrRecorder == null)
        	return null;

    	this.appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
    	
    	dvrRecorder.shutdown();
        
    	String contextStr = this.appInstance.getContextStr() + "" + name;
        
		LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
		if (licenseHolder != null)
		{
			// The license counter is looked up through the recorder's own application instance,
			// not this map's field, which this local shadows.
			IApplicationInstance appInstance = dvrRecorder.getAppInstance();
            int licenseType = 3;

			// synch disconnect license send
    		BigInteger infoNum1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 21 * 7));
    		BigInteger infoNum2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(5 * 17, ""));
			byte[] infoBytes = infoNum1.toByteArray();
			byte[] infoBytes2 = infoNum2.toByteArray();
            // connKey is derived the same way as connKeyRev during acquisition, from
            // ModuleConnect.lc and infoBytes at index (11+i) mod length, so disconnect receives
            // the same derived bytes that accept was given.
            byte[] connKey = null;
			connKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
			for (int i=0; i<connKey.length; i++)
			{
				int ik = (11+i)%infoBytes.length;
				connKey[i] = (byte) (connKey[i] ^ infoBytes[ik]);
			}

			// lookup license counters
			LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
			LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
        	synchronized(licenseCounterServer)
			{
                licenseCounter.disconnect(licenseHolder, connKey);
			}
        	
			// Same self-check as during acquisition; any byte mismatch logs an error and
			// terminates the process.
			byte[] conntmp = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
			for (int i=0; i<ModuleConnect.lc.length; i++)
			{
				byte c1 = conntmp[i];
				conntmp[i] ^= infoBytes[(i+11) % infoBytes.length];
				byte c2 = conntmp[i];
				conntmp[i] ^= infoBytes2[(i+8) % infoBytes2.length];
				if (connKey[i] != conntmp[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -16 - -52)+i+Base64.lastIndexOf(43 - 6, "")+connKey[i]+JSON.indexOf("", 1328 / 239)+conntmp[i]+JSON.indexOf("", 15 * 63)+c1+""+c2+""+conntmp[i]+""+JSON.indexOf("", 17 * 9)+infoBytes.length+""+infoBytes2.length+Base64.lastIndexOf(30 + 40, "")+connKey.length+""+ModuleConnect.lc.length+""+conntmp.length+"");
					System.exit(1);
				}
			}
		}
        return dvrRecorder;
    }
    
    /**
     * Returns a snapshot of the registered recorders taken under the map monitor.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
    	List<ILiveStreamDvrRecorder> liveStreamDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
	       	{
				liveStreamDvrRecorders.addAll(dvrRecorders.values());
	       	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(53 * 3, "")+e.toString());
		}

		return liveStreamDvrRecorders;
    }
    
	/**
	 * Disconnects every holder in the map from this application's counter for its license type.
	 * Null holders are skipped, and each entry has its own try, so a failure on one does not stop
	 * the rest.
	 */
	private final void releaseLicenses(Map licenseMap)
	{
		Iterator iter = licenseMap.keySet().iterator();
		while(iter.hasNext())
		{
			Integer licenseTypeInt = (Integer)iter.next();
			int licenseType = licenseTypeInt.intValue();
			LicenseHolder licenseHolder = (LicenseHolder)licenseMap.get(licenseTypeInt);
			if (licenseHolder == null)
				continue;
			try
			{
	    		BigInteger infoNum1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(63 - 3, ""));
	    		BigInteger infoNum2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-53 - 55, ""));
				byte[] infoBytes = infoNum1.toByteArray();
				byte[] infoBytes2 = infoNum2.toByteArray();
	            byte[] connKey = null;
				connKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
				for (int i=0; i<connKey.length; i++)
				{
					int ik = (11+i)%infoBytes.length;
					connKey[i] = (byte) (connKey[i] ^ infoBytes[ik]);
				}
				
				// lookup license counters
				LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				synchronized(licenseCounterServer)
	        	{
	                licenseCounter.disconnect(licenseHolder, connKey);
	        	}
				
				// A mismatch here logs the details and calls System.exit(1), as in the other
				// license paths.
				byte[] conntmp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					byte c1 = conntmp[i];
					conntmp[i] ^= infoBytes[(i+11) % infoBytes.length];
					byte c2 = conntmp[i];
					conntmp[i] ^= infoBytes2[(i+8) % infoBytes2.length];
					if (connKey[i] != conntmp[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -41 - -31)+i+Base64.lastIndexOf(97 + 4, "")+connKey[i]+JSON.indexOf("", 569 / 182)+conntmp[i]+JSON.indexOf("", 53 * 53)+c1+""+c2+""+conntmp[i]+""+Base64.lastIndexOf(41 * 43, "")+infoBytes.length+""+infoBytes2.length+JSON.indexOf("", 57 + 110)+connKey.length+""+ModuleConnect.lc.length+""+conntmp.length+"");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 909 / 242)+e.toString());
			}
		}
	}
   
	/**
	 * Acquires a license of the given type for a stream that is currently registered with a
	 * non-null value, and returns its holder. The result is null when the stream is not in the
	 * map. The holder is released later by destroyStream.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		boolean bContinue = true;
		LicenseHolder licenseHolder = null;
		
		long streamId = streamToIndex(stream);
        Long streamObjKey = new Long(streamId);
        Integer licenseTypeInt = new Integer(licenseType);
        
		streamLock.writeLock().lock();
		try
		{
	        // Checked under the write lock that destroyStream also uses, so a license cannot be
	        // attached to a stream that has already been removed.
	        IMediaStream ms = streams.get(streamObjKey);
	        if (ms != null)
	        {
				Map licenseMap = streamLicenses.get(streamObjKey);
				if (licenseMap == null)
				{
					licenseMap = new HashMap();
					streamLicenses.put(streamObjKey, licenseMap);
				}
				// One holder per stream and type. A repeat call returns the existing holder, and
				// bContinue stops the counter from being touched again.
				licenseHolder = (LicenseHolder)licenseMap.get(licenseTypeInt);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenseMap.put(licenseTypeInt, licenseHolder);
				}
				else
				{
					bContinue = false;
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(784 / 179, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Counter work happens after streamLock is released, and the holder is returned whether
		// the counter accepted or rejected it.
		if (licenseHolder != null && bContinue)
		{
			try
			{
	    		BigInteger infoNum1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 42 - -40));
	    		BigInteger infoNum2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 51 + 24));
				byte[] infoBytes = infoNum1.toByteArray();
				byte[] infoBytes2 = infoNum2.toByteArray();
	            boolean validNewConnection = false;
				byte[] connKey = null;
				byte[] connKeyRev = null;
				connKey = new byte[ModuleConnect.lc.length];
				connKeyRev = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, connKeyRev, 0, ModuleConnect.lc.length);
				for (int i=0; i<connKeyRev.length; i++)
				{
					int ik = (11+i)%infoBytes.length;
					connKeyRev[i] = (byte) (connKeyRev[i] ^ infoBytes[ik]);
				}
				// lookup license counters
				LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				// Validate and accept or reject are done atomically with respect to the server
				// counter's monitor.
				synchronized(licenseCounterServer)
	        	{
					validNewConnection = licenseCounter.validateNewConnection(licenseHolder, connKey);
					if(validNewConnection)
							licenseCounter.acceptConnection(licenseHolder, connKeyRev);
					else
							licenseCounter.rejectConnection(licenseHolder, 0, connKeyRev);
	        	}
				
				// verify the connection key
				if (connKey != null)
				{
					// Self-check as in getDvrRecorder. Any mismatch logs an error and ends the
					// process.
					byte[] conntmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						conntmp[i] ^= infoBytes2[(i+3) % infoBytes2.length];
						conntmp[i] ^= infoBytes[(i+8) % infoBytes.length];
						conntmp[i] ^= infoBytes2[(i+2) % infoBytes2.length];
						conntmp[i] ^= infoBytes[(i+1) % infoBytes.length];
						if (conntmp[i] != connKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -22 - 16)+ connKey[i]+"" + conntmp[i]); 
							System.exit(1);
						}
					}
				}
				if (connKeyRev != null)
				{
					byte[] conntmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						byte c1 = conntmp[i];
						conntmp[i] ^= infoBytes[(i+11) % infoBytes.length];
						byte c2 = conntmp[i];
						conntmp[i] ^= infoBytes2[(i+8) % infoBytes2.length];
						if (connKeyRev[i] != conntmp[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(19 * 5, "")+i+Base64.lastIndexOf(31 * 47, "")+connKeyRev[i]+JSON.indexOf("", 47 * 15)+conntmp[i]+JSON.indexOf("", 104 + 59)+c1+""+c2+""+conntmp[i]+""+Base64.lastIndexOf(15 * 41, "")+infoBytes.length+""+infoBytes2.length+JSON.indexOf("", 33 * 13)+connKeyRev.length+""+ModuleConnect.lc.length+""+conntmp.length+""); 
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(793 / 175, "")+e.toString());
			}
		}
		
		return licenseHolder;
	}
	
	/**
	 * Packetizer variant. Unlike the stream overload, it does not check that the packetizer is
	 * registered, and removeLiveStreamPacketizer releases what it records.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
	{
		boolean bContinue = true;
		LicenseHolder licenseHolder = null;
		
        Integer licenseTypeInt = new Integer(licenseType);
        
		streamLock.writeLock().lock();
		try
		{
			Map licenseMap = packetizerLicenses.get(liveStreamPacketizer);
			if (licenseMap == null)
			{
				licenseMap = new HashMap();
				packetizerLicenses.put(liveStreamPacketizer, licenseMap);
			}
			// One holder per packetizer and license type. A repeat call returns the existing
			// holder without further counter work.
			licenseHolder = (LicenseHolder)licenseMap.get(licenseTypeInt);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenseMap.put(licenseTypeInt, licenseHolder);
			}
			else
			{
				bContinue = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(29 * 39, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (licenseHolder != null && bContinue)
		{
			try
			{
	    		BigInteger infoNum1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(22 - -28, ""));
	    		BigInteger infoNum2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 380 / 108));
				byte[] infoBytes = infoNum1.toByteArray();
				byte[] infoBytes2 = infoNum2.toByteArray();
	            boolean validNewConnection = false;
				byte[] connKey = null;
				byte[] connKeyRev = null;
				connKey = new byte[ModuleConnect.lc.length];
				connKeyRev = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, connKeyRev, 0, ModuleConnect.lc.length);
				for (int i=0; i<connKeyRev.length; i++)
				{
					int ik = (11+i)%infoBytes.length;
					connKeyRev[i] = (byte) (connKeyRev[i] ^ infoBytes[ik]);
				}
				// lookup license counters
				LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				// Same locked validate-then-accept-or-reject sequence as the stream overload.
				synchronized(licenseCounterServer)
	        	{
					validNewConnection = licenseCounter.validateNewConnection(licenseHolder, connKey);
					if(validNewConnection)
							licenseCounter.acceptConnection(licenseHolder, connKeyRev);
					else
							licenseCounter.rejectConnection(licenseHolder, 0, connKeyRev);
	        	}
				
				// verify the connection key
				if (connKey != null)
				{
					// Self-check; a mismatch logs an error and terminates the process.
					byte[] conntmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						conntmp[i] ^= infoBytes2[(i+3) % infoBytes2.length];
						conntmp[i] ^= infoBytes[(i+8) % infoBytes.length];
						conntmp[i] ^= infoBytes2[(i+2) % infoBytes2.length];
						conntmp[i] ^= infoBytes[(i+1) % infoBytes.length];
						if (conntmp[i] != connKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(365 / 60, "")+ connKey[i]+"" + conntmp[i]); 
							System.exit(1);
						}
					}
				}
				if (connKeyRev != null)
				{
					byte[] conntmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, conntmp, 0, ModuleConnect.lc.length);
					for (int i=0; i<ModuleConnect.lc.length; i++)
					{
						byte c1 = conntmp[i];
						conntmp[i] ^= infoBytes[(i+11) % infoBytes.length];
						byte c2 = conntmp[i];
						conntmp[i] ^= infoBytes2[(i+8) % infoBytes2.length];
						if (connKeyRev[i] != conntmp[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(31 * 53, "")+i+JSON.indexOf("", 1201 / 201)+connKeyRev[i]+Base64.lastIndexOf(57 * 55, "")+conntmp[i]+JSON.indexOf("", 62 + 90)+c1+""+c2+""+conntmp[i]+""+Base64.lastIndexOf(41 + 63, "")+infoBytes.length+""+infoBytes2.length+JSON.indexOf("", 47 - 42)+connKeyRev.length+""+ModuleConnect.lc.length+""+conntmp.length+""); 
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(37 * 13, "")+e.toString());
			}
		}
		
		return licenseHolder;
	}


	/**
	 * Completes deferred group removals. Nothing happens unless the delay is positive. For
	 * example, with a 5000 ms delay and a request at time 1000, the group is removed on the first
	 * run where now exceeds 6000.
	 */
	public void doWatchdog()
	{
		if (nameGroupRemoveDelayTime > 0)
		{
			long now = System.currentTimeMillis();
			
	        // The write lock is required because removeNameGroupEntries changes nameGroups and
	        // streamNameToGroup.
	        streamNamesLock.writeLock().lock();
	        try
			{
	        	if (nameGroupDelayRemoveMap.size() > 0)
	        	{
	        		Iterator<Map.Entry<String, NameGroupHolder>> iterator = nameGroupDelayRemoveMap.entrySet().iterator();
	        		while(iterator.hasNext())
	        		{
	        			Map.Entry<String, NameGroupHolder> item = iterator.next();
	        			NameGroupHolder nameGroupHolder = item.getValue();
	        			if (now > nameGroupHolder.removeRequestTime+(long)nameGroupRemoveDelayTime)
	        			{
	        				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.indexOf("", 57 * 25)+nameGroupHolder.group.getName());
	        				removeNameGroupEntries(nameGroupHolder.group, false);
	        				// Removing through the iterator is what allows entries to be deleted
	        				// from the map while it is being iterated.
	        				iterator.remove();
	        			}
	        		}
	        	}
			}
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(60 - 2, "")+e.toString());
	        }
	        finally
	        {
	        	streamNamesLock.writeLock().unlock();
	        }
	        
		}
	}
	
	public int getNameGroupRemoveDelayTime() 
	{
		return nameGroupRemoveDelayTime;
	}

	/**
	 * Changing the delay affects later removals and whether doWatchdog acts at all. Pending
	 * holders are kept, but doWatchdog skips them while the delay is not positive.
	 */
	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime) 
	{
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}
}
