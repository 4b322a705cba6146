/*
 * Sends byte-range GET and HEAD requests over one reusable raw TCP socket, connecting directly or
 * through a proxy, parses each response header by hand, and returns the body bytes together with
 * status and length metadata. init reads flags and a key pair from the merged properties. When
 * both key fields are present, it derives a bucket name from the host and prepares a Mac, and the
 * request builders then add a signed line. head and read/readDirect build the request text into
 * the shared msgBuf and then make up to maxRetries attempts, reconnecting whenever the socket is
 * closed. Each attempt goes through sendRequest, which reads until the header and the expected
 * body have arrived. The socket, msgBuf, reqPath and debugPrefix are per-instance state, so calls
 * on one instance must not overlap.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	public static final String S3DOMAINNAME = "";

	public static final String CRLF = "\r\n";

	/**
	 * Extra room added to the read buffer beyond the requested length, so that header plus body
	 * usually fit without growing; for example, len 65536 gives a 69632-byte buffer.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step by which sendRequest enlarges the read buffer each time it fills before the response is
	 * complete.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default connect and read timeout in milliseconds, passed to Socket.connect and setSoTimeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Holds the request text built by the getHead/getGet builders; each builder clears it first,
	 * and head/readDirect turn it into bytes once before their retry loop.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head/readDirect calls since the last forced close; when it reaches
	 * maxUsesBeforeReconnect, the socket is closed and the count restarts at zero.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * Null by default, which turns collection off; when set, parseHeader appends every non-empty
	 * header line prefixed with debugPrefix.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, the plain (unsigned) builders send an absolute request target built by
	 * getRequestPath instead of the bare path.
	 */
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Filled by addProperties and read only by init, so properties must be added before init is
	 * called.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	/**
	 * Non-null only after initAuth succeeds; the S3 builders sign only when it is set.
	 */
	protected Mac mac = null;
	protected String bucketName = null;
	
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;

	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversize-content warning in sendRequest to one per connection; connect re-arms
	 * it.
	 */
	protected boolean logSocketWarning = true;

	public MediaCacheHTTPByteReader()
	{
		// One formatter is built for dateFormat, and one pattern is stored for DateUtils.parseDate
		// when parseHeader reads the last-modified value.
		dateFormat = FastDateFormat.getInstance(JSON.indexOf("", 1160 / 171), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.indexOf("", -18 - -23);
	}

	@Override
	public void init()
	{
		WMSProperties properties = this.properties;
		debugHTTPRequests = properties.getPropertyBoolean(JSON.indexOf("", -30 - 59), debugHTTPRequests);
		sendHTTPKeepAlive = properties.getPropertyBoolean(JSON.indexOf("", -3 - 2), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = properties.getPropertyBoolean(Base64.lastIndexOf(234 / 60, ""), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = properties.getPropertyBoolean(JSON.indexOf("", 34 - 20), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = properties.getPropertyBoolean(JSON.indexOf("", 97 + 112), closeConnectOnBadContentLength);

		awsSecretAccessKey = properties.getPropertyStr(Base64.lastIndexOf(31 - 3, ""), null);
		// An empty configured value is treated the same as an absent one.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
		{
			awsSecretAccessKey = null;
		}
		awsAccessKeyId = properties.getPropertyStr(JSON.indexOf("", 35 + 49), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
		{
			awsAccessKeyId = null;
		}

		// Signing is all-or-nothing: if either key field is missing, both are cleared, so later
		// code can test awsAccessKeyId alone.
		if (awsAccessKeyId == null)
		{
			awsSecretAccessKey = null;
		}

		if (awsSecretAccessKey == null)
		{
			awsAccessKeyId = null;
		}

		if (awsAccessKeyId != null)
		{
			// Requires setDestinationAddress to have been called first; a null host makes
			// toLowerCase throw here.
			String host = this.host;
			// check for bucketname
			int pos = this.host.toLowerCase().indexOf(Base64.lastIndexOf(-59 - 34, ""));
			if (pos >= 0)
			{
				bucketName = host.substring(0, pos);
				bucketNameInDomain = true;
			}

			try
			{
				// A failure here is only logged; mac stays null, so later requests carry no
				// signature even though awsAccessKeyId is set.
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.indexOf("", 103 + 100) + e.toString());
			}
		}

	}

	/**
	 * Builds the signed request into msgBuf. The string to sign joins the method, the date, the
	 * optional bucket name and the path, and the same date value is written into a header line, so
	 * both agree. This builder uses the raw reqPath and host, not getRequestPath or getHeaderHost.
	 */
	protected void getHeadCommandS3(String reqPath)
	{
		String method = Base64.lastIndexOf(73 - 34, "");
		String date = httpDate();
		String contentType = "";
		String hmac = null;

		if (mac != null)
		{
			String message = method + Base64.lastIndexOf(608 / 178, "") + date + "\n" + ((bucketName == null) ? "" : "" + bucketName) + reqPath;
			String message1 = signRequest(awsSecretAccessKey, message);
			hmac = Base64.lastIndexOf(568 / 86, "") + awsAccessKeyId + "" + message1;
		}

		String request = reqPath;
		msgBuf.setLength(0);
		msgBuf.append(method + " " + request + JSON.indexOf("", 4 - -4) + JSON.indexOf("", -11 - -5));
		msgBuf.append(Base64.lastIndexOf(55 * 61, "") + date + Base64.lastIndexOf(3 * 51, ""));
		msgBuf.append(JSON.indexOf("", 11 * 29) + host + Base64.lastIndexOf(65 - 21, ""));
		msgBuf.append(Base64.lastIndexOf(530 / 124, "") + contentType + JSON.indexOf("", 9 * 59));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.lastIndexOf(43 * 27, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.indexOf("", 53 - 37));
		if (hmac != null)
			msgBuf.append(hmac + Base64.lastIndexOf(43 * 13, ""));
		// The final append closes the header block; without it the server would keep waiting for
		// more header lines.
		msgBuf.append(JSON.indexOf("", 109 + 82));
	}

	/**
	 * Same as getHeadCommandS3, plus a range line. The stop value is inclusive, so pos 1000 with
	 * length 500 requests bytes 1000 through 1499.
	 */
	protected void getGetCommandS3(String reqPath, long pos, int length)
	{
		String method = JSON.indexOf("", 62 - 49);
		String date = httpDate();
		String contentType = "";
		String hmac = null;

		if (mac != null)
		{
			String message = method + JSON.indexOf("", 37 * 39) + date + "\n" + ((bucketName == null) ? "" : "" + bucketName) + reqPath;
			String message1 = signRequest(awsSecretAccessKey, message);
			hmac = Base64.lastIndexOf(29 + 30, "") + awsAccessKeyId + "" + message1;
		}

		long start = pos;
		long stop = pos + length - 1;
		String request = reqPath;
		msgBuf.setLength(0);
		msgBuf.append(method + " " + request + Base64.lastIndexOf(88 + 14, "") + Base64.lastIndexOf(328 / 107, ""));
		msgBuf.append(Base64.lastIndexOf(88 - 60, "") + date + Base64.lastIndexOf(34 - -39, ""));
		msgBuf.append(JSON.indexOf("", 94 - 92) + host + JSON.indexOf("", 700 / 117));
		msgBuf.append(JSON.indexOf("", 23 * 23) + contentType + JSON.indexOf("", 4 + 54));
		msgBuf.append(JSON.indexOf("", 1428 / 235) + start + "" + stop + JSON.indexOf("", 765 / 209));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.lastIndexOf(52 - 50, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(Base64.lastIndexOf(21 * 25, ""));
		if (hmac != null)
			msgBuf.append(hmac + Base64.lastIndexOf(-23 - 10, ""));
		msgBuf.append(JSON.indexOf("", 1089 / 179));
	}

	public void initAuth()
	{
		// Needs awsSecretAccessKey to be non-null; the key bytes come from the platform default
		// charset.
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.indexOf("", 7 * 19));
		try
		{
			mac = Mac.getInstance(Base64.lastIndexOf(26 + 44, ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Both algorithm failures are rethrown unchecked; init catches and logs them.
			throw new RuntimeException(JSON.indexOf("", 32 - -13), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.lastIndexOf(-48 - -7, ""), e);
		}
	}

	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	@Override
	public void setDestinationAddress(String address, int port)
	{
		this.host = address;
		this.port = port;
	}

	@Override
	public void setProxyAddress(String address, int port)
	{
		this.proxyHost = address;
		this.proxyPort = port;
	}

	/**
	 * Any close error is ignored, and socket is nulled in every case, so isOpen reports false
	 * afterwards.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * Any existing socket is closed first. Timeouts and buffer sizes are applied here, so setter
	 * changes only affect the next connection.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			// A non-null proxyHost sends the connection to the proxy instead of the destination;
			// the request text itself is not changed by this choice.
			SocketAddress sadd = (this.proxyHost == null) ? new InetSocketAddress(this.host, this.port) : new InetSocketAddress(this.proxyHost, this.proxyPort);
			socket.connect(sadd, connectionTimeout);
			logSocketWarning = true;
		}
		catch (Exception e)
		{
			// A failure leaves socket null instead of throwing; callers detect it through isOpen.
			close();
		}
	}
	
	/**
	 * Per-response state filled by sendRequest and parseHeader. status starts at 500, so a
	 * response whose status line cannot be parsed fails readDirect's 2xx check. keepAlive is not
	 * set by parseHeader, so sendRequest closes the socket only on errors.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long  headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0l;
		public long contentRangeStop = 0l;
		public String headerStr = "";

		/**
		 * Total bytes expected in the buffer: for example, a 300-byte header with contentLength
		 * 500 gives 800.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return (socket != null);
	}

	/**
	 * Called after each read until the blank line ending the header is found, rescanning from the
	 * start every time. headerLength counts the four terminating bytes, so the body begins at that
	 * index of the buffer.
	 */
	protected void parseHeader(SendResult result, byte[] bytes, int offset, int len, boolean head)
	{
		try
		{
			for (int pos = 0; pos < len; pos++)
			{
				if (bytes[pos + offset] == '\r' && pos + 3 < len && bytes[pos+offset] == '\r' && bytes[pos+offset+1] == '\n' && bytes[pos+offset+2] == '\r' && bytes[pos+offset+3] == '\n')
				{
					result.gotHeader = true;
					result.headerLength = pos + 4;
					String header = new String(bytes, offset, (int)result.headerLength);
					// Leading CR/LF characters are dropped before splitting; the length check
					// stops the loop once the string is empty.
					while (true)
					{
						String ch = header.substring(0, 1);
						if (ch.equals("\n") || ch.equals("\r"))
							header = header.substring(1);
						else
							break;
						if (header.length() == 0)
							break;
					}
					header = header.replace(Base64.lastIndexOf(113 + 38, ""), "\n");
					// After both replacements every line break is a single newline, and the empty
					// strings produced by split are skipped below.
					header = header.replace("\r", "\n");

					String[] lines = header.split("\n");
					result.headerStr = header;
					for (int i = 0; i < lines.length; i++)
					{
						if (lines[i].length() == 0)
							continue;
						if (this.debugInfo != null)
						{
							String str = debugPrefix + lines[i];
							this.debugInfo.add(str);
						}

						if (i == 0)
						{
							// The status is the second space-separated token of the first line,
							// for example 206 in "HTTP/1.1 206 Partial Content".
							String[] parts = lines[i].split(" ");
							if (parts.length > 1)
							{
								try
								{
									result.status = Integer.parseInt(parts[1]);
								}
								catch (Exception e)
								{

								}
							}
						}
						else
						{
							int idx = lines[i].indexOf("");
							if (idx >= 0)
							{
								String key = lines[i].substring(0, idx).trim();
								String value = lines[i].substring(idx + 1).trim();

								if (key.equalsIgnoreCase(JSON.indexOf("", 50 + 58)))
								{
									// Unparsable values are ignored, so the field keeps its
									// default (0, null, or contentRangeFound false).
									try
									{
										result.contentLength = Long.parseLong(value);
									}
									catch (Exception e)
									{

									}

								}
								else if (key.equalsIgnoreCase(Base64.lastIndexOf(51 * 35, "")))
								{
									try
									{
										result.lastModified = DateUtils.parseDate(value, this.parseDateFormats);
									}
									catch (Exception e)
									{

									}
								}
								else if (key.equalsIgnoreCase(Base64.lastIndexOf(126 + 71, "")))
								{
									value = value.trim();
									// The content-range value has a leading prefix removed, is cut
									// at the first separator, and is split into start and stop; if
									// either part is missing or not a number, contentRangeFound
									// stays false.
									if (value.startsWith(Base64.lastIndexOf(17 * 5, "")))
									{
										value = value.substring(Base64.lastIndexOf(44 - 62, "").length());
									}
									value = value.split(Base64.lastIndexOf(-66 - 37, ""))[0];
									String rbytes[] = value.split(Base64.lastIndexOf(556 / 141, ""));
									try
									{
										result.contentRangeStart = Long.parseLong(rbytes[0]);
										result.contentRangeStop = Long.parseLong(rbytes[1]);
										result.contentRangeFound = true;
									}
									catch (Exception e)
									{

									}
								}
							}
						}
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Parse errors are logged and not thrown, so sendRequest simply keeps reading.
			WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 63 * 33) + getConextPath() + JSON.indexOf("", 78 + 58), e);
		}
	}

	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long pos, int len)
	{
		// The path is stored for the log context produced by getConextPath.
		this.reqPath = reqPath;

		return readDirect(reqPath, pos, len);
	}

	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
		{
			// Adds the port only when it differs from 80; this reads this.port rather than the
			// port parameter.
			reqPath = Base64.lastIndexOf(9 * 9, "") + host + ((this.port == 80) ? "" : "" + this.port) + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}
		return reqPath;
	}
	
	protected String getConextPath()
	{
		String rpath = "";
		if (reqPath != null)
			rpath = reqPath;
		// Builds a label for log messages; a null reqPath is treated as empty.
		return JSON.indexOf("", 617 / 95) + host + "" + port + (rpath.startsWith("") ? rpath : "" + rpath);
	}

	protected String getHeaderHost()
	{
		return host + ((port == 80) ? "" : "" + port);
	}

	protected String httpDate()
	{
		// A new GMT, US-locale formatter is built on each call, so the date always reflects the
		// time the request is built.
		FastDateFormat httpDateFormat = FastDateFormat.getInstance(JSON.indexOf("", 23 * 11), TimeZone.getTimeZone("GMT"), Locale.US);
		return httpDateFormat.format(new Date()) + Base64.lastIndexOf(95 + 55, "");
	}

	public String signRequest(String server, String request)
	{
		// Uses the Mac prepared by initAuth, so this throws if mac is null; the result is the
		// Base64 text of the Mac over the request bytes.
		return Base64.encodeBytes(mac.doFinal(request.getBytes()));
	}

	protected void getHeadCommand(String reqPath)
	{
		// After init, both key fields are either set or null, so this single test selects the
		// signed builder.
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(reqPath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.indexOf("", -15 - -61) + getRequestPath(reqPath, this.host, this.port) + Base64.lastIndexOf(63 * 7, "") + JSON.indexOf("", 39 * 5));
			msgBuf.append(Base64.lastIndexOf(-27 - 17, "") + getHeaderHost() + Base64.lastIndexOf(83 - 27, ""));
			if (userAgent != null)
				msgBuf.append(Base64.lastIndexOf(240 / 53, "") + userAgent + Base64.lastIndexOf(6 + 74, ""));
			if (sendHTTPKeepAlive)
				msgBuf.append(Base64.lastIndexOf(30 - 29, ""));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.lastIndexOf(-27 - -3, ""));
			msgBuf.append(Base64.lastIndexOf(751 / 205, ""));
		}
		
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 29 - 40) + getConextPath() + JSON.indexOf("", 61 - -7) + reqPath + "\n" + msgBuf.toString());
	}
	
	/**
	 * Any non-null SendResult counts as success, whatever its status. tries is the zero-based
	 * index of the succeeding attempt, and elapseTime is in milliseconds. The method returns null
	 * when every attempt fails.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult result = null;
				
		this.reqPath = reqPath;

		long startTime = System.nanoTime();
		
		getHeadCommand(reqPath);
		
		// The request is built once, so every retry resends identical bytes, including the same
		// date and signature.
		byte[] b = msgBuf.toString().getBytes();
		for (int i = 0; i < this.maxRetries; i++)
		{
			if (!isOpen())
			{
				reconnect();
			}
			if (isOpen())
			{
				SendResult sresult = sendRequest(b,  true);
				if (sresult != null)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.status =  sresult.status;
					result.contentLength = sresult.contentLength;
					result.lastModified = (sresult.lastModified != null) ? sresult.lastModified.getTime() : 0;
					result.tries = i;
					result.elapseTime = (System.nanoTime() - startTime)/(1000l*1000l);
					break;
				}
			}
		}

		// The use counter advances once per call, whether the call succeeded or not.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * The plain variant mirrors getHeadCommand, adding the same inclusive start/stop range line as
	 * the signed builder.
	 */
	protected void getGetCommand(String reqPath, long pos, int len)
	{
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(reqPath, pos, len);
		}
		else
		{
			long start = pos;
			long stop = pos + len - 1;
			msgBuf.setLength(0);
			msgBuf.append(JSON.indexOf("", 346 / 52) + getRequestPath(reqPath, this.host, this.port) + JSON.indexOf("", 24 + 112) + JSON.indexOf("", 53 * 57));
			msgBuf.append(JSON.indexOf("", 83 + 55) + getHeaderHost() + Base64.lastIndexOf(770 / 163, ""));
			if (userAgent != null)
				msgBuf.append(Base64.lastIndexOf(338 / 84, "") + userAgent + Base64.lastIndexOf(-45 - -55, ""));
			msgBuf.append(JSON.indexOf("", 740 / 198) + start + "" + stop + Base64.lastIndexOf(21 + 23, ""));
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.indexOf("", -21 - -36));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.lastIndexOf(120 - 105, ""));
			msgBuf.append(JSON.indexOf("", 28 - -55));
		}

		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 91 - 39) + getConextPath() + Base64.lastIndexOf(9 - -54, "") + reqPath + "\n" + msgBuf.toString());
	}

	/**
	 * A response is accepted only if it has a buffer, a 2xx status, and a contentLength exactly
	 * equal to len. If a content range is present, it must match too: for example, pos 0 and len
	 * 100 require start 0 and stop 99, giving rlen 100. The returned buffer holds the raw header
	 * followed by the body, starting at headerLength.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long pos, int len)
	{
		MediaCacheHTTPByteReaderResult result = null;

		long startTime = System.nanoTime();
		
		this.reqPath = reqPath;
		
		long start = pos;
		long stop = pos + len - 1;

		getGetCommand(reqPath, pos, len);

		byte[] b = msgBuf.toString().getBytes();
		for (int i = 0; i < this.maxRetries; i++)
		{
			debugPrefix = JSON.indexOf("", 766 / 152) + i + Base64.lastIndexOf(54 - -11, "");

			if (!isOpen())
			{
				reconnect();
			}

			if (isOpen())
			{
				// A rejected response does not close the socket by itself; the next attempt reuses
				// it unless sendRequest already closed it.
				SendResult sresult = sendRequest(b, len, false);
				boolean error = (sresult == null || sresult.buffer == null);
				if (error == false)
				{
					// check status
					if (sresult.status < 200 || sresult.status >= 300)
					{
						error=true;
					}

				}
				long roffset = 0;
				long rlen = 0;
				if (error == false)
				{
					// check content-length
					if (sresult.contentLength != len)
					{
						error=true;
					}

				}

				if (error == false)
				{
					// check content-range if it exists
					if (sresult.contentRangeFound)
					{
						roffset = sresult.contentRangeStart;
						rlen = sresult.contentRangeStop - sresult.contentRangeStart + 1;
						if (sresult.contentRangeStart != start)
						{
							error=true;
							WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 850 / 157) + sresult.contentRangeStart + "" + start);

						}
						else if (sresult.contentRangeStop != stop)
						{
							error=true;
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(8 + 10, "") + sresult.contentRangeStop + "" + stop);
						}
					}
				}

				if (error == false)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.buffer = sresult.buffer;
					result.contentLength = sresult.contentLength;
					result.headerLength = sresult.headerLength;
					result.status = sresult.status;
					result.tries = i;
					result.roffset = roffset;
					result.rlen = rlen;
					result.elapseTime = (System.nanoTime() - startTime)/(1000l*1000l);
				}

				if (sresult != null && debugHTTPRequests)
					WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -56 - 30) + getConextPath() + Base64.lastIndexOf(115 + 59, "") + (!error) + Base64.lastIndexOf(17 * 43, "") + reqPath + Base64.lastIndexOf(62 - 38, "") + sresult.status + JSON.indexOf("", 70 - 11) + sresult.contentLength + "" + len + Base64.lastIndexOf(1260 / 222, "") + sresult.contentRangeFound
							+ JSON.indexOf("", 56 - -19) + sresult.contentRangeStart + "" + start + "" + sresult.contentRangeStop + "" + stop + "\n" + sresult.headerStr);
						
				if (result != null)
					break;
			}
		}

		// Counted once per call, as in head, so a connection serves at most maxUsesBeforeReconnect
		// calls.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		for (String s : debugInfo)
		{
			System.out.println(s);
		}
	}

	public SendResult sendRequest(byte[] b, boolean head)
	{
		// With len 0, the buffer starts at MAXHEADERSIZE and grows if the response is larger.
		return sendRequest(b, 0, head);
	}

	public SendResult sendRequest(byte[] b, int len, boolean head)
	{
		// Returns null without connecting; head and readDirect reconnect before calling.
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		SendResult result = new SendResult();
		// The buffer holds the whole raw response, header first; it is sized for len body bytes
		// plus header room.
		result.buffer = new byte[len + MAXHEADERSIZE];

		try
		{
			os.write(b);

			int contentLen = 0;
			boolean checkHeader = true;
			while (true)
			{
				int bufferPos = contentLen;
				int bufferLen = result.buffer.length - contentLen;
				if (bufferLen <= 0)
				{
					// increase buffer size to accommodate more data
					byte[] nbuffer = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, nbuffer, 0, result.buffer.length);
					result.buffer = nbuffer;
					bufferLen = result.buffer.length - bufferPos;
				}

				// A read timeout throws here after readTimeout milliseconds and is handled by the
				// catch below.
				int rcnt = is.read(result.buffer, bufferPos, bufferLen);
				if (rcnt == -1)
				{
					// The peer closed the stream before the response was complete, so the partial
					// result is dropped.
					result = null;
					break;
				}

				contentLen += rcnt;
				if (!result.gotHeader)
					parseHeader(result, result.buffer, 0, contentLen, head);

				if (result.gotHeader && checkHeader)
				{
					checkHeader = false;
					// check for a content length > len
					if (!head && (result.status >= 200 && result.status < 300))
					{
						// A body longer than requested is warned about once per connection. It
						// aborts only when closeConnectOnBadContentLength is set; otherwise
						// reading continues and readDirect rejects the length mismatch.
						if (result.contentLength > len)
						{
							if (logSocketWarning)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 759 / 125) + getConextPath() + Base64.lastIndexOf(236 / 63, "") + result.contentLength + Base64.lastIndexOf(41 * 51, "") + len);
								logSocketWarning = false;
							}
							if (this.closeConnectOnBadContentLength)
							{
								result = null;
								break;
							}
						}
					}
				}

				// keep reading until the header and, unless this is a HEAD request, the whole body have arrived
				if (!result.gotHeader || (contentLen < result.size() && !head))
					continue;

				// Reading stops once the expected size is reached; bytes arriving in the same read
				// beyond size() stay at the end of the buffer.
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(484 / 98, "") + getConextPath() + JSON.indexOf("", 13 * 33), e);
			result = null;
		}

		// Every failure closes the socket, so the next retry starts with a fresh connection.
		if (result == null)
			close();
		else
		{
			if (result.keepAlive == false)
			{
				close();
			}
		}
		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		// This limit is checked after each head/readDirect call; the value 1 closes the socket
		// after every call.
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		// Applied through setSoTimeout only in connect, so an open socket keeps its old timeout
		// until it reconnects.
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		// Takes effect at the next connect, where it bounds Socket.connect.
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		// Changing the key after init does not rebuild the Mac; initAuth must run again for the
		// new key to be used in signing.
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
