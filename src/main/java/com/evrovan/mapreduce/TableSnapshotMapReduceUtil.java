package com.evrovan.mapreduce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.zookeeper.ZKConfig;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hdfs.server.namenode.SnapshotManager;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Utility for setting up and cleaning up table snapshot map jobs.
 */
public class TableSnapshotMapReduceUtil {
	/**
	 * Parent znode under which each table's lock node is created.
	 */
	public static final String topFolder = "/sogou-snap-scanner";

	/**
	 * Use this before submitting a TableMap job. It will appropriately set up
	 * the job.
	 *
	 * @param table
	 *            The table name to read from.
	 * @param scan
	 *            The scan instance with the columns, time range etc.
	 * @param mapper
	 *            The mapper class to use.
	 * @param outputKeyClass
	 *            The class of the output key.
	 * @param outputValueClass
	 *            The class of the output value.
	 * @param job
	 *            The current job to adjust.
	 * @throws java.io.IOException
	 *             When setting up the details fails.
	 */
	public static void initTableSnapshotMapperJob(final String table,
			final Scan scan, final Class<? extends TableMapper> mapper,
			final Class<? extends WritableComparable> outputKeyClass,
			final Class<? extends Writable> outputValueClass, final Job job)
			throws IOException {
		initTableSnapshotMapperJob(table, scan, mapper, outputKeyClass,
				outputValueClass, job, true);
	}

	public static void initTableSnapshotMapperJob(final String table,
			final Scan scan, final Class<? extends TableMapper> mapper,
			final Class<? extends WritableComparable> outputKeyClass,
			final Class<? extends Writable> outputValueClass, final Job job,
			boolean addDependencyJars) throws IOException {

		Configuration conf = job.getConfiguration();
		// The table is locked before the snapshot is taken.
		String tableDir = FSUtils.getPath(new Path(FSUtils.getRootDir(conf), table));
		// 首先对整张表加分布式锁
		distLock(conf, table, tableDir);

		// Create snapshot
		FsShell shell = new FsShell(conf);
		try {
			// A nonzero exit status from FsShell counts as failure.
			int sts = shell.run(new String[] { "-snapshot", tableDir});
			if (sts != 0) {
				throw new IOException("Snapshot Failed");
			}
		} catch (IOException e) {
			// IOExceptions pass through unchanged, and anything else is wrapped with its cause.
			throw e;
		} catch (Exception e) {
			IOException ioe = new IOException("snashot failed");
			ioe.initCause(e);
			throw ioe;
		}

		job.setInputFormatClass(TableSnapshotInputFormat.class);
		
		if (outputValueClass != null) {
			job.setMapOutputValueClass(outputValueClass);
		}
		if (outputKeyClass != null) {
			job.setMapOutputKeyClass(outputKeyClass);
		}
		job.setMapperClass(mapper);
		conf.set(TableSnapshotInputFormat.INPUT_TABLE, table);
		// The scan travels to tasks through the configuration, and
		// TableSnapshotInputFormat.setConf decodes it there, ignoring the SCAN_ keys.
		conf.set(TableSnapshotInputFormat.SCAN,
				convertScanToString(scan));

		if (addDependencyJars) {
			TableMapReduceUtil.addDependencyJars(job);
		}
	}


	/**
	 * This creates an ephemeral znode named after the table that holds its directory. While it
	 * exists, a second job for the same table fails with "Fail to write ZNode". The session is
	 * left open, and ZooKeeper removes the node when that session ends.
	 */
	private static void distLock(Configuration conf, String table, String tableDir) throws IOException {
		String quorum = ZKConfig.getZKQuorumServersString(conf);

		// ZKUtil.connect needs a watcher, and all events are ignored.
		Watcher watcher = new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				
			}
		};
		ZooKeeper zookeeper = ZKUtil.connect(conf, quorum, watcher, "Scanner");

		String node = ZKUtil.joinZNode(topFolder, table);

		try{
			// Ensure parent exists			
			writeZNode(zookeeper, topFolder, null);

			// Write ZNode
			String realNode = zookeeper.create(node, Bytes.toBytes(tableDir),
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			if (realNode == null) {
				throw new IOException("Failed to create ZNode " + node);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException ioe = new IOException("Fail to write ZNode");
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	/**
	 * This creates a persistent node if it is absent. Create errors are swallowed, so a node made
	 * concurrently by another client does not fail the caller.
	 */
	private final static void writeZNode(ZooKeeper zookeeper, String path, String data) throws Exception {
		if (zookeeper.exists(path, false) == null) {
			byte[] dataBytes = null;
		    if (data != null) {
		    	dataBytes = Bytes.toBytes(data);
		    }
		    try {
		        zookeeper.create(path, dataBytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		    } catch (Exception e) {
		    }
		} 
	}

	/**
	 * Writes the given scan into a Base64 encoded string.
	 *
	 * @param scan
	 *            The scan to write out.
	 * @return The scan saved in a Base64 encoded string.
	 * @throws IOException
	 *             When writing the scan fails.
	 */
	static String convertScanToString(Scan scan) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		// The Writable form written here must match readFields in convertStringToScan.
		scan.write(dos);
		return Base64.encodeBytes(out.toByteArray());
	}

	/**
	 * Converts the given Base64 string back into a Scan instance.
	 *
	 * @param base64
	 *            The scan details.
	 * @return The newly created Scan instance.
	 * @throws IOException
	 *             When reading the scan instance fails.
	 */
	static Scan convertStringToScan(String base64) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(
				Base64.decode(base64));
		DataInputStream dis = new DataInputStream(bis);
		Scan scan = new Scan();
		scan.readFields(dis);
		return scan;
	}
	
	public static void cleanupTableSnapshotMapperJob(Job job) throws IOException {
		Configuration conf = job.getConfiguration();
		FileSystem fs = FileSystem.get(conf);
		String table = conf.get(TableSnapshotInputFormat.INPUT_TABLE);
		String tableDir = FSUtils.getPath(new Path(FSUtils.getRootDir(conf), table));
		
		// This removes the snapshot directory that the record readers use as hbase.rootdir, so it
		// runs after the job's tasks finish.
		Path snapshot = new Path(SnapshotManager.getSnapshotName(tableDir));
		FSUtils.deleteDirectory(fs, snapshot);
	}
}
