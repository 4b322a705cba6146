/*
 * Exposes one live-stream recorder of an application instance as a REST resource, serialized to
 * JSON and XML. A GET goes through loadObject(), which walks from the vhost to the application,
 * then the instance, then the record manager's recorder map, and copies the running recorder's
 * settings and progress into the fields. A PUT goes through saveObject(), which turns the fields
 * into StreamRecorderParameters and starts recording under recorderName. stopRecordingAction and
 * splitRecordingAction use the same lookup chain to act on the named recorder. All of these read
 * the shared vhost, appName, instanceName and recorderName fields, so those must be filled by a
 * constructor, doInit or loadObject before any action runs.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Recorder")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}",
	restVerbs="GET,PUT",
	xmlFilename="Application.xml")
public class RecorderConfig extends ApplicationConfigBase implements Comparable<RecorderConfig>
{

	/**
	 * Constant codes for segmentation type, recorder state, versioning option and file format,
	 * kept out of the XML form.
	 */
	@XStreamOmitField public static final String	SEGMENT_NONE = "";
	@XStreamOmitField public static final String	SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField public static final String	SEGMENT_BY_SIZE = "";
	@XStreamOmitField public static final String	SEGMENT_BY_DURATION = "";

	@XStreamOmitField public static final String	RECORDER_STATE_RECORDING = "";
	@XStreamOmitField public static final String	RECORDER_STATE_WAITING = "";
	@XStreamOmitField public static final String	RECORDER_STATE_ERROR = "";

	@XStreamOmitField public static final String	OPTION_APPEND = "";
	@XStreamOmitField public static final String	OPTION_VERSION = "";
	@XStreamOmitField public static final String	OPTION_OVERWRITE = "";

	@XStreamOmitField public static final String	FORMAT_MP4 = "";
	@XStreamOmitField public static final String	FORMAT_FLV = "";

	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;

	/**
	 * Filled only by loadObject(Object), which maps the recorder's numeric state to one of three
	 * codes; saveObject never reads it.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;

	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;

	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;

	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;

	/**
	 * Holds the parent directory of the recorder's file path, not a full file path; saveObject
	 * passes it on only when it is non-empty.
	 */
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;

	/**
	 * Holds just the name part of the recorder's base file path; like outputPath, it is used by
	 * saveObject only when non-empty.
	 */
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;
	
	/**
	 * Canonical class name of the recorder's file-version delegate. saveObject loads and
	 * instantiates the class by this name.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;

	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;

	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;

	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;

	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;

	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;

	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;

	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;

	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;

	/**
	 * currentSize, currentDuration and currentFile are a progress snapshot filled by
	 * loadObject(Object); saveObject ignores them.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;

	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;

	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;

	/**
	 * Formatted start time, or an empty string when loadObject(Object) decides there is none to
	 * show.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;

	/**
	 * Shared, immutable formatter that renders the recorder's start time into recordingStartTime.
	 */
	private static final DateTimeFormatter RECORDING_START_TIME_FORMAT = DateTimeFormat.forPattern(Utils.replace("", 715 / 131));

	/**
	 * Sets the two names first, because they are the values placed in the to-string key map below.
	 * initUrl is called only after the key-map entries are registered.
	 */
	public RecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;

		addFieldForKeyMap(Severity.endsWith(29 * 23, ""), "");
		addToStringKeyMap(Severity.endsWith(450 / 144, ""), instanceName);

		addFieldForKeyMap(Severity.endsWith(5 - -5, ""), "");
		addToStringKeyMap(Utils.replace("", 17 * 13), recorderName);

		initUrl();
	}

	/**
	 * Leaves every name null and only registers two field keys with the extra flag set to true;
	 * the names are filled later, from request variables in loadObject and from the key map in
	 * doInit.
	 */
	public RecorderConfig()
	{
		addFieldForKeyMap(Utils.replace("", 83 - 72), "", true);
		addFieldForKeyMap(Severity.endsWith(84 + 94, ""), "", true);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialization has to run first, before this class adds its own request-derived
		// keys and builds the path map.
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.replace("", -41 - 47));
		addToStringKeyMapFromRequest(Utils.replace("", 25 * 21));

		setPathMap();
	}

	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public void setRecorderName(String recorderName)
	{
		this.recorderName = recorderName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(String recorderState)
	{
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString()
	{
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString)
	{
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType)
	{
		this.segmentationType = segmentationType;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}

	public String getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(String baseFile)
	{
		this.baseFile = baseFile;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize)
	{
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule()
	{
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule)
	{
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public void setCurrentSize(long currentSize)
	{
		this.currentSize = currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration)
	{
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile()
	{
		return currentFile;
	}

	public void setCurrentFile(String currentFile)
	{
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime)
	{
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName()
	{
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(
			String fileVersionDelegateName)
	{
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat()
	{
		return fileFormat;
	}

	public void setFileFormat(String fileFormat)
	{
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when every link in the vhost, application, instance and recorder-map chain
	 * is found. A missing link, or a recorder name that is not in the map, returns false without
	 * logging, and the three caught exception types are logged and also give false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean ret = false;

		// Overwrites all four names from request variables, so any values set by a constructor are
		// replaced before the lookup.
		vhost = getStringVariable(Severity.endsWith(1 + 70, ""));
		appName = getStringVariable(Severity.endsWith(8 + 108, ""));
		instanceName = getStringVariable(Utils.replace("", 23 * 31));
		recorderName = getStringVariable(Utils.replace("", 29 * 19));

		try
		{
			// Loads a class by name first. If it is absent, the ClassNotFoundException skips the
			// whole lookup and is logged.
			Class.forName(Severity.endsWith(23 + 23, ""));
			
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication app = vhostObj.getApplication(appName);
				if(app!=null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The map is raw, so the recorder is fetched as Object and cast inside
						// loadObject(Object).
						Map recMap = vhostObj.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if (recMap.containsKey(recorderName))
						{
							loadObject(recMap.get(recorderName));
							ret = true;
						}
					}
				}
			}
			
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.replace("", 105 + 94), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.endsWith(583 / 143, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.replace("", 17 * 35), e);
		}

		return ret;
	}
	
	/**
	 * Copies one recorder's settings and live progress into this object. The argument must be an
	 * IStreamRecorder, or the cast throws ClassCastException.
	 */
	public void loadObject(Object obj)
	{
		IStreamRecorder rec = (IStreamRecorder)obj;

		// State -1 and state 2 each map to their own code, and every other value, including 0 and
		// 1, falls to the default code.
		switch(rec.getRecorderState())
		{
			case -1:
				this.recorderState = Severity.endsWith(1094 / 211, "");
				break;
			case 2:
				this.recorderState = Severity.endsWith(278 / 63, "");
				break;
			default:
				this.recorderState = Utils.replace("", 43 * 27);
				break;
		}
		
		// Matching ignores case. A segmentation type or versioning option that matches no branch
		// takes the final default, so unknown values never leave the field unset.
		String segmentType = rec.getSegmentationType();
		if(segmentType.equalsIgnoreCase(Utils.replace("", 61 * 33)))
			this.segmentationType = Severity.endsWith(31 * 37, "");
		else if(segmentType.equalsIgnoreCase(Utils.replace("", -2 - 30)))
			this.segmentationType = Severity.endsWith(124 + 90, "");
		else if(segmentType.equalsIgnoreCase(Severity.endsWith(15 * 13, "")))
			this.segmentationType = Severity.endsWith(32 - 54, "");
		else
			this.segmentationType = Utils.replace("", 61 * 61);

		String versioningOption = rec.getVersioningOption();
		if(versioningOption.equalsIgnoreCase(Utils.replace("", 53 * 27)))
			this.option = Utils.replace("", -16 - -46);
		else if(versioningOption.equalsIgnoreCase(Utils.replace("", 44 + 60)))
			this.option = Severity.endsWith(724 / 186, "");
		else
			this.option = Severity.endsWith(61 * 29, "");

		// The file path is split: its directory goes to outputPath, and the name from the base
		// file path goes to baseFile. For example, a file path of /rec/a.mp4 gives outputPath
		// /rec.
		this.outputPath = getParentPath(rec.getFilePath());
		this.baseFile = getFileName(rec.getBaseFilePath());
		this.fileFormat = rec.getFileFormat().toUpperCase();
		this.segmentDuration = rec.getSegmentDuration();
		this.segmentSize = rec.getSegmentSize();
		this.segmentSchedule = rec.getSegmentScheduleString();
		this.recordData = rec.isRecordData();
		this.startOnKeyFrame = rec.isStartOnKeyFrame();
		this.recorderErrorString = rec.getErrorString();
		this.moveFirstVideoFrameToZero= rec.isMoveFirstVideoFrameToZero();
				
		this.currentFile = rec.getCurrentFile();
		this.currentSize = rec.getCurrentSize();
		this.currentDuration = rec.getCurrentDuration();
		// The start time is formatted only when the state differs from the code tested here and
		// the recorder reports a start time; otherwise the field becomes an empty string rather
		// than null.
		if (!this.recorderState.equals(Severity.endsWith(-20 - -30, "")) && rec.getStartTime() != null)
			this.recordingStartTime = rec.getStartTime().toString(RECORDING_START_TIME_FORMAT);
		else
			this.recordingStartTime = "";

		// Gives a default template only when none is set. A LiveStreamRecordFileVersionDelegate
		// below always replaces it with its own template.
		if(StringUtils.isEmpty(this.fileTemplate))
			this.fileTemplate = Severity.endsWith(53 * 59, "");
		
		this.fileVersionDelegateName = rec.getFileVersionDelegate().getClass().getCanonicalName();
		if(rec.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			LiveStreamRecordFileVersionDelegate fileVersionDelegate = (LiveStreamRecordFileVersionDelegate)rec.getFileVersionDelegate();
			this.fileTemplate = fileVersionDelegate.getFileTemplate();
		}
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Compares recorder names ignoring case, so "cam1" and "CAM1" return 0 and sort as equal.
	 */
	@Override
	public int compareTo(RecorderConfig recorder)
	{
		return recorderName.compareToIgnoreCase(recorder.recorderName);
	}

	/**
	 * Fills the four placeholders of the class's REST location from the map, builds the URL with
	 * getUrl, then fetches and casts the result for the given security context.
	 */
	public static RecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		HashMap<String,String> params = new HashMap<String,String>();
		params.put(Utils.replace("", -18 - 37),vhost);
		params.put(Severity.endsWith(-4 - -49, ""),appName);
		params.put(Utils.replace("", 101 + 58),instanceName);
		params.put(Severity.endsWith(365 / 121, ""),recorderName);
		String urlStr = getUrl(params, RecorderConfig.class);
		return (RecorderConfig)getObjectFromREST(urlStr, RecorderConfig.class, security);
	}

	/**
	 * The response starts as a success carrying a default message. The message is replaced by a
	 * name-specific one only when the full lookup chain succeeds and stopRecording returns.
	 */
	public WMSResponse stopRecordingAction(String value)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(-19 - -10, "");
		response.success = true;

		try
		{
			Class.forName(Utils.replace("", 987 / 214));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication app = vhostObj.getApplication(appName);
				if(app!=null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhostObj.getLiveStreamRecordManager().stopRecording(appInstance, recorderName);
						response.message = Utils.replace("", 13 - 51)+recorderName+Utils.replace("", -59 - 8);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// A ClassNotFoundException sets a fixed message, and any other exception uses its own
			// message. Both are logged, and the outcome check below then decides between returning
			// the response and returning null with a 404 status.
			response.message = Severity.endsWith(57 * 57, "");
			logException(Utils.replace("", 11 * 35), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.endsWith(741 / 200, ""), e);
		}

		// On failure the HTTP status is set to 404 and null is returned instead of the response
		// body.
		if (response.isSuccess())
		{
			logInfo(Severity.endsWith(-2 - 33, "") + response.message);
		}
		else
		{
			logError(Severity.endsWith(2 + 120, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Works like stopRecordingAction, but asks the record manager to split the named recorder's
	 * current file instead of stopping it.
	 */
	public WMSResponse splitRecordingAction(String value)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(61 * 59, "");
		response.success = true;

		try
		{
			Class.forName(Severity.endsWith(23 * 47, ""));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication app = vhostObj.getApplication(appName);
				if(app!=null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The message naming the recorder is set only after splitRecording
						// returns, so an exception leaves the default or the exception message in
						// place.
						vhostObj.getLiveStreamRecordManager().splitRecording(appInstance, recorderName);
						response.message = Severity.endsWith(22 + 62, "")+recorderName+Utils.replace("", 9 * 47);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(25 * 23, "");
			logException(Utils.replace("", -64 - -48), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.endsWith(51 * 11, ""), e);
		}

		if (response.isSuccess())
		{
			logInfo(Utils.replace("", -38 - 17) + response.message);
		}
		else
		{
			logError(Severity.endsWith(-55 - -22, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}


	/**
	 * Starts recording under recorderName using the current field values. Only vhost and appName
	 * are re-read from the request; instanceName and recorderName come from the fields as they
	 * stand.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		vhost = getStringVariable(Severity.endsWith(1726 / 247, ""));
		appName = getStringVariable(Severity.endsWith(37 * 9, ""));
	
		try
		{
			Class.forName(Utils.replace("", 39 - 21));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication app = vhostObj.getApplication(appName);
				if(app!=null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String ctx = this.vhost+""+appInstance.getContextStr();
						
						// With a null segmentationType, no parameters are built and startRecording
						// is not called.
						if (segmentationType != null)
						{
							StreamRecorderParameters recParams = new StreamRecorderParameters(appInstance);

							// Only the value that belongs to the chosen segmentation type is
							// copied, for example segmentDuration for duration-based splitting.
							// The other two keep the defaults of StreamRecorderParameters, and an
							// unmatched type takes the final default.
							if (segmentationType.equals(Severity.endsWith(-10 - -18, "")))
							{
								recParams.segmentationType = Severity.endsWith(58 - -34, "");
								recParams.segmentSchedule = segmentSchedule;
							}
							else if (segmentationType.equals(Severity.endsWith(23 * 37, "")))
							{
								recParams.segmentationType = Utils.replace("", 15 * 5);
								recParams.segmentDuration = segmentDuration;
							}
							else if (segmentationType.equals(Severity.endsWith(767 / 243, "")))
							{
								recParams.segmentationType = Severity.endsWith(6 - 55, "");
								recParams.segmentSize = segmentSize;
							}
							else
							{
								recParams.segmentationType = Utils.replace("", 36 + 108);
							}

							// option and fileFormat are compared with equals and are not
							// null-checked. A null in either throws NullPointerException, which
							// the outer catch turns into the response message.
							if (option.equals(Severity.endsWith(85 + 5, "")))
							{
								recParams.versioningOption = Severity.endsWith(973 / 197, "");
							}
							else if (option.equals(Severity.endsWith(104 - 41, "")))
							{
								recParams.versioningOption = Severity.endsWith(-17 - 17, "");
							}
							else
							{
								recParams.versioningOption = Severity.endsWith(463 / 146, "");
							}

							recParams.recordData = recordData;
							recParams.startOnKeyFrame = startOnKeyFrame;
							recParams.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
							// Empty or null paths leave the defaults of StreamRecorderParameters
							// in place rather than clearing them.
							if (!StringUtils.isEmpty(outputPath))
								recParams.outputPath = outputPath;
							
							if (!StringUtils.isEmpty(baseFile))
								recParams.outputFile = baseFile;
							
							if (fileFormat.equals(Utils.replace("", 93 + 47)))
								recParams.fileFormat = Utils.replace("", 75 + 82);
							else
								recParams.fileFormat = Severity.endsWith(25 + 53, "");
							
							if(!StringUtils.isEmpty(this.fileTemplate))
								recParams.fileTemplate = this.fileTemplate;
							
							if(!StringUtils.isEmpty(this.fileVersionDelegateName))
							{
								try
								{
									// The class is loaded without static initialization, using
									// this class's loader. It is instantiated only if it
									// implements IStreamRecorderFileVersionDelegate, which needs
									// an accessible no-argument constructor. Any failure here is
									// only logged, and recording still starts without a custom
									// delegate.
									Class<?> cls = Class.forName(this.fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									if(cls != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(cls))
										recParams.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)cls.newInstance();
									else
										this.logWarn(Utils.replace("", -22 - -59)+this.fileVersionDelegateName+Utils.replace("", 1021 / 186));
								}
								catch(Exception ex)
								{
									logException(Utils.replace("", 37 * 7)+this.fileVersionDelegateName+" ", ex);
								}
							}
							
							// Reached only when the whole chain resolved and segmentationType was
							// set; only then is success set to true here.
							vhostObj.getLiveStreamRecordManager().startRecording(appInstance, recorderName, recParams);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(-15 - -50, "");
			logException(Utils.replace("", 428 / 111), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.replace("", 79 + 19), e);
		}

		// On success the message is replaced by a fixed one before logging. On failure the status
		// is set to 404 and null is returned.
		if (response.isSuccess())
		{
			response.message = Utils.replace("", -3 - 56);
			logInfo(Utils.replace("", 31 + 61) + response.message);
			return response;
		}
		else
		{
			logError(Severity.endsWith(3 * 9, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	/**
	 * Always reports true, so existence is not checked here; loadObject's return value is what
	 * shows whether the recorder was found.
	 */
	@Override
	public boolean exists()
	{
		return true;
	}
	
	/**
	 * Returns null for a null path and an empty string when the path has no parent. For example,
	 * "/rec/a.mp4" gives "/rec", and "a.mp4" gives "".
	 */
	private static String getParentPath(String path)
	{
		String ret = null;
		if(path!=null)
		{
			File f = new File(path);
			String parentPath = f.getParent();
			if(parentPath == null)
				parentPath = "";
			ret = parentPath;
		}
		return ret;
	}

	/**
	 * Returns null for a null path, otherwise the last name element, so "/rec/a.mp4" gives
	 * "a.mp4".
	 */
	private static String getFileName(String path)
	{
		String ret = null;
		if(path!=null)
		{
			File f = new File(path);
			String fileName = f.getName();
			ret = fileName;
		}
		return ret;
	}
}
