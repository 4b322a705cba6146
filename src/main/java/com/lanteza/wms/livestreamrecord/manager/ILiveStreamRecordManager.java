/*
 * Every call except init names a recorder by application instance and stream name; init hands over
 * the vhost. getRecordersMap returns one instance's recorders keyed by stream name, and
 * getRecorder returns one of them.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/** The stream recorders of a vhost, by application instance and stream name. */
public interface ILiveStreamRecordManager
{
	public void init(IVHost vhost);
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
}
