/*
 * Dispatches each complete RTMP message a client sent by its type; partial messages and unknown
 * types are skipped. Calls go to processCall, which tries connect, then the results of the
 * server's own calls, then the application's module functions and components, and last the stream.
 * Each message runs in its own try block, so a failure is logged with the client id and message
 * type, and the rest of the list still runs.
 */
package com.lanteza.wms.request;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Carries out the messages a client sent: calls (connect, results of the server's own calls, and module
 * functions by name), data messages to the stream they name, and shared object events.
 * NetConnectionProcessFunctions is its twin for the connections this server opens.
 */
public class RequestProcessFunctions
{
	public static final String CALL_CONNECT = "connect";
	public static final String CALL_RESULT = "_result";
	public static final String CALL_ERROR = "_error";

	// shared object events a client sends
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_SET = 3;
	public static final int SO_SEND = 6;
	public static final int SO_DELETE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction)iter.next();
			if (function.isPartial())
				continue;
			try
			{
				switch (function.getType())
				{
					case 20:
					case 17:
						processCall(vhost, client, function);
						break;
					case 18:
					case 15:
						IMediaStream stream = getStream(client, function.getSrc());
						if (stream != null)
							stream.handleCallback(function);
						break;
					case 19:
					case 16:
						processSharedObject(client, function);
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions: client " + client.getClientId() + " message type " + function.getType(), e);
			}
		}
	}

	private static IMediaStream getStream(Client client, int src)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Stream id 0 is the connection itself, and a client without an application instance has
		// no streams, so both give null.
		if (src <= 0 || appInstance == null)
			return null;
		return appInstance.getStreams().getStream(client, src);
	}

	private static void processCall(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A call must start with its name as an AMF string; anything else, including an empty
		// body, is dropped without a reply.
		if (params.size() == 0 || params.getType(0) != AMFData.DATA_TYPE_STRING)
			return;
		String name = params.getString(0);
		if (name.equals(CALL_CONNECT))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}
		if (name.equals(CALL_RESULT) || name.equals(CALL_ERROR))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// invoke is tried first and invokeComponent only if it returns false; a true from either
		// ends the call.
		if (modFunctions.invoke(name, client, function, params) || modFunctions.invokeComponent(name, client, function, params))
			return;
		IMediaStream stream = getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
		else
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler for " + name + " of client " + client.getClientId());
		// Slot 1 is the call id. A positive id means the client waits for an answer, so with no
		// handler and no stream it gets an _error with that id: an unknown call with id 3 gets
		// _error 3, while id 0 gets nothing.
		if (stream == null && params.getDouble(1) > 0)
			ModuleBase.sendError(client, 0, CALL_ERROR, params.getDouble(1), "NetConnection.Call.Failed", "no handler for " + name);
	}

	/**
	 * A shared object message: its name, version, flags (2: persistent) and four spare bytes, then
	 * events (type byte, four byte length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function) throws Exception
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;
		byte[] data = function.getData();
		// An AMF3 shared object message (type 16) may begin with a 0 format byte, which is skipped
		// the way getMessage skips it for calls.
		int offset = function.getType() == 16 && data.length > 0 && data[0] == 0 ? 1 : 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		String soName = in.readUTF();
		in.readInt();
		// Only bit 2 of the flags counts: flags 2 or 3 pick the persistent set of shared objects,
		// 0 or 1 the transient one.
		boolean persistent = (in.readInt() & 2) != 0;
		in.readInt();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
		// so may be null here; only a use event creates the object, and later events in the same
		// message then see it.
		ISharedObject so = sharedObjects.get(soName);
		boolean[] access = SharedObject.getAccess(client, soName);
		// An event header takes five bytes (a type byte plus a four byte length), so a shorter
		// tail ends the loop.
		while (in.available() >= 5)
		{
			int event = in.readUnsignedByte();
			int len = in.readInt();
			// The body is capped at the bytes left: a length of 40 with 12 bytes left reads 12, so
			// readFully never runs past the message.
			byte[] body = new byte[Math.min(len, in.available())];
			in.readFully(body);
			DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
			switch (event)
			{
				case SO_USE:
					// Without read access a use is ignored and the client is not added.
					if (!access[SharedObject.READACCESS])
						break;
					if (so == null)
						so = sharedObjects.getOrCreate(soName);
					so.addClient(client);
					break;
				case SO_RELEASE:
					if (so != null)
						so.removeClient(client);
					break;
				case SO_SET:
				case SO_DELETE:
				{
					// A set or delete on an object that doesn't exist yet does nothing.
					String slot = bodyIn.readUTF();
					if (so == null)
						break;
					if (!access[SharedObject.WRITEACCESS])
						SharedObject.writeError(client, soName, persistent, slot, event == SO_DELETE);
					else if (event == SO_DELETE)
						so.deleteSlot(client, slot);
					else
					{
						byte[] value = new byte[bodyIn.available()];
						bodyIn.readFully(value);
						so.setSlotValue(client, slot, value);
					}
					break;
				}
				case SO_SEND:
				{
					// A send body starts with an AMF0 type marker. Only a string handler name is
					// accepted, and the remaining bytes are passed on unparsed as the handler's
					// arguments.
					if (so == null || bodyIn.readUnsignedByte() != AMFData.DATA_TYPE_STRING)
						break;
					String handlerName = bodyIn.readUTF();
					byte[] args = new byte[bodyIn.available()];
					bodyIn.readFully(args);
					so.sendInternal(client, handlerName, args);
					break;
				}
				default:
					break;
			}
		}
	}
}
