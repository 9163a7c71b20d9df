package com.evrovan.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.wal.HLog;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.StringUtils;

/**
 * A base for {@link TableSnapshotInputFormat}s. Receives a
 * {@link HTable}, a
 * {@link Scan} instance that defines the input columns etc. 
 */
public abstract class TableSnapshotInputFormatBase extends
		InputFormat<ImmutableBytesWritable, Result> {

	final Log LOG = LogFactory
			.getLog(TableSnapshotInputFormatBase.class);

	/** Job parameter that specifies the input table. */
	public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";

	/**
	 * The {@link Scan} object that will be used to filter the input.
	 */
	private Scan scan = null;

	/**
	 * The reader scanning the table, can be a
	 * custom subclass.
	 */
	private TableSnapshotRecordReader tableRecordReader = null;

	/**
	 * One write-ahead log is created per input format instance and reused by every reader it
	 * creates.
	 */
	private HLog wal = null;
	
	/**
	 * Builds a TableRecordReader. If no TableRecordReader was provided, uses
	 * the default.
	 * 
	 * @see org.apache.hadoop.mapreduce.InputFormat#createRecordReader(
	 *      org.apache.hadoop.mapreduce.InputSplit,
	 *      org.apache.hadoop.mapreduce.TaskAttemptContext)
	 */
	public RecordReader<ImmutableBytesWritable, Result> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException {
		Configuration conf = context.getConfiguration();
		String tableName = conf.get(INPUT_TABLE);
		// INPUT_TABLE is set by initTableSnapshotMapperJob, and no reader is built without it.
		if (tableName == null) {
			// table is not specified
			throw new IOException(
					"Cannot create a record reader because of a"
							+ " previous error. Please look at the previous logs lines from"
							+ " the task's full log for more details.");
		}
		
		Path rootDir = FSUtils.getRootDir(conf);
		if (rootDir == null) {
			throw new IOException("Please specify hbase.rootdir in conf file!");
		}
		if (wal == null) {
			FileSystem fs = rootDir.getFileSystem(conf);
			// The default is a relative path, resolved against the file system's working
			// directory.
			String tmpdir = conf.get("hbase.snapshot.mapreduce.tmpdir", "temp/deleteme/web_url_lib");
			Path tmpDir = new Path(tmpdir);
			fs.mkdirs(tmpDir);
			// The task attempt ID keeps log directories distinct per attempt. Leftovers from an
			// earlier run of the same attempt are deleted before the log is created.
			Path logPath = new Path(tmpDir, "log." + context.getTaskAttemptID());
			Path oldLogPath = new Path(tmpDir, "oldlog." + context.getTaskAttemptID());
			fs.delete(logPath, true);
			fs.delete(oldLogPath, true);
			wal = new HLog(fs, logPath, oldLogPath, conf);	
		}
		TableSplit tSplit = (TableSplit) split;
		TableSnapshotRecordReader trr = tableRecordReader;
		// if no table record reader was provided use default
		if (trr == null) {
			trr = new TableSnapshotRecordReader();
		}
		// 每个region一个TableRecordReader
		Scan sc = new Scan(this.scan);
		// the scan's own range, narrowed to the region (an empty row is unbounded)
		sc.setStartRow(Bytes.compareTo(sc.getStartRow(), tSplit.getStartRow()) > 0 ? sc.getStartRow() : tSplit.getStartRow());
		sc.setStopRow(sc.getStopRow().length > 0 && (tSplit.getEndRow().length == 0 || Bytes.compareTo(sc.getStopRow(), tSplit.getEndRow()) < 0) ? sc.getStopRow() : tSplit.getEndRow());
		trr.setScan(sc);

		// The configuration is copied so that pointing hbase.rootdir at the snapshot affects only
		// this reader's region.
		Configuration confCopy = HBaseConfiguration.create(conf);
		confCopy.set("hbase.rootdir", getSnapshotName(rootDir));
		trr.setConf(confCopy);
		trr.setHLog(wal);
		trr.setHRegionInfo(tSplit.getRegionInfo());
		// init opens the region and scanner, so it must follow setScan, setConf, setHLog and
		// setHRegionInfo.
		trr.init();
		return trr;
	}
	
	/**
	 * Convert hdfs://cluster-ip/hbase/to/path to hdfs://cluster-ip/snapshot/hbase/to/path
	 * @param rootDir
	 * @return
	 */
	private static String getSnapshotName(Path rootDir) {
		String rootdir = rootDir.toString();
		String tag = "hdfs://";
		
		if (rootdir.startsWith(tag)) {
			int left = rootdir.indexOf("/", tag.length());
			if (left < 0)
				throw new IllegalArgumentException("wrong format : " + rootdir);	
			return rootdir.substring(0, left) + "/snapshot" +  rootdir.substring(left);
		} else
			throw new IllegalArgumentException("wrong format:" + rootdir);	
	}

	/**
	 * Calculates the splits that will serve as input for the map tasks. The
	 * number of splits matches the number of regions in a table.
	 * 
	 * @param context
	 *            The current job context.
	 * @return The list of input splits.
	 * @throws IOException
	 *             When creating the list of splits fails.
	 * @see org.apache.hadoop.mapreduce.InputFormat#getSplits(
	 *      org.apache.hadoop.mapreduce.JobContext)
	 */
	public List<InputSplit> getSplits(JobContext context) throws IOException {
		// initialize the Htable
		Configuration conf = context.getConfiguration();
		String tableName = conf.get(INPUT_TABLE);
		HTable table = null;
		try {
			// Any failure to open the table is logged, then reported as "No table was provided."
			table = new HTable(new Configuration(conf), tableName);
		} catch (Exception e) {
			LOG.error(StringUtils.stringifyException(e));
		}

		if (table == null) {
			throw new IOException("No table was provided.");
		}

		// Regions of the table with their server addresses.
		Map<HRegionInfo, HServerAddress> info = table.getRegionsInfo();
		if (info.size() == 0)
			throw new IOException("Expecting at least one region.");
		byte[] startRow = scan.getStartRow();
		byte[] stopRow = scan.getStopRow();
		int count = 0;
		// chomp through the regions.
		
		List<InputSplit> splits = new ArrayList<InputSplit>(info.size());
		for (Map.Entry<HRegionInfo, HServerAddress> entry : info.entrySet()) {
			HRegionInfo hri = entry.getKey();
			byte[] regionStartRow = hri.getStartKey();
			byte[] regionEndRow = hri.getEndKey();
			// determine if the given start an stop key fall into the region
			if (!includeRegionInSplit(regionStartRow, regionEndRow))
				continue;
		
			String regionLocation = entry.getValue().getHostname();
		
			// An empty row means unbounded, and an empty region end key marks the last region. For
			// a scan [b,d), region [a,c) is kept and [d,f) is dropped because d is not greater
			// than d.
			if ((startRow.length == 0 || regionEndRow.length == 0 || Bytes
					.compareTo(startRow, regionEndRow) < 0)
					&& (stopRow.length == 0 || Bytes.compareTo(stopRow,
							regionStartRow) > 0)) {
				InputSplit split = new TableSplit(table.getTableName(),hri,
						regionLocation);
				splits.add(split);

				// count advances only while debug logging is enabled.
				if (LOG.isDebugEnabled())
					LOG.debug("getSplits: split -> " + (count++) + " -> "
							+ split);
			}
		}
		
		table.close();
		return splits;
	}
	/**
	 * Test if the given region is to be included in the InputSplit while
	 * splitting the regions of a table.
	 * 
	 * @param startKey
	 *            Start key of the region
	 * @param endKey
	 *            End key of the region
	 */
	protected boolean includeRegionInSplit(final byte[] startKey,
			final byte[] endKey) {
		// This is a hook for subclasses, and by default every region is included.
		return true;
	}

	/**
	 * Gets the scan defining the actual details like columns etc.
	 * 
	 * @return The internal scan instance.
	 */
	public Scan getScan() {
		// An empty scan is created on first access when none was set.
		if (this.scan == null)
			this.scan = new Scan();
		return scan;
	}

	/**
	 * Sets the scan defining the actual details like columns etc.
	 * 
	 * @param scan
	 *            The scan to set.
	 */
	public void setScan(Scan scan) {
		this.scan = scan;
	}

	/**
	 * Allows subclasses to set the {@link TableSnapshotRecordReader}.
	 * 
	 * @param tableRecordReader
	 *            A different {@link TableSnapshotRecordReader} implementation.
	 */
	protected void setTableRecordReader(
			TableSnapshotRecordReader tableRecordReader) {
		this.tableRecordReader = tableRecordReader;
	}

}
