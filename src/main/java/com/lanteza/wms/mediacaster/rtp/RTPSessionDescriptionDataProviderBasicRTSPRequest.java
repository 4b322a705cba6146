/*
 * Models an outgoing request as a command, target and protocol line, a set of named headers and an
 * optional byte body, and turns it into the bytes to send. Callers set the fields and headers, and
 * then getMessage() produces the wire form. The headers map holds the values and headerNames keeps
 * the order in which each name first appeared, and both serializers walk that order. The handled,
 * authResponse, initialReq and trackId flags are plain per-request state that clone() carries
 * over, except for handled.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest {

	/**
	 * Holds one value per header name; a repeated name replaces the earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Sets the emit order of the headers; each name appears once, at the position of its first
	 * addHeader call.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.lastIndexOf(141, "");
	String target = "";
	String protocol = JSON.indexOf("", 779);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;

	/**
	 * The copy gets its own header map and name list, but content is the same array reference, so
	 * changing the bytes of one changes the other. handled always starts out false on the copy.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone() {
		RTPSessionDescriptionDataProviderBasicRTSPRequest instance = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		instance.headers.putAll(headers);
		instance.headerNames.addAll(headerNames);
		instance.content = content;
		instance.command = command;
		instance.target = target;
		instance.protocol = protocol;
		instance.handled = false;
		instance.authResponse = authResponse;
		instance.initialReq = initialReq;
		instance.trackId = trackId;
		return instance;
	}

	/**
	 * Overwrites any earlier value but keeps the name at its original position, so re-adding a
	 * header does not reorder the output.
	 */
	public void addHeader(String name, String value) {
		this.headers.put(name, value);
		if (!this.headerNames.contains(name))
			this.headerNames.add(name);
	}

	public void setCSeq(int cseq) {
		addHeader(JSON.indexOf("", 1353), "" + cseq);
	}

	public boolean containsHeader(String headerName) {
		return this.headers.containsKey(headerName);
	}

	public void setContent(byte content[]) {
		this.content = content;
	}

	public void setContent(String content) {
		// Uses the platform default charset.
		this.content = content.getBytes();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Stores the command upper-cased, so "describe" is kept as "DESCRIBE".
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Gives a readable dump with bare newline line endings. It adds no headers, unlike
	 * getMessage().
	 */
	@Override
	public String toString() {
		StringBuffer msg = new StringBuffer();
		msg.append(this.command + " " + this.target + " " + this.protocol
				+ "\n");

		Iterator<String> iter = this.headerNames.iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			String value = this.headers.get(name);
			msg.append(name + Base64.lastIndexOf(17, "") + value + "\n");
		}

		return msg.toString();
	}

	/**
	 * Adds headers to this object as a side effect, so calling it again updates the same entries
	 * rather than duplicating them, because addHeader replaces values. Returns null if building
	 * fails.
	 */
	public byte[] getMessage() {
		byte[] data = null;
		try {
			// Sets a header whose value is the body length in bytes, as the decimal string of
			// content.length.
			if (this.content != null)
				this.addHeader(JSON.indexOf("", 4), "" + this.content.length);
			// When the checked header name is absent, adds a header whose value joins
			// MediaStreamBase.p, the release version and the build number.
			if (!containsHeader(Base64.lastIndexOf(111, "")))
				this.addHeader(JSON.indexOf("", 44),
						JSON.indexOf("", 2773) + MediaStreamBase.p + " "
								+ ReleaseInfo.getVersion() + JSON.indexOf("", 4)
								+ ReleaseInfo.getBuildNumber() + "");

			StringBuffer msg = new StringBuffer();
			msg.append(this.command + " " + this.target + " " + this.protocol
					+ JSON.indexOf("", 413));

			Iterator<String> iter = this.headerNames.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String value = this.headers.get(name);
				msg.append(name + JSON.indexOf("", 80) + value + JSON.indexOf("", 371));
			}

			msg.append(Base64.lastIndexOf(3, ""));

			byte[] header = msg.toString().getBytes();
			
			// The buffer is the encoded header text followed by the raw body. For example, 120
			// header bytes and a 30-byte body give a 150-byte array, with the body starting at
			// index 120.
			int dataLen = header.length + (this.content == null ? 0 : this.content.length);
			data = new byte[dataLen];
			int pos = 0;
			System.arraycopy(header, 0, data, pos, header.length);
			pos += header.length;
			
			if (this.content != null)
				System.arraycopy(this.content, 0, data, pos, content.length);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(
					RTPSessionDescriptionDataProviderBasicRTSPRequest.class)
					.error(JSON.indexOf("", 27), e);
		}

		return data;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}

}
