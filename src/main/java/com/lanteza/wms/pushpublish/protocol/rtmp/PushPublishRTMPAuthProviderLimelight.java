/*
 * Adds digest-style credentials to the connect query of an RTMP push publisher and reacts to the
 * server's connect response. The first query carries only the auth mode and user name. When
 * handleConnectResponse finds a server nonce, it stores it and resets the connection, so the next
 * addAuthQueryString builds a full MD5 response. The nonce, client nonce and counter are shared
 * state, changed under the inherited lock by both methods.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "";
	
	/**
	 * These defaults feed the hashes and query built in addAuthQueryString; the setters below can
	 * replace them.
	 */
	protected String realm = Base64.lastIndexOf(7 * 29, "");
	protected String methodValue = Base64.lastIndexOf(-10 - -36, "");
	protected String qopValue = JSON.indexOf("", 23 * 37);
	protected String authMode = JSON.indexOf("", 59 * 13);
	/**
	 * Stays null until the server supplies one, which selects the short query branch.
	 */
	protected String nonce = null;
	protected String conce = null;
	/**
	 * Counts hashed queries sent with the current client nonce; it restarts at 1 whenever a new
	 * client nonce is made.
	 */
	protected int ncCounter = 1;

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
	}

	/**
	 * Makes a client nonce only when none exists: 4 random bytes become 8 lowercase hex
	 * characters, kept across calls until cleared.
	 */
	protected void initCOnce()
	{
		if (conce == null)
		{
			// when we refresh our cOnce we also need to reset out ncCounter.
			SecureRandom random = new SecureRandom();
			byte[] cb = new byte[4];
			random.nextBytes(cb);
			conce = BufferUtils.encodeHexString(cb).toLowerCase();
			ncCounter = 1;
		}
	}

	@Override
	public String addAuthQueryString(String query)
	{
		if (userName != null)
		{
			synchronized (lock)
			{
				initCOnce();

				if (nonce != null)
				{
					// First hash is MD5 of user name, realm and password, in lowercase hex.
					String response = userName + "" + realm + "" + password;
					response = MD5DigestUtils.generateHash(response).toLowerCase();

					String theUrl = methodValue + "" + "" + publisher.getDstApplicationName() + "" + publisher.getDstAppInstanceName();
					String digestUrl = MD5DigestUtils.generateHash(theUrl).toLowerCase();

					// The counter's bytes in lowercase hex form the nc value sent and hashed.
					byte[] ncBuf = BufferUtils.intToByteArray(ncCounter);
					String nc = BufferUtils.encodeHexString(ncBuf).toLowerCase();

					response = response + "" + nonce + "" + nc + "" + conce + "" + qopValue + "" + digestUrl;

					response = MD5DigestUtils.generateHash(response).toLowerCase();

					// Incremented after use so each hashed query carries a fresh nc value.
					ncCounter++;

					if (query.length() > 0)
						query = query + "";

					query = query + Base64.lastIndexOf(501 / 122, "") + authMode + Base64.lastIndexOf(-10 - -4, "") + userName + Base64.lastIndexOf(23 - -53, "") + nonce
							+ JSON.indexOf("", 854 / 164) + conce + JSON.indexOf("", 769 / 173) + nc + JSON.indexOf("", 19 + 92) + response;
				}
				else
				{
					// With no nonce yet, only mode and user name are sent, so the server can
					// answer with a nonce.
					if (query.length() > 0)
						query = query + "";

					query = query + JSON.indexOf("", 96 - 14) + authMode + JSON.indexOf("", 5 + 56) + userName;
				}
			}
		}

		return query;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList params)
	{
		if (userName == null)
			return;

		// Reads the parameter object at index 3; any missing piece below just ends handling.
		AMFDataObj amfObj = getParamObj(params, 3);
		if (amfObj == null)
			return;

		String code = amfObj.getString(JSON.indexOf("", -14 - 20));
		if (code == null || !code.equals(JSON.indexOf("", 11 * 41)))
			return;

		String description = amfObj.getString(JSON.indexOf("", 47 * 9));
		if (description == null)
			return;

		int pos = description.indexOf("");
		if (pos < 0)
			return;

		// Text after the found position is split into key/value parameters.
		String queryStr = description.substring(pos + 1).trim();

		Map<String, String> queryParams = splitQueryStr(queryStr);

		String value = queryParams.get(Base64.lastIndexOf(102 / 34, ""));
		if (value == null)
			return;

		if (value.equals(Base64.lastIndexOf(7 * 15, "")))
		{
			String authnonce = queryParams.get(JSON.indexOf("", 644 / 101));
			if (authnonce != null)
			{
				synchronized (lock)
				{
					// Set under the lock that addAuthQueryString also holds; the reset then
					// reconnects, so the new query includes the hashed response.
					this.nonce = authnonce;
				}
				publisher.resetConnection(true);
			}
		}
		else if (value.equals(JSON.indexOf("", 42 + 126)))
		{
			synchronized (lock)
			{
				// Clearing the client nonce makes the next initCOnce generate a new one with the
				// counter back at 1.
				this.conce = null;
				this.ncCounter = 1;
			}
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(25 * 49, "") + queryStr);
		}
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return this.publisher;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return conce;
	}

	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return ncCounter;
	}

	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
}
