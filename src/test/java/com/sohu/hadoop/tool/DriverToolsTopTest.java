/*
 * Runs the one-day pingback count with a limit of two rows on pv for pingback_count and checks
 * that the default order keeps the largest rows. run is shared with the ascending test: it sets
 * the paths, writes the logs, registers the limit and returns the report file.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The top step keeps static state for the JVM, so each order has its own test class (and JVM). */
public class DriverToolsTopTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File run(TemporaryFolder tmp) throws Exception {
		File logs = tmp.newFolder("logs"), out = tmp.newFolder("out");
		DriverTools.SetDfsPath(logs.getPath());
		DriverTools.SetHdfsPath(tmp.newFolder("hdfs").getPath());
		DriverTools.set("uigs.day.lognum", "1");
		LogFixture.write(logs, "demo", "20091027", "pb.2009102718.log", "web", "s1", "web", "s2", "video", "s1", "news", "s1",
				"news", "s2", "news", "s4");
		LogFixture.write(logs, "demo", "20091027", "pb.2009102719.log", "web", "s1", "news", "s3");
		// news comes to pv 4 over four suvs, web to pv 3 and video to pv 1, so keeping two rows
		// drops video.
		DriverTools.addLimited("pingback_count", "pv", 2);
		DriverTools.driver("20091027", "demo", DriverToolsTest.count(), "top", out.getPath());
		return new File(out, "pingback_count.20091027");
	}

	@Test
	public void largestFirst() throws Exception {
		// The kept rows are written largest first, under the column header.
		assertEquals(Arrays.asList("title\tpv\tuv", "news\t4\t4", "web\t3\t2"), LogFixture.read(run(tmp)));
	}
}
