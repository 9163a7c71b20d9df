/*
 * Checks TableContainer.toHtml through a decorator that prints a compact text form, so one string
 * shows column order, row order, missing cells and the row limit. The head row starts with an
 * empty corner cell, and click precedes pv although pv was added first. Rows are ranked by their
 * value in the column added with true, largest first.
 */
package com.evrovan.dp.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TableContainerTest {

	/** Writes "row:" before a row's cells, "," after each cell and head cell, "-" for a missing cell, ";" after a row. */
	static class Dec implements TableContainer.TableDecorator<String, String, Integer> {
		public void onTableHead(StringBuilder sb) { sb.append('['); }
		public void onTableEnd(StringBuilder sb) { sb.append(']'); }
		public void onRowStart(StringBuilder sb, String row, int rowNum) { }
		public void onRowEnd(StringBuilder sb, String row, int rowNum) { sb.append(';'); }
		public void onHeadRowStart(StringBuilder sb) { }
		public void onHeadRowEnd(StringBuilder sb) { sb.append(';'); }
		public void onColStart(StringBuilder sb, String col, int colnum) { }
		public void onColEnd(StringBuilder sb, String col, int colnum) { sb.append(','); }
		public void onDataStart(StringBuilder sb, String row, String col, Integer data, int rowNum, int colNum) { }
		public void onNullData(StringBuilder sb, String row, String col, int rowNum, int colNum) { sb.append('-'); }
		public void onDataEnd(StringBuilder sb, String row, String col, Integer data, int rowNum, int colNum) { sb.append(','); }
		public void onRowHead(StringBuilder sb, String row, int rowNum) { sb.append(row).append(':'); }
	}

	/**
	 * addData returns the cell's previous value, null for a new cell; the second r1/click call
	 * returns 3 and stores 4.
	 */
	private TableContainer<String, String, Integer> table() {
		TableContainer<String, String, Integer> t = new TableContainer<String, String, Integer>();
		assertNull(t.addData("r1", "pv", 5, true));
		t.addData("r2", "pv", 9, true);
		t.addData("r3", "pv", 1, true);
		t.addData("r1", "click", 3, false);
		t.addData("r0", "click", 2, false);
		assertEquals(Integer.valueOf(3), t.addData("r1", "click", 4, false));
		return t;
	}

	@Test
	public void rowsOrderedByTheirValueLargestFirst() {
		// Trace: r2 leads with pv 9, then r1 with 5 and r3 with 1; r0 has no pv and comes last,
		// with "-" in its missing pv cell.
		assertEquals("[,click,pv,;r2:-,9,;r1:4,5,;r3:-,1,;r0:2,-,;]", table().toHtml(new Dec(), 0));
	}

	@Test
	public void aRowListedAgainKeepsItsPlaceAndIsShownOnce() {
		TableContainer<String, String, Integer> t = table();
		// Raising r3's pv to 20 leaves r3 third rather than moving it to the top, and the row is
		// still printed once.
		t.addData("r3", "pv", 20, true);
		t.addData("r3", "click", 1, true);
		assertEquals("[,click,pv,;r2:-,9,;r1:4,5,;r3:1,20,;r0:2,-,;]", t.toHtml(new Dec(), 0));
	}

	@Test
	public void maxLimitsTheRows() {
		// max 2 keeps only the first two ranked rows, while 0 in the other tests shows every row.
		assertEquals("[,click,pv,;r2:-,9,;r1:4,5,;]", table().toHtml(new Dec(), 2));
	}
}
