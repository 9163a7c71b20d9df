package com.evrovan.mapreduce;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableRecordReader;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.StringUtils;

/**
 * Iterate over an HBase table data, return (ImmutableBytesWritable, Result) pairs
 */
public class TableSnapshotRecordReaderImpl {
  /**
   * Messages are logged under TableRecordReader's category.
   */
  static final Log LOG = LogFactory.getLog(TableRecordReader.class);
  
  private Configuration conf = null;

  private InternalScanner scanner = null;

  private Scan scan = null;

  private byte[] lastRow = null;

  private ImmutableBytesWritable key = null;
  
  private Result value = null;

  private HLog wal = null;
  
  
  /**
   * This buffers rows fetched in a batch of up to the scan's caching size.
   */
  private LinkedList<Result> results = null;

  private HRegionInfo hri = null;

  private HRegion region = null;

  /**
   * Restart from survivable exceptions by creating a new scanner.
   * 
   * @param firstRow
   * @throws IOException
   */
  public void restart(byte[] firstRow) throws IOException {
    Scan newScan = new Scan(scan);
    newScan.setStartRow(firstRow);
    // The region is opened from the configured hbase.rootdir, which the caller points at the
    // snapshot, and it is opened again on every restart, after the scanner and region before it
    // are closed.
    close();
    region = HRegion.openHRegion(hri, wal, conf);
    this.scanner = region.getScanner(newScan);
    // Rows still buffered from the interrupted batch are discarded.
    results = new LinkedList<Result>();
  }

  public void init() throws IOException {
    // Scanning starts at the split's start row.
    restart(scan.getStartRow());
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }
  
  public void setHLog(HLog wal) {
	  this.wal = wal;
  }
  
  public void setHRegionInfo(HRegionInfo hri) {
	  this.hri = hri;
  }

  public void setScan(Scan scan) {
    this.scan = scan;
  }

  /**
   * Closes the split.
   * 
   * 
   * @see org.apache.hadoop.mapreduce.RecordReader#close()
   */
  public void close() {
    try {
      // IOExceptions on close are ignored. The region opened with the scanner is closed too.
      if (scanner != null) scanner.close();
      if (region != null) region.close();
    } catch (IOException e) {
    }
  }

  /**
   * Returns the current key.
   * 
   * @return The current key.
   * @throws IOException
   * @throws InterruptedException
   *           When the job is aborted.
   * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentKey()
   */
  public ImmutableBytesWritable getCurrentKey() throws IOException,
      InterruptedException {
    return key;
  }

  /**
   * Returns the current value.
   * 
   * @return The current value.
   * @throws IOException
   *           When the value is faulty.
   * @throws InterruptedException
   *           When the job is aborted.
   * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentValue()
   */
  public Result getCurrentValue() throws IOException, InterruptedException {
    return value;
  }

  /**
   * Positions the record reader to the next record.
   * 
   * @return <code>true</code> if there was another record.
   * @throws IOException
   *           When reading the record failed.
   * @throws InterruptedException
   *           When the job was aborted.
   * @see org.apache.hadoop.mapreduce.RecordReader#nextKeyValue()
   */
  public boolean nextKeyValue() throws IOException, InterruptedException {
    if (key == null) key = new ImmutableBytesWritable();
    if (results.size() == 0) { // batch
      boolean hasError = false;
      // The scan's caching sets the batch size and a negative value means one row. With caching 0
      // nothing is fetched, so the first call returns false.
      int num = scan.getCaching();
      if (num < 0) num = 1;
      for(int i = 0; i < num  ; i++){
        try {
          List<KeyValue> kvs = new LinkedList<KeyValue>();
          // Each next() fills kvs with one row's KeyValues and reports whether more rows remain.
          boolean hasNext = this.scanner.next(kvs);
          if (kvs.size() > 0)
            results.add(new Result(kvs));
          if(!hasNext && results.size() == 0){
            return false;
          }
        } catch (IOException e) {
          // try to handle all IOExceptions by restarting
          // the scanner, if the second call fails, its error is thrown
          if (hasError) {
            // Only one restart is allowed per batch, and a second failure fails the task.
            throw e;
          }
          LOG.debug("recovered from " + StringUtils.stringifyException(e));
          if (lastRow == null) {
            LOG.warn("We are restarting the first next() invocation,"
                + " if your mapper's restarted a few other times like this"
                + " then you should consider killing this job and investigate"
                + " why it's taking so long.");
            // When no row has been returned yet, the scanner restarts from the split's start row.
            restart(scan.getStartRow());
          } else {
            // The restart begins just after lastRow (lastRow followed by a zero byte), so the last
            // row handed out is not read again.
            restart(Bytes.add(lastRow, new byte[1]));
          }
          hasError = true;
        }
      }
    }
    // This is null once the batch produced no rows.
    value = results.poll();
    if (value == null) {
      // nothing was fetched in this batch
      return false;
    }
    key.set(value.getRow());
    lastRow = key.get();
    return true;
  }
  
  /**
   * The current progress of the record reader through its data.
   * 
   * @return Always 0; progress is not tracked.
   */
  public float getProgress() {
    return 0;
  }
}
