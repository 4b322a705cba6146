package com.lanteza.wms.application;

import static org.junit.Assert.*;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void typedReadsTakeConfigStringsAndTypedValuesAndFallBackToTheDefault()
	{
		WMSProperties props = new WMSProperties();
		// untyped config properties arrive as strings, typed ones as their own class
		props.setProperty("chunkSize", " 4096 ");
		props.setProperty("maxBytes", Long.valueOf(5000000000L));
		props.setProperty("debug", "TRUE");
		props.setProperty("enabled", Boolean.FALSE);
		props.setProperty("ratio", "0.5");
		props.setProperty("timeout", "soon");

		assertEquals(4096, props.getPropertyInt("chunkSize", 0));
		assertEquals(5000000000L, props.getPropertyLong("maxBytes", 0));
		assertTrue(props.getPropertyBoolean("debug", false));
		assertFalse(props.getPropertyBoolean("enabled", true));
		assertEquals(0.5, props.getPropertyDouble("ratio", 0), 0);
		assertEquals(" 4096 ", props.getPropertyStr("chunkSize"));

		// missing or unreadable values give the default
		assertEquals(30, props.getPropertyInt("timeout", 30));
		assertTrue(props.getPropertyBoolean("timeout", true));
		assertEquals(7, props.getPropertyInt("missing", 7));
		assertEquals("def", props.getPropertyStr("missing", "def"));
		assertNull(props.getPropertyStr("missing"));
	}

	@Test
	public void clonePropertiesLayersTheLaterSourceOverTheEarlierOne()
	{
		// as the factories do: the item's properties first, then the application's over them
		WMSProperties item = new WMSProperties();
		item.setProperty("a", "item");
		item.setProperty("b", "item");
		WMSProperties app = new WMSProperties();
		app.setProperty("b", "app");

		WMSProperties props = new WMSProperties();
		WMSProperties.cloneProperties(item, props);
		WMSProperties.cloneProperties(app, props);

		assertEquals("item", props.getPropertyStr("a"));
		assertEquals("app", props.getPropertyStr("b"));
		assertEquals("item", item.getPropertyStr("b"));
	}
}
