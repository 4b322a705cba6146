/*
 * Declares one shared object: named slots, the clients connected to it, property setters that take
 * Java or AMF values, and persistence through a storage directory with flush and load. Slot
 * changes arrive either as decoded AMF data or as serialized bytes from a client. Slot listeners
 * added here are passed to notifySlotSetValue and notifySlotDelete. setParent links the object to
 * the ISharedObjects collection that holds it.
 */
package com.lanteza.wms.sharedobject;

import java.util.Date;
import java.util.List;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

/**
 * A shared object: named slots kept in step between the server and the clients that use it.
 */
public interface ISharedObject
{
	public int size();
	public int purge(int version);
	public void clear();
	public List<ISharedObjectSlot> getSlots();
	public List<String> getSlotNames();
	public ISharedObjectSlot getSlot(String name);
	public void putSlot(String name, ISharedObjectSlot slot);
	/**
	 * Each SharedObjectClient pairs a client with the shared object version it was last updated
	 * to; that version is -1 until set.
	 */
	public List<SharedObjectClient> getClients();
	public boolean isClient(IClient client);
	public void addClient(IClient client);
	public void removeClient(IClient client);
	/**
	 * Paired with release; getRefCount reports the count these calls keep.
	 */
	public void acquire();
	public void release();
	public int getRefCount();
	public boolean isPersistent();
	public void setPersistent(boolean value);
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String name);
	public boolean containsProperty(String name);
	public boolean containsSlot(String name);
	/**
	 * The overloads of deleteSlot and setSlotValue that take a client name who made the change,
	 * which a slot can keep as its last client id.
	 */
	public void deleteSlot(IClient client, String name);
	public AMFData getProperty(String name);
	public void setProperty(String name, boolean value);
	public void setProperty(String name, Date value);
	public void setProperty(String name, double value);
	public void setProperty(String name, long value);
	public void setProperty(String name, int value);
	public void setProperty(String name, String value);
	public void setProperty(String name, AMFData value);
	/**
	 * A value arrives in one of three forms: decoded AMFData, serialized bytes to decode
	 * (optionally with a deserialize context), or both forms at once.
	 */
	public void setSlotValue(IClient c, String name, AMFData value);
	public void setSlotValue(IClient c, String name, byte[] serData);
	public void setSlotValue(IClient c, String name, byte[] serData, AMFDataContextDeserialize ctx);
	public void setSlotValue(IClient c, String name, byte[] serData, AMFData value);
	public void setSlotValue(IClient c, String name, byte[] serData, AMFData value, AMFDataContextDeserialize ctx);
	/**
	 * Both error writers address one client and give the shared object name, whether it is
	 * persistent, the slot name and a suffix.
	 */
	public void writeSetValueError(IClient client, String so, boolean persistent, String name, String suffix);
	public void writeDeleteError(IClient client, String so, boolean persistent, String name, String suffix);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	/**
	 * send takes Java arguments or none; sendInternal takes AMF arguments, or serialized bytes
	 * from a given client.
	 */
	public void send(String handlerName, Object... args);
	public void send(String methodName);
	public void sendInternal(String name,AMFData[] args);
	public void sendInternal(IClient client, String handlerName, byte[] serData);
	public void sendInternal(IClient client, String handlerName, byte[] serData, AMFDataContextDeserialize ctx);
	public void addSlotListener(ISharedObjectSlotNotify notify);
	public void removeSlotListener(ISharedObjectSlotNotify notify);
	public void notifySlotSetValue(ISharedObjectSlot soslot);
	public void notifySlotDelete(ISharedObjectSlot soslot);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void flush();
	public void load();
	public void close();
	/**
	 * Paired with unlock.
	 */
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}
