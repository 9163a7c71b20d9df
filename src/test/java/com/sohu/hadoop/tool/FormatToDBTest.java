/*
 * Checks that FormatToDB.newToDB turns aggregated reducer output into database tables or local
 * files, and that ToolKits.formatToDB builds report tables from rows of key-value data. setUp
 * drops the tables and writes two part files. Each line in them is table::title, then a tab, then
 * comma-separated column:value pairs. Every test loads them with its own DBConfigure or output
 * folder and reads the result back through TestDb.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatToDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileSystem fs;
	private Path result;

	@Before
	public void setUp() throws Exception {
		TestDb.exec("drop table if exists fdb_pv", "drop table if exists fdb_other", "drop table if exists rpt",
				"drop table if exists testReportData");
		fs = FileSystem.getLocal(new Configuration());
		File dir = tmp.newFolder("result");
		// the aggregated format that ToolsMultiColReducer writes; the second pv row brings a new column
		Files.write(new File(dir, "part-r-00000").toPath(),
				"fdb_pv::a+b\tpv:3,click:1\nfdb_pv::%E4%B8%AD\tpv:2,newcol:7\n".getBytes("UTF-8"));
		// SPECIAL_CASE_BD marks an escaped double colon inside a column name, which the loader
		// turns back into the column x::y.
		Files.write(new File(dir, "part-r-00001").toPath(),
				("fdb_other::t\tx" + HadoopTools.SPECIAL_CASE_BD + "y:4\n").getBytes("UTF-8"));
		result = new Path(dir.getPath());
	}

	@Test
	public void newToDBCreatesTablesAndAddsColumns() throws Exception {
		DBConfigure db = TestDb.conf();
		// ratio is click divided by pv with four decimals, so 1/3 gives 0.3333 and 0/2 gives
		// 0.0000; src and one are filled from the expressions given.
		db.addPerValueColumn("fdb_pv", "ratio", "click/pv");
		db.addColumn("fdb_pv", "src", "'web'", DBConfigure.ColumnType.varchar);
		db.addColumn("fdb_pv", "one", "1", DBConfigure.ColumnType.integer);
		FormatToDB.newToDB("20091027", db, null, result, fs);
		// The second load of the same day still leaves one row per title, because the day's rows
		// are cleared before they are inserted again.
		FormatToDB.newToDB("20091027", db, null, result, fs);
		// The + in a+b decodes to a space and the percent-encoded title decodes to its character;
		// newcol is added for the second row, and columns a row lacks hold 0.
		assertEquals(Arrays.asList("a b|20091027|3|1|0|0.3333|web|1", "\u4e2d|20091027|2|0|7|0.0000|web|1"),
				TestDb.rows("select title,date,pv,click,newcol,ratio,src,one from fdb_pv order by pv desc"));
		assertEquals(Arrays.asList("t|4"), TestDb.rows("select title,`x::y` from fdb_other"));
		// The date column is created as varchar when no date type is set.
		assertEquals(Arrays.asList("varchar"), TestDb.rows("select data_type from information_schema.columns "
				+ "where table_schema='front_uigs' and table_name='fdb_pv' and column_name='date'"));
	}

	@Test
	public void datetimeColumnAndNoClearing() throws Exception {
		DBConfigure db = TestDb.conf();
		db.setDateColName("day");
		db.setDateType(DBConfigure.DateType.datetime);
		// With clearing off, the second load adds duplicate rows, and the ten-digit date is stored
		// as that hour in the datetime column day.
		db.setClearOfDate(false);
		FormatToDB.newToDB("2009102710", db, null, result, fs);
		FormatToDB.newToDB("2009102710", db, null, result, fs);
		assertEquals(Arrays.asList("t|2009-10-27 10:00:00.0|4", "t|2009-10-27 10:00:00.0|4"),
				TestDb.rows("select title,day,`x::y` from fdb_other"));
	}

	@Test
	public void latin1TablesHoldGbkBytes() throws Exception {
		DBConfigure db = TestDb.conf();
		// With latin1 the title is stored as its GBK bytes, and TableTransform reads them back as
		// the character again.
		db.setDbCharset(DBConfigure.DBCharset.latin1);
		FormatToDB.newToDB("20091027", db, null, result, fs);
		assertEquals(Arrays.asList("D6D0"), TestDb.rows("select hex(title) from fdb_pv where pv=2"));

		TableToMailConfigure t = new TableToMailConfigure("T", "fdb_pv", db);
		t.addShowColumn("title", "Title");
		t.setWhereExpression("where pv=2");
		assertTrue(TableTransform.getMDSDataFromTable(t).contains("1\t\u4e2d\n"));
	}

	@Test
	public void localOutputFiles() throws Exception {
		File out = tmp.newFolder("out");
		// With no database and an output folder, each table is written to table.date with a title
		// column followed by the column names sorted, and missing values are 0.
		FormatToDB.newToDB("20091027", null, out.getPath(), result, fs);
		assertEquals(Arrays.asList("title\tclick\tnewcol\tpv", "a b\t1\t0\t3", "\u4e2d\t0\t7\t2"),
				Files.readAllLines(new File(out, "fdb_pv.20091027").toPath()));
		assertEquals(Arrays.asList("title\tx::y", "t\t4"), Files.readAllLines(new File(out, "fdb_other.20091027").toPath()));
	}

	@Test
	public void reportTablesFromReportData() throws Exception {
		// Each report row holds a date, a product id, a table::title::column key and a value; only
		// rows of the given day and product reach rpt, and t%3D2 decodes to t=2.
		TestDb.exec("create table testReportData (id int auto_increment primary key, date varchar(200), "
				+ "productid varchar(200), k varchar(2000), v int)",
				"insert into testReportData (date,productid,k,v) values ('20091027','test','rpt::t1::pv',3),"
						+ "('20091027','test','rpt::t1::click',1),('20091027','test','rpt::t%3D2::pv',5),"
						+ "('20091026','test','rpt::old::pv',9)");
		ToolKits.formatToDB("20091027", "test", TestDb.conf());
		assertEquals(Arrays.asList("t1|3|1", "t=2|5|0"), TestDb.rows("select title,pv,click from rpt order by title"));

		TestDb.exec("update testReportData set v=v+10");
		// Run again after the update, the day's values are replaced rather than added to, giving
		// 13 and 11.
		ToolKits.formatToDB("20091027", "test", "", "com.mysql.jdbc.Driver", TestDb.URL);
		assertEquals(Arrays.asList("t1|13|11", "t=2|15|0"), TestDb.rows("select title,pv,click from rpt order by title"));
	}

	@Test
	public void reportDataRerunClearsTheDayByTheRenamedDateColumn() throws Exception {
		TestDb.exec("create table testReportData (id int auto_increment primary key, date varchar(200), "
				+ "productid varchar(200), k varchar(2000), v int)",
				"insert into testReportData (date,productid,k,v) values ('20091027','test','rpt::t1::pv',3),"
						+ "('20091027','test','rpt::t2::pv',5)");
		DBConfigure db = TestDb.conf();
		// Rerunning the day with a renamed date column still clears it by statdate, so each title
		// appears once.
		db.setDateColName("statdate");
		ToolKits.formatToDB("20091027", "test", db);
		ToolKits.formatToDB("20091027", "test", db);
		assertEquals(Arrays.asList("t1|20091027|3", "t2|20091027|5"),
				TestDb.rows("select title,statdate,pv from rpt order by title"));
	}
}
