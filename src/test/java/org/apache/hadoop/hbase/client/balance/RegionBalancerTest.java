package org.apache.hadoop.hbase.client.balance;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import localcluster.LocalCluster;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RegionBalancer on the launcher's hosts: HDFS with datanodes on 127.0.0.2 and 127.0.0.1, ZooKeeper, HBase. */
public class RegionBalancerTest {

	static Configuration conf;
	static File dir;
	static LocalHBaseCluster hbase;
	static FileSystem fs;

	/**
	 * Polls the namenode's datanode report every 200 ms, up to 100 times (about 20 s), and returns
	 * without failing if fewer than n register; the assertions that follow catch that case.
	 */
	static void waitForDatanodes(int n) throws Exception {
		for (int i = 0; i < 100 && ((DistributedFileSystem) FileSystem.get(conf)).getDataNodeStats().length < n; i++)
			Thread.sleep(200);
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("region-balancer").toFile();
		conf = HBaseConfiguration.create();
		conf.set("fs.default.name", "hdfs://127.0.0.1:0");
		// Replication 1 keeps each block on one datanode, so its host is unambiguous, and a
		// 1-second heartbeat makes a new datanode show up quickly.
		conf.setInt("dfs.replication", 1);
		conf.setInt("dfs.heartbeat.interval", 1);
		conf.setInt("hbase.master.port", 0);
		conf.setInt("hbase.regionserver.port", 0);
		// The namenode binds any free port for port 0, and its bound port replaces the 0, so
		// hbase.rootdir and every later client point at the live namenode.
		conf.set("fs.default.name", "hdfs://127.0.0.1:" + LocalCluster.startNameNode(conf, dir).getNameNodeAddress().getPort());
		conf.set("hbase.rootdir", conf.get("fs.default.name") + "/hbase");
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		fs = FileSystem.get(conf);
		LocalCluster.startDataNode(conf, "127.0.0.2", dir);
		waitForDatanodes(1);
		// Binds port 0 to get a free port number, then releases it for ZooKeeper to use.
		ServerSocket free = new ServerSocket(0);
		int zkPort = free.getLocalPort();
		free.close();
		LocalCluster.startZooKeeper(conf, zkPort, dir);
		// HBase starts last because it needs both the HDFS root dir and the ZooKeeper port set
		// above.
		hbase = LocalCluster.startHBase(conf);
	}

	@AfterClass
	public static void stop() {
		hbase.shutdown();
	}

	@Test
	public void movesStoreFileBlocksToTheRegionServersDatanode() throws Exception {
		HBaseAdmin admin = new HBaseAdmin(conf);
		HTableDescriptor desc = new HTableDescriptor("t_bal");
		desc.addFamily(new HColumnDescriptor("f"));
		admin.createTable(desc);
		HTable table = new HTable(conf, "t_bal");
		byte[] value = new byte[1000];
		// 1300 rows of 1000-byte values come to about 1.3 MB, enough for the flushed store file to
		// pass the 1,000,000-byte check below.
		for (int i = 0; i < 1300; i++) {
			Put p = new Put(Bytes.toBytes(String.format("row%05d", i)));
			p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), value);
			table.put(p);
		}
		table.flushCommits();
		admin.flush("t_bal");
		FileStatus storeFile = null;
		// The flush writes the store file in the background, so the glob is polled every 200 ms
		// for up to about 20 s.
		for (int i = 0; i < 100 && storeFile == null; i++) {
			Thread.sleep(200);
			FileStatus[] files = fs.globStatus(new Path("/hbase/t_bal/*/f/*"));
			if (files != null && files.length > 0 && files[0].getLen() >= 1000000)
				storeFile = files[0];
		}
		assertNotNull(storeFile);
		assertEquals("127.0.0.2", hosts(storeFile));

		LocalCluster.startDataNode(conf, "127.0.0.1", dir);
		waitForDatanodes(2);
		assertEquals(RegionBalancer.NO_MOVE_PROGRESS, ToolRunner.run(conf, new RegionBalancer(conf), new String[0]));
		for (int i = 0; i < 50 && !hosts(storeFile).contains("127.0.0.1"); i++)
			Thread.sleep(200);
		assertTrue(hosts(storeFile), hosts(storeFile).contains("127.0.0.1"));
		// The run leaves no lock file behind.
		assertFalse(fs.exists(new Path("/system/balancer.id")));
	}

	private static String hosts(FileStatus f) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (BlockLocation b : fs.getFileBlockLocations(f, 0, f.getLen()))
			for (String name : b.getNames())
				sb.append(sb.length() > 0 ? "," : "").append(name.substring(0, name.indexOf(':')));
		return sb.toString();
	}

	@Test
	public void refusesBadArgumentsAndASecondBalancer() throws Exception {
		// A non-numeric threshold and a missing value are both rejected as illegal arguments.
		assertEquals(RegionBalancer.ILLEGAL_ARGS, ToolRunner.run(conf, new RegionBalancer(conf), new String[] { "-threshold", "x" }));
		assertEquals(RegionBalancer.ILLEGAL_ARGS, ToolRunner.run(conf, new RegionBalancer(conf), new String[] { "-threshold" }));
		Path lock = new Path("/system/balancer.id");
		// Holding /system/balancer.id open makes a new run see another balancer as running, and
		// that run must leave the file in place.
		FSDataOutputStream held = fs.create(lock);
		try {
			assertEquals(RegionBalancer.ALREADY_RUNNING, ToolRunner.run(conf, new RegionBalancer(conf), new String[0]));
			assertTrue(fs.exists(lock));
			// Even with the lock held, a threshold of 200 gives ILLEGAL_ARGS, so arguments are
			// checked before the lock, and the lock still stays.
			assertEquals(RegionBalancer.ILLEGAL_ARGS, ToolRunner.run(conf, new RegionBalancer(conf), new String[] { "-threshold", "200" }));
			assertTrue(fs.exists(lock));
		} finally {
			try {
				// An exception from close is swallowed, so a failure above is the one that gets
				// reported.
				held.close();
			} catch (Exception gone) {
			}
		}
	}
}
