/*
 * Derives thread-pool sizes, processor counts and media cache queue sizes from the core count and
 * heap figure in the system tuning info. It then applies either those suggestions or explicit
 * values to the server, virtual hosts, host ports, UDP transport and media cache config. Every
 * getSuggested method starts from getEffectiveCoreCount or the heap figure, scales it, and clamps
 * it between a MIN_ and MAX_ constant pair. Each tune method compares its string setting with a
 * looked-up marker string: on a match it takes the suggestion, otherwise it parses the string.
 * init should run before the tune methods, because it sets the debug flag that gates their
 * logging.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler 
{
	public static final String VAR_AUTOTUNE = "";

	/**
	 * Each MIN_/MAX_ pair bounds one suggestion, and every MIN is below its MAX. Applying the
	 * upper clamp before the lower one therefore always leaves the result inside the pair.
	 */
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	/**
	 * These products are computed as int before widening to long. 1000 MiB is 1,048,576,000 and
	 * fits, but a factor of 2048 or more would overflow before the widening happens.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000 * (1024 * 1024); // 1000 megs
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500 * (1024 * 1024);	// 500 megs
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50 * (1024 * 1024); // 50 megs
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25 * (1024 * 1024); // 25 megs
	
	/**
	 * Divisor applied to the heap figure in getEffectiveCoreCount. A core is counted only while
	 * the heap holds about this much per core.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500;

	/**
	 * Fetched once in the constructor and read by every suggestion method and by
	 * getSystemTuningInfo.
	 */
	BootstrapSystemTuningInfo tuningInfo = null;
	
	/**
	 * Gates the info logging in every tune method; it is set only by init.
	 */
	boolean debug = false;
	
	public ServerTuningHandler()
	{
		tuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	public void init(IServer server)
	{
		// The current value, false, is the default when the server property is absent. An enabled
		// debug level on the class logger then forces it on even if the property says false.
		debug = server.getProperties().getPropertyBoolean(Base64.lastIndexOf(21 - 34, ""), debug);
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debug = true;
	}

	public int getEffectiveCoreCount()
	{
		// The effective count is the smaller of the real core count and the heap figure divided by
		// 500, rounded. For example, 8 cores and a heap figure of 2048 give round(4.096) = 4, so
		// min(8, 4) = 4.
		int coreCount = (int)Math.min(tuningInfo.getCores(),Math.round( tuningInfo.getHeapMemory() / (double)ESTIMATE_MEG_PER_CORE )); 
		// A heap figure below 250 rounds to 0, as does a zero core count. Raising the result to 1
		// keeps every multiplier-based suggestion from starting at zero.
		if(coreCount<1)
			coreCount=1;

		return coreCount;
	}
	
	public int getSuggestedServerHandlerThreadCount()
	{
		// Sixty handler threads per effective core, clamped to 120..600. Four cores give 240; one
		// core gives 60, which is raised to 120.
		int newHandlerPool = getEffectiveCoreCount()*60;
		if (newHandlerPool > MAX_THREADS_HANDLER)
			newHandlerPool = MAX_THREADS_HANDLER;
		if (newHandlerPool < MIN_THREADS_HANDLER)
			newHandlerPool = MIN_THREADS_HANDLER;
		return newHandlerPool;
	}

	/**
	 * Constant 0 regardless of hardware, so the auto-tune path in tuneVHostThreadPools stores 0.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	public int getSuggestedServerTransportThreadCount()
	{
		// Forty transport threads per effective core, clamped to 80..400. Four cores give 160; ten
		// or more cores hit the 400 cap.
		int newTransportPool = getEffectiveCoreCount()*40;
		if (newTransportPool > MAX_THREADS_TRANSPORT)
			newTransportPool = MAX_THREADS_TRANSPORT;
		if (newTransportPool < MIN_THREADS_TRANSPORT)
			newTransportPool = MIN_THREADS_TRANSPORT;
		return newTransportPool;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	public int getSuggestedHostPortAdminProcessorCount()
	{
		// Uses the core count unscaled, so with the 2..4 bounds only two, three or four effective
		// cores pass through unchanged.
		int hostPortAdminProc = getEffectiveCoreCount();
		if (hostPortAdminProc > MAX_HOSTPORT_ADMIN_PROCESSORS)
			hostPortAdminProc = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (hostPortAdminProc < MIN_HOSTPORT_ADMIN_PROCESSORS)
			hostPortAdminProc = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return hostPortAdminProc;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// The shift doubles the core count. Four cores give 8, within 4..24; one core gives 2,
		// which is raised to 4.
		int hostPortStreamingProc = (getEffectiveCoreCount() << 1);
		if (hostPortStreamingProc > MAX_HOSTPORT_STREAMING_PROCESSORS)
			hostPortStreamingProc = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (hostPortStreamingProc < MIN_HOSTPORT_STREAMING_PROCESSORS)
			hostPortStreamingProc = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return hostPortStreamingProc;
	}

	public int getSuggestedIdleWorkerCount()
	{
		int idleWorkers = (getEffectiveCoreCount() << 1);
		if (idleWorkers > MAX_IDLEWORKERS_WORKERS)
			idleWorkers = MAX_IDLEWORKERS_WORKERS;
		if (idleWorkers < MIN_IDLEWORKERS_WORKERS)
			idleWorkers = MIN_IDLEWORKERS_WORKERS;
		return idleWorkers;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// The shift quadruples the core count. One core gives 4, raised to 6; four cores give 16;
		// eight or more cores hit the cap of 32.
		int netConnectionProcessors = (getEffectiveCoreCount() << 2);
		if (netConnectionProcessors > MAX_NETCONNECTION_PROCESSORS)
			netConnectionProcessors = MAX_NETCONNECTION_PROCESSORS;
		if (netConnectionProcessors < MIN_NETCONNECTION_PROCESSORS)
			netConnectionProcessors = MIN_NETCONNECTION_PROCESSORS;
		return netConnectionProcessors;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		int mediaCasterProcessors = (getEffectiveCoreCount() << 2);
		if (mediaCasterProcessors > MAX_MEDIACASTERS_PROCESSORS)
			mediaCasterProcessors = MAX_MEDIACASTERS_PROCESSORS;
		if (mediaCasterProcessors < MIN_MEDIACASTERS_PROCESSORS)
			mediaCasterProcessors = MIN_MEDIACASTERS_PROCESSORS;
		return mediaCasterProcessors;
	}

	public int getSuggestedRTPIncomingCount()
	{
		int rtpInProc = (getEffectiveCoreCount() << 1);
		if (rtpInProc > MAX_RTP_INCOMING_PROCESSORS)
			rtpInProc = MAX_RTP_INCOMING_PROCESSORS;
		if (rtpInProc < MIN_RTP_INCOMING_PROCESSORS)
			rtpInProc = MIN_RTP_INCOMING_PROCESSORS;
		return rtpInProc;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		int rtpOutProc = (getEffectiveCoreCount() << 1);
		if (rtpOutProc > MAX_RTP_OUTGOING_PROCESSORS)
			rtpOutProc = MAX_RTP_OUTGOING_PROCESSORS;
		if (rtpOutProc < MIN_RTP_OUTGOING_PROCESSORS)
			rtpOutProc = MIN_RTP_OUTGOING_PROCESSORS;
		return rtpOutProc;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int mediaCacheThreadWriterCount = (getEffectiveCoreCount() << 1);
		if (mediaCacheThreadWriterCount > MAX_MEDIACACHE_THREADS_WRITER)
			mediaCacheThreadWriterCount = MAX_MEDIACACHE_THREADS_WRITER;
		if (mediaCacheThreadWriterCount < MIN_MEDIACACHE_THREADS_WRITER)
			mediaCacheThreadWriterCount = MIN_MEDIACACHE_THREADS_WRITER;
		return mediaCacheThreadWriterCount;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One read-ahead thread per effective core, clamped to 2..12.
		int mediaCacheReadAheadThreadCount = getEffectiveCoreCount();
		if (mediaCacheReadAheadThreadCount > MAX_MEDIACACHE_THREADS_READAHEAD)
			mediaCacheReadAheadThreadCount = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (mediaCacheReadAheadThreadCount < MIN_MEDIACACHE_THREADS_READAHEAD)
			mediaCacheReadAheadThreadCount = MIN_MEDIACACHE_THREADS_READAHEAD;
		return mediaCacheReadAheadThreadCount;
	}

	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// The raw heap figure divided by 20 is clamped to 500..1000 MiB in bytes. A heap figure of
		// 17,179,869,184 gives 858,993,459, which lies inside the range.
		long maxPendingRequestSize = tuningInfo.getHeapMemory() / 20L;
		if (maxPendingRequestSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxPendingRequestSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (maxPendingRequestSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxPendingRequestSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return maxPendingRequestSize;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// Integer division by 40 truncates before clamping to 25..50 MiB in bytes.
		long maxPendingReadAheadRequestSize = tuningInfo.getHeapMemory() / 40L;
		if (maxPendingReadAheadRequestSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxPendingReadAheadRequestSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (maxPendingReadAheadRequestSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxPendingReadAheadRequestSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return maxPendingReadAheadRequestSize;
	}

	/**
	 * These server, virtual host and media cache lifecycle hooks take no action in this class.
	 */
	public void tuneServerStart(IServer server)
	{
	}

	public void tuneServerStop(IServer server)
	{
	}

	public void tuneVHostStart(IVHost vhost)
	{
	}

	public void tuneVHostStop(IVHost vhost)
	{
	}

	public void tuneMediaCacheStart(MediaCacheConfig config)
	{
	}

	public void tuneMediaCacheStop(MediaCacheConfig config)
	{
	}

	public void tuneServerThreadPools(IServer server, String serverTransportDefault, String serverHandlerDefault)
	{
		// Both candidates start from the server's current core transport pool size. That value
		// survives only when a setting neither matches the marker nor parses.
		int newTransportPool = server.getCoreTransportPoolSize();
		int newHandlerPool = server.getCoreTransportPoolSize();

		boolean autoTuned = false;

		// String.equals on the looked-up marker returns false for a null setting. The null then
		// reaches parseInt, whose NumberFormatException is swallowed.
		if (JSON.indexOf("", 75 + 42).equals(serverTransportDefault))
		{
			newTransportPool = getSuggestedServerTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				// A non-numeric string such as "abc" throws here, and the catch leaves the
				// starting value in place.
				newTransportPool = Integer.parseInt(serverTransportDefault);
			}
			catch (Exception ex)
			{
			}
		}

		if (Base64.lastIndexOf(772 / 214, "").equals(serverHandlerDefault))
		{
			newHandlerPool = getSuggestedServerHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				newHandlerPool = Integer.parseInt(serverHandlerDefault);
			}
			catch (Exception ex)
			{
			}
		}
		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(70 + 36, "") + newHandlerPool + JSON.indexOf("", 724 / 108) + newTransportPool);
		}
		// Both sizes are written back only after both settings are resolved, so a bad handler
		// setting never blocks the transport size.
		server.setCoreTransportPoolSize(newTransportPool);
		server.setCoreHandlerPoolSize(newHandlerPool);
	}

	public void tuneVHostThreadPools(IVHost vhost, String serverTransportDefault, String serverHandlerDefault)
	{
		// Same resolution rules as tuneServerThreadPools. The auto-tune path stores 0 here,
		// because both virtual host suggestions return 0.
		int newTransportPool = vhost.getCoreTransportPoolSize();
		int newHandlerPool = vhost.getCoreTransportPoolSize();

		boolean autoTuned = false;

		if (JSON.indexOf("", -53 - -34).equals(serverTransportDefault))
		{
			newTransportPool = getSuggestedVHostTransportThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				newTransportPool = Integer.parseInt(serverTransportDefault);
			}
			catch (Exception ex)
			{
			}
		}

		if (Base64.lastIndexOf(262 / 66, "").equals(serverHandlerDefault))
		{
			newHandlerPool = getSuggestedVHostHandlerThreadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				newHandlerPool = Integer.parseInt(serverHandlerDefault);
			}
			catch (Exception ex)
			{
			}
		}
		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(18 - -27, "") + vhost.getName() + Base64.lastIndexOf(-23 + 54, "") + newHandlerPool + JSON.indexOf("", 79 + 108) + newTransportPool);
		}
		vhost.setCoreTransportPoolSize(newTransportPool);
		vhost.setCoreHandlerPoolSize(newHandlerPool);
	}

	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingProcessorCount, String unicastOutgoingProcessorCount, String multicastIncomingProcessorCount, String multicastOutgoingProcessorCount)
	{
		// Fallback of 4 for each direction, kept when a setting neither matches its marker nor
		// parses.
		int unicastInProc = 4;
		int unicastOutProc = 4;
		int multicastInProc = 4; 
		int multicastOutProc = 4;

		boolean autoTuned = false;

		if (JSON.indexOf("", 11 + 109).equals(unicastIncomingProcessorCount))
		{
			unicastInProc = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				unicastInProc = Integer.parseInt(unicastIncomingProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (Base64.lastIndexOf(568 / 174, "").equals(multicastIncomingProcessorCount))
		{
			// Unicast and multicast incoming both draw on getSuggestedRTPIncomingCount, so on
			// auto-tune they get the same value. The outgoing pair likewise shares
			// getSuggestedRTPOutgoingCount.
			multicastInProc = getSuggestedRTPIncomingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				multicastInProc = Integer.parseInt(multicastIncomingProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (Base64.lastIndexOf(41 - 43, "").equals(unicastOutgoingProcessorCount))
		{
			unicastOutProc = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				unicastOutProc = Integer.parseInt(unicastOutgoingProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (JSON.indexOf("", 1106 / 175).equals(multicastOutgoingProcessorCount))
		{
			multicastOutProc = getSuggestedRTPOutgoingCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				multicastOutProc = Integer.parseInt(multicastOutgoingProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 14 + 47) + vhost.getName() + Base64.lastIndexOf(28 + 80, "") + unicastInProc + "" + unicastOutProc + Base64.lastIndexOf(17 * 43, "") + multicastInProc + "" + multicastOutProc);
		}
		// The four counts are pushed to the virtual host's UDP transport manager together, after
		// all parsing is done.
		UDPTransportManager udpm = vhost.getUDPTransportManager();
		udpm.setUnicastIncomingProcessorCount(unicastInProc);
		udpm.setUnicastOutgoingProcessorCount(unicastOutProc);
		udpm.setMulticastIncomingProcessorCount(multicastInProc);
		udpm.setMulticastOutgoingProcessorCount(multicastOutProc);
	}

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String mediaCasterProcessorCount)
	{
		// Fallback of 32 when the setting neither matches the marker nor parses.
		int mediaCasterProc = 32;

		boolean autoTuned = false;

		if (JSON.indexOf("", 36 - -18).equals(mediaCasterProcessorCount))
		{
			mediaCasterProc = getSuggestedMediaCasterProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				mediaCasterProc = Integer.parseInt(mediaCasterProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(81 + 34, "") + vhost.getName() + JSON.indexOf("", 125 + 1) + mediaCasterProc);
		}
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(mediaCasterProc);
	}

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String netConnectionProcessorCount)
	{
		// Fallback of 4 when the setting neither matches the marker nor parses.
		int netConnectionProc = 4;

		boolean autoTuned = false;

		if (JSON.indexOf("", 280 / 44).equals(netConnectionProcessorCount))
		{
			netConnectionProc = getSuggestedNetConnectionProcessorCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				netConnectionProc = Integer.parseInt(netConnectionProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 845 / 201) + vhost.getName() + JSON.indexOf("", 33 - 22) + netConnectionProc);
		}
		vhost.setNetConnectionProcessorCount(netConnectionProc);
	}

	public void tuneVHostIdleWorkerCount(IVHost vhost, String idleWorkerCount)
	{
		// Fallback of 4 when the setting neither matches the marker nor parses.
		int idleWorkerCountTuned = 4;

		boolean autoTuned = false;

		if (Base64.lastIndexOf(590 / 186, "").equals(idleWorkerCount))
		{
			idleWorkerCountTuned = getSuggestedIdleWorkerCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				idleWorkerCountTuned = Integer.parseInt(idleWorkerCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.lastIndexOf(12 + 41, "") + vhost.getName() + Base64.lastIndexOf(21 * 29, "") + idleWorkerCountTuned);
		}
		vhost.setIdleWorkerCount(idleWorkerCountTuned);
	}

	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostport, String hostPortProcessorCount)
	{
		int hostPortProc = 4;

		boolean autoTuned = false;

		if (JSON.indexOf("", 18 - 33).equals(hostPortProcessorCount))
		{
			// On auto-tune, admin ports get 2..4 processors and other ports get twice the core
			// count, clamped to 4..24. With four effective cores that is 4 versus 8.
			hostPortProc = (hostport.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount());
			autoTuned = true;
		}
		else
		{
			try
			{
				hostPortProc = Integer.parseInt(hostPortProcessorCount);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			// vhost is null-checked only here, but hostport is dereferenced unconditionally, so it
			// must not be null.
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 476 / 69) + (vhost != null ? "" + vhost.getName() + "" : "") + "" + hostport.getAddressStr() + "" + hostport.getPort() + JSON.indexOf("", 78 + 96) + hostPortProc);
		}
		hostport.setProcessorCount(hostPortProc);
	}

	/**
	 * Converts a size string with an optional unit suffix into a byte count. Any failure,
	 * including a null or non-numeric string, returns 0 instead of throwing.
	 */
	private final long parseSize(String str)
	{
		long size = 0;

		try
		{
			long mult = 1;
			String strLower = str.toLowerCase(Locale.ENGLISH);
			
			// A trailing character is removed and the string re-trimmed first. The lowercase copy
			// is then rebuilt so the unit checks below see the shortened text.
			if(strLower.endsWith(""))
			{
				str = str.substring(0, str.length()-1).trim();
				strLower = str.toLowerCase();
			}

			// Exactly one unit branch can apply. Each removes one trailing character and sets a
			// power-of-1024 multiplier.
			if(strLower.endsWith(""))
			{
				mult = 1024;
				str = str.substring(0, str.length()-1).trim();
			}
			else if(strLower.endsWith(""))
			{
				mult = 1024*1024;
				str = str.substring(0, str.length()-1).trim();
			}
			else if(strLower.endsWith(""))
			{
				mult = 1024*1024*1024;
				str = str.substring(0, str.length()-1).trim();
			}
			else if(strLower.endsWith(""))
			{
				// 1024 to the fourth power exceeds int range, so long literals are required here.
				// 1024 cubed, 1,073,741,824, still fits in an int.
				mult = 1024L*1024L*1024L*1024L;
				str = str.substring(0, str.length()-1).trim();
			}

			// For example, a remaining "2" with a multiplier of 1024*1024 yields 2,097,152.
			size = Long.parseLong(str)*mult;
		}
		catch(Exception e)
		{
			
		}
		return size;
	}

	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig config, String value)
	{
		long newValue = 500 * (1024 * 1024);

		boolean autoTuned = false;

		if (JSON.indexOf("", 30 + 21).equals(value))
		{
			newValue = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// parseSize catches its own errors and returns 0, so an unparsable value is stored
				// as 0 and this catch never runs.
				newValue = parseSize(value);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 123 + 25) + newValue);
		}
		config.setMaxPendingWriteRequestSize(newValue);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig config, String value)
	{
		long newValue = 25 * (1024 * 1024);

		boolean autoTuned = false;

		if (Base64.lastIndexOf(21 * 45, "").equals(value))
		{
			newValue = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autoTuned = true;
		}
		else
		{
			try
			{
				// As in the writer variant, a value that parseSize cannot read is stored as 0.
				newValue = parseSize(value);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 13 - 44) + newValue);
		}
		config.setMaxPendingReadAheadRequestSize(newValue);
	}

	public void tuneMediaCacheThreadsWriter(MediaCacheConfig config, String value)
	{
		int newValue = 4;

		boolean autoTuned = false;

		if (Base64.lastIndexOf(30 + 101, "").equals(value))
		{
			newValue = getSuggestedMediaCacheThreadsWriterCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				// An unparsable or null value leaves the fallback of 4 writer threads.
				newValue = Integer.parseInt(value);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 18 + 60) + newValue);
		}
		config.setCacheWriterPoolSize(newValue);
	}

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig config, String value)
	{
		int newValue = 4;

		boolean autoTuned = false;

		if (Base64.lastIndexOf(237 / 43, "").equals(value))
		{
			newValue = getSuggestedMediaCacheThreadsReadAheadCount();
			autoTuned = true;
		}
		else
		{
			try
			{
				// An unparsable or null value leaves the fallback of 4 read-ahead threads.
				newValue = Integer.parseInt(value);
			}
			catch (Exception ex)
			{
			}
		}

		if (debug)
		{
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.indexOf("", 12 + 25) + newValue);
		}
		config.setCacheReadAheadPoolSize(newValue);
	}

	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		// Returns the same object fetched in the constructor, which every suggestion reads.
		return tuningInfo;
	}
}
