package com.lanteza.wms.pushpublish.protocol.rtmp;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The connect query of an RTMP push with authmod=adobe: the user alone at first, then the answer to the salt and
 * challenge of the server's rejection, as the server checks it. No RTMP publisher can be made (PushPublishBase's
 * constructor reads a hidden system property), and the needauth rejection reconnects through it, so the test sets
 * what that rejection leaves the provider.
 */
public class PushPublishRTMPAuthProviderAdobeTest
{
	@Test
	public void theConnectAnswersTheServersChallenge() throws Exception
	{
		PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
		auth.setUserName("pub");
		auth.setPassword("secret");
		assertEquals("app=x&authmod=adobe&user=pub", auth.addAuthQueryString("app=x"));

		auth.salt = "c2FsdA==";
		auth.challenge = "Y2hhbA==";
		auth.opaque = "b3BhcXVl";
		Map<String, String> query = split(auth.addAuthQueryString(""));
		assertEquals("b3BhcXVl", query.get("opaque"));
		assertEquals(expected("b3BhcXVl", query.get("challenge")), query.get("response"));
		auth.opaque = null;
		query = split(auth.addAuthQueryString(""));
		assertFalse(query.containsKey("opaque"));
		assertEquals(expected("Y2hhbA==", query.get("challenge")), query.get("response"));

		// another kind of rejection is ignored; a failed answer drops the challenge
		auth.handleConnectResponse(null, rejection("NetConnection.Connect.Failed", "?reason=authfailed"));
		assertNotNull(split(auth.addAuthQueryString("")).get("response"));
		auth.handleConnectResponse(null, rejection("NetConnection.Connect.Rejected", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=x"));
		assertEquals("authmod=adobe&user=pub", auth.addAuthQueryString(""));
	}

	private static String expected(String challenge, String clientChallenge) throws Exception
	{
		return md5Base64(md5Base64("pub" + "c2FsdA==" + "secret") + challenge + clientChallenge);
	}

	private static String md5Base64(String s) throws Exception
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
	}

	private static Map<String, String> split(String query)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (String pair : query.split("&"))
			ret.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return ret;
	}

	private static AMFDataList rejection(String code, String description)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("code", code);
		info.put("description", description);
		AMFDataList params = new AMFDataList();
		params.add("_error");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(info);
		return params;
	}
}
