/*
 * Stand-in for SnapshotManager of the patched HDFS that the snapshot input format was written
 * for; the served Hadoop has no snapshots. Only the naming rule that the project calls is here.
 */
package org.apache.hadoop.hdfs.server.namenode;

public class SnapshotManager {

	/**
	 * The snapshot folder of a folder: /hbase/t1 gives /snapshot/hbase/t1.
	 */
	public static String getSnapshotName(String dir) {
		return "/snapshot" + dir;
	}
}
