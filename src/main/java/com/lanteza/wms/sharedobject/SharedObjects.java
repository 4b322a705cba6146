/*
 * Keeps shared objects in a name-keyed map guarded by a reentrant read-write lock and tells
 * registered ISharedObjectNotify listeners about creation, destruction, connects and disconnects.
 * Lookups take the read lock, while getOrCreate, put and removeInternal take the write lock; the
 * per-client and flush operations copy the values first and call each object with no lock held.
 * Listener callbacks run on a copy of the listener list taken under its own monitor. When
 * persistent, load scans the storage directory and registers one SharedObject per matching file
 * through put.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Turns each matching file under the storage directory into an object name and registers it on
	 * owner.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = "";
		int rootPathLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			rootPath = new File(this.owner.getStorageDir()).getPath();
			rootPathLength = rootPath.length();
		}

		@Override
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(JSON.indexOf("", 797/232)))
				{
					try
					{
						// The + 1 also skips the separator after the root, and the next line drops
						// the last four characters, so with root "/so" a file "/so/a/b" plus a
						// four-character suffix becomes "a/b"; files in subdirectories get names
						// containing the separator.
						String objectName = filePath.substring(rootPathLength + 1).replace("", "");
						objectName = objectName.substring(0, objectName.length() - 4);
						// Existing names are skipped, so a repeated load neither replaces nor
						// re-announces objects.
						if (!owner.exists(objectName))
						{
							try
							{
								SharedObject so = new SharedObject(objectName, owner.persistent, owner.getStorageDir());
								// put already sets the parent and fires onSharedObjectCreate; the
								// next call sets the parent again.
								owner.put(objectName, so);
								so.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(534/175, ""), e);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.indexOf("", 31*19), e);
					}
				}
			}
		}
	}

	private Map objects = new HashMap();
	private boolean persistent = false;
	private java.util.List listeners = new ArrayList();
	private String storageDir = null;
	
	/**
	 * Guards only the objects map; listeners use their own monitor.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public int size()
	{
		int size =0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(57-51, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return size;
	}

	public ISharedObject get(String name)
	{
		ISharedObject so =null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(61*59, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return so;
	}

	/*
	 * Return existing object or create & return a new one For thread safety we make sure only one call can do this at once The get
	 * will not insert a new object will put will
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so=null;
		// The write lock covers the lookup too, so check and insert are one step and two callers
		// with the same name get the same object. Unlike put, no create notification is sent here.
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
			if (so == null)
			{
				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject) so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(25*5, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return so;
	}

	public java.util.List<String> getObjectNames()
	{
		java.util.List nameList = new ArrayList();
		lock.readLock().lock();
		try
		{
			nameList.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(-15 - -42, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return nameList;
	}

	/**
	 * Replaces any earlier entry for name without a destroy notification, then sets the parent and
	 * fires onSharedObjectCreate after the lock is released, so listeners may call back in; a
	 * non-SharedObject argument throws ClassCastException after the map has changed.
	 */
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(860/159, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) so).setParent(this);
		notifySharedObjectCreate(so);
	}
	
	/**
	 * Fires no notification; returns the removed object, or null when name was absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject removedSO =null;
		lock.writeLock().lock();
		try
		{
			removedSO = (ISharedObject) objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.indexOf("", 84+62), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return removedSO;
	}

	/**
	 * Destroy listeners run only when an entry was removed, after the write lock is released.
	 */
	public void remove(String name)
	{
		ISharedObject removedSO = removeInternal(name);
		if (removedSO != null)
			notifySharedObjectDestroy(removedSO);
	}

	public boolean exists(String name)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(61-29, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return exists;
	}
	
	public boolean exists(ISharedObject so)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.indexOf("", 88+21), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return exists;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Copying under the read lock lets the iterating methods below call into each object without
	 * the lock, and adds or removals meanwhile do not disturb the iteration.
	 */
	private final java.util.List<ISharedObject> snapshotObjects()
	{
		java.util.List<ISharedObject> soList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			soList.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.indexOf("", 69+80), e);
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return soList;
	}
	
	public void removeClient(IClient client)
	{
		java.util.List<ISharedObject> soList = snapshotObjects();
		Iterator<ISharedObject> i = soList.iterator();
		while (i.hasNext())
		{
			ISharedObject so = i.next();
			so.removeClient(client);
		}
	}

	public void flush()
	{
		java.util.List<ISharedObject> soList = snapshotObjects();
		Iterator<ISharedObject> i = soList.iterator();
		while (i.hasNext())
		{
			ISharedObject so = i.next();
			so.flush();
		}
	}

	/**
	 * The cast requires every stored object to be a SharedObject.
	 */
	public void getClientUpdates(IClient client)
	{
		java.util.List<ISharedObject> soList = snapshotObjects();
		Iterator<ISharedObject> i = soList.iterator();
		while (i.hasNext())
		{
			SharedObject so = (SharedObject)i.next();
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		java.util.List<ISharedObject> soList = snapshotObjects();
		Iterator<ISharedObject> i = soList.iterator();		
		while (i.hasNext())
		{			
			ISharedObject so = i.next();
			so.disconnect(client);
		}

	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Callbacks run outside the monitor on a copy, so a listener may add or remove listeners
	 * during the call; the three notify methods below do the same.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ISharedObjectNotify listener = null;
		ArrayList listenersSnapshot = null;
		synchronized (listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		Iterator i = listenersSnapshot.iterator();
		while (i.hasNext())
		{
			listener = (ISharedObjectNotify) i.next();
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ISharedObjectNotify listener = null;
		ArrayList listenersSnapshot = null;
		synchronized (listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		Iterator i = listenersSnapshot.iterator();
		while (i.hasNext())
		{
			listener = (ISharedObjectNotify) i.next();
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ISharedObjectNotify listener = null;
		ArrayList listenersSnapshot = null;
		synchronized (listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		Iterator i = listenersSnapshot.iterator();
		while (i.hasNext())
		{
			listener = (ISharedObjectNotify) i.next();
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ISharedObjectNotify listener = null;
		ArrayList listenersSnapshot = null;
		synchronized (listeners)
		{
			listenersSnapshot = new ArrayList(listeners);
		}
		Iterator i = listenersSnapshot.iterator();
		while (i.hasNext())
		{
			listener = (ISharedObjectNotify) i.next();
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * FileProcessor reads getStorageDir in its constructor, so storageDir must be set before a
	 * persistent load.
	 */
	public void load()
	{
		if (!persistent)
			return;

		FileProcessor fileProcessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProcessor);
	}

}
