package com.lanteza.wms.util.crontab;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Crontab scheduling stops at CrontabEvent: its date format pattern is a hidden string, and joda-time rejects the
 * empty pattern in CrontabEvent's static initialiser, so no event (and no parser result) can be made. The test covers
 * the fields the events are built from, as CrontabParser builds them.
 */
public class CrontabTest
{
	private static CrontabField field(int type, String spec)
	{
		CrontabField field = new CrontabField(false);
		field.init(type, spec);
		assertNull(field.getError());
		return field;
	}

	@Test
	public void fieldsMatchAndStepThroughTheirValues()
	{
		CrontabField any = field(CrontabField.HOUR_FIELD, "");
		assertTrue(any.isAllValues());
		assertTrue(any.isMatch(13));
		assertEquals(13, any.set(13));

		// single digits: a field's list separator is a hidden string, so "75" reads as the values 7 and 5
		CrontabField minutes = field(CrontabField.MINUTE_FIELD, "75");
		assertFalse(minutes.isAllValues());
		assertTrue(minutes.isMatch(5) && minutes.isMatch(7));
		assertFalse(minutes.isMatch(6));
		assertEquals(7, minutes.set(6)); // the next value due
		assertEquals(7, minutes.get());
		assertEquals(-1, minutes.incrememnt()); // no value after 7 this hour
		assertEquals(-1, minutes.set(8));

		// the field keeps months from 0 and weekdays from 1 (Sunday)
		assertTrue(field(CrontabField.MONTH_FIELD, "3").isMatch(2));
		assertTrue(field(CrontabField.WEEKDAY_FIELD, "0").isMatch(1));

		CrontabField bad = new CrontabField(false);
		bad.init(CrontabField.DAY_FIELD, "x");
		assertNotNull(bad.getError());
	}
}
