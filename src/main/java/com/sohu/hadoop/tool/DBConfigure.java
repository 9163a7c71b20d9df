/*
 * Holds one database's connection settings (host, port, name, user, password, charset) together
 * with per-table column metadata and settings for a date column. Column metadata lives in two
 * nested maps keyed first by table name and then by column name: one holds a string value per
 * column and the other a ColumnType per column. addColumn writes both maps for a column, while
 * addPerValueColumn writes only the first. The protected map accessors let same-package code read
 * or replace these maps directly.
 */
package com.sohu.hadoop.tool;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库的配置类
 * 
 */
public class DBConfigure {
	public static enum DBCharset {
		utf8, gbk,latin1;
	}
	public static enum ColumnType {
		varchar,integer;
	}
	public static enum DateType {
		varchar,datetime;
	}
	public boolean isClearOfDate() {
		return clearOfDate;
	}

	public void setClearOfDate(boolean clearOfDate) {
		this.clearOfDate = clearOfDate;
	}

	public String getDateColName() {
		return dateColName;
	}

	public void setDateColName(String dateColName) {
		this.dateColName = dateColName;
	}

	public DateType getDateType() {
		return dateType;
	}

	public void setDateType(DateType dateType) {
		this.dateType = dateType;
	}

	public DBConfigure() {

	}
	public DBConfigure(String dbIp,int dbPort,String dbName,String dbUser,String dbPassword,DBCharset dbCharset) {
		this.dbCharset = dbCharset;
		this.dbIp = dbIp;
		this.dbName = dbName;
		this.dbPassword = dbPassword;
		this.dbPort = dbPort;
		this.dbUser = dbUser;
	}
	/**
	 * Fields start as empty strings, port 3306 and utf8, so the no-argument constructor yields a
	 * usable but blank configuration that the setters fill in.
	 */
	private String dbIp = "";

	private int dbPort = 3306;

	private String dbName = "";

	private String dbUser = "";

	private String dbPassword = "";

	private DBCharset dbCharset = DBCharset.utf8;

	/**
	 * Raw map of table name to an inner map of column name to per-value string; inner maps are
	 * created lazily by addPerValueColumn.
	 */
	private Map perColumnMap = new HashMap();
	
	/**
	 * Raw map of table name to an inner map of column name to ColumnType, filled only through
	 * addColumn.
	 */
	private Map columnTypeMap = new HashMap();
	
	private DateType dateType=DateType.varchar;
	
	private String dateColName="date";
	
	private boolean clearOfDate=true;
	
	private boolean createDateTitleIndex=false;

	/**
	 * Creates the table's inner map on first use, then stores the value; adding the same table and
	 * column again overwrites the earlier value.
	 */
	public void addPerValueColumn(String tableName, String columnName,
			String perValue) {
		if (!perColumnMap.containsKey(tableName))
			perColumnMap.put(tableName, new HashMap());
		((Map) perColumnMap.get(tableName)).put(columnName, perValue);
	}
	
	/**
	 * Records the column in both maps, so every column added here has a value and a type, whereas
	 * one added only through addPerValueColumn has no type entry.
	 */
	public void addColumn(String tableName, String columnName,
			String perValue,ColumnType columnType) {
		if (!columnTypeMap.containsKey(tableName))
			columnTypeMap.put(tableName, new HashMap());
		addPerValueColumn(tableName, columnName, perValue);
		((Map) columnTypeMap.get(tableName)).put(columnName, columnType);
	}

	public String getDbIp() {
		return dbIp;
	}

	public void setDbIp(String dbIp) {
		this.dbIp = dbIp;
	}

	public int getDbPort() {
		return dbPort;
	}

	public void setDbPort(int dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public DBCharset getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(DBCharset dbCharset) {
		this.dbCharset = dbCharset;
	}

	/**
	 * Returns the live map, so changes made by the caller are seen by this configuration.
	 */
	protected Map getPerColumnMap() {
		return perColumnMap;
	}

	protected void setPerColumnMap(Map perColumnMap) {
		this.perColumnMap = perColumnMap;
	}

	protected Map getColumnTypeMap() {
		return columnTypeMap;
	}

	protected void setColumnTypeMap(Map columnMap) {
		this.columnTypeMap = columnMap;
	}

	public void setCreateDateTitleIndex(boolean createDateTitleIndex) {
		this.createDateTitleIndex = createDateTitleIndex;
	}

	public boolean isCreateDateTitleIndex() {
		return createDateTitleIndex;
	}

}
