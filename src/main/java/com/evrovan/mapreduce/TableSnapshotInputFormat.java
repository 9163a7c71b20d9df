package com.evrovan.mapreduce;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.StringUtils;

/**
 * Convert HBase tabular data into a format that is consumable by Map/Reduce.
 */
public class TableSnapshotInputFormat extends TableSnapshotInputFormatBase
		implements Configurable {

	private final Log LOG = LogFactory.getLog(TableSnapshotInputFormat.class);

	/** Job parameter that specifies the input table. */
	public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";

	/** Base-64 encoded scanner. All other SCAN_ confs are ignored if this is specified.
	 * See {@link TableSnapshotMapReduceUtil#convertScanToString(Scan)} for more details.
	 */
	public static final String SCAN = "hbase.mapreduce.scan";
	
	/** Column Family to Scan */
	public static final String SCAN_COLUMN_FAMILY = "hbase.mapreduce.scan.column.family";
  
	/** Space delimited list of columns to scan. */
	public static final String SCAN_COLUMNS = "hbase.mapreduce.scan.columns";
	
	/** The timestamp used to filter versions. */
	public static final String SCAN_TIMESTAMP = "hbase.mapreduce.scan.timestamp";

	/** The starting timestamp used to filter versions. */
	public static final String SCAN_TIMERANGE_START = "hbase.mapreduce.scan.timerange.start";

	/** The ending timestamp used to filter versions. */
	public static final String SCAN_TIMERANGE_END = "hbase.mapreduce.scan.timerange.end";

	/** The maximum number of version to return. */
	public static final String SCAN_MAXVERSIONS = "hbase.mapreduce.scan.maxversions";

	/** Whether or not to use block cache. Default: false */
	public static final String SCAN_CACHEBLOCKS = "hbase.mapreduce.scan.cacheblocks";

	/** The number of rows for caching that will be pass to scanners. */
	public static final String SCAN_CACHEDROWS = "hbase.mapreduce.scan.cachedrows";

	/** The configuration. */
	private Configuration conf = null;

	/**
	 * Returns the current configuration.
	 * 
	 * @return The current configuration.
	 * @see org.apache.hadoop.conf.Configurable#getConf()
	 */
	@Override
	public Configuration getConf() {
		return conf;
	}

	/**
	 * Sets the configuration. This is used to set the details for the table to
	 * be scanned.
	 * 
	 * @param configuration The configuration to set.
	 * @see org.apache.hadoop.conf.Configurable#setConf(
	 *      org.apache.hadoop.conf.Configuration)
	 */
	@Override
	public void setConf(Configuration configuration) {
		// Hadoop calls setConf when it instantiates a Configurable input format, so each task
		// rebuilds the scan from the job configuration.
		this.conf = configuration;

		Scan scan = null;
		// A serialized SCAN takes precedence, and every SCAN_ key is then ignored.
		if (conf.get(SCAN) != null) {
			try {
				scan = TableSnapshotMapReduceUtil.convertStringToScan(conf.get(SCAN));
			} catch (IOException e) {
				// A decode failure is logged and thrown, rather than leaving a null scan.
				LOG.error("An error occurred.", e);
				throw new IllegalArgumentException(e);
			}
		} else {
			try {
				scan = new Scan();
				if (conf.get(SCAN_COLUMNS) != null) {
					// SCAN_COLUMNS holds a space-delimited list of columns.
					scan.addColumns(conf.get(SCAN_COLUMNS));
				}

				if (conf.get(SCAN_COLUMN_FAMILY) != null) {
					scan.addFamily(Bytes.toBytes(conf.get(SCAN_COLUMN_FAMILY)));
				}

				if (conf.get(SCAN_TIMESTAMP) != null) {
					scan.setTimeStamp(Long.parseLong(conf.get(SCAN_TIMESTAMP)));
				}

				// The range is applied only when both ends are set, and because it comes after
				// setTimeStamp it replaces any single timestamp.
				if (conf.get(SCAN_TIMERANGE_START) != null
						&& conf.get(SCAN_TIMERANGE_END) != null) {
					scan.setTimeRange(
							Long.parseLong(conf.get(SCAN_TIMERANGE_START)),
							Long.parseLong(conf.get(SCAN_TIMERANGE_END)));
				}

				if (conf.get(SCAN_MAXVERSIONS) != null) {
					scan.setMaxVersions(Integer.parseInt(conf.get(SCAN_MAXVERSIONS)));
				}

				if (conf.get(SCAN_CACHEDROWS) != null) {
					scan.setCaching(Integer.parseInt(conf.get(SCAN_CACHEDROWS)));
				}

				// false by default
				scan.setCacheBlocks((conf.getBoolean(SCAN_CACHEBLOCKS, false)));
			} catch (Exception e) {
				// A parse failure is logged and thrown, rather than running a partial scan.
				LOG.error(StringUtils.stringifyException(e));
				throw new IllegalArgumentException(e);
			}
		}

		setScan(scan);
	}

}
