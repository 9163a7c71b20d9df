/*
 * Creates HBase tables with LZO-compressed column families and changes one family's version limit,
 * both through an HBaseAdmin supplied by the caller.
 */
package com.evrovan.dp.util;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUtils {
	/**
	 * Returns true when the table already existed and false when it was just created; an existing
	 * table's families are left unchanged. Each entry in cols becomes one family that keeps up to
	 * maxVersions versions.
	 */
	public static boolean createTableIfNotExist(HBaseAdmin admin, String tableName, byte[][] cols, int maxVersions)
    throws MasterNotRunningException, IOException {
	    boolean exist = admin.tableExists(tableName);
	    if(!exist) {
	      HTableDescriptor tableDesc = new HTableDescriptor(tableName);
	      for(byte[] col : cols) {
	    	  HColumnDescriptor colDesc = new HColumnDescriptor(col);
	    	  colDesc.setMaxVersions(maxVersions);
	    	  colDesc.setCompressionType(Compression.Algorithm.LZO);
	    	  tableDesc.addFamily(colDesc);
	      }
	      admin.createTable(tableDesc);
	      return false;
	    }
	    return true;
	  }
	
	public boolean modifyTableMaxVersion(HBaseAdmin admin, String tableName, String col, int maxVer) throws IOException {
		HTableDescriptor tableDesc = admin.getTableDescriptor(Bytes.toBytes(tableName));
		if(tableDesc == null) {
			return false;
		}
		HColumnDescriptor colDesc = tableDesc.getFamily(Bytes.toBytes(col));
		colDesc.setMaxVersions(maxVer);
		// The table is disabled around modifyColumn and then enabled again; an exception between
		// those steps leaves it disabled.
		admin.disableTable(tableName);
		admin.modifyColumn(tableName, colDesc);
		admin.enableTable(tableName);
		return true;
	}

}
