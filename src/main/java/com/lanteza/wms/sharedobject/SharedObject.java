/*
 * Holds one named shared object: a map of named slots with per-slot and object-wide version
 * numbers, the set of connected clients, and an optional file copy of its state. Each set or
 * delete bumps the object version and stamps the slot with it. getClientUpdates compares that
 * version with the one stored for each client and queues a full or incremental update message into
 * the client's response list. Slot and persistence state sit under rwLock, while the client map
 * uses clientsLock, which is rwLock itself until setParent swaps in the parent's lock. When the
 * reference count drops to zero the object is flushed if persistent, removed from its parent and
 * reported as destroyed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Slots stay in the slots map after deletion: a slot whose last operation is 3 is live, while 10
 * marks a deleted slot kept until purge removes it.
 */
public class SharedObject implements ISharedObject
{

	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;

	// version and SharedObject state variables
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter, incremented once per slot set or delete and compared against
	 * each client's stored version to decide what to send.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions recorded by clear; getClientUpdates reads only the last entry to decide whether a
	 * client must be told to clear before receiving slots.
	 */
	private List versionLog = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	
	// client related variables
	private ISharedObjects parent = null;
	/**
	 * Client id (as Integer) to SharedObjectClient; a client id can appear only once.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both clients added through addClient and callers of acquire; reaching zero in
	 * removeClient or release tears the object down.
	 */
	private int refCount=0;
	/**
	 * Guards clients and refCount. It is rwLock until setParent installs the parent's lock, so
	 * objects under one parent share one client lock.
	 */
	private WMSReadWriteLock clientsLock = null;

	// constructors
	public SharedObject(String name)
	{
		init(name, false,null);
		clientsLock = rwLock;
	}
	/**
	 * The searchPaths argument is stored as the storage directory used by getFilePath.
	 */
	public SharedObject(String name, boolean persistent, String searchPaths)
	{
		init(name, persistent,searchPaths);
		clientsLock = rwLock;
	}
		
	// shared state methods
	private final void init(String name, boolean persistent,String storageDir)
	{
		// The write lock is held across load so the loaded name, version and slots appear
		// together. Calls inside load that take rwLock again are allowed because the lock is
		// reentrant.
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if(this.persistent)
				load();
		}
		catch(Exception e)
		{
			// A failing load is only logged, so the object is still constructed with whatever
			// state was set before the failure.
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("",35-28), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	/**
	 * Counts only live slots; deleted slots still in the map are skipped.
	 */
	public int size()
	{
		int count = 0;
		rwLock.readLock().lock();
		try
		{
			for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
			{
				String name = (String)iter.next();
				ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
				if (soslot.getLastOperation() == 3)
					count++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("",37*21), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return count;
		
	}
	
	// removes deleted slots older than the given SharedObject version
	public int purge(int version)
	{
		int count = 0;
		rwLock.writeLock().lock();
		try
		{
			// Names are gathered first and removed in a second loop, because removing from the map
			// while walking its key iterator would throw ConcurrentModificationException.
			List deleted = new ArrayList();
			for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
			{
				String name = (String)iter.next();
				ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
				if (soslot.getSoVersion() < version && soslot.getLastOperation() == 10)
				{
					deleted.add(name);
				}
			}
			if (deleted.size() > 0)
			{
				for(Iterator iter = deleted.iterator();iter.hasNext();)
				{
					slots.remove((String)iter.next());
					count++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(45*51, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return count;
	}
	
	/* 
	 * All properties in the SharedObject are marked as deleted and the new version
	 * is added to the version log.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			// Each live slot gets its own version, then one more version marks the clear itself.
			// With two live slots at version 4, the slots are stamped 5 and 6 and 7 is appended to
			// versionLog.
			for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
			{
				String name = (String)iter.next();
				ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
				if (soslot.getLastOperation() == 3)
				{
					version++;
					soslot.setLastOperation(10);
					soslot.setLastClientId(0);
					soslot.incSlotVersion();
					soslot.setSoVersion(version);
					soslot.setData((byte[])null);
					// Listeners run while the write lock is still held.
					notifySlotDelete(soslot);
				}
			}
			version++;
			versionLog.add(new Integer(version));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("",76+100), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}			
	}
		
	/**
	 * Returns a new list of live slots only; changing it does not change the map.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
			{
				String name = (String)iter.next();
				ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
				if (soslot.getLastOperation() == 3)
					list.add(soslot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 7+122), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}			

		return list;
	}
	public List<String> getSlotNames()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
			{
				String name = (String)iter.next();
				ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
				if (soslot.getLastOperation() == 3)
					list.add(name);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("",15*31), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}			

		return list;
	}
	/**
	 * Returns the slot whether it is live or deleted, or null if the name was never set or has
	 * been purged.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(58-34, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slot;
	}
	/**
	 * Stores the slot without touching versions or notifying listeners, unlike setSlotValue.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			this.slots.put(name, slot);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(27*39, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}			
	}

	// client handling methods
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		// The lock reference is copied once so lock and unlock use the same object even if
		// setParent swaps clientsLock in between.
		WMSReadWriteLock l = clientsLock;
		l.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("",20-25), e);
		}
		finally
		{
			l.readLock().unlock();
		}
		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean ret = false;
		WMSReadWriteLock l = clientsLock;
		l.readLock().lock();
		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(63*53, ""), e);
		}
		finally
		{
			l.readLock().unlock();
		}
		return ret;
	}
	/**
	 * A client whose id is already present is left as is, and no registration or connect notice is
	 * repeated.
	 */
	public void addClient(IClient client)
	{
		boolean didAdd = false;
		WMSReadWriteLock l = clientsLock;
		l.writeLock().lock();
		try
		{
			Integer id = new Integer(client.getClientId());
			if(!clients.containsKey(id))
			{
				clients.put(id, new SharedObjectClient(client));
				refCount++;
				didAdd = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(496/74, ""), e);
		}
		finally
		{
			l.writeLock().unlock();
		}
		
		// Registration and the parent's connect notice happen after the client lock is released,
		// so those calls do not run under it.
		if(didAdd)
			((Client)client).registerSharedObject(this);
		if(didAdd && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this,client);
	}
	/**
	 * Unknown clients are ignored. Removing the last reference flushes a persistent object and
	 * detaches it from its parent while the lock is held; the callbacks to the client and parent
	 * follow after release.
	 */
	public void removeClient(IClient client)
	{
		boolean didRemove = false;
		boolean didFlush = false;
		WMSReadWriteLock l = clientsLock;
		l.writeLock().lock();
		try
		{
			Integer id = new Integer(client.getClientId());
			if(clients.containsKey(id))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				didRemove = true;
				if(refCount == 0 && persistent)
				{
					// flush takes rwLock's read lock while this thread holds the client write
					// lock; when the two are the same reentrant lock a writer may also take the
					// read lock.
					flush();
				}
				if(refCount == 0)
				{
					didFlush = true;
					if(parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 63-8), e);
		}
		finally
		{
			l.writeLock().unlock();
		}

		if(didRemove)
			((Client)client).unregisterSharedObject(this);
		if(didRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this,client);
		if(didFlush && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Adds a reference without a client; each call must be balanced by release, or the object is
	 * never torn down.
	 */
	public void acquire()
	{
		WMSReadWriteLock l = clientsLock;
		l.writeLock().lock();
		try
		{
			refCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 730/187), e);
		}
		finally
		{
			l.writeLock().unlock();
		}
	}
	/**
	 * Mirrors the zero-count teardown in removeClient but without a client to unregister. Calling
	 * it more times than acquire takes the count below zero, and the teardown runs only at exactly
	 * zero.
	 */
	public void release()
	{
		boolean didFlush = false;
		WMSReadWriteLock l = clientsLock;
		l.writeLock().lock();
		try
		{
			refCount--;
			if(refCount == 0 && persistent)
			{
				flush();
			}
			if(refCount == 0)
			{
				didFlush = true;
				if(parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 960/150), e);
		}
		finally
		{
			l.writeLock().unlock();
		}

		if(didFlush && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	public int getRefCount()
	{
		int ret = 0;
		WMSReadWriteLock l = clientsLock;
		l.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(969/197, ""), e);
		}
		finally
		{
			l.readLock().unlock();
		}
		return ret;
	}

	// more shared state methods
	public boolean isPersistent()
	{
		boolean ret = false;
		rwLock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(35*33, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}
	public void setPersistent(boolean value)
	{
		rwLock.writeLock().lock();
		try
		{
			persistent = value;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 71+56), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	public int getVersion()
	{
		int ret = 0;
		rwLock.readLock().lock();
		try
		{
			ret = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 68-39), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(15*51, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	
	/**
	 * Same answer as containsSlot: true only for a slot present and live.
	 */
	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	public boolean containsSlot(String name)
	{
		boolean ret = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot sp = (ISharedObjectSlot) slots.get(name);
			if(sp != null && sp.getLastOperation() == 3)
				ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 891/225), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * A missing slot is ignored. An existing slot, even one already deleted, is stamped again with
	 * a new version, marked 10, loses its data and is reported to listeners; a null client is
	 * recorded as id 0.
	 */
	public void deleteSlot(IClient client, String name)
	{
		rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while the write lock is held here, which the reentrant
			// lock allows.
			ISharedObjectSlot soslot = (ISharedObjectSlot) getSlot(name);
			if (soslot != null)	// it's OK if we try to delete a property that isn't there
			{
				version++;
				soslot.setLastOperation(10);
				soslot.setLastClientId(client == null ? 0 : client.getClientId());
				soslot.incSlotVersion();
				soslot.setSoVersion(version);
				soslot.setData((byte[])null);
				notifySlotDelete(soslot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 933/160), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}			
	}

	/**
	 * Reads the stored data of any slot, live or deleted; a missing slot gives null.
	 */
	public AMFData getProperty(String name)
	{
		AMFData ret = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if(slot != null)
				ret = slot.getData();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 5*45), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	public void setProperty(String name, boolean value)
	{
		this.setProperty(name, new AMFDataItem(value));
	}
	public void setProperty(String name, Date value)
	{	
		this.setProperty(name, new AMFDataItem(value));
	}
	public void setProperty(String name, double value)
	{	
		this.setProperty(name, new AMFDataItem(value));
	}
	public void setProperty(String name, long value)
	{	
		this.setProperty(name, new AMFDataItem(value));
	}
	public void setProperty(String name, int value)
	{	
		this.setProperty(name, new AMFDataItem(value));
	}
	public void setProperty(String name, String value)
	{	
		this.setProperty(name, new AMFDataItem(value));
	}
	/**
	 * Sets on behalf of no client, so the slot records client id 0 and every client later receives
	 * the value as operation 4.
	 */
	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	public void setSlotValue(IClient c, String name, AMFData value)
	{
		setSlotValue(c, name, null, value, null);
	}

	public void setSlotValue(IClient c, String name, byte[] serData)
	{
		setSlotValue(c, name, serData, null, null);
	}

	public void setSlotValue(IClient c, String name, byte[] serData, AMFDataContextDeserialize ctx)
	{
		setSlotValue(c, name, serData, null, ctx);
	}
	
	public void setSlotValue(IClient c, String name, byte[] serData, AMFData value)
	{
		setSlotValue(c, name, serData, value, null);
	}

	/**
	 * Creates the slot on first use, then marks it live, bumps the object version, stamps the slot
	 * and stores the data. Serialized bytes take precedence over value when both are given, and
	 * ctx is used only with the bytes.
	 */
	public void setSlotValue(IClient c, String name, byte[] serData, AMFData value, AMFDataContextDeserialize ctx)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot soslot = (ISharedObjectSlot) getSlot(name);
			if (soslot==null)	// First insert
			{
				soslot = new SharedObjectSlot(name);
				putSlot(name, soslot);
			}
			if (soslot != null)
			{
				version++;
				soslot.setLastOperation(3);
				soslot.setLastClientId(c != null ? c.getClientId() : 0);
				soslot.incSlotVersion();
				soslot.setSoVersion(version);
				if(serData != null)
					soslot.setData(serData,ctx);
				else
					soslot.setData(value);
				// Listeners are called while the write lock is still held.
				notifySlotSetValue(soslot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(61*17, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds a one-item message with version 0 for the given object name and queues it on the
	 * client. The flags word adds 20 for a delete and 2 for persistent, so a persistent delete
	 * writes 22.
	 */
	public static void writeError(IClient client, String so, boolean persistent, String name, boolean isDelete)
	{
		ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesout);
		int version = 0;
		String permType = JSON.indexOf("",41-(-10));
		int objectEncoding = client.getObjectEncoding();
		try
		{
			// A leading zero byte is written only for clients with a non-zero object encoding; the
			// same rule starts every message built here.
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(so);
			out.writeInt(version);
			int per = 0;
			if (isDelete)
				per += 20;
			if (persistent)
				per += 2;
			out.writeInt(per);
			out.writeInt(0);	// filler
			// Each +2 covers the two-byte length prefix that writeUTF puts before each string.
			int length = permType.length() + 2 + name.length() + 2;
			out.writeByte(7);
			out.writeInt(length);
			out.writeUTF(name);
			out.writeUTF(permType);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.indexOf("", 607/96)+name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 57-37), e);
		}
		byte[] buf = bytesout.toByteArray();
		ResponseFunction re = new ResponseFunction(client);
		re.createSOMessage(buf, objectEncoding);
		((Client)client).getRespFunctions().add(re);
	}

	/**
	 * Like writeError but reads the current version and persistence of this object under the read
	 * lock, and writes the slot name as its own item before the suffix item.
	 */
	public void writeSetValueError(IClient client, String so, boolean persistent, String name, String suffix)
	{
		ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesout);
		String permType = Base64.lastIndexOf(419/139, "");
		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(so);
			out.writeInt(version);
			if (this.persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0); // filler
			int length = so.length()+ 2;
			out.writeByte(9);
			out.writeInt(length);
			out.writeUTF(name);

			length = permType.length() + 2 + suffix.length() + 2;
			out.writeByte(7);
			out.writeInt(length);
			out.writeUTF(suffix);
			out.writeUTF(permType);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(33*13, "")+suffix);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 120+68), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] buf = bytesout.toByteArray();
		ResponseFunction re = new ResponseFunction(client);
		re.createSOMessage(buf, objectEncoding);
		((Client)client).getRespFunctions().add(re);
	}
	
	/**
	 * Writes, when the slot exists, an operation 4 item with the slot's current value serialized
	 * at the client's encoding, followed by the suffix item.
	 */
	public void writeDeleteError(IClient client, String so, boolean persistent, String name, String suffix)
	{
		ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesout);
		String permType = Base64.lastIndexOf(927/209, "");
		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(so);
			out.writeInt(version);
			if (this.persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0); // filler
			int length = 0;
			
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
			if(slot != null)
			{
				byte[] serData = null;
				AMFData value = slot.getData();
				if(value != null)
				{	
					serData = serializeData(value,objectEncoding);
				}
				length += so.length()+ 2 + (serData != null ? serData.length : 0);		
				out.writeByte(4);
				out.writeInt(length);
				out.writeUTF(name);
				if(serData != null)
					out.write(serData);
			}
			
			length = permType.length() + 2 + suffix.length() + 2;
			out.writeByte(7);
			out.writeInt(length);
			out.writeUTF(suffix);
			out.writeUTF(permType);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.indexOf("",5+15)+suffix);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(487/81, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] buf = bytesout.toByteArray();
		ResponseFunction re = new ResponseFunction(client);
		re.createSOMessage(buf, objectEncoding);
		((Client)client).getRespFunctions().add(re);
	}

	/**
	 * First looks up the client's record under the client lock, then builds the update under the
	 * read lock, and only afterwards takes the write lock to record the new version. A read lock
	 * cannot be upgraded to a write lock, so the steps stay separate.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean sendUpdates = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream bytesout = null;
		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objectEncoding);
		WMSReadWriteLock l = clientsLock;
		l.readLock().lock();
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 110+112), e);
		}			
		finally
		{
			l.readLock().unlock();
		}

		rwLock.readLock().lock();
		try
		{
			// Nothing is built when read access is denied or the client is already at the current
			// version, so no message is queued.
			boolean[] authResult = SharedObject.getAccess(client,name);
			if(authResult[READACCESS] == true && version != soClient.getVersion())
			{
				int lastVersion = soClient.getVersion();
				int clientId = client.getClientId();

				// headVersion is the version of the most recent clear, or -1 when clear never ran.
				int headVersion = -1;
				int versions = versionLog.size();
				if(versions > 0)
					headVersion = ((Integer)versionLog.get(versions-1)).intValue();
				// A stored version of -1 requests everything. Otherwise, if a clear happened after
				// the client's version, the client is told to clear and gets only slots stamped
				// after it. For example a client at 5, a clear logged at 9 and a current version
				// of 11 gets a clear and then the slots stamped 10 and 11.
				boolean sendFull = lastVersion == -1;
				boolean sendDeletes = false;
				if(sendFull == false && headVersion > lastVersion)
				{
					lastVersion = headVersion;
					sendDeletes = true;
				}
				
				bytesout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytesout);
				// send header
				if(sendUpdates == false)
				{
					if (objectEncoding > 0)
						out.write(0);
					out.writeUTF(name);
					out.writeInt(version);
					if(sendFull)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.indexOf("",176/49));
						// A full update writes 32 in the flags, plus 2 when persistent, so a
						// persistent object writes 34.
						int per = 32;
						if(persistent)
							per += 2;
						out.writeInt(per); 
		    			out.writeInt(0);	// filler
		    			out.writeByte(11);
		    			out.writeInt(0);	// filler
		    			if(!persistent)	// clear non-persistent shared objects
		    			{
							out.writeByte(8);
							out.writeInt(0);
		    			}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.indexOf("",-28-24));
						if(persistent)
							out.writeInt(2);
						else
							out.writeInt(0);
		    			out.writeInt(0);	// filler
	    			}
					sendUpdates = true;
				}
				// send clear
				if(sendDeletes)
				{
					out.writeByte(8);
					out.writeInt(0);
				}
				// send update items
				for(Iterator iter = slots.keySet().iterator();iter.hasNext();)
				{
					String name = (String)iter.next();
					ISharedObjectSlot soslot = (ISharedObjectSlot) slots.get(name);
					// Only slots changed after the client's baseline are sent; deleted ones go as
					// operation 9 without data.
					if(soslot.getSoVersion() > lastVersion)
					{
						// 4: send the value, 5: set by this client, 9: deleted
						int operation = 4;
						switch(soslot.getLastOperation())
						{
							case 3:
								if(soslot.getLastClientId() == clientId)
									operation = 5;
								break;
							case 10:
								operation = 9;
								break;
						}
						int length = name.length() + 2;
						byte[] serData = null;
						if(operation == 4)
						{
							AMFData value = soslot.getData();
							if(value != null)
							{	
								// The one serialize context is shared by all items in this
								// message.
								serData = serializeData(value,objectEncoding,ctx);
							}
							length += (serData != null ? serData.length : 0);		
						}
						if(sendFull && operation == 9)
							continue; // don't send already deleted items to client.
						out.writeByte(operation);
						out.writeInt(length);
						out.writeUTF(name);
						if(serData != null)
							out.write(serData);
					}
				}												
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(189/31, ""), e);
		}
		finally
		{
		  rwLock.readLock().unlock();
		}

		// flush the commands to the client
		if(bytesout != null && sendUpdates)
		{
			if(soClient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					// Records the version the client has now been sent, so the next call sends
					// only later changes.
					soClient.setVersion(version);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 118-34), e);
				}
				finally
				{
					rwLock.writeLock().unlock();
				}		
			}
			byte[] buf = bytesout.toByteArray();
			ResponseFunction re = new ResponseFunction(client);
			re.createSOMessage(buf, objectEncoding);
			((Client)client).getRespFunctions().add(re);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}           

	public String getName()
	{
		String ret = null;
		rwLock.readLock().lock();
		try
		{
			ret = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 32 - 9), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1628/244, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Arguments are converted to AMF values and broadcast to every connected client through
	 * sendInternal.
	 */
	public void send(String handlerName, Object... args)
	{
		AMFData[] oArgs = AMFUtils.convertParams(args);
		sendInternal(handlerName,oArgs);
	}

	/**
	 * Broadcasts a message naming only the handler, with no parameters and encoding 0.
	 */
	public void send(String methodName)
	{
		sendMessage(methodName,null,0);
	}

	private final void sendMessage(String methodName, byte[] params, int objectEncoding)
	{
		sendMessage(methodName,params,objectEncoding,null);
	}
	
	/**
	 * Takes a snapshot of the clients under the client lock, builds one message buffer, and queues
	 * a separate ResponseFunction for each client, all sharing the same bytes.
	 */
	private final void sendMessage(String methodName, byte[] params, int objectEncoding, AMFDataContextDeserialize ctx)
	{
		ByteArrayOutputStream bytesout = new ByteArrayOutputStream(64+methodName.length()+(params==null?0:params.length));
		DataOutputStream out = new DataOutputStream(bytesout);
		List list = new ArrayList();
		WMSReadWriteLock l = clientsLock;
		l.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 72+1), e);
		}
		finally
		{
			l.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(name);
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0); // filler
			out.writeByte(6);
			// Three bytes cover the one-byte marker written next plus the two-byte writeUTF prefix
			// of the method name.
			int length = 3 + methodName.length() + (params==null ? 0 : params.length);
			out.writeInt(length);
			out.writeByte(2);
			out.writeUTF(methodName);

			if (params != null)
			{
				out.write(params);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 17*25), e);
		}
		
		if(list == null)
			return;

		byte[] buf = bytesout.toByteArray();
		for(Iterator iter = list.iterator();iter.hasNext();)
		{
			SharedObjectClient soClient = (SharedObjectClient)iter.next();
			ResponseFunction re = new ResponseFunction(soClient.getClient());
			re.createSOMessage(buf, objectEncoding);
			soClient.getClient().getRespFunctions().add(re);
		}
	}
	
	/**
	 * Lowest object encoding among connected clients, so one broadcast can be read by all of them.
	 * With encodings 3 and 0 the result is 0, and with no clients it defaults to 0.
	 */
	private final int getMinObjectEncoding()
	{
		int ret = -1;
		List list = getClients();
		for(Iterator iter = list.iterator();iter.hasNext();)
		{
			SharedObjectClient soClient = (SharedObjectClient)iter.next();
			int objectEncoding = soClient.getClient().getObjectEncoding();
			if(ret == -1)
				ret = objectEncoding;
			else if(objectEncoding < ret)
				ret = objectEncoding;
		}
		if(ret == -1)
			ret = 0;
		
		return ret;
	}
		
	private final byte[] serializeData(AMFData data,int objectEncoding)
	{
		return serializeData(data,objectEncoding,null);
	}
	
	/**
	 * Serializes one value to bytes at the context's target encoding, making a fresh context when
	 * none is given. The context's object encoding is reset to 0 afterwards. It returns null if
	 * serialization throws.
	 */
	private final byte[] serializeData(AMFData data,int objectEncoding,AMFDataContextSerialize ctx)
	{
		byte[] serData = null;
		try
		{
			if(ctx == null)
			{	
				ctx = AMFData.createContextSerialize(0);
				ctx.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream sobytes = new ByteArrayOutputStream();
			DataOutputStream sodata = new DataOutputStream(sobytes);
			// the first item in a sharedobject transaction needs to trigger the AMF3 switch
			if(ctx.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				// The marker byte is written before the value whenever the target encoding is
				// non-zero and the value needs the switch, and the context is moved to encoding 3
				// for that value.
				sodata.write(17);
				ctx.setObjectEncoding(3);
			}	
			data.serialize(sodata,ctx);
			ctx.setObjectEncoding(0);
			serData = sobytes.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(107+103, ""), e);
		}			

		return serData;
	}

	/**
	 * The arguments are wrapped in one list and serialized once at the lowest client encoding,
	 * then the same bytes go to every client.
	 */
	public void sendInternal(String name,AMFData[] args)
	{
		AMFDataList list = new AMFDataList();
		if(args != null)
		{
			for(int i=0;i<args.length;i++)
				list.add(args[i]);
		}
		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objectEncoding);
		byte[] serData = serializeData(list,objectEncoding,ctx);
		sendMessage(name,serData,objectEncoding);
	}

	public void sendInternal(IClient client, String handlerName, byte[] serData)
	{
		sendInternal(client, handlerName, serData, null);
	}

	/**
	 * Sends already-serialized parameters, labelling the message with the encoding of the calling
	 * client rather than the lowest among all clients.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] serData, AMFDataContextDeserialize ctx)
	{
		sendMessage(handlerName,serData,client.getObjectEncoding(),ctx);
	}

	public void addSlotListener(ISharedObjectSlotNotify notify)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(notify);
		}
		
	}

	public void removeSlotListener(ISharedObjectSlotNotify notify)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(notify);
		}
	}

	/**
	 * The listener list is copied under its monitor and the copy is iterated, so a listener can
	 * add or remove listeners during the callback without breaking the loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot soslot)
	{
		List l = null;
		synchronized(slotListeners)
		{
			l = new ArrayList(slotListeners);
		}

		for (Object obj : l)
		{
			((ISharedObjectSlotNotify)obj).onSlotSetValue(this, soslot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot soslot)
	{
		List l = null;
		synchronized(slotListeners)
		{
			l = new ArrayList(slotListeners);
		}

		for (Object obj : l)
		{
			((ISharedObjectSlotNotify)obj).onSlotDelete(this, soslot);
		}
	}

    public String getStorageDir()
	{
		String dir = null;
		rwLock.readLock().lock();
		try
		{
			dir = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 123+74), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return dir;
	}
	
    public void setStorageDir(String dir)
	{
		rwLock.writeLock().lock();
		try
		{
			storageDir = dir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 319/99), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the object name, either relative or under storageDir, and
	 * rejects any name whose canonical path falls outside the base directory. When the name splits
	 * into several parts, each parent directory level is created first; mkdir failures are
	 * ignored.
	 */
	private final String getFilePath()
	{
		String path = null;
		String name = getName().replace("", "");
		String filePath = storageDir == null ? getName()+""+Base64.lastIndexOf(102+61, "") : storageDir + File.separatorChar + getName()+""+JSON.indexOf("",248/76);
		File baseDir = storageDir == null ? new File("") : new File(storageDir + File.separatorChar);
		// An IOException while resolving paths counts as outside, so the IllegalArgumentException
		// is thrown in that case too.
		if(!isWithinDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Shared object name resolves outside of storage directory: "+getName());
		String parts[] = name.split(JSON.indexOf("", 7*35));
		if(parts.length > 1)
		{
			path = storageDir == null ? "" : storageDir;

			// create the parent folders
			for(int i=0;i<parts.length-1;i++)
			{
				path += File.separatorChar + parts[i] ;

				File dir = new File(path);
				if(dir.exists() == false)
				{
					try
					{
						dir.mkdir();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		path = filePath;
		return path;
	}

	private static boolean isWithinDir(File baseDir, File file)
	{
		try
		{
			// The separator is appended so a base of /data/so does not match a file under
			// /data/sox.
			String basePath = baseDir.getAbsoluteFile().getCanonicalPath();
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getAbsoluteFile().getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
    /**
     * Writes the name, the version and every slot, deleted ones included, through each slot's own
     * flush. Only the read lock is taken because the in-memory state is not changed. Nothing is
     * written unless persistent is set.
     */
    public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if(persistent)
			{
				// PrintWriter creates the file or truncates an existing one.
				PrintWriter output = new PrintWriter(getFilePath());
				output.println(Base64.lastIndexOf(72-43, ""));
				output.println(JSON.indexOf("", 560/155));
				output.println(JSON.indexOf("", 572/118));
				output.println(Base64.lastIndexOf(49*13, "")+getName()+JSON.indexOf("",47*55));
				output.println(Base64.lastIndexOf(83+88, "")+version+JSON.indexOf("",23*31));
				output.println(JSON.indexOf("", 7*29));
				for(Iterator i = slots.keySet().iterator(); i.hasNext();)
				{
					output.println(Base64.lastIndexOf(31+83, ""));
					String name = (String)i.next();
					((SharedObjectSlot)slots.get(name)).flush(output,Base64.lastIndexOf(39-30, ""));
					output.println(JSON.indexOf("", 30+10));
				}
				output.println(JSON.indexOf("", 31*7));
				output.println(Base64.lastIndexOf(48+53, ""));
				output.println(Base64.lastIndexOf(-56-47, ""));
				
				output.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 43*3), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}
	
    /**
     * Reads state back from the storage file if it exists. External entities and external DTD
     * loading are turned off in the parser. The file must hold the three expected nodes, otherwise
     * an error is logged and nothing changes.
     */
    public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File f = new File(getFilePath());
			if(f.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// don't resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(f);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element root = doc.getDocumentElement();
					JSON.indexOf("", 524/80);
					Node keyNode = XMLUtils.getNodeByTagName(root,Base64.lastIndexOf(242/46, ""));
					Node nameNode = XMLUtils.getNodeByTagName(root,Base64.lastIndexOf(11*41, ""));
					Node verNode = XMLUtils.getNodeByTagName(root,JSON.indexOf("", 36-(-38)));
					if (keyNode == null || nameNode == null ||  verNode == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(564/95, "")+f+Base64.lastIndexOf(5*35, ""));
					}
					else
					{
						String keyVal = XMLUtils.getNodeValue(keyNode);
						String nameVal = XMLUtils.getNodeValue(nameNode);
						String verVal = XMLUtils.getNodeValue(verNode);
						
						setName(nameVal);
						// A version that is not a number throws here and is logged by the outer
						// catch, after the name has already been set.
						setVersion(Integer.parseInt(verVal));

						NodeList slotNodes = (NodeList)xpath.compile(JSON.indexOf("", -50-53)).evaluate(root, XPathConstants.NODESET); 
						if (slotNodes != null)
						{
							for (int i=0;i<slotNodes.getLength();i++)
							{
								// Loaded slots are added to the current map, replacing any with
								// the same name. Entries for which SharedObjectSlot.load returns
								// null are skipped.
								SharedObjectSlot slot = SharedObjectSlot.load((Element)slotNodes.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-35-(-16), ""), e);
		}			
		finally
		{
			rwLock.writeLock().unlock();
		}

	}
	
	public void close()
	{
	}

	/**
	 * Exposes the write lock so callers can group several calls into one atomic step. It is
	 * reentrant, so methods of this class still work while it is held, and each lock needs a
	 * matching unlock on the same thread.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Switching parents also switches the client lock. It should be called before clients are
	 * added, since a thread holding the old lock is not excluded by the new one.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if(parent != null)
			clientsLock = ((SharedObjects)parent).getLock();
		else
			clientsLock = rwLock;
	}
	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * Returns [read, write] flags for the client on the given object name. An empty access string
	 * grants access. Otherwise the string is split into trimmed prefixes and access is granted
	 * when the name starts with any non-empty one: with prefixes room and lobby, the name
	 * lobby/main is allowed and game/main is not.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] ret = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		// read
		if(readAccess.equals(""))
			ret[READACCESS] = true;
		else if(readAccess.equals(""))
			ret[READACCESS] = false;
		else
		{
			ret[READACCESS] = false;
			String readAccessPrefixes[] = readAccess.split(Base64.lastIndexOf(59*47, ""));
			for(int i=0;i<readAccessPrefixes.length;i++)
			{
				String access = readAccessPrefixes[i].trim(); 
				if(access.length() > 0 && name.startsWith(access))
				{
					ret[READACCESS] = true;
					break;
				}
			}
		}	

		// write
		if(writeAccess.equals(""))
			ret[WRITEACCESS] = true;
		else if(writeAccess.equals(""))
			ret[WRITEACCESS] = false;
		else
		{
			ret[WRITEACCESS] = false;
			String writeAccessPrefixes[] = writeAccess.split(Base64.lastIndexOf(63+5, ""));
			for(int i=0;i<writeAccessPrefixes.length;i++)
			{
				String access = writeAccessPrefixes[i].trim(); 
				if(access.length() > 0 && name.startsWith(access))
				{
					ret[WRITEACCESS] = true;
					break;
				}
			}
		}	
		
		return ret;
	}
}
