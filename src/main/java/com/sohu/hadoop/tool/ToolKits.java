/*
 * Provides static helpers for log-processing jobs, and most of its methods only forward to
 * UIGSTool, FormatToDB, SendMail, HadoopTools or ApacheLogTimeStandardization. It also does some
 * work itself: it reformats and shifts compact yyyyMMdd[HH[mm[ss]]] date strings, builds JDBC
 * connections, and reads key=value pairs out of a "[Sogou-Observer" tag. The methods keep no
 * shared state, so they can be called in any order. strToDate, dateToStr and addDate form a chain:
 * addDate parses with strToDate, shifts the date with a Calendar, and writes it back with
 * dateToStr.
 */
package com.sohu.hadoop.tool;

import com.sohu.hadoop.tool.Mail.SendMail;
import com.sohu.hadoop.tool.String.ApacheLogTimeStandardization;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapred.OutputCollector;

public class ToolKits {

	public static String getStandardizationStringForApacheTime(
			String apacheTimeStr) {
		return ApacheLogTimeStandardization
				.getStandardizationString(apacheTimeStr);
	}

	public static Date getDateForApacheTime(String apacheTimeStr) {
		return ApacheLogTimeStandardization.getStandardizationDate(apacheTimeStr);
	}

	/**
	 * Adds separators only for inputs of 8, 10, 12 or 14 characters, e.g. "20110110" gives
	 * "2011-01-10" and "2011011010" gives "2011-01-10 10:00". Any other length comes back
	 * unchanged, and a null input throws on length().
	 */
	public static String formatDate(String date) {
		String str = date;
		if (date.length() == 8)
			str = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
					+ date.substring(6, 8);
		else if (date.length() > 8) {

			// str still equals the input here, so these length tests apply to the original string.
			if (str.length() == 10) {
				str = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
						+ date.substring(6, 8) + " " + date.substring(8, 10)
						+ ":00";
			} else if (str.length() == 12) {
				str = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
						+ date.substring(6, 8) + " " + date.substring(8, 10)
						+ ":" + date.substring(10, 12);
			} else if (str.length() == 14) {
				str = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
						+ date.substring(6, 8) + " " + date.substring(8, 10)
						+ ":" + date.substring(10, 12) + ":"
						+ date.substring(12, 14);

			}
		}
		return str;
	}

	/**
	 * 保存数据到数据库
	 * 
	 * @param date
	 * @param productId
	 * @param dbconf
	 *            数据库参数
	 */
	public static void formatToDB(String date, String productId,
			DBConfigure dbconf) {
	    FormatToDB.formatToDB(date, productId, dbconf);
	}

	public static void formatToDB(String date, String productId, String strCode,
			String driverClassName, String url) {
		FormatToDB.formatToDB(date, productId, strCode, driverClassName, url);
	}

	/**
	 * Get the Connection with configure
	 * 
	 * @param driverClassName
	 *            driver name
	 * @param url
	 *            connection url
	 * @return Connection
	 * @throws Exception
	 */
	public static Connection getConnection(String driverClassName,
			String url) throws Exception {
		// Loading the class by name lets the driver register itself with DriverManager before the
		// lookup; the caller owns the returned Connection and must close it.
		Class.forName(driverClassName);
		Connection conn = DriverManager.getConnection(url);
		return conn;
	}

	/**
	 * Get the Connection with database ip, port, dbname, password
	 * 
	 * @param dbconf
	 *            database configure
	 * @return Connection
	 * @throws Exception
	 */
	public static Connection getConnection(DBConfigure dbconf) throws Exception {
		String connUrl = "jdbc:mysql://" + dbconf.getDbIp() + ":"
				+ dbconf.getDbPort() + "/" + dbconf.getDbName() + "?" + "user="
				+ dbconf.getDbUser() + "&password=" + dbconf.getDbPassword();
		if (!dbconf.getDbCharset().equals(DBConfigure.DBCharset.latin1))
			connUrl += "&useUnicode=true&characterEncoding="
					+ dbconf.getDbCharset();
		return getConnection("com.mysql.jdbc.Driver", connUrl);

	}

	public static String toUVString(String str, String suv, String uvColName) {
		return UIGSTool.toUVString(str, suv, uvColName);
	}

	public static PvinsightObject getPvinsightObject(String pbLine) {
		return UIGSTool.getPvinsightObject(pbLine);
	}

	/**
	 * get pb object
	 * 
	 * @param pbLine
	 *            the pb line
	 * @return pb object
	 */
	public static PBObject getPBObject(String pbLine) {
		return UIGSTool.getPBObject(pbLine);
	}


	public static Map getParameterHmFromPBString(String pbStr) {
		return UIGSTool.getPBMap(pbStr);
	}

	public static Map getParameterHmFromURL(String url) {
		return UIGSTool.getParaHm(url);
	}

	
	public static Map getParameterHmFromObserver(String observerStr) {
		// Stays null when the "[Sogou-Observer" marker or "]" is absent, so callers must check for
		// null and not only for an empty map.
		Map hm = null;
		int index4;
		String str;
		if (observerStr.contains("[Sogou-Observer") && observerStr.contains("]")) {
			int index1 = observerStr.indexOf("[Sogou-Observer");
			try {
				// The pairs start after the first comma following the marker and end at the next
				// "]", e.g. "[Sogou-Observer,a=1,b=2]" yields "a=1,b=2".
				index1 = observerStr.indexOf(",", index1);
				observerStr = observerStr.substring(index1 + 1, observerStr
						.indexOf("]", index1));
				int index2 = 0;
				index4 = observerStr.indexOf(",", index2);
				hm = new HashMap();
				// Each comma-separated piece is split at its first '='; pieces with no '=' or with
				// an empty value are skipped, and a repeated key keeps its last value.
				while (index4 >= index2) {
					str = observerStr.substring(index2, index4);
					if (str != null && str.indexOf("=") != -1
							&& str.length() > str.indexOf("=") + 1) {
						String k = str.substring(0, str.indexOf("="));
						String v = str.substring(str.indexOf("=") + 1, str.length());
						hm.put(k, v);
					}
					index2 = index4 + 1;
					index4 = observerStr.indexOf(",", index2);
				}
				// The text after the last comma has no trailing comma, so the loop above never
				// reads it and it is handled here.
				if (observerStr.length() > index2) {
					str = observerStr.substring(index2, observerStr.length());
					if (str != null && str.indexOf("=") != -1
							&& str.length() > str.indexOf("=") + 1) {
						String k = str.substring(0, str.indexOf("="));
						String v = str.substring(str.indexOf("=") + 1, str.length());
						hm.put(k, v);
						return hm;
					}

				}
			} catch (Exception e) {
				// A failed substring is printed, and the map built so far (or null if it was not
				// created yet) is returned.
				e.printStackTrace();
			}
		}

		return hm;
	}

	public static void sendMail(String[] mailTo, String subject, String body, MailConfigure mConf) {
		SendMail.sendMail(mailTo, subject, body, mConf);
	}

	public static void sendMailFromTable(String[] mailTo, String subject,
			 MailConfigure mConf,
			TableToMailConfigure[] tbmConfs) {
		SendMail.sendMail(mailTo, subject, mConf, tbmConfs);
	}

	public static void sendMailFromTable(String[] mailTo, String subject,
			 MailConfigure mConf,
			TableToMailConfigure tbmConf) {
		SendMail.sendMail(mailTo, subject, mConf, tbmConf);
	}

	/*
	 * 根据MDS名称发送邮件
	 */
	public static boolean sendMailFromTable(String MDS_Name,
			TableToMailConfigure tbmConf) {
		// Logs the target name before delegating and returns SendMail's boolean result unchanged.
		System.out.println("sendMail to " + MDS_Name + "!");
		return SendMail.sendMail(MDS_Name, tbmConf);
	}

	/**
	 * 使用多组参数构造多封邮件
	 * 
	 * @param MDS_Name
	 * @param tbmConfs
	 */
	public static void sendMailFromTable(String MDS_Name,
			TableToMailConfigure[] tbmConfs) {
		System.out.println("sendMail to " + MDS_Name + "!");
		SendMail.sendMail(MDS_Name, tbmConfs);
	}

	/**
	   * 获取当前时间年月日
	   * 返回 格式为：YYYYMMDD 例如: 20080901
	   * @return
	   */
	  public static String getTodayString() {
		    // Uses the default time zone and zero-pads month and day. For example, 1 September
		    // 2008 gives month 9, so "2008"+"0"+"9" = "200809", and day 1 gives "01", for
		    // "20080901".
		    Calendar c = Calendar.getInstance();
		    int mounth = c.get(Calendar.MONTH) + 1;
		    if (mounth < 10) {
		      String today = "" + c.get(Calendar.YEAR) + "0" + mounth;
		      if (c.get(Calendar.DATE) < 10)
		        today += "0" + c.get(Calendar.DATE);
		      else
		        today += c.get(Calendar.DATE);
		      return today;
		    } else {
		      String today = "" + c.get(Calendar.YEAR) + mounth;
		      if (c.get(Calendar.DATE) < 10)
		        today += "0" + c.get(Calendar.DATE);
		      else
		        today += c.get(Calendar.DATE);
		      return today;
		    }
		  }

 /* 判断是否是数字
  * 
  */
 public static boolean isNum(String str){
	 // Accepts only the ASCII digits '0' to '9' (codes 48 to 57). An empty string returns true,
	 // and null throws.
	 for(int i=0; i<str.length(); i++){
		 if((str.charAt(i)<48) || (str.charAt(i)> 57))
			 return false;
	 }
	 return true;
 }
 
 /**
  * 将一个字符格式化为日期，字符串格式前8位必须为YYYYMMdd格式，后面可以加上HH、mm、ss
  * @param dateStr
  * @return
  */
 public static Date strToDate(String dateStr){
	 // The pattern is chosen by length (8, 10, 12 or 14). Other lengths fall back to
	 // yyyyMMddHHmmss, and a parse failure is printed and yields null. SimpleDateFormat is lenient
	 // by default, so out-of-range fields roll over rather than fail.
	 if(dateStr == null)
		 return null;
	 
	 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	 if(dateStr.length() == 8)//YYYYMMdd
		 sdf = new SimpleDateFormat("yyyyMMdd");
	 else if(dateStr.length() == 10)//YYYYMMdd HH
		 sdf = new SimpleDateFormat("yyyyMMddHH");
	 else if(dateStr.length() == 12)//YYYYMMdd HHmm
		 sdf = new SimpleDateFormat("yyyyMMddHHmm");
	 else if(dateStr.length() == 14)//YYYYMMdd HHmmss
		 sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	 Date d = null;
	 try {
		d = sdf.parse(dateStr);
	} catch (ParseException e) {
		e.printStackTrace();
	}
	 return d;
 }
 
 /**
  * 把日期转换为字符串
  * @param d
  * @return
  */
 public static String dateToStr(Date d){
	 if(d == null)
		 return null;
	 // Always writes the full 14-character form; addDate then cuts it to the caller's input
	 // length.
	 SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	 String str = sdf.format(d);
	 return str;
 }
 
 /**
  * 将日期字符串加上分钟、小时、天、月后，按原字符串长度返回
  * @param dateString
  * @param mindt
  * @param hourdt
  * @param daydt
  * @param monthdt
  * @return
  */
	public static String addDate(String dateString, int mindt, int hourdt,
			int daydt, int monthdt) {
		// Shifts are applied as minutes, hours, days, then months. For example, "201101101010"
		// with (5,5,5,0) becomes 10:15, then 15:15, then 2011-01-15, which formats as
		// "20110115151500" and is cut to 12 characters: "201101151515". An unparsable input
		// returns null.
		String date = null;
		Date d = strToDate(dateString);
		if (d != null) {

			Calendar cd = Calendar.getInstance();
			cd.setTime(d);
			cd.add(Calendar.MINUTE, mindt);
			cd.add(Calendar.HOUR, hourdt);
			cd.add(Calendar.DATE, daydt);
			cd.add(Calendar.MONTH, monthdt);
			date = dateToStr(cd.getTime());
			return date.substring(0, dateString.length());
		}
		return date;
	}
	public static void main(String[] args) throws UnsupportedEncodingException
	{
		File f = new File(""+System.currentTimeMillis());
		// Prints the worked addDate example and a UTF-8 URL-decoding sample.
		System.out.println(addDate("201101101010",5,5,5, 0));
		System.out.println(URLDecoder.decode("20%2C203.0.113.3%2Csample-host.example", "utf-8"));
	}
	
    public static void uigsWrite(String title, String field, String tableName, String uvColName,boolean isUV,String suv, OutputCollector context)
    {
    	// Fixes the value at 1 and passes the UV column name through; the other overloads pass
    	// null for it.
    	HadoopTools.uigsWrite(title, field, 1, tableName, uvColName, isUV, suv, context);
    }
    
    public static void uigsWrite(String title, String field,int value, String tableName,boolean isUV,String suv, OutputCollector context)
    {
    	HadoopTools.uigsWrite(title, field, value, tableName, null, isUV, suv, context) ;
    }
    public static void uigsWrite(String title, String field,String tableName,boolean isUV,String suv, OutputCollector context)
    {
    	// The overloads chain: the four-argument one calls this with isUV false and an empty suv,
    	// and this adds value 1 before HadoopTools receives the call.
    	uigsWrite(title, field, 1, tableName, isUV, suv, context);
    }
    
    public static void uigsWrite(String title, String field,String tableName,OutputCollector context)
    {
    	uigsWrite(title, field, tableName, false, "", context);
    	
    }
}
