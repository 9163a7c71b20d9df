/*
 * Checks the two renderings of a table report, HTML rows for mail and a plain text form, both
 * built from the query that a TableToMailConfigure describes. fill loads tt_report once for the
 * class. conf shows the title, pv and a computed click/pv column for one day, ordered by pv.
 * Further tests check that connections are closed and that a missing database gives empty text.
 */
package com.sohu.hadoop.tool;

import static org.junit.Assert.*;

import com.sohu.hadoop.tool.Mail.SendMail;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableTransformTest {

	@BeforeClass
	public static void fill() throws Exception {
		TestDb.exec("drop table if exists tt_report",
				"create table tt_report (title varchar(200), pv int, click int, date varchar(20))",
				"insert into tt_report values ('<b>&q', 10, 5, '20090906'), ('w2', 20, 1, '20090906'), ('old', 99, 9, '20090905')");
	}

	static TableToMailConfigure conf() {
		TableToMailConfigure t = new TableToMailConfigure("[report]", "tt_report", TestDb.conf());
		t.addShowColumn("title", "Query");
		t.addShowColumn("pv", "PV");
		// A show column can be an expression, and its value prints with four decimals, so 1/20
		// gives 0.0500.
		t.addShowColumn("click/pv", "CTR");
		t.setWhereExpression("where date='20090906' order by pv desc");
		return t;
	}

	@Test
	public void html() {
		String html = TableTransform.getHTMLFromTable(conf());
		assertTrue(html, html.startsWith("[report]<table class=\"ta\" style=\"font-size:16px;\""));
		assertTrue(html, html.contains("<td>NO.</td><td>Query</td>\n<td>PV</td>\n<td>CTR</td>\n</tr>\n"));
		// Rows alternate white and grey backgrounds, and the title is HTML-escaped; the row of the
		// other day is filtered out.
		assertTrue(html, html.contains("<tr bgcolor=#ffffff><td>1</td><td>w2</td>\n<td>20</td>\n<td>0.0500</td>\n</tr>\n"
				+ "<tr bgcolor=#eeeeee><td>2</td><td>&lt;b&gt;&amp;q</td>\n<td>10</td>\n<td>0.5000</td>\n</tr>\n</table>"));
		assertFalse(html.contains(">old<"));
	}

	@Test
	public void mdsText() {
		// The text form wraps the report between <-- and -->, keeps the title unescaped and
		// separates columns with tabs.
		assertEquals("<--[report]\nNO.\tQuery\tPV\tCTR\n1\tw2\t20\t0.0500\n2\t<b>&q\t10\t0.5000\n-->\n",
				TableTransform.getMDSDataFromTable(conf()));
		// Several tables are joined with <br> between their text forms.
		assertEquals(TableTransform.getMDSDataFromTable(conf()) + "<br>" + TableTransform.getMDSDataFromTable(conf()),
				SendMail.getMDSBodyFromTable(new TableToMailConfigure[] { conf(), conf() }));
	}

	static int connections() throws Exception {
		// The status row comes back as name|value, and the count is the value part.
		return Integer.parseInt(TestDb.rows("show status like 'Threads_connected'").get(0).split("\\|")[1]);
	}

	@Test
	public void callsCloseTheirConnections() throws Exception {
		TableToMailConfigure bad = conf();
		// This query fails at the server, so the loop also covers closing on the error path.
		bad.setWhereExpression("order by nosuch");
		int before = connections();
		for (TableToMailConfigure t : new TableToMailConfigure[] { conf(), bad, conf(), bad }) {
			TableTransform.getHTMLFromTable(t);
			TableTransform.getMDSDataFromTable(t);
		}
		int after = connections();
		// Closed connections may take a moment to leave the server's count, so it is polled for up
		// to five seconds.
		for (int i = 0; i < 50 && after > before; i++) {
			Thread.sleep(100);
			after = connections();
		}
		assertTrue(after + " open, " + before + " before", after <= before);
	}

	@Test
	public void noDatabaseGivesNothing() {
		TableToMailConfigure t = conf();
		// Without a DBConfigure both renderings return the empty string instead of failing.
		t.setDbConf(null);
		assertEquals("", TableTransform.getHTMLFromTable(t));
		assertEquals("", TableTransform.getMDSDataFromTable(t));
	}
}
