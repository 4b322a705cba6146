/*
 * Wraps one module method, found by reflection, together with the object it runs on, so that
 * server events can be passed into modules through typed invoke overloads. Each overload passes
 * its arguments, in order, to Method.invoke on the stored target; one overload uses an object
 * given by the caller instead. The stored Method must therefore take exactly those parameter types
 * in that order. Any Exception from the call is caught and logged with the stored function name.
 * That includes a signature mismatch and a module failure wrapped by reflection. Nothing is
 * returned or rethrown.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction   
{
	Class<?> 	targetClass = null;
	/**
	 * Every overload calls this one method. A parameter mismatch shows up only at run time, as an
	 * IllegalArgumentException that the overload catches and logs.
	 */
	Method 		method = null;
	/**
	 * Appears only in error log messages; it plays no part in choosing or calling the method.
	 */
	String 		functionName = null;
	/**
	 * The receiver for Method.invoke. For a static method, reflection ignores it, so it may be
	 * null.
	 */
	Object 		target = null;
	
	public ModuleFunction(Class<?> targetClass, Method m, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = m;
		this.functionName = functionName;
		this.target = target;
	}

	public void invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The caller's functionName is passed to the module as the first argument. The log
			// below reports the stored name instead, and the two can differ.
			method.invoke(target, functionName, client, function, params);
		}
		catch(Exception e)
		{
			// The message is the string Base64.lastIndexOf returns for these arguments, then the
			// stored name and a closing parenthesis. The exception is passed to the logger as
			// well, and for an InvocationTargetException the module's own failure is its cause.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(561, "x|e{~s?") + this.functionName + ")", e);
		}
	}

	// invokes the method on the given object instead of the stored target
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object object)
	{
		try
		{
			// A null object works only if the method is static; otherwise the NullPointerException
			// from Method.invoke is caught and logged here.
			method.invoke(object, client, function, params);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("ushp+$j", 60) + this.functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(74, "#%:\"%*x") + this.functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] m3u8Bytes)
	{
		try
		{
			// The byte array goes to the method as one argument, not spread into varargs, because
			// it follows other arguments.
			method.invoke(target, httpStreamerSession, req, resp, m3u8Bytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(65, "(,5+.#o") + this.functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Java picks this overload instead of the Cupertino three-argument one by the
			// compile-time type of the session; both pass along the same three values.
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("cezbej8", 42) + this.functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] keyBuffer)
	{
		try
		{
			method.invoke(target, httpStreamerSession, keyBuffer);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(68, "-+0(#,b") + this.functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex streamCupertinoIndex, CupertinoEncInfo encInfo, long index, int duration)
	{
		try
		{
			// index and duration are boxed to Long and Integer for the varargs call. Reflection
			// unboxes them again, so the method may declare long and int parameters.
			method.invoke(target, httpSessionCupertino, streamCupertinoIndex, encInfo, index, duration);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("kmrjmb ", -94) + this.functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] keyBuffer)
	{
		try
		{
			method.invoke(target, httpStreamerSession, keyBuffer);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("zzcy|}1", 51) + this.functionName + ")", e);
		}
	}
	
	public void invoke(IApplicationInstance appInstance, String fileName, byte[] buffer)
	{
		try
		{
			method.invoke(target, appInstance, fileName, buffer);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(1881, "04-36;w") + this.functionName + ")", e);
		}
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long keyReqId1, int bitrate)
	{
		try
		{
			// keyReqId1 and bitrate are boxed and then unboxed in the same way as in the Cupertino
			// overload with index and duration.
			method.invoke(target, liveStreamPacketizer, streamName, encInfo, keyReqId1, bitrate);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("vnwmha-", 287) + this.functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, httpStreamerSession, keyInfo);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(63, "v.7-(!m") + this.functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionMPEGDash httpSessionMPEGDash, IHTTPStreamerMPEGDashIndex streamMPEGDashIndex, CencInfo cencInfo, long seg_number)
	{
		try
		{
			method.invoke(target, httpSessionMPEGDash, streamMPEGDashIndex, cencInfo, seg_number);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(5, "lhqgbo#") + this.functionName + ")", e);
		}
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long requestId)
	{
		try
		{
			method.invoke(target, liveStreamPacketizer, streamName, cencInfo, requestId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(85, "<8!72?s") + this.functionName + ")", e);
		}
	}

	public void invoke(String coreServiceName, IMediaStream mediaStream, IPushPublishSession pushPublishSession)
	{
		try
		{
			method.invoke(target, coreServiceName, mediaStream, pushPublishSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(153, "ptmsv{7") + this.functionName + ")", e);
		}
	}

	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, appInstance, streamName, keyInfo);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("\"\";!$5y", -21) + this.functionName + ")", e);
		}
	}

	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Unlike the four-argument form that ends in an Object, this one always calls the
			// stored target.
			method.invoke(target, client, function, params);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.indexOf("kmrjmb ", 2) + this.functionName + ")", e);
		}
	}

	public void invoke(Object object)
	{
		try
		{
			// Because object has static type Object, it is wrapped into a one-element argument
			// array, even when it is null or is itself an array. The method must therefore take
			// exactly one parameter.
			method.invoke(target, object);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(160, "iotlo`.") + this.functionName + ")", e);
		}
	}
}
