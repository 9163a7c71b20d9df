/*
 * Collects values in a two-dimensional table keyed by row and column, and renders it as text
 * through callbacks. addData keeps the column list sorted and, when asked, places a new row in
 * rowList by its value in that column, largest first. toHtml writes a header row of columns, then
 * the ordered rows, then any rows never ordered, passing every cell and boundary to a
 * TableDecorator. toHtml removes the rows it ordered from the table, so a second call shows those
 * rows with null cells.
 */
package com.evrovan.dp.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableContainer<RowClass extends Comparable<RowClass>, ColClass extends Comparable<ColClass>, DataClass extends Comparable<DataClass>> {

	/**
	 * Column keys in ascending order, kept sorted by binary-search insertion in addData; each
	 * column appears only once.
	 */
	private List<ColClass> colNames = new LinkedList<ColClass>();
	/**
	 * Rows in display order, largest value first as of when each row was added; holds only rows
	 * added with influenceRowOrder.
	 */
	private List<RowClass> rowList = new LinkedList<RowClass>();
	private Map<RowClass, Map<ColClass, DataClass>> bigTable = new TreeMap<RowClass, Map<ColClass, DataClass>>();

	private int totalNum;
	
	public void setTotalNum(int t) {
		totalNum = t;
	}
	
	public int getTotalNum() {
		return totalNum;
	}
	
	public DataClass getData(RowClass row, ColClass col) {
		Map<ColClass, DataClass> map = bigTable.get(row);
		if (map == null)
			return null;
		return map.get(col);
	}

	/**
	 * Returns the value the cell held before this call, or null if it held none.
	 */
	public DataClass addData(final RowClass row, final ColClass col,
			final DataClass data, boolean influenceRowOrder) {
		int n = Collections.binarySearch(colNames, col);
		if (n < 0)
			colNames.add(-n - 1, col);

		Map<ColClass, DataClass> rowData = bigTable.get(row);
		if (rowData == null) {
			rowData = new TreeMap<ColClass, DataClass>();
			bigTable.put(row, rowData);
		}
		DataClass ret = rowData.get(col);
		rowData.put(col, data);

		// The comparator uses the just-stored data in column col. Rows are only ever inserted,
		// never moved, so a later value change does not reorder a row already listed, nor list it
		// twice.
		if (influenceRowOrder) {
			int idx = Collections.binarySearch(rowList, row,
					new Comparator<RowClass>() {
						// scale big first
						private int innerCompare(RowClass arg0, RowClass arg1) {
							DataClass d = getData(arg0, col);
							DataClass d2 = getData(arg1, col);
							// A row with no value in this column compares lower, so after the
							// negation in compare it sorts after rows that have a value. Equal
							// values fall back to row-key order.
							if (d == null) {
								if (d2 == null)
									return arg0.compareTo(arg1);
								else
									return -1;
							} else if (d2 == null)
								return 1;
							// For values 9 and 5, compareTo is positive and the negation makes it
							// negative, so the row with 9 is listed first.
							int ret = d.compareTo(d2);
							if (ret == 0)
								return arg0.compareTo(arg1);
							else
								return ret;
						}

						@Override
						public int compare(RowClass arg0, RowClass arg1) {
							return -1 * innerCompare(arg0, arg1);
						}
					});
			if (idx < 0 && !rowList.contains(row))
				rowList.add(-idx - 1, row);
		}
		return ret;
	}

	private void innerToHtml(StringBuilder sb,
			TableDecorator<RowClass, ColClass, DataClass> dec, RowClass row,
			int rowNum) {
		dec.onRowStart(sb, row, rowNum);
		dec.onRowHead(sb, row, rowNum);
		// data
		int colNum = 0;
		for (ColClass col : colNames) {
			DataClass data = this.getData(row, col);
			dec.onDataStart(sb, row, col, data, rowNum, colNum);
			if (data == null) {
				dec.onNullData(sb, row, col, rowNum, colNum);
			} else {
				sb.append(data);
			}
			dec.onDataEnd(sb, row, col, data, rowNum, colNum);
			colNum++;
		}
		dec.onRowEnd(sb, row, rowNum);
	}

	public String toHtml(TableDecorator<RowClass, ColClass, DataClass> dec,
			int max) {
		StringBuilder sb = new StringBuilder();

		dec.onTableHead(sb);

		dec.onHeadRowStart(sb);
		// top left
		dec.onColStart(sb, null, -1);
		dec.onColEnd(sb, null, -1);
		// col head
		int i = 0;
		for (ColClass col : colNames) {
			dec.onColStart(sb, col, i);
			sb.append(col);
			dec.onColEnd(sb, col, i);
			i++;
		}
		dec.onHeadRowEnd(sb);

		i = 0;
		for (RowClass row : rowList) {
			if (max > 0 && i >= max)
				break;
			innerToHtml(sb, dec, row, i++);
			// Removing printed rows leaves in bigTable only the rows that were never ordered,
			// which the next loop prints in key order. The max limit counts rows from both loops
			// together, and a value of zero or less means no limit.
			bigTable.remove(row);
		}
		// deal with remnant rows
		for (RowClass row : bigTable.keySet()) {
			if (max > 0 && i >= max)
				break;
			innerToHtml(sb, dec, row, i++);
		}

		dec.onTableEnd(sb);

		return sb.toString();
	}

	public interface TableDecorator<RowClass, ColClass, DataClass> {
		public void onTableHead(StringBuilder sb);

		public void onTableEnd(StringBuilder sb);

		public void onRowStart(StringBuilder sb, RowClass row, int rowNum);

		public void onRowEnd(StringBuilder sb, RowClass row, int rowNum);

		public void onHeadRowStart(StringBuilder sb);

		public void onHeadRowEnd(StringBuilder sb);

		public void onColStart(StringBuilder sb, ColClass col, int colnum);

		public void onColEnd(StringBuilder sb, ColClass col, int colnum);

		public void onDataStart(StringBuilder sb, RowClass row, ColClass col,
				DataClass data, int rowNum, int colNum);

		public void onNullData(StringBuilder sb, RowClass row, ColClass col,
				int rowNum, int colNum);

		public void onDataEnd(StringBuilder sb, RowClass row, ColClass col,
				DataClass data, int rowNum, int colNum);

		public void onRowHead(StringBuilder sb, RowClass row, int rowNum);// 加入行头的方法
	}

}
