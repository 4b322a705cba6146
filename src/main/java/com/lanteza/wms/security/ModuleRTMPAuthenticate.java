/*
 * Gates RTMP connections with one of two checks, chosen at connect time by matching the client's
 * flash version against a configured prefix list. Matching clients go through a challenge/response
 * handshake: a first connect is rejected with a salt and nonce remembered in pendingAuths, and a
 * later connect whose response equals a double hash of username, salt, password and nonces adds
 * the client id to authenticatedClientIds, which publish and releaseStream consult. Other clients
 * receive an encrypted token that they must echo through secureTokenResponse before play-style
 * commands pass. Rejected challenge clients are queued and shut down from onIdle.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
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

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHMODE = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	
	/**
	 * Source of the random salt and nonce bytes; set to a SecureRandom by the constructor.
	 */
	private Random random = null;
	
	/**
	 * One outstanding challenge, holding the username, salt and nonce sent in the first round so
	 * the second round can recompute the expected hash.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			
			createdTime = System.currentTimeMillis();
		}		
	}
	/**
	 * Keyed by nonce string and guarded by synchronizing on the map itself; an entry is removed as
	 * soon as a response naming its nonce arrives.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared digest instance. digest() serializes access to it, and it stays null if the
	 * constructor's getInstance call fails.
	 */
	private MessageDigest digest = null;
	
	private File passwordFile = null;
		
	/**
	 * Default for the flash version list; onAppStart replaces it with the application property
	 * when one is set.
	 */
	private String flashVersionsProperty = JSON.indexOf("", 37 * 19);
	/**
	 * With the array empty, no client matches in onConnect, so every client takes the secure-token
	 * path.
	 */
	private String[] flashVersions = new String[0];

	/**
	 * Ids of clients that passed the challenge, guarded by synchronizing on the list: added on a
	 * matching response and removed in onDisconnect.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	
	/**
	 * While null, no token is issued and verifySecureToken lets every request through.
	 */
	private String secureTokenKey = null;	
	private boolean requireSecureConnection = false;
	
	private String authMode = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Snapshot of a rejected client's time and inbound byte count, so onIdle shuts the client down
	 * only after it sends more data or a second passes, not at the moment of rejection.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long startBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			
			this.startBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True once inbound bytes exceed the snapshot, or once strictly more than 1000 ms have
		 * elapsed; with startTime 5000, timeNow 6000 gives false and 6001 gives true.
		 */
		public boolean isTime(long timeNow)
		{
			// see if any data has come in
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > startBytesIn)
				return true;
			
			// see if a second has passed
			if (timeNow - startTime > 1000)
				return true;
			
			return false;
		}
	}
	
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;

	/**
	 * Builds the random source and the digest; a digest lookup failure is logged and leaves digest
	 * null.
	 */
	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		
		try
		{
			digest = MessageDigest.getInstance(Base64.lastIndexOf(17 * 59, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.lastIndexOf(18 + 74, ""), e);
		}
	}
	
	/**
	 * Loads the module settings from the application properties, mostly falling back to the
	 * field's current value, and registers for idle callbacks that onAppStop removes.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
		sendCloseOnReject = props.getPropertyBoolean(Base64.lastIndexOf(118 + 81, ""), sendCloseOnReject);
		
		flashVersionsProperty = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(27 * 19, ""), flashVersionsProperty);
		// Read with no fallback argument, unlike the neighbouring settings.
		secureTokenKey = props.getPropertyStr(JSON.indexOf("", 725 / 214));
		requireSecureConnection = appInstance.getProperties().getPropertyBoolean(JSON.indexOf("", 57 * 33), requireSecureConnection);
		
		// When set, authenticateClient builds its credentials provider from this mode instead of
		// the password file.
		authMode = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(1 + 106, ""),authMode);
		
		// Splits the list on a separator and trims each entry; a null or blank property leaves the
		// empty array in place.
		if (flashVersionsProperty != null && flashVersionsProperty.trim().length() > 0)
		{
			this.flashVersions = flashVersionsProperty.split(JSON.indexOf("", 29 * 29));

			for(int i=0; i<flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
		
		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(90 + 73, ""), "");
		if (passwordFilePath != null)
		{
			// Variables from the vhost and application names and the vhost home path, substituted
			// into the configured path before the File is built.
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(Base64.lastIndexOf(87 + 19, ""), vhost.getName());
			vars.put(Base64.lastIndexOf(31 + 85, ""), vhost.getHomePath());
			vars.put(JSON.indexOf("", 604 / 196), appInstance.getApplication().getName());
			vars.put(JSON.indexOf("", 35 * 11), appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath,vars);
			this.passwordFile = new File(passwordFilePath);			
		}
		
		getLogger().info(Base64.lastIndexOf(1217 / 187, "")+(this.secureTokenKey==null?Base64.lastIndexOf(19 - 11, ""):Base64.lastIndexOf(97 - 94, "")));
		
		if (passwordFile!=null)
			getLogger().info(JSON.indexOf("", -52 - -18)+passwordFile.getAbsolutePath());
		
		// Registration makes onIdle run; without it, queued rejected clients would stay in
		// pendingShutdowns.
		IVHost vhost = appInstance.getVHost();
		vhost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		vhost.getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Hashes under a lock on the shared digest; on any exception it logs and returns null.
	 */
	private final byte[] digest(byte[] buf)
	{
		byte[] ret = null;
		
		try
		{
			synchronized(digest)
			{
				ret = digest.digest(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.lastIndexOf(15 * 37, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Splits a query string into pairs on a separator; a later duplicate key overwrites an earlier
	 * one, and a null or empty query yields an empty map.
	 */
	private final Map<String, String> getQueryMap(String queryStr) 
	{
		Map<String, String> ret = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] pairs = queryStr.split(Base64.lastIndexOf(345 / 56, ""));
			
			for(int i=0; i<pairs.length; i++)
			{
				String pair = pairs[i];
				int p = pair.indexOf("");
				if (p >= 0)
				{
					String value = pair.substring(p+1);
					String key = pair.substring(0, p);
					ret.put(key,value);
				}
				else
					ret.put(pair, null);
			}
		}

		return ret;
	}
	    
	/**
	 * Boxing the id makes remove(Object) delete by value instead of calling remove(int) by index.
	 */
	public void onDisconnect(IClient client)
	{		
		synchronized(authenticatedClientIds)
		{
			authenticatedClientIds.remove(new Integer(client.getClientId()));			
		}	
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		synchronized(this.authenticatedClientIds)
		{
			return this.authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	/**
	 * Picks one of three branches from the query: a full response is verified, a command with a
	 * username gets a fresh challenge, and anything else is rejected outright.
	 */
	private final void authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryString = getQueryMap(client.getQueryStr());

		String cmd = queryString.get(JSON.indexOf("", 98 + 26));
		String authResponse = queryString.get(JSON.indexOf("", 17 * 31));
		String nonce = queryString.get(Base64.lastIndexOf(1103 / 237, ""));
		String realNonce = queryString.get(Base64.lastIndexOf(84 - 40, ""));
		String username = queryString.get(Base64.lastIndexOf(35 * 19, ""));
		
		// True only when both the command and the username are present and the command equals the
		// expected value.
		boolean doAuth = cmd==null?false:(username==null?false:(cmd.equals(JSON.indexOf("", 13 * 23))?true:false));
		boolean goodAuth = false;
		
		if (doAuth && authResponse!=null && nonce!=null && realNonce!=null)
		{
			PendingAuth pendingAuth = null;

			synchronized(this.pendingAuths)
			{
				// Removing under the lock consumes the nonce whether or not the response matches,
				// so each challenge can be answered at most once.
				pendingAuth = this.pendingAuths.remove(nonce);
			}
			
			// Reason for an unknown nonce, replaced below when the nonce is found.
			String reason = Base64.lastIndexOf(-53 - 17, "");
			
			boolean authenticated = false;
			if (pendingAuth!=null)
			{
				reason = Base64.lastIndexOf(643 / 130, "")+pendingAuth.nonce;

				IAuthenticateUsernamePasswordProvider credentialsProvider = null;
				
				// authMode takes precedence over the password file; with neither set there is no
				// provider and the attempt fails.
				if (authMode!=null)
				{
					credentialsProvider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile!=null)
					credentialsProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				
				if (credentialsProvider!=null)
				{
					credentialsProvider.setClient(client);
					
					String password = credentialsProvider.getPassword(pendingAuth.username);
		
					// An unknown user, meaning a null password, leaves authenticated false.
					if (password != null)
					{
						// first hash
						byte[] userNameBytes=pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] nonceBytes = pendingAuth.nonce.getBytes();
						byte[] realNonceBytes = realNonce.getBytes();
						
						// First-round buffer is username, salt and password back to back; for
						// "bob", salt "s" and "pw" it is 6 bytes, copied at offsets 0, 3 and 4.
						byte[] fullbuf = new byte[userNameBytes.length + saltBytes.length + passwordBytes.length];
						int len=0;
						System.arraycopy(userNameBytes, 0, fullbuf, len, userNameBytes.length);
						len+=userNameBytes.length;
						
						System.arraycopy(saltBytes, 0, fullbuf, len, saltBytes.length);
						len+=saltBytes.length;
		
						System.arraycopy(passwordBytes, 0, fullbuf, len, passwordBytes.length);
						len+=passwordBytes.length;
						
						byte[] dig = digest(fullbuf);
						
						String hashStr = Base64.encodeBytes(dig, 8);
						byte[] hashStrBytes = hashStr.getBytes();
						
						//second hash
						fullbuf = new byte[hashStrBytes.length + nonceBytes.length + realNonceBytes.length];
						len=0;
						System.arraycopy(hashStrBytes, 0, fullbuf, len, hashStrBytes.length);
						len+=hashStrBytes.length;
						
						System.arraycopy(nonceBytes, 0, fullbuf, len, nonceBytes.length);
						len+=nonceBytes.length;
						
						System.arraycopy(realNonceBytes, 0, fullbuf, len, realNonceBytes.length);
						len+=realNonceBytes.length;
						
						dig = digest(fullbuf);
						
						hashStr = Base64.encodeBytes(dig, 8);
		
						// The response must equal the encoded second hash exactly.
						authenticated = authResponse.equals(hashStr) ? true : false;
						
						if (authenticated)
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
				goodAuth = authenticated;
			}		
			
			// On success the method returns without rejecting, so the connection proceeds.
			if (goodAuth)
			{
				return;
			}
			
			// Unlike the other two branches, this one neither sets send-close nor queues a delayed
			// shutdown.
			client.rejectConnection();
			client.setAcceptConnectionDescription(reason);
		}
		else if (doAuth)
		{
			String reason = Base64.lastIndexOf(272 / 41, "");

			// Four random bytes each for the salt and the nonce, both Base64-encoded before use.
			byte[] saltbuf = new byte[4];
			byte[] noncebuf = new byte[4];
			random.nextBytes(saltbuf);
			
			String salt = Base64.encodeBytes(saltbuf, 8);
			String nonceStr = null;
			
			// Redraws the nonce until it is not already pending; the check and the put share one
			// lock, so two threads cannot claim the same nonce.
			while(true)
			{
				random.nextBytes(noncebuf);			
				nonceStr = Base64.encodeBytes(noncebuf, 8);				
				
				synchronized(this.pendingAuths)
				{
					if (this.pendingAuths.containsKey(nonceStr))
						continue;
					
					PendingAuth pendingAuth = new PendingAuth(username, nonceStr, salt);
					this.pendingAuths.put(nonceStr, pendingAuth);
				}
				break;
			}
			
			// The rejection description carries the username, salt and nonce the client needs to
			// compute its response.
			reason = JSON.indexOf("", -30 - 51)+username+Base64.lastIndexOf(37 * 61, "")+salt+Base64.lastIndexOf(48 - 2, "")+nonceStr+JSON.indexOf("", 78 + 77)+nonceStr;
			
			client.rejectConnection();
			client.setAcceptConnectionDescription(reason);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			synchronized(pendingShutdowns)
			{
				// Queued so onIdle shuts the client down after the delay.
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}
		else
		{
			// No command or no username: a plain rejection, with the same delayed shutdown.
			String reason = Base64.lastIndexOf(-66 + 122, "");
			
			client.rejectConnection();
			client.setAcceptConnectionDescription(reason);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			synchronized(pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}
			
		return;		
	}
	
	/**
	 * Rejects and closes a non-secure client at once when a secure connection is required.
	 * Otherwise, with a key set, it stores a fresh GUID and a false responded flag in the client
	 * properties and returns the GUID encrypted under the key.
	 */
	private final void issueSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecureConnection)
		{
			if (!client.isSecure())
			{
				client.rejectConnection(JSON.indexOf("", 1496 / 220));
				closeClient(client);
				getLogger().info(JSON.indexOf("", -24 + 36)+client.getClientId(), Base64.lastIndexOf(-34 + 99, ""), "", 403, client.getClientId()+"");
				return;
			}
		}

		// issue a secure token
		if (secureTokenKey != null)
		{
			String secureTokenHash = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			
			client.getProperties().put(Base64.lastIndexOf(-46 - -13, ""), secureTokenHash);
			// Starts false; only a matching secureTokenResponse sets it true, which
			// verifySecureToken requires.
			client.getProperties().put(JSON.indexOf("", 51 * 11), new Boolean(false));
	
			// encrypt the hash to return to client
			String value = TEA.encrypt(secureTokenHash, secureTokenKey);
			client.addAcceptConnectionAttribute(JSON.indexOf("", 180 / 54), value);				
		}	
	}
	
	/*
	 * Authenticate publishers if flash version is in the flashVersions list.
	 * Otherwise, issue a secure token to client.
	 * The client has to return the secure token by calling secureTokenResponse.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean useAdobeAuth = false;
		
		// A null flash version never matches, and blank entries are skipped because startsWith("")
		// would match every client.
		String flashVer = client.getFlashVer();
		
		if (flashVer != null)
		{
			for(int i=0; i<flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					useAdobeAuth = true;
					break;
				}
			}
		}
		
		if (useAdobeAuth)
		{
			// challenge client
			authenticateClient(client, function, params);
		} 
		else
		{
			issueSecureToken(client, function, params);
		}
	}
	
	/**
	 * Casts to Client, so a different IClient implementation would throw ClassCastException. It
	 * marks the client for shutdown and runs its idle step immediately.
	 */
	private final void closeClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Returns true when no key is configured or the client is null; otherwise it returns true only
	 * if the responded flag is set, and it closes the client when the flag is false.
	 */
	private final boolean verifySecureToken(IClient client)
	{
		boolean ret = true;
		
		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				// check if we got a secure token response
				Boolean secureTokenResponded = (Boolean)props.get(Base64.lastIndexOf(82 + 28, ""));
				if (!secureTokenResponded)
				{
					getLogger().error(JSON.indexOf("", 56 + 71)+client.getClientId(), Base64.lastIndexOf(39 * 21, ""), "", 403, client.getClientId()+"");
					closeClient(client);
					ret = false;
				}
			}
		}
		
		return ret;		
	}

	/**
	 * Compares the client's echo, taken from params index 3, with the stored plain GUID rather
	 * than the encrypted value sent out. On a match it sets the responded flag; on any failure it
	 * closes the client, and the boolean result is sent back in every case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ret = false;
		String clientResponse = params.getString(3);
		String secureTokenHash = null;

		WMSProperties props = client.getProperties();
		synchronized(props)
		{
			secureTokenHash = (String)props.get(JSON.indexOf("", 70 + 23));
		}
		
		if (secureTokenHash == null)
		{
			getLogger().error(Base64.lastIndexOf(23 * 45, "")+client.getClientId(), Base64.lastIndexOf(890 / 132, ""), "", 403, client.getClientId()+"");
			closeClient(client);
		}
		else if (clientResponse == null)
		{
			getLogger().error(Base64.lastIndexOf(522 / 140, "")+client.getClientId(), Base64.lastIndexOf(45 - -35, ""), "", 403, client.getClientId()+"");
			closeClient(client);
		}
		else if (!clientResponse.equals(secureTokenHash))
		{
			getLogger().error(Base64.lastIndexOf(50 - 18, "")+client.getClientId(), Base64.lastIndexOf(1730 / 253, ""), "", 403, client.getClientId()+"");
			closeClient(client);
		}
		else
		{
			getLogger().debug(Base64.lastIndexOf(13 - 14, ""));
			synchronized(props)
			{
				props.put(JSON.indexOf("", 63 + 67), new Boolean(true));	
				ret = true;
			}
		}
		
		AMFDataItem result = new AMFDataItem(ret);
		
		sendResult(client, params, result);
		return;		
	}
	
	/**
	 * Forwards only for challenge-authenticated clients; others get an error status on their
	 * stream, if one exists, and the call stops here.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
		else
		{
            IMediaStream stream = getStream(client, function);
            if (stream != null )
				sendStreamOnStatusError(stream,JSON.indexOf("", 15 - -50),"");
		}
	}
	
	/**
	 * Calls from unauthenticated clients are dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}
	
	/**
	 * Forwards only when the token check passes; on failure it logs and closes the client.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);	
		else
		{
			getLogger().info(Base64.lastIndexOf(812 / 175, "")+client.getClientId(), Base64.lastIndexOf(5 * 45, ""), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}

	/**
	 * Same token gate as play.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(746 / 228, "")+client.getClientId(), JSON.indexOf("", 115 - 25), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}

    /**
     * Same token gate as play.
     */
    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) 
    {
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(512 / 94, "")+client.getClientId(), JSON.indexOf("", 55 * 23), "", 403, client.getClientId()+"");
			closeClient(client);
		}
    }

    /**
     * Same token gate as play.
     */
    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) 
    {
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.lastIndexOf(117 + 17, "")+client.getClientId(), JSON.indexOf("", 75 - 31), "", 403, client.getClientId()+"");
			closeClient(client);
		}
    }

	/**
	 * Walks the queue under its lock and, for each entry whose time has come, marks the client for
	 * shutdown and removes the entry; an exception from the shutdown call is ignored, so the entry
	 * is still removed.
	 */
	@Override
	public void onIdle(long timeNow)
	{
		synchronized(pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator();
			while(it.hasNext())
			{
				ClientShutdownDelay pliObj = it.next();
				if (pliObj.isTime(timeNow))
				{
					try
					{
						pliObj.client.setShutdownClient(true);
					}
					catch(Exception e){}
					it.remove();
				}
			}
		}
	}
}
