// Stands in for org.restlet.ext.simple.HttpsServerHelper of restlet 2.5's ext.simple (not served by Maven Central):
// the HTTPS server connector, handed on to the served Jetty connector of org.restlet.ext.jetty.
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpsServerHelper extends org.restlet.ext.jetty.HttpsServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
