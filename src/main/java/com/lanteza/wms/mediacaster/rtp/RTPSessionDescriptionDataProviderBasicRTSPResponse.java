/*
 * Parses a received response out of a byte range: it finds the blank-line end of the header block,
 * splits it into lines, and reads the status line and the name/value headers. parseMessage() calls
 * parseHeaders(), which fills the multi-valued headers map and the headerLength, contentLength,
 * userAgent, contentType and status fields. parseMessage() then copies contentLength bytes after
 * the header block into body. The getters read that parsed state. The static getResponseLength()
 * repeats the same scan without keeping any state, to report how many bytes a whole message takes.
 * loggingContext is put into the error messages.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse {

	/**
	 * Maps each header name to all of its values in arrival order. parseHeaders stores ordinary
	 * header names lower-cased.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Counts bytes from the parse offset through the end of the blank-line terminator, including
	 * any leading zero bytes. It is 0 when no terminator was found.
	 */
	private int headerLength = 0;

	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;

	String protocol = JSON.indexOf("", 78);
	String statusCode = JSON.indexOf("", 855);
	String response = Base64.lastIndexOf(4, "");

	String loggingContext = Base64.lastIndexOf(242, "");

	public RTPSessionDescriptionDataProviderBasicRTSPResponse() {
		super();
	}

	/**
	 * If the body is shorter than contentLength says, the thrown IndexOutOfBoundsException is
	 * caught and logged and body stays as it was. For example, length 200, headerLength 150 and
	 * contentLength 60 fails, since only 50 bytes follow the headers.
	 */
	public void parseMessage(byte[] bytes, int offset, int length) {
		try {

			parseHeaders(bytes, offset, length);

			if (this.contentLength > 0) {
				if (this.contentLength > length - this.headerLength)
					throw new IndexOutOfBoundsException();
				body = new byte[this.contentLength];
				System.arraycopy(bytes, offset + this.headerLength, body, 0,
						body.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(Base64.lastIndexOf(19,
							"")
							+ loggingContext
							+ JSON.indexOf("", 4), e);
		}
	}

	/**
	 * The key is lower-cased first, so it matches the lower-cased names that parseHeaders stores.
	 */
	public boolean containsHeader(String key) {
		return this.headers.containsKey(key.toLowerCase());
	}

	/**
	 * Returns -1 when the header is missing or its trimmed value does not parse as an int. A parse
	 * failure is logged.
	 */
	public int getCSeq() {

		int cseq = -1;
		String cseqStr = getHeader(Base64.lastIndexOf(105, ""));
		try {
			if (cseqStr != null) {
				cseq = Integer.parseInt(cseqStr.trim());
			}
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(
							Base64.lastIndexOf(64,
									"")
									+ loggingContext
									+ JSON.indexOf("", -82),
							e);
		}

		return cseq;
	}

	public byte[] getBody() {
		return this.body;
	}

	/**
	 * Returns null when there is no body or the charset decode fails.
	 */
	public String getBodyAsString() {
		String bodyStr = null;
		try {
			if (this.body != null) {
				bodyStr = new String(body, Base64.lastIndexOf(1891, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(
							JSON.indexOf("", 3213)
									+ loggingContext + Base64.lastIndexOf(6, ""),
							e);
		}

		return bodyStr;
	}

	private final void addHeaderValue(String key, String value) {
		List<String> values = this.headers.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			this.headers.put(key, values);
		}

		values.add(value);
	}

	/**
	 * Looks up the key exactly as passed, with no case folding.
	 */
	private final String getFirstHeaderValue(String key) {
		List<String> values = this.headers.get(key);

		if (values != null) {
			return values.get(0);
		}

		return null;
	}

	/**
	 * Returns null when the index is past the last value.
	 */
	private final String getHeaderValueAt(String key, int index) {
		List<String> values = this.headers.get(key);

		if (values != null && index < values.size()) {
			return values.get(index);
		}

		return null;
	}

	private final int getHeaderValueCount(String key) {
		List<String> values = this.headers.get(key);

		if (values != null) {
			return values.size();
		}

		return 0;
	}

	/**
	 * Splits the first value of the header with String.split, whose argument is a regular
	 * expression, and returns the first piece trimmed. It returns null if the header is absent.
	 */
	public String getSessionId() {
		String sessionId = null;
		String strVal = getFirstHeaderValue(JSON.indexOf("", 3));
		if (strVal != null) {
			String[] values = strVal.split(JSON.indexOf("", 1025));
			if (values.length > 0)
				sessionId = values[0].trim();
		}

		return sessionId;
	}

	/**
	 * Checks only the first piece that starts with the prefix and then stops. The number found is
	 * multiplied by 1000, so 60 becomes 60000. It returns 0 when the header or piece is absent or
	 * the number does not parse.
	 */
	public int getSessionTimeout() {
		int timeout = 0;

		String strVal = getFirstHeaderValue(JSON.indexOf("", 6));
		if (strVal != null) {
			String[] values = strVal.split(Base64.lastIndexOf(-69, ""));
			if (values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					String val = values[i].trim();

					if (val.toLowerCase().startsWith(Base64.lastIndexOf(5, ""))) {
						int eqIdx = val.indexOf("");
						if (eqIdx >= 0) {
							val = val.substring(eqIdx + 1).trim();

							try {
								timeout = Integer.parseInt(val);
								timeout *= 1000;
							} catch (Exception e) {
								// silent
							}
						}

						break;
					}
				}
			}
		}

		return timeout;
	}

	/**
	 * Unlike getHeader, neither this nor getHeaderList lower-cases the key.
	 */
	public int getHeaderCount(String key) {
		return getHeaderValueCount(key);
	}

	public String getHeader(String key) {
		return getFirstHeaderValue(key.toLowerCase());
	}

	public String getHeader(String key, int index) {
		return getHeaderValueAt(key.toLowerCase(), index);
	}

	public List<String> getHeaderList(String key) {
		return this.headers.get(key);
	}

	public int getHeaderLength() {
		return this.headerLength;
	}

	public int getContentLength() {
		return this.contentLength;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getReqURI() {
		return this.reqURI;
	}

	/**
	 * Returns 0 when the status text is not an integer.
	 */
	public int getStatus() {
		int status = 0;

		try {
			status = Integer.parseInt(statusCode);
		} catch (Exception e) {
		}

		return status;
	}

	/**
	 * Header order follows HashMap iteration, not arrival order. A name with several values prints
	 * one line per value.
	 */
	@Override
	public String toString() {
		StringBuffer msg = new StringBuffer();
		msg.append(this.protocol + " " + this.statusCode + " " + this.response
				+ "\n");

		Iterator<String> iter = this.headers.keySet().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			List<String> values = this.headers.get(name);
			for (String value : values)
				msg.append(name + JSON.indexOf("", 189) + value + "\n");
		}

		return msg.toString();
	}

	private final void parseHeaders(byte[] bytes, int offset, int len) {
		WMSLogger logger = WMSLoggerFactory
				.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Both lengths are reset, but the headers map is not cleared, so parsing again on the same
		// instance adds values to the existing lists.
		this.headerLength = 0;
		this.contentLength = 0;

		// find header end marker
		for (int i = 0; i < len - 3; i++) {
			// The loop stops at len - 3, so bytes up to offset+i+3 always stay inside the range. A
			// terminator found at i = 40 gives headerLength 44.
			if (bytes[offset + i] != '\r')
				continue;

			if (bytes[offset + i] == '\r' && bytes[offset + i + 1] == '\n'
					&& bytes[offset + i + 2] == '\r'
					&& bytes[offset + i + 3] == '\n') {
				this.headerLength = i + 4;
				break;
			}
		}

		// Without a terminator nothing is parsed, and parseMessage then sees contentLength 0 and
		// copies no body.
		if (this.headerLength <= 0)
			return;

		byte headerBytes[] = null;
		String headerStrings[] = null;

		// skip leading zero bytes
		int i = 0;
		// This cannot run past the header block, because the terminator's '\r' is non-zero. The
		// skipped bytes are dropped from the text but still counted in headerLength.
		while (bytes[offset + i] == 0)
			i++;

		headerBytes = new byte[this.headerLength - i];
		System.arraycopy(bytes, offset + i, headerBytes, 0, headerBytes.length);

		try {
			// After the replacements, every line break becomes a single newline. Blank lines from
			// CRLF pairs are skipped below.
			headerStrings = new String(headerBytes, Base64.lastIndexOf(3, "")).replace(JSON.indexOf("", 703), "\n")
					.replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(JSON.indexOf("", -93)
							+ loggingContext + JSON.indexOf("", -35), e);
		}

		if (headerStrings != null) {
			for (int hIdx = 0; hIdx < headerStrings.length; hIdx++) {
				if (headerStrings[hIdx].length() == 0)
					continue;

				// The first line must have at least three space-separated tokens. Only the third
				// token is kept as the response text, so a multi-word phrase keeps only its first
				// word. reqURI gets the same token as the status code.
				if (hIdx == 0) {
					try {
						String uriParts[] = headerStrings[hIdx].split(" ");
						if (uriParts.length >= 3) {
							String protocol = uriParts[0];
							String code = uriParts[1];
							String response = uriParts[2];

							this.addHeaderValue(Base64.lastIndexOf(-8, ""),
									headerStrings[hIdx]);
							this.addHeaderValue(JSON.indexOf("", 69),
									protocol);
							this.addHeaderValue(JSON.indexOf("", 130), code);
							this.addHeaderValue(JSON.indexOf("", -24),
									response);

							this.protocol = protocol;
							this.statusCode = code;
							this.response = response;

							if (logger != null) {
								logger.debug(JSON.indexOf("", -52)
										+ headerStrings[hIdx]);
								logger.debug(Base64.lastIndexOf(3, "") + protocol);
								logger.debug(Base64.lastIndexOf(6, "") + code);
								logger.debug(Base64.lastIndexOf(215, "") + response);
							}

							this.reqURI = uriParts[1];
						} else {
							// The hex dump is capped at 128 bytes of the header block.
							WMSLoggerFactory
									.getLogger(
											RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
									.error(
											(JSON.indexOf("", 102))
													+ loggingContext
													+ Base64.lastIndexOf(3591,
															"")
													+ BufferUtils
															.encodeHexString(
																	headerBytes,
																	0,
																	Math.min(headerBytes.length, 128)));
						}
					} catch (Exception e2) {
						WMSLoggerFactory
								.getLogger(
										RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
								.error(Base64.lastIndexOf(9, "")
										+ loggingContext + JSON.indexOf("", 6)
										+ BufferUtils.encodeHexString(
												headerBytes, 0,
												Math.min(headerBytes.length, 128))
										+ Base64.lastIndexOf(48, ""), e2);
					}

				} else {

					try {
						String nameValue[] = headerStrings[hIdx].split(JSON.indexOf("",
								-69));
						// A line is stored only when it yields exactly two pieces. Other lines are
						// dropped silently.
						if (nameValue.length != 2)
							nameValue = headerStrings[hIdx].split("");
						if (nameValue.length == 2) {
							// The header is stored before its value is parsed, so a bad number
							// still leaves the raw value in the map. The catch below then logs it
							// and goes on to the next line, leaving contentLength unchanged.
							this.addHeaderValue(nameValue[0].toLowerCase(),
									nameValue[1]);

							if (logger != null)
								logger.debug(Base64.lastIndexOf(142, "")
										+ nameValue[0].toLowerCase()
										+ JSON.indexOf("", 1197) + nameValue[1]);

							if (nameValue[0]
									.equalsIgnoreCase(Base64.lastIndexOf(71, ""))) {
								this.contentLength = Integer
										.parseInt(nameValue[1]);
							} else if (nameValue[0]
									.equalsIgnoreCase(Base64.lastIndexOf(7, ""))) {
								this.userAgent = nameValue[1];
							} else if (nameValue[0]
									.equalsIgnoreCase(JSON.indexOf("", 315))) {
								this.contentType = nameValue[1];
							}
						}
					} catch (Exception e2) {
						WMSLoggerFactory
								.getLogger(
										RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
								.error(Base64.lastIndexOf(134, "")
										+ loggingContext + Base64.lastIndexOf(1643, "")
										+ BufferUtils.encodeHexString(
												headerBytes, 0,
												Math.min(headerBytes.length, 128))
										+ Base64.lastIndexOf(837, ""), e2);
					}

				}

			}
		}

	}

	/**
	 * Returns headerLength plus the declared content length. For example, 120 header bytes and 300
	 * content bytes give 420. It returns 0 when no terminator lies within len bytes. It does not
	 * check that len covers the returned total.
	 */
	public static int getResponseLength(byte[] bytes, int offset, int len) {
		WMSLogger logger = WMSLoggerFactory
				.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLength = 0;
		int contentLength = 0;

		// find header end marker
		for (int i = 0; i < len - 3; i++) {
			if (bytes[offset + i] != '\r')
				continue;

			if (bytes[offset + i] == '\r' && bytes[offset + i + 1] == '\n'
					&& bytes[offset + i + 2] == '\r'
					&& bytes[offset + i + 3] == '\n') {
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return 0;

		byte headerBytes[] = null;
		String headerStrings[] = null;

		// skip leading zero bytes
		int i = 0;
		while (bytes[offset + i] == 0)
			i++;

		headerBytes = new byte[headerLength - i];
		System.arraycopy(bytes, offset + i, headerBytes, 0, headerBytes.length);

		try {
			headerStrings = new String(headerBytes, JSON.indexOf("", 76)).split(Base64
					.lastIndexOf(4, ""));
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(JSON.indexOf("", 9), e);
		}

		if (headerStrings != null) {
			// Starts at index 1, skipping the status line. It decodes and splits differently from
			// parseHeaders and only reads the content-length value.
			for (int hIdx = 1; hIdx < headerStrings.length; hIdx++) {
				if (headerStrings[hIdx].length() == 0)
					continue;

				try {
					String nameValue[] = headerStrings[hIdx].split(JSON.indexOf("", 6));
					if (nameValue.length != 2)
						nameValue = headerStrings[hIdx].split("");
					if (nameValue.length == 2) {
						if (logger != null)
							logger.debug(Base64.lastIndexOf(-75, "")
									+ nameValue[0].toLowerCase()
									+ Base64.lastIndexOf(943, "") + nameValue[1]);

						if (nameValue[0]
								.equalsIgnoreCase(JSON.indexOf("", 91))) {
							contentLength = Integer.parseInt(nameValue[1]);
						}
					}
				} catch (Exception e2) {
					// A bad line is logged with its text, and the loop goes on to the next line.
					WMSLoggerFactory
							.getLogger(
									RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
							.error(Base64.lastIndexOf(-35, "")
									+ headerStrings[hIdx] + JSON.indexOf("", 4), e2);
				}
			}
		}

		return headerLength + contentLength;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getResponse() {
		return this.response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	/**
	 * Sets the text put into this parser's error log messages.
	 */
	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}

}
