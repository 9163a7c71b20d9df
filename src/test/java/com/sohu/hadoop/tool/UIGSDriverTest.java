/*
 * Runs UIGSDriver end to end on the local job runner over log files written into a temporary
 * folder, and checks each output target: tab-separated files in an output folder, tables in the
 * test database, the demoReportData key/value table, chained steps, and refused runs. Before every
 * test, setUp points the driver's local and HDFS paths into the temporary folder and writes one
 * day of logs in two hourly files. Each test then calls one driver overload and reads back what it
 * wrote.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UIGSDriverTest {

	/** Counts pingback lines per product: pv, and uv per suv, into the table uigs_count. */
	public static class CountMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, IntWritable> {
		/**
		 * Each input line is parsed into a PBObject; a line without a uigs_productid parameter
		 * emits nothing.
		 */
		public void map(LongWritable key, Text value, OutputCollector<Text, IntWritable> out, Reporter r) {
			PBObject pb = ToolKits.getPBObject(value.toString());
			Object product = ToolKits.getParameterHmFromPBString(pb.getPingbackString()).get("uigs_productid");
			// With the fixture, web arrives three times from suv s1, s2 and s1, so its pv is 3 and
			// its uv 2; video arrives once and gets 1 and 1.
			if (product != null)
				ToolKits.uigsWrite(product.toString(), "pv", "uigs_count", "uv", true, pb.getSuv(), out);
		}
	}

	/** A second step: reads the first step's "key\tcount" lines and moves them to the table uigs_chain. */
	public static class ChainMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, IntWritable> {
		public void map(LongWritable key, Text value, OutputCollector<Text, IntWritable> out, Reporter r) throws IOException {
			// Splits on the tab, renames uigs_count to uigs_chain wherever it occurs in the key,
			// and parses the count back to an int; a line without a tab or with a non-numeric
			// count throws.
			String[] kv = value.toString().split("\t");
			out.collect(new Text(kv[0].replace("uigs_count", "uigs_chain")), new IntWritable(Integer.parseInt(kv[1])));
		}
	}

	/** Any existing jar serves as the job jar for the local runner. */
	static final String JAR = JobConf.class.getProtectionDomain().getCodeSource().getLocation().getPath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so that a test can add more files to the same day's log folder.
	 */
	private File logs;

	@Before
	public void setUp() throws Exception {
		logs = tmp.newFolder("logs");
		// The driver's paths are set through static calls, so each test resets them to its own
		// temporary folders.
		UIGSDriver.SetDfsPath(logs.getPath());
		UIGSDriver.SetHdfsPath(tmp.newFolder("hdfs").getPath());
		UIGSDriver.set("uigs.day.lognum", "1");
		// Hour 18 of 20091027 holds three pingbacks given as product/suv pairs (web s1, web s2,
		// video s1), and hour 19 holds one more (web s1).
		LogFixture.write(logs, "demo", "20091027", "pb.2009102718.log", "web", "s1", "web", "s2", "video", "s1");
		LogFixture.write(logs, "demo", "20091027", "pb.2009102719.log", "web", "s1");
	}

	static MapRedConfigure step(Class<? extends Mapper> mapper) {
		MapRedConfigure c = new MapRedConfigure();
		c.setMapperClass(mapper);
		return c;
	}

	static List<String> sorted(List<String> lines) {
		// The first line is the header, so only the rows after it are sorted, in the caller's own
		// list; an empty list makes subList(1, 0) throw.
		Collections.sort(lines.subList(1, lines.size()));
		return lines;
	}

	@Test
	public void dayIntoLocalFiles() throws Exception {
		File out = tmp.newFolder("out");
		// With the file-output overload, the result lands in a file named after the table,
		// uigs_count: a header, then one title, date, uv, pv row per product.
		UIGSDriver.driver("20091027", "demo", new MapRedConfigure[] { step(CountMapper.class) }, JAR, out.getPath());
		assertEquals(Arrays.asList("title\tdate\tuv\tpv", "video\t20091027\t1\t1", "web\t20091027\t2\t3"),
				sorted(LogFixture.read(new File(out, "uigs_count"))));
	}

	@Test
	public void dayIntoMySQLAndChainedSteps() throws Exception {
		TestDb.exec("drop table if exists uigs_count");
		// The table is dropped first, so this run has to create it; the select lists pv before uv,
		// which is why web reads 3|2 here.
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR, TestDb.conf());
		assertEquals(Arrays.asList("video|20091027|1|1", "web|20091027|3|2"),
				TestDb.rows("select title,date,pv,uv from uigs_count order by title"));

		File out = new File(tmp.getRoot(), "created/out");
		// The day folder is the HDFS root plus product, yyyyMM and yyyyMMdd; passing it in feeds
		// the same logs to a two-step chain, whose output file is named after the second step's
		// table, uigs_chain, in a folder that does not exist until the run.
		String day = UIGSDriver.GetHdfsPath() + "demo/200910/20091027";
		UIGSDriver.driver(new String[] { day }, "demo", "20091027",
				new MapRedConfigure[] { step(CountMapper.class), step(ChainMapper.class) }, JAR, out.getPath());
		assertEquals(Arrays.asList("title\tdate\tuv\tpv", "video\t20091027\t1\t1", "web\t20091027\t2\t3"),
				sorted(LogFixture.read(new File(out, "uigs_chain"))));
	}

	@Test
	public void reportDataLoad() throws Exception {
		TestDb.exec("drop table if exists demoReportData", "drop table if exists uigs_count");
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR);
		// With only the two hourly files in the day folder, the run leaves demoReportData
		// uncreated.
		assertEquals(Arrays.asList("0"), TestDb.rows("select count(*) from information_schema.tables where table_name='demoReportData'"));

		// Twenty-two empty files for hours 2 to 23 bring the day folder to 24 log files before the
		// next runs.
		for (int i = 2; i < 24; i++)
			LogFixture.write(logs, "demo", "20091027", "empty." + i + ".log");
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR);
		// The second run of the same day still leaves one row per key with unchanged values, so a
		// rerun replaces the day's rows rather than adding to them.
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR);
		List<String> expected = Arrays.asList("20091027|demo|uigs_count::video::pv|1", "20091027|demo|uigs_count::video::uv|1",
				"20091027|demo|uigs_count::web::pv|3", "20091027|demo|uigs_count::web::uv|2");
		assertEquals(expected, TestDb.rows("select date,productid,k,v from demoReportData order by k"));

		// formatToDB turns the day's key/value rows back into uigs_count, one row per product with
		// its pv and uv.
		ToolKits.formatToDB("20091027", "demo", TestDb.conf());
		assertEquals(Arrays.asList("video|1|1", "web|3|2"), TestDb.rows("select title,pv,uv from uigs_count order by title"));

		// a day folder without logs runs nothing and keeps the day's rows
		new File(UIGSDriver.GetHdfsPath() + "demo/200910/20091028").mkdirs();
		TestDb.exec("insert into demoReportData (date,productid,k,v) values ('20091028','demo','uigs_count::web::pv',5)");
		UIGSDriver.driver("20091028", "demo", CountMapper.class, JAR);
		assertEquals(Arrays.asList("1"), TestDb.rows("select count(*) from demoReportData where date='20091028'"));
	}

	@Test
	public void refusedRuns() throws Exception {
		File out = tmp.newFolder("refused");
		// Each run from here on is refused: a date with letters, a relative output path (nothing
		// is created under the working directory), and a step with no mapper.
		UIGSDriver.driver("2009ab27", "demo", CountMapper.class, JAR, out.getPath());
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR, "relative/out");
		assertFalse(new File("relative").exists());
		// Alerts are counted from the number already recorded, because earlier tests may have
		// raised some too.
		int before = LogFixture.alerts(0).size();
		UIGSDriver.driver("20091027", "demo", new MapRedConfigure[] { new MapRedConfigure() }, JAR, out.getPath());
		List<String> alerts = LogFixture.alerts(before + 1);
		assertTrue(alerts.toString(), alerts.get(alerts.size() - 1).contains("]:" + JAR + ",demo,Job/faild!"));

		// an hour of a day without a local folder, and a database that refuses the login
		UIGSDriver.driver("2009102918", "demo", CountMapper.class, JAR, out.getPath());
		UIGSDriver.driver("20091027", "demo", CountMapper.class, JAR,
				new DBConfigure("127.0.0.1", 3306, "front_uigs", "uigs", "wrong", DBConfigure.DBCharset.utf8));
		// Each of the two runs adds exactly one alert: the hour with no local folder reports
		// inputPath/is/null, and the refused login shows up as a failed job.
		alerts = LogFixture.alerts(before + 3);
		assertEquals(before + 3, alerts.size());
		assertTrue(alerts.get(before + 1), alerts.get(before + 1).contains("]:" + JAR + ",demo,inputPath/is/null"));
		assertTrue(alerts.get(before + 2), alerts.get(before + 2).contains("]:" + JAR + ",demo,Job/faild!"));
		// None of the refused runs wrote anything into the output folder.
		assertEquals(0, out.list().length);
	}
}
