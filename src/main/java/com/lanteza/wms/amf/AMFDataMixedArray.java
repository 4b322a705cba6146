/*
 * Represents a keyed array whose values live in the inherited members map, with their sequence
 * kept in the inherited order list, and reads or writes it in AMF0 or AMF3 form as the context
 * selects. In AMF0 it is a declared count, then name/value pairs, then an end marker. In AMF3 it
 * is a header carrying the dense length, then named pairs ended by an empty name, then the dense
 * values. Keys "0", "1" and so on double as dense indexes, so the AMF3 writer separates them from
 * the other keys and the AMF3 reader creates them.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = 8;
	}

	public AMFDataMixedArray(byte[] b)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(b));
	}
	
	public AMFDataMixedArray(byte[] b,int s,int l)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(b,s,l));
	}
	
	public AMFDataMixedArray(ByteBuffer packetBuffers)
	{
		this.type = 8;
		deserialize(packetBuffers);
	}
	
	public AMFDataMixedArray(ByteBuffer packetBuffers,AMFDataContextDeserialize ctx)
	{
		this.type = 8;
		deserialize(packetBuffers,ctx);
	}

	public void deserialize(ByteBuffer packetBuffers)
	{
		deserialize(packetBuffers,AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer packetBuffers,AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The array is registered with the context before any member is read, so nested
				// values are indexed after it.
				ctx.addObject(this);
				packetBuffers.getInt(); // array length, not used

				// Three bytes is a 2-byte name length plus at least a one-byte value marker; fewer
				// ends the loop without an end marker.
				while (packetBuffers.remaining() >= 3)
				{
					int nLen = BufferUtils.getUnsignedShort(packetBuffers);
					// A zero length may be the end marker; isObjEnd decides, and if it is not one
					// the value is stored under the empty key.
					if (nLen == 0)
					{
						if (isObjEnd(packetBuffers,ctx))
							break;
					}

					String key = null;
					if (nLen > 0)
					{
						byte[] b = new byte[nLen];
						packetBuffers.get(b);
						key = new String(b,JSON.indexOf("", 3 * 21));
					}
					else
					{
						key = new String();
					}

					AMFData objData = AMFData.deserializeInnerObject(packetBuffers,ctx);
					if (objData != null)
					{
						members.put(key, objData);
						// A repeated key is appended to order again while members keeps only the
						// last value, so toString and serialize visit that key twice.
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.indexOf("", 24 + 120));
					}
				}
			}
			else
			{
				// A pending int held in the context is used instead of reading one. A clear low
				// bit is only logged; the rest is the dense count, so a header of 7 means 3 dense
				// values.
				int size = ctx.isIntData()?ctx.clearIntData():AMF3Utils.deserializeInt(packetBuffers);
				
				if ((size&1)==0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.lastIndexOf(88 - 19, ""));
				}
				
				size = size>>1;

				ctx.addObject(this);
				
				while(true)
				{
					String key = AMF3Utils.deserializeString(packetBuffers,ctx);
					
					if (key.length()==0)
						break;
					
					AMFData objData = AMFData.deserializeInnerObject(packetBuffers,ctx);
					if (objData != null)
					{
						members.put(key, objData);
						// Removing and then re-adding keeps one entry per key, at its latest
						// position.
						order.remove(key);
						order.add(key);
					}
				}
				
				for(int idx=0;idx<size;idx++)
				{
					AMFData objData = AMFData.deserializeInnerObject(packetBuffers,ctx);
					if (objData != null)
					{
						String key = new String(idx + "");
						members.put(key, objData);
						order.remove(key);
						// Dense keys are inserted at their index ahead of the named keys: named
						// keys a and b followed by two dense values give the order 0, 1, a, b.
						order.add(idx, key);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries read before the failure are kept, and the buffer's capacity and position are
			// logged.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class)
					.error(JSON.indexOf("", 302 / 94) + packetBuffers.capacity() + "" + packetBuffers.position() + JSON.indexOf("", 35 - 57), e);
		}
	}

	public void serialize(DataOutputStream os)
	{
		serialize(os,AMFData.createContextSerialize(0));
	}
	
	public void serialize(DataOutputStream os, int targetEncoding)
	{
		serialize(os,AMFData.createContextSerialize(targetEncoding));
	}
	
	public void serialize(DataOutputStream os, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				os.write(8);

				// The declared count is the highest numeric key plus one, or 0 if no key parses as
				// an int: keys 0, 5 and x give 6.
				int size = 0;
				boolean nums = false;
				Iterator itr = order.iterator();
				while (itr.hasNext())
				{
					String key = (String) itr.next();
					try
					{
						int num = Integer.parseInt(key);
						if (num > size)
							size = num;
						nums = true;
					}
					catch (Exception e)
					{
					}
				}
				if (nums)
					size++;

				os.writeInt(size); // highest numeric key + 1

				itr = order.iterator();
				while (itr.hasNext())
				{
					String key = (String) itr.next();
					// writeUTF writes a 2-byte length and then the text, matching the
					// unsigned-short length prefix that deserialize reads.
					os.writeUTF(key);
					AMFData objData = members.get(key);
					objData.serialize(os,ctx);
				}

				// object end marker
				os.writeShort(0);
				os.write(9);
			}
			else
			{
				os.write(9);
				
				// A negative result means the array has not been written in this context, so it is
				// written in full. Otherwise only its reference index is written, shifted left
				// with the low bit 0.
				int c = ctx.getObjectReference(this);
				if (c < 0)
				{
					List l1 = new ArrayList(order);
					int l = 0;
					int s = l1.size();
					// Counts the keys 0, 1, 2 and so on wherever they sit in order, stopping at
					// the first gap: keys 0, 1, 3 and k give l = 2, and 3 and k are written as
					// named pairs.
					for(int idx=0;idx<s;idx++)
					{
						String key = "" + idx;
						if (l1.contains(key))
						{
							l1.remove(key);
							l++;
						}
						else
							break;
					}

					// The low bit 1 marks an inline array, so a dense length of 2 is written as 5.
					AMF3Utils.serializeInt(os,l<<1 | 1);
					
					Iterator itr = l1.iterator();
					while (itr.hasNext())
					{
						String key = (String) itr.next();
						ctx.writeString(os, key);
						AMFData objData = members.get(key);
						objData.serialize(os,ctx);
					}
					AMF3Utils.serializeZeroLengthString(os);
					
					// Dense values are written by index, whatever their position in order.
					for(int idx=0;idx<l;idx++)
					{
						String key = "" + idx;
						AMFData objData = members.get(key);
						objData.serialize(os,ctx);
					}
				}
				else
				{
					AMF3Utils.serializeInt(os,c<<1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf(11 * 33, ""), e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.indexOf("", 23 * 47));

		Iterator itr = order.iterator();
		int c = 0;
		while (itr.hasNext())
		{
			String key = (String) itr.next();
			AMFData objData = members.get(key);

			// The separator goes only between entries, not before the first.
			if (c > 0)
				sb.append(JSON.indexOf("", 325 / 83));

			// Values of types 2, 11, 15 and 34 use a different separator from all other types.
			switch(objData.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + JSON.indexOf("", 25 + 117) + objData.toString()+"");
					break;
				default:
					sb.append(key + Base64.lastIndexOf(62 - 41, "") + objData.toString());
					break;
			}
			
			c++;
		}

		sb.append("");

		return sb.toString();
	}

}
