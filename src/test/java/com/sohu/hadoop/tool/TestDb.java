/*
 * Gives the tests a JDBC URL and a matching DBConfigure for the same database, plus two helpers
 * that each open their own connection per call: exec runs update statements and rows reads a query
 * back as strings.
 */
package com.sohu.hadoop.tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The MariaDB database that driver.xml names (set up by .ci/run), for the tests. */
public class TestDb {
	public static final String URL = "jdbc:mysql://127.0.0.1:3306/front_uigs?user=uigs&password=uigs&useSSL=false&useUnicode=true&characterEncoding=utf8";

	public static DBConfigure conf() {
		return new DBConfigure("127.0.0.1", 3306, "front_uigs", "uigs", "uigs", DBConfigure.DBCharset.utf8);
	}

	public static void exec(String... sqls) throws Exception {
		// Statements run in the given order over one statement object, so a later one can rely on
		// an earlier drop or create.
		Connection c = DriverManager.getConnection(URL);
		Statement s = c.createStatement();
		for (String sql : sqls)
			s.executeUpdate(sql);
		c.close();
	}

	/** The rows of a query, each as its cells joined by "|". */
	public static List<String> rows(String sql) throws Exception {
		Connection c = DriverManager.getConnection(URL);
		ResultSet rs = c.createStatement().executeQuery(sql);
		ResultSetMetaData md = rs.getMetaData();
		List<String> out = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				sb.append(i > 1 ? "|" : "").append(rs.getString(i));
			out.add(sb.toString());
		}
		c.close();
		return out;
	}
}
