/*
 * Checks ToolKits' date helpers and its digit test against fixed inputs, including the empty, null
 * and malformed cases, where the helpers return an empty string or null rather than throwing.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ToolKitsTest {

	@Test
	public void apacheLogTime() {
		assertEquals("2010-03-24 17:00:14", ToolKits.getStandardizationStringForApacheTime("24/Mar/2010:17:00:14"));
		Calendar c = Calendar.getInstance();
		c.setTime(ToolKits.getDateForApacheTime("24/Mar/2010:17:00:14"));
		// Calendar months count from zero, so March reads as 2.
		assertEquals(2, c.get(Calendar.MONTH));
		assertEquals(17, c.get(Calendar.HOUR_OF_DAY));
		assertEquals("", ToolKits.getStandardizationStringForApacheTime("24/Mar/2010"));
		assertEquals("", ToolKits.getStandardizationStringForApacheTime(null));
		assertNull(ToolKits.getDateForApacheTime("24/Xyz/2010:17:00:14"));
		assertNull(ToolKits.getDateForApacheTime("24/Mar"));
	}

	@Test
	public void formatDateByLength() {
		// Inputs of length 8, 10, 12 and 14 are reshaped; the 6- and 11-character inputs below
		// come back unchanged.
		assertEquals("2011-01-10", ToolKits.formatDate("20110110"));
		assertEquals("2011-01-10 10:00", ToolKits.formatDate("2011011010"));
		assertEquals("2011-01-10 10:10", ToolKits.formatDate("201101101010"));
		assertEquals("2011-01-10 10:10:05", ToolKits.formatDate("20110110101005"));
		assertEquals("201101", ToolKits.formatDate("201101"));
		assertEquals("20110110101", ToolKits.formatDate("20110110101"));
	}

	@Test
	public void strToDateAndBack() {
		Date d = ToolKits.strToDate("2011011010");
		// A 10-digit input is parsed to the hour, and dateToStr writes 14 digits, so minutes and
		// seconds come back as 0000.
		assertEquals("20110110100000", ToolKits.dateToStr(d));
		assertEquals("20110110101005", ToolKits.dateToStr(ToolKits.strToDate("20110110101005")));
		assertNull(ToolKits.strToDate("2011xx10"));
		assertNull(ToolKits.strToDate(null));
		assertNull(ToolKits.dateToStr(null));
	}

	@Test
	public void addDateKeepsTheInputLength() {
		assertEquals("201101151515", ToolKits.addDate("201101101010", 5, 5, 5, 0));
		assertEquals("20110228", ToolKits.addDate("20110130", 0, 0, 1, 1));
		// Going back one hour from hour 00 of Jan 11 gives hour 23 of Jan 10, and the result keeps
		// the 10-digit length of the input.
		assertEquals("2011011023", ToolKits.addDate("2011011100", 0, -1, 0, 0));
		// Unparseable input yields null rather than an exception.
		assertNull(ToolKits.addDate("bad", 0, 0, 1, 0));
	}

	@Test
	public void isNum() {
		assertTrue(ToolKits.isNum("0123456789"));
		// The empty string counts as numeric; a sign or a decimal point does not.
		assertTrue(ToolKits.isNum(""));
		assertFalse(ToolKits.isNum("12a"));
		assertFalse(ToolKits.isNum("-1"));
		assertFalse(ToolKits.isNum("1.5"));
	}
}
