/*
 * Describes one table region as a MapReduce input split: the table name, the region's metadata
 * (which supplies the start and end row keys) and the host serving the region. write and
 * readFields must keep the same field order (table name, region info, location as bytes), because
 * readFields rebuilds a split from exactly what write emitted. Splits sort by start row alone,
 * while equals also compares table, region and location.
 */
package com.evrovan.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A table split corresponds to a key range [low, high)
 */
public class TableSplit extends InputSplit
  implements Writable, Comparable<TableSplit> {
  private byte [] tableName;

  private String regionLocation;
  private HRegionInfo hri;
  
  /** default constructor */
  public TableSplit() {}

  public TableSplit(byte [] tableName, HRegionInfo hri, String location) {
    this.tableName = tableName;
    this.hri = hri;
    this.regionLocation = location;
  }

  /** @return table name */
  public byte [] getTableName() {
    return tableName;
  }

  /** @return starting row key */
  public byte [] getStartRow() {
    return hri.getStartKey();
  }

  /** @return end row key */
  public byte [] getEndRow() {
    return hri.getEndKey();
  }

  /** @return the region's hostname */
  public String getRegionLocation() {
    return regionLocation;
  }
  
  public HRegionInfo getRegionInfo()
  {
    return hri;
  }

  /**
   * Returns the region's host as the one locality entry for the task.
   */
  public String[] getLocations() {
    return new String[] {regionLocation};
  }

  public long getLength() {
    return 0;
  }

  public void readFields(DataInput in) throws IOException {
    this.tableName = Bytes.readByteArray(in);
    // A fresh region info is filled from the stream, so a reused split keeps nothing of its
    // previous region.
    this.hri = new HRegionInfo();
    this.hri.readFields(in);
    this.regionLocation = Bytes.toString(Bytes.readByteArray(in));
  }

  public void write(DataOutput out) throws IOException {
    Bytes.writeByteArray(out, tableName);
    this.hri.write(out);
    Bytes.writeByteArray(out, Bytes.toBytes(regionLocation));
  }

  @Override
  public String toString() {
    return regionLocation+":"+hri;
  }

  @Override
  public int compareTo(TableSplit o) {
    // Only start rows are compared, so splits of different tables with equal start rows compare as
    // 0.
    return Bytes.compareTo(getStartRow(), o.getStartRow());
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof TableSplit)) {
      return false;
    }
    boolean result =  Bytes.equals(tableName, ((TableSplit)o).tableName) 
    					&& hri.equals(((TableSplit)o).hri)
    					&& regionLocation.equals(((TableSplit)o).regionLocation);
    return result;
  }
}
