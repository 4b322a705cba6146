package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends the datagrams of its connections on an executor, one at a time in the order they were handed to it; the
 * bytes are copied, so the caller may reuse its buffer.
 */
public class UDPSender implements Runnable
{
	private static class Message
	{
		IUDPSender connection;
		byte[] data;

		Message(IUDPSender connection, byte[] data)
		{
			this.connection = connection;
			this.data = data;
		}
	}

	private Executor executor;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender connection, byte[] buffer, int offset, int length)
	{
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		synchronized (queue)
		{
			queue.add(new Message(connection, data));
			if (scheduled)
				return;
			scheduled = true;
		}
		if (executor == null)
			run();
		else
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: " + e.toString(), e);
				run();
			}
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			Message message;
			synchronized (queue)
			{
				message = queue.poll();
				if (message == null)
				{
					scheduled = false;
					return;
				}
			}
			message.connection.handleSendMessage(message.data, 0, message.data.length);
		}
	}
}
