/*
 * Describes how one database table is to be shown: the table and title, an ordered list of columns
 * with display names, an optional extra SQL clause, font size, alternating row colors, and the
 * database connection settings used to read the table.
 */
package com.sohu.hadoop.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * 把数据库的一张表展示到网页的类的配置
 * 
 */
public class TableToMailConfigure {

	private String tableName = "";

	private String title = "";

	/**
	 * Each entry is a two-element String array of column expression and display name, kept in the
	 * order added; that order sets both the select list and the header order.
	 */
	private List columnList = new ArrayList();
	
	private int fontSize=16;

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Row backgrounds cycle through this array by row number modulo its length.
	 */
	private String[] colors = { "#eeeeee", "#ffffff" };

	private DBConfigure dbConf = null;
	
	/**
	 * Appended verbatim after " from <table>", so it must carry its own keyword, such as "where
	 * ..." or "order by ...".
	 */
	private String whereExpression="";

	public String getWhereExpression() {
		return whereExpression;
	}

	/**
	 * 设置额外的where表达式
	 */
	public void setWhereExpression(String expression) {
		this.whereExpression = expression;
	}

	public TableToMailConfigure() {

	}

	public TableToMailConfigure(String title, String tableName,
			DBConfigure dbConf) {
		this.title = title;
		this.dbConf = dbConf;
		this.tableName = tableName;
	}

	public DBConfigure getDbConf() {
		return dbConf;
	}

	public void setDbConf(DBConfigure dbConf) {
		this.dbConf = dbConf;
	}

	/**
	 * The column name is placed into the select list as written, so an expression such as
	 * "click/pv" works as well as a plain column.
	 */
	public void addShowColumn(String columnName, String showName) {
		String[] tmp = { columnName, showName };
		columnList.add(tmp);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	protected List getColumnList() {
		return columnList;
	}

	protected void setColumnList(List columnList) {
		this.columnList = columnList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String[] getColors() {
		return colors;
	}

	public void setColors(String[] colors) {
		this.colors = colors;
	}

}
