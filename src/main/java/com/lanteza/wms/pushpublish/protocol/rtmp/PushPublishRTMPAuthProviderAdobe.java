/*
 * Adds a challenge-response login to an RTMP publisher's connect query. The first connect sends
 * only the scheme and user name. handleConnectResponse reads a rejected connect's description,
 * stores salt, challenge and opaque under the shared lock, and resets the publisher's connection.
 * After that, addAuthQueryString adds a fresh client challenge and the response hash; any other
 * rejection reason clears the values and logs a warning.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

/**
 * RTMP publish authentication, authmod=adobe: the server rejects the first connect with a salt and a
 * challenge; the next connect answers with base64(md5(base64(md5(user+salt+password)) + opaque or challenge + our challenge)).
 */
public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	/**
	 * All three stay null until a needauth rejection fills them; a non-null salt is what adds the
	 * challenge and response part.
	 */
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;

	public String addAuthQueryString(String query)
	{
		// Without a user name there is no authentication: the query passes through unchanged.
		if (userName == null)
			return query;

		synchronized (lock)
		{
			StringBuilder sb = new StringBuilder(query);
			if (sb.length() > 0)
				sb.append("&");
			sb.append("authmod=adobe&user=").append(userName);
			if (salt != null)
			{
				// Each call makes a new 4-byte random client challenge, hex encoded, so each
				// reconnect sends a different response.
				byte[] challengeBytes = new byte[4];
				new SecureRandom().nextBytes(challengeBytes);
				String clientChallenge = BufferUtils.encodeHexString(challengeBytes).toLowerCase();
				String hash = md5Base64(userName + salt + (password == null ? "" : password));
				// opaque is used over challenge when both came back; with neither, an empty string
				// goes into the hash.
				String response = md5Base64(hash + (opaque != null ? opaque : (challenge != null ? challenge : "")) + clientChallenge);
				sb.append("&challenge=").append(clientChallenge).append("&response=").append(response);
				if (opaque != null)
					sb.append("&opaque=").append(opaque);
			}
			return sb.toString();
		}
	}

	public void handleConnectResponse(RequestFunction function, AMFDataList params)
	{
		if (userName == null)
			return;

		AMFDataObj amfObj = getParamObj(params, 3);
		if (amfObj == null)
			return;

		String code = amfObj.getString("code");
		String description = amfObj.getString("description");
		// Only a code ending in "Rejected" with a description that has a query part carries the
		// parameters; for example "...?reason=needauth&salt=S&challenge=C" gives reason needauth.
		if (code == null || !code.endsWith("Rejected") || description == null)
			return;

		int pos = description.indexOf('?');
		if (pos < 0)
			return;

		Map<String, String> queryParams = splitQueryStr(description.substring(pos + 1).trim());
		String reason = queryParams.get("reason");
		if ("needauth".equals(reason))
		{
			synchronized (lock)
			{
				salt = queryParams.get("salt");
				challenge = queryParams.get("challenge");
				opaque = queryParams.get("opaque");
			}
			// The values are stored before the reset, so they are in place for the next query.
			publisher.resetConnection(true);
		}
		else if (reason != null)
		{
			synchronized (lock)
			{
				salt = null;
				challenge = null;
				opaque = null;
			}
			WMSLoggerFactory.getLogger(PushPublishRTMPAuthProviderAdobe.class).warn("PushPublishRTMPAuthProviderAdobe.handleConnectResponse: authentication failed: " + description);
		}
	}

	protected static String md5Base64(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return java.util.Base64.getEncoder().encodeToString(md.digest(str.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
