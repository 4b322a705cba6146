package com.lanteza.wms.sharedobject;

import java.io.PrintWriter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One named value of a shared object, with the version and last change that clients are updated from.
 */
public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(byte[] dataBytes);
	public void setData(byte[] dataBytes, AMFDataContextDeserialize ctx);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOp);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter w, String indent);
}
