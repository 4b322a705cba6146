/*
 * Answers each request with a plain-text report built on the spot: the Java version, uptime, heap
 * use and thread count of the server, then the method, URL, client address and user of the
 * request. It keeps no state, so every call reads fresh values.
 */
package com.lanteza.wms.rest.restserver;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

/**
 * The diagnostic URL: answers plain text on the Java runtime of the server and on the request as it arrived.
 */
public class Diag extends Restlet
{
	public Diag(Context context)
	{
		super(context);
	}

	@Override
	public void handle(Request request, Response response)
	{
		// Lets the base Restlet do its own handling first; the entity and status set below replace
		// anything it set on the response.
		super.handle(request, response);
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		StringBuilder text = new StringBuilder();
		text.append("java: ").append(System.getProperty("java.version")).append('\n');
		text.append("uptime ms: ").append(ManagementFactory.getRuntimeMXBean().getUptime()).append('\n');
		// MemoryUsage.getMax is -1 when the JVM defines no heap maximum, and the line then reads
		// like 12345/-1.
		text.append("heap used/max: ").append(heap.getUsed()).append('/').append(heap.getMax()).append('\n');
		// Thread.activeCount is an estimate and counts only the thread group of the handling
		// thread.
		text.append("threads: ").append(Thread.activeCount()).append('\n');
		text.append("request: ").append(request.getMethod()).append(' ').append(request.getResourceRef()).append('\n');
		text.append("client: ").append(request.getClientInfo().getAddress()).append(':').append(request.getClientInfo().getPort()).append('\n');
		// An unauthenticated request has no user, so an empty string keeps the line present
		// without a null dereference.
		text.append("user: ").append(request.getClientInfo().getUser() == null ? "" : request.getClientInfo().getUser().getIdentifier()).append('\n');
		response.setEntity(text.toString(), MediaType.TEXT_PLAIN);
		response.setStatus(Status.SUCCESS_OK);
	}
}
