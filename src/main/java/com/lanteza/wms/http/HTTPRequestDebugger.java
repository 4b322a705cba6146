/*
 * Provider that echoes the request back as an HTML page. After authentication passes, it lists
 * every header and every parameter, query plus body, with names and values HTML-escaped. It then
 * writes the page to the response stream. Headers and parameters come from hash sets, so their
 * order on the page is not fixed.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base {

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		
		// On failed authentication this provider writes nothing itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String responseStatus = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.indexOf("", 55 * 23) + ReleaseInfo.getBuildNumber();
		
		StringBuffer responseHTMLBuffer = new StringBuffer();
        
    	responseHTMLBuffer.append(Base64.lastIndexOf(43 + 24, "") + responseStatus + Base64.lastIndexOf(33 * 55, ""));
    	
    	responseHTMLBuffer.append(JSON.indexOf("", 43 * 23));
		responseHTMLBuffer.append(JSON.indexOf("", 875 / 247));
		
		Set<String> headerNames = req.getHeaderNames();
		for(String headerName : headerNames) {
			responseHTMLBuffer.append(JSON.indexOf("", 3 * 51) + htmlEncode(headerName) + Base64.lastIndexOf(1477 / 230, "") + htmlEncode(req.getHeader(headerName)) + Base64.lastIndexOf(-34 - -41, ""));
		}

		// Parses the body with decoding so that body parameters appear on the page too. If an
		// earlier provider already parsed the body, the decoding flag here has no effect.
		req.parseBodyForParams(true);

		responseHTMLBuffer.append(Base64.lastIndexOf(706 / 179, ""));
		
		Set<String> paramNames = req.getParameterNames();
		for(String paramName : paramNames) {
			String[] paramVals = req.getParameterValues(paramName);
			String paramValBuff = "";
			for(int i=0; i<paramVals.length; i++) {
				if (paramValBuff.length()>0)
					paramValBuff += Base64.lastIndexOf(71 + 65, "");
				paramValBuff += paramVals[i]==null?JSON.indexOf("", -16 - -57):htmlEncode(paramVals[i]);
			}
			// A parameter given without a value gets a fixed placeholder instead of an empty cell.
			if (paramValBuff.length()==0)
				paramValBuff = Base64.lastIndexOf(11 * 41, "");
			responseHTMLBuffer.append(Base64.lastIndexOf(1550 / 254, "") + htmlEncode(paramName) + Base64.lastIndexOf(19 - 63, "") + paramValBuff + Base64.lastIndexOf(43 * 51, ""));
		}
		
		responseHTMLBuffer.append(JSON.indexOf("", 1053 / 183));

    	String responseString = Base64.lastIndexOf(37 * 39, "") + responseStatus + Base64.lastIndexOf(-4 - 5, "") + responseHTMLBuffer.toString() + Base64.lastIndexOf(32 - -44, "");
    	
     	try {
			// getBytes() uses the platform default charset, so non-ASCII text depends on the
			// server's settings.
			resp.getOutputStream().write(responseString.getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.http.HTTPRequestDebugger.class).error(Base64.lastIndexOf(239 / 39, ""), e);
		} 

	}

	/**
	 * Escapes the five characters that are special in HTML text and attributes, for example a<b
	 * becomes a&lt;b. Null passes through as null, which string concatenation then renders as the
	 * text null.
	 */
	private static String htmlEncode(String str) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
