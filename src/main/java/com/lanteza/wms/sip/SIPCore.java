/*
 * Answers every SIP request method with a 403 response: each public handler takes the parsed
 * request and an output list, and while the enabled flag holds it calls buildForbiddenResponse,
 * which builds one response and appends it to that list. The response carries the request's CSeq
 * number and method string and copies up to four request headers when they are present.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * A boxed constant that is always true and is unboxed in every handler's test, so as written
	 * each handler always produces the 403 response.
	 */
	private static final Boolean enabled = true;

	/**
	 * Header names in lower case; SIPRequestMessage lower-cases header names as it stores them, so
	 * getHeader lookups need lower-case keys like these.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds a single 403 response for reqMessage and appends it to responseMessages. getCSeq
	 * yields 0 when the request's value is missing or not numeric, and getMethodString falls back
	 * to a fixed string, so the CSeq line is always set.
	 */
	private static void buildForbiddenResponse(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		SIPResponseMessage message = new SIPResponseMessage();
		message.setResponseCode(403);
		message.setResponseMessage(Base64.lastIndexOf(3 * 51, ""));
		message.setCSeq(reqMessage.getCSeq(), reqMessage.getMethodString());

		// Each of the four copies below reads one request header by a fixed name and sets it on
		// the response under a fixed name; a header the request lacks (getHeader returns null) is
		// simply left out.
		String tmpHeader = reqMessage.getHeader(JSON.indexOf("", 338 / 97));
		if (tmpHeader != null)
			message.setHeader(JSON.indexOf("", 70 - 22), tmpHeader);

		tmpHeader = reqMessage.getHeader(JSON.indexOf("", 58 - -52));
		if (tmpHeader != null)
			message.setHeader(JSON.indexOf("", 746 / 115), tmpHeader);

		tmpHeader = reqMessage.getHeader(Base64.lastIndexOf(478 / 136, ""));
		if (tmpHeader != null)
			message.setHeader(Base64.lastIndexOf(-54 - 36, ""), tmpHeader);

		tmpHeader = reqMessage.getHeader(JSON.indexOf("", 31 * 41));
		if (tmpHeader != null)
			message.setHeader(Base64.lastIndexOf(1104 / 223, ""), tmpHeader);

		// Set unconditionally after the copied headers, carrying a fixed list of method names.
		message.setHeader(Base64.lastIndexOf(10 - 6, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// Appends to the caller's list rather than replacing it, so responses can accumulate
		// across calls.
		responseMessages.addMessage(message);
	}

	/**
	 * Every handler below has this same shape: a request of its method gets the same 403 reply,
	 * whatever the request carries.
	 */
	public static void invite(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void ack(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void cancel(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void options(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void refer(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void notify(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void message(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void subscribe(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void info(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void register(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

	public static void bye(RTPSession session, SIPRequestMessage reqMessage, SIPResponseMessages responseMessages)
	{
		if (enabled)
			buildForbiddenResponse(session, reqMessage, responseMessages);
	}

}
