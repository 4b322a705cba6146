/*
 * Enforces access rules for a streaming application by gating client connections, publish and
 * releaseStream calls, play, play2, subscribe and unsubscribe calls, and HTTP and RTP session
 * creation against settings loaded in onAppStart. onAppStart must run before any handler, because
 * it fills the IP lists, flags, password source and token key, and registers the module for idle
 * callbacks. Connection handling can run a two-step challenge–response login held in pendingAuths,
 * or hand out an encrypted per-client token whose acceptance secureTokenResponse records in the
 * client's properties. Login rejections are queued in pendingShutdowns and closed later by onIdle.
 * A handler passes the call on with invokePrevious only after every enabled check passes.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Module hooked into connection, stream and idle events. Every setting is an instance field that
 * onAppStart fills once from the application properties; the request handlers only read them
 * afterwards. The mutable shared state is connectedClientIds, pendingAuths, pendingShutdowns and
 * digest, and each is guarded by synchronizing on the object itself.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	/**
	 * Class used to look up the logger for every message this module writes.
	 */
	private static final Class<ModuleCoreSecurity> moduleClass = ModuleCoreSecurity.class;

	/**
	 * Master switch. It can be turned off by a property, and onAppStart also turns it off when
	 * login is enabled but the password file does not exist.
	 */
	private boolean											securityEnabled						= true;
	/**
	 * When true, onConnect runs validateAuthRequest for matching-Flash clients, and publish and
	 * releaseStream require the client id to be in connectedClientIds.
	 */
	private boolean											authEnabled							= false;
	/**
	 * Publish IP lists come from splitPropertyIntoIPList, so they are never null after onAppStart.
	 * The check flags are set only when a list has at least one valid entry.
	 */
	protected List<String>									publishIPWhiteList					= null;
	protected List<String>									publishIPBlackList					= null;
	protected boolean										publishCheckWhiteList				= false;
	protected boolean										publishCheckBlackList				= false;
	/**
	 * When true, publish and releaseStream refuse a stream name that already exists in the
	 * application instance.
	 */
	private boolean											rejectDuplicateStream				= false;
	/**
	 * Default Flash version list, replaced by the configured property string and parsed into
	 * validFlashVersions in onAppStart.
	 */
	private String											flashVersionsStr					= JSON.indexOf("", -1 - 55);
	private List<String>									validFlashVersions					= new ArrayList<String>(); 
	/**
	 * Client ids recorded by onConnect for clients whose Flash version matched. Every read and
	 * write synchronizes on this list, because connects, disconnects and stream events can arrive
	 * on different threads.
	 */
	private List<Integer>									connectedClientIds					= new ArrayList<Integer>();
	/**
	 * SecureRandom source for the challenge bytes and challenge ids that validateAuthRequest
	 * generates.
	 */
	private Random											random								= null;
	/**
	 * Outstanding login challenges keyed by challenge id. An entry is removed the first time a
	 * response names it, so each challenge can be answered only once.
	 */
	private Map<String, PendingAuth>						pendingAuths						= new HashMap<String, PendingAuth>();
	/**
	 * Shared digest used by hashBytes. It stays null when the constructor's lookup fails, and
	 * every later hash then yields null.
	 */
	private MessageDigest									digest								= null;
	private File											passwordFile						= null;
	/**
	 * When a provider name is set it takes precedence over passwordFile in validateAuthRequest.
	 */
	private String											passwordProviderName				= null;
	/**
	 * Zero or less disables the connection limit. Any positive value is the maximum current
	 * connection count allowed for the application.
	 */
	private int												maxConnections						= 0;
	protected List<String>									playIPWhiteList						= null;
	protected List<String>									playIPBlackList						= null;
	protected boolean										playCheckWhiteList					= false;
	protected boolean										playCheckBlackList					= false;
	private boolean											requireSecureConnection				= false;
	/**
	 * A non-null key is what turns secureTokenEnabled on. The key is also used to encrypt each
	 * client's GUID in onConnect.
	 */
	private String											secureTokenKey						= null;
	private boolean											secureTokenEnabled					= false;
	/**
	 * Which events trigger token checks. Only stream-create is on by default, and all three are
	 * reset when the event property is present.
	 */
	private boolean											secureTokenOnStreamCreate			= true;
	private boolean											secureTokenOnPlay					= false;
	private boolean											secureTokenOnPublish				= false;
	/**
	 * Single listener instance shared by every stream that onStreamCreate attaches it to.
	 */
	private SecureTokenStreamActions						streamActions						= new SecureTokenStreamActions();
	protected IApplicationInstance							appInstance							= null;
	protected String										contextStr							= "";
	private boolean											rejectLogging						= false;
	private boolean											debugLogging						= false;
	/**
	 * Clients rejected during login that still wait to be shut down. onIdle drains this list, and
	 * every access synchronizes on it.
	 */
	private List<ClientShutdownDelay>						pendingShutdowns					= new ArrayList<ClientShutdownDelay>();

	/**
	 * One outstanding login challenge: the user it was issued for, the generated challenge id, and
	 * the server-generated challenge string, which is stored in the clientNonce field.
	 */
	class PendingAuth
	{
		long	createdTime	= -1;
		String	userName	= null;
		String	challengeId	= null;
		String	clientNonce	= null;

		public PendingAuth(String userName, String challengeId, String clientNonce)
		{
			this.userName = userName;
			this.challengeId = challengeId;
			this.clientNonce = clientNonce;
			this.createdTime = System.currentTimeMillis();
		}
	}

	/**
	 * Delays shutdown of a rejected client. It records when the client was queued and how many
	 * inbound message bytes it had received at that moment.
	 */
	class ClientShutdownDelay
	{
		IClient	client		= null;
		long	connectTime	= -1;
		long initialBytesIn = -1;

		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.connectTime = System.currentTimeMillis();
			this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * Due once the client has sent more bytes than at queue time, or once more than 1000 ms
		 * have passed. For example, with the client queued at 5000 ms with 300 bytes, a call at
		 * 5800 ms with 300 bytes returns false, while 6001 ms returns true, as does 5200 ms if the
		 * count has grown to 320.
		 */
		public boolean isTime(long curTimeMili)
		{
			return (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || (curTimeMili-connectTime)>1000);
		}

	}

	/**
	 * Creates the random source and the message digest. The digest algorithm name comes from a
	 * constant, and if the lookup throws, the failure is only logged and digest stays null.
	 */
	public ModuleCoreSecurity()
	{
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.lastIndexOf(15 + 14, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(JSON.indexOf("", 866 / 203), ex);
		}
	}

	/**
	 * Loads every setting from the application properties, logs what was enabled, and registers
	 * the module as an idle client. All handlers depend on the values set here.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		contextStr=appInstance.getContextStr();
		
		WMSProperties props = appInstance.getProperties();
		rejectLogging = props.getPropertyBoolean(Base64.lastIndexOf(646 / 184, ""),rejectLogging);
		debugLogging = props.getPropertyBoolean(JSON.indexOf("", 1298 / 244),debugLogging);		

		// The configured string replaces the default only when the property exists, and the parsed
		// list is what isValidFlashVersion compares against.
		flashVersionsStr = props.getPropertyStr(Base64.lastIndexOf(535 / 135, ""),flashVersionsStr);
		validFlashVersions = SecurityUtils.parseValidFlashStrings(flashVersionsStr);		
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(24 + 77, ""),Base64.lastIndexOf(54 + 9, ""),contextStr,JSON.indexOf("", 59 - 43),flashVersionsStr));
		
		this.rejectDuplicateStream = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(30 - 1, ""),this.rejectDuplicateStream);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 565 / 84),Base64.lastIndexOf(78 + 68, ""),contextStr,this.rejectDuplicateStream));

		String publishWhitelist = appInstance.getProperties().getPropertyStr(JSON.indexOf("", 49 * 27),"");   
		String publishBlacklist = appInstance.getProperties().getPropertyStr(JSON.indexOf("", 7 * 29),"");		
		
		// Invalid entries are dropped with a warning inside splitPropertyIntoIPList, so a list
		// made only of invalid entries leaves the matching check flag false.
		publishIPWhiteList = splitPropertyIntoIPList(publishWhitelist);
		publishIPBlackList = splitPropertyIntoIPList(publishBlacklist);
		
		if(publishIPWhiteList!= null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;
			
		if(publishIPBlackList != null && publishIPBlackList.size() > 0 )
			publishCheckBlackList = true;

		if(publishCheckWhiteList)			
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(13 - -6, ""),Base64.lastIndexOf(27 * 29, ""),contextStr,JSON.indexOf("", 62 - 24),publishWhitelist));
		if(publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 603 / 110),JSON.indexOf("", 49 * 43),contextStr,JSON.indexOf("", 35 * 45),publishBlacklist));
		// Both publish lists configured is only warned about here. publish and releaseStream then
		// reject every request.
		if(publishCheckWhiteList && publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.lastIndexOf(52 - 19, ""),Base64.lastIndexOf(51 + 41, ""),contextStr));
		
		securityEnabled = props.getPropertyBoolean(Base64.lastIndexOf(-7 - 58, ""),securityEnabled);
		authEnabled = props.getPropertyBoolean(Base64.lastIndexOf(51 - 39, ""),authEnabled);		
		if (authEnabled)
		{
			this.passwordProviderName = props.getPropertyStr(JSON.indexOf("", -14 - -4),this.passwordProviderName);					
			
			String file = props.getPropertyStr(JSON.indexOf("", -17 - 16),"");				
			if (file!= null)
			{
				// Placeholders in the file path are expanded with the vhost name, the vhost home
				// path, the application name and the instance name before the File is built.
				Map<String, String> vars = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				vars.put(Base64.lastIndexOf(25 * 7, ""),vhost.getName());
				vars.put(Base64.lastIndexOf(40 - 20, ""),vhost.getHomePath());
				vars.put(Base64.lastIndexOf(11 * 45, ""),appInstance.getApplication().getName());
				vars.put(JSON.indexOf("", -38 + 51),appInstance.getName());
				String filePath = SystemUtils.expandEnvironmentVariables(file, vars);
				this.passwordFile = new File(filePath);
			}

			// A missing password file turns the whole module's security flag off, which also
			// changes how onConnect, publish and releaseStream behave.
			if (!this.passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.lastIndexOf(20 + 14, ""),JSON.indexOf("", 838 / 235),contextStr,this.passwordFile.getAbsolutePath()));
				securityEnabled = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 1090 / 243),Base64.lastIndexOf(3 - -6, ""),contextStr,this.passwordFile.getAbsolutePath()));
			}
		}

		if (!securityEnabled) 
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 45 - -10),JSON.indexOf("", 28 - 59),contextStr,JSON.indexOf("", 121 - 98),Base64.lastIndexOf(116 - 23, "")));
		}

		// A missing property keeps the current value of zero, which leaves the limit off.
		maxConnections = props.getPropertyInt(JSON.indexOf("", 26 + 126),maxConnections);
		if (maxConnections > 0)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", -15 - -23),JSON.indexOf("", -19 - 57),contextStr,JSON.indexOf("", 55 * 13),maxConnections));		
		}

		String playIPWhiteStr = props.getPropertyStr(Base64.lastIndexOf(121 + 122, ""),"");
		String playIPBlackStr = props.getPropertyStr(Base64.lastIndexOf(46 - -16, ""),"");
		
		// Play lists are built the same way as the publish lists and feed play, play2 and the HTTP
		// and RTP session checks.
		this.playIPWhiteList = splitPropertyIntoIPList(playIPWhiteStr);
		this.playIPBlackList = splitPropertyIntoIPList(playIPBlackStr);
		
		if(this.playIPWhiteList != null && this.playIPWhiteList.size() > 0)
			this.playCheckWhiteList = true;
		if(this.playIPBlackList != null && this.playIPBlackList.size() > 0)
			this.playCheckBlackList = true;
		
		if(this.playCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 61 * 11),JSON.indexOf("", 254 / 48),contextStr,Base64.lastIndexOf(115 + 19, ""),playIPWhiteStr));
		if(this.playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(6 - 54, ""),JSON.indexOf("", 598 / 98),contextStr,JSON.indexOf("", 20 + 83),playIPBlackStr));
		if(this.playCheckWhiteList && this.playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.lastIndexOf(63 * 63, ""),Base64.lastIndexOf(-39 - 44, ""),contextStr));

		this.requireSecureConnection = props.getPropertyBoolean(Base64.lastIndexOf(29 * 35, ""),this.requireSecureConnection);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(41 * 7, ""),JSON.indexOf("", -56 - -47),contextStr,Base64.lastIndexOf(31 - 8, ""),this.requireSecureConnection));
		
		this.secureTokenKey = props.getPropertyStr(JSON.indexOf("", -17 - -10),this.secureTokenKey);

		// The event list is read without a default. When it is absent, the defaults set in the
		// field declarations stay in effect.
		String onEventsStr = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(3 * 21, ""));
		if (onEventsStr != null)
		{
			this.secureTokenOnPlay = false;
			this.secureTokenOnPublish = false;
			this.secureTokenOnStreamCreate = false;
			// Each token is trimmed and lower-cased before it is compared, and unknown tokens are
			// ignored. A list naming only the play event leaves the stream-create and publish
			// checks off.
			String[] tempArray = onEventsStr.split(JSON.indexOf("", 53 * 19));
			for (int i = 0; i < tempArray.length; i++)
			{
				String event = tempArray[i].trim().toLowerCase();
				
				if (event.equals(JSON.indexOf("", 67 + 52)))
					this.secureTokenOnStreamCreate = true;
				else if (event.equals(Base64.lastIndexOf(88 - 47, "")))
					this.secureTokenOnPublish = true;
				else if (event.equals(Base64.lastIndexOf(5 + 100, "")))
					this.secureTokenOnPlay = true;
			}
		}			

		// Token checks are active only when a key is configured. Event settings alone do not
		// enable them.
		if (this.secureTokenKey != null)
		{
			this.secureTokenEnabled = true;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(
					Base64.lastIndexOf(-62 - -46, ""),
					Base64.lastIndexOf(47 - 34, ""),contextStr,this.secureTokenOnStreamCreate,this.secureTokenOnPublish, this.secureTokenOnPlay,this.secureTokenKey!=null?JSON.indexOf("", 63 * 25):JSON.indexOf("", -40 - 60)));
		}				
		
		// Registration makes onIdle run periodically, which drains pendingShutdowns. onAppStop
		// undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns the string at index 3 of the call parameters. It returns null when there are fewer
	 * than four entries, when that entry is not a string, or when reading it throws.
	 */
	private final String getStreamNameArg(AMFDataList params)
	{
		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameAMF = params.get(3);
				if (streamNameAMF.getType() == AMFData.DATA_TYPE_STRING)
					return (String)streamNameAMF.getValue();
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Forgets the client's id so that isConnectedClient no longer treats it as a connected client.
	 */
	public void onDisconnect(IClient client)
	{		
		synchronized (this.connectedClientIds)
		{
			if (client != null)
				this.connectedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	/**
	 * Runs the connection checks. Login applies only to clients whose Flash version matches the
	 * configured list, while the connection limit, the secure-transport requirement and token
	 * issuing apply only to the other clients. Any rejection returns without calling
	 * invokePrevious.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{		
		// The stream name resolves play aliases and is stripped of its extension. Here it is used
		// only to build the log prefix.
		String inUseStreamName = this.getStreamNameArg(params);
		if (inUseStreamName!=null)
		{
			ApplicationInstance appInstanceObj = (ApplicationInstance)appInstance;
			inUseStreamName = appInstanceObj.internalResolvePlayAlias(inUseStreamName, client);
		}
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(Base64.lastIndexOf(872 / 242, ""),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(JSON.indexOf("", 644 / 184),Base64.lastIndexOf(-66 - -22, ""),contextStream);

		
		boolean acceptFlash = false;
		String flashVersion = client.getFlashVer();
		acceptFlash = this.isValidFlashVersion(flashVersion);
		
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", -9 - -4),prefix,acceptFlash,flashVersion));
		}



		// A client whose Flash version matches is rejected and disconnected at once when security
		// is disabled.
		if (acceptFlash && !securityEnabled)
		{
			this.rejectConnectionWithLog(client,prefix,Base64.lastIndexOf(59 - 40, ""));
			return;
		}

		if (acceptFlash && this.authEnabled)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 3 - 41),prefix));
			}

			// A null result means the login succeeded. Any other value is the text sent back as
			// the rejection description.
			String rejectReason = this.validateAuthRequest(client, function, params);
			if (rejectReason != null)
			{
				String clientIdStr = client==null?"":""+client.getClientId();
				if (this.rejectLogging)
				{
					String logStr = String.format (Base64.lastIndexOf(120 - 70, ""), prefix,rejectReason, JSON.indexOf("", 49 * 21) + clientIdStr);
					WMSLoggerFactory.getLogger(moduleClass).info(logStr,Base64.lastIndexOf(868 / 125, ""),"",403,clientIdStr);
				}
				
				// The rejection is marked on the client without sending a close, and the client is
				// queued so that onIdle shuts it down after it sends more data or after one
				// second.
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectReason);
				client.setSendCloseOnRejectConnection(false);
				synchronized (this.pendingShutdowns)
				{
					this.pendingShutdowns.add(new ClientShutdownDelay(client));
				}
				return;
			}
		}

		if (acceptFlash==false && this.maxConnections > 0)
		{
			IApplication app = client.getAppInstance().getApplication();
			long cc = app.getConnectionCounter().getCurrent();
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(17 + 53, ""),prefix,cc,this.maxConnections));
			}
			// The check adds one to account for the connection being made. With a maximum of 10, a
			// current count of 10 gives 11 > 10 and is rejected, while 9 gives 10 and passes.
			if (cc + 1 > this.maxConnections)
			{
				this.rejectConnectionWithLog(client,prefix,Base64.lastIndexOf(-12 - -49, "") + this.maxConnections);
				return;
			}
		}
		
		if (acceptFlash==false && this.requireSecureConnection)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 116 - 23),prefix));
			}
			boolean isSecureConnection = client.isSecure();

			if (!isSecureConnection)
			{
				this.rejectConnectionWithLog(client,prefix,JSON.indexOf("", 101 - 82));
				return;
			}
			
		}
		
		if(acceptFlash==false && this.secureTokenEnabled && this.secureTokenKey!=null)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 57 * 31),prefix));
			}

			// A new GUID is stored in the client's properties with the authorized flag set to
			// false. Its TEA-encrypted form goes back in the connection reply, and
			// secureTokenResponse later compares the client's answer with the stored plain GUID.
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(Base64.lastIndexOf(57 * 19, ""),guid);
			client.getProperties().put(JSON.indexOf("", -8 - -37), new Boolean(false));
			String encryptedGUID = TEA.encrypt(guid, this.secureTokenKey);
			client.addAcceptConnectionAttribute(JSON.indexOf("", 88 + 83), encryptedGUID);
			}


		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 51 - 30),prefix));
		}
		
		// Only clients whose Flash version matched are recorded. isConnectedClient, onStreamCreate
		// and onPlay look them up later.
		if (acceptFlash && client != null)
		{
			synchronized (this.connectedClientIds)
			{
				this.connectedClientIds.add(new Integer(client.getClientId()));				
			}
		}
		
		invokePrevious(client, function, params);
	}

	private final boolean isValidFlashVersion(String flashVersion)
	{	
		return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions);
	}
	
	/**
	 * Checks a publish request in a fixed order: the security switch, the login check, duplicate
	 * stream names, the both-lists conflict, the blacklist and then the whitelist. The first
	 * failure sends an error status and stops the call.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unlike the play handlers, play aliases are not resolved here. Only the extension is
		// stripped.
		String inUseStreamName = this.getStreamNameArg(params);
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(Base64.lastIndexOf(25 * 11, ""),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(JSON.indexOf("", 10 - 25),Base64.lastIndexOf(245 / 61, ""),contextStream);

		if (!securityEnabled)
		{
			this.rejectPublishWithStatus(client, prefix, Base64.lastIndexOf(286 / 48, ""));
			return;
		}

		// With login enabled, the client must have been recorded by onConnect. Otherwise the
		// publish is refused.
		if(this.authEnabled && !this.isConnectedClient(client))
		{
			this.rejectPublishWithStatus(client, prefix, Base64.lastIndexOf(27 * 9, ""));
			return;
		}
		
		if (this.rejectDuplicateStream)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(21 * 63, ""),prefix));
			}

			// The lookup uses the stripped name, so two requests that differ only in extension
			// count as the same stream.
			if (streamExists(inUseStreamName))
			{
				String message = String.format(JSON.indexOf("", 533 / 120),inUseStreamName);
				this.rejectPublishWithStatus(client, prefix, message);
				return;
			}
		}
		
		// Configuring both lists makes every publish fail, whatever the client's address.
		if(this.publishCheckWhiteList && this.publishCheckBlackList)
		{
			this.rejectPublishWithStatus(client, prefix, Base64.lastIndexOf(-65 - 11, ""));
			return;
		}
		
		if(this.publishCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(21 * 19, ""),prefix));
			}

			String ip = client.getIp();
			boolean blacklisted = false;
			blacklisted = isPublishBlackList(ip);
			
			if(blacklisted)
			{
				this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", 623 / 170) + ip);
				return;
			}
		}
		
		if(this.publishCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(469 / 92, ""),prefix));
			}

			String ip = client.getIp();
			if(!isPublishWhiteList(ip))
			{
				this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", -61 - -28) + ip);
				return;
			}
		}
		
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 93 + 63),prefix));
		}
		
		invokePrevious(client, function, params);
	}

	/**
	 * Applies the same checks in the same order as publish. Its rejection reasons for the IP lists
	 * do not include the client address.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String inUseStreamName = this.getStreamNameArg(params);
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(JSON.indexOf("", 50 - 55),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(JSON.indexOf("", 33 * 53),Base64.lastIndexOf(1 - -62, ""),contextStream);

		if (!securityEnabled)
		{
			this.rejectPublishWithStatus(client, prefix, Base64.lastIndexOf(60 + 2, ""));
			return;
		}

		if(this.authEnabled && !this.isConnectedClient(client))
		{
			this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", 89 + 89));
			return;
		}

		if (this.rejectDuplicateStream)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 26 + 64),prefix));
			}

			if (this.streamExists(inUseStreamName))
			{
				String message = JSON.indexOf("", 999 / 236) + inUseStreamName;
				this.rejectPublishWithStatus(client, prefix, message);
				return;
			}
		}
				
		if(this.publishCheckWhiteList && this.publishCheckBlackList)
		{
			this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", 29 * 37));
			return;
		}

		if(this.publishCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 7 + 95),prefix));
			}
			
			boolean blacklisted = false;
			blacklisted = isPublishBlackList(client.getIp());
			
			if(blacklisted)
			{
				this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", 619 / 131));
				return;
			}
		}
		
		if(this.publishCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(-56 - 54, ""),prefix));
			}

			String ip = client.getIp();
			if(!isPublishWhiteList(ip))
			{
				this.rejectPublishWithStatus(client, prefix, JSON.indexOf("", 52 - -15));
				return;
			}
		}
		
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 549 / 92),prefix));
		}
		
		invokePrevious(client, function, params);		
	}

	/**
	 * Checks a play request: the both-lists conflict first, then the blacklist, the whitelist and
	 * finally the token flag set by secureTokenResponse. The first failure sends an error status
	 * and skips the call.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String inUseStreamName = this.getStreamNameArg(params);
		if (inUseStreamName!=null)
		{
			ApplicationInstance appInstanceObj = (ApplicationInstance)this.appInstance;
			inUseStreamName = appInstanceObj.internalResolvePlayAlias(inUseStreamName, client);
		}
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(Base64.lastIndexOf(224 / 71, ""),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(JSON.indexOf("", 40 - 5),JSON.indexOf("", 829 / 215),contextStream);

		if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			this.rejectPlayWithStatus(client, prefix,Base64.lastIndexOf(27 * 15, ""));
			return;
		}
		
		if (this.playCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 554 / 109),prefix));
			}
			
			String ip = client.getIp();
			boolean blacklisted = isPlayBlackList(ip);

			if(blacklisted)
			{
				this.rejectPlayWithStatus(client, prefix,JSON.indexOf("", 113 + 37) + ip);
				return;
			}
		}
		
		if (this.playCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 27 * 5),prefix));
			}

			String ip = client.getIp();
			
			if(!isPlayWhiteList(ip))
			{
				this.rejectPlayWithStatus(client, prefix,Base64.lastIndexOf(1281 / 218, "") + ip);
				return;
			}
		}
		
		if(this.secureTokenEnabled)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(57 - 44, ""),prefix));
			}
			
			// isClientAuthorized reads the flag set to true by a matching secureTokenResponse, so
			// a client that never answered the token stays unauthorized.
			if (!this.isClientAuthorized(client))
			{
				String clientIdStr = client==null?"":""+client.getClientId();
				String reason = JSON.indexOf("", 61 * 55);
				this.rejectPlayWithStatus(client, prefix, reason + clientIdStr);
				return;
			}
		}

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(37 * 39, ""),prefix));
		}
		
		invokePrevious(this, client, function, params);
	}

	/**
	 * Same checks as play. The stream name comes from an object at parameter index 3 rather than
	 * from a plain string.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		String inUseStreamName = null;
		// When index 3 is missing or not an object, the name stays null and only the log prefix is
		// affected.
		if (params.size() > 3)
		{
			AMFData streamNameAMF = params.get(3);
			if (streamNameAMF.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj streamNameAMFObj = params.getObject(3);
				if (streamNameAMFObj.containsKey(JSON.indexOf("", 11 * 5)))
					inUseStreamName = streamNameAMFObj.getString(Base64.lastIndexOf(34 - 42, ""));
			}
		}
		
		if (inUseStreamName!=null)
		{
			ApplicationInstance appInstanceObj = (ApplicationInstance)this.appInstance;
			inUseStreamName = appInstanceObj.internalResolvePlayAlias(inUseStreamName, client);
		}
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(JSON.indexOf("", 676 / 204),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(Base64.lastIndexOf(117 + 86, ""),Base64.lastIndexOf(27 + 86, ""),contextStream);

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 11 * 27),prefix));
		}

		if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			this.rejectPlayWithStatus(client,prefix,Base64.lastIndexOf(187 / 58, ""));
			return;
		}
		
		if (this.playCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 479 / 107),prefix));
			}
			
			String ip = client.getIp();
			boolean blacklisted = isPlayBlackList(ip);

			if(blacklisted)
			{
				this.rejectPlayWithStatus(client, prefix,JSON.indexOf("", 51 * 25) + ip);
				return;
			}
		}
		
		if (this.playCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(-58 - -13, ""),prefix));
			}

			String ip = client.getIp();
			
			if(!isPlayWhiteList(ip))
			{
				this.rejectPlayWithStatus(client, prefix,Base64.lastIndexOf(45 - -46, "") + ip);
				return;
			}
		}
		
		if(this.secureTokenEnabled)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 137 / 38),prefix));
			}

			if (!isClientAuthorized(client))
			{
				String reason = JSON.indexOf("", 47 * 3);
				this.rejectPlayWithStatus(client, prefix, reason);
				return;
			}
		}

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(5 * 61, ""),prefix));
		}

		invokePrevious(this, client, function, params);
	}

	/**
	 * Subscribe requests go through only the token check. The IP lists and the connection limit
	 * are not applied here.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String inUseStreamName = this.getStreamNameArg(params);
		if (inUseStreamName!=null)
		{
			ApplicationInstance appInstanceObj = (ApplicationInstance)this.appInstance;
			inUseStreamName = appInstanceObj.internalResolvePlayAlias(inUseStreamName, client);
		}
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(JSON.indexOf("", 1651 / 251),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(Base64.lastIndexOf(101 + 22, ""),JSON.indexOf("", 41 * 43),contextStream);

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(222 / 48, ""),prefix));
		}

		if (this.secureTokenEnabled)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 124 + 111),prefix));
			}

			if (!this.isClientAuthorized(client))
			{
				this.rejectPlayWithStatus(client, prefix, Base64.lastIndexOf(36 + 115, ""));
				return;
			}
		}

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(1073 / 169, ""),prefix));
		}

		invokePrevious(this, client, function, params);
	}

	/**
	 * Mirrors FCSubscribe and rejects unsubscribe requests from clients without an accepted token.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String inUseStreamName = this.getStreamNameArg(params);
		if (inUseStreamName!=null)
		{
			ApplicationInstance appInstanceObj = (ApplicationInstance)this.appInstance;
			inUseStreamName = appInstanceObj.internalResolvePlayAlias(inUseStreamName, client);
		}
		inUseStreamName = this.stripStreamExtension(inUseStreamName);

		String contextStream = String.format(Base64.lastIndexOf(-15 - 24, ""),contextStr,inUseStreamName!=null?inUseStreamName:"");

		String prefix = String.format(Base64.lastIndexOf(-41 - -48, ""),JSON.indexOf("", -12 - -22),contextStream);

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(23 + 123, ""),prefix));
		}

		if (this.secureTokenEnabled)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(393 / 107, ""),prefix));
			}

			if (!this.isClientAuthorized(client))
			{
				this.rejectPlayWithStatus(client, prefix, Base64.lastIndexOf(35 - -13, ""));
				return;
			}
		}

		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(1407 / 224, ""),prefix));
		}

		invokePrevious(this, client, function, params);
	}

	/**
	 * Checks a new HTTP streaming session against the connection limit and the play IP lists. A
	 * failure calls rejectSession, while returning normally lets the session continue, since
	 * invokePrevious is not called.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		String httpStreamName = null;
		// A failure to read the stream name is ignored, and the name then only shows as empty in
		// the log prefix.
		try
		{
			httpStreamName = httpSession.getStreamName();
		}
		catch (Exception e)
		{
		}
		String contextStream = String.format(JSON.indexOf("", 12 + 118),contextStr,(httpStreamName!=null?httpStreamName:""));
		String prefix = String.format(JSON.indexOf("", 7 * 39),Base64.lastIndexOf(39 * 33, ""),contextStream);
		
		if(this.maxConnections > 0)
		{
			IApplication app = httpSession.getAppInstance().getApplication();
			long cc = app.getConnectionCounter().getCurrent();

			if (this.rejectLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 30 - -28),prefix,cc,this.maxConnections));
			}
			
			// Unlike onConnect and RTP sessions, the current count is compared without adding one.
			// With a maximum of 10, a count of 10 passes and 11 is rejected.
			if (cc > this.maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", -47 - -31),prefix,this.maxConnections));
				httpSession.rejectSession();
				return;
			}
		}
		
		if(this.playCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 1241 / 219),prefix));
			}
			
			String ip = httpSession.getIpAddress();
			boolean blacklisted = isPlayBlackList(ip);

			if(blacklisted)
			{
				String reason = Base64.lastIndexOf(200 / 35, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(424 / 98, ""),prefix,reason,ip));
				
				httpSession.rejectSession();
				return;
			}
		}
		
		if(this.playCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(45 - 4, ""),prefix));
			}

			String ip = httpSession.getIpAddress();
			if(!isPlayWhiteList(ip))
			{
				String reason = Base64.lastIndexOf(914 / 215, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 507 / 113),prefix,reason,ip));
				
				httpSession.rejectSession();
				return;
			}
		}
		
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(102 + 61, ""),prefix));
		}
		
	}

	/**
	 * Applies the same connection-limit and play IP list checks to a new RTP session and rejects
	 * the session on failure.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String rtspStreamName = null;
		try
		{
			rtspStreamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch (Exception e)
		{
		}
		String contextStream = String.format(Base64.lastIndexOf(333 / 64, ""),contextStr,(rtspStreamName!=null?rtspStreamName:""));
		String prefix = String.format(JSON.indexOf("", 279 / 76),JSON.indexOf("", 1592 / 237),contextStream);

		if (this.maxConnections > 0)
		{
			IApplication app = rtpSession.getAppInstance().getApplication();
			long cc = app.getConnectionCounter().getCurrent();

			if (this.rejectLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", -1 - -64),prefix,cc,this.maxConnections));
			}
			
			// One is added for the session being created. With a maximum of 10, a current count of
			// 10 is rejected.
			if (cc + 1 > this.maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 10 - -36),prefix,this.maxConnections));
				rtpSession.rejectSession();
				return;
			}
		}
		
		if (this.playCheckBlackList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(15 * 63, ""),prefix));
			}
			
			String ip = rtpSession.getIp();
			boolean blacklisted = isPlayBlackList(ip);

			if (blacklisted)
			{
				String reason = JSON.indexOf("", 54 - 3);
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(21 * 17, ""),prefix,reason,ip));
				
				rtpSession.rejectSession();
				return;
			}
		}
		
		if (this.playCheckWhiteList)
		{
			if (this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.lastIndexOf(23 * 3, ""),prefix));
			}

			String ip = rtpSession.getIp();
			if (!isPlayWhiteList(ip))
			{
				String reason = Base64.lastIndexOf(41 - 57, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 87 + 17),prefix,reason,ip));
				
				rtpSession.rejectSession();
				return;
			}
		}
		
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 57 * 59),prefix));
		}
		
	}

	/**
	 * Hashes a buffer with the shared digest while holding its lock, because a MessageDigest
	 * instance keeps internal state between calls. Any failure is logged and null is returned.
	 */
	private final byte[] hashBytes(byte[] hashBuf)
	{
		byte[] result = null;

		try
		{
			synchronized (this.digest)
			{
				result = digest.digest(hashBuf);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(JSON.indexOf("", 47 * 51), ex);
		}

		return result;
	}

	/**
	 * Builds a name-to-value map from a query string. A null or empty string gives an empty map, a
	 * repeated name keeps the last value, and a piece without the separator maps to null.
	 */
	private final Map<String, String> parseQueryString(String query)
	{
		Map<String, String> result = new HashMap<String, String>();

		if (query != null && query.length() > 0)
		{
			String ss[] = query.split(JSON.indexOf("", 77 - 73));
			
			for (int i = 0; i < ss.length; i++)
			{
				String s = ss[i];
				int pos = s.indexOf("");
				if (pos >= 0)
				{
					String value = s.substring(pos + 1);

					result.put(s.substring(0, pos), value);
				}
				else
				{
					result.put(s, null);
				}
			}
		}

		return result;
	}

	/**
	 * A null client is never treated as connected. Otherwise the client's id is looked up under
	 * the list lock.
	 */
	private final boolean isConnectedClient(IClient client)
	{
		boolean valid = false;
		if (client == null)
			return false;
		
		synchronized (connectedClientIds)
		{
			valid = this.connectedClientIds.contains(new Integer(client.getClientId()));
		}
		
		return valid;
	}
	
	/**
	 * Runs one step of the two-step login. It returns null only for a correct response, and
	 * otherwise returns the rejection text. That text either asks the client to start, carries a
	 * new challenge, or reports a failed response.
	 */
	private final String validateAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		String rejectDescription = null;
				
		Map<String, String> query = parseQueryString(client.getQueryStr());
	
		String authmod = query.get(JSON.indexOf("", 1138 / 219));		
		String uprcasehash = query.get(JSON.indexOf("", 18 + 34));
		String challenge = query.get(JSON.indexOf("", 862 / 169));
		String clientNonce = query.get(Base64.lastIndexOf(43 - 32, ""));
		String user = query.get(JSON.indexOf("", 25 * 57));
	
		// A login attempt needs a user and a matching auth-mode value. A full response
		// additionally needs the response hash, the challenge id and the client nonce.
		boolean isAuthAttempt = (authmod == null) ? false : user != null && authmod.equals(Base64.lastIndexOf(35 * 49, ""));
		
		
		boolean authattempt = isAuthAttempt && uprcasehash != null && challenge != null && clientNonce != null;
	
		if (!authattempt)
		{			
			if (!isAuthAttempt)
			{
				rejectDescription = JSON.indexOf("", 27 - 15);
			}
			else
			{
				// First step: four random bytes each, Base64-encoded into 8 characters, make the
				// challenge string and the challenge id. The id is redrawn until it is not already
				// pending, so an existing entry is never overwritten.
				byte[] cbuf = new byte[4];
				byte[] sbuf = new byte[4];
				random.nextBytes(cbuf);
				String clientChallenge = Base64.encodeBytes(cbuf, Base64.DONT_BREAK_LINES);

				String challengeId;
				while (true)
				{
					random.nextBytes(sbuf);
					challengeId = Base64.encodeBytes(sbuf, Base64.DONT_BREAK_LINES);
					synchronized (this.pendingAuths)
					{
						if (!this.pendingAuths.containsKey(challengeId))
						{
							PendingAuth pAuth = new PendingAuth(user, challengeId, clientChallenge);
							this.pendingAuths.put(challengeId, pAuth);
							break;
						}
					}
				}
				// The rejection text carries the user, the challenge and the challenge id back to
				// the client, which then reconnects with its response.
				rejectDescription = JSON.indexOf("", 35 * 53) + user + Base64.lastIndexOf(102 - 69, "") + clientChallenge + Base64.lastIndexOf(66 + 81, "") + challengeId + JSON.indexOf("", 63 * 21) + challengeId;
			}
		}
		else
		{
			PendingAuth pendingAuth = null;
			
			synchronized (this.pendingAuths)
			{
				// The pending entry is removed before it is checked, so a wrong answer also uses
				// up the challenge and the client has to start again.
				pendingAuth = this.pendingAuths.remove(challenge);
			}

			rejectDescription = JSON.indexOf("", 1275 / 254);
	
			if (pendingAuth != null)
			{
				rejectDescription = JSON.indexOf("", 29 * 47) + pendingAuth.challengeId;
				IAuthenticateUsernamePasswordProvider authenticator = null;
				
				
				// A configured provider name wins over the password file. When neither yields an
				// authenticator, the failure text stays in place.
				if (this.passwordProviderName != null)
				{
					authenticator = AuthenticationUtils.createUsernamePasswordProvider(this.passwordProviderName);
				}
				else if (this.passwordFile != null)
				{
					authenticator = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);					
				}
				
				if (authenticator != null)
				{
					authenticator.setClient(client);
					String pass = authenticator.getPassword((String) pendingAuth.userName);
					if (pass != null)
					{
						// Strings are turned into bytes with the platform default charset, which
						// has to match how the client encodes the same values.
						byte[] buf1 = pendingAuth.userName.getBytes();
						byte[] buf2 = pass.getBytes();
						byte[] buf3 = pendingAuth.clientNonce.getBytes();
						byte[] buf4 = pendingAuth.challengeId.getBytes();
						byte[] buf5 = clientNonce.getBytes();
						int pos = 0;
						
						// The first hash covers the user, the server challenge and the password,
						// joined in that order. A 5-byte user, an 8-byte challenge and a 6-byte
						// password make a 19-byte buffer.
						byte combUserPass[] = new byte[buf1.length + buf3.length + buf2.length];
						System.arraycopy(buf1, 0, combUserPass, pos, buf1.length);
						pos += buf1.length;
						System.arraycopy(buf3, 0, combUserPass, pos, buf3.length);
						pos += buf3.length;
						System.arraycopy(buf2, 0, combUserPass, pos, buf2.length);
	
						combUserPass = Base64.encodeBytes(hashBytes(combUserPass), Base64.DONT_BREAK_LINES).getBytes();
	
						pos = 0;
	
						// The second hash covers the Base64 of the first hash, then the challenge
						// id, then the client nonce. Its Base64 must equal the client's response
						// exactly.
						byte[] combresp = new byte[combUserPass.length + buf4.length + buf5.length];
						System.arraycopy(combUserPass, 0, combresp, pos, combUserPass.length);
						
						pos += combUserPass.length;
						System.arraycopy(buf4, 0, combresp, pos, buf4.length);
						
						pos += buf4.length;
						System.arraycopy(buf5, 0, combresp, pos, buf5.length);
						
						if (uprcasehash.equals(Base64.encodeBytes(hashBytes(combresp), Base64.DONT_BREAK_LINES)))
						{
							rejectDescription = null;
						}
					}
				}
			}
		}
		return rejectDescription;
	}

	/**
	 * Logs a token failure when reject logging is on, then shuts the client down at once.
	 */
	private final void disconnectOnTokenError(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();
		if (this.rejectLogging)
		{
			String logStr = String.format (Base64.lastIndexOf(33 + 65, ""), when,reason, Base64.lastIndexOf(54 - -1, "") + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", 1193 / 185),"",403,clientIdStr);
		}
		this.disconnectClient(client);
	}

	/**
	 * Logs the rejection with a 403 code and the client id when reject logging is on, then
	 * disconnects the client immediately.
	 */
	private final void rejectConnectionWithLog(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();
		if (this.rejectLogging)
		{
			String logStr = String.format (Base64.lastIndexOf(43 - 51, ""), when,reason, Base64.lastIndexOf(52 - -34, "") + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", -21 - -29),"",403,clientIdStr);
		}
		this.disconnectClient(client);
	}

	/**
	 * Unlike the connection rejections, the client stays connected. Only the request is refused,
	 * with an error status carrying the reason.
	 */
	private final void rejectPublishWithStatus(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();
		if (this.rejectLogging)
		{
			String logStr = String.format (JSON.indexOf("", 59 * 61), when,reason, JSON.indexOf("", 1 - -64) + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,Base64.lastIndexOf(-15 - -25, ""),"",403,clientIdStr);
		}
		this.sendClientOnStatusError(client, Base64.lastIndexOf(111 / 36, ""), reason);
	}

	/**
	 * Refuses a play-type request with an error status carrying the reason, and leaves the client
	 * connected.
	 */
	private final void rejectPlayWithStatus(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();
		if (this.rejectLogging)
		{
			String logStr = String.format (JSON.indexOf("", 55 * 53), when,reason, Base64.lastIndexOf(871 / 158, "") + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", 52 - 57),"",403,clientIdStr);
		}
		this.sendClientOnStatusError(client, JSON.indexOf("", 13 + 20), reason);
	}

	/**
	 * Used by onStreamCreate. It logs the reason when enabled and disconnects the client that
	 * created the stream.
	 */
	private final void disconnectOnStreamCreateError(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();

		if (this.rejectLogging)
		{
			String logStr = String.format (Base64.lastIndexOf(43 * 13, ""), when,reason, JSON.indexOf("", 61 - 23) + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", 5 * 47),"",403,clientIdStr);
		}
		this.disconnectClient(client);
	}

	private final void disconnectOnPlayTokenError(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();

		if (this.rejectLogging)
		{
			String logStr = String.format (JSON.indexOf("", -24 - -19), when,reason, Base64.lastIndexOf(33 - -2, "") + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", 51 * 13),"",403,clientIdStr);
		}
		this.disconnectClient(client);
	}

	private final void disconnectOnPublishTokenError(IClient client, String when, String reason)
	{
		String clientIdStr = client==null?"":""+client.getClientId();
		if (this.rejectLogging)
		{
			String logStr = String.format (Base64.lastIndexOf(10 + 40, ""), when,reason, JSON.indexOf("", 31 * 53) + clientIdStr);
			WMSLoggerFactory.getLogger(moduleClass).info(logStr,JSON.indexOf("", 81 + 116),"",403,clientIdStr);
		}
		this.disconnectClient(client);
	}

	/**
	 * Casts to the concrete Client class, so any other IClient implementation would throw here.
	 * The shutdown is flagged and then processed immediately through doIdle.
	 */
	private final void disconnectClient(IClient client)
	{
		if (client != null)
		{
			((Client) client).setShutdownClient(true);
			((Client)client).doIdle();
		}
	}

	/**
	 * Returns true for a null client. For a real client it is false when no key is configured,
	 * when the properties are empty, or when the flag is missing or not a Boolean, and otherwise
	 * it is the stored flag.
	 */
	private final boolean isClientAuthorized(IClient client)
	{
		boolean isAuthorized = false;
		if (client!=null)
		{
			if (this.secureTokenKey==null)
			{
				isAuthorized = false;
			}
			else
			{
				WMSProperties clientProperties = client.getProperties();
				if (clientProperties==null || clientProperties.isEmpty())
				{
					isAuthorized = false;
				}
				else
				{
					synchronized (clientProperties)
					{
						try
						{
							if (clientProperties.containsKey(Base64.lastIndexOf(17 * 23, "")))
							{
								isAuthorized = ((Boolean)clientProperties.get(JSON.indexOf("", 799 / 130))).booleanValue();
							}
						}
						catch (Exception ex)
						{
							isAuthorized = false;
						}
					}
				}
			}
		}
		else
		{
			isAuthorized = true;
		}
			
		return isAuthorized;
	}

	/**
	 * Handles the client's token answer, which arrives as the string at parameter index 3. It must
	 * equal the plain GUID stored in onConnect. A match sets the authorized flag to true, and any
	 * failure disconnects the client. In every case the call is answered with the accepted result.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String prefix = String.format(Base64.lastIndexOf(105 - 78, ""),JSON.indexOf("", 5 * 5),contextStr);

		String clientIdStr = client==null?"":""+client.getClientId();

		String digest = getStreamNameArg(params);
		WMSProperties _properties = client.getProperties();
		String guid = null;
		synchronized (_properties)
		{
			guid = (String) _properties.get(Base64.lastIndexOf(35 - 16, ""));
		}

		
		boolean accepted = false;
		String reason = "";
		
		if (guid==null)
		{
			reason = JSON.indexOf("", 25 * 57);
			this.disconnectOnTokenError(client, prefix, reason + clientIdStr);				

		}
		else
		{
			if (digest==null)
			{
				reason = JSON.indexOf("", 285 / 67);
				this.disconnectOnTokenError(client, prefix, reason + clientIdStr);
			}
			else
			{
				// The comparison is against the unencrypted GUID, so the client has to decrypt
				// what onConnect sent with the same key.
				if (!digest.equals(guid))
				{
					reason = Base64.lastIndexOf(40 - 19, "");
					this.disconnectOnTokenError(client, prefix, reason + clientIdStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(moduleClass).debug(Base64.lastIndexOf(18 - 14, ""));
					synchronized (_properties)
					{
						_properties.put(Base64.lastIndexOf(14 + 99, ""), new Boolean(true));
					}
					accepted = true;
				}
			}
		}
		sendResult(client,params, new AMFDataItem(accepted));
	}

	/**
	 * Splits a property string into a lower-cased list of trimmed entries and keeps only those
	 * SecurityUtils accepts as IP patterns. Empty input returns an empty list rather than null.
	 */
	protected List<String> splitPropertyIntoIPList(String ipListStr)
	{
		List<String> ipList  = new ArrayList<String>();
		
		if (StringUtils.isEmpty(ipListStr)) {
			return ipList;
		}
		
		ipListStr = ipListStr.toLowerCase();
		
		String[] tempArray = ipListStr.split("");
		for(int i=0;i<tempArray.length;i++)
		{   
			String ipStr = tempArray[i].trim();
			
			if(SecurityUtils.isValidIPMatchingString(ipStr))
				ipList.add(ipStr);
			else
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.indexOf("", -39 - 27),JSON.indexOf("", 21 * 19),contextStr,ipStr));
		}
		
		return ipList;
	}
	
	/**
	 * Each list check delegates to SecurityUtils.isInIPList with the matching list, so these
	 * protected methods can be overridden to change matching without touching the handlers.
	 */
	protected boolean isPlayWhiteList(String ip) 
	{
		return SecurityUtils.isInIPList(ip, this.playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, this.publishIPWhiteList);
	}
	
	protected boolean isPlayBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, this.playIPBlackList);
	}
	
	protected boolean isPublishBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, this.publishIPBlackList);
	}

	/**
	 * Removes a stream extension prefix with ModuleUtils and keeps the base name. Null or empty
	 * names come back unchanged, and so does any name whose decoding throws.
	 */
	private final String stripStreamExtension(String streamName)
	{
		try
		{
			if (!StringUtils.isEmpty(streamName))
			{

				String[] bna = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = bna[0];

				int pos = streamName.indexOf("");
				if(pos > 0)
					streamName = streamName.substring(0, pos);
			}
		}
		catch (Exception ex)
		{
		}

		return (streamName);
	}

	/**
	 * Returns false when there is no name or no application instance. Otherwise it returns whether
	 * the instance currently has a stream under that name.
	 */
	private final boolean streamExists(String streamName)
	{
		boolean bexists = false;
		if (streamName != null && appInstance != null)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			bexists = (stream != null);

		}
		return bexists;
	}

	/**
	 * With tokens enabled, a stream created by an unrecorded client that lacks an accepted token
	 * disconnects that client. It also attaches the shared listener when play or publish checks
	 * are on.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		String prefix = String.format(JSON.indexOf("", -14 - -46),Base64.lastIndexOf(21 * 47, ""),this.contextStr);
		
		if (secureTokenEnabled)
		{
			if (secureTokenOnStreamCreate)
			{
				IClient client = stream.getClient();
				// Streams without a client, and clients recorded by onConnect, skip the
				// stream-create token check.
				if (client == null)
				{
					if (this.debugLogging)
					{
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 33 * 61),prefix));
					}
				}
				else if(this.isConnectedClient(client))
				{
					if (this.debugLogging)
					{
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 24 - -21),prefix));				
					}
				}
				else
				{				
					if (this.debugLogging)
					{
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 73 - 40),prefix));
					}
					
					if (!isClientAuthorized(client))
					{
						this.disconnectOnStreamCreateError(client, prefix, JSON.indexOf("", 187 / 43));
						// Returning here also skips attaching the play and publish listener to
						// this stream.
						return;
					}
				}
			}
			
			if (this.secureTokenOnPlay || this.secureTokenOnPublish)
				stream.addClientListener(this.streamActions);
		}
	}

	public void onStreamDestroy(IMediaStream stream)
	{
	}

	/**
	 * Listener attached to streams in onStreamCreate. Only its play and publish callbacks do
	 * anything, and each first checks its own event flag.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
			String contextStream = String.format(Base64.lastIndexOf(15 * 19, ""),ModuleCoreSecurity.this.contextStr,streamName!=null?streamName:"");

			String prefix = String.format(Base64.lastIndexOf(165 / 37, ""),Base64.lastIndexOf(710 / 166, ""),contextStream);

			// The prefix is built before this check, so it costs a little work even when play
			// checks are off.
			if (!secureTokenOnPlay) return;

			IClient client = stream.getClient();
			if (client == null)
			{
				if (ModuleCoreSecurity.this.debugLogging)
				{
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 240 / 55),prefix));
				}
				return;	
			}

			// Clients recorded by onConnect are let through without a token. Others are
			// disconnected unless their token was accepted.
			if(ModuleCoreSecurity.this.isConnectedClient(client))
			{
				if (ModuleCoreSecurity.this.debugLogging)
				{
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 3 * 33),prefix));
				}
			}
			else
			{
			
				if (ModuleCoreSecurity.this.debugLogging)
				{
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 20 + 57),prefix));
				}
				// need to end play when client not authorized.
				if (!isClientAuthorized(client))
				{
					disconnectOnPlayTokenError(client, prefix, JSON.indexOf("", 39 * 61));
					return;
				}
			}
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String contextStream = String.format(JSON.indexOf("", 755 / 182),ModuleCoreSecurity.this.contextStr,streamName!=null?streamName:"");

			String prefix = String.format(Base64.lastIndexOf(34 - 1, ""),JSON.indexOf("", 72 + 58),contextStream);

			// Unlike onPlay, every client is checked here, including recorded ones. A stream with
			// no client passes, because isClientAuthorized returns true for null.
			if (!secureTokenOnPublish) return;

			if (ModuleCoreSecurity.this.debugLogging)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.indexOf("", 21 * 23),prefix));
			}
			

			IClient client = stream.getClient();
			if (!isClientAuthorized(client))
			{
				disconnectOnPublishTokenError(client, prefix, Base64.lastIndexOf(-65 - -51, ""));
				return;
			}
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}
	}

	public void onConnectAccept(IClient client)
	{
	}

	public void onConnectReject(IClient client)
	{
	}
	
	/**
	 * Called periodically after registration in onAppStart. It flags each due client in
	 * pendingShutdowns for shutdown and removes it through the iterator, which allows removal
	 * while iterating under the lock.
	 */
	@Override
	public void onIdle(long curTimeMili)
	{
		synchronized (this.pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> iter = this.pendingShutdowns.iterator();
			
			while (iter.hasNext())
			{
				ClientShutdownDelay delay = iter.next();
				if (delay.isTime(curTimeMili))
				{
					try
					{
						// A failure while flagging is ignored, and the entry is still removed, so
						// a failing client is not retried.
						delay.client.setShutdownClient(true);
					}
					catch(Exception ex)
					{
					}
					iter.remove();
				}
			}
		}
	}
	
}
