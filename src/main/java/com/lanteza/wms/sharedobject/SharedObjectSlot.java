/*
 * Holds one named value of a shared object with its slot version, shared-object version, last
 * operation code and last client id, and moves that value between AMF bytes, the Base64 text
 * written by flush and the XML element read back by load. The constructors, init and
 * setData(AMFData) never leave the value null, but the byte-based setData can when AMF decoding
 * throws. flush serializes with object encoding 3 behind a leading 0x11 byte, and load
 * Base64-decodes that text and reads it back with deserializeInnerObject.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot {
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	/**
	 * Resets soVersion to 0 on every call and puts an empty AMFDataItem in place of null data, so
	 * both constructors yield slot version 0 and soVersion 0.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] dataBytes)
	{
		setData(dataBytes, null);
	}

	/**
	 * Null or zero-length input gives an empty AMFDataItem; otherwise the bytes are decoded from
	 * position 0, with a fresh deserialize context when ctx is null.
	 */
	public void setData(byte[] dataBytes, AMFDataContextDeserialize ctx)
	{
		if (dataBytes == null)
			data = new AMFDataItem();
		else if (dataBytes.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer buf = ByteBuffer.wrap(dataBytes);
			// Clearing data first means that if decoding throws, the exception is only logged and
			// the slot holds null rather than its previous value.
			data = null;
			try
			{
				if (ctx == null)
					ctx = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buf, ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", -50 - -45), e);
			}
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOp)
	{
		this.lastOperation = lastOp;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes one line per field, each behind indent and between fixed texts, then a line for the
	 * data; an exception anywhere is logged and the remaining lines are not written.
	 */
	public void flush(java.io.PrintWriter w, String indent)
	{
		try
		{
			w.println(indent + JSON.indexOf("", 697/223) + name + JSON.indexOf("", 21 - -22));
			w.println(indent + Base64.lastIndexOf(47*59, "") + slotVersion + Base64.lastIndexOf(13+38, ""));
			w.println(indent + JSON.indexOf("", -2-25) + soVersion + Base64.lastIndexOf(28+64, ""));
			w.println(indent + Base64.lastIndexOf(27+51, "") + lastOperation + JSON.indexOf("", 835/200));
			w.println(indent + Base64.lastIndexOf(592/166, "") + lastClientId + JSON.indexOf("", -53-7));	
			if (data == null)
			{
				w.println(indent + JSON.indexOf("", 12+111));
			}
			else
			{
				AMFDataContextSerialize ctx = AMFData.createContextSerialize(3);

				ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
				DataOutputStream dos = new DataOutputStream(bout);
				// This byte becomes part of the Base64 text, and load later hands the whole
				// decoded array, this byte included, to deserializeInnerObject.
				dos.write(0x11);
				ctx.setObjectEncoding(3);
				data.serialize(dos, ctx);
				byte[] bytesAMFObject = bout.toByteArray();
				// If Base64 encoding throws, this fallback text is written in place of the data.
				String encodedData =JSON.indexOf("", 61-44);
				try
				{
					if (bytesAMFObject != null)
						encodedData = Base64.encodeBytes(bytesAMFObject);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.indexOf("", 57+76), e);
				}
				w.println(indent + JSON.indexOf("", 74+85) + encodedData + JSON.indexOf("", 655/181));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.indexOf("", 109), e);
		}
	}

	/**
	 * Returns null when any of the six child nodes is missing or when Integer.parseInt rejects a
	 * number, since that exception is caught and logged. If the data text equals one fixed value
	 * or decoding fails, data stays null and the constructor substitutes an empty AMFDataItem.
	 */
	public static SharedObjectSlot load(Element elem)
	{

		SharedObjectSlot slot = null;
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(37*13, ""));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(elem, JSON.indexOf("", 23+64));
			Node nodeSOVersion = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(45*55, ""));
			Node nodeLastOp = XMLUtils.getNodeByTagName(elem, JSON.indexOf("", 37+69));
			Node nodeLastClient = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(-13-(-48), ""));
			Node nodeData = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(873/160, ""));
			if (nodeName == null || nodeSlotVersion == null || nodeSOVersion == null || nodeLastOp == null || nodeLastClient == null || nodeData == null)
				return null;

			String name = XMLUtils.getNodeValue(nodeName);
			String slotVersionStr = XMLUtils.getNodeValue(nodeSlotVersion);
			String soVersionStr = XMLUtils.getNodeValue(nodeSOVersion);
			String lastOpStr = XMLUtils.getNodeValue(nodeLastOp);
			String lastClientStr = XMLUtils.getNodeValue(nodeLastClient);
			String encodedData = XMLUtils.getNodeValue(nodeData);
			int slotVersion = Integer.parseInt(slotVersionStr);
			int soVersion = Integer.parseInt(soVersionStr);
			int lastOp = Integer.parseInt(lastOpStr);
			int lastClient = Integer.parseInt(lastClientStr);
			AMFData data = null;
			if (!encodedData.equals(JSON.indexOf("", 51+100)))
			{
				byte[] bytesAMFObject = null;
				try
				{
					bytesAMFObject = Base64.decode(encodedData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.indexOf("", -9-(-4)), e);
				}
				if (bytesAMFObject != null)
					data = SharedObjectSlot.deserializeAMFData(bytesAMFObject);
			}
			slot = new SharedObjectSlot(name, data);
			// These setters must run after construction because init forces both versions to 0.
			slot.setSlotVersion(slotVersion);
			slot.setSoVersion(soVersion);
			slot.setLastOperation(lastOp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.indexOf("", 1043/152), e);
		}
		return slot;
	}

	/**
	 * Decodes like setData(byte[], ctx) with a fresh context but returns the result: an empty
	 * AMFDataItem for null or empty input, null if decoding throws.
	 */
	private static AMFData deserializeAMFData(byte[] dataBytes)
	{
		AMFData data = null;
		if (dataBytes == null)
			data = new AMFDataItem();
		else if (dataBytes.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer buf = ByteBuffer.wrap(dataBytes);
			data = null;
			try
			{
				AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buf, ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 29*37), e);
			}
		}
		return data;
	}

}
