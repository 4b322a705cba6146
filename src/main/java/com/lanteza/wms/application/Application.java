/*
 * Keeps one named application's table of live application instances for a virtual host and manages
 * their life cycle: getAppInstance creates an instance lazily and wires it up, and stopInstance,
 * reached from shutdown, shutdownAppInstance, removeAppInstance and the idle checks in doWatchdog,
 * tears one down. The vhost's application lock guards the shared instance map, and the bulk
 * operations copy names or values under it before they work on each instance. Connection and
 * license events from each instance reach the application-wide counters through notifier classes
 * that pass a masked token and check it when the counter returns. I/O statistics are pulled from
 * the instances into application-level counters, either on demand or as deltas since the last
 * snapshot.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	static class SK
	{
		static byte[] key = {};
	};
	
	public static byte[] getX()
	{
		return  SK.key;
	}    
	
	/**
	 * Installed on all twenty license counters by the constructor; it rewrites the caller's data
	 * array in place before delegating, so the caller sees the unmasked bytes afterwards.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
		{
			// unmask the data before handing it to the vhost validator
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 3 * 51))).toByteArray();
			// Byte i is XORed with mask[(i + 8) % mask.length]; with a 5-byte mask, data[0] uses
			// mask[3], data[1] uses mask[4] and data[2] wraps to mask[0].
			for(int i=0;i<data.length;i++)
				data[i] ^= mask[(i + 8) % mask.length];
			return ((VHost)application.vhost).getLicenseValidator().validateLicense(counter, holder, data);
		}
	}

	/**
	 * Returned by getConnectionValidator; like the license validator, it XORs the supplied array
	 * in place and then hands it to the vhost's connection validator, so the vhost must be a
	 * VHost.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
		{
			// unmask the data before handing it to the vhost validator
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 39 * 53))).toByteArray();
			for(int i=0;i<data.length;i++)
				data[i] ^= mask[(i + 8) % mask.length];
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(counter, holder, data);
		}
	}

	/**
	 * getAppInstance creates one of these for each license type, so every instance-level license
	 * counter forwards its accept, reject and disconnect events to the matching application-level
	 * counter.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		/**
		 * ModuleConnect.lc XORed with a mask at offset 11; it seeds each outgoing token and is the
		 * value that each returned token must match after unmasking.
		 */
		private byte[] expected = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(375 / 114, ""))).toByteArray();
			for(int i=0;i<expected.length;i++)
				expected[i] ^= mask[(i + 11) % mask.length];
		}

		// unmasks the token returned by the counter and exits if it does not match
		private final void verify(byte[] token)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(34 - 15, ""))).toByteArray();
			// Only the first lc.length bytes are checked, which matches the token length set by
			// the callers; the first mismatching byte is logged and the process exits with status
			// 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				token[i] ^= mask[(i + 8) % mask.length];
				if (token[i] != expected[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(359 / 54, "") + token[i] + "" + expected[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long time)
		{
			// A fresh copy of expected for each event, so a token changed by one counter call
			// never leaks into the next event.
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			// The counter at the event's license-type index receives the token; verify then XORs
			// it with a second mask at offset 8 and passes only if each byte equals expected, so
			// the counter must leave each byte as expected XOR that mask.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, time, token);
			verify(token);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long time)
		{
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, date, time, token);
			verify(token);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date date, long time)
		{
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(holder, accepted, date, time, token);
			verify(token);
		}
	}

	/**
	 * One is attached per instance; each event updates both the aggregate connection counter,
	 * which takes the token, and the simple per-transport counter chosen by the holder's
	 * connection type, which does not.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expected = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", -26 - 20))).toByteArray();
			for(int i=0;i<expected.length;i++)
				expected[i] ^= mask[(i + 11) % mask.length];
		}

		// unmasks the token returned by the counter and exits if it does not match
		private final void verify(byte[] token)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("", 1034 / 246))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				token[i] ^= mask[(i + 8) % mask.length];
				if (token[i] != expected[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(15 + 77, "") + token[i] + "" + expected[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long time)
		{
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(holder, date, time, token);
			// holder.getConnectionType() indexes an eight-slot array, so it must lie in 0..7 or
			// this throws before verify runs.
			Application.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, time);
			verify(token);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long time)
		{
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(holder, reason, date, time, token);
			Application.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, time);
			verify(token);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date date, long time)
		{
			byte[] token = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, token, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(holder, accepted, date, time, token);
			Application.this.connectionCounters[holder.getConnectionType()].decrement(holder, accepted, date, time);
			verify(token);
		}
	}

	public static final String APPLICATION_RELATIVEPATH = "";
    
    private String name = "";
    /**
     * Keyed by the name after ApplicationInstance.fixName; every read and write is done under the
     * vhost's application lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost = null;
    protected WMSProperties properties = new WMSProperties();
    
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Per-transport totals indexed by transportId 0..7; the matching ioCounterPrevs slot holds the
	 * snapshot taken at the last delta call for that transport.
	 */
	private IOPerformanceCounter [] ioCounters = new IOPerformanceCounter[8];
	private IOPerformanceCounter ioCounterPrev = null;
	private IOPerformanceCounter [] ioCounterPrevs = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0..19; getLicenseCounter and the notifiers index into it
	 * directly.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private ILicenseValidator licenseValidator = null;
	
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IConnectionValidator connectionValidator = null;
	
    private ElapsedTimer uptime = new ElapsedTimer();
    /**
     * Set to false by shutdown or setRunningToFalse; after that getAppInstance no longer creates
     * instances and getApplicationPath no longer creates the directory.
     */
    private boolean running = true;
    
    public Application(String name, IVHost vhost)
    {
    	this.licenseValidator = new LicenseValidator(this);
    	this.connectionValidator = new ConnectionValidator(this);
    	this.name = name;
    	this.vhost = vhost;
    	
    	// A single loop fills both eight-slot arrays, which works only while ioCounters and
    	// connectionCounters keep the same length.
    	for(int i=0;i<ioCounters.length;i++)
    	{
    		ioCounters[i] = new IOPerformanceCounter();
    		connectionCounters[i] = new ConnectionCounterSimple();
    	}
    	
    	for(int i=0; i<licenseCounters.length; i++)
    	{
    		licenseCounters[i] = new LicenseCounter(i);
    		// Each license counter validates through this application's LicenseValidator, which
    		// reaches the vhost's validator.
    		licenseCounters[i].setLicenseValidator(licenseValidator);
    	}
	}

    @Override
    public void shutdown(boolean immediate)
    {
    	List<String> appInstanceListCopy = new ArrayList<String>();
    	
    	// Cleared first so that getAppInstance, used below to look up each instance, cannot create
    	// a new one for a name that has already been removed.
    	running = false;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Names are copied before stopping because stopInstance removes entries from
			// appInstances, and changing the map while iterating its key set would throw
			// ConcurrentModificationException.
			for(String key : appInstances.keySet())
				appInstanceListCopy.add(new String(key));

			
			for(String instance : appInstanceListCopy)
			{
				// stopInstance takes the application write lock again while this thread already
				// holds it, so this path needs the lock to allow the holding thread to re-enter.
				IApplicationInstance appInstance = getAppInstance(instance);

				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					stopInstance(appInstance, immediate);
				VHostUtils.clearLoggingContext();
			}
			
			appInstanceListCopy.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(41 * 11, ""), e);
		}
		finally
    	{
    		appLock.writeLock().unlock();
    	}
    }
    
    @Override
    public void shutdownAppInstance(String instance)
    {
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
    	try
    	{
    		// The name is normalised first so that it matches the key used by getAppInstance.
    		instance = ApplicationInstance.fixName(instance);
    		ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(instance);
    		if (appInstance != null)
    		{
    			// Packetizers are stopped and clients disconnected before the non-immediate
    			// stopInstance, so the instance holds no live clients when it shuts down.
    			appInstance.shutdownLiveStreamPacketizers();
    	    	appInstance.disconnectAllClients();
    			stopInstance(appInstance, false);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 644 / 126), e);
    	}
    	finally
    	{
    		appLock.writeLock().unlock();
    	}
    }
    
    public int getInstanceCount()
    {
    	int result = 0;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			result = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-37 - 43, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return result;
    }
    
    /**
     * Returns a new list copied under the read lock, so callers can iterate it while instances are
     * added or removed.
     */
    @Override
    public List<String> getAppInstanceNames()
    {
    	List<String> resultList = new ArrayList<String>();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			resultList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(294 / 75, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return resultList;
    }
    
    /**
     * Does not take the lock itself; stopInstance acquires the application write lock.
     */
    @Override
    public void removeAppInstance(IApplicationInstance appInstance)
    {
    	stopInstance(appInstance, false);
    }
    
    /**
     * The order matters: the instance's I/O is first folded into the application counter so its
     * traffic stays in the totals, then the instance shuts down, destroy listeners are told, and
     * only then is the name removed from the map. Any exception is logged and the lock is
     * released.
     */
    private final void stopInstance(IApplicationInstance appInstance, boolean immediate)
    {
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
    	try
    	{
        	String appInstanceName = appInstance.getName();
        	((ApplicationInstance)appInstance).addIOPerformance(ioCounter);
        	WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, Base64.lastIndexOf(7 * 63, ""), "",200,appInstanceName);
    		
    		appInstance.shutdown(immediate, true);
    		notifyApplicationInstanceDestroy(appInstance);
    		
    		appInstances.remove(appInstanceName);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(46 - 34, ""), e);
    	}
    	finally
    	{
    		appLock.writeLock().unlock();
    	}
    	
    }
    
    public void doWatchdog()
    {
    	List<String> appInstanceListCopy = new ArrayList<String>();
    	
    	long timeNow = System.currentTimeMillis();
    	
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			// Only names are copied under the read lock; each instance is then looked up again
			// under the write lock, because it may have been removed in the meantime.
			appInstanceListCopy.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 61 * 27), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
    	for(String appInstanceName : appInstanceListCopy)
    	{
    		boolean appInstanceStopped = false;
    		IApplicationInstance appInstance = null;
    		
       		VHostUtils.clearLoggingContext();
       		// The application write lock and then the instance's client write lock are held while
       		// the counts are read, so no client can connect or leave between the idle test and the
       		// stop.
       		appLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientLock = appInstance.getClientsLockObj();

            		int clientCount = 0;
            		int clientCountTotal = 0;
            		long lastClientDisconnectTime = 0;
            		long mediaCasterStreamCount = 0;
            		long rtpSessionCount = 0;
            		long httpStreamerSessionCount = 0;
            		long publisherCount = 0;
            		long lastTouchTime = 0;
            		int applicationTouchTimeout = 0;
        			
            		clientLock.writeLock().lock();
            		try
            		{
                		clientCount = appInstance.getClientCount();
                		clientCountTotal = appInstance.getClientCountTotal();
                		lastClientDisconnectTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
                		mediaCasterStreamCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
                		rtpSessionCount = appInstance.getRTPSessionCount();
                		httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
                		publisherCount = appInstance.getPublisherCount();
                		lastTouchTime = appInstance.getLastTouchTime();
                		applicationTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
                		
	                	// Measured from the last client disconnect; for timeNow 100000 and
	                	// lastClientDisconnectTime 40000, idleTime is 60000 ms.
	                	long idleTime = timeNow - lastClientDisconnectTime;
	                	long appInstanceTimeout = appInstance.getApplicationTimeout();
	                	
	                	if (appInstance.isDebugAppTimeout())
	                		WMSLoggerFactory.getLogger(Application.class).info(JSON.indexOf("", 4 - 45)+appInstance.getContextStr()+JSON.indexOf("", 43 * 5)+JSON.indexOf("", 590 / 98)+clientCount + Base64.lastIndexOf(633 / 94, "")+ mediaCasterStreamCount + JSON.indexOf("", 894 / 137)+rtpSessionCount + JSON.indexOf("", 11 - 7)+httpStreamerSessionCount + JSON.indexOf("", -30 - -1)+publisherCount + JSON.indexOf("", 19 * 51)+clientCountTotal+JSON.indexOf("", 1083 / 174)+appInstanceTimeout + JSON.indexOf("", 543 / 162)+lastClientDisconnectTime + JSON.indexOf("", 79 + 100)+idleTime + JSON.indexOf("", 33 * 17)+appInstanceTimeout + Base64.lastIndexOf(5 * 55, "")+lastTouchTime + Base64.lastIndexOf(1317 / 233, "")+(timeNow-lastTouchTime) + JSON.indexOf("", 32 + 8)+applicationTouchTimeout  + JSON.indexOf("", 437 / 81));
	                	
	                	// An instance is reaped only if it has no clients, media casters, RTP or
	                	// HTTP sessions or publishers, has had at least one client in total, has a
	                	// positive timeout, has a recorded disconnect time, has been idle longer
	                	// than the timeout, and is either untouched (lastTouchTime below zero) or
	                	// past the touch timeout. With idleTime 60000, a timeout of 30000 and
	                	// lastTouchTime -1, it is stopped.
	                	if (clientCount == 0 &&
	                		mediaCasterStreamCount == 0 &&
	                		rtpSessionCount == 0 &&
	                		httpStreamerSessionCount == 0 &&
	                		publisherCount == 0 &&
	                		clientCountTotal > 0 && 
	                		appInstanceTimeout > 0 &&
	                		lastClientDisconnectTime > 0 &&
	                		idleTime > appInstanceTimeout &&
	                		(lastTouchTime < 0 || (timeNow-lastTouchTime) > applicationTouchTimeout))
						{
	                		stopInstance(appInstance, false);
	                		appInstanceStopped = true;
	                	}
            		}
            		catch (Exception e)
            		{
            			WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 53 * 29), e);
            		}
            		finally
            		{
            			clientLock.writeLock().unlock();
            		}
				}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(418 / 78, ""), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// The instance's own watchdog runs outside both locks and is skipped for an instance
			// that was just stopped.
			if (appInstance != null && appInstanceStopped == false)
				((ApplicationInstance)appInstance).doWatchdog();
			VHostUtils.clearLoggingContext();
    	}
    }
    
    /**
     * Builds the path without touching the file system; the instance method below also creates the
     * directory.
     */
    public static String getApplicationPath(IVHost vhost, String name)
    {
    	return vhost.getHomePath() + Base64.lastIndexOf(721 / 126, "") + name;
    }
    
    @Override
    public String getApplicationPath()
    { 
    	String appPath = getApplicationPath(vhost, name);

    	try
    	{
			File file = new File(appPath);
			// Only the last path level is created, and only while the application is running; a
			// failure is logged and the path is still returned.
			if (isRunning() && file.exists() == false)
				file.mkdir();
    	}
		catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-63 - -18, ""), e);
    	}
		
    	return appPath;
    }
   
	@Override
	public String getConfigPath()
	{
		String configXMLPath = vhost.getHomePath() + JSON.indexOf("", 609 / 108) + name + JSON.indexOf("", 9 * 3);
		File configFile = new File(configXMLPath);
		// Falls back to a path under the vhost home when the application's own config file does
		// not exist, so readAppConfig and writeAppConfig act on that fallback path.
		if (configFile.exists() == false)
		{
			configXMLPath = vhost.getHomePath() + JSON.indexOf("", 1114 / 176);
		}
		
		return configXMLPath;
	}
	
	@Override
	public boolean isAppInstanceLoaded(String instance)
	{
		boolean ret = false;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			// Unlike getAppInstance, the name is not passed through fixName, so callers must pass
			// the normalised form to get a match.
			ret = appInstances.containsKey(instance);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.indexOf("", 98 - 11), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		return ret;
	}
	
    /**
     * Looks up or lazily creates an instance under the write lock, so two threads asking for the
     * same new name get the same object; it returns null once the application has stopped running.
     */
    @Override
    public IApplicationInstance getAppInstance(String instance)
    {
    	instance = ApplicationInstance.fixName(instance);
    	IApplicationInstance appInstance = null;
      
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(instance);
			if (appInstance == null)
			{
				if (isRunning())
				{
					appInstance = new ApplicationInstance(instance, this);
					// The instance is placed in the map before init and the module callbacks run,
					// which all happen under the write lock so no other thread sees it half built.
					appInstances.put(instance, appInstance);
					WMSLoggerFactory.initContextLogging(appInstance);
					
					// The notifiers are attached before init, so events raised during start-up are
					// already forwarded to the application counters.
					ConnectionNotifier connNotify = new ConnectionNotifier(this);
					appInstance.getConnectionCounter().addConnectionListener(connNotify);

					// One LicenseNotifier per license type index i, each listening on the
					// instance's counter of the same index.
					for(int i = 0; i<licenseCounters.length;i++)
					{
						LicenseNotifier licNotify = new LicenseNotifier(this);
						((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licNotify);
					}
					
					((ApplicationInstance)appInstance).init();
			            
					// The modules receive onAppCreate and then onAppStart before the
					// application-level listeners hear of the new instance.
					ModuleFunctions moduleFunctions = appInstance.getModFunctions();
					
					moduleFunctions.onAppCreate(appInstance);
					moduleFunctions.onAppStart(appInstance);
					
		
					notifyApplicationInstanceCreate(appInstance);
					
					((ApplicationInstance)appInstance).notifyModuleLoadAll();
					
				    WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+instance, null, Base64.lastIndexOf(37 * 57, ""),"",200,instance);
				}
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(77 + 41, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
      
        return appInstance;
    }
    
    @Override
    public String getName() { return name; }
    @Override
    public void setName(String name) { this.name = name; }
    
    @Override
    public IVHost getVHost() { return vhost; }
    
    @Override
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener may add or
	 * remove listeners during the callback without ConcurrentModificationException or holding the
	 * monitor.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
		ArrayList<IApplicationInstanceNotify> instanceList = null;
		synchronized(instanceListeners)
		{
			instanceList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		for (IApplicationInstanceNotify listener : instanceList)
		{
			listener.onApplicationInstanceCreate(instance);
		}
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
		ArrayList<IApplicationInstanceNotify> instanceList = null;
		synchronized(instanceListeners)
		{
			instanceList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		for (IApplicationInstanceNotify listener : instanceList)
		{
			listener.onApplicationInstanceDestroy(instance);
		}
	}

	/**
	 * Pulls the current I/O from every live instance into ioCounter; the instance list is copied
	 * under the read lock so that the per-instance work runs without it.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// A compile-time constant, so both debug log calls below are never executed.
		final boolean DEBUG = false;
		
    	List<ApplicationInstance> appInstanceListCopy = null;
    	
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceListCopy = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(656 / 133, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		if (appInstanceListCopy != null)
		{
			if (DEBUG)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(57 * 25, "") + appInstanceListCopy.size());
			for(ApplicationInstance appInstance : appInstanceListCopy)
			{
				if (DEBUG)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.indexOf("", 554 / 121) + appInstance.getName());
				appInstance.addIOPerformance(ioCounter);
			}
		}

		return (ioCounter);
	}
	
	/**
	 * Like the aggregate version but for one transport slot; transportId must be 0..7 or the array
	 * access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int transportId)
	{
    	List<ApplicationInstance> appInstanceListCopy = null;
    	
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceListCopy = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(47 - 32, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		if (appInstanceListCopy != null)
		{
			for(ApplicationInstance appInstance : appInstanceListCopy)
			{
				appInstance.addIOPerformance(transportId, ioCounters[transportId]);
			}
		}
		
		return ioCounters[transportId];
	}

	/**
	 * Refreshes the totals, snapshots them, and adds the change since the previous snapshot to the
	 * caller's counter; the snapshot then becomes the new baseline, so each call reports only
	 * traffic since the last call. On the first call the previous snapshot is still null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();

		// A clone is stored because ioCounter keeps changing with later refreshes; keeping a
		// reference instead would make the next delta compare the counter with itself.
		IOPerformanceCounter newCounter = ioCounter.clone();

		counter.addDifference(newCounter, ioCounterPrev);
		
		this.ioCounterPrev = newCounter;
		
		return ioCounter;
	}
	
	/**
	 * The same delta scheme per transport, with the baseline kept in ioCounterPrevs[transportId].
	 */
	public IOPerformanceCounter addIOPerformance(int transportId, IOPerformanceCounter counter)
	{
		updateIOPerformance(transportId);
		
		IOPerformanceCounter newCounter = ioCounters[transportId].clone();
		
		counter.addDifference(newCounter, ioCounterPrevs[transportId]);
		
		ioCounterPrevs[transportId] = newCounter;
		
		return ioCounters[transportId];
	}

	public long getMessagesInCount()
	{
		return ioCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioCounter.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioCounter.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioCounter.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioCounter.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return ioCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioCounter.getMessagesOutBytesRate();
	}
	
	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * Returns the simple per-transport counter that ConnectionNotifier updates; transportId must
	 * be 0..7.
	 */
	@Override
	public ConnectionCounterSimple getConnectionCounter(int transportId)
	{
		return connectionCounters[transportId];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	@Override
	public String getDateStarted()
	{
		return uptime.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return uptime.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return uptime.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// The elapsed uptime in milliseconds is converted to seconds; 90500 ms is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 459 / 95), new Double(uptime.getTime() / (double)1000));
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int transportId)
	{
		return ioCounters[transportId];
	}
	
	/**
	 * docType is not used; the config is read from whatever path getConfigPath resolves at the
	 * time of the call.
	 */
	@Override
	public String readAppConfig(String docType)
	{
		String ret = null;
		ret = Server.readXMLConfig(getConfigPath());
		return ret;
	}
	
	/**
	 * docETag is not used; the XML is written to the path from getConfigPath, which may be the
	 * fallback file.
	 */
	@Override
	public boolean writeAppConfig(String docETag, String configXML)
	{
		return Server.writeXMLConfig(getConfigPath(), configXML);
	}

	/**
	 * Types 20 and above return null; a negative type still indexes the array and throws.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) 
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		else
			return null;
	}
	
	/**
	 * The same caller-supplied array is passed to each instance in turn, so it gathers what every
	 * instance reports; instances are copied under the read lock and queried without it.
	 */
	@Override
	public void getProtocolUsage(boolean [] usesProtocol)
	{
    	List<IApplicationInstance> appInstanceListCopy = new ArrayList<IApplicationInstance>();
    	
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceListCopy.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(556 / 105, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		for(IApplicationInstance appInst : appInstanceListCopy)
		{
			if (appInst == null)
				continue;
			
			appInst.getProtocolUsage(usesProtocol);
		}
	}

	/**
	 * Only stops new instances and directory creation; unlike shutdown, it leaves the running
	 * instances in place.
	 */
	public void setRunningToFalse()
	{
		this.running = false;
	}
	
	@Override
	public boolean isRunning()
	{
		return running;
	}
}
