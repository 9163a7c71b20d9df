/*
 * Runs the pingback count driver end to end on local folders. setUp points the log root and the
 * job's file system root into a temporary folder and writes three log files across two days. Each
 * test runs a DriverTools entry point: by day or hour into local report files or a database, over
 * several days, into a given path, or into a custom result. It then checks the report lines, the
 * list of input files, or the alert lines written for runs that are refused or fail.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import com.sohu.hadoop.tool.example.PingbackCount;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriverToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File logs, out;

	@Before
	public void setUp() throws Exception {
		logs = tmp.newFolder("logs");
		out = tmp.newFolder("out");
		// These are static setters, so every test sets them again for its own temporary folder.
		DriverTools.SetDfsPath(logs.getPath());
		DriverTools.SetHdfsPath(tmp.newFolder("hdfs").getPath());
		DriverTools.set("uigs.day.lognum", "1");
		// The arguments after the file name come in product and suv pairs: hour 18 of the first
		// day holds web s1, web s2 and video s1, hour 19 one web s1, and the next day one web s3.
		LogFixture.write(logs, "demo", "20091027", "pb.2009102718.log", "web", "s1", "web", "s2", "video", "s1");
		LogFixture.write(logs, "demo", "20091027", "pb.2009102719.log", "web", "s1");
		LogFixture.write(logs, "demo", "20091028", "pb.2009102810.log", "web", "s3");
	}

	static MapReduceConfigure[] count() {
		MapReduceConfigure c = new MapReduceConfigure();
		c.setMapperClass(PingbackCount.CountMapper.class);
		return new MapReduceConfigure[] { c };
	}

	private List<String> sortedReport(String name) throws Exception {
		List<String> lines = LogFixture.read(new File(out, name));
		// The first line is the column header and stays in place; only the data lines are sorted,
		// so the checks do not depend on the order the driver writes them in.
		Collections.sort(lines.subList(1, lines.size()));
		return lines;
	}

	@Test
	public void dayIntoLocalFiles() throws Exception {
		DriverTools.driver("20091027", "demo", count(), "count", out.getPath());
		// Across both hour files web has three lines from two suvs, giving pv 3 and uv 2, and
		// video has one line, giving pv 1 and uv 1.
		assertEquals(Arrays.asList("title\tpv\tuv", "video\t1\t1", "web\t3\t2"), sortedReport("pingback_count.20091027"));
		List<String> files = sortedReport("pingback_file.20091027");
		assertEquals(3, files.size());
		// The listed path lies under the hdfs folder, not the log folder, in the product, month,
		// day layout, and the hour 18 file is counted at 3 lines.
		assertTrue(files.get(1), files.get(1).matches("file:.*/hdfs/demo/200910/20091027/pb.2009102718.log\t3"));
		assertTrue(files.get(2), files.get(2).endsWith("/pb.2009102719.log\t1"));
	}

	@Test
	public void dayIntoMySQL() throws Exception {
		TestDb.exec("drop table if exists pingback_count", "drop table if exists pingback_file");
		// This form takes the mapper class and a database configuration and stores pv and uv per
		// title, together with the day, in pingback_count.
		DriverTools.driver("20091027", "demo", PingbackCount.CountMapper.class, "count", TestDb.conf());
		assertEquals(Arrays.asList("video|20091027|1|1", "web|20091027|3|2"),
				TestDb.rows("select title,date,pv,uv from pingback_count order by title"));
	}

	@Test
	public void hourAndSeveralDays() throws Exception {
		// A ten-digit date selects one hour, so only the hour 18 file is read and web has pv 2.
		DriverTools.driver("2009102718", "demo", count(), "count", out.getPath());
		assertEquals(Arrays.asList("title\tpv\tuv", "video\t1\t1", "web\t2\t2"), sortedReport("pingback_count.2009102718"));
		// The days are combined under the label passed second, so web gains s3 and reaches pv 4
		// and uv 3.
		DriverTools.multiDaysDriver(new String[] { "20091027", "20091028" }, "2009", "demo", count(), "count", out.getPath());
		assertEquals(Arrays.asList("title\tpv\tuv", "video\t1\t1", "web\t4\t3"), sortedReport("pingback_count.2009"));
	}

	@Test
	public void stepOutputAtAnHdfsPath() throws Exception {
		String day = DriverTools.GetHdfsPath() + "demo/200910/20091027";
		DriverTools.driver("20091027", "demo", count(), "count", out.getPath());
		Path result = new Path(tmp.getRoot().getPath(), "result");
		// Given input folders and a Path, the driver leaves the raw reducer output there; each key
		// joins the uv marker, table, title, field and suv, and the count follows a tab.
		DriverTools.driver(new String[] { day }, "demo", "20091027", count(), "count", result);
		List<String> lines = LogFixture.read(new File(result.toString(), "part-r-00000"));
		assertTrue(lines.toString(), lines.contains("uv(uv)::pingback_count::web::pv::s1\t2"));
		assertEquals(5, lines.size());

		String name = "driver-tools-test-" + System.nanoTime();
		// customDriver writes under a fixed CustomResult folder named by its last argument, so a
		// unique name keeps runs apart; a second run under the same name returns false.
		assertTrue(DriverTools.customDriver(new String[] { day }, "demo", "20091027", count(), "custom", name));
		assertEquals(lines, LogFixture.read(new File("/root/CustomResult/" + name, "part-r-00000")));
		assertFalse(DriverTools.customDriver(new String[] { day }, "demo", "20091027", count(), "custom", name));
		new File("/root/CustomResult/" + name, "part-r-00000").delete();

		// a result path that cannot be made (its parent is a file) is alerted, and the result is kept
		String job = "renamefail" + System.nanoTime();
		int before = LogFixture.alerts(0).size();
		// The parent of this result path is a plain file, so the run alerts Job/faild with the job
		// name and keeps its output in the day's temp folder under a name that starts with the
		// job.
		DriverTools.driver(new String[] { day }, "demo", "20091027", count(), job, new Path(tmp.newFile("plain").getPath(), "result"));
		List<String> alerts = LogFixture.alerts(before + 1);
		assertTrue(alerts.toString(), alerts.get(alerts.size() - 1).contains(":" + job + ",demo,Job/faild!"));
		// The job name carries nanoTime, so exactly one kept folder matches it.
		File[] kept = new File("/root/pb/temp/" + ToolKits.getTodayString()).listFiles((d, n) -> n.startsWith(job));
		assertEquals(1, kept.length);
		assertEquals(lines, LogFixture.read(new File(kept[0], "part-r-00000")));
		FileUtil.fullyDelete(kept[0]);
	}

	@Test
	public void refusedRunsStartNothing() throws Exception {
		File existing = tmp.newFolder("existing");
		// An output path that already exists is refused, and nothing is written into it.
		DriverTools.driver(new String[] { logs.getPath() }, "demo", "20091027", count(), "count", new Path(existing.getPath()));
		assertEquals(0, existing.list().length);
		// A date containing letters and an output folder that does not exist are refused as well,
		// and neither leaves a file behind.
		DriverTools.driver("2009ab27", "demo", count(), "count", out.getPath());
		DriverTools.driver("20091027", "demo", count(), "count", out.getPath() + "/missing");
		assertEquals(0, out.list().length);

		int before = LogFixture.alerts(0).size();
		// A configuration with no mapper fails as a job and an hour with no log file fails for
		// lack of input; each raises one alert, in call order.
		DriverTools.driver("20091027", "demo", new MapReduceConfigure[] { new MapReduceConfigure() }, "nomapper", out.getPath());
		DriverTools.driver("2009102723", "demo", count(), "nofiles", out.getPath());
		// alerts polls the alert log until it holds at least the given number of lines, which is
		// why each count check follows a wait.
		List<String> alerts = LogFixture.alerts(before + 2);
		assertEquals(before + 2, alerts.size());
		assertTrue(alerts.get(before), alerts.get(before).matches("OP_INFO_X_HADOOP_APP_MANAGE \"warning\\[.*\\]\\[20091027\\]:nomapper,demo,Job/faild!\""));
		assertTrue(alerts.get(before + 1), alerts.get(before + 1).contains(":nofiles,demo,inputPath/is/null"));

		// an hour of a day without a local folder, and an input that does not exist
		DriverTools.driver("2009102918", "pvinsight", count(), "nodir", out.getPath());
		DriverTools.driver(new String[] { new File(logs, "missing").getPath() }, "demo", "20091027", count(), "noinput",
				new Path(tmp.getRoot().getPath(), "noinput"));
		alerts = LogFixture.alerts(before + 4);
		assertEquals(before + 4, alerts.size());
		assertTrue(alerts.get(before + 2), alerts.get(before + 2).contains(":nodir,pvinsight,pvinsight/log/Num/is/0"));
		assertTrue(alerts.get(before + 3), alerts.get(before + 3).contains(":noinput,demo,Job/faild!"));
		assertEquals(0, out.list().length);
	}
}
