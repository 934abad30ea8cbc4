/*
 * Tests TDataConvertionUtils: XML dates read as UTC with a fallback, lenient conversions that
 * return a default on bad input, and CastValue, which parses strings strictly and passes
 * already-typed values through. The contrasts are the point: intConvert truncates "12.9",
 * CastValue throws on "12.5"; boolConvert accepts " Yes ", CastValue reads "yes" as false and
 * parseBoolean throws on it.
 */
package com.elrovan.Utils;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.Error.TException;
import com.elrovan.TestApp;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TDataConvertionUtilsTest
{
	@BeforeAll
	static void init() throws Exception
	{
		TestApp.Init();
	}

	@Test
	void xmlDatesConvertOrFallBack() throws Exception
	{
		final Date fallback = TDataConvertionUtils.GetZeroDate();
		assertEquals(Instant.parse("2024-03-01T10:20:30Z"), TDataConvertionUtils.xmlUtcDateConvert("2024-03-01T10:20:30Z", null).toInstant());
		// Leading space is trimmed and +02:00 is shifted to UTC, so 12:20:30.25 becomes
		// 10:20:30.250Z.
		assertEquals(Instant.parse("2024-03-01T10:20:30.250Z"), TDataConvertionUtils.xmlUtcDateConvert(" 2024-03-01T12:20:30.25+02:00", null).toInstant());
		// A value with no zone counts as UTC.
		assertEquals(Instant.parse("2024-03-01T10:20:30Z"), ((Date)TDataConvertionUtils.CastValue("2024-03-01T10:20:30", Date.class)).toInstant());
		// The same fallback instance comes back for unreadable or blank text; CastValue throws
		// instead.
		assertSame(fallback, TDataConvertionUtils.xmlUtcDateConvert("not a date", fallback));
		assertSame(fallback, TDataConvertionUtils.xmlUtcDateConvert("  ", fallback));
		assertThrows(Exception.class, () -> TDataConvertionUtils.CastValue("not a date", Date.class));
	}

	@Test
	void lenientConversionsFallBackOnDefaults() throws Exception
	{
		assertTrue(TDataConvertionUtils.boolConvert(" Yes ", false));
		assertFalse(TDataConvertionUtils.booleanConvert("FAILED", true));
		// Text that is neither true-like nor false-like returns the default.
		assertTrue(TDataConvertionUtils.booleanConvert("maybe", true));
		assertNull(TDataConvertionUtils.booleanConvert(null, null));
		assertNull(TDataConvertionUtils.parseBoolean(""));
		assertTrue(TDataConvertionUtils.parseBoolean("completed"));
		// parseBoolean returns null for empty text, accepts "completed" as true, and throws a
		// TException on "Yes".
		assertThrows(TException.class, () -> TDataConvertionUtils.parseBoolean("Yes"));
		// Decimal text is truncated: "12.9" gives 12, and 2.9d gives 2.
		assertEquals(12, TDataConvertionUtils.intConvert("12.9", 0));
		assertEquals(12L, TDataConvertionUtils.longConvert(" 12.9", 0));
		assertEquals(2, TDataConvertionUtils.intConvert(2.9d, 0));
		// 3000000000 exceeds the int range, so the default 7 is returned; ".5" also gives the
		// default.
		assertEquals(7, TDataConvertionUtils.intConvert("3000000000", 7));
		assertEquals(7, TDataConvertionUtils.intConvert(".5", 7));
		assertEquals(1.5f, TDataConvertionUtils.floatConvert(" 1.5 ", 0f));
		assertEquals(4f, TDataConvertionUtils.floatConvert("x", 4f));
		// BigDecimal.equals also compares scale, so the result must be exactly 0.1 with scale 1,
		// not the double's longer binary value.
		assertEquals(new BigDecimal("0.1"), TDataConvertionUtils.decimalConvert(0.1d, null));
	}

	@Test
	void castValueParsesStringsAndBoxesPrimitives() throws Exception
	{
		assertEquals(42, TDataConvertionUtils.CastValue("42", int.class));
		assertEquals(42L, TDataConvertionUtils.CastValue("42", Long.class));
		assertEquals(Boolean.TRUE, TDataConvertionUtils.CastValue("TRUE", boolean.class));
		// CastValue reads "TRUE" as true and "yes" as false.
		assertEquals(Boolean.FALSE, TDataConvertionUtils.CastValue("yes", Boolean.class));
		assertEquals(new BigDecimal("1.25"), TDataConvertionUtils.CastValue("1.25", BigDecimal.class));
		assertEquals(5, TDataConvertionUtils.CastValue(5, int.class));
		assertEquals(1.5f, TDataConvertionUtils.CastValue(1.5f, float.class));
		assertEquals(2.5d, TDataConvertionUtils.CastValue("2.5", double.class));
		assertEquals('c', TDataConvertionUtils.CastValue('c', char.class));
		// Null stays null even for a primitive target type.
		assertNull(TDataConvertionUtils.CastValue(null, int.class));
		// Unlike intConvert, CastValue throws on "12.5" for an integer type.
		assertThrows(NumberFormatException.class, () -> TDataConvertionUtils.CastValue("12.5", Integer.class));
		assertThrows(Exception.class, () -> TDataConvertionUtils.CastValue(5, String.class));
	}
}
