/*
 * Runs HBaseUtils and the snapshot MapReduce path against one HBase mini cluster, started once for
 * all tests with its web UIs turned off. createLzoTableAndChangeMaxVersions checks table creation
 * and a per-family version change on data read back. mapReduceOverASnapshot writes a split table,
 * takes a snapshot through TableSnapshotMapReduceUtil, runs a map-only job over a key range and
 * one family, and checks that cleanup removes the snapshot. The last two tests check
 * TableSnapshotInputFormat alone: building a Scan from configuration keys, and refusing a root dir
 * outside HDFS.
 */
package com.evrovan.mapreduce;

import static org.junit.Assert.*;

import com.evrovan.dp.util.HBaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HBaseUtils and the snapshot input format on one HBase mini cluster (over a MiniDFSCluster). */
public class HBaseJobsTest {

	static HBaseTestingUtility util;
	static Configuration conf;
	static HBaseAdmin admin;
	/**
	 * put writes the same value under q in both families, so a scan limited to F can be told apart
	 * from a full one.
	 */
	static final byte[] F = Bytes.toBytes("f"), G = Bytes.toBytes("g");

	@BeforeClass
	public static void start() throws Exception {
		util = new HBaseTestingUtility();
		// Port -1 turns off the master and region server info servers.
		util.getConfiguration().setInt("hbase.master.info.port", -1);
		util.getConfiguration().setInt("hbase.regionserver.info.port", -1);
		// A single region server.
		util.startMiniCluster(1);
		conf = util.getConfiguration();
		admin = new HBaseAdmin(conf);
	}

	@AfterClass
	public static void stop() throws Exception {
		util.shutdownMiniCluster();
	}

	/** Writes each row key with family:value of its cells. */
	public static class RowMapper extends TableMapper<Text, Text> {
		protected void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException {
			// raw() holds each cell the scan returned; with the scan limited to F there is one
			// line per row.
			for (KeyValue kv : value.raw())
				context.write(new Text(Bytes.toString(row.get())), new Text(Bytes.toString(kv.getFamily()) + ":" + Bytes.toString(kv.getValue())));
		}
	}

	static void put(HTable t, String row, String value) throws IOException {
		Put p = new Put(Bytes.toBytes(row));
		p.add(F, Bytes.toBytes("q"), Bytes.toBytes(value));
		p.add(G, Bytes.toBytes("q"), Bytes.toBytes(value));
		t.put(p);
	}

	static String get(HTable t, String row) throws IOException {
		return Bytes.toString(t.get(new Get(Bytes.toBytes(row))).getValue(F, Bytes.toBytes("q")));
	}

	@Test
	public void createLzoTableAndChangeMaxVersions() throws Exception {
		// The first call creates the table and returns false. The second finds it and returns true
		// without applying its own families or version count, since the descriptor still shows LZO
		// and 3 versions.
		assertFalse(HBaseUtils.createTableIfNotExist(admin, "t_lzo", new byte[][] { F, G }, 3));
		assertTrue(HBaseUtils.createTableIfNotExist(admin, "t_lzo", new byte[][] { F }, 1));
		HColumnDescriptor f = admin.getTableDescriptor(Bytes.toBytes("t_lzo")).getFamily(F);
		assertEquals(Compression.Algorithm.LZO, f.getCompression());
		assertEquals(3, f.getMaxVersions());

		HTable t = new HTable(conf, "t_lzo");
		for (int i = 0; i < 50; i++)
			put(t, "row" + i, "value" + i);
		// Flushing writes the rows into store files, so the reads below come from LZO-compressed
		// files and not only from memory.
		admin.flush("t_lzo");
		assertEquals("value7", get(t, "row7"));

		// Only family f gets 5 versions while g keeps 3, and the data survives the descriptor
		// change.
		assertTrue(new HBaseUtils().modifyTableMaxVersion(admin, "t_lzo", "f", 5));
		assertEquals(5, admin.getTableDescriptor(Bytes.toBytes("t_lzo")).getFamily(F).getMaxVersions());
		assertEquals(3, admin.getTableDescriptor(Bytes.toBytes("t_lzo")).getFamily(G).getMaxVersions());
		assertEquals("value42", get(new HTable(conf, "t_lzo"), "row42"));
	}

	@Test
	public void mapReduceOverASnapshot() throws Exception {
		HTableDescriptor desc = new HTableDescriptor("t_snap");
		desc.addFamily(new HColumnDescriptor(F));
		desc.addFamily(new HColumnDescriptor(G));
		// Split key m gives the table two regions.
		admin.createTable(desc, new byte[][] { Bytes.toBytes("m") });
		HTable t = new HTable(conf, "t_snap");
		for (String row : new String[] { "a", "b", "c", "m", "n", "x" })
			put(t, row, "v" + row);
		admin.flush("t_snap");
		Thread.sleep(2000);

		Job job = new Job(new Configuration(conf));
		// The start row is inclusive and the stop row exclusive, so of a, b, c, m, n and x only b,
		// c, m and n fall in [b, x). With F alone each gives one line, as the final assertion
		// checks.
		Scan scan = new Scan(Bytes.toBytes("b"), Bytes.toBytes("x"));
		scan.addFamily(F);
		// The snapshot is taken here, since its directory exists before the job runs.
		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("t_snap", scan, RowMapper.class, Text.class, Text.class, job, false);
		job.setNumReduceTasks(0);
		Path out = new Path("/snapjob-out");
		FileOutputFormat.setOutputPath(job, out);
		FileSystem fs = FileSystem.get(conf);
		// The snapshot path is /snapshot, then the path part of hbase.rootdir with scheme and
		// authority stripped, then the table name; a rootdir path of /hbase gives
		// /snapshot/hbase/t_snap.
		String snapshot = "/snapshot" + conf.get("hbase.rootdir").replaceFirst("hdfs://[^/]*", "") + "/t_snap";
		assertTrue(fs.exists(new Path(snapshot)));
		assertTrue(job.waitForCompletion(true));
		TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
		assertFalse(fs.exists(new Path(snapshot)));

		List<String> lines = new ArrayList<String>();
		// Only part- files hold map output; other entries in the output directory are skipped.
		for (FileStatus part : fs.listStatus(out)) {
			if (!part.getPath().getName().startsWith("part-"))
				continue;
			BufferedReader r = new BufferedReader(new InputStreamReader(fs.open(part.getPath())));
			for (String l; (l = r.readLine()) != null;)
				lines.add(l);
			r.close();
		}
		// Parts are read in listing order, so the lines are sorted before comparing.
		Collections.sort(lines);
		assertEquals("[b\tf:vb, c\tf:vc, m\tf:vm, n\tf:vn]", lines.toString());

		// A second init on the same table must throw IOException; if it succeeds, the test fails
		// with the lock message.
		try {
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("t_snap", new Scan(), RowMapper.class, Text.class, Text.class,
					new Job(new Configuration(conf)), false);
			fail("the table's lock is still held");
		} catch (IOException expected) {
		}
	}

	@Test
	public void scanFromTheScanKeys() {
		// false loads no default resources, so only the keys set below are present.
		Configuration c = new Configuration(false);
		c.set(TableSnapshotInputFormat.SCAN_COLUMN_FAMILY, "f");
		c.set(TableSnapshotInputFormat.SCAN_MAXVERSIONS, "2");
		c.set(TableSnapshotInputFormat.SCAN_CACHEDROWS, "7");
		c.set(TableSnapshotInputFormat.SCAN_TIMERANGE_START, "10");
		c.set(TableSnapshotInputFormat.SCAN_TIMERANGE_END, "20");
		TableSnapshotInputFormat format = new TableSnapshotInputFormat();
		format.setConf(c);
		Scan s = format.getScan();
		assertTrue(s.getFamilyMap().containsKey(F));
		assertEquals(2, s.getMaxVersions());
		assertEquals(7, s.getCaching());
		assertEquals(10, s.getTimeRange().getMin());
	}

	@Test
	public void readerRefusesARootdirThatIsNotHdfs() throws Exception {
		Configuration c = new Configuration(conf);
		c.set(TableSnapshotInputFormat.INPUT_TABLE, "t_snap");
		// A file: rootdir must make createRecordReader throw IllegalArgumentException with a
		// message beginning "wrong format". Empty start and end keys give the split's region the
		// whole key range.
		c.set("hbase.rootdir", "file:///tmp/hbase-root");
		c.set("hbase.snapshot.mapreduce.tmpdir", System.getProperty("java.io.tmpdir") + "/snapshot-reader-wal");
		TableSnapshotInputFormat format = new TableSnapshotInputFormat();
		format.setConf(c);
		TableSplit split = new TableSplit(Bytes.toBytes("t_snap"), new HRegionInfo(desc(), new byte[0], new byte[0]), "localhost");
		try {
			format.createRecordReader(split, new TaskAttemptContext(c, new TaskAttemptID()));
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("wrong format"));
		}
	}

	/**
	 * A one-family descriptor used only to build the split's region; no table is created from it.
	 */
	static HTableDescriptor desc() {
		HTableDescriptor d = new HTableDescriptor("t_snap");
		d.addFamily(new HColumnDescriptor(F));
		return d;
	}
}
