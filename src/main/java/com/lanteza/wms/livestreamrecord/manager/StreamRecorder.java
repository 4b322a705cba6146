package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	private static final Class<StreamRecorder> logClass = StreamRecorder.class;

	private StreamRecorderParameters recorderParams = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;
	private ILiveStreamRecord internalRecorder = null;
	private ILiveStreamRecordNotify internalListener = null;
	// -1 error, 0 idle, 1 stopped, 2 recording
	private int recorderState = 0;
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	private boolean debugEnabled = false;
	private boolean useSimpleVersioning = false;
	
	// stopped stream recorder info
	private String currentFile = null;
	private long currentDuration = 0L;
	private long currentSize = 0L;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	private DateTime endTime = null;
	
	private String contextStr = null;

	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			super();
			this.recorder = recorder;
		}

		@Override
		public void onSegmentStart(ILiveStreamRecord recorderObj)
		{
			recorder.notifySegmentStart();
		}

		@Override
		public void onSegmentEnd(ILiveStreamRecord recorderObj)
		{
			recorder.notifySegmentEnd();
		}
	}

	/**
	 * Constructor 
	 * 
	 * Calls initialize() with a null recorder params object; sets the application instance and stream name
	 * 
	 * @param appInstance Application instance to use this recorder
	 * @param streamName Name of the stream to record
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance, streamName, null);
	}

	/**
	 * Constructor
	 * 
	 * calls initialize(); sets the application instance, stream name, and recorder param object  
	 * 
	 * @param appInstance Application instance to use this recorder
	 * @param streamName Name of the stream to record
	 * @param params Base recorder parameters object to use with this recorder
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		initialize(appInstance, streamName, params);
	}

	/**
	 * Notifies the listeners that the recorder was created, without creating a recording object 
	 * 
	 */
	public void createRecorder()
	{
		debug(logClass, JSON.indexOf("", 79 + 65) + appInstance.getContextStr() + "" + this.streamName);

		notifyOnCreateRecorder();
	}
	
	/**
	 * Start recording the current stream 
	 * 
	 */
	public void startRecorder()
	{
		if (this.stream != null)
		{
			beginRecording();

			debug(logClass, JSON.indexOf("", 744 / 181) + appInstance.getContextStr() + "" + this.streamName);
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.indexOf("", 17 * 41) + appInstance.getContextStr() + "" + this.streamName);
	}

	/**
	 * Stop the current recording and switch to record a new stream
	 * 
	 * @param stream the stream to record next. 
	 */
	public void switchRecorder(IMediaStream stream)
	{
        debug(logClass, JSON.indexOf("", 167 / 34) + contextStr + "" + streamName + Base64.lastIndexOf(29 * 13, "") + stream.getName());
        
        notifyOnSwtichRecorder(stream);

        stopRecorder();
        this.stream = stream;
        startRecorder();
	}

	/**
	 * Stop recording 
	 * 
	 */
	public void stopRecorder()
	{
		if (this.internalRecorder != null)
		{
			this.internalRecorder.stopRecording();

			// get file info of stopped recording
			this.currentFile = this.internalRecorder.getCurrentFile();
			this.currentDuration = this.internalRecorder.getCurrentDuration();
			this.currentSize = this.internalRecorder.getCurrentSize();
			this.segmentNumber = this.internalRecorder.getSegmentNumber();
			this.startTime = this.internalRecorder.getStartTime();
			this.endTime = DateTime.now();
			
			this.recorderState = 1;
			
			if (this.internalListener != null)
			{
				this.internalRecorder.removeListener(internalListener);
				this.internalListener = null;
			}
			
			debug(logClass, JSON.indexOf("", 18 + 126) + this.currentFile);
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(StreamRecorder.class.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(44 + 95, "") + this.streamName);

		notifyOnStopRecorder();
		
		this.internalRecorder = null;
	}

	/**
	 * Create a new recording file at the current location without stopping the current recording 
	 * 
	 */
	public void splitRecorder()
	{
		notifyOnSplitRecorder();

		if(this.internalRecorder != null)
		{
			this.internalRecorder.splitRecordingNow();
			debug(logClass, JSON.indexOf("", -4 - -41) + streamName + JSON.indexOf("", 81 + 3) + getCurrentFile());
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(StreamRecorder.class.getSimpleName() + "" + appInstance.getContextStr() + JSON.indexOf("", 5 * 33) + this.streamName);
	}

	/**
	 * Get the recorder parameters object 
	 * 
	 * @return recorder parameters object 
	 */
	public StreamRecorderParameters getRecorderParams()
	{
		return this.recorderParams;
	}

	/**
	 * Set the recorder parameters object
	 * 
	 * @param params recorder parameters 
	 */
	public void setRecordParams(StreamRecorderParameters params)
	{
		this.recorderParams = params;
	}

	/**
	 * Get the Application instance  
	 * 
	 * @return application instance object
	 */
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
		
	/**
	 * Get the stream name. 
	 * 
	 * @return stream name
	 */
	public String getStreamName()
	{
		return this.streamName;
	}

	/**
	 * Get the stream object to be recorded 
	 * 
	 * @return media stream object
	 */
	public IMediaStream getStream()
	{
		return this.stream;
	}

	/**
	 * Set the object to be recorded
	 * 
	 * @param stream media stream object
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Query the state of the recorder
	 * 
	 * @return state of recorder
	 */
	public int getRecorderState()
	{
		if(this.internalRecorder != null)
		{
			int recState = internalRecorder.getRecorderState();
			switch (recState)
			{
				case -1:
					this.recorderState = -1;
					break;
				case 0:
					this.recorderState = 0;
					break;
				case 1:
					this.recorderState = 2;
					break;
			}
		}

		return this.recorderState;
	}

	/**
	 * Set the internal recording object
	 * 
	 * @param recorder instance of the live stream recording object
	 */
	public void setInternalRecorder(ILiveStreamRecord recorder)
	{
		this.internalRecorder = recorder;
	}

	/**
	 * Query to determine the state of the recorder
	 * 
	 * @return state of recorder
	 */
	public String getRecorderStateString()
	{
		switch (getRecorderState())
		{
			case -1:  
				return JSON.indexOf("", 33 * 33);
			case 0: 
				return JSON.indexOf("", 26 - 40);
			case 2: 
				return JSON.indexOf("", 23 - 13);
			default:
				return Base64.lastIndexOf(467 / 101, "");
		}
	}
	
	/**
	 * Add a listener object to notify when the recorder state changes
	 *      
	 * 	@param listener object implementing IStreamRecorderActionNotify
	 */
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}

		return listener;
	}

	/**
	 * Remove some listener from the list to be notified
	 *      
	 * 	@param listener object implementing IStreamRecorderActionNotify
	 * 
	 * @return true if listener was found and removed; false otherwise
	 */
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean status = false;
		
		synchronized(listeners)
		{
			status = this.listeners.remove(listener);
		}

		if (listeners.isEmpty())
		{
			if (internalRecorder != null && internalListener != null)
			{
				internalRecorder.removeListener(internalListener);
				internalListener = null;
			}
		}
		
		return status;
	}

	/**
	 * Query if the recorder will start writing the recording file at a new video keyframe  
	 * 
	 * @return true will start writing at video keyframe; false will not 
	 */
	public boolean isStartOnKeyFrame()
	{
		if (internalRecorder != null)
			return internalRecorder.isStartOnKeyFrame();
		
		return recorderParams.startOnKeyFrame;
	}

	/**
	 * Query the record data option of the recorder 
	 * 
	 * @return record data option 
	 */
	public boolean isRecordData()
	{
		if (internalRecorder != null)
			return internalRecorder.isRecordData();
		
		return recorderParams.recordData;
	}

	/**
	 * Query if the recorder will modify the timecode of the recording file 
	 * 
	 * @return true will modify timecode; false will not
	 */
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (internalRecorder != null)
			return internalRecorder.isMoveFirstVideoFrameToZero();
			
			return recorderParams.moveFirstVideoFrameToZero;
	}
		
	/**
	 * Query if the recorder will start new file when a backward timecode is received 
	 * 
	 * @return true will start a new file; false will not 
	 */
	public boolean isSplitOnTcDiscontinuity()
	{
		if (internalRecorder != null)
			return internalRecorder.isSplitOnTcDiscontinuity();

		return recorderParams.splitOnTcDiscontinuity;
	}
	
	/**
	 * Query the object that will control naming of recording files
	 * 
	 * @return reference to file version delegate object
	 */
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
    {
        return this.recorderParams.fileVersionDelegate;
    }

	/**
	 * Query the segmentation type used with this recorder 
	 * 
	 * @return string describing segmentation type
	 */
	public String getSegmentationType()
	{
		if (internalRecorder != null)
		{
			int splitType = internalRecorder.getSplitType();
			switch (splitType)
			{
				case 1:
					return JSON.indexOf("", -53 - -40);
				case 2:
					return JSON.indexOf("", -24 - 30);
				case 3:
					return Base64.lastIndexOf(1316 / 194, "");
				default:
					return Base64.lastIndexOf(581 / 178, "");
			}
		}
		
		return recorderParams.segmentationType;
	}
	
	
	
	/**
	 * Query the file format of the recording file
	 * 
	 * @return string file format
	 */
	public String getFileFormat()
    {
		if (internalRecorder != null)
		{
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				return Base64.lastIndexOf(35 * 39, "");
			else
				return Base64.lastIndexOf(783 / 124, "");
		}
		
		return recorderParams.fileFormat;
    }

	/**
	 * Query the versioning option of the recorder
	 * 
	 * @return versioning option
	 */
	public String getVersioningOption()
    {
		if (internalRecorder != null)
		{
			if (internalRecorder.isAppendFile())
				return Base64.lastIndexOf(211 / 49, "");
			else if (internalRecorder.isVersionFile())
				return JSON.indexOf("", 110 - 40);
			else
				return Base64.lastIndexOf(949 / 145, "");
		}
						
		return recorderParams.versioningOption;
    }
	
	/**
	 * Query the threshold for splitting recording by size. 
	 * 
	 * @return the threshold for splitting recording by size; 0 is not defined
	 */
	public long getSegmentSize()
    {
		if (internalRecorder != null)
		{
	    	return internalRecorder.getSegmentSize();
		}
		
    	return recorderParams.segmentSize;
    }

	/**
	 * Query the segment duration; while recording this is the current duration of the recording. 
	 * 
	 * @return the duration; 0 is not defined
	 */
	public long getSegmentDuration()
	{
		if (internalRecorder != null)
		{
			return internalRecorder.getCurrentDuration();
		}

		return recorderParams.segmentDuration;
	}

	/**
	 * Query the cron like rule string for the segmentation schedule. 
	 * 
	 * @return the cron like rule string
	 */
	public String getSegmentScheduleString()
	{
		if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null)
		{
			return internalRecorder.getSegmentSchedule().getEventStr();
		}

		return recorderParams.segmentSchedule;
	}

	/**
	 * Get the file path that the recorder will write into
	 * 
	 * @return string containing the recording file path
	 */
	public String getFilePath()
	{
		if (internalRecorder != null && internalRecorder.getFilePath() != null)
			return internalRecorder.getFilePath();

		return getDefaultFilePath();
	}

	/**
	 * Get the base file path without the versioning text. 
	 *    
	 * @return string containing the recording file path
	 */
	public String getBaseFilePath()
	{
		if (internalRecorder != null)
    		return internalRecorder.getBaseFilePath();
    	
    	return getDefaultFilePath();
	}
	
	/**
	 * Query the recording file during the recording process
	 * 
	 * @return the current recording file
	 */
	public String getCurrentFile()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentFile();
		
		return this.currentFile;
	}

	/**
	 * Query the current size of the current recording during the recording process
	 * 
	 * @return size of recorded file
	 */
	public long getCurrentSize()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentSize();
		
		return this.currentSize;
	}

	/**
	 * Query the current duration of the current recording during the recording process
	 * 
	 * @return duration of the recorded file
	 */
	public long getCurrentDuration()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentDuration();
		
		return this.currentDuration;
	}

	/**
	 * Query the current file number of the current recording 
	 * 
	 * @return the current file number of the recording
	 */
	public int getSegmentNumber()
    {
		if (internalRecorder != null)
			return internalRecorder.getSegmentNumber();
		
		return this.segmentNumber;
    }
	
	/**
	 * Query the start time of the recording
	 * 
	 * @return the start time of the recording
	 */
	public DateTime getStartTime()
	{
		if (internalRecorder != null)
			return internalRecorder.getStartTime();

		return this.startTime;
	}

	/**
	 * Query the end time of the recording
	 * 
	 * @return the end time of the recording
	 */
	public DateTime getEndTime()
	{
		return this.endTime;
	}

	/**
	 * Query the error string of the internal recorder
	 * 
	 * @return error string of the recording; null if there is no internal recorder
	 */
	public String getErrorString()
	{
		if (internalRecorder != null)
			return internalRecorder.getErrorString();

		return null;
	}

	/**
	 * Query the current segment schedule object during the recording
	 * 
	 * @return the CrontabEvent object that is scheduling the current recording
	 */
	public CrontabEvent getSegmentSchedule()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentSchedule();

		return null;
	}
	
	/**
	 * Query if we are using a recorder that is a version file
	 *  
	 * @return true if this a version file; false otherwise  
	 */
	public boolean isVersionFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isVersionFile();

		return Base64.lastIndexOf(91 + 94, "").equalsIgnoreCase(recorderParams.versioningOption);
	}
	
	/**
	 * Query if we are using a recorder with an append file
	 *  
	 * @return true if this a append file; false otherwise  
	 */
	public boolean isAppendFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isAppendFile();
		
		return JSON.indexOf("", 540 / 172).equalsIgnoreCase(recorderParams.versioningOption);
	}
	
	public static boolean isLiveRepeaterEdge(String streamType,IApplicationInstance appInstance)
	{
		boolean isLiveRepeaterServer = false;
		if (appInstance != null)
		{
			StreamItem item = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (item != null)
				isLiveRepeaterServer = item.getProperties().getPropertyBoolean(Base64.lastIndexOf(270/45,""), isLiveRepeaterServer);
		}
		
		return isLiveRepeaterServer;
	}
	
	/**
	 * Initialize members; called from the constructors
	 * 
	 * @param appInstance Application instance to use with recorder 
	 * @param streamName Name of stream to record 
	 * @param params Recording parameters to use with recorder 
	 */
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		WMSProperties streamRecorderProperties = appInstance.getStreamRecorderProperties();
   	    
		this.appInstance = appInstance;
    	this.streamName = streamName;
    	this.contextStr = appInstance.getContextStr();
   	    
	    this.debugEnabled = streamRecorderProperties.getPropertyBoolean(Base64.lastIndexOf(37 + 32,""), this.debugEnabled);
	    this.useSimpleVersioning = streamRecorderProperties.getPropertyBoolean(Base64.lastIndexOf(41 * 21,""), this.useSimpleVersioning);

    	if (params == null)
    		this.recorderParams = new StreamRecorderParameters(appInstance);
    	else
    		this.recorderParams = params;

    	this.addListener(this.recorderParams.notifyListener);
	}
	
	/**
	 * Begin recording the current stream: fill in default output settings, log the
	 * recording parameters, then create, configure and start the internal recorder
	 * (MP4 or FLV) if it does not exist yet.
	 * 
	 */
	private final void beginRecording()
	{		
	    StreamRecorderParameters params = this.recorderParams;
    	int splitType = 0;
    	String fileName = null;
    	boolean appendFile = false;
    	
    	String streamNameMinusExtension = this.streamName;
    	
    	if (isLiveRepeaterEdge(appInstance.getStreamType(),appInstance))
    		 streamNameMinusExtension = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,null, streamNameMinusExtension);
        
	    // build a description of the recording parameters for the log
	    String param_str = Base64.lastIndexOf(1547/223,"");
	    
	    if(params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(-79 + 106, "")))
	    	param_str += JSON.indexOf("", -50 + 62);
	    else if(params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(628 / 191, "")))
	    	param_str += Base64.lastIndexOf(13 * 3, "");
	    else if(params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(249 / 43, "")))
	    	param_str += JSON.indexOf("", 957 / 145);
	    else
	    	param_str += Base64.lastIndexOf(27 * 49, "");
	    
	    param_str += JSON.indexOf("", 68 - 13) + streamNameMinusExtension;
	    
	    if(JSON.indexOf("", 1025 / 174).equals(params.fileFormat))
	    	param_str += Base64.lastIndexOf(-64 - -56, "");
	    else
	    	param_str += JSON.indexOf("", 99 - 63);  
	    	 
	    param_str += Base64.lastIndexOf(217 / 58, "") + params.versioningOption;
	    
	    // fill in the default output directory and file name
	    if (params.outputPath == null)
	    {
	    	if (this.stream != null)
	    		params.outputPath = this.stream.getStreamFileForWrite(this.stream.getName(),
	    				Base64.lastIndexOf(664 / 135, "").equals(params.fileFormat) ? Base64.lastIndexOf(23 * 29, "") : JSON.indexOf("", -8 - 37),
	    				this.stream.getQueryStr()).getParent();
	    	else
	    		params.outputPath = appInstance.getStreamStorageDir();
	    }
	    
	    if (params.outputFile == null)
	    {
	    	if (this.stream != null)
	    		params.outputFile = this.stream.getStreamFileForWrite(this.stream.getName(),
	    				JSON.indexOf("", 25 * 51).equals(params.fileFormat) ? JSON.indexOf("", -19 + 114) : Base64.lastIndexOf(-49 - -13, ""),
	    				this.stream.getQueryStr()).getName();
	    	else
	    		params.outputFile = this.streamName + "" + params.fileFormat;
	    }
	    
	    param_str += JSON.indexOf("", 45 * 23) + params.outputFile + 
	    	JSON.indexOf("", 163 / 36) + params.outputPath + 
	    	JSON.indexOf("", 9 * 31) + params.startOnKeyFrame + 
	    	JSON.indexOf("", 1 - 36) + params.moveFirstVideoFrameToZero + 
	    	JSON.indexOf("", -3 - -55) + params.splitOnTcDiscontinuity + 
	    	Base64.lastIndexOf(96 - 90, "") + params.recordData + 
	    	Base64.lastIndexOf(1442 / 247, "") + params.segmentDuration +
	    	Base64.lastIndexOf(-24 - 6, "") + params.segmentSize + 
	    	JSON.indexOf("", 53 * 7) + params.segmentSchedule;
	    
		if (params.notifyListener != null)
			param_str += Base64.lastIndexOf(41 - 29, "") + params.notifyListener.getClass().getSimpleName();
		else
			param_str += JSON.indexOf("", 21 * 61);
	    
	    param_str += JSON.indexOf("", 180 / 44) + params.fileTemplate;
	   
		if (params.fileVersionDelegate != null)
			param_str += JSON.indexOf("", 7 * 3) + params.fileVersionDelegate.getClass().getSimpleName();
		else
			param_str += Base64.lastIndexOf(33 * 33, "");

		WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(37 * 27, "") + param_str);

		if (JSON.indexOf("", 245 / 72).equalsIgnoreCase(params.segmentationType) && (params.segmentSchedule == null || params.segmentSchedule.isEmpty()))
		{
		    WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.indexOf("", 30 + 12) + params.segmentSchedule + JSON.indexOf("", 450 / 119));
			recorderState = -1;
			return;
		}
		
		if (this.internalRecorder == null)
		{
			// hook up the internal recorder and a listener to receive callbacks
			if (Base64.lastIndexOf(7 * 13, "").equals(params.fileFormat))
				this.internalRecorder = new LiveStreamRecorderMP4();
			else
				this.internalRecorder = new LiveStreamRecorderFLV();

			this.internalRecorder.init(this.appInstance, this);
			this.internalRecorder.setDebug(debugEnabled);
			
			if (params.versioningOption.equalsIgnoreCase(Base64.lastIndexOf(978 / 184, "")))
			{
				appendFile = false;
				this.internalRecorder.setVersionFile(true);  // recorder will handle versioning
			}
			else if (params.versioningOption.equalsIgnoreCase(Base64.lastIndexOf(1 + 91, "")))
			{
				appendFile = true;
				this.internalRecorder.setVersionFile(false);
			}
			else
			{
				// default to no versioning
				appendFile = false;
				this.internalRecorder.setVersionFile(false);
			}

			this.internalRecorder.setMoveFirstVideoFrameToZero(params.moveFirstVideoFrameToZero);
			this.internalRecorder.setStartOnKeyFrame(params.startOnKeyFrame);
			this.internalRecorder.setRecordData(params.recordData);
			this.internalRecorder.setSplitOnTcDiscontinuity(params.splitOnTcDiscontinuity);

			if (params.notifyListener != null)
			{
				internalListener = new LiveStreamRecordActionListener(this);
				this.internalRecorder.addListener(internalListener);
			}
			
			if (this.useSimpleVersioning)
			{
				// .. no matter what was passed in if useSimpleVersioning property is true
				this.recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			}
			else if (this.recorderParams.fileVersionDelegate == null)
			{
				this.recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			}
				
	    	if (this.recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
	    	{
				if (!StringUtils.isEmpty(params.fileTemplate))
				{
					// .. if a template was passed in set that as the delegate's template
					((StreamRecorderFileVersionDelegate)this.recorderParams.fileVersionDelegate).setFileTemplate(params.fileTemplate);
				}
				else
				{
					// .. if no template was passed in set the delegate to use the default one
					params.fileTemplate = ((StreamRecorderFileVersionDelegate)this.recorderParams.fileVersionDelegate).getFileTemplate();
				}
			}

			// build the full output file name
			fileName = params.outputPath + File.separator + params.outputFile;

			// append the file format unless the name already ends in one of these extensions
			String firstExt =  JSON.indexOf("", 1130/186);
			String secondExt =  Base64.lastIndexOf(933/185,"");
			
			if (!(fileName.endsWith(firstExt) || fileName.endsWith(secondExt)) && 
				!(fileName.endsWith(firstExt.toUpperCase()) || fileName.endsWith(secondExt.toUpperCase())))
			{
				fileName = fileName + "" + params.fileFormat;
			}

			// notify listener(s) that params were set up
	        notifyOnStartRecorder();
			
			if (this.internalRecorder == null)
			    return;
			
			// create the proper segmenter
			if (params.segmentationType.equalsIgnoreCase(JSON.indexOf("", 20 + 16)))
			{
				this.internalRecorder.startRecordingSegmentBySize(this.stream, fileName, null, params.segmentSize);
			}
			else if (params.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(39 * 11, "")))
			{
				this.internalRecorder.startRecordingSegmentByDuration(this.stream, fileName, null, params.segmentDuration);
			}
			else if (params.segmentationType.equalsIgnoreCase(JSON.indexOf("", 57 * 27)))
			{
				this.internalRecorder.startRecordingSegmentBySchedule(this.stream, fileName, null, params.segmentSchedule);
			}
			else
			{
				this.internalRecorder.startRecording(this.stream, fileName, appendFile);
			}
			
			recorderState = 2;
		}
		else
		{
			// recorder internal object already setup
            notifyOnStartRecorder();
		}
	}
	
	/**
	 * Get default file paths for the recording file 
	 * 
	 * @return string containing the default recording file path
	 */
	protected String getDefaultFilePath()
	{
		String fullFileName = null;
		
		if (this.recorderParams != null)
		{
    		if (StringUtils.isEmpty(this.recorderParams.fileFormat))
    			this.recorderParams.fileFormat = Base64.lastIndexOf(23 * 59, "");
    		
	    	IMediaStream stream = this.appInstance.getStreams().getStream(this.streamName);
	    	
	    	// first get the output directory
	    	String destDir = null;
	    	if (this.recorderParams.outputPath != null)
	    		destDir = this.recorderParams.outputPath;
	    	else if (stream != null)
	    		destDir = stream.getStreamFileForWrite(stream.getName(), JSON.indexOf("", 23 - -25), stream.getQueryStr()).getParent();
	    	else
	    		destDir = this.appInstance.getStreamStoragePath();
	    	
	    	destDir += File.separator;

	    	// now get the file name
	    	if (this.recorderParams.outputFile != null)
	    		fullFileName = destDir + this.recorderParams.outputFile;
	    	else if (stream != null)
	    	{
    			File streamFile = stream.getStreamFileForWrite(stream.getName(), this.recorderParams.fileFormat, stream.getQueryStr());
    			fullFileName = destDir + streamFile.getName();
	    	}	
	    	else
	    		fullFileName = destDir + this.streamName + "" + this.recorderParams.fileFormat;
		}
		
    	return fullFileName;
	}

	/**
	 * Get a copy of the list of listeners that will be notified when the recorder state changes
	 * 
	 * @return List of listeners 
	 */
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		ArrayList<IStreamRecorderActionNotify> notifyList = new ArrayList<IStreamRecorderActionNotify>();
	    synchronized(this.listeners)
	    {
	        notifyList.addAll(this.listeners);
	    }
	    
	    return notifyList;
	}

	/**
	 * Notify listeners about segment start
	 */
	protected void notifySegmentStart()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(this);
		}
	}

	/** 
	 * Notify listeners about segment end
	 */
	protected void notifySegmentEnd()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(this);
		}
	}
	
	/**
	 * Notify the listeners about creation of recorder object
	 */
	protected void notifyOnCreateRecorder()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onCreateRecorder(this);
		}
	}
	
	/**
	 * Notify the listeners about starting the recording
	 */
	protected void notifyOnStartRecorder()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onStartRecorder(this);
		}
	}

	/**
	 * Notify the listeners about splitting the recording
	 */
	protected void notifyOnSplitRecorder()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSplitRecorder(this);
		}
	}

	/**
	 * Notify the listeners about switching the recording streams
	 */
	protected void notifyOnSwtichRecorder(IMediaStream toStream)
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSwitchRecorder(this, toStream);
		}
	}

	/**
	 * Notify the listeners about stopping the recording
	 */
	protected void notifyOnStopRecorder()
	{
		for (IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onStopRecorder(this);
		}
	}
	
	/**
	 * Print debugging information
	 */
    protected void debug(Class logClass, String label)
    {
    	if (debugEnabled == true)
    		WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + logClass.getSimpleName() + "" + label);
    }
}
