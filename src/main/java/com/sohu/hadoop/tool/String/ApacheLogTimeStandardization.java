/*
 * Rebuilds Apache access-log timestamps as "yyyy-MM-dd HH:mm:ss" text by cutting fixed character
 * positions, then can parse that text into a Date with the shared formatter.
 * getStandardizationDate calls getStandardizationString first and returns null when that result is
 * empty or unparsable.
 */
package com.sohu.hadoop.tool.String;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ApacheLogTimeStandardization {

	static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Turns three-letter English month abbreviations into the two-digit month numbers placed in
	 * the rebuilt string.
	 */
	private static HashMap<String,String> map1 = new HashMap<String,String>();
	static {
		map1.put("Jan", "01");
		map1.put("Feb", "02");
		map1.put("Mar", "03");
		map1.put("Apr", "04");
		map1.put("May", "05");
		map1.put("Jun", "06");
		map1.put("Jul", "07");
		map1.put("Aug", "08");
		map1.put("Sep", "09");
		map1.put("Oct", "10");
		map1.put("Nov", "11");
		map1.put("Dec", "12");
	}
	
	/**
	 * original:24/Mar/2010:17:00:14
	 */
	public static Date getStandardizationDate(String str) {
		str = getStandardizationString(str);
		// An empty string here means the input was null or too short to slice.
		if(str != null && !(str.equals(""))) {
			try {
				return df.parse(str);
			} catch(ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * original:24/Mar/2010:17:00:14
	 */
	public static String getStandardizationString(String s) {
		if(s != null) {
			try {
				// Offsets assume a two-digit day and fixed separators, so 24/Mar/2010:17:00:14
				// gives 2010-03-24 17:00:14; input shorter than 20 characters throws and yields
				// "".
				String day = s.substring(0, 2);
				String month = map1.get(s.substring(3, 6));
				String year = s.substring(7, 11);
				String hh = s.substring(12, 14);
				String mm = s.substring(15, 17);
				String ss = s.substring(18, 20);
				return new StringBuilder(year).append("-").append(month).append("-")
							 .append(day).append(" ").append(hh).append(":").append(mm)
							 .append(":").append(ss).toString();												 
			} catch(Exception e) {
				e.printStackTrace();
				return "";
			}
		} 
		return "";
	}


	public static void main(String[] args) throws Exception {
		String s = "24/Mar/2010:17:00:14";

		System.out.println(getStandardizationDate(s));
		
		// Times 100000 string conversions and prints the elapsed milliseconds.
		long start = System.currentTimeMillis();
		for(int i=0; i<100000; i++) {
			getStandardizationString(s);
		}
		System.out.println(System.currentTimeMillis()-start);
	}
	
}
