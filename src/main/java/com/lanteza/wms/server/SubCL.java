/*
 * Runs the server's licence check and reports usage to remote licence endpoints. cs is the startup
 * entry: it compares the supplied bytes with a key built from ModuleConnect.lc and a value in
 * MediaStreamBase.sinfo, records host identity in fields, and calls checkLicenseStatus.
 * checkLicenseStatus either challenges configured USB keys through a reflectively loaded native
 * class, or tries each licence host through checkEndpoint. checkEndpoint runs the hello, key,
 * validate and log HTTP exchanges in that order through one SubSes, because each step needs state
 * the previous one stored. Reports that cannot be sent are kept in an RC4-encrypted local file and
 * resent later. After a successful cs, pg starts a background LicenseCheckThread once per
 * checkIntervalMs; lastCheckTime, checkRunning and checkThread are guarded by this object's
 * monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds (8 × 1000 = 8000) for every licence request opened by
	 * httpExchange. It limits only connection setup, not the reading of the response.
	 */
	private int connectTimeout = 8 * 1000;
	
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	/**
	 * Same value the constructor passes as the fallback port when the proxy port property is not
	 * set.
	 */
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	
	/**
	 * Read by httpExchange for each new connection, so a change through sct affects only later
	 * requests.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * No range check here. HttpURLConnection.setConnectTimeout rejects a negative value with
	 * IllegalArgumentException, which makes the calling send method return 4, and 0 means no
	 * connect timeout at all.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins the map into one string of key, separator, value entries, which the send methods place
	 * in a single request header. Order follows HashMap iteration, not insertion order, so the
	 * server must not depend on parameter order. An empty map gives an empty string, and a null
	 * value is appended as the text "null" by string concatenation.
	 */
	private final String joinParams(Map<String, String> params)
	{
		Iterator<String> paramsIterator = params.keySet().iterator();
		StringBuffer paramsBuff = new StringBuffer();
		while (paramsIterator.hasNext())
		{
			String k = paramsIterator.next();
			String v = params.get(k);
			// The separator goes only before the second and later entries, so the result never
			// starts with one.
			if (paramsBuff.length() > 0)
				paramsBuff.append(Base64.lastIndexOf(55*15, ""));
			paramsBuff.append(k + Base64.lastIndexOf(19*11, "") + v + "");
		}
		return paramsBuff.toString();
	}
	
	/**
	 * Performs one blocking HTTP round trip and returns the whole response body. Response headers
	 * are copied into respProperties when that map is given. Every I/O failure, including an HTTP
	 * error status, propagates to the caller; each send method maps such a throw to return code 4.
	 */
	private final byte[] httpExchange(String strUrl, String method, byte[] data, Map<String, String> reqProperties, Map<String, List<String>> respProperties) throws Exception
	{
		DataInputStream din = null;
		OutputStream dout = null;
		HttpURLConnection con = null;

		URL url = new URL(strUrl);
		
		// proxy, proxyUser and proxyPassword are filled once by the constructor from server
		// properties. With no proxy address configured, the connection is direct.
		if (proxy != null)
		{
			con = (HttpURLConnection)url.openConnection(proxy);
			
			// A proxy authorization header is added only when both user and password are
			// non-empty. The header value is a fixed prefix followed by the Base64 encoding of the
			// combined credentials.
			if (proxyUser != null && !proxyUser.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
			{
				con.setRequestProperty(Base64.lastIndexOf(92-26, ""), Base64.lastIndexOf(27*63, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		}
		else
			con = (HttpURLConnection) url.openConnection();

		// Must be set before any header or body call, because getOutputStream or getInputStream
		// opens the connection.
		con.setConnectTimeout(gct());

		// When method is null, the connection keeps its default request method. The hello, key and
		// validate steps rely on this; only sendLogRequest passes a method.
		if (method != null)
			con.setRequestMethod(method);
		con.setDoInput(true);
		// doOutput must be enabled before getOutputStream can be used for the log upload body.
		// Caches are turned off so each check really reaches the licence server.
		con.setDoOutput(true);
		con.setUseCaches(false);

		con.setRequestProperty(Base64.lastIndexOf(61-(-51), ""), "");
		
		// The length header is sent only when there is a body, and holds the body's byte count as
		// decimal text.
		if (data != null)
			con.setRequestProperty(Base64.lastIndexOf(678/189, ""), data.length + "");

		// Caller headers are applied after the fixed ones. setRequestProperty replaces an existing
		// value, so a caller key equal to a fixed header name overrides it.
		if (reqProperties != null)
		{
			Iterator<String> keys = reqProperties.keySet().iterator();
			while (keys.hasNext())
			{
				String k = keys.next();
				con.setRequestProperty(k, reqProperties.get(k));
			}
		}

		// The body must be written before getInputStream, because opening the input sends the
		// request.
		if (data != null)
		{
			dout = con.getOutputStream();
			dout.write(data);
			dout.flush();
		}

		// For an HTTP error status, HttpURLConnection.getInputStream throws an IOException instead
		// of returning a stream, so such responses never reach processHeaders.
		din = new DataInputStream(con.getInputStream());

		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(baout);
		// Reads in 64 KiB chunks until read returns -1. A 150 000-byte body takes three reads
		// (65536, 65536, 18928), with a 1 ms sleep after each.
		byte[] buff = new byte[65536];

		while (true)
		{
			int len = din.read(buff, 0, buff.length);
			if (len == -1)
				break;
			dataout.write(buff, 0, len);
			Thread.sleep(1);
		}

		// getHeaderFields also maps the status line under a null key, so processHeaders receives
		// it together with the named headers.
		if (respProperties != null)
			respProperties.putAll(con.getHeaderFields());

		din.close();
		din = null;

		// The data parameter is reused to hold the returned body.
		data = baout.toByteArray();

		return data;
	}

	/**
	 * First protocol step. It sends the client nonce and cookies, checks the status header, checks
	 * the server's authorization value, then stores the server nonce and realm in subSes for
	 * sendKeyRequest. Returns 0 on success, 4 if the exchange throws, 5 for an unexpected status
	 * value, 2 for missing or rejected authentication fields, and 1 for any other exception.
	 */
	private final int sendHelloRequest(String baseUrl, SubSes subSes)
	{
		int retVal = 1;

		try
		{

			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The client nonce comes from the session, so every new SubSes sends a fresh one.
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// All protocol parameters travel in one request header, built by joinParams, rather
			// than in the URL or a body.
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.joinParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				this.httpExchange(baseUrl, null, null, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			// processHeaders reduces the multi-valued header map to single strings keyed by name.
			// All later checks read from this refined map.
			Map<String, String> refinedRespHeaders = subSes.processHeaders(respHeaders);
			// If the status header is missing, get returns null and equals throws a
			// NullPointerException. The outer catch then leaves retVal at 1 rather than 5.
			if (!refinedRespHeaders.get(Base64.lastIndexOf(320/64, "")).equals(Base64.lastIndexOf(124+108, "")))
				return 5;
			String authStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authStr == null)
				return 2;
			// The server's authorization value is checked before the nonce and realm are read, so
			// an unauthenticated reply never updates the session.
			if (!subSes.authorize(authStr, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;
			authStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before its null check. A missing header therefore clears any
			// earlier value, and sendKeyRequest will then leave out the authorization response.
			subSes.setServerNonce(authStr);
			if (authStr == null)
				return 2;
			authStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			subSes.setServerRealm(authStr);
			if (authStr == null)
				return 2;
			
			retVal = 0;
		}
		catch (Exception e)
		{
		}
		return retVal;
	}

	/**
	 * Second protocol step. It sends the authorization response (when hello saved both nonce and
	 * realm) and the session's key-exchange value, then derives the session encryption key from
	 * the server's reply. Returns 0 when getEncKey is set afterwards, 6 when key material is
	 * missing or produces no key, 5 for a bad status, 4 for transport failure, and 1 for other
	 * exceptions.
	 */
	private final int sendKeyRequest(String baseUrl, SubSes subSes)
	{
		int retVal = 1;
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String serverNonce = subSes.getServerNonce();
			// The authorization parameter is added only when both server nonce and realm were
			// stored. Without them the request goes out without it, and the server's reply decides
			// the outcome.
			if (serverNonce != null)
			{
				String serverRealm = subSes.getServerRealm();
				if (serverRealm != null)
				{
					String authResponse = subSes.getAuhtorizeResponse(serverNonce, serverRealm);
					reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authResponse);
				}
			}
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.joinParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				this.httpExchange(baseUrl, null, null, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map<String, String> refinedRespHeaders = subSes.processHeaders(respHeaders);
			// As in the hello step, a missing status header throws here and yields 1 instead of 5.
			if (!refinedRespHeaders.get(JSON.indexOf("", 13-(-1))).equals(JSON.indexOf("cbc", 9*41)))
				return 5;
			String keyGenStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (keyGenStr == null)
				return 6;
			// Success is judged only by whether the session holds an encryption key after
			// calculation, not by a return value from calculateEncryptionKey.
			subSes.calculateEncryptionKey(keyGenStr);
			if (subSes.getEncKey() == null)
				return 6;
			retVal = 0;
		}
		catch (Exception e)
		{
		}
		return retVal;
	}

	/**
	 * Third protocol step. It sends the serial number encoded by the session, which uses the key
	 * set up in sendKeyRequest, plus an edition parameter. It then compares the server's answer
	 * with a value computed locally from the serial number. Returns 3 when the main answer is
	 * missing or differs, 7 when the optional second answer differs, 5 for a bad status, 4 for
	 * transport failure, and 1 otherwise.
	 */
	private final int sendValidateRequest(String baseUrl, SubSes subSes)
	{
		int retVal = 1;
		try
		{

			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] serialNumberBytes = subSes.getSerialNumber().getBytes();
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(serialNumberBytes, 0, serialNumberBytes.length));
			// Default for this parameter. It is replaced below only if the decoded licence string
			// contains a particular marker.
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String ver = (String)MediaStreamBase.sinfo.get("");
				ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{
			}
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.joinParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			try
			{
				this.httpExchange(baseUrl, null, null, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map<String, String> refinedRespHeaders = subSes.processHeaders(respHeaders);
			if (!refinedRespHeaders.get(Base64.lastIndexOf(83+97, "")).equals(JSON.indexOf("cbc", 53*45)))
				return 5;
			String validateStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (validateStr == null)
				return 3;
			// The expected answer is computed locally from the serial number and a table constant
			// and compared as an exact string.
			if (!validateStr.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return 3;
			// This second header is optional: when absent the step still succeeds. When present
			// but different it yields 7, which stops the host loop in checkLicenseStatus and makes
			// LicenseCheckThread exit the process.
			validateStr = refinedRespHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (validateStr != null)
				if (!validateStr.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;

			retVal = 0;
		}
		catch (Exception e)
		{
		}
		return retVal;
	}
	
	/**
	 * Builds the plain-text report sent by sendLogRequest as newline-terminated label/value lines.
	 * It covers protocol constants, version, MAC list, serial, report counter, server and session
	 * GUIDs, several system properties, processor count, module names and the licence block. An
	 * exception part-way returns the lines built so far and skips the status increment.
	 */
	private final StringBuffer buildSystemReport(SubSes subSes)
	{
		StringBuffer reportBuff = new StringBuffer();
		try
		{
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
			// status is read before the increment at the end, so the first report built by this
			// instance carries 0, the next 1, and so on.
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + status + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");

			String tempBuffStr = null;

			// Each system value starts as a placeholder. System.getProperty returns null for an
			// unset property, which is then appended as "null". If reading it throws, for example
			// a SecurityException, a second placeholder is used instead.
			tempBuffStr = Base64.lastIndexOf(63*7, "");
			try
			{
				tempBuffStr = System.getProperty(JSON.indexOf("", 611/113));
			}
			catch (Exception e)
			{
				tempBuffStr = Base64.lastIndexOf(52+98, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + tempBuffStr + "\n");

			tempBuffStr = Base64.lastIndexOf(310/81, "");
			try
			{
				tempBuffStr = System.getProperty(Base64.lastIndexOf(119-7, ""));
			}
			catch (Exception e)
			{
				tempBuffStr = JSON.indexOf("", 7*13);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + tempBuffStr + "\n");

			tempBuffStr = Base64.lastIndexOf(8+61, "");
			try
			{
				tempBuffStr = System.getProperty(Base64.lastIndexOf(-27-11, ""));
			}
			catch (Exception e)
			{
				tempBuffStr = Base64.lastIndexOf(52+111, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + tempBuffStr + "\n");

			tempBuffStr = JSON.indexOf("", 107-65);
			try
			{
				// availableProcessors gives the JVM's current processor count, for example 8 on an
				// eight-core host.
				tempBuffStr = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				tempBuffStr = JSON.indexOf("", -17-20);
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + tempBuffStr + "\n");

			tempBuffStr = JSON.indexOf("", 77-25);
			try
			{
				tempBuffStr = System.getProperty(Base64.lastIndexOf(82+27, ""));
			}
			catch (Exception e)
			{
				tempBuffStr = Base64.lastIndexOf(79+68, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + tempBuffStr + "\n");

			tempBuffStr = Base64.lastIndexOf(111/35, "");
			try
			{
				tempBuffStr = System.getProperty(Base64.lastIndexOf(108+18, ""));
			}
			catch (Exception e)
			{
				tempBuffStr = JSON.indexOf("", 54-(-31));
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + tempBuffStr + "\n");

			tempBuffStr = Base64.lastIndexOf(25-34, "");
			try
			{
				tempBuffStr = System.getProperty(JSON.indexOf("", 35*59));
			}
			catch (Exception e)
			{
				tempBuffStr = Base64.lastIndexOf(11*63, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + tempBuffStr + "\n");

			tempBuffStr = JSON.indexOf("", 959/143);
			try
			{
				tempBuffStr = System.getProperty(JSON.indexOf("", 63*41));
			}
			catch (Exception e)
			{
				tempBuffStr = Base64.lastIndexOf(5+62, "");
			}
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + tempBuffStr + "\n");
			
			// Modules
			
			List<String> modules =(List<String>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(76+126, ""));
			tempBuffStr = null;
			String moduleLine = "";
			
			for(String moduleInfoStr : modules)
			{
				// split always returns at least one element, so the first field of each entry is
				// taken as the module's name.
				String[] moduleInfo = moduleInfoStr.split(JSON.indexOf("", 45-22));
				if (moduleInfo.length >= 1)
				{
					if (moduleLine.length() > 0)
						moduleLine += "";
					moduleLine += moduleInfo[0];
				}
			}
			
			reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + moduleLine + "\n");

			// Licensing
			
			String licenseStuff = this.buildLicenseReport();
			if (licenseStuff.length() > 0)
			{
				reportBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseStuff + "\n");
			}
			
			status++;
		}
		catch (Exception e)
		{
		}
		return reportBuff;
	}
	
	/**
	 * Returns an empty string unless the decoded licence string contains a marker. Otherwise it
	 * counts flag markers, reads one numeric field, drains every usage tracker through
	 * getAndClear, and joins five segments (protocols, two licence groups, usage, properties) into
	 * one string. retVal is assigned only at the end, so any exception on the way yields an empty
	 * string and the drained counts are lost.
	 */
	private final String buildLicenseReport()
	{
		String retVal = "";
		try
		{
			String ver = (String)MediaStreamBase.sinfo.get("");
			ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
			
			if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int edgeLicenses = 0;
				int originLicenses = 0;
				int proxyLicenses = 0;
				int conductLicenses = 0;
				int vlicense = 0;
				
				// The tests use > 0, not >= 0, so a marker found at index 0 of the licence string
				// is not counted.
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					edgeLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					edgeLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					originLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					originLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					proxyLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					proxyLicenses++;
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					conductLicenses++;				
				
				// The licence string is split into chunks and each chunk into a name/value pair. A
				// matching pair sets vlicense, and a non-numeric value throws
				// NumberFormatException, which empties the whole report.
				String chunks[] = ver.split(JSON.indexOf("", 121-109));
				for (int i=0; i<chunks.length; i++)
				{
					String parse[] = chunks[i].split(Base64.lastIndexOf(31+49, ""));
					if (parse.length == 2)
					{
						if (parse[0].equals(""))
							vlicense = Integer.parseInt(parse[1]);
					}
				}
				
				Server server = Server.getInstance();
				// BigInteger.toByteArray returns the minimal two's-complement form and may add a
				// leading zero byte. Key lengths therefore follow the stored numbers, and the
				// modulo indexing below works for any length of at least 1.
				byte[] origXorKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 13*37))).toByteArray();
				byte[] procXorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(51*41, ""))).toByteArray();
				byte[] finalXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, finalXorKey, 0, ModuleConnect.lc.length);

				// finalXorKey[j] = lc[j] ^ orig[(j+11) % orig.length] ^ proc[(j+6) % proc.length].
				// With orig of 5 bytes and proc of 4, j = 0 uses orig[1] and proc[2], and j = 1
				// uses orig[2] and proc[3].
				for (int j=0;j<ModuleConnect.lc.length;j++)
				{
					finalXorKey[j] ^= origXorKey[(j+11) % origXorKey.length];
					finalXorKey[j] ^= procXorKey[(j+6) % procXorKey.length];
				}
				
				// Each tracker is read with a freshly derived key; the tracker leaves it equal to finalXorKey, otherwise the server stops.
				
				boolean[][] usageStats = null;
				
				Server.ProtocolUsageSessionTracker protocolUsageSessionTracker = server.getProtocolUsageTracker();
				// Each tracker gets lc XOR the orig bytes only. The proc part must be applied by
				// the tracker itself for the check that follows to pass.
				byte[] tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
				{
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				}
				usageStats = protocolUsageSessionTracker.getAndClear(tempXorKey);
				
				// A mismatch on any byte logs both byte values and ends the JVM with status 1.
				// This comparison is repeated unchanged after every tracker below.
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 41*33) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] engineStats = null;
				
				// Trackers are selected by integer id. getAndClear returns the counters and resets
				// them, or null, in which case the matching segment fields are left out.
				Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(11);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				engineStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(32+69, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] pollPlaylistStats = null;
				
				sessionTracker = server.getLicenseTracker(12);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				pollPlaylistStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 26+32) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] relayStats = null;
				
				sessionTracker = server.getLicenseTracker(14);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				relayStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21*9, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] smilStats = null;
				
				sessionTracker = server.getLicenseTracker(15);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				smilStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 61*51) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] rtspStats = null;
				
				sessionTracker = server.getLicenseTracker(16);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				rtspStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 65+119) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] rtmpStats = null;
				
				sessionTracker = server.getLicenseTracker(17);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				rtmpStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(831/119, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] rtpStats = null;
				
				sessionTracker = server.getLicenseTracker(18);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				rtpStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(119+47, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] httpStats = null;
				
				sessionTracker = server.getLicenseTracker(19);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				httpStats = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-14-(-55), "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] cupertinoStats = null;
				
				sessionTracker = server.getLicenseTracker(13);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				cupertinoStats = sessionTracker.getAndClear(tempXorKey);

				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -10-61) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] slStats = null;
				
				sessionTracker = server.getLicenseTracker(1);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				slStats = sessionTracker.getAndClear(tempXorKey);

				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(10+59, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] protocol2Stats = null;
				
				sessionTracker = server.getLicenseTracker(2);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				protocol2Stats = sessionTracker.getAndClear(tempXorKey);

				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(23*5, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				// The protocol segment starts with constant fields. Two flags follow: one set only
				// when both proxy markers were found (proxyLicenses >= 2), one set when the
				// conduct marker was found.
				StringBuffer protocolBuff = new StringBuffer();
				protocolBuff.append("");
				protocolBuff.append(Base64.lastIndexOf(41*29, ""));
				protocolBuff.append(JSON.indexOf("", 13*61) + (proxyLicenses >= 2 ? Base64.lastIndexOf(-11-(-13), "") : Base64.lastIndexOf(117+73, "")) + "");
				protocolBuff.append(JSON.indexOf("", 60+73) + vlicense + "");
				protocolBuff.append(Base64.lastIndexOf(23*21, "") + (conductLicenses > 0 ? Base64.lastIndexOf(76-2, "") : Base64.lastIndexOf(1259/191, "")) + "");
				if (slStats != null)
				{
					// Elements 0 to 2 are read from each tracker array, so a tracker returning
					// fewer than three values throws and empties the whole licence report.
					protocolBuff.append(JSON.indexOf("", 49*25) + slStats[0] + "");
					protocolBuff.append(JSON.indexOf("", 310/102) + slStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(121+1, "") + slStats[2] + "");
				}
				if (protocol2Stats != null)
				{
					protocolBuff.append(Base64.lastIndexOf(81-70, "") + protocol2Stats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(46-26, "") + protocol2Stats[1] + "");
					protocolBuff.append(JSON.indexOf("", 3*3) + protocol2Stats[2] + "");
				}
				if (engineStats != null)
				{
					protocolBuff.append(JSON.indexOf("", -36+48) + engineStats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(565/105, "") + engineStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(12-58, "") + engineStats[2] + "");
				}
				if (pollPlaylistStats != null)
				{
					protocolBuff.append(JSON.indexOf("", -39-44) + pollPlaylistStats[0] + "");
					protocolBuff.append(JSON.indexOf("", -19-40) + pollPlaylistStats[1] + "");
					protocolBuff.append(JSON.indexOf("", 252/39) + pollPlaylistStats[2] + "");
				}
				if (cupertinoStats != null)
				{
					protocolBuff.append(Base64.lastIndexOf(-32-26, "") + cupertinoStats[0] + "");
					protocolBuff.append(JSON.indexOf("", 13*47) + cupertinoStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(-10-(-14), "") + cupertinoStats[2] + "");
				}
				if (relayStats != null)
				{
					protocolBuff.append(Base64.lastIndexOf(47*13, "") + relayStats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(4+90, "") + relayStats[1] + "");
					protocolBuff.append(JSON.indexOf("", 60-19) + relayStats[2] + "");
				}
				if (smilStats != null)
				{
					protocolBuff.append(Base64.lastIndexOf(-20-15, "") + smilStats[0] + "");
					protocolBuff.append(JSON.indexOf("", 55+102) + smilStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(104-34, "") + smilStats[2] + "");
				}
				if (rtspStats != null)
				{
					protocolBuff.append(JSON.indexOf("", 1150/202) + rtspStats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(30-(-18), "") + rtspStats[1] + "");
					protocolBuff.append(JSON.indexOf("", 54-58) + rtspStats[2] + "");
				}
				if (rtmpStats != null)
				{
					protocolBuff.append(JSON.indexOf("", 37*7) + rtmpStats[0] + "");
					protocolBuff.append(JSON.indexOf("", 82+23) + rtmpStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(89-60, "") + rtmpStats[2] + "");
				}
				if (rtpStats != null)
				{
					protocolBuff.append(Base64.lastIndexOf(11*45, "") + rtpStats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(58-1, "") + rtpStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(618/178, "") + rtpStats[2] + "");
				}
				if (httpStats != null)
				{
					protocolBuff.append(JSON.indexOf("", 72+123) + httpStats[0] + "");
					protocolBuff.append(Base64.lastIndexOf(1202/190, "") + httpStats[1] + "");
					protocolBuff.append(Base64.lastIndexOf(50+112, "") + httpStats[2] + "");
				}
				// Removes the last character appended, the trailing delimiter of the final field,
				// before the segment is closed.
				protocolBuff.setLength(protocolBuff.length() - 1);
				protocolBuff.append("");
				
				long[] vlArr = null;
				
				sessionTracker = server.getLicenseTracker(3);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vlArr = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(917/180, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				StringBuffer vlBuff = new StringBuffer();
				vlBuff.append("");
				vlBuff.append(JSON.indexOf("", 377/55));
				// This flag needs both origin markers. The flag for tracker 3 depends only on
				// whether its second counter, vlArr[1], is above zero.
				vlBuff.append(JSON.indexOf("", 53*35) + (originLicenses >= 2 ? Base64.lastIndexOf(96+43, "") : JSON.indexOf("", 1108/208)) + "");
				if (vlArr != null)
					vlBuff.append(Base64.lastIndexOf(25*5, "") + (vlArr[1] > 0 ? Base64.lastIndexOf(7*23, "") : Base64.lastIndexOf(1+112, "")) + "");
				vlBuff.setLength(vlBuff.length() - 1);
				vlBuff.append("");
				
				long[] vlArr2 = null;
				
				sessionTracker = server.getLicenseTracker(4);			
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vlArr2 = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(284/85, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] vl3Arr = null;
				
				sessionTracker = server.getLicenseTracker(9);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vl3Arr = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(41*43, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] vl3Arr2 = null;
				
				sessionTracker = server.getLicenseTracker(5);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vl3Arr2 = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 35+81) + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}

				long[] vl4Arr = null;

				sessionTracker = server.getLicenseTracker(10);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vl4Arr = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1454/242, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] vl4Arr2 = null;
				
				sessionTracker = server.getLicenseTracker(6);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vl4Arr2 = sessionTracker.getAndClear(tempXorKey);
				
				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(73-69, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				long[] vl5Arr = null;
				
				sessionTracker = server.getLicenseTracker(7);
				tempXorKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tempXorKey, 0, ModuleConnect.lc.length);
				for (int j=0;j<ModuleConnect.lc.length;j++)
					tempXorKey[j] ^= (origXorKey[(j+11) % origXorKey.length]);
				vl5Arr = sessionTracker.getAndClear(tempXorKey);

				for (int j=0; j<ModuleConnect.lc.length; j++)
				{
					if (tempXorKey[j] != finalXorKey[j])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(112+62, "") + tempXorKey[j] + "" + finalXorKey[j]);
						System.exit(1);
					}
				}
				
				StringBuffer vlExtBuff = new StringBuffer();
				vlExtBuff.append("");
				vlExtBuff.append(JSON.indexOf("", 930/206));
				// The extension segment uses the same rule: edge flag when both edge markers were
				// found, then one flag per tracker, set when that tracker's second counter is
				// positive.
				vlExtBuff.append(JSON.indexOf("", 13*9) + (edgeLicenses >= 2 ? JSON.indexOf("", 1265/193) : JSON.indexOf("", 1254/230)) + "");
				if (vlArr2 != null)
					vlExtBuff.append(Base64.lastIndexOf(61*59, "") + (vlArr2[1] > 0 ? Base64.lastIndexOf(607/92, "") : Base64.lastIndexOf(57*47, "")) + "");
				if (vl3Arr2 != null)
					vlExtBuff.append(Base64.lastIndexOf(1212/200, "") + (vl3Arr2[1] > 0 ? JSON.indexOf("", 725/241) : JSON.indexOf("", 1323/208)) + "");
				if (vl4Arr2 != null)
					vlExtBuff.append(JSON.indexOf("", 213/60) + (vl4Arr2[1] > 0 ? Base64.lastIndexOf(7*57, "") : JSON.indexOf("", 45*27)) + "");
				if (vl5Arr != null)
					vlExtBuff.append(Base64.lastIndexOf(11*29, "") + (vl5Arr[1] > 0 ? Base64.lastIndexOf(81+45, "") : JSON.indexOf("", 37*11)) + "");
				if (vl3Arr != null)
					vlExtBuff.append(Base64.lastIndexOf(33*55, "") + (vl3Arr[1] > 0 ? JSON.indexOf("", 122+63) : Base64.lastIndexOf(39*11, "")) + "");
				if (vl4Arr != null)
					vlExtBuff.append(Base64.lastIndexOf(66-32, "") + (vl4Arr[1] > 0 ? JSON.indexOf("", -38+40) : JSON.indexOf("", 362/80)) + "");
				vlExtBuff.setLength(vlExtBuff.length() - 1);
				vlExtBuff.append("");
				
				StringBuffer usageBuff = new StringBuffer();
				usageBuff.append("");
				usageBuff.append(Base64.lastIndexOf(1202/197, ""));
				// Only row 1 of the usage matrix is reported, columns 0 to 45, so the tracker must
				// supply at least 46 entries there. Columns 10 and 11 are written in swapped
				// order.
				if (usageStats != null)
				{
					usageBuff.append(Base64.lastIndexOf(85+16, "") + usageStats[1][0] + "");
					usageBuff.append(Base64.lastIndexOf(25-(-9), "") + usageStats[1][1] + "");
					usageBuff.append(Base64.lastIndexOf(33*41, "") + usageStats[1][2] + "");
					usageBuff.append(Base64.lastIndexOf(41+22, "") + usageStats[1][3] + "");
					usageBuff.append(Base64.lastIndexOf(45*51, "") + usageStats[1][4] + "");
					usageBuff.append(Base64.lastIndexOf(84-70, "") + usageStats[1][5] + "");
					usageBuff.append(Base64.lastIndexOf(1099/251, "") + usageStats[1][6] + "");
					usageBuff.append(JSON.indexOf("", -53-(-36)) + usageStats[1][7] + "");
					usageBuff.append(Base64.lastIndexOf(180/38, "") + usageStats[1][8] + "");
					usageBuff.append(JSON.indexOf("", 102-87) + usageStats[1][9] + "");
					usageBuff.append(Base64.lastIndexOf(504/123, "") + usageStats[1][11] + "");
					usageBuff.append(JSON.indexOf("", 111-1) + usageStats[1][10] + "");
					usageBuff.append(Base64.lastIndexOf(588/176, "") + usageStats[1][12] + "");
					usageBuff.append(JSON.indexOf("", 57-36) + usageStats[1][13] + "");
					usageBuff.append(JSON.indexOf("", 63*19) + usageStats[1][14] + "");
					usageBuff.append(Base64.lastIndexOf(887/206, "") + usageStats[1][15] + "");
					usageBuff.append(JSON.indexOf("", 45*25) + usageStats[1][16] + "");
					usageBuff.append(JSON.indexOf("", 41+89) + usageStats[1][17] + "");
					usageBuff.append(JSON.indexOf("", 39-28) + usageStats[1][18] + "");
					usageBuff.append(Base64.lastIndexOf(-28-57, "") + usageStats[1][19] + "");
					usageBuff.append(JSON.indexOf("", 58+116) + usageStats[1][20] + "");
					usageBuff.append(JSON.indexOf("", 210/42) + usageStats[1][21] + "");
					usageBuff.append(JSON.indexOf("", 666/213) + usageStats[1][22] + "");
					usageBuff.append(Base64.lastIndexOf(19*55, "") + usageStats[1][23] + "");
					usageBuff.append(Base64.lastIndexOf(-39-(-22), "") + usageStats[1][24] + "");
					usageBuff.append(Base64.lastIndexOf(45*19, "") + usageStats[1][25] + "");
					usageBuff.append(JSON.indexOf("", 126/41) + usageStats[1][26] + "");
					usageBuff.append(JSON.indexOf("", 68+101) + usageStats[1][27] + "");
					usageBuff.append(JSON.indexOf("", 1413/236) + usageStats[1][28] + "");
					usageBuff.append(JSON.indexOf("", 13*37) + usageStats[1][29] + "");
					usageBuff.append(JSON.indexOf("", 15*51) + usageStats[1][30] + "");
					usageBuff.append(JSON.indexOf("", 67+73) + usageStats[1][31] + "");
					usageBuff.append(Base64.lastIndexOf(27*17, "") + usageStats[1][32] + "");
					usageBuff.append(Base64.lastIndexOf(12+120, "") + usageStats[1][33] + "");
					usageBuff.append(Base64.lastIndexOf(41*21, "") + usageStats[1][34] + "");
					usageBuff.append(Base64.lastIndexOf(699/179, "") + usageStats[1][35] + "");
					usageBuff.append(JSON.indexOf("", 19*55) + usageStats[1][36] + "");
					usageBuff.append(Base64.lastIndexOf(1266/204, "") + usageStats[1][37] + "");
					usageBuff.append(Base64.lastIndexOf(1009/225, "") + usageStats[1][38] + "");
					usageBuff.append(Base64.lastIndexOf(40-(-11), "") + usageStats[1][39] + "");
					usageBuff.append(JSON.indexOf("", 51*39) + usageStats[1][40] + "");
					usageBuff.append(Base64.lastIndexOf(40-(-25), "") + usageStats[1][41] + "");
					usageBuff.append(Base64.lastIndexOf(23*43, "") + usageStats[1][42] + "");
					usageBuff.append(Base64.lastIndexOf(1151/192, "") + usageStats[1][43] + "");
					usageBuff.append(Base64.lastIndexOf(676/217, "") + usageStats[1][44] + "");
					usageBuff.append(Base64.lastIndexOf(13*11, "") + usageStats[1][45] + "");
					// The trailing delimiter is trimmed only when usage values were appended, so a
					// null usageStats keeps the segment exactly as it was opened.
					usageBuff.setLength(usageBuff.length() - 1);
				}
				usageBuff.append("");
				
				StringBuffer propBuff = new StringBuffer();
				propBuff.append("");
				propBuff.append(JSON.indexOf("", 35*11));
				// Up to three system properties are appended, each only when set. A failure
				// reading one is ignored and does not affect the others.
				try
				{
					String property = System.getProperty(JSON.indexOf("", 86+33));
					if (property != null)
						propBuff.append(Base64.lastIndexOf(6-49, "") + property + Base64.lastIndexOf(97-15, ""));
				}
				catch (Exception e)
				{
				}
				try
				{
					String property = System.getProperty(JSON.indexOf("", 53+40));
					if (property != null)
						propBuff.append(JSON.indexOf("", 70+97) + property + Base64.lastIndexOf(36+71, ""));
				}
				catch (Exception e)
				{
				}
				try
				{
					String property = System.getProperty(JSON.indexOf("", 111-33));
					if (property != null)
						propBuff.append(JSON.indexOf("", 59*41) + property + Base64.lastIndexOf(47*21, ""));
				}
				catch (Exception e)
				{
				}
				propBuff.setLength(propBuff.length() - 1);
				propBuff.append("");

				retVal = "" + protocolBuff.toString() + "" + vlBuff.toString() + "" + vlExtBuff.toString() + "" + usageBuff.toString() + "" + propBuff.toString() + "";
				
				// When this boolean server property is true, the finished licence block is also
				// logged at info level.
				if (Server.getInstance().getProperties().getPropertyBoolean(Base64.lastIndexOf(-45-(-29), ""), false))
				{
					WMSLoggerFactory.getLogger(Server.class).info(Base64.lastIndexOf(430/102, "") + retVal.replace("", ""));
				}
			}
		}
		catch (Exception e)
		{
		}
		return retVal;
	}
	
	/**
	 * One report waiting in the delayed-log file. date holds the creation time, which is stored as
	 * epoch milliseconds. timeText is filled only when the line is read back and is sent as the
	 * timestamp of the delayed report.
	 */
	class DelayedLogLine
	{
		public DelayedLogLine()
		{
		}
		Date date = null;
		String timeText = null;
		String message = null;
	}
	
	/**
	 * Returns the delayed-log file under the server home, or null when the home directory is
	 * unknown. The file may not exist yet.
	 */
	private final File getLogFile()
	{
		File retVal = null;
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir != null)
		{
			String logFilePath = homeDir + JSON.indexOf("", -47+80);
			retVal = new File(logFilePath);
		}
		
		return retVal;
	}
	
	/**
	 * Tests write access by appending a line that ends in a time-seeded random number, then
	 * reading the file back. Returns true only if that exact line is found. The test line stays in
	 * the file. Every I/O error is swallowed and results in false.
	 */
	private final boolean canWriteLogFile()
	{
		boolean retVal = false;
		try
		{
			File file = getLogFile();
			if (file != null)
			{
				long random = new Random(System.currentTimeMillis()).nextLong();
				String writeLine = Base64.lastIndexOf(215/57, "") + random;
				BufferedWriter bw = null;
				try
				{
					// Append mode keeps any delayed reports already stored in the file.
					FileWriter fw = new FileWriter(file, true);
					bw = new BufferedWriter(fw);
					bw.write(writeLine + "\n");
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception e)
				{
				}
				
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
							{
								lines.add(line);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}
				
				if (lines.contains(writeLine))
					retVal = true;
				else
					retVal = false;
			}
		}
		catch (Exception e)
		{
		}
		return retVal;
	}
	
	/**
	 * Reads every non-blank line, deletes the file, then decrypts and parses each line into a
	 * DelayedLogLine. The file is deleted before parsing, so lines that fail to decode, or all
	 * lines when there is no admin GUID, are discarded for good. Callers that still need some
	 * entries must write them back through writeDelayedLogLines.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> retVal = new ArrayList<DelayedLogLine>();
		try
		{
			File file = getLogFile();
			if (file != null && file.exists())
			{
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (!line.startsWith(""))
							{
								lines.add(line);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}

				try
				{
					file.delete();
				}
				catch (Exception e)
				{
				}
				if (lines.size() > 0)
				{
					Server server = Server.getInstance();
					String guidStr = server.getAdminGUID();
					if (guidStr != null)
					{					
						// The RC4 key is derived from the admin GUID plus a table constant, so a
						// file written under another admin GUID no longer decodes.
						String passKey = guidStr + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));					
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(passKey);

						Iterator<String> iter = lines.iterator();
						while(iter.hasNext())
						{
							String line = iter.next();
							try
							{
								// A fresh RC4 instance keyed with the first 16 digest bytes is
								// used for each line, as in writeDelayedLogLines, because each
								// line was encrypted from the start of its own key stream.
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] lineBytes = BufferUtils.decodeHexString(line);
								rc4.encrypt(lineBytes, 0, lineBytes.length);
								// If hex decoding fails, line keeps its stored hex text, which
								// does not match the framing checks below and is dropped.
								line = new String(lineBytes);
							}
							catch (Exception e)
							{
							}
							
							if (line != null)
							{
								// Only lines with both framing markers are used. After the split,
								// parts[2] must hold epoch milliseconds and parts[3] the Base64
								// message.
								if (line.startsWith(Base64.lastIndexOf(28-(-24), "")) && line.endsWith(Base64.lastIndexOf(114-5, "")))
								{
									String[] parts = line.split(Base64.lastIndexOf(9-35, ""));
									if (parts.length >= 4)
									{						
										long timeValue = 0;
										try
										{
											// A non-numeric time leaves timeValue at 0. The entry
											// is still kept, dated at the epoch.
											timeValue = Long.parseLong(parts[2]);
										}
										catch (Exception e)
										{
										}
										Date date = null;
										String message = null;
										try
										{
											date = new Date(timeValue);
											byte[] messageBytes = Base64.decode(parts[3]);
											message = new String(messageBytes);
										}
										catch (Exception e)
										{
										}
										if (date != null && message != null)
										{
											DelayedLogLine dll = new DelayedLogLine();
											char[] specialDateFormat = JSON.indexOf("", 15-7).toCharArray();
											// Timestamps are formatted in GMT, whatever the host's
											// time zone, before being sent as the delayed report's
											// time.
											FastDateFormat specialFormatter = FastDateFormat.getInstance(new String(specialDateFormat), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
											dll.date = date;
											dll.timeText = specialFormatter.format(date) + Base64.lastIndexOf(29*27, "");
											dll.message = message;
											retVal.add(dll);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return retVal;
	}	
	
	/**
	 * Merges new messages with those already stored, keeps only the newest 10, and rewrites them
	 * as encrypted hex lines. For example, 8 stored plus 4 new gives 12, and the two oldest are
	 * removed from the front. With no log file path or no admin GUID, nothing is read or written,
	 * and the messages are dropped.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> messages)
	{
		try
		{
			File file = getLogFile();
			if (file != null)
			{
				Server server = Server.getInstance();
				String guidStr = server.getAdminGUID();
				if (guidStr != null)
				{
					// readDelayedLogLines deletes the file, so the append-mode writer below starts
					// on a fresh file holding only the merged list.
					List<DelayedLogLine> savedMessages = readDelayedLogLines();
					if (savedMessages != null)
					{
						savedMessages.addAll(messages);
						while (savedMessages.size() > 10)
							savedMessages.remove(0);
						
						String passKey = guidStr + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(passKey);
						BufferedWriter bw = null;
						try
						{
							FileWriter fw = new FileWriter(file, true);
							bw = new BufferedWriter(fw);
							
							Iterator<DelayedLogLine> iter = savedMessages.iterator();
							while(iter.hasNext())
							{
								DelayedLogLine dll = iter.next();
								// Entries with no message or no date are skipped. The date's epoch
								// milliseconds become the time field that readDelayedLogLines
								// parses from parts[2].
								if (dll.message != null)
								{
									if (dll.date != null)
									{
										String escapedMessage = Base64.encodeBytes(dll.message.getBytes(), 8);
										String messageLine = JSON.indexOf("", 57*3) + dll.date.getTime() + "" + escapedMessage + JSON.indexOf("", 19-(-57));
											
										RC4 rc4 = new RC4();
										rc4.setKey(keyBytes, 0, 16);
										byte[] msgBytes = messageLine.getBytes();
										rc4.encrypt(msgBytes, 0, msgBytes.length);
										String encryptedMessageLine = BufferUtils.encodeHexString(msgBytes);
										
										bw.write(encryptedMessageLine + "\n");
									}
								}
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Final protocol step. It adds a delayed/current flag line, and for delayed reports a
	 * timestamp line, to logBuffer; the caller's buffer is changed. It then encodes the whole text
	 * with the session key and sends it as the request body. Returns 0, 4 for transport failure, 5
	 * for a bad status, or 1 for other exceptions.
	 */
	private final int sendLogRequest(String baseUrl, SubSes subSes, StringBuffer logBuffer, boolean delayed, String timeStamp)
	{
		int retVal = 1;
		try
		{

			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.joinParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			logBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed ? JSON.indexOf("", 99+84):JSON.indexOf("", 19*13)) + "\n");
			if (delayed)
				logBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + timeStamp + "\n");
			
			// The body is the session-encoded form of the report text, so a successful
			// sendKeyRequest on the same session must have come first.
			byte[] logBytes = logBuffer.toString().getBytes();
			String str = subSes.encodeToStr(logBytes, 0, logBytes.length);
			try
			{
				this.httpExchange(baseUrl, Base64.lastIndexOf(76+55, ""), str.getBytes(), reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map<String, String> refinedRespHeaders = subSes.processHeaders(respHeaders);
			if (!refinedRespHeaders.get(JSON.indexOf("", 871/229)).equals(Base64.lastIndexOf(-10-46, "")))
				return 5;
			retVal = 0;
		}
		catch (Exception e)
		{
		}
		return retVal;
	}	
	
	/**
	 * Compares the first lc.length bytes of rawBytes with lc XOR orig[(i+11) % orig.length]. Each
	 * mismatching byte logs the validation notice, and unless the licence string has a certain
	 * marker the JVM exits with status 10. A rawBytes shorter than lc throws
	 * ArrayIndexOutOfBoundsException, which cs does not catch.
	 */
	private final void verifyChecksum(byte[] rawBytes)
	{
		byte[] newData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newData, 0, ModuleConnect.lc.length);
		byte[] origXorKey = null;
		origXorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-55-19, ""))).toByteArray();
		for (int i=0; i<newData.length; i++)
		{
			newData[i] ^= (origXorKey[(i+11) % origXorKey.length]);
		}
		
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			if (rawBytes[i] != newData[i])
			{
				this.logValidationNotice();
				String ver = (String)MediaStreamBase.sinfo.get("");
				ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
				if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 707/214));
					System.exit(10);
				}
			}
		}
	}
	
	/**
	 * Stays -1 until cs succeeds, and pg ignores every call while it is -1. After that it holds
	 * the start time of the last check.
	 */
	private long lastCheckTime = -1;
	/**
	 * Set while a LicenseCheckThread is running, so pg cannot start a second one. Cleared by the
	 * thread under the owner's lock.
	 */
	private boolean checkRunning = false;
	/**
	 * Counter placed in each report and incremented each time buildSystemReport completes.
	 */
	private int status = 0;
	
	/**
	 * Runs one background licence check. The check itself runs without holding the owner's lock;
	 * only the flag reset is synchronized. Codes 7 and 8 end the JVM with status 10, and code 8
	 * first logs the USB key notice. Any other failure is only reflected in the absence of a later
	 * success, and the next attempt waits a full interval.
	 */
	class LicenseCheckThread extends Thread
	{		
		SubCL owner = null;
		
		public LicenseCheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int errorCode = owner.checkLicenseStatus();
			
			synchronized (owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			if (errorCode == 8)
			{
				logUsbKeyNotice();
			}
			
			if (errorCode == 7 || errorCode == 8)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 21+17));
				System.exit(10);
			}
		}
	}
	
	/**
	 * Time between background checks, by default 1 × 60 × 60 × 1000 = 3 600 000 ms. cs may replace
	 * it from the licence string. pg starts no checks when it is zero or negative.
	 */
	private int checkIntervalMs = 1 * 60 * 60 * 1000;
	private LicenseCheckThread checkThread = null;

	private Proxy proxy = null;
	private String proxyUser = "";
	private String proxyPassword = "";

	/**
	 * Reads proxy settings from the server properties. A proxy is created only for a non-empty
	 * address, with port 8080 when none is set. Credentials default to empty strings. If there is
	 * no server or reading fails, the connection stays direct.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyAddress = server.getProperties().getPropertyStr(JSON.indexOf("", 23*39), "");
				if (proxyAddress != null && !proxyAddress.isEmpty())
				{
					int proxyPort = server.getProperties().getPropertyInt(Base64.lastIndexOf(60-38, ""), 8080);
					// Constructing an InetSocketAddress from a host name tries to resolve it right
					// away, so a bad proxy host shows up only when requests fail.
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
				}
				proxyUser = server.getProperties().getPropertyStr(Base64.lastIndexOf(15+84, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(JSON.indexOf("", 272/51), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Meant to be called often. It does work only when a check has succeeded, no check is running,
	 * and the interval has passed. Example: lastCheckTime 1 000, interval 3 600 000, now 3 601 000
	 * gives a difference of 3 600 000, so a thread starts and lastCheckTime becomes 3 601 000.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime == -1)
				{
					// No successful check yet.
				}
				else if (!checkRunning)
				{
					if (checkIntervalMs > 0)
					{
						if (now - lastCheckTime >= checkIntervalMs)
						{
							// lastCheckTime is updated when the thread starts, not when it
							// finishes, so the interval is measured between starts and a failed
							// check is not retried sooner.
							lastCheckTime = now;
							checkRunning = true;
							checkThread = new LicenseCheckThread(this);
							// A daemon thread does not keep the JVM alive during shutdown.
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Joins table entries 67 to 76 into one message. Each non-blank entry is also printed to
	 * standard output and separated by one space. The result is prefixed with the numeric code, or
	 * with additionalInfo when it is given, and logged as an error without a trailing space.
	 */
	private final void logErrorWithCode(int code, String additionalInfo)
	{
		String errorMsg = "";
		for (int i=67; i<=76; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				if (!str.endsWith(" "))
					str += " ";
				errorMsg += str;
			}
		}
		if (additionalInfo == null)
			errorMsg = "" + code + JSON.indexOf("", 70-61) + errorMsg;
		else
			errorMsg = "" + additionalInfo + JSON.indexOf("", -34-(-14)) + errorMsg;
		if (errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}
	
	/**
	 * Same pattern as logErrorWithCode over entries 86 to 94, with no prefix. It is logged after a
	 * checksum mismatch and for result codes 3 and 7.
	 */
	private final void logValidationNotice()
	{
		String errorMsg = "";
		for (int i=86; i<=94; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				if (!str.endsWith(" "))
					str += " ";
				errorMsg += str;
			}
		}
		if (errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}

	/**
	 * Same pattern over entries 200 to 207, used when every configured USB key failed (code 8).
	 */
	private final void logUsbKeyNotice()
	{
		String errorMsg = "";
		for (int i=200; i<=207; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				if (!str.endsWith(" "))
					str += " ";
				errorMsg += str;
			}
		}
		if (errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}

	/**
	 * Same pattern over entries 77 to 85, used in cs for any failure code other than 3, 7 or 8.
	 */
	private final void logCheckFailedNotice()
	{
		String errorMsg = "";
		for (int i=77; i<=85; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				if (!str.endsWith(" "))
					str += " ";
				errorMsg += str;
			}
		}
		if (errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}
	
	/**
	 * Startup licence check. The order matters: verifyChecksum may end the JVM,
	 * collectHostIdentity must fill the identity fields that checkEndpoint and the reports read,
	 * and only then does checkLicenseStatus run. On success rawBytes is transformed in place, and
	 * a copy is handed over together with this object. Only a success sets lastCheckTime, which
	 * allows pg to schedule later checks.
	 */
	public void cs(byte[] rawBytes)
	{
		verifyChecksum(rawBytes);
		
		collectHostIdentity();

		int csErrorCode = 0;
		if (csErrorCode == 0)
			csErrorCode = this.checkLicenseStatus();
		if (csErrorCode != 0)
		{
			try
			{
				// Codes 3 and 7 are never overridden. Any other failure counts as success when the
				// licence string contains a certain marker.
				if (csErrorCode != 3 && csErrorCode != 7)
				{
					String ver = (String)MediaStreamBase.sinfo.get("");
					ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
					if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
					{
						csErrorCode = 0;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			String ver = (String)MediaStreamBase.sinfo.get("");
			ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
			if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int start = ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads the two characters 8 positions after the start of the marker as hours. For
				// example "06" gives 6 × 3 600 000 = 21 600 000 ms, and the maximum "99" gives 356
				// 400 000, which still fits in an int. A non-numeric value keeps 1 hour, and a
				// string too short to hold them throws and leaves the interval unchanged.
				String sub = ver.substring(start + 8, start + 10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(sub);
				}
				catch (Exception e)
				{
				}
				checkIntervalMs = hours * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{
		}
		
		// Validate
		
		if (csErrorCode != 0)
		{
			switch (csErrorCode)
			{
				case 3:
				case 7:
					this.logValidationNotice();
					break;
					
				case 8:
					this.logUsbKeyNotice();
					break;
					
				default:
					this.logCheckFailedNotice();
					break;
			}
			
			int errorCount = 1;
		}
		else
		{
			byte[] mapKey = null;
			mapKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(74+38, ""))).toByteArray();
			// This changes the caller's array: each byte is XORed with mapKey[(i+8) %
			// mapKey.length]. With a 5-byte mapKey, byte 0 uses mapKey[3].
			for (int i=0; i<rawBytes.length; i++)
			{
				rawBytes[i] ^= (mapKey[(i+8) % mapKey.length]);
			}
			Map<String, List<Object>> sessionMap = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(34+117, ""));
			if (sessionMap != null)
			{
				Iterator<String> iter = sessionMap.keySet().iterator();
				while(iter.hasNext())
				{
					String k = iter.next();
					// Only the list under the matching key is used. It receives the transformed
					// bytes followed by this object, added together under the list's lock so a
					// reader sees them as an adjacent pair.
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> list = sessionMap.get(k);
						byte[] newData = new byte[rawBytes.length];
						System.arraycopy(rawBytes, 0, newData, 0, rawBytes.length);
						synchronized(list)
						{
							list.add(newData);
							list.add(this);
						}
					}
				}
			}
			
			synchronized (this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
			
			return;
		}
	}
	
	/**
	 * Identity fields are set by collectHostIdentity during cs and copied into every SubSes that
	 * checkEndpoint or checkLicenseStatus creates. They are null until cs runs.
	 */
	private String productVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;	
	private String sessionGuid = null;
	
	/**
	 * Collects the product version string, the serial number from sinfo, a MAC list and the server
	 * and session GUIDs. For each network interface, a no-argument method looked up by reflection
	 * must return the address bytes. Errors on a single interface are swallowed and that interface
	 * is skipped. Only a failure listing the interfaces reaches the outer catch and code 6.
	 */
	private final void collectHostIdentity()
	{
		String productVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(63*5, "") + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(JSON.indexOf("", 6+41));
		try
		{
			SortedSet<String> s = new TreeSet<String>();
			
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements())
			{
				try
				{
					NetworkInterface iface = interfaces.nextElement();
					// For a null interface, code 1 is logged and the JVM exits unless the licence
					// string contains a marker. If it does not exit, the next line throws, and the
					// per-interface catch skips this entry.
					if (iface == null)
					{
						logErrorWithCode(1, null);
						String ver = (String)MediaStreamBase.sinfo.get("");
						ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
						if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(25-(-43), ""));
							System.exit(10);
						}
					}
					Class<? extends NetworkInterface> ifaces = iface.getClass();
					if (ifaces == null)
					{
						logErrorWithCode(2, null);
						String ver = (String)MediaStreamBase.sinfo.get("");
						ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
						if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(31*29, ""));
							System.exit(10);
						}
					}
					Method method = ifaces.getMethod(Base64.lastIndexOf(-28-(-29), ""));
					if (method == null)
					{
						logErrorWithCode(3, null);
						String ver = (String)MediaStreamBase.sinfo.get("");
						ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
						if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -39-7));
							System.exit(10);
						}
					}
					byte[] mac = (byte[])method.invoke(iface);
					// Interfaces without an address, such as many loopback devices, return null
					// and are skipped.
					if (mac == null)
						continue;
					
					String rawData = null;
					
					boolean isZero = true;
					
					// Each byte is masked to 0–255 and turned into uppercase hex, so a byte of -1
					// becomes "FF". isZero stays true only when every byte is 0.
					for (int i = 0; i < mac.length; i++)
					{
						int b = mac[i] & 0xFF;
						if (b > 0)
							isZero = false;
						String bStr = Integer.toHexString(b).toUpperCase();
						if (bStr.length() < 2)
							bStr = "" + bStr;
						String gt = "";
						if (i > 0)
							gt = rawData + "";
						rawData = gt + bStr;
					}

					// A TreeSet stores each address once and in lexical order, so the joined list
					// does not depend on interface enumeration order.
					if (!isZero)
						s.add(rawData);
				}
				catch (Exception e)
				{
				}
			}
			
			Iterator<String> iter = s.iterator();
			while(iter.hasNext())
			{
				String nextStr = iter.next();
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += nextStr;
			}
			
			// If no usable address was found, a placeholder is sent instead of null.
			if (macAddress == null)
			{
				macAddress = JSON.indexOf("", 7*55);
			}
		}
		catch (Exception e)
		{
			logErrorWithCode(6, null);
			String ver = (String)MediaStreamBase.sinfo.get("");
			ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
			if (ver.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-38-(-9), ""));
				System.exit(10);
			}
		}
		// The fields are assigned even after an error, so a failed lookup leaves macAddress null
		// or partial in the reports.
		this.productVersion = productVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Runs one licence check and returns its code. If the sinfo map holds the USB entry,
	 * configured keys are challenged in turn. Success gives 0, all keys failing gives 8, and the
	 * network is never contacted in that mode. Otherwise each licence host is tried through
	 * checkEndpoint until one returns 0, 3 or 7. If no host could be reached at all, the current
	 * report is stored for later.
	 */
	private final int checkLicenseStatus()
	{
		int errorCode = 1;
		
		try
		{
			Map<String, List<String>> map = (Map<String, List<String>>)MediaStreamBase.sinfo.get(JSON.indexOf("", 1480/237));
			if (map != null)
			{
				Iterator<String> key = map.keySet().iterator();
				while(key.hasNext())
				{
					String k = key.next();
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						List<String> list = map.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
						int idx = 0;
						int count = 0;
						class LocalUSBKey
						{
							LocalUSBKey()
							{
								keyId = 0;
								idStr = null;
								keyStr = null;
								idBytes = null;
								keyBytes = null;
							}
							int keyId;
							String idStr;
							String keyStr;
							byte[] idBytes;
							byte[] keyBytes;
						}
						LocalUSBKey[] keys = new LocalUSBKey[10];
						while (true)
						{
							// The list is read as triples: a leading marker, a hex id and a hex
							// key. Reading stops at fewer than 3 remaining entries, at a triple
							// whose first entry fails the marker test, or after 10 keys. Seven
							// entries give two keys, at idx 0 and 3, and stop at idx 6 because 9 >
							// 7.
							if (idx + 3 > list.size())
								break;
							if (!"".equals(list.get(idx + 0)))
								break;
							if (count >= keys.length)
								break;

							LocalUSBKey tmpKey = new LocalUSBKey();
							tmpKey.idStr = list.get(idx + 1);
							tmpKey.keyStr = list.get(idx + 2);
							// An id that fails the marker test leaves idBytes null and keyId 0.
							// The keyId > 0 tests below then accept whatever device is found.
							tmpKey.idBytes = "".equals(tmpKey.idStr) ? null:BufferUtils.decodeHexString(tmpKey.idStr);
							tmpKey.keyBytes = BufferUtils.decodeHexString(tmpKey.keyStr);														
							if (!"".equals(tmpKey.idStr))
							{
								tmpKey.keyId = BufferUtils.byteArrayToInt(tmpKey.idBytes);
							}
							keys[count++] = tmpKey;
							idx += 3;
						}
						
						if (count > 0)
						{
							for (int i=0; i<count; i++)
							{
								LocalUSBKey key2 = keys[i];

								Class<?> usbCls = null;
								Object thisObj = null;
								Method fi = null;
								Method fta = null;
								Method fs = null;
								Method fgk = null;
								Method fads = null;
								Method fvds = null;
								Method fret = null;
								Method fivkaea = null;
								Method fvivkaea = null;
								Method fea = null;
								Method fdec = null;

								boolean keyInited = false;
								byte[] dataBytes = null;

								short[] retCode = new short[1];
								
								long dataLength = 0;
								// Time-seeded generator for the challenge values of this key.
								Random r = new Random(System.currentTimeMillis());
								
								// Leaving this block moves on to releasing the key and then to the next key.
								usbCheck:
								{
									try
									{
										// The native helper class name depends on the native OS
										// prefix. Any failure to load the class, create it or find
										// a method is logged, and this key is abandoned by the
										// null checks below.
										usbCls = Class.forName(Bootstrap.getNativeOS().startsWith(Base64.lastIndexOf(248/45, "")) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)):RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
										if (usbCls == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
											break usbCheck;
										}
										thisObj = usbCls.newInstance();
										fi = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[]{String.class});
										fta = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[]{String.class});
										fs = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[]{String.class});
										fgk = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
										fads = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[]{short[].class, int[].class});
										fvds = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[]{short[].class, int[].class, int[].class});
										fret = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[]{short[].class, int[].class, int[].class});
										fivkaea = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[]{short[].class, short[].class, short[].class});
										fdec = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[]{short[].class});
										fea = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
										fvivkaea = usbCls.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + e.toString());
									}
									
									if (thisObj == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
										break usbCheck;
									}
									if (fi == null || fta == null || fs == null || fgk == null || fads == null || fvds == null || fret == null || fivkaea == null || fvivkaea == null || fea == null || fdec == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
										break usbCheck;
									}
									
									try
									{
										// Three setup calls run in order: the OS name joined with
										// the architecture, the server home directory, then a
										// table constant. Any exception abandons this key before
										// initialisation.
										Object returnVal = fi.invoke(thisObj, Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture());
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(184)) + JSON.indexOf("", 81+70) + e.toString());
										break usbCheck;
									}
									
									try
									{
										Object returnVal = fta.invoke(thisObj, Bootstrap.getServerHome(1));
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(185)) + JSON.indexOf("", 1186/254) + e.toString());
										break usbCheck;
									}

									try
									{
										Object returnVal = fs.invoke(thisObj, RTMPRequestAdapter.fN(ModuleConnect.getN(199)));
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(186)) + Base64.lastIndexOf(115-74, "") + e.toString());
										break usbCheck;
									}

									int initCode = -1;
									try
									{
										Object returnVal = fgk.invoke(thisObj);
										initCode = returnVal == null ? -1:((Integer)returnVal).intValue();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(187)) + Base64.lastIndexOf(35*11, "") + e.toString());
										break usbCheck;
									}
									// Only 0 continues. -1 (no value returned) and codes 1 to 4
									// log their own warning, other codes abandon silently, and
									// keyInited stays false so no release call follows.
									if (initCode != 0)
									{									
										switch (initCode)
										{
											case -1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
												break;
												
											case 1:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
												break;
												
											case 2:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
												break;
												
											case 3:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
												break;
												
											case 4:
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
												break;
											
											default:
												break;
										}
										
										break usbCheck;
									}
									
									// One-element and two-element arrays act as output parameters
									// that the native methods fill, for example vendorId with the
									// id of the connected device.
									int[] vendorId = new int[1];
									int[] dis = new int[2];
									
									short[] nsx = new short[1];
									short[] nsy = new short[1];								
									nsx[0] = 17415;
									nsy[0] = -4036;
									
									String descStr = RTMPRequestAdapter.fN(ModuleConnect.getN(180));
									
									// Both seeds and the description come from hex strings in the
									// table. seed2 must hold at least 1024 bytes for the first
									// challenge round.
									byte[] seed1Bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
									byte[] seed2Bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
									byte[] descBytes = BufferUtils.decodeHexString(descStr);
									
									long tempRes = 0;

									try
									{
										Object returnVal = fads.invoke(thisObj, new Object[]{retCode, vendorId});
										tempRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(188)) + JSON.indexOf("", 4+98) + e.toString());
										break usbCheck;
									}
									if (tempRes != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
										break usbCheck;
									}

									try
									{
										Object returnVal = fvds.invoke(thisObj, new Object[]{retCode, vendorId, dis});
										tempRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(189)) + JSON.indexOf("", -66-6) + e.toString());
										break usbCheck;
									}
									if (tempRes != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
										break usbCheck;
									}
									
									// When an id is configured and the device reports another one,
									// one further enumeration call is made before the id is
									// compared again.
									if (key2.keyId > 0 && key2.keyId != vendorId[0])
									{
										int retries = 0;
										while (true)
										{
											try
											{
												Object returnVal = fret.invoke(thisObj, new Object[]{retCode, vendorId, dis});
												tempRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(190)) + Base64.lastIndexOf(20+28, "") + e.toString());
												break;
											}
											if (key2.keyId == vendorId[0])
												break;
											if (tempRes != 0)
												break;
											if (++retries > 0)
												break;
										}
									}
									
									// A mismatching key is only reported on the last configured key; otherwise the next key is tried.
									if (key2.keyId > 0 && key2.keyId != vendorId[0] && i < count - 1)
										break usbCheck;
									
									// On the last configured key, a remaining mismatch is logged
									// with both ids in hex, and the key fails.
									if (key2.keyId > 0 && vendorId[0] != key2.keyId)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222)) + Integer.toHexString(vendorId[0]) + Base64.lastIndexOf(44+25, "") + Integer.toHexString(key2.keyId));
										break usbCheck;
									}
									
									// idBytes is rebuilt big-endian from the device's actual id,
									// so digestA always uses it. 0x12345678 gives the bytes 12 34
									// 56 78.
									key2.idBytes = new byte[4];
									key2.idBytes[0] = (byte)((vendorId[0] >> 24) & 0xFF);
									key2.idBytes[1] = (byte)((vendorId[0] >> 16) & 0xFF);
									key2.idBytes[2] = (byte)((vendorId[0] >> 8) & 0xFF);
									key2.idBytes[3] = (byte)(vendorId[0] & 0xFF);
									key2.keyId = vendorId[0];
									
									try
									{
										Object returnVal = fivkaea.invoke(thisObj, new Object[]{retCode, nsx, nsy});
										tempRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(191)) + Base64.lastIndexOf(314/86, "") + e.toString());
										break usbCheck;
									}
									if (tempRes != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223)) + tempRes);
										break usbCheck;
									}
									
									// From here on the device was initialised, so the release call
									// after usbCheck must run even if a later step fails.
									keyInited = true;
									
									MessageDigest algorithm = null;
									byte digestA[] = null;
									byte digestB[] = null;
									
									try
									{
										algorithm = MessageDigest.getInstance(Base64.lastIndexOf(1504/222, ""));
										algorithm.reset();
										// digestA hashes idBytes followed by descBytes, and
										// digestB hashes keyBytes followed by seed1Bytes. A
										// missing algorithm leaves both null, and the check below
										// abandons the key.
										algorithm.update(key2.idBytes, 0, key2.idBytes.length);
										algorithm.update(descBytes, 0, descBytes.length);
										digestA = algorithm.digest();
										algorithm.reset();
										algorithm.update(key2.keyBytes, 0, key2.keyBytes.length);
										algorithm.update(seed1Bytes, 0, seed1Bytes.length);
										digestB = algorithm.digest();
									}
									catch (Exception e)
									{
									}
									
									if (digestA == null || digestB == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
										break usbCheck;
									}
									
									// enc takes the eight two-byte values at offsets 0, 2, …, 14
									// of digestA, then those of digestB, so both digests must be
									// at least 16 bytes.
									int enc[] = new int[16];
									int encP = 0;
									for (int j=0; j<8; j++)
									{
										enc[encP] = BufferUtils.byteArrayToInt(digestA, j << 1, 2);
										encP++;
									}
									for (int j=0; j<8; j++)
									{
										enc[encP] = BufferUtils.byteArrayToInt(digestB, j << 1, 2);
										encP++;
									}
									
									int[] testVals = new int[8];
									int dataIdx = 0;
									int[] tempDataIdx = new int[1];
									int[] dtmp = new int[1];
									short[] testDataShort = new short[1];
									short[] dataWrite = new short[1];
									short[] dataSeek = new short[1];
									short[] dataErase = new short[1];
									
									// Three challenge rounds: the key's answer must match the values computed locally.
									for (int j=0; j<3; j++)
									{
										// nextInt(0xFFFF) returns 0 to 65534, and these four
										// random values are sent to the device as its inputs.
										int tk0 = r.nextInt(0xFFFF);
										int tk1 = r.nextInt(0xFFFF);
										int tk2 = r.nextInt(0xFFFF);
										int tk3 = r.nextInt(0xFFFF);
										int val0 = 0;
										int val1 = 0;
										int val2 = 0;
										int val3 = 0;
										
										int idvk = 3;
										int idv = dataIdx;
										
										switch (j)
										{
											// Round 0 uses the first challenge method on a random
											// row idv of 0 to 127, reading four two-byte values at
											// offset idv × 8 of seed2. For idv 3 these are offsets
											// 24, 26, 28 and 30.
											case 0:
												idvk = 2;
												idv = r.nextInt(128);
												val0 = BufferUtils.byteArrayToInt(seed2Bytes, (idv << 3), 2);
												val1 = BufferUtils.byteArrayToInt(seed2Bytes, (idv << 3) + 2, 2);
												val2 = BufferUtils.byteArrayToInt(seed2Bytes, (idv << 3) + 4, 2);
												val3 = BufferUtils.byteArrayToInt(seed2Bytes, (idv << 3) + 6, 2);
												break;
												
											// dataIdx stays 0, so idv is 0 to 4 and
											// enc[idv..idv+3] stays within the eight digestA
											// values. For idv 4 that is enc[4] to enc[7].
											case 1:
												idv += r.nextInt(5);
		
												val0 = enc[idv + 0];
												val1 = enc[idv + 1];
												val2 = enc[idv + 2];
												val3 = enc[idv + 3];
												break;
												
											// idv is 8 to 12, so the four values come from the
											// digestB half of enc, and the highest index read is
											// 15.
											case 2:
												idv += 8 + r.nextInt(5);
		
												val0 = enc[idv + 0];
												val1 = enc[idv + 1];
												val2 = enc[idv + 2];
												val3 = enc[idv + 3];
												break;
												
											default:
												break;
										}
										
										// testVals holds the four random inputs in slots 0 to 3
										// and the four expected values in slots 4 to 7. dtmp
										// passes idv to the device, and the four short arrays
										// carry the inputs in and the device's answers back out.
										testVals[0] = tk0;
										testVals[1] = tk1;
										testVals[2] = tk2;
										testVals[3] = tk3;
										testVals[4] = val0;
										testVals[5] = val1;
										testVals[6] = val2;
										testVals[7] = val3;
										tempDataIdx[0] = 0;
										dtmp[0] = idv;
										tempRes = 0;								
										testDataShort[0] = (short)tk0;
										dataWrite[0] = (short)tk1;
										dataSeek[0] = (short)tk2;
										dataErase[0] = (short)tk3;
										try
										{
											Object returnVal = null;
											switch (idvk)
											{
												case 2:
													returnVal = fea.invoke(thisObj, new Object[]{retCode, tempDataIdx, dtmp, testDataShort, dataWrite, dataSeek, dataErase});
													break;
													
												case 3:
													returnVal = fvivkaea.invoke(thisObj, new Object[]{retCode, tempDataIdx, dtmp, testDataShort, dataWrite, dataSeek, dataErase});
													break;
													
												default:
													break;
											}
											tempRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(194)) + JSON.indexOf("", 85+113) + e.toString());
											break;
										}
										if (tempRes != 0)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225)) + tempRes);
											break;
										}
										// The answer is recomputed locally. tempKey starts as the
										// first 16 key bytes, so keyBytes must hold at least 16.
										// In each of 64 steps one byte is XORed with digestB and
										// then selects an operation. The result always lands in
										// one of slots 0 to 3.
										byte[] tempKey = new byte[16];
										System.arraycopy(key2.keyBytes, 0, tempKey, 0, tempKey.length);
										for (int z=0; z<64; z++)
										{
											tempKey[z % 16] ^= digestB[z % 16];
		
											int dX;
											if (true)
											{
												// For byte o: bits 2–3 choose the operation, o & 3
												// the target slot, and (o >> 5) & 7 the source slot.
												// o = 0x44 gives target 0, subtract, source 2, so
												// target 5 and source 10 produce (5 − 10) & 0xFFFF =
												// 65531. A negative byte such as -128 gives target
												// 0, add, source 4.
												int o = tempKey[z % 16];
												dX = (o >> 2) & 3;
												switch (dX)
												{
													case 0: // +
														testVals[o & 3] = (testVals[o & 3] + testVals[(o >> 5) & 7]) & 0xFFFF;
														break;
														
													case 1: // -
														testVals[o & 3] = (testVals[o & 3] - testVals[(o >> 5) & 7]) & 0xFFFF;
														break;
														
													case 2: // *
														testVals[o & 3] = (testVals[o & 3] * testVals[(o >> 5) & 7]) & 0xFFFF;
														break;
														
													case 3: // ^
														testVals[o & 3] = (testVals[o & 3] ^ testVals[(o >> 5) & 7]) & 0xFFFF;
														break;
														
													default:
														break;
												}
											}
										}
										// Only the low 16 bits are compared, because the device
										// returns signed shorts. A short of -1 matches the value
										// 65535.
										if ((testVals[0] & 0xFFFF) != (testDataShort[0] & 0xFFFF) || (testVals[1] & 0xFFFF) != (dataWrite[0] & 0xFFFF) || (testVals[2] & 0xFFFF) != (dataSeek[0] & 0xFFFF) || (testVals[3] & 0xFFFF) != (dataErase[0] & 0xFFFF))
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226)) + "" + j + JSON.indexOf("", 182/47) + (testVals[0] & 0xFFFF) + "" + (testDataShort[0] & 0xFFFF) + " " + (testVals[1] & 0xFFFF) + "" + (dataWrite[0] & 0xFFFF) + " " + (testVals[2] & 0xFFFF) + "" + (dataSeek[0] & 0xFFFF) + " " + (testVals[3] & 0xFFFF) + "" + (dataErase[0] & 0xFFFF));
											break;
										}
									}
									
									errorCode = 0;
								}
								
								// Only a device that passed initialisation is released, whether or
								// not its challenges succeeded.
								if (keyInited)
								{
									try
									{
										Object returnVal = fdec.invoke(thisObj, new Object[]{retCode});
										long decRes = returnVal == null ? -1 : ((Integer)returnVal).intValue();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + RTMPRequestAdapter.fN(ModuleConnect.getN(192)) + Base64.lastIndexOf(-46-44, "") + e.toString());
									}
								}
								
								// The first key that passes ends the search, so later configured
								// keys are not touched.
								if (errorCode == 0)
									break;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
						}
						
						// An errorCode still at 1 here means no key passed, which becomes 8. In
						// LicenseCheckThread that ends the JVM.
						if (errorCode == 1)
						{
							errorCode = 8;
						}
						
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
		}
	
		// In USB mode the method returns here, with or without success, so the network check below
		// never runs.
		try
		{
			Map<String, List<String>> map = (Map<String, List<String>>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(53*23, ""));
			if (map != null)
			{
				Iterator<String> key = map.keySet().iterator();
				while(key.hasNext())
				{
					String k = key.next();
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
					{
						return errorCode;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// A system property chooses between two host sets. hostList and fallbackList are parallel,
		// and the fallback address with the same index is used when a host name cannot be
		// resolved. The fallback list therefore needs at least as many entries as the host list.
		String selectorValue = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String fallbackAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (selectorValue != null && selectorValue.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			fallbackAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		String hostList[] = hosts.split(Base64.lastIndexOf(700/115, ""));
		String fallbackList[] = fallbackAddresses.split(Base64.lastIndexOf(105-39, ""));

		int z = 0;
		boolean connectErrors = true;
		for (z=0; z<hostList.length; z++)
		{	
			String address = null;
			try
			{
				address = Inet4Address.getByName(hostList[z]).getHostAddress();
			}
			catch (Exception e)
			{
				address = null;
			}
			
			if (address == null)
			{
				address = fallbackList[z];
			}
			
			CSIResults results = new CSIResults();
			errorCode = this.checkEndpoint(address, results);
			// connectErrors stays true only if every tried host stopped at the hello or key step
			// (result code 1 or 2). Reaching validation, or full success, clears it.
			if (results.resultCode > 0)
			{
				if (results.resultCode > 2)
					connectErrors = false;
			}
			else
				connectErrors = false;
			// Success or a definite rejection (3 or 7) ends the loop. Other codes move on to the
			// next host, and errorCode keeps the last host's result.
			if (errorCode == 0 || errorCode == 3 || errorCode == 7)
				break;
		}
		// z equals hostList.length only when no host ended the loop. For example, three hosts all
		// failing at hello leave z at 3 and connectErrors true, so the report is stored.
		if (z == hostList.length && connectErrors)
		{
			// We can't connect to all servers
			if (this.canWriteLogFile())
			{
				// A fresh session is used only to build the report. Building it drains the usage
				// trackers, so the counts go into the file instead of being lost.
				SubSes ses = new SubSes();
				ses.setSerialNumber(serialNumber);
				ses.setMacAddress(macAddress);
				ses.setWowzaProVersion(productVersion);
				StringBuffer buff = this.buildSystemReport(ses);
				if (buff != null)
				{
					List<DelayedLogLine> delayedMsgs = new ArrayList<DelayedLogLine>();
					
					DelayedLogLine pdll = new DelayedLogLine();
					pdll.message = buff.toString();
					pdll.date = new Date();
					delayedMsgs.add(pdll);
					writeDelayedLogLines(delayedMsgs);
				}
			}
		}
		
		return errorCode;
	}
	
	/**
	 * Lets checkEndpoint return the last step reached alongside its error code: 0 all steps
	 * passed, 1 hello, 2 key, 3 validate, 4 log upload.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}
	
	/**
	 * Runs hello, key and validate against one endpoint with a new SubSes. After that it resends
	 * stored reports, sends the current report, and stores whatever could not be sent. The method
	 * then checks the date of the server's last response against a range from the licence string.
	 * A date outside the range ends the JVM.
	 */
	private final int checkEndpoint(String addressStr, CSIResults results)
	{
		int errorCode = 1;
		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(productVersion);
		// The URL is a fixed scheme prefix, the resolved or fallback address and a path from the
		// table.
		String lservUrl = Base64.lastIndexOf(45*3, "") + addressStr + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int resultCode = 0;
		try
		{
			errorCode = this.sendHelloRequest(lservUrl, ses);
			if (errorCode != 0)
			{
				resultCode = 1;
			}
			else
			{
				errorCode = this.sendKeyRequest(lservUrl, ses);
				if (errorCode != 0)
				{
					resultCode = 2;
				}
				else
				{
					errorCode = this.sendValidateRequest(lservUrl, ses);
					if (errorCode != 0)
					{
						resultCode = 3;
					}
					else
					{
						// Check for delayed messages
						
						List<DelayedLogLine> delayedMsgs = readDelayedLogLines();
						List<DelayedLogLine> remainingDelayedMsgs = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> iter = delayedMsgs.iterator();
						while (iter.hasNext())
						{
							DelayedLogLine dll = iter.next();
							StringBuffer buff = new StringBuffer(dll.message);
							// After the first failed upload, later stored reports are not
							// attempted. They are kept in their original order.
							if (errorCode == 0)
							{
								errorCode = this.sendLogRequest(lservUrl, ses, buff, true, dll.timeText);
							}
							else
								remainingDelayedMsgs.add(dll);
						}

						// Send current system report
						
						StringBuffer logBuff = this.buildSystemReport(ses);
						if (errorCode == 0)
						{
							errorCode = this.sendLogRequest(lservUrl, ses, logBuff, false, null);
						}
						else
						{
							// Delay current message
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = logBuff.toString();
							dll.date = new Date();
							remainingDelayedMsgs.add(dll);
						}

						// writeDelayedLogLines merges these with whatever the file holds now and
						// keeps the newest 10.
						if (remainingDelayedMsgs.size() > 0)
							writeDelayedLogLines(remainingDelayedMsgs);

						// After a failed upload, resultCode becomes 4 and errorCode keeps the
						// failing code (4, 5 or 1).
						if (errorCode != 0)
						{
							resultCode = 4;
						}
						else
						{
							errorCode = 0;
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		results.resultCode = resultCode;
		String ver = (String)MediaStreamBase.sinfo.get("");
		ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ver);
		// The range check runs after every attempt, failed or not, whenever the licence string
		// contains a marker. Parse errors in this block are not caught and propagate to the
		// caller.
		if (ver.indexOf(Base64.lastIndexOf(15*29, "")) >= 0)
		{
			int rangeStart = 0;
			int rangeEnd = 0;
			
			String chunks[] = ver.split(JSON.indexOf("", 818/120));
			for (int i=0; i<chunks.length; i++)
			{
				String parse[] = chunks[i].split(Base64.lastIndexOf(924/178, ""));
				if (parse.length == 2)
				{
					if (parse[0].equals(""))
					{
						String range[] = parse[1].split(Base64.lastIndexOf(106+90, ""));
						if (range.length == 2)
						{
							// Both bounds are parsed with a table prefix in front. Without a
							// matching chunk they stay 0, so any positive formatted date is out of
							// range.
							rangeStart = Integer.parseInt(JSON.indexOf("", 19*35) + range[0]);
							rangeEnd = Integer.parseInt(JSON.indexOf("", -26-30) + range[1]);
						}
					}
				}
			}
			
			// The date comes from the session's last response header. With no response there is no
			// date, and the range check is skipped.
			Date lastDate = ses.getLastHeaderDate();
			if (lastDate != null)
			{
				FastDateFormat fdf = FastDateFormat.getInstance(JSON.indexOf("", 281/91), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int currentDate = Integer.parseInt(fdf.format(lastDate));
				// The formatted date is compared as an integer with the inclusive bounds. A value
				// below rangeStart or above rangeEnd logs an error and ends the JVM with status
				// 10.
				if (currentDate < rangeStart || currentDate > rangeEnd)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}
		return errorCode;
	}
}
