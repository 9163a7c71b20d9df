package com.evrovan.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Iterate over an HBase table data, return (ImmutableBytesWritable, Result) pairs
 */
public class TableSnapshotRecordReader extends RecordReader<ImmutableBytesWritable, Result>  {
  /**
   * All work is delegated to the implementation. createRecordReader calls the setters and init()
   * before the framework reads records.
   */
  private TableSnapshotRecordReaderImpl recordReaderImpl = new TableSnapshotRecordReaderImpl();

  /**
   * Restart from survivable exceptions by creating a new scanner.
   * 
   * @param firstRow
   * @throws IOException
   */
  public void restart(byte[] firstRow) throws IOException {
    // The region is reopened and scanning resumes at firstRow, inclusive.
    recordReaderImpl.restart(firstRow);
  }

  public void init() throws IOException {
    recordReaderImpl.init();
  }

  public void setConf(Configuration conf) {
    recordReaderImpl.setConf(conf);
  }
  
  public void setHLog(HLog wal) {
	  recordReaderImpl.setHLog(wal);
  }
  
  public void setHRegionInfo(HRegionInfo hri) {
	  recordReaderImpl.setHRegionInfo(hri);
  }

  public void setScan(Scan scan) {
    recordReaderImpl.setScan(scan);
  }

	/**
	 * The reader is fully prepared by init() in createRecordReader, so the split and context
	 * passed here are ignored.
	 */
	@Override
	public void initialize(InputSplit inputsplit, TaskAttemptContext context)
			throws IOException, InterruptedException {
	}
  
  /**
   * Closes the split.
   * 
   * 
   * @see org.apache.hadoop.mapreduce.RecordReader#close()
   */
  @Override
  public void close() {
    recordReaderImpl.close();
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
  @Override
  public ImmutableBytesWritable getCurrentKey() throws IOException,
      InterruptedException {
    return recordReaderImpl.getCurrentKey();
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
  @Override
  public Result getCurrentValue() throws IOException, InterruptedException {
    return recordReaderImpl.getCurrentValue();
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
  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    return recordReaderImpl.nextKeyValue();
  }

  /**
   * The current progress of the record reader through its data.
   * 
   * @return A number between 0.0 and 1.0, the fraction of the data read.
   * @see org.apache.hadoop.mapreduce.RecordReader#getProgress()
   */
  @Override
  public float getProgress() {
    // Always 0 because the implementation does not track progress.
    return recordReaderImpl.getProgress();
  }
}
