/*
 * Handles the stream commands a connected client sends. Each public static method takes the
 * client, the incoming RequestFunction and its AMF parameter list, reads its arguments from index
 * 3 onward, and acts on the application instance's MediaStreamMap. A stream is addressed either by
 * function.getSrc() or by a numeric argument. Names go through alias resolution,
 * ModuleUtils.decodeStreamExtension and a trailing-part split before use. Replies go out either
 * directly through sendResult or as ResponseFunction status objects queued on
 * client.getRespFunctions(). Most handlers that change a stream do so inside synchronized(stream);
 * play and play2 route to the private switch, stop and play helpers by mode.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Holds no fields. Every handler except getStreamBitrate is static, so all state these commands
 * touch lives in the client, the application's MediaStreamMap and the streams it hands out.
 */
public class ModuleCore extends ModuleBase
{


	/**
	 * Allocates a new stream for the client and replies with its id. The id comes from
	 * getNextStreamIndex, and getStream with create=true builds the stream under that id. The id
	 * is stored as the client's last stream id before the reply, so a following getLastStreamId
	 * returns it. The log entry is written only when a stream exists and the client is still
	 * connected; the id is recorded and sent back either way.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamid, true);
		if (stream != null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", -31-17), "", 200, JSON.indexOf("", 62-(-26))+client.getStreamType()+JSON.indexOf("", 41-5)+streamid);
		((Client)client).setLastStreamId(streamid);
		sendResult(client, params, streamid);
	}


	/**
	 * Recreates the stream at a client-chosen id. The id is params[3] when that is AMF type 0,
	 * read as a Double and truncated, so 3.9 becomes 3. Any other argument leaves the id at 0 and
	 * the method does nothing. No reply is sent in any case.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = 0;
		if (params.size() >= 4){
			AMFData param = params.get(3);
			if (param.getType() == 0){
				streamid = ((Double)param.getValue()).intValue();
			} 
		} 
		// An existing stream under this id is closed and removed first, so that getStream(...,
		// true) builds a fresh stream instead of returning the old one.
		if (streamid > 0){
			IMediaStream stream = streams.getStream(client, streamid);
			if (stream != null){
				((Client)client).closeOpenStream(stream);
				streams.removeStream(client, streamid);
			} 
			stream = streams.getStream(client, streamid, true);
			if (stream != null){
				// As in createStream, only a connected client is logged, but the last stream id is
				// updated whenever the stream was created.
				if (client.isConnected())
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 59*31), "", 200, Base64.lastIndexOf((53-(-9)), "")+client.getStreamType()+Base64.lastIndexOf((-66-37), "")+streamid);
				((Client)client).setLastStreamId(streamid);
			} 
		} 
	}


	/**
	 * Frees a stream name so it can be published again. The name at params[3] is split into base
	 * name and extension, and a trailing part may then be cut off. If a stream with that name
	 * exists and has an owning client, that client's open stream is closed; otherwise the name
	 * entry is cleared from the map directly.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.lastIndexOf((998/156), "");
		if (params.size() >= 4){
			String streamName = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String streamNameBase = "";
			String streamExt = MediaStream.BASE_STREAM_EXT;
			if (streamName != null){
				String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamvals[0];
				streamExt = streamvals[1];
				
				// When the name contains the marker string, noCloak is set and the name is kept
				// whole. Otherwise the text from qsi on is split off and only the leading part is
				// used for the lookup. The same split recurs in publish, play, play2, the FC
				// handlers and the length and bitrate queries.
				boolean noCloak = streamName.indexOf(JSON.indexOf("", 1594/240)) >= 0;
				int qsi = streamName.indexOf("");
				if (!noCloak && qsi >= 0){
					String cloakStr = streamName.substring(qsi+1);
					streamName = streamName.substring(0, qsi);
				} 
			} 
			// noStream stays true when no stream or no owning client is found, and clearStreamName
			// then handles a name that has no live stream behind it.
			boolean noStream = true;
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null){
				IClient streamClient = stream.getClient();
				if (streamClient != null){
					// A failure while closing is logged with the stream name and swallowed.
					// noStream is still set to false, so the name is not cleared in that case.
					try{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch(Exception e){
						getLogger().error(JSON.indexOf("", 47-35)+streamName+JSON.indexOf("", -15-48), e);
					}

					noStream = false;
				} 
			} 
			if (noStream)
				streams.clearStreamName(streamName);
		} 
	}


	/**
	 * Replies with the id stored by the most recent createStream, or by an initStream that created
	 * its stream, on this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int streamId = ((Client)client).getLastStreamId();
		sendResult(client, params, streamId);
	}


	/**
	 * Closes and removes the stream whose id is a numeric params[3], truncated to int. A missing,
	 * non-numeric or non-positive id leaves everything as it is. Unlike initStream, no fresh
	 * stream is created afterwards.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamid = 0;
		if (params.size() >= 4){
			AMFData param = params.get(3);
			if (param.getType() == 0){
				streamid = ((Double)param.getValue()).intValue();
			} 
		} 
		if (streamid > 0){
			IMediaStream stream = streams.getStream(client, streamid);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, streamid);
		} 
	}


	/**
	 * Starts or stops publishing on the stream addressed by function.getSrc(). A string params[3]
	 * is the stream name; after trimming, two specific names compared case-insensitively count as
	 * no name. A missing or non-string name leads to the else branch, which closes the client's
	 * stream at srcId. With a name, access is checked under the stream lock and a status reply is
	 * queued whether or not access is granted.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String queryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;
		int srcId = function.getSrc();
		if (params.size() >= 4){
			AMFData streamNameParam = params.get(3);
			// Only AMF type 2 is taken as the name; any other type leaves streamName null.
			if (streamNameParam.getType() == 2){
				streamName = (String)streamNameParam.getValue();
				if (streamName != null){
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(JSON.indexOf("", 47*21)) || streamName.equalsIgnoreCase(Base64.lastIndexOf((-33-(-55)), "")))
						streamName = null;
				} 
			} 
		} 
		if (streamName != null){
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(Base64.lastIndexOf((761/135), "")) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			// publishType defaults to 1 (not recorded). isAppend starts from the stream's current
			// flag, so an earlier append setting carries over unless params[4] changes it.
			IClient motherClient = null;
			IMediaStream stream = streams.getStream(client, srcId);
			int publishType = 1;
			boolean isAppend = stream == null ? false : stream.isAppend();
			// params[4], when a string, is split on a separator string and only its first token
			// counts. Either of two values makes publishType 2, which later sets the record flag;
			// a third value sets isAppend. For example, a first token matching the append value
			// keeps publishType 1 but sets isAppend true.
			if (params.size() >= 5){
				AMFData publishTypeParam = params.get(4);
				if (publishTypeParam.getType() == 2){
					String[] publishTypeArray = ((String)publishTypeParam.getValue()).split(Base64.lastIndexOf((-14-11), ""));
					if (publishTypeArray.length > 0){
						if (publishTypeArray[0].compareToIgnoreCase(Base64.lastIndexOf((1196/175), "")) == 0 || publishTypeArray[0].compareToIgnoreCase(JSON.indexOf("", -22-(-18))) == 0)
							publishType = 2;
						if (publishTypeArray[0].compareToIgnoreCase(JSON.indexOf("", 28+14)) == 0)
							isAppend = true;
					} 
				} 
			} 
			// If no stream exists at srcId, nothing is queued and no state changes.
			if (stream != null){
				synchronized (stream){
					// access[1] is the flag that gates publishing here; the private play, stop and
					// switch helpers test access[0] instead.
					boolean[] access = stream.getAccess(client, streamName);
					ResponseFunction respFunc = null;
					// respFunc is built for the stream's own client and response object and is
					// queued in both branches, carrying either the granted or the denied status
					// object.
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.lastIndexOf((35+9), ""), 0.0);
					respFunc.setSrc(srcId);
					if (access[1]){
						// The status object carries four keys: two fixed values, a text built
						// around the stream name, and the client id as a number.
						AMFDataObj clientObj = new AMFDataObj();
						clientObj.put(JSON.indexOf("", 27*41), new AMFDataItem(JSON.indexOf("", 54+85)));
						clientObj.put(JSON.indexOf("", -40-(-57)), new AMFDataItem(Base64.lastIndexOf((730/166), "")));
						clientObj.put(Base64.lastIndexOf((31*45), ""), new AMFDataItem(JSON.indexOf("", 31+19)+streamName+""));
						clientObj.put(JSON.indexOf("", 85-42), new AMFDataItem(clientId));
						respFunc.addBody(clientObj);
						{
							// On success an extra ResponseFunction holding an empty byte array
							// with doBreak set is also queued for the requesting client, and the
							// stream is marked to send a publish-stop log event later.
							byte[] testBytes = new byte[]{};
							ResponseFunction respFDKClass = new ResponseFunction(client);
							respFDKClass.addBytes(testBytes);
							respFDKClass.doBreak = true;
							respFuncs.add(respFDKClass);
						} 
						stream.setSendPublishStopLogEvent(true);
					} else {
						AMFDataObj clientObj = new AMFDataObj();
						clientObj.put(JSON.indexOf("", 971/237), new AMFDataItem(JSON.indexOf("", 31*43)));
						clientObj.put(Base64.lastIndexOf((20+88), ""), new AMFDataItem(JSON.indexOf("", -49-49)));
						clientObj.put(Base64.lastIndexOf((39*9), ""), new AMFDataItem(Base64.lastIndexOf((1018/185), "")+streamName+""));
						clientObj.put(JSON.indexOf("", 43-31), new AMFDataItem(clientId));
						respFunc.addBody(clientObj);
					} 
					// The status reply is queued before the stream's state is changed, so the
					// client receives it ahead of any record status added below.
					respFuncs.add(respFunc);
					// The stream is set up in full before startPublishing runs: open, record,
					// append, name, extension, query string, and its place in the client's publish
					// list.
					if (access[1]){
						stream.setOpen(true);
						stream.setRecord(publishType == 2);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						((Client)client).addPublishStreams(stream);
						if (access[1]){
							// Recording (publishType 2) queues a second status reply and marks the
							// stream for a record-stop log event. Any other type instead calls
							// notifyPlayPublish on the stream map for the new stream.
							switch (publishType){
								case 2:						{
										ResponseFunction respFunc2 = null;
										respFunc2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
										respFunc2.createDefaultMessage(JSON.indexOf("", 33*17), 0.0);
										respFunc2.setSrc(srcId);
										AMFDataObj clientObj = new AMFDataObj();
										clientObj.put(JSON.indexOf("", 87+79), new AMFDataItem(Base64.lastIndexOf((96+99), "")));
										clientObj.put(Base64.lastIndexOf((16-61), ""), new AMFDataItem(JSON.indexOf("", 13*35)));
										clientObj.put(JSON.indexOf("", 45*41), new AMFDataItem(Base64.lastIndexOf((1-63), "")+streamName+""));
										clientObj.put(JSON.indexOf("", -8-25), new AMFDataItem(clientId));
										respFunc2.addBody(clientObj);
										respFuncs.add(respFunc2);
										stream.setSendRecordStopLogEvent(true);
									} break;
								default:						{
										streams.notifyPlayPublish(stream);
									} break;
							} 
						} 
						// Two log entries are written for a recorded publish and one otherwise.
						// notifyActionPublish comes last and carries the record and append flags.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (Base64.lastIndexOf((15-7), "")), "", 200, streamName);
						if (publishType == 2)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (Base64.lastIndexOf((50-(-34)), "")), "", 200, streamName);
						stream.notifyActionPublish(streamName, publishType == 2, isAppend);
					} else {
						// The 401 entry records the denied publish under the requested name.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (Base64.lastIndexOf((1320/196), "")), "", 401, streamName);
					} 
				} 
			} 
		} else {
			// No usable name is treated as an unpublish of whatever stream sits at srcId.
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null)
				((Client)client).closeOpenStream(stream);
		} 
	}


	/**
	 * Accepts the command with an empty body: no state changes and no reply is queued.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{}
	
	
	/**
	 * Applies a switch (modes 12 and 13 from play or play2) to an existing stream. If access[0] is
	 * granted, the stream's switchName does the work with all the play arguments. Otherwise a
	 * denial status is queued to the stream's client at the stream's src id and a 401 is logged. A
	 * null stream is ignored without any reply.
	 */
	private static void switchNamedStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int rangeUTCTime)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance httpclientApp = getAppInstance(client);
		if (stream != null){
			synchronized (stream){
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0]){
					stream.switchName(streamName, oldStreamName, streamExt, queryStr, start, len, rangeUTCTime);
				} else {
					ResponseFunction respFunc = null;
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.lastIndexOf((279/76), ""), 0.0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj clientObj = null;
					clientObj = new AMFDataObj();
					clientObj.put(Base64.lastIndexOf((113+86), ""), new AMFDataItem(JSON.indexOf("", -52-56)));
					clientObj.put(JSON.indexOf("", 6+90), new AMFDataItem(JSON.indexOf("", 5*49)));
					clientObj.put(Base64.lastIndexOf((1157/181), ""), new AMFDataItem(Base64.lastIndexOf((959/171), "")+streamName+""));
					clientObj.put(Base64.lastIndexOf((18-3), ""), new AMFDataItem(clientId));
					respFunc.addBody(clientObj);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (JSON.indexOf("", 224/35)), "", 401, streamName);
				} 
			} 
		} 
	}


	/**
	 * Same shape as switchNamedStream but for mode 10: granted access calls stopName with the same
	 * arguments, and a denial queues the same kind of status object and 401 log entry.
	 */
	private static void stopNamedStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int rangeUTCTime)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance httpclientApp = getAppInstance(client);
		if (stream != null){
			synchronized (stream){
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0]){
					stream.stopName(streamName, oldStreamName, streamExt, queryStr, start, len, rangeUTCTime);
				} else {
					ResponseFunction respFunc = null;
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.indexOf("", 211/43), 0.0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj clientObj = null;
					clientObj = new AMFDataObj();
					clientObj.put(JSON.indexOf("", 145/39), new AMFDataItem(Base64.lastIndexOf((49*47), "")));
					clientObj.put(Base64.lastIndexOf((1060/152), ""), new AMFDataItem(Base64.lastIndexOf((53+100), "")));
					clientObj.put(Base64.lastIndexOf((957/246), ""), new AMFDataItem(Base64.lastIndexOf((63*63), "")+streamName+""));
					clientObj.put(Base64.lastIndexOf((37*35), ""), new AMFDataItem(clientId));
					respFunc.addBody(clientObj);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (JSON.indexOf("", 9*15)), "", 401, streamName);
				} 
			} 
		} 
	}


	/**
	 * Opens the stream for playback under the given name after the access[0] check. setName
	 * receives all the range arguments. The name is then read back from the stream, and that
	 * value, not the argument, is registered with addPlayStreamByName.
	 */
	private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String queryStr, double start, double len, int rangeUTCTime)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance httpclientApp = getAppInstance(client);
		if (stream != null){
			synchronized (stream){
				boolean[] access = stream.getAccess(client, streamName);
				if (access[0]){
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, oldStreamName, streamExt, queryStr, start, len, rangeUTCTime);
					streamName = stream.getName();
					IMediaStreamPlay player = stream.getPlayer();
					// Modes 1 and 3 start playback. Fast-play settings move from the client to the
					// stream and are cleared on the client, the stream joins the client's play
					// list, and the player is reset with true, interrupted and restarted before
					// the stream is registered by name. Modes 0 and 2 only reset the player with
					// false. Any other mode leaves the stream open and playing-flagged with its
					// name set, but starts nothing.
					switch (rangeUTCTime){
						case 1:						case 3:						{
								stream.setFastPlaySettings(client.getFastPlaySettings());
								client.clearFastPlaySettings();
								((Client)client).addPlayStreams(stream);
								if (player != null){
									player.reset(true);
									player.interruptPlay();
									player.startPlay();
								} 
								httpclientApp.addPlayStreamByName(stream, streamName);
							} break;
						case 0:						case 2:						{
								if (player != null)
									player.reset(false);
							} break;
					} 
				} else {
					// The denied path queues the same status structure as the switch and stop
					// helpers, addressed to the stream's src id.
					ResponseFunction respFunc = null;
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.lastIndexOf((9*5), ""), 0.0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj clientObj = null;
					clientObj = new AMFDataObj();
					clientObj.put(JSON.indexOf("", 11*23), new AMFDataItem(JSON.indexOf("", 81+33)));
					clientObj.put(Base64.lastIndexOf((271/76), ""), new AMFDataItem(JSON.indexOf("", -38-30)));
					clientObj.put(JSON.indexOf("", 13*61), new AMFDataItem(Base64.lastIndexOf((53*13), "")+streamName+""));
					clientObj.put(Base64.lastIndexOf((46+78), ""), new AMFDataItem(clientId));
					respFunc.addBody(clientObj);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (JSON.indexOf("", 57*61)), "", 401, streamName);
				} 
			} 
		} 
	}


	/**
	 * Handles a play2 request whose params[3] is an AMF object (type 3). Keys in that object
	 * supply the new name, an old name, start, len and a mode string. The mode picks rangeUTCTime,
	 * which then routes to switch (12 or 13), stop (10) or play (anything else). Exceptions
	 * anywhere are logged and swallowed, so a request that fails gets no reply.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try{
			if (params.size() > 3){
				AMFData param3 = params.get(3);
				if (param3.getType() == 3){
					AMFDataObj renameObj = params.getObject(3);
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
					String streamName = Base64.lastIndexOf((-33-17), "");
					String oldName = null;
					// Defaults apply when keys are absent: start -2, len -1 and mode 1, so a
					// request carrying only a name plays it with mode 1.
					double start = -2;
					double len = -1;
					int rangeUTCTime = 1;
					boolean accessGranted = true;
					int srcId = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					IMediaStream stream = appInstance.getStreams().getStream(client, srcId);
					ResponseFunctions respFuncs = client.getRespFunctions();
					double clientId = client.getClientId();
					// The name is passed through internalResolvePlayAlias. A null result means the
					// alias is refused: a denial status naming the original request is queued, and
					// accessGranted becomes false so no helper is called later.
					if (renameObj.containsKey(JSON.indexOf("", 1026/210))){
						streamName = renameObj.getString(JSON.indexOf("", 1039/182));
						if (streamName != null){
							String origStreamName = streamName;
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
							if (streamName == null){
								ResponseFunction respFunc = null;
								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(Base64.lastIndexOf((-42-(-60)), ""), 0.0);
								respFunc.setSrc(stream.getSrc());
								AMFDataObj clientObj = null;
								clientObj = new AMFDataObj();
								clientObj.put(Base64.lastIndexOf((111+125), ""), new AMFDataItem(Base64.lastIndexOf((63*59), "")));
								clientObj.put(Base64.lastIndexOf((698/121), ""), new AMFDataItem(JSON.indexOf("", 69-47)));
								clientObj.put(Base64.lastIndexOf((689/117), ""), new AMFDataItem(Base64.lastIndexOf((47*13), "")+origStreamName+""));
								clientObj.put(Base64.lastIndexOf((118+73), ""), new AMFDataItem(clientId));
								respFunc.addBody(clientObj);
								respFuncs.add(respFunc);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, (Base64.lastIndexOf((351/57), "")), "", 401, streamName);
								accessGranted = false;
							} 
						} 
						// A resolved name is split into base name and extension, and an optional
						// trailing part moves into queryStr.
						if (streamName != null){
							String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = streamvals[0];
							streamExt = streamvals[1];
							
							boolean noCloak = streamName.indexOf(JSON.indexOf("", 1486/226)) >= 0;
							int qsi = streamName.indexOf("");
							if (!noCloak && qsi >= 0){
								String cloakStr = streamName.substring(qsi+1);
								streamName = streamName.substring(0, qsi);
								queryStr = cloakStr;
							} 
						} 
					} 
					// The old name gets the same treatment, but its extension and trailing part
					// are discarded; only its base name reaches the helpers.
					if (renameObj.containsKey(Base64.lastIndexOf((1-(-51)), "")))
					{
						oldName = renameObj.getString(JSON.indexOf("", -18-32));
						if (oldName != null){
							String[] streamvals = ModuleUtils.decodeStreamExtension(oldName, streamExt);
							oldName = streamvals[0];
							
							boolean noCloak = oldName.indexOf(Base64.lastIndexOf((51*9), "")) >= 0;
							int qsi = oldName.indexOf("");
							if (!noCloak && qsi >= 0)
								oldName = oldName.substring(0, qsi);
						} 
					} 
					// len and start are read with getInt, so fractional values are truncated
					// before they are widened back to double; 2.75 arrives as 2.0.
					if (renameObj.containsKey(JSON.indexOf("", 617/133)))
						len = renameObj.getInt(JSON.indexOf("", 11+58));
					if (renameObj.containsKey(Base64.lastIndexOf((49*47), "")))
						start = renameObj.getInt(Base64.lastIndexOf((370/83), ""));
					// Five mode strings map to 0, 1, 10, 12 and 13; an unknown or null mode keeps
					// the default 1.
					if (renameObj.containsKey(Base64.lastIndexOf((59*39), ""))){
						String mode = renameObj.getString(JSON.indexOf("", 31*45));
						if (mode != null){
							if (mode.equalsIgnoreCase(JSON.indexOf("", 121+21)))
								rangeUTCTime = 0;
							else if (mode.equalsIgnoreCase(Base64.lastIndexOf((679/123), "")))
								rangeUTCTime = 1;
							else if (mode.equalsIgnoreCase(JSON.indexOf("", 19+14)))
								rangeUTCTime = 10;
							else if (mode.equalsIgnoreCase(JSON.indexOf("", 104-14)))
								rangeUTCTime = 12;
							else if (mode.equalsIgnoreCase(Base64.lastIndexOf((-54-53), "")))
								rangeUTCTime = 13;
						} 
					} 
					// The empty first branch makes a refused alias skip dispatch entirely; its
					// denial reply was already queued above.
					if (!accessGranted){
					} else if (rangeUTCTime == 12 || rangeUTCTime == 13)
						switchNamedStream(client, stream, streamName, oldName, streamExt, queryStr, start, len, rangeUTCTime);
					else if (rangeUTCTime == 10)
						stopNamedStream(client, stream, streamName, oldName, streamExt, queryStr, start, len, rangeUTCTime);

					else
						playNamedStream(client, stream, streamName, oldName, streamExt, queryStr, start, len, rangeUTCTime);
				} 
			} 
		}
		catch(Exception e){
			getLogger().error(Base64.lastIndexOf((916/131), ""), e);
		}

	}


	/**
	 * Handles the plain play command. params[3] must be a string name and goes through alias
	 * resolution, extension decoding and the trailing-part split as in play2. params[4] then gives
	 * seekToTime, params[5] rangeTime and params[6] the play mode, and the mode routes to the same
	 * three helpers as play2. Exceptions are logged and swallowed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		JSON.indexOf("", 68+62);
		String streamName = null;
		String oldName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		// seekToTime -2 and rangeTime -1 are passed on when those arguments are absent or not
		// numbers; playMode defaults to 1.
		double seekToTime = -2;
		double rangeTime = -1;
		int srcId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, srcId);
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		int playMode = 1;
		String queryStr = "";
		try{
			if (params.size() > 3){
				AMFData param3 = params.get(3);
				if (param3.getType() == 2){
					boolean accessGranted = true;
					streamName = (String)param3.getValue();
					if (streamName != null){
						String origStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						// A refused alias queues a denial status to the stream's client and logs
						// 401; accessGranted then blocks the rest of the method.
						if (streamName == null){
							ResponseFunction respFunc = null;
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(JSON.indexOf("", 98+95), 0.0);
							respFunc.setSrc(stream.getSrc());
							AMFDataObj clientObj = null;
							clientObj = new AMFDataObj();
							clientObj.put(JSON.indexOf("", 69+123), new AMFDataItem(JSON.indexOf("", 699/159)));
							clientObj.put(JSON.indexOf("", 29-(-56)), new AMFDataItem(JSON.indexOf("", 90-68)));
							clientObj.put(Base64.lastIndexOf((23*37), ""), new AMFDataItem(Base64.lastIndexOf((41*29), "")+origStreamName+""));
							clientObj.put(JSON.indexOf("", 29*37), new AMFDataItem(clientId));
							respFunc.addBody(clientObj);
							respFuncs.add(respFunc);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 21*5), "", 401, streamName);
							accessGranted = false;
						} 
					} 
					if (streamName != null){
						String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamvals[0];
						streamExt = streamvals[1];
						
					} 
					if (!accessGranted){
					} else {
						// Same trailing-part split as in publish; the cut-off text becomes
						// queryStr.
						boolean noCloak = streamName.indexOf(Base64.lastIndexOf((1157/246), "")) >= 0;
						int qsi = streamName.indexOf("");
						if (!noCloak && qsi >= 0){
							String cloakStr = streamName.substring(qsi+1);
							streamName = streamName.substring(0, qsi);
							queryStr = cloakStr;
						} 
						if (streamName == null)
							streamName = JSON.indexOf("", 11*29);
						// Each optional argument is used only if present and numeric (type 0); a
						// value of another type keeps its default.
						if (params.size() > 4){
							AMFData param4 = params.get(4);
							if (param4.getType() == 0){
								seekToTime = ((Double)param4.getValue()).doubleValue();
							} 
						} 
						if (params.size() > 5){
							AMFData param5 = params.get(5);
							if (param5.getType() == 0){
								rangeTime = ((Double)param5.getValue()).doubleValue();
							} 
						} 
						// params[6] may be a boolean or a number. true maps to mode 1 and false to
						// 0, while a number is truncated to int, so 12.0 gives a switch and 10.0 a
						// stop.
						if (params.size() > 6){
							AMFData param6 = params.get(6);
							if (param6.getType() == 1)
							{
								playMode = (((Boolean)param6.getValue()).booleanValue()) ? 1 : 0;
							} else if (param6.getType() == 0){
								playMode = ((Double)param6.getValue()).intValue();
							} 
						} 
						// Same routing as play2: 12 or 13 switch, 10 stops, and every other value
						// goes to playNamedStream, which starts playback only for 1 and 3.
						if (((playMode == 12) || (playMode == 13)))
							switchNamedStream(client, stream, streamName, oldName, streamExt, queryStr, seekToTime, rangeTime, playMode);
						else if (playMode == 10)
							stopNamedStream(client, stream, streamName, oldName, streamExt, queryStr, seekToTime, rangeTime, playMode);

						else
							playNamedStream(client, stream, streamName, oldName, streamExt, queryStr, seekToTime, rangeTime, playMode);
					} 
				} 
			} 
		}
		catch(Exception e){
			getLogger().error(JSON.indexOf("", 666/125), e);
		}

	}


	/**
	 * Closes the stream at function.getSrc(). It is first taken off the client's play list if
	 * isPlay() is true, otherwise off the publish list, and only then closed. A missing stream is
	 * ignored.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		int srcId = function.getSrc();
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, srcId);
		if (stream != null){
			if (stream.isPlay()){
				((Client)client).removePlayStreams(stream);
			} else {
				((Client)client).removePublishStreams(stream);
			} 
			((Client)client).closeOpenStream(stream);
		} 
	}


	/**
	 * Seeks the player of the stream at srcId. A numeric params[3] is kept twice: truncated to int
	 * for player.seek and as the full double for notifyActionSeek. For example, 2500.7 seeks to
	 * 2500 while listeners get 2500.7. With no numeric argument both values are 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		int srcId = function.getSrc();
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, srcId);
		int seekPoint = 0;
		double notifySeekPoint = 0;
		if (params.size() >= 4){
			AMFData param = params.get(3);
			if (param.getType() == 0)
			{
				seekPoint = ((Double)param.getValue()).intValue();
				notifySeekPoint = ((Double)param.getValue()).doubleValue();
			} 
		} 
		if (stream != null){
			synchronized (stream){
				// Pending fast-play settings are copied from the client onto the stream and then
				// cleared on the client, so they go with this seek only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					player.seek(seekPoint);
				stream.notifyActionSeek(notifySeekPoint);
			} 
		} 
	}


	/**
	 * Pauses or resumes the stream at srcId. A boolean params[3] becomes pauseOverride 1 or 0;
	 * without it, pauseOverride stays -1 and is passed to the player as is. params[4], if numeric,
	 * is the pause position, truncated to long, so 1500.9 becomes 1500. Exceptions are logged and
	 * swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			boolean isPaused = false;
			int pauseOverride = -1;
			if (params.size() >= 4){
				AMFData pausedParam = params.get(3);
				if (pausedParam.getType() == 1){
					isPaused = ((Boolean)pausedParam.getValue()).booleanValue();
					pauseOverride = isPaused ? 1 : 0;
				} 
			} 
			long pauseAt = 0;
			if (params.size() >= 5){
				AMFData pauseAtRaw = params.get(4);
				if (pauseAtRaw.getType() == 0)
				{
					pauseAt = ((Double)pauseAtRaw.getValue()).longValue();
				} 
			} 
			if (stream != null){
				// isPaused is recomputed here. With no override it equals isPlaying() at this
				// moment, and that is what notifyActionPause reports. With an override it is
				// simply override == 1.
				isPaused = pauseOverride == -1 ? stream.isPlaying() : pauseOverride == 1;
				synchronized (stream){
					// As in seek, fast-play settings move from the client to the stream before the
					// player is paused.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null){
						player.pause(pauseOverride, pauseAt);
					} 
					stream.notifyActionPause(isPaused, pauseAt);
				} 
			} 
		}
		catch(Exception e){
			getLogger().error(JSON.indexOf("", 93+94), e);
		}

	}


	/**
	 * Sets the buffer time on the stream at srcId from a numeric params[3], truncated to int; a
	 * missing or non-numeric argument sets 0. A srcId of 0 or below is skipped, as in the other
	 * per-stream setters.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcId = function.getSrc();
		int bufferTime = 0;
		if (params.size() >= 4){
			AMFData param = params.get(3);
			if (param.getType() == 0)
			{
				bufferTime = ((Double)param.getValue()).intValue();
			} 
		} 
		if (srcId > 0){
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null){
				synchronized (stream){
					stream.setBufferTime(bufferTime);
					// The debug entry joins the client id, the src id and the buffer time into one
					// message string.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"", null, Base64.lastIndexOf((-26-5), ""), "", 200, ""+client.getClientId()+""+stream.getSrc()+JSON.indexOf("", 638/199)+bufferTime+"");
				} 
			} 
		} 
	}


	/**
	 * Replies with the client's id as a double.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		double testClientId = client.getClientId();
		sendResult(client, params, testClientId);
	}


	/**
	 * Replies with one string built from the product name, a space, the release version, a
	 * separator string and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		String version = MediaStreamBase.PRODUCT_NAME + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf((106-77), "") + ReleaseInfo.getBuildNumber();
		sendResult(client, params, version);
	}


	/**
	 * Sets the packetizer string from params[3] on the stream at srcId under its lock. A positive
	 * srcId and an existing stream are required; otherwise the call has no effect, and no reply is
	 * sent either way.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcId = function.getSrc();
		if (srcId > 0){
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null){
				synchronized (stream){
					stream.setLiveStreamPacketizer(packetizer);
				} 
			} 
		} 
	}


	/**
	 * Passes packetizer (params[3]) and options (params[4]) to the stream's
	 * initLiveStreamRepeating, under the same srcId and stream checks as setLiveStreamPacketizer.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizer = getParamString(params, 3);
		String options = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcId = function.getSrc();
		if (srcId > 0){
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null){
				synchronized (stream){
					stream.initLiveStreamRepeating(packetizer, options);
				} 
			} 
		} 
	}


	/**
	 * Replies with the client's packetizer list as returned by getLiveStreamPacketizerList.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}


	/**
	 * Logs and stores the stream type given in params[3]. getStreamBitrate and getStreamLength
	 * later read it to pick a stream type definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, (JSON.indexOf("", 25+50)), "", 200, streamType);
		client.setStreamType(streamType);
	}


	/**
	 * Replies with the value last stored by setStreamType, which may be null.
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}


	/**
	 * Sets whether the stream at srcId receives audio, with true as the default passed to
	 * getParamBoolean for params[3].
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcId = function.getSrc();
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (srcId > 0){
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null){
				synchronized (stream){
					stream.setReceiveAudio(receiveAudio);
				} 
			} 
		} 
	}


	/**
	 * Turns video on or off for the stream at srcId and sets its fps value. A numeric params[3] is
	 * truncated: positive values are stored as the fps, -1, -2 and -3 pass through with video on,
	 * and 0 or anything below -3 turns video off with fps -1. For example, 15 gives (true, 15), 0
	 * gives (false, -1) and -5 gives (false, -1). A boolean sets only the on/off flag with fps -1,
	 * and no argument keeps (true, -1).
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int srcId = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		if (params.size() > 3){
			AMFData receiveVideoParam = params.get(3);
			if (receiveVideoParam.getType() == 0)
			{
				int fps = ((Double)receiveVideoParam.getValue()).intValue();
				if (fps > 0){
					receiveVideo = true;
					receiveVideoFPS = fps;
				} else if (fps == -1){
					receiveVideo = true;
					receiveVideoFPS = -1;
				} else if (fps == -2){
					receiveVideo = true;
					receiveVideoFPS = -2;
				} else if (fps == -3){
					receiveVideo = true;
					receiveVideoFPS = -3;
				} else {
					receiveVideo = false;
					receiveVideoFPS = -1;
				} 
			} else if (receiveVideoParam.getType() == 1){
				receiveVideo = ((Boolean)receiveVideoParam.getValue()).booleanValue();
				receiveVideoFPS = -1;
			} 
		} 
		if (srcId > 0){
			IMediaStream stream = streams.getStream(client, srcId);
			if (stream != null){
				synchronized (stream){
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				} 
			} 
		} 
	}


	/**
	 * Estimates the bitrate of a stored file by opening it with a media reader through a
	 * MediaStreamDisconnected made just for the reader, then replies with the value. The stream
	 * type from setStreamType, or a default string, selects a stream definition. If that
	 * definition's properties enable a boolean flag, the file is not read and the reply is 0.0.
	 * Unlike the other handlers this one is an instance method.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getParamString(params, 3);
		double bitrate = 0.0;
		String serverName = client.getStreamType();
		if (serverName == null)
			serverName = Base64.lastIndexOf((1323/209), "");
		IApplicationInstance httpclientApp = client.getAppInstance();
		StreamItem streamDef = httpclientApp.getVHost().getStreamTypes().getStreamDef(serverName);
		boolean nativeMP3Supported = false;
		if (streamDef != null){
			WMSProperties serverProps = streamDef.getProperties();
			nativeMP3Supported = serverProps.getPropertyBoolean(Base64.lastIndexOf((-45-3), ""), nativeMP3Supported);
		} 
		// A null name also skips reading and replies 0.0.
		if (!nativeMP3Supported && streamName != null){
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(Base64.lastIndexOf((35-(-28)), "")) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			String oldStreamName = null;
			// The reader is chosen by extension; if no reader exists for it, a warning is logged
			// and the bitrate stays 0.0.
			IMediaReader reader = MediaReaderFactory.getInstance(httpclientApp, client.getVHost().getMediaReaders(), streamExt);
			if (reader != null){
				MediaStreamMap streams = httpclientApp.getStreams();
				// The disconnected stream is initialised with id 0 and empty properties, so the
				// reader gets a stream carrying the name, extension and query string to open from
				// the application's storage path.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, oldStreamName, streamExt, queryStr, 0.0, -1, 1);
				stream.setClient(client);
				String httpclientWorkDir = client.getAppInstance().getStreamStoragePath();
				reader.init(client.getAppInstance(), stream, streamExt, httpclientWorkDir, streamName);
				// getDuration is divided by 1000.0 to give time, and bitrate is length * 8.0 /
				// time. For example, length 1,000,000 with a duration of 80,000 gives time 80.0
				// and bitrate 100,000.0. A zero duration leaves bitrate at 0.0 instead of dividing
				// by zero.
				double time = reader.getDuration() / 1000.0;
				long length = reader.getLength();
				if (time != 0.0)
					bitrate = length * 8.0 / time;
				reader.close();
				getLogger().debug(Base64.lastIndexOf((77+109), "")+time+Base64.lastIndexOf((-43-(-39)), "")+length+Base64.lastIndexOf((115-5), "")+bitrate);
			} else {
				getLogger().warn(Base64.lastIndexOf((1177/216), "")+streamName);
			} 
		} 
		getLogger().info(Base64.lastIndexOf((812/207), "")+streamName+Base64.lastIndexOf((115+118), "")+bitrate);
		sendResult(client, params, bitrate);
	}


	/**
	 * Replies with the duration in seconds of one stored stream or of several. A string params[3]
	 * (type 2) gives one name and a single number. A mixed array (type 8) gives an AMFDataArray of
	 * lengths in key order, with 0 for each name that cannot be resolved or read. Other types send
	 * no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData param3 = params.get(3);
		if (param3 != null){
			// The stream type defaults to a fixed string and is replaced by the client's stream
			// type when set. Its definition's boolean property works as in getStreamBitrate: when
			// true, every length stays 0.
			String serverName = JSON.indexOf("", 59*45);
			String ss = client.getStreamType();
			if (ss != null)
				serverName = ss;
			IApplicationInstance httpclientApp = client.getAppInstance();
			StreamItem streamDef = httpclientApp.getVHost().getStreamTypes().getStreamDef(serverName);
			boolean nativeMP3Supported = false;
			if (streamDef != null){
				WMSProperties serverProps = streamDef.getProperties();
				nativeMP3Supported = serverProps.getPropertyBoolean(JSON.indexOf("", 23*61), nativeMP3Supported);
			} 
			if (param3.getType() == 2){
				double length = 0;
				String streamName = getParamString(params, 3);
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				if (streamName != null){
					String origStreamName = streamName;
					// A refused alias only logs a warning; streamName becomes null and the reply
					// is 0.
					streamName = ((ApplicationInstance)httpclientApp).internalResolvePlayAlias(streamName, client);
					if (streamName == null){
						getLogger().warn(JSON.indexOf("", 868/186)+origStreamName+Base64.lastIndexOf((9*27), ""));
					} 
				} 
				if (!nativeMP3Supported && streamName != null){
					String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamvals[0];
					streamExt = streamvals[1];
					
					boolean noCloak = streamName.indexOf(Base64.lastIndexOf((-54-(-46)), "")) >= 0;
					int qsi = streamName.indexOf("");
					if (!noCloak && qsi >= 0){
						String cloakStr = streamName.substring(qsi+1);
						streamName = streamName.substring(0, qsi);
						queryStr = cloakStr;
					} 
					String oldStreamName = null;
					IMediaReader reader = MediaReaderFactory.getInstance(httpclientApp, client.getVHost().getMediaReaders(), streamExt);
					if (reader != null){
						MediaStreamMap streams = httpclientApp.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, oldStreamName, streamExt, queryStr, 0.0, -1, 1);
						stream.setClient(client);
						String httpclientWorkDir = client.getAppInstance().getStreamStoragePath();
						reader.init(client.getAppInstance(), stream, streamExt, httpclientWorkDir, streamName);
						// Duration is converted to seconds, so 90,500 becomes 90.5.
						length = reader.getDuration() / 1000.0;
						reader.close();
					} 
					getLogger().debug(JSON.indexOf("", 31*3)+streamName+Base64.lastIndexOf((-53-(-42)), "")+length);
				} 
				sendResult(client, params, length);
			} else if (param3.getType() == 8){
				AMFDataArray results = new AMFDataArray();
				// Each entry's value is looked up through its key, so the result order follows
				// getKey(i) from 0 to size-1.
				AMFDataMixedArray oList = (AMFDataMixedArray)params.get(3);
				for (int i = 0; i < oList.size(); i++){
					String streamName = oList.getString(oList.getKey(i));
					String oldStreamName = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
					if (streamName != null){
						String origStreamName = streamName;
						streamName = ((ApplicationInstance)httpclientApp).internalResolvePlayAlias(streamName, client);
						if (streamName == null){
							getLogger().warn(Base64.lastIndexOf((9+13), "")+origStreamName+JSON.indexOf("", -53-9));
						} 
					} 
					// In this branch extension decoding happens even when the boolean property is
					// set; only the trailing-part split and the reader step are skipped.
					if (streamName != null){
						String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamvals[0];
						streamExt = streamvals[1];
						
					} 
					double length = 0;
					if (!nativeMP3Supported && streamName != null){
						boolean noCloak = streamName.indexOf(Base64.lastIndexOf((1152/210), "")) >= 0;
						int qsi = streamName.indexOf("");
						if (!noCloak && qsi >= 0){
							String cloakStr = streamName.substring(qsi+1);
							streamName = streamName.substring(0, qsi);
							queryStr = cloakStr;
						} 
						IMediaReader reader = MediaReaderFactory.getInstance(httpclientApp, client.getVHost().getMediaReaders(), streamExt);
						if (reader != null){
							MediaStreamMap streams = httpclientApp.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, oldStreamName, streamExt, queryStr, 0.0, -1, 1);
							stream.setClient(client);
							String httpclientWorkDir = client.getAppInstance().getStreamStoragePath();
							reader.init(client.getAppInstance(), stream, streamExt, httpclientWorkDir, streamName);
							length = reader.getDuration() / 1000.0;
							reader.close();
						} 
					} 
					getLogger().debug(JSON.indexOf("", 350/64)+streamName+Base64.lastIndexOf((35*37), "")+length);
					// Every entry adds exactly one item, so the result array has as many items as
					// the input has entries.
					results.add(new AMFDataItem(length));
				} 
				sendResult(client, params, results);
			} 
		} 
	}


	/**
	 * Replies with the client's repeater origin URL as stored by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}


	/**
	 * Stores params[3] as the repeater origin URL and sends no reply.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String repeateUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(repeateUrl);
	}


	/**
	 * Acknowledges an FCPublish. When params[3] holds a name, it is decoded and split as in
	 * publish, and one status object naming the base name is queued to the client. No stream state
	 * changes here, and with no name nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		IApplicationInstance httpclientApp = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		if (streamName != null){
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(JSON.indexOf("", 30-18)) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			// The reply is built from the client alone, not from a stream's response object as in
			// the per-stream replies above.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.indexOf("", 53*55), 0.0);
			AMFDataObj clientObj = new AMFDataObj();
			clientObj.put(Base64.lastIndexOf((7*43), ""), new AMFDataItem(JSON.indexOf("", -41-19)));
			clientObj.put(JSON.indexOf("", 127+114), new AMFDataItem(JSON.indexOf("", 11*39)));
			clientObj.put(Base64.lastIndexOf((21+40), ""), new AMFDataItem(JSON.indexOf("", 116+111)+streamName+""));
			clientObj.put(JSON.indexOf("", 49*53), new AMFDataItem(clientId));
			respFunc.addBody(clientObj);
		} 
		if (respFunc != null)
			respFuncs.add(respFunc);
	}


	/**
	 * Delegates to FCUnpublish, so both spellings of the command behave the same.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}


	/**
	 * Queues a status reply for the named stream in the same way as FCPublish, with its own
	 * values; the stream itself is not touched.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		IApplicationInstance httpclientApp = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		if (streamName != null){
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String queryStr = "";
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(Base64.lastIndexOf((27-(-46)), "")) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.lastIndexOf((51*9), ""), 0.0);
			AMFDataObj clientObj = new AMFDataObj();
			clientObj.put(Base64.lastIndexOf((-45-(-53)), ""), new AMFDataItem(JSON.indexOf("", -80+116)));
			clientObj.put(JSON.indexOf("", 36-52), new AMFDataItem(Base64.lastIndexOf((97+63), "")));
			clientObj.put(Base64.lastIndexOf((91+13), ""), new AMFDataItem(JSON.indexOf("", 122+111)+streamName+""));
			clientObj.put(JSON.indexOf("", 61+105), new AMFDataItem(clientId));
			respFunc.addBody(clientObj);
		} 
		if (respFunc != null)
			respFuncs.add(respFunc);
	}


	/**
	 * Same argument handling as pause, but it uses the player's pauseRaw and the stream's
	 * notifyActionPauseRaw, and fast-play settings are neither applied nor cleared.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			boolean isPaused = false;
			int pauseOverride = -1;
			if (params.size() >= 4){
				AMFData pausedParam = params.get(3);
				if (pausedParam.getType() == 1){
					isPaused = ((Boolean)pausedParam.getValue()).booleanValue();
					pauseOverride = isPaused ? 1 : 0;
				} 
			} 
			long pauseAt = 0;
			if (params.size() >= 5){
				AMFData pauseAtRaw = params.get(4);
				if (pauseAtRaw.getType() == 0)
				{
					pauseAt = ((Double)pauseAtRaw.getValue()).longValue();
				} 
			} 
			if (stream != null){
				// isPaused follows the same rule as in pause: with no override it mirrors
				// isPlaying() before the call.
				isPaused = pauseOverride == -1 ? stream.isPlaying() : pauseOverride == 1;
				synchronized (stream){
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pauseOverride, pauseAt);
					stream.notifyActionPauseRaw(isPaused, pauseAt);
				} 
			} 
		}
		catch(Exception e){
			getLogger().error(JSON.indexOf("", 28-(-19)), e);
		}

	}


	/**
	 * Replies with the referrer, substituting an empty string for null so the reply is always a
	 * string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		AMFDataItem item = new AMFDataItem(referrer);
		sendResult(client, params, item);
	}


	/**
	 * Replies with the page URL, with null replaced by an empty string as in getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		AMFDataItem item = new AMFDataItem(pageUrl);
		sendResult(client, params, item);
	}


	/**
	 * Subscribes the client to a stream name. A refused alias queues a denial status and logs a
	 * warning; streamName is then null, so the subscribe block is skipped and the denial is the
	 * only reply. A resolved name is decoded and split, client.fcSubscribe is called, and a
	 * success status is queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		IApplicationInstance httpclientApp = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		httpclientApp = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null){
			String origStreamName = streamName;
			streamName = ((ApplicationInstance)httpclientApp).internalResolvePlayAlias(streamName, client);
			if (streamName == null){
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(JSON.indexOf("", -51-(-31)), 0.0);
				AMFDataObj clientObj = new AMFDataObj();
				clientObj.put(JSON.indexOf("", 53*3), new AMFDataItem(Base64.lastIndexOf((62-(-4)), "")));
				clientObj.put(JSON.indexOf("", 62-(-1)), new AMFDataItem(JSON.indexOf("", 387/59)));
				clientObj.put(Base64.lastIndexOf((272/52), ""), new AMFDataItem(Base64.lastIndexOf((9*17), "")+origStreamName+""));
				clientObj.put(Base64.lastIndexOf((63+100), ""), new AMFDataItem(clientId));
				respFunc.addBody(clientObj);
				getLogger().warn(Base64.lastIndexOf((-19-17), "")+origStreamName+JSON.indexOf("", 509/80));
			} 
		} 
		if (streamName != null){
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(JSON.indexOf("", -1-(-40))) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			String streamSubscribeString = null;
			if (params.size() > 4)
				streamSubscribeString = params.getString(4);
			// The two-argument fcSubscribe is used only when params[4] exists as a string;
			// otherwise only the name is passed.
			if (streamName != null && streamSubscribeString != null){
				client.fcSubscribe(streamName, streamSubscribeString);
			} else {
				if (streamName != null)
					client.fcSubscribe(streamName);
			} 
			// This success reply replaces respFunc, so exactly one status object is queued per
			// call.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.indexOf("", 52-61), 0.0);
			AMFDataObj clientObj = new AMFDataObj();
			clientObj.put(JSON.indexOf("", 600/117), new AMFDataItem(JSON.indexOf("", -3-37)));
			clientObj.put(Base64.lastIndexOf((-13+74), ""), new AMFDataItem(JSON.indexOf("", 142/46)));
			clientObj.put(Base64.lastIndexOf((45*5), ""), new AMFDataItem(JSON.indexOf("", 709/105)+streamName+""));
			clientObj.put(JSON.indexOf("", 57+94), new AMFDataItem(clientId));
			respFunc.addBody(clientObj);
		} 
		if (respFunc != null)
			respFuncs.add(respFunc);
	}


	/**
	 * Delegates to FCUnSubscribe, so both spellings of the command behave the same.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}


	/**
	 * Unsubscribes the client from the resolved base name and queues a status reply. Unlike
	 * FCSubscribe, a refused alias only logs a warning and queues nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		IApplicationInstance httpclientApp = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		httpclientApp = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";
		if (streamName != null){
			String origStreamName = streamName;
			streamName = ((ApplicationInstance)httpclientApp).internalResolvePlayAlias(streamName, client);
			if (streamName == null){
				getLogger().warn(JSON.indexOf("", 114+125)+origStreamName+JSON.indexOf("", 18+6));
			} 
		} 
		if (streamName != null){
			String[] streamvals = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamvals[0];
			streamExt = streamvals[1];
			
			boolean noCloak = streamName.indexOf(JSON.indexOf("", -50-(-16))) >= 0;
			int qsi = streamName.indexOf("");
			if (!noCloak && qsi >= 0){
				String cloakStr = streamName.substring(qsi+1);
				streamName = streamName.substring(0, qsi);
				queryStr = cloakStr;
			} 
			// fcUnSubscribe runs before the reply is built, so the status reflects a call that has
			// already been made.
			client.fcUnSubscribe(streamName);
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.lastIndexOf((1041/157), ""), 0.0);
			AMFDataObj clientObj = new AMFDataObj();
			clientObj.put(JSON.indexOf("", 55*7), new AMFDataItem(JSON.indexOf("", 5*15)));
			clientObj.put(Base64.lastIndexOf((14-(-36)), ""), new AMFDataItem(Base64.lastIndexOf((29+39), "")));
			clientObj.put(Base64.lastIndexOf((37*23), ""), new AMFDataItem(Base64.lastIndexOf((31*13), "")+streamName+""));
			clientObj.put(JSON.indexOf("", 111+24), new AMFDataItem(clientId));
			respFunc.addBody(clientObj);
		} 
		if (respFunc != null)
			respFuncs.add(respFunc);
	}


	/**
	 * Accepts the command with an empty body: nothing changes and no reply is queued.
	 */
	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{}


	/**
	 * Empty body like startTransmit; the command is accepted without effect or reply.
	 */
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{}


}
