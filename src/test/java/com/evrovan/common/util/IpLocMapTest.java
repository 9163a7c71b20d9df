/*
 * Checks IpLocMap's address lookup and area-code filtering on the shared instance. It also checks
 * that init on a missing code table fails with IllegalStateException wrapping
 * FileNotFoundException.
 */
package com.evrovan.common.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class IpLocMapTest {

	private final IpLocMap map = IpLocMap.getInstance();

	@Test
	public void locationOfAnAddress() {
		// A found address gives three tab-separated parts. A private-range address, a three-octet
		// address and plain text each give null rather than throwing.
		assertEquals("\u5317\u4eac\u5e02\t\u5e02\u8f96\u533a\t\u623f\u5c71\u533a", map.getLocFromIp("203.0.113.10"));
		assertEquals("\u5e7f\u4e1c\u7701\t\u6df1\u5733\u5e02\t\u5357\u5c71\u533a", map.getLocFromIp("203.0.113.200"));
		assertNull(map.getLocFromIp("10.1.2.3"));
		assertNull(map.getLocFromIp("203.0.113"));
		assertNull(map.getLocFromIp("not an address"));
	}

	@Test
	public void missingCodeTableFailsTheLoad() {
		try {
			// A new instance, not the shared one, takes the failing load.
			new IpLocMap().init("/nonexistent/stdcode_t_space_final.txt");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
		}
	}

	@Test
	public void filteredArea() {
		// Codes that lack the CN prefix, hold a non-digit, or are null give null, and CN000 gives
		// an empty string. Trailing zeros add no level, so CN110000 equals CN11, and CN4499 yields
		// the same single part that begins CN4401's result.
		assertNull(map.getFilteredArea("110108"));
		assertNull(map.getFilteredArea("CN11a"));
		assertNull(map.getFilteredArea(null));
		assertEquals("", map.getFilteredArea("CN000"));
		assertEquals("\u5317\u4eac\u5e02", map.getFilteredArea("CN11"));
		assertEquals("\u5317\u4eac\u5e02", map.getFilteredArea("CN110000"));
		assertEquals("\u5e7f\u4e1c\u7701\t\u5e7f\u5dde\u5e02", map.getFilteredArea("CN4401"));
		assertEquals("\u4e0a\u6d77\u5e02\t\u5e02\u8f96\u533a\t\u5f90\u6c47\u533a", map.getFilteredArea("CN310104"));
		assertEquals("\u5e7f\u4e1c\u7701", map.getFilteredArea("CN4499"));
	}
}
