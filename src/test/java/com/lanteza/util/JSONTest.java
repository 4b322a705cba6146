/*
 * Checks the typed getters of JSON on one object with unquoted keys.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class JSONTest
{
	@Test
	public void typedReadsConvertBetweenNumberKindsAndFallBackToDefaults() throws Exception
	{
		JSON json = new JSON("{count: 42, big: 5000000000, ratio: 2.75, on: true, flag: 0, name: \"cam1\"}");

		assertEquals(42, json.getInt("count"));
		// Reading 2.75 as an int gives 2. A value of the wrong kind, such as name read with
		// getLong, returns the default just as a missing key does.
		assertEquals(2, json.getInt("ratio"));
		assertEquals(5000000000L, json.getLong("big"));
		assertEquals(42L, json.getLong("count"));
		assertEquals(2.75, json.getDouble("ratio"), 0.0);
		assertTrue(json.getBoolean("on"));
		assertFalse(json.getBoolean("flag"));
		assertEquals("cam1", json.getString("name"));
		assertEquals("none", json.getString("missing", "none"));
		assertEquals(7, json.getInt("missing", 7));
		assertEquals(-1L, json.getLong("name", -1L));
		assertTrue(json.containsKey("ratio"));
	}
}
