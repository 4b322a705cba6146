/*
 * Represents one media cache item that is fetched over HTTP. init builds the item's full URL from
 * its name, optionally URL- or Base64-decoding it and putting the source path in front. It splits
 * that URL into host, port and path, gets a per-host SourceInfo that the MediaCacheSourceBasic
 * shares, and asks for a HEAD to record status, length and last-modified time. SourceInfo owns a
 * GenericPool of byte readers built by a configurable factory. Every HEAD and ranged read borrows
 * a reader from that pool and returns it afterwards. exists, length and read depend on the state
 * init leaves behind, so init must run before them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * The item-level fields hold this item's parsed URL and HTTP settings. The pooled connection state
 * lives in the SourceInfo that every item with the same hostId shares.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Per-host state stored on the source under hostId and created only once, in getSourceInfo. It
	 * is an inner class, so init reads maxPoolSize and httpReaderFactoryClass from the item that
	 * created it. Later items reuse that first item's settings even if their own settings differ.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init runs, so the pool getters, acquireReader and releaseReader all
		 * need init to have run first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		
		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;

		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8*1000;
		protected int httpReceiveBufferSize = 65*1000;
		protected IMediaCacheItem mediaCacheItem = null;
		/**
		 * A private property set that addSourceProperties merges into. init hands it to the reader
		 * factory.
		 */
		protected WMSProperties properties = new WMSProperties();
		
		protected boolean debugLog = false;
		
		/**
		 * The value -1 means no pool report has been logged yet, so the first doDebugLog call
		 * always reports.
		 */
		protected long debugPoolLastReport = -1L;
		/**
		 * Guards only debugPoolLastReport, so that concurrent readers agree on which call logs.
		 */
		protected Object lock = new Object();

		/**
		 * The proxy defaults to the destination itself, so when setProxyAddress is never called
		 * the factory gets the same host and port for both. The debug flag starts from the
		 * cache-wide setting, and a source property may then override it.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String hostId, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = hostId;
			this.host = host;
			this.port = port;
			this.proxyHost = host;
			this.proxyPort = port;
			
			debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.lastIndexOf(368/95, ""), debugLog);
		}
		
		/**
		 * Logs pool usage at most once per 5000 ms. For example, with the last report at 10000 a
		 * call at 14000 is skipped (4000 is not over 5000), while a call at 15001 logs and moves
		 * the timestamp. Only the decision is made under the lock, so the logging itself happens
		 * outside it.
		 */
		public void doDebugLog()
		{
	        long time = System.currentTimeMillis();
	        boolean doReport = false;
	        
	        synchronized(lock) {
		        if (debugPoolLastReport < 0 || (time - debugPoolLastReport) > 1000*5)
		        {
		        	debugPoolLastReport = time;
		        	doReport = true;
		        }
	        }
	        
	        if (doReport)
	        	WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(55*3, "")+mediaCacheItem.getMediaCacheSource().getName()+Base64.lastIndexOf(1405/221, "")+getHost()+""+getPort()+JSON.indexOf("", -15+81)+getReaderPoolMaxSize()+JSON.indexOf("", 589/108)+getReaderPoolActiveCount());
		}
		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * Builds the reader factory and the pool, so every setter must be called before this. The
		 * settings are pushed into the factory only here, and later changes to these fields are
		 * not sent again. The factory class named on the owning item is created through its
		 * no-argument constructor, and any failure is logged.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory httpReaderFactory = null;
			
			if (httpReaderFactoryClass != null)
        	{
        		try
				{
					Class<?> httpReaderFactoryCls = Class.forName(httpReaderFactoryClass);
					if (httpReaderFactoryCls != null)
						httpReaderFactory = (IMediaCacheItemHTTPReaderFactory)httpReaderFactoryCls.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-64 - -19, "")+host+""+port+Base64.lastIndexOf(-21-2, "")+httpReaderFactoryClass);
				}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(126-61, "")+host+""+port+Base64.lastIndexOf(823/167, "")+httpReaderFactoryClass+JSON.indexOf("", 31*39), e);
				}
        	}
        	
        	// When no class is named or creating it failed, the default
        	// MediaCacheItemHTTPReaderFactory is used, so a factory always exists from here on.
        	if (httpReaderFactory == null)
        		httpReaderFactory = new MediaCacheItemHTTPReaderFactory();
        	
    		if (httpReaderFactory != null)
        	{
    			httpReaderFactory.setMediaCacheItem(mediaCacheItem);
            	httpReaderFactory.setDestinationAddress(host, port);
            	httpReaderFactory.setProxyAddress(proxyHost, proxyPort);
            	httpReaderFactory.setRequestFullURL(requestFullURL);
            	httpReaderFactory.setReadTimeout(httpReadTimeout);
            	httpReaderFactory.setConnectionTimeout(httpConnectionTimeout);
            	httpReaderFactory.setReadRetries(httpReadRetries);
            	httpReaderFactory.setSendBufferSize(httpSendBufferSize);
            	httpReaderFactory.setReceiveBufferSize(httpReceiveBufferSize);
            	httpReaderFactory.addProperties(properties);
            	httpReaderFactory.init();

            	// The pool size comes from the creating item's maxPoolSize as it stood at this
            	// moment.
            	readerPool = new GenericPool<IMediaCacheHTTPByteReader>(httpReaderFactory, maxPoolSize);
        	}
		}
		
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}

		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}
		
		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null instead of throwing when the pool cannot supply a reader, so every caller
		 * must check for null before using the result.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader httpByteReaderInfo = null;
			
			try
			{
				httpByteReaderInfo = readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -53+114) + host + "" + port + JSON.indexOf("", 138/36), e);
			}
			
			return httpByteReaderInfo;
		}

		/**
		 * Release failures are only logged, so a failed release never interrupts the caller's
		 * cleanup path.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader httpByteReaderInfo)
		{
			try
			{
				readerPool.release(httpByteReaderInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(18+33, "") + host + "" + port + Base64.lastIndexOf(-11-38, ""), e);
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}
		
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getHost()
		{
			return host;
		}
		
		public void setHost(String host)
		{
			this.host = host;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public void setPort(int port)
		{
			this.port = port;
		}
		
		public String getProxyHost()
		{
			return proxyHost;
		}
		
		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}
		
		public int getProxyPort()
		{
			return proxyPort;
		}
		
		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}
		
		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}
		
		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}
		
		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}
		
		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}
		
		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}
		
		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}
		
		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}
		
		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}
		
		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
		
	}
	public static final String SOURCEINFOID = "";
	
	protected String mediaName = null;
	/**
	 * Stays null when the URL could not be parsed, and in that case read returns 0 without
	 * touching the network.
	 */
	protected SourceInfo sourceInfo = null;
    protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	/**
	 * Only matters for the item that creates the SourceInfo, because SourceInfo.init reads it to
	 * size the shared pool.
	 */
	protected int maxPoolSize = 25;

	protected String hostId = null;
	
	/**
	 * Starts at 200, so exists is true until getItemInfo records a different status.
	 */
	protected long status = 200;

	protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8*1000;
	protected int httpReceiveBufferSize = 65*1000;
	
	/**
	 * When this is null, SourceInfo.init falls back to the default reader factory.
	 */
	protected String httpReaderFactoryClass = null;
	
	public MediaCacheItemHTTPImpl()
	{
	}

	/**
	 * Returns true only when the URL parses, a SourceInfo is found and getItemInfo succeeds.
	 * super.init runs in every case, so the base state is set even when false is returned. The
	 * name parameter is reused as the working URL, while mediaName keeps the original item name.
	 */
	public boolean init(String name, IMediaCacheStoreItem os)
	{
		mediaName = name;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		WMSProperties props = mediaCacheSource.getProperties();
		
		// Each lookup passes the current field value as the fallback, so keys that are absent keep
		// the defaults above.
		if (props != null)
		{
			proxyHost = props.getPropertyStr(JSON.indexOf("", 826/137), proxyHost);
			proxyPort = props.getPropertyInt(Base64.lastIndexOf(1393/245, ""), proxyPort);
			requestFullURL = props.getPropertyBoolean(Base64.lastIndexOf(127-11, ""), requestFullURL);
			maxPoolSize = props.getPropertyInt(Base64.lastIndexOf(43*15, ""), maxPoolSize);
			
			httpReadTimeout = props.getPropertyInt(Base64.lastIndexOf(1262/189, ""), httpReadTimeout);
			httpConnectionTimeout = props.getPropertyInt(JSON.indexOf("", 3*37), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.lastIndexOf(34 - -47, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(Base64.lastIndexOf(35 - -9, ""), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(JSON.indexOf("", 27*25), httpReceiveBufferSize);
			
			httpReaderFactoryClass = props.getPropertyStr(JSON.indexOf("", 37*55), httpReaderFactoryClass);			
		}
		
		// The prefix is only available from a MediaCacheSourceBasic. For any other source the
		// prefix is empty and nothing is stripped.
		MediaCacheSourceBasic mediaCacheSourceRTSP = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceRTSP = (MediaCacheSourceBasic)mediaCacheSource;
			
		String url = mediaCacheSource.getSourcePath();
		String namePrefix = mediaCacheSourceRTSP==null?"":mediaCacheSourceRTSP.getPrefix();
		name = mediaName;
        
		WMSProperties mediaCacheSourceProperties = getMediaCacheSource().getProperties();
        boolean useURLDecode = mediaCacheSourceProperties.getPropertyBoolean(JSON.indexOf("", 862/154), false);
        boolean useBase64Decode = mediaCacheSourceProperties.getPropertyBoolean(JSON.indexOf("", 29+108), false);
        
        // The three naming modes exclude each other, and URL decoding wins when both decode flags
        // are set. The prefix is cut from the front first; for example, a prefix of length 4 on a
        // 10-character name leaves the last 6 characters. If decoding throws, the stripped but
        // undecoded text is kept.
        if (useURLDecode)
        {
        	name = mediaName.substring(namePrefix.length());
        	
    		try
    		{
    			name = URLDecoder.decode(name, Base64.lastIndexOf(49 - -25, ""));
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9+85, "") + name);
    		}

    		// When the decoded name lacks the marker string, the source path is put in front of
    		// it.
    		if (name.indexOf(JSON.indexOf("", -46 - -32)) < 0)
    			name = url + name;
        }
        else if (useBase64Decode)
        {
        	name = mediaName.substring(namePrefix.length());
        	
        	boolean urlsafe = false;
        	if (name.indexOf("") >= 0 || name.indexOf("") >= 0)
        		urlsafe = true;
        	
    		try
    		{
    			// The urlsafe choice selects the flag value passed to Base64.decode, and the
    			// decoded bytes are turned into text with the charset named in the next line.
    			byte[] buf = Base64.decode(name, urlsafe?16:0);
    			name = new String(buf, JSON.indexOf("", 31 - -16));
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -45-11) + name);
    		}

    		if (name.indexOf(JSON.indexOf("", 54+86)) < 0)
    			name = url + name;
        }
        else if (url != null && url.length()>0)
        {
    		name = url + mediaName.substring(namePrefix.length());
        }

        // The S3-style rewrite is off by default, and when it is on the bucket goes into the host
        // unless the source property turns that off.
        boolean isAmazonFixedURL = mediaCacheSourceProperties.getPropertyBoolean(Base64.lastIndexOf(-44 - -27, ""), false);
        boolean isBucketInHost = mediaCacheSourceProperties.getPropertyBoolean(JSON.indexOf("", 24+39), true);
        
        if (isAmazonFixedURL)
        	name = fixAmazonS3URL(name, isBucketInHost);

        boolean getItemStatus = false;
        
		// decodeURL fills host, port and path. hostId then becomes the host, so every item on one
		// host shares a single SourceInfo and reader pool.
		if (decodeURL(name))
		{
			if (host != null)
				hostId = host;
		
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(Base64.lastIndexOf(17+54, "")+hostId+JSON.indexOf("", -49-11)+name);
			  
			// getSourceInfo dereferences its source argument, so this path needs the source to be
			// a MediaCacheSourceBasic.
			sourceInfo = getSourceInfo(mediaCacheSourceRTSP, hostId);
			if (sourceInfo != null)
				getItemStatus = getItemInfo();
		}
		
		boolean res = super.init(mediaName, os);
		
		if (getItemStatus)
			return res;
		
		return false;
	}
	
	// Moves the bucket name between the host part and the path part of the URL
	protected String fixAmazonS3URL(String name, boolean isBucketInHost)
	{
		// Splits the URL into three parts. bebe is everything up to three characters past the
		// first marker, host is the text from there to the index pe, and path is everything after
		// pe. If the marker is missing, the name is returned unchanged.
		int ps = name.indexOf(JSON.indexOf("", 1091/192));
		if (ps >= 0)
		{
			int pe = name.indexOf("", ps+3);
			if (pe >= 0)
			{
				boolean buketFound = false;
				
				String bebe = name.substring(0, ps+3);
				String host = name.substring(ps+3, pe);
				String hostl = host.toLowerCase();
				String path = name.substring(pe+1);
				String bucket = "";
				
				{
					// The bucket is found in one of two ways. If the host contains this marker,
					// the bucket is the host text before it. Otherwise, if the host contains the
					// other marker, the bucket is the path's first segment, and hp > 0 skips an
					// empty segment.
					int hp = hostl.indexOf(JSON.indexOf("", 695/143));
					if (hp >= 0)
					{
						bucket = host.substring(0, hp);
						host = host.substring(hp+1);
						buketFound = true;
					}
					else if (hostl.indexOf(JSON.indexOf("", 1206/199)) >= 0)
					{
						hp = path.indexOf("");
						if (hp > 0)
						{
							bucket = path.substring(0, hp);
							path = path.substring(hp+1);
							buketFound = true;
						}
					}

					// The URL is rebuilt only when a bucket was found, with the bucket put in
					// front of the host or in front of the path depending on isBucketInHost.
					if (buketFound)
					{
						if (isBucketInHost)
							name = bebe + bucket + "" + host + "" + path;
						else
							name = bebe + host + "" + bucket + "" + path;
					}
				}
			}
		}
		
		return name;
	}
	
	/**
	 * Skips the network when length and lastModified are already known, and just sets status 200.
	 * Otherwise it sends a HEAD through a pooled reader. A non-2xx status is only warned about,
	 * yet the method still returns true, so init succeeds while exists reports false. The method
	 * returns false only when no reader is available, the HEAD result is null or an exception is
	 * thrown.
	 */
	protected boolean getItemInfo()
	{
		boolean ret = false;
		
		IMediaCacheHTTPByteReader httpByteReaderInfo = null;
		MediaCacheHTTPByteReaderResult headRes = null;
		
		try
		{
			if (length >= 0 && lastModified > 0)
			{
				status = 200;
				
				ret = true;
			}
			else
			{
				httpByteReaderInfo = sourceInfo.acquireReader();
				if (httpByteReaderInfo != null)
				{
					headRes = httpByteReaderInfo.head(path);
					if (headRes != null)
					{
						status = headRes.status;
						length = headRes.contentLength;
						lastModified = headRes.lastModified;

						if (status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(3*25, "")+host+path+JSON.indexOf("", 700/138)+status);

						WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -18 - 28) + length);
						
						ret = true;

						if (sourceInfo.isDebugLog())
		        		{
		        			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -56-26) + sourceInfo.getHost()+""+sourceInfo.getPort()+path+Base64.lastIndexOf(15*53, "")+headRes.status+JSON.indexOf("", 7*15)+headRes.tries+JSON.indexOf("", 44-8)+headRes.contentLength+JSON.indexOf("", -52-19)+headRes.lastModified+Base64.lastIndexOf(63*57, "")+headRes.elapseTime);
		        		}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 102-68) + e.toString());
		}
		
		// Released after the try, so a thrown exception cannot keep a pool slot.
		if (httpByteReaderInfo != null)
			sourceInfo.releaseReader(httpByteReaderInfo);
		
		httpByteReaderInfo = null;
			
		return ret;
	}

	/**
	 * Parses the URL with java.net.URL. The port is overwritten only when the URL gives one
	 * explicitly, so otherwise the default 80 stays. The query text is appended to the path. On a
	 * malformed URL the failure is logged, false is returned and the fields keep their previous
	 * values.
	 */
	protected boolean decodeURL(String urlstr)
	{
		boolean ret = false;
		
        try
		{
			URL url = new URL(urlstr);

			host = url.getHost();
			if (url.getPort() > 0)
				port = url.getPort();
			if (url.getPath() != null)
				path = url.getPath();
			if (url.getQuery() != null)
				path += "" + url.getQuery();
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 11*5) + urlstr + Base64.lastIndexOf(61*15, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * The check and the create both happen under the source's lock, so concurrent inits for one
	 * hostId build a single SourceInfo and a single pool. The cast assumes that every entry under
	 * this hostId was added by this method.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceRTSP, String hostId)
	{
		SourceInfo sourceInfo = null;
		Object perSourceInfoLock = mediaCacheSourceRTSP.getPerSourceInfoLock();
		
		synchronized(perSourceInfoLock) {
			sourceInfo = (SourceInfo)mediaCacheSourceRTSP.getPerSourceInfo(hostId);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, hostId, host, port);
				
				// The proxy is set only when one is configured. Otherwise the constructor's
				// default applies, which is the destination itself.
				if (proxyHost != null)
	    			sourceInfo.setProxyAddress(proxyHost, proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				sourceInfo.addSourceProperties(mediaCacheSourceRTSP.getProperties());
				sourceInfo.init();
				 
				mediaCacheSourceRTSP.addPerSourceInfo(hostId, sourceInfo);
			}
		}
		

		return sourceInfo;
	}

	public boolean exists()
	{
		// Only a 2xx status from the last HEAD, or the initial 200, counts as existing.
		return status >= 200 && status < 300;
	}
	
	/**
	 * Returns 0 for an item that does not exist, so a length left over from a failed HEAD is never
	 * exposed.
	 */
	public long length()
	{
		if (exists())
			return length;

		return 0;
	}
	
	/**
	 * A fresh result has no buffer, so the inner read hands back the reader's own buffer with
	 * headerLength as the offset and copies nothing.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
		readResult.len = read(readResult, readContext, offset, 0, len);
		return readResult;
	}
	
	/**
	 * Copies into the caller's array at dstOffset and returns the number of bytes.
	 */
	public long read(MediaCacheReadContext readContext, long offset, byte[] dst, long dstOffset, long len)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
		readResult.buffer = dst;
		readResult.offset = dstOffset;
		readResult.len = read(readResult, readContext, offset, dstOffset, len);
		return readResult.len;
	}
	
	/**
	 * Returns the reader's contentLength, or 0 when there is no SourceInfo, no reader, a null
	 * result or an exception. When readBuf already has a buffer, contentLength bytes are copied
	 * from after the response header to readBuf.offset. Otherwise readBuf is pointed at the
	 * reader's buffer.
	 */
	protected long read(MediaCacheReadResult readBuf, MediaCacheReadContext readContext, long offset, long dstOffset, long len)
	{
		long readLen = 0;
		
		IMediaCacheHTTPByteReader httpByteReaderInfo = null;
		MediaCacheHTTPByteReaderResult readResult = null;
		// Held in a local, so that acquire, release and the debug logging all use the same
		// SourceInfo even if the field changes meanwhile.
		SourceInfo sourceInfo = this.sourceInfo;

		try
		{
			if (sourceInfo != null)
			{
	        	httpByteReaderInfo = sourceInfo.acquireReader();
	
	        	if (httpByteReaderInfo == null)
	        	{
	        		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(10 - -48, "")+getMediaCacheSource().getName()+Base64.lastIndexOf(37*3, "")+offset+""+len+JSON.indexOf("", 97/31)+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
	        	}
	        	else
	        	{
	        		readResult = httpByteReaderInfo.read(path, offset, (int)len);
		        	if (readResult != null)
		        	{
		           		readLen = readResult.contentLength;
		           		if (readBuf.buffer != null)
		           		{
		           			System.arraycopy(readResult.buffer, (int)readResult.headerLength, readBuf.buffer, (int)readBuf.offset, (int)readResult.contentLength);
		           			readBuf.len = readResult.contentLength;
		           		}
		           		else
		           		{
			           		readBuf.buffer = readResult.buffer;
			           		readBuf.offset = readResult.headerLength;
			           		readBuf.len = readResult.contentLength;
		           		}
		        	}
		        	else
		        	{
		        		WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(500/112, "")+getMediaCacheSource().getName()+Base64.lastIndexOf(63*45, "")+offset+""+len+Base64.lastIndexOf(7*21, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
		        	}
	        	}
			}
		}
        catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(61-32, "")+offset+""+len+Base64.lastIndexOf(-51-44, ""), e);
		}

		// Runs on every path after the try, so a failed read still returns its reader to the pool.
		if (httpByteReaderInfo != null)
			try{sourceInfo.releaseReader(httpByteReaderInfo);}catch(Exception e){WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1706/248, ""), e);}

		httpByteReaderInfo = null;
		
		if (readResult != null && sourceInfo != null && sourceInfo.isDebugLog())
		{
			// When the reader reports a non-zero range start, the returned range must match the
			// requested one and end within the known length. For example, offset 1000 with len 500
			// against roffset 1000, rlen 500 and length 2000 gives 1500 ≤ 2000, which is OK. A
			// range start of 0 is always OK.
			boolean isOK = readResult.roffset > 0 ? ((offset == readResult.roffset && len == readResult.rlen) && readResult.roffset+readResult.rlen <= length) : true; 
			
			// The rate is len*8/1024 per elapseTime, scaled by 1000 and kept to two decimals
			// through the factor 100 and integer division. For example, len 65536 with elapseTime
			// 500 gives 52428800000 / 512000 = 102400, and 102400 / 100.0 = 1024.0.
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(49 - -35, "")+getMediaCacheSource().getName()+JSON.indexOf("", 590/130)+isOK+""+offset+""+len+""+readResult.roffset+""+readResult.rlen+""+length+JSON.indexOf("", 11-24) + sourceInfo.getHost()+""+sourceInfo.getPort()+path+JSON.indexOf("", 233/62)+readResult.status+JSON.indexOf("", 122-45)+readResult.tries+JSON.indexOf("", 103+79)+((len*8*1000*100)/(readResult.elapseTime*1024))/100.0+JSON.indexOf("", 392/117)+readResult.elapseTime);
			
			// Called on every logged read, but doDebugLog limits itself to one pool report per
			// five seconds.
			sourceInfo.doDebugLog();
		}
		
		return readLen;
	}
	
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Takes effect only if this item later creates its host's SourceInfo, because an existing pool
	 * keeps its size.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}
	
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Like maxPoolSize, this only matters for a SourceInfo created after the call.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}

}
