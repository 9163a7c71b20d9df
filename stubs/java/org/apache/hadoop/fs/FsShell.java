/*
 * Stand-in for the file system shell of the patched HDFS that the snapshot input format was
 * written for: only its "-snapshot <dir>" command, which the served shell lacks. The snapshot is a
 * copy of <dir> on the default file system at SnapshotManager.getSnapshotName(<dir>), replacing an
 * older one. Any other command returns -1.
 */
package org.apache.hadoop.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.SnapshotManager;

public class FsShell {

	private final Configuration conf;

	public FsShell(Configuration conf) {
		this.conf = conf;
	}

	public int run(String[] argv) throws IOException {
		if (argv.length != 2 || !"-snapshot".equals(argv[0]))
			return -1;
		FileSystem fs = FileSystem.get(conf);
		Path dir = new Path(argv[1]);
		Path snapshot = new Path(SnapshotManager.getSnapshotName(dir.toUri().getPath()));
		fs.delete(snapshot, true);
		fs.mkdirs(snapshot.getParent());
		return FileUtil.copy(fs, dir, fs, snapshot, false, conf) ? 0 : -1;
	}
}
