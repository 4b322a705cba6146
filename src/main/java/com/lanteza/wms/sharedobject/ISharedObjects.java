/*
 * Declares the shared objects of one application instance, kept by name and marked persistent or
 * not, with a storage directory and load and flush. It also declares client update, disconnect and
 * removal, and listeners told when a shared object is created, destroyed, connected to or left.
 */
package com.lanteza.wms.sharedobject;

import java.util.List;
import com.lanteza.wms.client.IClient;

/**
 * The shared objects of an application instance (persistent or not).
 */
public interface ISharedObjects
{
	public int size();
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String name, ISharedObject so);
	/**
	 * Unlike remove, which returns nothing, removeInternal hands back the object it took out.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
