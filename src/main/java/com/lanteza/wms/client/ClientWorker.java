/*
 * Drains the request data queued on one client, one block at a time. run takes each RequestData
 * from client.getNextRequestData and passes its buffer slice to processNextReq, which parses it
 * into functions with RequestProcessData, touches the client and runs them with
 * RequestProcessFunctions. The running flag and the thread field are guarded by this worker's
 * monitor. run clears running when the queue is empty or an exception ends the loop, and clears
 * thread when it returns.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the request data queued on a client: parses it into functions and runs them.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses one block of RTMP data of a client into functions and runs them.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int size)
	{
		// Raw list that processNextRequest fills with the functions parsed from this block.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, size, functions);
		// The client is touched after parsing and before any parsed function runs.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	@Override
	public void run()
	{
		synchronized(this)
		{
			// Recorded so getThread can report the thread working this client; the finally block
			// clears it again.
			thread = Thread.currentThread();
		}
		try
		{
			while(true)
			{
				RequestData requestData = null;
				synchronized(this)
				{
					// The empty-queue check and clearing running share one synchronized block, so
					// a caller holding this monitor never sees running still true once the loop
					// has decided to stop.
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				// Runs outside the lock, so isRunning and getThread don't wait on a slow request.
				processNextReq(client.getVHost(), client, requestData.getBuffer(), requestData.getOffset(), requestData.getLen());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + client.getClientId(), e);
			synchronized(this)
			{
				// An exception ends the loop too, and running goes false just as it does when the
				// queue is empty.
				running = false;
			}
		}
		finally
		{
			synchronized(this)
			{
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
