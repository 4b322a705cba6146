/*
 * Round-trips AMF command lists through serialize and the byte-array constructor, checking key
 * bytes of the output and the values read back. The first test stays in AMF0. The second asks for
 * AMF3: the command name remains AMF0, later values follow a switch marker, and a repeated object
 * comes back as a single instance.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class AMFRoundTripTest
{
	@Test
	public void amf0CommandIsWrittenToSpecAndReadBack()
	{
		AMFDataObj info = new AMFDataObj();
		info.put("code", "NetConnection.Connect.Success");
		info.put("objectEncoding", 0);
		AMFDataArray list = new AMFDataArray();
		list.add(new AMFDataItem(true));
		info.put("flags", list);

		AMFDataList cmd = new AMFDataList();
		cmd.add("_result");
		cmd.add(1.0);
		cmd.add(new AMFDataItem());
		cmd.add(info);
		cmd.add(new Date(1234567890123L));
		// From byte 0: 3 bytes of marker and length, 7 of text, then 9 for the number, so the null
		// marker lands at index 19.
		byte[] bytes = cmd.serialize();

		// string marker, 16 bit length, text; then the number marker and the double 1.0
		assertArrayEquals(new byte[]{2, 0, 7, '_', 'r', 'e', 's', 'u', 'l', 't', 0, 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 19));
		assertEquals(5, bytes[19]); // null
		assertEquals(3, bytes[20]); // object

		AMFDataList read = new AMFDataList(bytes);
		assertEquals(5, read.size());
		assertEquals("_result", read.getString(0));
		// Stored as the double 1.0 and read back by getInt as 1.
		assertEquals(1, read.getInt(1));
		assertEquals(AMFData.DATA_TYPE_NULL, read.get(2).getType());
		AMFDataObj obj = read.getObject(3);
		assertEquals("NetConnection.Connect.Success", obj.getString("code"));
		// Written as the int 0, yet getString returns its text form.
		assertEquals("0", obj.getString("objectEncoding"));
		assertTrue(((AMFDataItem)((AMFDataArray)obj.get("flags")).get(0)).booleanValue());
		// Dates come back equal to the millisecond.
		assertEquals(new Date(1234567890123L), read.getDate(4));
	}

	@Test
	public void amf3ValuesAfterTheSwitchMarkerUseReferencesAndReadBack()
	{
		AMFDataObj a = new AMFDataObj();
		a.put("name", "cam1");
		a.put("count", 300);
		a.put("ratio", 2.5);
		a.put("bytes", new AMFDataByteArray(new byte[]{1, 2, 3}));
		AMFDataObj b = new AMFDataObj();
		b.put("name", "cam1");
		b.put("when", new AMFDataItem(new Date(1000L)));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem("first"));
		mixed.put("label", new AMFDataItem("x"));
		AMFDataArray array = new AMFDataArray();
		array.add(a);
		array.add(b);
		// a is added again, so the AMF3 writer can send a reference instead of a second copy.
		array.add(a);
		array.add(mixed);

		AMFDataList cmd = new AMFDataList();
		cmd.add("onData");
		cmd.add(array);
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(3);
		// The extra byte array is written first and becomes bytes[0].
		byte[] bytes = cmd.serialize(ctx, new byte[]{0});

		assertEquals(0, bytes[0]);
		assertEquals(2, bytes[1]); // the command name stays AMF0
		// 1 prefix byte + 1 marker + 2 length bytes + 6 letters of onData put the next marker at
		// index 10.
		assertEquals(17, bytes[10]); // switch to AMF3 before the array
		assertEquals(9, bytes[11]);
		// an AMF3 client's message (ResponseFunction) is written the same way
		assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 1, bytes.length), cmd.serialize(3));

		// Reading starts after the prefix byte.
		AMFDataList read = new AMFDataList(bytes, 1, bytes.length - 1);
		assertEquals("onData", read.getString(0));
		AMFDataArray readArray = (AMFDataArray)read.get(1);
		assertEquals(4, readArray.size());
		AMFDataObj ra = (AMFDataObj)readArray.get(0);
		assertSame(ra, readArray.get(2)); // written once, then as a reference
		assertEquals("cam1", ra.getString("name"));
		assertEquals(300, ra.getInt("count"));
		assertEquals(2.5, ra.getDouble("ratio"), 0.0);
		assertArrayEquals(new byte[]{1, 2, 3}, ((AMFDataByteArray)ra.get("bytes")).toArray());
		AMFDataObj rb = (AMFDataObj)readArray.get(1);
		assertEquals("cam1", rb.getString("name"));
		assertEquals(new Date(1000L), rb.getDate("when"));
		AMFDataMixedArray rm = (AMFDataMixedArray)readArray.get(3);
		assertEquals("first", rm.getString("0"));
		assertEquals("x", rm.getString("label"));
	}
}
