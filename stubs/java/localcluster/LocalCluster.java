/*
 * A launcher of the hosts that RegionBalancer.main names, from the served Hadoop and HBase jars,
 * for a by-hand run on one machine: a NameNode on port 8020, two DataNodes (one on 127.0.0.2, one
 * on 127.0.0.1, the region server's host), ZooKeeper on 2181, and HBase (a master and one region
 * server) with hbase.rootdir hdfs://namenode.example:8020/hbase. It stays up until stopped.
 * Usage: LocalCluster [dataDir]   (namenode.example and zk1..3.example must name 127.0.0.1)
 */
package localcluster;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.net.StandardSocketFactory;

public class LocalCluster {

	/**
	 * RPC sockets bound to the address in localcluster.bind.address: the NameNode registers a
	 * DataNode under the address its RPC comes from.
	 */
	public static class BoundSocketFactory extends StandardSocketFactory implements Configurable {
		private Configuration conf;
		private String address;

		public Socket createSocket() throws IOException {
			Socket s = super.createSocket();
			s.bind(new InetSocketAddress(address, 0));
			return s;
		}

		public void setConf(Configuration conf) {
			this.conf = conf;
			this.address = conf.get("localcluster.bind.address");
		}

		public Configuration getConf() {
			return conf;
		}

		// the RPC client cache is keyed by factory: one per bound address
		public boolean equals(Object o) {
			return o instanceof BoundSocketFactory && address.equals(((BoundSocketFactory) o).address);
		}

		public int hashCode() {
			return address.hashCode();
		}
	}

	public static NameNode startNameNode(Configuration conf, File dir) throws IOException {
		conf.set("dfs.name.dir", new File(dir, "name").getPath());
		conf.set("dfs.http.address", "127.0.0.1:0");
		NameNode.format(conf);
		return NameNode.createNameNode(new String[0], conf);
	}

	/** A DataNode that listens on ip and registers with the NameNode from it. */
	public static DataNode startDataNode(Configuration conf, String ip, File dir) throws IOException {
		Configuration c = new Configuration(conf);
		c.set("dfs.data.dir", new File(dir, "data-" + ip).getPath());
		c.set("dfs.datanode.address", ip + ":0");
		c.set("dfs.datanode.http.address", ip + ":0");
		c.set("dfs.datanode.ipc.address", ip + ":0");
		c.set("hadoop.rpc.socket.factory.class.default", BoundSocketFactory.class.getName());
		c.set("localcluster.bind.address", ip);
		return DataNode.createDataNode(new String[0], c);
	}

	public static MiniZooKeeperCluster startZooKeeper(Configuration conf, int port, File dir) throws Exception {
		MiniZooKeeperCluster zk = new MiniZooKeeperCluster();
		zk.setClientPort(port);
		conf.setInt("hbase.zookeeper.property.clientPort", zk.startup(new File(dir, "zk")));
		return zk;
	}

	public static LocalHBaseCluster startHBase(Configuration conf) throws Exception {
		conf.setBoolean("hbase.cluster.distributed", true);
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		LocalHBaseCluster hbase = new LocalHBaseCluster(conf, 1, 1);
		hbase.startup();
		return hbase;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/local-hbase-cluster");
		Configuration conf = HBaseConfiguration.create();
		conf.set("fs.default.name", "hdfs://namenode.example:8020");
		conf.set("hbase.rootdir", "hdfs://namenode.example:8020/hbase");
		conf.set("hbase.zookeeper.quorum", "zk1.example,zk2.example,zk3.example");
		conf.setInt("dfs.replication", 1);
		conf.setInt("dfs.heartbeat.interval", 1);
		NameNode nn = startNameNode(conf, dir);
		startDataNode(conf, "127.0.0.2", dir);
		startDataNode(conf, "127.0.0.1", dir);
		startZooKeeper(conf, 2181, dir);
		startHBase(conf);
		System.out.println("local cluster up: hdfs://namenode.example:8020, ZooKeeper 2181; stop with Ctrl-C");
		nn.join();
	}
}
