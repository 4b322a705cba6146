/*
 * Hands a request to the first provider registered on its host port that accepts the path. The
 * message is wrapped once in HTTPRequest and HTTPResponse, and the same pair is shared by every
 * provider tried.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter {

	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{

		HostPort hostPort = request.getHostPort();
		List<IHTTPProvider> providerList = null;
		
		// Without a host port or a provider list, it returns without writing any response.
		if (hostPort != null)
			providerList = hostPort.getHttpProviders();
		else
			return;
		
		if (providerList == null)
			return;

		HTTPRequest httpRequest = new HTTPRequest(request);
		HTTPResponse httpResponse = new HTTPResponse(response);

		String path = request.getPath();

		for (IHTTPProvider httpProvider : providerList) {
			try {
				if (httpProvider == null)
					continue;

				// Providers that do not implement IHTTPProvider2 accept every path.
				if (httpProvider instanceof IHTTPProvider2) {
					IHTTPProvider2 httpProvider2 = (IHTTPProvider2) httpProvider;
					boolean canHandle = httpProvider2.canHandle(path);
					if (!canHandle)
						continue;
				}
				
				httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);
				// The loop stops after the first provider that returns normally. One that throws
				// is logged and the next provider gets the same objects, with any response or
				// body-parse state the failed one left behind.
				return;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.lastIndexOf(68 + 67, ""), e);
			}
		}

	}	

}
