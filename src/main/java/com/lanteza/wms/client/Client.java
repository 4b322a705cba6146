/*
 * Keeps the per-connection state of one client protocol session: queued request data, outgoing
 * response functions, per-stream AMF response slots, I/O counters, the accept, reject or redirect
 * decision, and the streams, shared objects and media caster subscriptions tied to the connection.
 * Incoming data is queued by addRequestData and drained in FIFO order by a ClientWorker that runs
 * on the vhost thread pool; the queue is guarded by the worker's monitor. Outgoing calls, pings
 * and shutdown requests are added to respFunctions as ResponseFunction objects. init must set the
 * application instance before the subscription and stream-file methods are used, because they use
 * it without a null check. shutdownClientInternal tears the session down in a fixed order, and the
 * limit getters look in the application instance, then the vhost, then built-in defaults.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 *
 * Connection wrapper for client sessions<br>
 * Class that represents a client protocol connection.
 * @see com.lanteza.wms.client.IClient
 */
public class Client implements IClient
{
	/**
	 * Step by which nextConfirmBytesReceived grows: it starts at 625500, and
	 * incrementNextConfirmBytesReceived moves it to 1,251,000 and then to 1,876,500.
	 */
	public static final int CONFIRM_BYTESRECEIVED=625500;
	/**
	 * Used by getValidationFrequency only when neither an application instance nor a vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Used by getMaximumPendingWriteBytes only when neither an application instance nor a vhost is
	 * set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * (1024*1024)/2 = 524,288; used by getMaximumPendingReadBytes when neither an application
	 * instance nor a vhost is set.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = (1024*1024)/2;
	/**
	 * Used by getMaximumSetBufferTime only when neither an application instance nor a vhost is
	 * set.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * Chunk size constants of 512 and 4096; sendChunkSize starts at the same value as
	 * SMALLCHUNKSIZE.
	 */
	public static final int SMALLCHUNKSIZE=512;
	public static final int LARGECHUNKSIZE=4096;

	// Request/Response
	private String flashVer=Base64.lastIndexOf(78 - 24, "");
	/**
	 * incResponseIndex post-increments this counter, so a caller gets the value from before the
	 * increment; resetResponseIndex puts it back to 0.
	 */
	private int responseIndex=0;
	private int lastRequestType=0;

	/**
	 * The count, add, remove and play-response methods use this list's own monitor; getPlayStreams
	 * returns the list itself and not a copy.
	 */
	private List<IMediaStream> playStreams=new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams=new ArrayList<IMediaStream>();

	// Data sending lock
	private Object sendLock=new Object();
	/**
	 * One-holder latch: canSendData sets it and returns true only to the first caller until
	 * doneSendData clears it.
	 */
	private boolean sendingData=false;

	// VHost the client connected to
	private IVHost vhost=null;

	// Do we accept the connection to the host
	private boolean acceptConnection=true;
	/**
	 * Payload set by the accept, reject and redirect methods; the reject and redirect overloads
	 * leave an earlier value in place when passed null.
	 */
	private AMFData acceptConnectionObj=null;
	/**
	 * Created on demand by redirectConnection, which adds the target url and the number 302 under
	 * two fixed keys.
	 */
	private AMFDataObj acceptConnectionExObj=null;
	/**
	 * Set only by redirectConnection; no method in this class resets it, not even
	 * acceptConnection.
	 */
	private boolean redirected=false;
	private String acceptConnectionDescription=null;
	/**
	 * Extra named values added by addAcceptConnectionAttribute; a second put under the same name
	 * replaces the first.
	 */
	private Map<String,AMFData> acceptConnectionAttributes=new HashMap<String,AMFData>();

	// Stream type of request
	private String streamType=Base64.lastIndexOf(80 + 1, "");

	// Connection information of the client...
	private String ip=Base64.lastIndexOf(472 / 141, "");
	private String queryStr="";
	private String referrer="";
	private String pageUrl="";
	private String uri="";
	/**
	 * Protocol code; updateLoggingValues has separate branches for 3 and 4 and treats every other
	 * value, including this default of 1, alike.
	 */
	private int protocol=1;
	private boolean encrypted=false;
	private boolean ssl=false;
	private HostPort serverHostPort=null;
	private long connectTime=0L;
	/**
	 * Feeds getDateStarted, getTimeRunning, getTimeRunningSeconds and the duration value written
	 * by updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer=new ElapsedTimer();

	private long pingRoundTripTime=0L;
	/**
	 * This and the next four fields are tri-state caches: 0 means not yet computed, above 0 means
	 * true, below 0 means false.
	 */
	private int h264CapableState=0;
	private int flashVersion90115State=0;
	private int flashVersion10State=0;
	private int flashMediaLiveEncoderState=0;
	private int liveRepeaterState=0;
	private int liveRepeaterCapabilities=0;
	private int handshake;
	private int debugDumpData=0;
	/**
	 * Copy of bytes left over from an incomplete read; leftOverMissing holds how many more are
	 * expected and leftOverCID is -1 when no channel is pending.
	 */
	private byte[] leftOverData=null;
	private int leftOverMissing=0;
	private int leftOverCID=-1;
	/**
	 * Constructor fills indices 0 to 4 with null so fixed positions can be set later.
	 */
	private List<AMFObj> reqAMFObjs=new ArrayList<AMFObj>();
	/**
	 * The receive chunk size starts at 128, and the send chunk size starts at 512.
	 */
	private int receiveChunkSize=128;
	private int sendChunkSize=512;

	/**
	 * Partially built request functions keyed by stream id; setPartialFunctions merges into this
	 * map and does not replace it.
	 */
	private Map<Integer,RequestFunction> partialFunctions=new HashMap<Integer,RequestFunction>();
	private ResponseFunctions respFunctions=new ResponseFunctions();
	private ResponseStreams respStreams=new ResponseStreams();
	private List<AMFObj> respAMFObjs=new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the first index of its three-entry group in respAMFObjs (data, then
	 * audio, then video).
	 */
	private Map<IMediaStream, Integer> respAMFIndexByStream=new HashMap<IMediaStream,Integer>();
	/**
	 * Separate AMFObj built with arguments 5 and 0; setObjectEncoding keeps its encoding in step
	 * with the response slots.
	 */
	private AMFObj controlAMFObj=new AMFObj(5, 0);
	private byte lastHandshakeByte=0;
	private IOPerformanceCounter totalIOPerformance=new IOPerformanceCounter();
	/**
	 * Baselines for addIOPerformance and addIOPerformance2; two independent baselines let two
	 * consumers each receive their own deltas from the same totals.
	 */
	private IOPerformanceCounter totalIOPerformanceLast=null;
	private IOPerformanceCounter totalIOPerformanceLast2=null;
	private IOPerformanceCounter mediaIOPerformance=new IOPerformanceCounter();

	/**
	 * Byte threshold that advances by CONFIRM_BYTESRECEIVED each time
	 * incrementNextConfirmBytesReceived is called.
	 */
	private long nextConfirmBytesReceived=CONFIRM_BYTESRECEIVED;

	// Application instance this client is connected to...
	private IApplicationInstance appInstance=null;

	// The time of the last touch
	private long touchTime=0;
	/**
	 * Guards touchTime so that touch and getTouch see a consistent long value across threads.
	 */
	private Object touchLock=new Object();
	private boolean connected=false;

	/**
	 * Request queue; every read or change of it happens inside synchronized(clientWorker).
	 */
	private List<RequestData> requestDataList=null;
	/**
	 * Worker created once in the constructor; its running flag decides whether addRequestData has
	 * to submit it to the thread pool.
	 */
	private ClientWorker clientWorker=null;

	// Unique ID given to the client
	private int clientId=-1;

	private WMSProperties properties=new WMSProperties();

	/**
	 * Last stream id handed out; it is only stored and returned here.
	 */
	private int lastStreamId=0;

	/**
	 * Pending call-result handlers and ping records, matched later by id when replies arrive.
	 */
	private ClientCallResults callResults=new ClientCallResults();
	private ClientPingResults pingResults=new ClientPingResults();

	private List<ISharedObject> sharedObjects=new ArrayList<ISharedObject>();

	/**
	 * Streams closed by removeOpenStreams during shutdown; guarded by its own monitor.
	 */
	private List<IMediaStream> registeredStreams=new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings=null;

	/**
	 * Connection validation state; setShutdownClient(true) also fires an idle pass at once.
	 */
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;

	/**
	 * Connection holder built with this client and set to connection type 0 in the constructor.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private int bufferTime=0;
	
	/**
	 * Flag guarded by immediateIdleLock; clearImmediateIdle reads and clears it in one locked
	 * step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Default of 500 is replaced from the vhost in the constructor and again in reparentClient.
	 */
	private int idleFrequency = 500;

	/**
	 * Access strings start empty and are only stored and returned here.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);
	
	private long timebase = 0L;
	/**
	 * Count of outstanding I/O waits; isWaitingForIO reports true for any value other than 0.
	 */
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	/**
	 * Time the current wait was first seen, or -1 while no wait is being timed; every change of
	 * the count resets it.
	 */
	private long waitingSince = -1L;
	/**
	 * Per-client override; when null, getRepeaterOriginUrl falls back to the application instance
	 * value.
	 */
	private String repeaterOriginUrl = null;

	/**
	 * 0 means AMF0 and any other value means AMF3, as isObjectEncodingAMF0 and
	 * isObjectEncodingAMF3 read it.
	 */
	private int objectEncoding = 0;

	/**
	 * Atomic holder so that getRTPStream and setRTPStream from different threads see the latest
	 * stream without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null); 

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * -1 until setLastPingWriteId stores a write id.
	 */
	private long lastPingWriteId=-1L;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	/**
	 * Subscription record for one stream name: refCount counts fcSubscribe calls that acquired an
	 * item, and items holds the acquired media caster stream items in order; fcUnSubscribe
	 * decrements the count and releases the oldest item.
	 */
	class FCSubscribeHolder
	{
		String key = null;
		String mediaCasterName = null;
		int refCount = 0;
		/**
		 * One entry per successful acquire, so its size tracks how many releases are still owed
		 * for this name.
		 */
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Guards fcSubscribeMap and its holders; it is never held while the media caster stream write
	 * lock is taken.
	 */
	private Object fcLock = new Object();
	/**
	 * Created on the first successful fcSubscribe, so it stays null for clients that never
	 * subscribe.
	 */
	private Map<String,FCSubscribeHolder> fcSubscribeMap = null;
	/**
	 * Live map returned by getStreamCache and keyed by a long value; this class never adds to it.
	 */
	private Map<Long,IMediaStream> streamCache = new HashMap<Long,IMediaStream>();
	private boolean validateFMLEConnections = true;
	private long lastReqChunkCounter = 0L;

	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; the sequence counter starts at 1 and is only stored and
	 * returned here.
	 */
	private Map<Long,RequestRTMPTHolder> requestPending = null; 
	private long requestRTMPTSequence = 1L;

	private WOWZSession wowzSession = null;
	
	/**
	 * Defaults to true; only stored and returned here for use elsewhere.
	 */
	private boolean sendCloseOnRejectConnection=true;

	
	/**
	 * Constructor<br>
	 * @param vhost IVHost
	 * @param clientId int
	 */
	public Client(IVHost vhost, int clientId)
	{
		// The vhost must be non-null, because its idle frequency is read a few lines below.
		this.vhost=vhost;
		this.clientId=clientId;
		this.requestDataList=new ArrayList<RequestData>();
		this.clientWorker=new ClientWorker(this);
		this.connectTime=System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);

		// Indices 0 to 4 (five entries) are added to both lists, so per-stream response groups
		// start at index 5.
		for(int i=0;i<=4;i++)
		{
			this.respAMFObjs.add(null); // AMFObj is created when needed
			this.reqAMFObjs.add(null); // AMFObj is created when needed
		}
		
		// Only slots 3 and 4 get objects now, with encoding 0 at this point; slots 0 to 2 stay
		// null in the response list.
		this.respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		this.respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost and re-reads its idle frequency; other settings copied
	 * earlier stay as they were.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost=vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * client application instance initialized<br>
	 * @param appInstance IApplicationInstance
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// The application instance is stored before the callback, and the cast means any other
		// IApplicationInstance type fails with ClassCastException.
		this.appInstance=appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	/**
	 * getClientId<br>
	 * @return int
	 */
	@Override
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the request worker to stop. The first check runs under the worker's monitor: a
	 * worker marked running but with no thread never started, so its flag is cleared and the
	 * method returns. Otherwise it polls outside the monitor, so the worker can still take that
	 * monitor while it finishes.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker==null)
			return;

		int waitcount=0;

		// Wait for the worker to stop working
		synchronized(clientWorker)
		{
			boolean workerIsRunning=clientWorker.isRunning();
			Thread workerThread=clientWorker.getThread();

			if (workerIsRunning==true)
			{
				if (workerThread==null)
				{
					// If there is no thread, then it never executed
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.indexOf("", -60-50)+getClientId());
					clientWorker.setRunning(false);
					return;
				}
			}
		}

		// Polls every 100 ms; an interrupted sleep is logged and the loop goes on counting.
		while(clientWorker.isRunning())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(114 + 123, ""), e);
			}

			waitcount++;
			// After the 101st poll, about 10.1 seconds, the worker's stack is written to the debug
			// log, its thread is interrupted and waiting stops whether or not it has finished.
			if (waitcount>100)
			{
				Thread thread=clientWorker.getThread();
				if (thread!=null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.indexOf("", -18 - -35)+getClientId());
					StackTraceElement stackTraceA[]=thread.getStackTrace();
					if (stackTraceA!=null)
					{
						for(int i=0;i<stackTraceA.length;i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.indexOf("", 56 - 37)+stackTraceA[i].getClassName()+""+stackTraceA[i].getMethodName()+Base64.lastIndexOf(23 * 5, "")+stackTraceA[i].getLineNumber());
						}
					}

					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(1 + 102, ""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(1118 / 190, "")+getClientId());
				}
				// Both branches leave through the break, so this method never waits longer than
				// about 100 polls.
				break;
			}
		}
	}

	/**
	 * Size is read under the worker monitor, the same lock that addRequestData and
	 * getNextRequestData use.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(clientWorker)
		{
			return requestDataList.size();
		}
	}

	/**
	 * Appends the data to the queue and, if the worker is idle, marks it running before submitting
	 * it to the vhost pool. Both steps happen under the worker monitor, so two calls made at the
	 * same time cannot submit the same worker twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer buffer,int offset,int len,List messages)
	{
		synchronized(clientWorker)
		{
			RequestData requestData=new RequestData(buffer,offset,len, messages);
			requestDataList.add(requestData);

			if (clientWorker.isRunning()==false)
			{
				// If the worker isn't running get the thread pool
				// and add the worker we have and set the state
				// to running.
				ThreadPool threadPool=vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes from the head of the queue, so requests are handed out in arrival order; returns
	 * null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData=null;

		synchronized(clientWorker)
		{
			if (requestDataList.size()>0)
				requestData=requestDataList.remove(0);
		}

		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return this.respAMFObjs;
	}

	/**
	 * Returns the first index of the stream's three-entry group, or -1 when the stream never
	 * received a slot or its slot was released.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int AFMIndex=-1;
		try
		{
			Integer iO=respAMFIndexByStream.get(stream);
			if (iO==null)
				return AFMIndex;
			AFMIndex=iO;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(126 + 122, ""), e);
		}
		return AFMIndex;
	}

	/**
	 * Audio object at group base plus 1; for example the first play stream, based at 5, gets index
	 * 6. Returns null when the stream has no slot.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj=null;
		try
		{
			int AFMIndex=getRespAFMIndex(stream);
			if (AFMIndex>=0)
				amfObj=respAMFObjs.get(AFMIndex+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.indexOf("", 49*59), e);
		}
		return amfObj;
	}

	/**
	 * Video object at group base plus 2; for example base 5 gives index 7. Returns null when the
	 * stream has no slot.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj=null;
		try
		{
			int AFMIndex=getRespAFMIndex(stream);
			if (AFMIndex>=0)
				amfObj=respAMFObjs.get(AFMIndex+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.indexOf("", 51*21), e);
		}
		return amfObj;
	}

	/**
	 * Data object at the group base itself; for example index 5 for the first play stream. Returns
	 * null when the stream has no slot.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj=null;
		try
		{
			int AFMIndex=getRespAFMIndex(stream);
			if (AFMIndex>=0)
				amfObj=respAMFObjs.get(AFMIndex+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(59 * 39, ""), e);
		}
		return amfObj;
	}

	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer=flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake=handshake;
	}

	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions=respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData=debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte=lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex()
	{
		return responseIndex++;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex=0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex=responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType=lastRequestType;
	}
	
	/**
	 * Takes a snapshot clone of the running totals, adds to the given counter the difference
	 * between this snapshot and the previous one, then keeps the snapshot as the new baseline. The
	 * live totals object is returned, not the snapshot.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter mediaIOPerformance)
	{
		IOPerformanceCounter ioPerf=this.totalIOPerformance.clone();
		mediaIOPerformance.addDifference(ioPerf, totalIOPerformanceLast);
		totalIOPerformanceLast=ioPerf;
		return totalIOPerformance;
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline, so alternating calls to the two methods
	 * do not take deltas from each other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter mediaIOPerformance)
	{
		IOPerformanceCounter ioPerf=this.totalIOPerformance.clone();
		mediaIOPerformance.addDifference(ioPerf, totalIOPerformanceLast2);
		totalIOPerformanceLast2=ioPerf;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long byteCount)
	{
		return totalIOPerformance.incrementMessagesIn(byteCount);
	}

	@NoMBean
	public long incrementTotalOutBytes(long byteCount)
	{
		return totalIOPerformance.incrementMessagesOut(byteCount);
	}

	@NoMBean
	public long incrementMediaOutBytes(long messageCount,long byteCount)
	{
		return mediaIOPerformance.incrementMessagesOut(messageCount, byteCount);
	}

	@NoMBean
	public long incrementMediaLossBytes(long messageCount,long byteCount)
	{
		return mediaIOPerformance.incrementMessagesLoss(messageCount, byteCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long messageCount,long byteCount)
	{
		return totalIOPerformance.incrementMessagesLoss(messageCount, byteCount);
	}

	@NoMBean
	public long incrementMediaInBytes(long byteCount)
	{
		return mediaIOPerformance.incrementMessagesIn(byteCount);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived=nextConfirmBytesReceived;
	}
	
	/**
	 * Moves the threshold up by one step and returns the new value; for example 625500 becomes
	 * 1,251,000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived+=CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	/**
	 * getAppInstance<br>
	 * StreamApplicationInstance object for client
	 * @return IApplicationInstance
	 */
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Throws NullPointerException when no application instance has been set.
	 */
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
	}

	/**
	 * Gives a stream a group of three response objects, and does nothing for a stream that already
	 * has one. It scans groups from 5 in steps of 3 for one whose first entry is null. The list
	 * always holds 5+3k entries, so when nothing is free the loop ends with freeSlot equal to the
	 * old size, the start of the group appended below. Callers hold the playStreams monitor.
	 */
	private final void allocateRespSlot(IMediaStream stream)
	{
		boolean found=false;

		if (respAMFIndexByStream.containsKey(stream))
			return;

		int freeSlot=5;
		// Size 8 (one group at 5 to 7 in use): 5 is checked, then freeSlot becomes 8, which
		// exceeds 8-3, so the loop stops with 8.
		for(;freeSlot<=respAMFObjs.size()-3;freeSlot+=3)
		{
			if (respAMFObjs.get(freeSlot)==null)
			{
				found=true;
				break;
			}
		}

		// With size 8 and no free group, three nulls are appended, giving size 11 with the new
		// group at 8 to 10.
		if (found==false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// Add respAMFObj
		respAMFIndexByStream.put(stream, freeSlot);
		// Each object is built with its own list index and the current object encoding.
		respAMFObjs.set(freeSlot, new AMFObj(freeSlot,this.objectEncoding));

		// Add respAMFAudioObj
		respAMFObjs.set(freeSlot+1, new AMFObj(freeSlot+1,this.objectEncoding));

		// Add respAMFVideoObj
		respAMFObjs.set(freeSlot+2, new AMFObj(freeSlot+2,this.objectEncoding));		
	}

	/**
	 * Nulls all three entries so allocateRespSlot can reuse the group; the list never shrinks. The
	 * map entry is removed even when the stream had no slot.
	 */
	private final void releaseRespSlot(IMediaStream stream)
	{
		try
		{
			int index=getRespAFMIndex(stream);
			if (index>=0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			respAMFIndexByStream.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(1051 / 222, ""), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getPlayStreamCount()
	 */
	@Override
	public int getPlayStreamCount()
	{
		synchronized(playStreams)
		{
			return playStreams.size();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getPublishStreamCount()
	 */
	@Override
	public int getPublishStreamCount()
	{
		synchronized(publishStreams)
		{
			return publishStreams.size();
		}
	}

	/**
	 * ArrayList accepts duplicates, so adding a stream twice lists it twice, but it still gets
	 * only one response group.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateRespSlot(stream);				
		}
	}

	/**
	 * getStreamSendDirectMessages<br>
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Every publish stream is cast to MediaStream, so any other IMediaStream type in the list
		// fails with ClassCastException.
		synchronized(publishStreams)
		{
			if (publishStreams.size()>0)
			{
				for(Iterator<IMediaStream> streamIterator=publishStreams.iterator();streamIterator.hasNext();)
				{
					MediaStream mediaStream=(MediaStream)streamIterator.next();
					mediaStream.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * getPlayResponse<br>
	 * @return int
	 */
	@NoMBean
	public int getPlayResponse()
	{
		// Asks each play stream's player to play, and queues a stream response for each one whose
		// play call returns true. Streams without a player are skipped. The result is always 0.
		synchronized(playStreams)
		{
			int pos=0;
			if (playStreams.size()>0)
			{
				for(Iterator<IMediaStream> streamIterator=playStreams.iterator();streamIterator.hasNext();)
				{
					IMediaStream stream=streamIterator.next();
					boolean streamIsPlaying=false;
					IMediaStreamPlay play=stream.getPlayer();
					if (play!=null)
						streamIsPlaying=play.play();
					if (streamIsPlaying==true)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		return 0;
	}

	/**
	 * Removes only the first occurrence from the list, and releases the response group even when
	 * the stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int pos=playStreams.indexOf(stream);
				if (pos>=0)
					playStreams.remove(pos);

				releaseRespSlot(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.indexOf("", -22-36), e);
		}
	}

	@Override
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(581 / 179, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams=respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map, replacing entries with the same stream id
	 * and keeping the others.
	 */
	@NoMBean
	public void setPartialFunctions(Map functions)
	{
		partialFunctions.putAll(functions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer streamId,RequestFunction function)
	{
		partialFunctions.put(streamId,function);
	}

	/**
	 * Shuts the stream down under its own lock with a new status object, then clears the
	 * reference; it does nothing when no RTP stream is set.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());				
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * shutdownClientInternal<br>Close the client connection
	 */
	public void shutdownClientInternal()
	{
		// Stop this client from processing...
		stopClientWorker();

		// Runs after the worker has stopped so no request is handled during teardown.
		// Subscriptions and the RTP stream go first, then open streams are closed while the
		// application instance is still known, and the application is told last, after shared
		// objects have dropped this client.
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		
		// Remove the client from all streams
		removeOpenStreams();

		// Close connection, log it
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.indexOf("", 247/79), "", 200, getClientId()+"");
		// Detaches this client from every shared object it registered.
		removeSharedObjectClients();

		if (appInstance!=null)
			appInstance.shutdownClient(this);

		// Cleared only after the application has been notified of the shutdown.
		connected=false;

		// Clean up response functions
		respFunctions.clear();
		
		// Removes this client's listener attribute from the MINA session before the reference is
		// dropped.
		if (ioSession != null)
		{
			ioSession.removeAttribute(IResponseListener.class.getName());
		}
		
		// Clear our io session
		ioSession = null;
	}

	/**
	 * Shut down this client by queuing a response function.
	 */
	@Override
	public void shutdownClient()
	{
		// Only queues a response function with an empty byte array and returns; nothing is torn
		// down in this method.
		byte buf[]=new byte[]{};

		ResponseFunction respFunction=new ResponseFunction(this);
		respFunction.addBytes(buf);

		getRespFunctions().add(respFunction);
	}

	/**
	 * Touch the client so that we know it is still working.
	 * This can be called by the engine at any time. 
	 */
	@Override
	@NoMBean
	public void touch()
	{
		// Records the current time in milliseconds; getTouch reads it under the same lock.
		synchronized(touchLock)
		{
			touchTime=System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		synchronized(touchLock)
		{
			return touchTime;
		}
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected=isConnected;
	}

	/**
	 * Returns the connection status.  Returns true if the connection is open. Returns false if the connection is closed. 
	 */
	@Override
	public boolean isConnected()
	{
		return this.connected;
	}
    
	/**
	 * Releases the latch taken by a successful canSendData; without this call every later
	 * canSendData returns false.
	 */
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendingData=false;
		}
	}

	/**
	 * Test-and-set under sendLock: exactly one caller gets true until doneSendData is called.
	 */
	public boolean canSendData()
	{
		synchronized(sendLock)
		{
			if (sendingData==false)
			{
				sendingData=true;
				return true;
			}
		}

		return false;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID=leftOverCID;
	}

	@NoMBean
	public void setLeftOverData(byte[] data,int off,int len)
	{
		setLeftOverData(data, off, len, 0);
	}

	/**
	 * Copies len bytes from off into a new array so the caller may reuse its buffer. Null data
	 * keeps any earlier leftover bytes but still sets the missing count, and the channel id is
	 * left unchanged.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data,int off,int len,int missing)
	{
		if (data!=null)
		{
			leftOverData=new byte[len];
			System.arraycopy(data, off, leftOverData, 0, len);
		}
		leftOverMissing=missing;
	}

	/**
	 * Same as the four-argument form but also stores the channel id, so isLeftOverData turns true
	 * for a cid of 0 or more even without bytes.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data,int off,int len,int missing,int cid)
	{
		if (data!=null)
		{
			leftOverData=new byte[len];
			System.arraycopy(data, off, leftOverData, 0, len);
		}
		leftOverMissing=missing;
		leftOverCID=cid;
	}

	/**
	 * Brings back the empty state: no bytes, nothing missing, channel -1.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData=null;
		leftOverMissing=0;
		leftOverCID=-1;
	}

	/**
	 * True when bytes are held or a channel id is pending, either one alone being enough.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData!=null||leftOverCID>=0;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}
	
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize=receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize=sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType=streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection=acceptConnection;
	}

	/**
	 * Sets the connection status to accept the connection.
	 * 
	 */
	@Override
	@NoMBean
	public void acceptConnection()
	{
		// The cast picks the AMFData overload, so the stored payload is cleared to null.
		acceptConnection((AMFData)null);
	}

	/**
	 * Sets the connection status to accept the connection.
	 * 
	 * @param obj String
	 */
	@Override
	@NoMBean
	public void acceptConnection(String obj)
	{
		acceptConnection(new AMFDataItem(obj));
	}

	/**
	 * Sets the connection status to accept the connection.
	 * 
	 * @param obj AMFData
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		// Sets acceptance and always overwrites the payload, even with null; an earlier
		// description, redirect flag or extra object stays as it was.
		acceptConnection=true;
		this.acceptConnectionObj=obj;
	}

	/**
	 * Sets the connection status to reject the connection.
	 * 
	 */
	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null,(AMFData)null);
	}

	/**
	 * Sets the connection status to reject the connection.
	 * 
	 * @param obj String
	 */
	@Override
	@NoMBean
	public void rejectConnection(String obj)
	{
		rejectConnection(null,new AMFDataItem(obj));
	}

	/**
	 * Sets the connection status to reject the connection.
	 * 
	 * @param obj AMFData
	 */
	@Override
	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null,obj);
	}

	/**
	 * Sets the connection status to reject the connection.
	 * 
	 * @param desc String
	 * @param obj String
	 */
	@Override
	@NoMBean
	public void rejectConnection(String desc,String obj)
	{
		rejectConnection(desc,new AMFDataItem(obj));
	}

	/**
	 * Sets the connection status to reject the connection.
	 * 
	 * @param desc String
	 * @param obj AMFData
	 */
	@Override
	@NoMBean
	public void rejectConnection(String desc,AMFData obj)
	{
		// Marks the connection rejected; null arguments keep earlier values instead of clearing
		// them.
		acceptConnection=false;
		if (obj!=null)
			this.acceptConnectionObj=obj;
		if (desc!=null)
			this.acceptConnectionDescription=desc;
	}

	/**
	 * Sets the connection status to redirect the connection to the given url.
	 * 
	 * 
	 * @param url String 
	 */
	@Override
	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url,null,(AMFData)null);
	}

	/**
	 * Sets the connection status to redirect the connection to the given url.
	 * 
	 * 
	 * @param url String 
	 * @param desc String 
	 */
	@Override
	@NoMBean
	public void redirectConnection(String url,String desc)
	{
		redirectConnection(url,desc,(AMFData)null);
	}

	/**
	 * Sets the connection status to redirect the connection to the given url.
	 * 
	 * 
	 * @param url String 
	 * @param desc String 
	 * @param obj String 
	 */
	@Override
	@NoMBean
	public void redirectConnection(String url,String desc,String obj)
	{
		redirectConnection(url,desc,new AMFDataItem(obj));
	}

	/**
	 * Sets the connection status to redirect the connection to the given url.
	 * 
	 * 
	 * @param url String 
	 * @param desc String 
	 * @param obj AMFData 
	 */
	@Override
	@NoMBean
	public void redirectConnection(String url,String desc,AMFData obj)
	{
		// Redirecting also counts as rejecting. The existing extra object is reused, so keys set
		// before remain, and the url and the number 302 are written under two fixed keys.
		acceptConnection=false;
		if (obj!=null)
			this.acceptConnectionObj=obj;
		if (desc!=null)
			this.acceptConnectionDescription=desc;
		if (acceptConnectionExObj==null)
			acceptConnectionExObj=new AMFDataObj();
		acceptConnectionExObj.put(Base64.lastIndexOf(80 + 30, ""), new AMFDataItem(url));
		acceptConnectionExObj.put(JSON.indexOf("", 101 + 119), new AMFDataItem(302));
		redirected=true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return redirected;
	}
	
	/**
	 * Returns the IVHost object that this client is using. 
	 */
	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId() 
	{
		return lastStreamId;
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId) 
	{
		this.lastStreamId=lastStreamId;
	}

	/**
	 * Call a remote procedure call...
	 * @param callString 	Name of the function to call on the client
	 * @param mcr			Object that will process results from the client after they are queued
	 * @param parameters	Parameters of the call...
	 */
	@Override
	@NoMBean
	public void call(String callString,IModuleCallResult mcr,Object ... parameters)
	{
		callInternal(callString,mcr,AMFUtils.convertParams(parameters));
	}

	/**
	 * Perform a remote procedure call...
	 * @param methodname 	Name of the function to call on the client
	 */
	@Override
	public void call(String methodname)
	{
		callInternal(methodname, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Call a remote procedure call...
	 * @param callString 	Name of the function to call on the client
	 * @param mcr			Object that will process results from the client after they are queued
	 * @param parameters	Parameters of the call...
	 */
	@NoMBean
	public void callInternal(String callString,IModuleCallResult mcr,AMFData[] parameters)
	{
		// Registers the result handler to get a call id, or uses 0 when there is none. It then
		// builds the message with AMF number 4, stream id 0 and timecode 0, appends the parameters
		// in order (none when the array is null) and queues it for sending.
		double callId=0;
		if (mcr!=null)
			callId=callResults.add(mcr);

		ResponseFunction respFunction=new ResponseFunction(this);
		respFunction.createDefaultMessage(callString, callId);
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);				// RTMP Stream id
		respFunction.setTimecode(0L);		// Timecode
		if (parameters!=null)
		{
			for(int i=0;i<parameters.length;i++)
			{
				respFunction.addBody(parameters[i]);
			}
		}

		getRespFunctions().add(respFunction);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Adds under the list lock; the same stream may be registered more than once.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream and queues its closing messages. Null streams and streams without a stream
	 * map are skipped. The work runs under the stream's monitor and only while the stream is open,
	 * so a second call finds it closed and does nothing. Publish and play streams take separate
	 * paths below.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream==null)
			return;

		MediaStreamMap streams=stream.getStreams(); 
		if (streams==null)
			return;
		
		// Two threads closing the same stream are serialized here; only the first sees isOpen()
		// true.
		synchronized (stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				if (stream.isPlay()==false)
				{
					ResponseFunction respFunction=null;
					double clientId=0;
					IClient streamClient=null;
					ResponseFunctions respFunctions=null;

					// The client id is sent as a double inside the status objects; messages are
					// built for the stream's own client but queued on this client's response list.
					clientId=this.getClientId();
					respFunctions=getRespFunctions();

					// Send out the stop record event
					if (stream.isSendRecordStopLogEvent()==true)
					{
						// The flag is reset once the message is queued, so the stop-record message
						// goes out at most once per stream.
						streamClient=stream.getClient();
						respFunction=new ResponseFunction(streamClient,stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.lastIndexOf(-97 + 103, ""),0.0);
						respFunction.setSrc(stream.getSrc());

						AMFDataObj props=new AMFDataObj();
						props.put(Base64.lastIndexOf(542 / 85, ""), new AMFDataItem(Base64.lastIndexOf(124 - 37, "")));
						props.put(Base64.lastIndexOf(209 / 46, ""), new AMFDataItem(JSON.indexOf("", 1129/235)));
						props.put(Base64.lastIndexOf(415 / 112, ""), new AMFDataItem(Base64.lastIndexOf(56 + 117, "") + stream.getName() + ""));
						props.put(JSON.indexOf("", 37*41), new AMFDataItem(clientId));
						respFunction.addBody(props);
						respFunctions.add(respFunction);

						stream.setSendRecordStopLogEvent(false);						
					}

					// Send out the stop publish event
					if (stream.isSendPublishStopLogEvent()==true)
					{
						streamClient=stream.getClient();
						respFunction=new ResponseFunction(streamClient,stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.lastIndexOf(-21 - 22, ""),0.0);
						respFunction.setSrc(stream.getSrc());

						AMFDataObj props=new AMFDataObj();
						props.put(Base64.lastIndexOf(8 + 64, ""), new AMFDataItem(Base64.lastIndexOf(-51 - -20, "")));
						props.put(Base64.lastIndexOf(25 + 116, ""), new AMFDataItem(JSON.indexOf("", 72 + 111)));
						props.put(Base64.lastIndexOf(41 + 28, ""), new AMFDataItem(stream.getName() + JSON.indexOf("", 55*3)));
						props.put(JSON.indexOf("", 41 * 41), new AMFDataItem(clientId));
						respFunction.addBody(props);
						respFunctions.add(respFunction);

						// Players of this stream are told about the unpublish before the publish
						// flag is reset below.
						streams.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}

					// publish() followed by stopPublishing() is the order the stream is taken out
					// of the publishing state.
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					// For a play stream the application instance drops it from its play-by-name
					// records, when an instance is set.
					IApplicationInstance appInstance=getAppInstance();
					if (appInstance!=null)
					{
						appInstance.removePlayStreamByName(stream);
					}
				}

				// The play stop event is logged, the action listeners are told and a play stop is
				// sent once, guarded by the flag reset here.
				if (stream.isPlay()==true)
				{
					// Log stop play on the stream
					if (stream.isSendPlayStopLogEvent()==true)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 56 + 116), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();

						// Send out the play stop message
						stream.sendPlayStop(0L, stream.getName());
					}
				}
				else
				{
					// For a publish stream the name is freed in the stream map before the
					// unpublish is logged and listeners are notified with the record and append
					// flags.
					streams.clearStreamName(stream.getName(),stream);
					
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", -37 - 12), "", 200, stream.getName());
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 27*61), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
				}
			}
		}
	}

	/**
	 * Remove any open streams from the current client...  This function is called when the client is shutting down.
	 * 
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		// Works on a copy taken under the lock, so closing runs without holding registeredStreams,
		// and changes to that list during the loop cannot break the iteration.
		List<IMediaStream> registeredStreamsCopy=new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			registeredStreamsCopy.addAll(registeredStreams);
		}
		
		for(Iterator<IMediaStream> streamIterator = registeredStreamsCopy.iterator();streamIterator.hasNext();)
		{
			IMediaStream stream = streamIterator.next();

			// Null entries in the copy are skipped.
			if (stream==null)
				continue;
			
			closeOpenStream(stream);
			if (appInstance!=null)
			{
				// After closing, the stream is removed from the application's stream map by its
				// source id, when an application instance is set.
				appInstance.getStreams().removeStream(this, stream.getSrc());
			}
		}
	}
	
	/**
	 * contains then add under one lock keeps each shared object in the list at most once.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(so)==false)
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	/**
	 * Iterates a copy taken under the lock, so removeClient callbacks run without holding
	 * sharedObjects.
	 */
	private final void removeSharedObjectClients()
	{
		List<ISharedObject> sharedObjectsCopy=new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			sharedObjectsCopy.addAll(sharedObjects);
		}
		
		for(Iterator<ISharedObject> sharedObjectIterator = sharedObjectsCopy.iterator();sharedObjectIterator.hasNext();)
		{
			ISharedObject sharedObject = sharedObjectIterator.next();
			sharedObject.removeClient(this);
		}
	}
	
	/**
	 * Unlike removal, this iterates the live list under its lock, and each entry must be a
	 * SharedObject or the cast fails.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			for(Iterator<ISharedObject> sharedObjectIterator = sharedObjects.iterator();sharedObjectIterator.hasNext();)
			{
				SharedObject sharedObject = (SharedObject)sharedObjectIterator.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	/**
	 * getIp<br>
	 * IP of the client
	 * @return String
	 */
	@Override
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip=ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings=fastPlaySettings;
	}
	
	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings=null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds, for example 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(32 - 12, ""), new Double((double)elapsedTimer.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		// Removes the same global log values that updateLoggingValues and updateLoggingDuration
		// put.
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 53*9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", -7-53));

		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-15 - -35, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 55-27));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 59-35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 8-19));
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", 261 / 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(815 / 177, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(27 + 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(683 / 201, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(61 + 37, ""));
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		// global objects for logging...
		if (appInstance != null)
		{
			// Application and instance names are only set when an application instance is
			// attached.
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 1537/237), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(179 / 37, ""), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 28-46), getVHost().getName());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(32 + 35, ""), getIp());
		
		// For each protocol branch one of three fixed values is chosen: SSL first, then
		// encryption, then neither.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 16+73), ssl?JSON.indexOf("", 116+110):(encrypted?JSON.indexOf("", -63-44):JSON.indexOf("", 63*41)));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -17 - -35), ssl?Base64.lastIndexOf(54 - 34, ""):(encrypted?JSON.indexOf("", -23+65):JSON.indexOf("", 967/144)));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-18 - -45, ""), ssl?Base64.lastIndexOf(122 + 86, ""):(encrypted?JSON.indexOf("", 41*29):Base64.lastIndexOf(13 + 91, "")));
		
		// Locals shadow the fields; the logged uri has the query string appended only when that
		// string is not empty.
		String uri  = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			uri += "" + queryStr;

		// A null referrer is logged as an empty string.
		String referrer = getReferrer();
		if(referrer==null)
			referrer="";
		referrer.replace("", JSON.indexOf("", 62 - -37));

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-59 - -54, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 9-(-21)), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-11 - 49, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(518 / 133, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(47 * 9, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", -20-47), new Integer(getClientId()));
		// With no server host and port set, both the address and the port are logged as null.
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 118-106), (getServerHostPort()==null)?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1373 / 244, ""), (getServerHostPort()==null)?null:new Integer(getServerHostPort().getPort()));

		// Byte totals are taken from the whole-session counter, not the media counter.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(60 - 34, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-31 - -39, ""), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	@Override
	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread threads get the client attached; on any other thread this does
		// nothing.
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)thread).setClient(this);
		}		
	}

	@Override
	@NoMBean
	public int ping(IModulePingResult moduleResult)
	{		
		// Milliseconds since connect, reduced modulo 2^32 and cast to int. Values from 2^31 up
		// turn negative; for example 3,000,000,000 ms gives -1,294,967,296.
		long pingTime=System.currentTimeMillis() - connectTime;
		int pingLong=(int)(((long)pingTime)%4294967296L);

		// Create data associated with sending this result back
		byte buf[]=new byte[]{};

		// Queues a response function carrying an empty byte array as the outgoing ping.
		ResponseFunction respFunction=new ResponseFunction(this);
		respFunction.addBytes(buf);

		getRespFunctions().add(respFunction);

		// Have this wait until we send it out
		pingResults.add(pingTime,pingLong,moduleResult);

		// The returned int is the id under which pingResults stored this ping and by which
		// handlePingResult later finds it.
		return pingLong;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean timeout)
	{
		pingResults.handleResult(this,pingId,timeout);
	}

	@NoMBean
	public void checkPingTimeout()
	{
		// A missing session counts as an empty write queue.
		long queueSize=ioSession==null?0:ioSession.getScheduledWriteBytes();

		// Check to see if our queue is still dumping data...
		if (queueSize==0)
		{
			// Timeouts are only checked while no bytes are waiting to be written, so a ping queued
			// behind pending output is not expired while that output drains.
			long pingTime=System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this,pingTime);
		}
	}

	@Override
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime=lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection=validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	@Override
	public void setShutdownClient(boolean shutdownClient)
	{
		// Setting the flag to true runs doIdle at once, so the shutdown is handled without waiting
		// for the next idle tick; false only stores the flag.
		this.shutdownClient=shutdownClient;
		if (shutdownClient==true)
			doIdle();
	}

	@Override
	public long getConnectTime()
	{
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
    	return connectionHolder;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	}

	@Override
	public File getStreamFile(String streamName, String streamExt)
	{
		return getStreamFile(streamName, streamExt, false);
	}

	@Override
	public File getStreamFile(String streamName, String streamExt, boolean createPath)
	{
		// Needs an application instance, because its storage path is read without a null check.
		streamName=streamName.replace("", "");
		// The name is split on a fixed pattern into path parts; every part except the last is a
		// directory.
		String namePathA[]=streamName.split(Base64.lastIndexOf(450 / 111, ""));
		File storageBase=new File(getAppInstance().getStreamStoragePath()+File.separatorChar);

		// Directories are only created when asked for and when the name has more than one part.
		if (createPath && namePathA.length>1)
		{
			String streamStoragePath=getAppInstance().getStreamStoragePath();

			// Each pass adds one part to the path, so mkdir only ever makes one new level whose
			// parent was handled in the pass before.
			for(int p=0;p<namePathA.length-1;p++)
			{
				streamStoragePath+=File.separatorChar+namePathA[p];

				File storageDir = new File(streamStoragePath);
				// Stops creating directories at the first path that resolves outside the storage
				// base.
				if (!isWithinDirectory(storageBase, storageDir))
					break;
				// Failures of mkdir are ignored here; the checks on the final file below still
				// apply.
				if(!storageDir.exists())
				{
					try
					{
						storageDir.mkdir();
					}
					catch (Exception ex)
					{
						
					}
				}				
			}
		}
		
		// Final path is storage path, separator, the full name and the extension; null is returned
		// when it resolves outside the storage base.
		String name=getAppInstance().getStreamStoragePath()+File.separatorChar+streamName+""+streamExt;
		File streamFile=new File(name);
		if (!isWithinDirectory(storageBase, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Canonical paths resolve dot segments and symbolic links before the prefix test. The trailing
	 * separator keeps a sibling with a longer name from passing; for example base /data/content
	 * and file /data/content2/x compare against /data/content/ and fail.
	 */
	private static boolean isWithinDirectory(File dir, File file)
	{
		try
		{
			String dirPath=dir.getCanonicalPath();
			String filePath=file.getCanonicalPath();
			if (!dirPath.endsWith(File.separator))
				dirPath+=File.separator;
			return filePath.startsWith(dirPath);
		}
		catch (IOException e)
		{
			// When a path cannot be resolved, the file is treated as outside.
			return false;
		}
	}

	@Override
	public int getBufferTime() 
	{
		return bufferTime;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime=bufferTime;		
	}

	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		// Throws IndexOutOfBoundsException past the list's end, and returns null for free or
		// unused slots.
		return respAMFObjs.get(index);
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer=referrer;
	}

	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl=pageUrl;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri=uri;
	}

	@Override
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol=protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort=serverHostPort;		
	}

	@Override
	public boolean isSecure()
	{
		// True when either SSL or encryption is set.
		return ssl || encrypted;
	}

	@Override
	public boolean isSSL()
	{
		return ssl;
	}
	public void setSSL(boolean ssl)
	{
		this.ssl=ssl;
	}
	

	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return this.immediateIdle;			
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle=immediateIdle;			
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		// Reads and clears the flag in one locked step, so only one caller sees true for each
		// request.
		boolean wasImmediateIdle;

		synchronized(immediateIdleLock)
		{
			wasImmediateIdle = immediateIdle;
			immediateIdle=false;
		}
		
		return wasImmediateIdle;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return this.ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession=ioSession;
	}

	@NoMBean
	public void doIdle()
	{
		// Works on a local copy so a concurrent setIoSession(null) cannot cause a null dereference
		// halfway through.
		IoSession ioSession=this.ioSession;
		if (ioSession==null)
			return;
		
		touch();

		boolean sendIdle=false;
		
		// The session info comes from a fixed session attribute key; without it the idle event is
		// fired directly.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.indexOf("", 983/168));

		if (rtmpSessionInfo!=null)
		{
			synchronized(ioSession)
			{
				// While a handler is active on the session, a null entry is queued instead of
				// firing the idle event from this thread; the check runs under the session's
				// monitor.
				if (rtmpSessionInfo.getInHandler()>0)
					rtmpSessionInfo.addMessageQueue(null);
				else
					sendIdle=true;
			}
		}	
		else
		{
			sendIdle=true;
		}
		
		// Fires an idle event of type BOTH_IDLE through the session's MINA filter chain.
		if (sendIdle)
		{
			ioSession.getFilterChain().fireSessionIdle(ioSession,IdleStatus.BOTH_IDLE );
		}
		
		((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);

		// The session's idle count is increased on every path, and the client is touched before
		// and after the idle work.
		touch();
	}

	@Override
	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}
	
	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency=idleFrequency;
	}
	
	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess=sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess=streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess=streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess=streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess=streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name,AMFDataObj attributes)
	{
		this.acceptConnectionAttributes.put(name,attributes);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String props,String value)
	{
		this.acceptConnectionAttributes.put(props,new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return this.acceptConnectionAttributes;
	}
	
	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase=timebase;
	}
	
	/**
	 * Each change to the count resets waitingSince, so the 60-second timer starts over.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			waitingSince=-1L;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount--;
			waitingSince=-1L;
		}
	}

	/**
	 * Reports whether any I/O wait is outstanding and measures how long it has lasted. The first
	 * call with a positive count only starts the timer; later calls log a warning once more than
	 * 60,000 ms have passed. For example, a start at 10,000 and a call at 75,000 give a difference
	 * of 65,000 and a warning. The warning is logged after the lock is released.
	 */
	public boolean isWaitingForIO()
	{
		boolean isWaitingForIO=false;
		boolean sendWarning=false;
		long diff=-1L;
		
		synchronized(ioWaitLock)
		{
			if (waitingForIOCount>0)
			{
				long currentTime=System.currentTimeMillis();
				
				if (waitingSince<0)
				{
					waitingSince=currentTime;
				}
				else
				{
					long diffTime=currentTime - waitingSince;
					if (diffTime>60000)
					{
						sendWarning=true;
						diff=diffTime;
					}
				}
			}
			// Any count other than 0 counts as waiting, negative counts included.
			isWaitingForIO=waitingForIOCount!=0;
		}
		
		if (sendWarning==true)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(49 - 20, "")+clientId+JSON.indexOf("", -13 - 14)+diff);
		}
		
		return isWaitingForIO;
	}

	@Override
	public String getRepeaterOriginUrl()
	{
		// An explicit per-client url takes precedence over the application instance value; with
		// neither set the result is null.
		String repeaterOriginUrl = this.repeaterOriginUrl;
		if (repeaterOriginUrl == null)
		{
			if (this.appInstance != null)
				repeaterOriginUrl = this.appInstance.getRepeaterOriginUrl();
		}
		return repeaterOriginUrl;
	}
	
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl=repeaterOriginUrl;
	}

	@Override
	public int getPingTimeout()
	{
		// Application instance first, then vhost, then a fixed 12,000.
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}
	
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}
	
	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}
	
	@Override
	public boolean isLiveRepeater()
	{
		// Decided on the first call by comparing the referrer with a fixed value and cached as 1
		// or -1 for later calls.
		if (liveRepeaterState == 0)
			liveRepeaterState = referrer.equals(JSON.indexOf("", 47+55))?1:-1;
		return liveRepeaterState>0;
	}
	
	@Override
	public boolean isFlashVersionH264Capable()
	{
		// The result of testFlashVersion is cached; an equal result (0) is stored as 1, so only -1
		// gives false.
		if (h264CapableState == 0)
		{
			h264CapableState = testFlashVersion(new int[]{});
			if (h264CapableState == 0)
				h264CapableState = 1;
		}
		return h264CapableState>0;
	}

	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[]{});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		return flashVersion90115State>0;
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[]{});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		return flashVersion10State>0;
	}

	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		// A null flashVer leaves the state at 0, so the check runs again on the next call and
		// returns false meanwhile.
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer=this.getFlashVer();
			if (flashVer != null)
			{
				// An exact match on one fixed value returns false without caching, so this
				// comparison repeats on every call.
				if (flashVer.equals(Base64.lastIndexOf(65 + 15, "")))
					return false;
				
				// Cached as 1 when flashVer starts with either of two fixed prefixes, else -1.
				flashMediaLiveEncoderState = flashVer.startsWith(Base64.lastIndexOf(17 * 47, "")) || flashVer.startsWith(Base64.lastIndexOf(27 * 39, "")) ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderState>0;
	}

	@Override
	public int testFlashVersion(int[] ver)
	{
		// Returns -1 when flashVer is null, blank, has no second space-separated token or that
		// token is empty.
		int testVersion = -1;
		
		String flashVer=this.getFlashVer();
		
		if (flashVer==null)
			return testVersion;
		
		flashVer=flashVer.trim();
		if (flashVer.length() <= 0)
			return testVersion;
		
		// Splits on single spaces, so two spaces in a row leave an empty second token and give -1.
		String flashPartsArr[]=flashVer.split(" ");
		if (flashPartsArr.length < 2)
			return testVersion;
		
		flashVer=flashPartsArr[1].trim();
		if (flashVer.length() <= 0)
			return testVersion;
	
		// From here 0 means equal over the compared parts; only the first differing part decides.
		testVersion = 0;
		
		flashPartsArr=flashVer.split(Base64.lastIndexOf(13 * 21, ""));
		// Compares only as many parts as both arrays have; for example parts 10, 1, 2 against ver
		// {10, 0} are equal at the first part and larger at the second, giving 1.
		for(int j=0;j<Math.min(ver.length,flashPartsArr.length);j++)
		{
			try
			{
				// A part that is not a number is skipped and comparison goes on with the next one.
				int val=Integer.parseInt(flashPartsArr[j]);
				if (val < ver[j])
				{
					testVersion = -1;
					break;
				}
				else if (val > ver[j])
				{
					testVersion = 1;
					break;
				}
			}
			catch (Exception e)
			{
				// ignore just take next
			}
		}	

		return testVersion;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		// The control object and every response slot that exists get the new encoding; groups
		// created later pick it up through allocateRespSlot.
		this.objectEncoding = objectEncoding;
		
		controlAMFObj.setObjectEncoding(objectEncoding);
		
		for(AMFObj resp:respAMFObjs)
		{
			if (resp==null)
				continue;
			resp.setObjectEncoding(objectEncoding);
		}
		
	}

	@Override
	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn=rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut=rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted=encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId=lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj=acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj=acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription=acceptConnectionDescription;
	}
	
	@Override
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	@Override
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList=packetizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	@Override
	public void setLiveStreamTranscoderList(String packetizerList)
	{
		this.liveStreamTranscoderList=packetizerList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}
	
	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities=liveRepeaterCapabilities;
	}
	

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// A fixed default stream type applies when the client has none.
		String sourceStreamType = Base64.lastIndexOf(35 + 54, "");
		String streamType = this.getStreamType();
		if (streamType != null)
			sourceStreamType = streamType;
		
		boolean fcSubscribeMode = false;
		
		// Needs an application instance, as the vhost's stream type definitions are reached
		// through it.
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(sourceStreamType);
		if (streamItem != null)
		{
			// Without a caster name, the stream type's property gives a default and the
			// application's stream properties may override it; the result may still be null.
			if (mediaCasterName ==  null)
			{
				String mediaCasterProps = streamItem.getProperties().getPropertyStr(JSON.indexOf("", 697/192), mediaCasterName);
				mediaCasterName = this.appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf(29 * 35, ""), mediaCasterProps);
			}
			// The mode flag is also read from the stream type properties and stays false when that
			// type is not defined.
			fcSubscribeMode = streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(1274 / 187, ""), fcSubscribeMode); 			
		}
		
		fcSubscribe(streamName, mediaCasterName, fcSubscribeMode);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName, boolean fcSubscribeMode)
	{
		// In mapping mode the name is mapped first, and the mapped name is the key used for the
		// subscription record.
		if (fcSubscribeMode == true)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		// Acquires an item under the caster streams' write lock; no caster name, an unknown caster
		// definition or an exception leaves nothing recorded.
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = this.appInstance.getMediaCasterStreams();
			WMSReadWriteLock	mediaCasterStreamLock =  mediaCasterStreams.getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCaster = this.vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null)
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCaster);				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(102 + 111, ""), e);
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
		}
		
		// fcLock is taken only after the caster lock has been released, so the two locks are never
		// nested.
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcLock)
			{
				if (this.fcSubscribeMap == null)
					this.fcSubscribeMap = new HashMap<String,FCSubscribeHolder>();
				FCSubscribeHolder holder = this.fcSubscribeMap.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.key = streamName;
					holder.mediaCasterName = mediaCasterName;
					this.fcSubscribeMap.put(holder.key, holder);
				}
				// Each successful acquire adds one to the count and one item; the caster name kept
				// is the one from the first subscribe under this key.
				holder.refCount++;
				holder.items.add(mediaCasterStreamItem);
			}
		}

	}

	@Override
	public void fcUnSubscribeAll()
	{
		// Collects and clears all items under fcLock, then releases them under the caster write
		// lock after fcLock is let go.
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcLock)
		{
			if (fcSubscribeMap!=null)
			{
				for(FCSubscribeHolder holder:fcSubscribeMap.values())
				{
					items.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeMap.clear();
			}
		}
		
		// With nothing to release, the caster lock and the application instance are not touched.
		if (items.size() > 0)
		{
			WMSReadWriteLock mediaCasterStreamLock =  this.appInstance.getMediaCasterStreams().getLock();	
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item:items)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(1509 / 247, ""), e);
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}			
		}
	}
	
	@Override
	public void fcUnSubscribe(String streamName)
	{
		// Resolves the stream type and mode as fcSubscribe does, so the name is mapped the same
		// way and finds the same record.
		String sourceStreamType = Base64.lastIndexOf(61 * 3, "");
		String streamType = this.getStreamType();
		if (streamType != null)
			sourceStreamType = streamType;
		
		boolean fcSubscribeMode = false;
		
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(sourceStreamType);
		if (streamItem != null)
		{
			fcSubscribeMode = streamItem.getProperties().getPropertyBoolean(JSON.indexOf("", 5-34), fcSubscribeMode); 			
		}
		
		fcUnSubscribe(streamName, fcSubscribeMode);
	}
	
	public void fcUnSubscribe(String streamName, boolean fcSubscribeMode)
	{
		// The mapped name must equal the one used at subscribe time, or no record is found and
		// nothing is released.
		if (fcSubscribeMode == true)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;

		synchronized(fcLock)
		{
			if (fcSubscribeMap!=null)
			{
				FCSubscribeHolder holder = fcSubscribeMap.get(streamName);
				if (holder != null)
				{
					// The count drops on each call, even when no items remain; the holder itself
					// is left in the map.
					holder.refCount--;
					// Releases the oldest acquired item first.
					if (holder.items.size() > 0)
						mediaCasterStreamItem = holder.items.remove(0);
				}
			}
		}
		
		// The release happens under the caster write lock after fcLock has been let go.
		if (mediaCasterStreamItem != null)
		{
			WMSReadWriteLock	mediaCasterStreamLock =  this.appInstance.getMediaCasterStreams().getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(2 - -52, ""), e);
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long,IMediaStream> getStreamCache()
	{
		return this.streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections=validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		// Pre-increment: the first call returns 1 when the counter starts at 0.
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter=lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		// Created on first access; this method takes no lock of its own.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence=requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return this.wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession=wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return this.sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendClose)
	{
		this.sendCloseOnRejectConnection=sendClose;
	}
	
}
