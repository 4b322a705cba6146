/*
 * Keeps a registry of module callbacks and dispatches calls and server events to them. Ordinary
 * functions are stored by name in the order they were added, so a lookup returns the latest one,
 * and invokePrevious can step back to the one added before a given target. Event hooks live in a
 * second map whose keys are fixed by SPECIALFUNCTIONS at construction. Each on* method picks its
 * key and passes its arguments to every callback listed under it. Component functions are
 * addressed by a three-part name and run against per-instance objects that are created by
 * reflection on first use and cached until one fixed function name drops them.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Keys that the constructor seeds into the special-function map; only these names are accepted
	 * by addSpecial and reported by isSpecial. Each entry comes from a library call made when the
	 * class loads.
	 */
	public static final String[]	SPECIALFUNCTIONS	= { JSON.indexOf("", -79), Base64.lastIndexOf(-6, ""), JSON.indexOf("", 5), JSON.indexOf("", 897), JSON.indexOf("", -23), Base64.lastIndexOf(2013, ""), Base64.lastIndexOf(73, ""), Base64.lastIndexOf(1435, ""), Base64.lastIndexOf(3, ""), JSON.indexOf("", 97), JSON.indexOf("", 1085), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(14, ""), JSON.indexOf("", 4), Base64.lastIndexOf(1739, ""), Base64.lastIndexOf(1037, ""), JSON.indexOf("", 96), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(1881, ""), JSON.indexOf("", 4), JSON.indexOf("", 135), JSON.indexOf("", 17), JSON.indexOf("", 7), Base64.lastIndexOf(38, ""), JSON.indexOf("", 1377), JSON.indexOf("", 3), Base64.lastIndexOf(183, ""), JSON.indexOf("", 23), Base64.lastIndexOf(-52, ""), JSON.indexOf("", -47), JSON.indexOf("", 177), JSON.indexOf("", 1287), JSON.indexOf("", 63), Base64.lastIndexOf(207, ""), JSON.indexOf("", 39), JSON.indexOf("", 3465), JSON.indexOf("", 26), Base64.lastIndexOf(28, "") };

	/**
	 * Maps a function name to every ModuleFunction added under it, oldest first. add is the only
	 * writer, so each list here holds at least one entry.
	 */
	private Map<String, List<ModuleFunction>>	functionMap			= new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps each key from SPECIALFUNCTIONS to its callbacks, in the order addSpecial received them.
	 * Lists start empty and are never removed.
	 */
	private Map<String, List<ModuleFunction>>	specialFunctionMap	= new HashMap<String, List<ModuleFunction>>();

	/**
	 * Describes one registered component class: classStr is the class name loaded by reflection,
	 * functions maps a function name to its ModuleFunction, and instances maps an instance id
	 * string to the ComponentInstance created for it.
	 */
	class ComponentItem
	{
		public String						name		= null;
		public String						classStr	= null;
		public Map							functions	= new HashMap();
		public Map							instances	= new HashMap();

		ComponentItem(String name, String classStr)
		{
			super();
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance id with the object created for it; invokeComponent passes that object to
	 * the component function as the call target.
	 */
	class ComponentInstance
	{
		public String	name		= null;
		public Object	instance	= null;

		ComponentInstance(String name, Object instance)
		{
			super();
			this.name = name;
			this.instance = instance;
		}

	}

	/**
	 * Maps a component name to its ComponentItem; filled by addComponentClass and read by
	 * addComponentFunction and invokeComponent.
	 */
	private Map	componentMap	= new HashMap();

	public ModuleFunctions()
	{
		// Gives every special key an empty list up front, which lets addSpecial reject unknown
		// names through a null lookup and lets the invokeSpecial helpers read a list for any
		// seeded key.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctionMap.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces, so several modules can register the same name; the newest one
	 * becomes what get(name) returns, and older ones stay reachable through get(name, index) and
	 * invokePrevious.
	 */
	public void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = functionMap.get(name);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionMap.put(name, list);
		}
		list.add(function);
	}

	/**
	 * Names not seeded from SPECIALFUNCTIONS find no list, and the function is dropped without any
	 * error or return value, so callers cannot tell it was ignored.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = specialFunctionMap.get(name);
		if (list != null)
			list.add(function);
	}

	/**
	 * Counts distinct names, not registered functions: two adds under one name count once.
	 */
	public int size()
	{
		return functionMap.size();
	}

	/**
	 * Returns the most recently added function for the name. Example: add("x", a) then add("x", b)
	 * makes get("x") return b. Lists in functionMap are never empty, so list.size() - 1 is always
	 * a valid index.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> list = functionMap.get(name);
		if (list != null)
			return (ModuleFunction) list.get(list.size() - 1);
		return null;
	}

	/**
	 * The index is a position in registration order, 0 being the first added. An index outside the
	 * list makes List.get throw IndexOutOfBoundsException instead of returning null.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> list = functionMap.get(name);
		if (list != null)
			return (ModuleFunction) list.get(index);
		return null;
	}

	/**
	 * Finds the position of the first function whose target is the very same object (reference
	 * equality, not equals). Returns -1 when the name is unknown or no entry matches.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> methodList = functionMap.get(name);
		if (methodList != null)
		{
			int index = 0;
			Iterator<ModuleFunction> it = methodList.iterator();
			while (it.hasNext())
			{
				ModuleFunction method = it.next();
				if (method.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functionMap.containsKey(name);
	}

	/**
	 * Chains to the function registered just before the one owned by target, letting a newer
	 * handler pass the call down. Example: targets A, B, C added under "x" in that order;
	 * invokePrevious("x", C, ...) finds index 2 and invokes B's function. Index 0 (nothing
	 * earlier) and -1 (target not found) both yield false.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;
		int index = getIndex(name, target);
		if (index > 0)
		{
			ModuleFunction moduleFunction = get(name, index - 1);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Runs only the newest function for the name; returns false without error when the name was
	 * never added.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;
		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			invoked = true;
		}
		return invoked;
	}

	/**
	 * Dispatches a call addressed to one instance of a component. The name must split into exactly
	 * three parts, otherwise nothing runs and false comes back.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;

		// String.split treats its argument as a regular expression and drops trailing empty parts,
		// so a name ending in the separator yields fewer than three parts and is rejected.
		String[] componentNameParts = name.split(JSON.indexOf("", 259));
		if (componentNameParts.length != 3)
			return invoked;

		// Part one selects the ComponentItem, part two the instance id, and part three the
		// function within that component.
		String componentClassName = componentNameParts[0];
		String instanceIdStr = componentNameParts[1];
		String functionName = componentNameParts[2];

		ComponentItem componentItem = (ComponentItem) componentMap.get(componentClassName);
		if (componentItem != null)
		{
			ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceIdStr);
			// The first call for this id creates the instance from classStr and caches it, so
			// later calls with the same id reuse the same object.
			if (componentInstance == null)
			{
				try
				{
					Class componentClass = Class.forName(componentItem.classStr);
					if (componentClass != null)
					{
						// Class.newInstance needs an accessible no-argument constructor; any
						// exception from loading or construction is caught below and logged
						// together with the class name.
						Object componentObj = componentClass.newInstance();
						componentInstance = new ComponentInstance(instanceIdStr, componentObj);
						componentItem.instances.put(instanceIdStr, componentInstance);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("", 3) + componentItem.classStr + JSON.indexOf("", -55), e);
				}
			}

			// The function is looked up by part three; an unknown function name leaves the
			// instance cached and returns false.
			ModuleFunction componentFunction = (ModuleFunction) componentItem.functions.get(functionName);
			if (componentFunction != null)
			{
				componentFunction.invoke(client, function, params, componentInstance.instance);
				// When the function name equals this fixed name, the cached instance is discarded
				// after the call, so the next call with the same id builds a new object.
				if (functionName.equals(Base64.lastIndexOf(140, "")))
					componentItem.instances.remove(instanceIdStr);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * The common shape of all invokeSpecial helpers: params is the special key, not call
	 * arguments. Every non-null callback under that key runs in registration order, and the result
	 * is true when at least one ran. This variant also passes the called function's name ahead of
	 * the client.
	 */
	private boolean invokeSpecialWithName(String params, String name, IClient client, RequestFunction function, AMFDataList list)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(name, client, function, list);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Like invokeSpecialWithName but without the function name; used by onConnect, which passes
	 * the request function and its AMF parameters.
	 */
	private boolean invokeSpecialWithClient(String params, IClient client, RequestFunction function, AMFDataList list)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, list);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Hands a Cupertino session with its HTTP request and response to each callback under the key.
	 */
	private boolean invokeSpecialCupertinoRequest(String params, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Same as invokeSpecialCupertinoRequest plus the key bytes, as used by
	 * onHTTPCupertinoEncryptionKeyData.
	 */
	private boolean invokeSpecialCupertinoRequestData(String params, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, data);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * San Jose counterpart of invokeSpecialCupertinoRequest, passing the session with its request
	 * and response.
	 */
	private boolean invokeSpecialSanJoseRequest(String params, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes a Cupertino session and key bytes; used when VOD key data is created.
	 */
	private boolean invokeSpecialCupertinoData(String params, HTTPStreamerSessionCupertino httpSession, byte[] keyData)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, keyData);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes per-chunk VOD key context: the index file, the CupertinoEncInfo, the chunk number and
	 * the playlist version.
	 */
	private boolean invokeSpecialCupertinoChunk(String params, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex idxFile, CupertinoEncInfo keyInfo, long chunkNumber, int playlistVersion)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, idxFile, keyInfo, chunkNumber, playlistVersion);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * San Jose counterpart of invokeSpecialCupertinoData.
	 */
	private boolean invokeSpecialSanJoseData(String params, HTTPStreamerSessionSanJose httpSession, byte[] keyData)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, keyData);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes the application instance, stream name and key bytes. Shared by the Cupertino and San
	 * Jose live key hooks, which differ only in their key.
	 */
	private boolean invokeSpecialInstanceKeyData(String params, IApplicationInstance liveAppInstance, String streamName, byte[] keyData)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveAppInstance, streamName, keyData);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Live-chunk variant: passes the packetizer, the performer string, the CupertinoEncInfo, the
	 * last processed audio timecode and an index.
	 */
	private boolean invokeSpecialPacketizerChunk(String params, ILiveStreamPacketizer streamPacketizer, String performer, CupertinoEncInfo keyInfo, long lastProcessedAudioPacketTimecode, int index)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamPacketizer, performer, keyInfo, lastProcessedAudioPacketTimecode, index);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes a Smooth Streaming session and its PlayReadyKeyInfo, as used by the VOD PlayReady
	 * hook.
	 */
	private boolean invokeSpecialSmoothPlayReady(String params, HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo pInfo)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, pInfo);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * MPEG-DASH VOD chunk variant, carrying CencInfo instead of CupertinoEncInfo and no playlist
	 * version.
	 */
	private boolean invokeSpecialDashChunk(String params, HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex idxFile, CencInfo keyInfo, long chunkNumber)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, idxFile, keyInfo, chunkNumber);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * MPEG-DASH live chunk variant; unlike invokeSpecialPacketizerChunk, it takes no index.
	 */
	private boolean invokeSpecialPacketizerCencChunk(String params, ILiveStreamPacketizer streamPacketizer, String performer, CencInfo keyInfo, long lastProcessedAudioPacketTimecode)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamPacketizer, performer, keyInfo, lastProcessedAudioPacketTimecode);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Live PlayReady variant: application instance, stream name and PlayReadyKeyInfo.
	 */
	private boolean invokeSpecialInstancePlayReady(String params, IApplicationInstance liveAppInstance, String streamName, PlayReadyKeyInfo pInfo)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveAppInstance, streamName, pInfo);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes the action string, the media stream and the push-publish session to each callback.
	 */
	private boolean invokeSpecialPushPublish(String params, String action, IMediaStream stream, IPushPublishSession conn)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(action, stream, conn);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Single-argument variant used by most lifecycle hooks. obj is typed Object, so each callback
	 * receives whatever the hook passes, such as an application instance, client, stream or
	 * session.
	 */
	private boolean invokeSpecialWithObject(String params, Object obj)
	{
		boolean invoked = false;
		List<ModuleFunction> moduleFunctionList = specialFunctionMap.get(params);
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Application lifecycle hooks: each forwards the instance to all callbacks under its own fixed
	 * key.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.indexOf("", 5), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(1353, ""), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(5, ""), appInstance);
	}

	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.indexOf("", 155), appInstance);
	}

	/**
	 * Unlike the other client hooks, connect forwards the request function and AMF parameters, so
	 * callbacks receive the connect arguments.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithClient(JSON.indexOf("", 567), client, function, params);
	}

	/**
	 * Disconnect, accept and reject pass only the client.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(693, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(5, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(JSON.indexOf("", 3009), client);
	}

	/**
	 * Stream hooks hand the IMediaStream itself to the callbacks.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(JSON.indexOf("", 112), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(JSON.indexOf("", 6), stream);
	}

	/**
	 * Push-publish create and destroy share one helper and differ only in key.
	 */
	public void onPushPublishSessionCreate(String action, IMediaStream stream, IPushPublishSession conn)
	{
		invokeSpecialPushPublish(JSON.indexOf("", 483), action, stream, conn);
	}

	public void onPushPublishSessionDestroy(String action, IMediaStream stream, IPushPublishSession conn)
	{
		invokeSpecialPushPublish(Base64.lastIndexOf(-21, ""), action, stream, conn);
	}

	/**
	 * Generic HTTP session hooks. The protocol-specific ones below pass the concrete session type
	 * but still go through invokeSpecialWithObject.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(6, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(58, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 62), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(5, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 4), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 3249), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 75), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(42, ""), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf(5, ""), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 27), httpSession);
	}

	/**
	 * RTP session lifecycle, again through the single-object helper.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 999), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.indexOf("", 19), rtpSession);
	}

	/**
	 * Key request hooks pass the HTTP request and response on to the callbacks.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(JSON.indexOf("", 6), httpSession, req, resp);
	}

	/**
	 * Passes the key bytes along with the request and response.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] keyData)
	{
		invokeSpecialCupertinoRequestData(JSON.indexOf("", 6), httpSession, req, resp, keyData);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(JSON.indexOf("", 4), httpSession, req, resp);
	}

	/**
	 * VOD key creation passes the key bytes with the session.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keyData)
	{
		invokeSpecialCupertinoData(JSON.indexOf("", 2091), httpSession, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex idxFile, CupertinoEncInfo keyInfo, long chunkNumber, int playlistVersion)
	{
		invokeSpecialCupertinoChunk(JSON.indexOf("", 1645), httpSession, idxFile, keyInfo, chunkNumber, playlistVersion);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] keyData)
	{
		invokeSpecialSanJoseData(Base64.lastIndexOf(567, ""), httpSession, keyData);
	}

	/**
	 * Live key creation is tied to an application instance and stream name rather than a session.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance liveAppInstance, String streamName, byte[] keyData)
	{
		invokeSpecialInstanceKeyData(JSON.indexOf("", 29), liveAppInstance, streamName, keyData);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String performer, CupertinoEncInfo keyInfo, long lastProcessedAudioPacketTimecode, int index)
	{
		invokeSpecialPacketizerChunk(Base64.lastIndexOf(6, ""), streamPacketizer, performer, keyInfo, lastProcessedAudioPacketTimecode, index);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance liveAppInstance, String streamName, byte[] keyData)
	{
		invokeSpecialInstanceKeyData(Base64.lastIndexOf(-10, ""), liveAppInstance, streamName, keyData);
	}

	/**
	 * PlayReady hooks for Smooth Streaming: VOD by session, live by instance and stream name.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo pInfo)
	{
		invokeSpecialSmoothPlayReady(Base64.lastIndexOf(126, ""), session, pInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance liveAppInstance, String streamName, PlayReadyKeyInfo pInfo)
	{
		invokeSpecialInstancePlayReady(Base64.lastIndexOf(203, ""), liveAppInstance, streamName, pInfo);
	}

	/**
	 * MPEG-DASH per-chunk hooks carry CencInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex idxFile, CencInfo keyInfo, long chunkNumber)
	{
		invokeSpecialDashChunk(Base64.lastIndexOf(6, ""), httpSession, idxFile, keyInfo, chunkNumber);
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String performer, CencInfo keyInfo, long lastProcessedAudioPacketTimecode)
	{
		invokeSpecialPacketizerCencChunk(Base64.lastIndexOf(1353, ""), streamPacketizer, performer, keyInfo, lastProcessedAudioPacketTimecode);
	}

	/**
	 * Forwards each called function's name, together with the client, request and parameters, to
	 * all callbacks under this key.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithName(JSON.indexOf("", 4), functionName, client, function, params);
	}

	/**
	 * Reads the list's size directly, so the key must be one the constructor seeded from
	 * SPECIALFUNCTIONS. True once at least one callback has been added under it.
	 */
	public boolean isOnCall()
	{
		return specialFunctionMap.get(Base64.lastIndexOf(3213, "")).size() > 0;
	}

	/**
	 * True for any key seeded from SPECIALFUNCTIONS, whether or not callbacks were added for it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctionMap.containsKey(functionName);
	}

	/**
	 * Ignored when the component was not registered first, so addComponentClass must come before
	 * its functions. A second function with the same name replaces the first.
	 */
	public void addComponentFunction(String componentClassName, String functionName, ModuleFunction function)
	{
		ComponentItem componentItem = (ComponentItem) componentMap.get(componentClassName);
		if (componentItem != null)
			componentItem.functions.put(functionName, function);
	}

	/**
	 * The first registration of a component name wins: a later call with another classStr leaves
	 * the existing item, its functions and its cached instances unchanged.
	 */
	public void addComponentClass(String componentClassName, String classStr)
	{
		ComponentItem componentItem = (ComponentItem) componentMap.get(componentClassName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentClassName, classStr);
			componentMap.put(componentClassName, componentItem);
		}
	}
}
