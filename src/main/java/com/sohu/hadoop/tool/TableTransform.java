/*
 * Reads the table described by a TableToMailConfigure and renders it either as an HTML table for
 * mail or as tab-separated text wrapped in "<--" and "-->". Both renderers follow the same path.
 * They open a connection through ToolKits, build "select <columns> from <table>" plus the optional
 * extra clause from the configured column list, and emit a header row followed by one numbered row
 * per result row. For a latin1 database, cell text is re-decoded from ISO-8859-1 bytes as GBK.
 * Errors are printed, whatever has been built so far is returned, and the connection is always
 * closed in finally.
 */
package com.sohu.hadoop.tool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

/**
 * 用于将数据库里的表转换成html格式，方便邮件发送
 * 
 */
public class TableTransform {

	/**
	 * 
	 * Title <table class="ta" border="0" cellpadding="0" cellspacing="1"
	 * bordercolor="#000000" bgcolor="#cccccc">
	 * 
	 * <tr align="center" bgcolor="#ffffff"><td>1</td>
	 * <td>上海市</td><td>(1309,2160)</td><td>5</td> </tr></table>
	 * 
	 */
	public static String getHTMLFromTable(TableToMailConfigure tbmConf) {
		StringBuffer sb = new StringBuffer();
		Connection conn = null;
		try {
			// Without a database configuration nothing is queried and an empty string is returned.
			if (tbmConf.getDbConf() != null)	{
				conn = ToolKits.getConnection(tbmConf.getDbConf());
				DBConfigure.DBCharset strCode = tbmConf.getDbConf().getDbCharset();
				String sql = "";
				List<String[]> list = tbmConf.getColumnList();
				sb
						.append(tbmConf.getTitle())
						.append(
								"<table class=\"ta\" style=\"font-size:")
						.append(tbmConf.getFontSize())
						.append(
								"px;\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bordercolor=\"#000000\" bgcolor=\"#cccccc\">" +
										"<tr align=\"center\" style=\"font-weight:bold\" bgcolor=#eeeeee><td>NO.</td>");
				// The select list and the header cells are built in the same pass, so result
				// column i+1 lines up with header i.
				for (int i = 0; i < list.size(); i++) {
					String key = list.get(i)[0];
					String showName = list.get(i)[1];
					if (sql.equals("")) {
						sql = sql + "select " + key;
					} else {
						sql = sql + "," + key;
					}
					sb.append("<td>" + showName + "</td>\n");
				}
				sb.append("</tr>\n");
				sql = sql + " from " + tbmConf.getTableName();
				// The extra clause is skipped only when it is exactly empty.
				if(!tbmConf.getWhereExpression().equals(""))
					sql = sql + " " + tbmConf.getWhereExpression();
				PreparedStatement pstmt = conn.prepareStatement(sql);
				ResultSet rs = pstmt.executeQuery();
				int num = 0;
				// num counts rows from 1 and drives both the NO. cell and the row color. With the
				// default two colors, row 1 gets "#ffffff", row 2 gets "#eeeeee", and so on.
				while (rs.next()) {
					num++;
					sb.append("<tr bgcolor="
							+ tbmConf.getColors()[num
									% tbmConf.getColors().length]
							+ "><td>" + num + "</td>");
					for (int i = 0; i < list.size(); i++) {
						// Latin1 columns are assumed to hold GBK bytes; taking the ISO-8859-1
						// bytes back and decoding them as GBK recovers the text.
						if(strCode.equals(DBConfigure.DBCharset.latin1)){
							if(rs.getString(i+1)!=null){
								sb.append("<td>"
										+ escapeHtml(new String(rs.getString(i + 1).getBytes("ISO-8859-1"),"GBK"))+ "</td>");							
							}else{
								// A SQL NULL is concatenated as the text "null". The other branch
								// behaves the same way because escapeHtml passes null through.
								sb.append("<td>"
										+ rs.getString(i + 1)+ "</td>");
							}
						}else{
							sb.append("<td>"
									+ escapeHtml(rs.getString(i + 1)) + "</td>");
						}						
						sb.append("\n");
					}
					sb.append("</tr>\n");
				}
				sb.append("</table>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(conn);
		}

		return sb.toString();
	}
	
	/**
	 * Closes conn, which also closes its statement and result set. Null is skipped.
	 */
	private static void close(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Escapes the five HTML-special characters, e.g. "a<b" gives "a&lt;b". Null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Produces the same data as getHTMLFromTable in plain text. The first line is "<--" followed
	 * by the title. Next comes a header line of "NO." and the display names, then one line per row
	 * with its number and values. Values are separated by tabs, with none after the last column. A
	 * final "-->" line closes the output. Cell values are not HTML-escaped.
	 */
	public static String getMDSDataFromTable(TableToMailConfigure tbmConf) {
		StringBuffer sb = new StringBuffer();
		Connection conn = null;
		try {
			if (tbmConf.getDbConf() != null)	{
				conn = ToolKits.getConnection(tbmConf.getDbConf());
				DBConfigure.DBCharset strCode = tbmConf.getDbConf().getDbCharset();
				String sql = "";
				List<String[]> list = tbmConf.getColumnList();
				sb
						.append("<--").append(tbmConf.getTitle())
						.append("\n").
						append("NO.\t");
				for (int i = 0; i < list.size(); i++) {
					String key = list.get(i)[0];
					String showName = list.get(i)[1];
					if (sql.equals("")) {
						sql = sql + "select " + key;
					} else {
						sql = sql + "," + key;
					}
					sb.append(showName);
					// A tab is added only between names, so lines do not end with a trailing tab.
					if(i!=list.size()-1){
						sb.append("\t");
					}
				}
				sb.append("\n");
				sql = sql + " from " + tbmConf.getTableName();
				if(!tbmConf.getWhereExpression().equals(""))
					sql = sql + " " + tbmConf.getWhereExpression();
				PreparedStatement pstmt = conn.prepareStatement(sql);
				ResultSet rs = pstmt.executeQuery();
				int num = 0;
				while (rs.next()) {
					num++;
					sb.append(num).append("\t");
					for (int i = 0; i < list.size(); i++) {
						if(strCode.equals(DBConfigure.DBCharset.latin1)){
							if(rs.getString(i+1)!=null){
								sb.append(new String(rs.getString(i + 1).getBytes("ISO-8859-1"),"GBK"));							
							}else{
								sb.append(rs.getString(i + 1));
							}
						}else{
							sb.append(rs.getString(i + 1));
						}
						if(i!=list.size()-1){
							sb.append("\t");
						}
					}
					sb.append("\n");
				}
				sb.append("-->\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(conn);
		}

		return sb.toString();
	}

	
	/**
	 * Builds a latin1 sample configuration with four columns, one of them the computed ratio
	 * "click/pv", adds an extra clause that filters and sorts, and prints the resulting HTML.
	 */
	public static void main(String[] args) {
		DBConfigure dbconf = new DBConfigure("10.10.66.97", 3306, "fw_kpi",
				"db_user", "<password>", DBConfigure.DBCharset.latin1);
		TableToMailConfigure tbmConf = new TableToMailConfigure();
		tbmConf.setDbConf(dbconf);
		tbmConf.setTitle("[2009-09-04]视频tinysearch展示统计报告");
		tbmConf.setFontSize(16);

		tbmConf.setTableName("video_tinysearch");
		tbmConf.addShowColumn("title", "查询词");
		tbmConf.addShowColumn("pv", "展示次数");
		tbmConf.addShowColumn("click", "点击次数");
		tbmConf.addShowColumn("click/pv", "点击/展现");
		tbmConf.setWhereExpression("where date='20090906' order by pv desc");
		System.out.println(TableTransform.getHTMLFromTable(tbmConf));

	}

}
