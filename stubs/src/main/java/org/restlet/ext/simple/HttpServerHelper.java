// Stands in for org.restlet.ext.simple.HttpServerHelper of restlet 2.5's ext.simple (not served by Maven Central):
// the HTTP server connector, handed on to the served Jetty connector of org.restlet.ext.jetty.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpServerHelper extends org.restlet.ext.jetty.HttpServerHelper
{
	public HttpServerHelper(Server server)
	{
		super(server);
	}
}
