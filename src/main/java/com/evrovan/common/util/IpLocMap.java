/*
 * Turns an IP address or a "CN"-prefixed numeric area code into tab-separated area names.
 * getLocFromIp asks IpLoc for a code, and getFilteredArea rejects codes that are not "CN" followed
 * by digits. getThreeLevelArea then strips trailing zeros and looks up the two-digit, four-digit
 * and full prefixes, each padded to six characters. All lookups go to one table, which is loaded
 * from a file when the class initializes.
 */
package com.evrovan.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpLocMap extends SogouMap {

	private static IpLocMap instance = new IpLocMap();

	static {
		instance.init("/opt/hadoop/hadoop/data/stdcode_t_space_final.txt");
	}

	public static IpLocMap getInstance() {
		return instance;
	}

	/**
	 * Right-pads with zeros to length i, or else keeps only the first i characters; null counts as
	 * empty, so "11" with i 6 gives "110000".
	 */
	private String cutAndInsert(String input, int i) {
		String ret = null;
		if (input == null) {
			input = "";
		}
		if (input.length() < i) {
			int zeronum2add = i - input.length();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < zeronum2add; j++) {
				sb.append("0");
			}
			ret = input + sb.toString();
			return ret;
		}
		ret = input.substring(0, i);
		return ret;
	}

	private boolean isValid(String areacode) {
		if (areacode == null) {
			return false;
		}
		if (!areacode.startsWith("CN")) {
			return false;
		}
		String temp = areacode.substring(2);
		if (!this.isNumeric(temp)) {
			return false;
		}
		return true;
	}

	/**
	 * 利用正则表达式判断字符串是否是数字
	 */
	public boolean isNumeric(String str) {
		if (str == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	public String getFilteredArea(String areacode) {
		String ret = null;
		if (!this.isValid(areacode))
			return null;
		ret = this.getThreeLevelArea(areacode);
		return ret;
	}

	public String getLocFromIp(String ip) {
		return getFilteredArea(IpLoc.ip2loc(ip));
	}

	/**
	 * For "CN110111" the keys 110000, 110100 and 110111 are looked up, and their names are joined
	 * by tabs. A lower level is left out when its name is empty, but the top level is always
	 * appended. A code that reduces to nothing, such as "CN000" or "CN", gives an empty string.
	 */
	private String getThreeLevelArea(String areacode) {
		String ret = "";
		String temp = null;
		String code = areacode.substring(2);
		code = this.cutUselessZero(code);
		if (code.length() == 1 || code.length() == 2) {
			ret = this.getValue(this.cutAndInsert(code, 6));
		} else if (code.length() == 3 || code.length() == 4) {
			temp = this.getValue(this.cutAndInsert(code.substring(0, 2), 6));
			ret += temp;
			temp = this.getValue(this.cutAndInsert(code, 6));
			if (temp != null && !"".equals(temp)) {
				ret += "\t";
				ret += temp;
			}
		} else if (code.length() >= 5) {
			temp = this.getValue(this.cutAndInsert(code.substring(0, 2), 6));
			ret += temp;
			temp = this.getValue(this.cutAndInsert(code.substring(0, 4), 6));
			if (temp != null && !"".equals(temp)) {
				ret += "\t";
				ret += temp;
			}
			temp = this.getValue(this.cutAndInsert(code, 6));
			if (temp != null && !"".equals(temp)) {
				ret += "\t";
				ret += temp;
			}
		}
		return ret;
	}

	/**
	 * Drops trailing zeros, so "1102800" becomes "11028"; an input of only zeros becomes empty.
	 */
	private String cutUselessZero(String input) {
		String ret = "";
		if (input == null || "".equals(input)) {
			return ret;
		}
		int pointer = input.length() - 1;
		while (pointer >= 0 && input.charAt(pointer) == '0') {
			pointer--;
		}
		pointer++;
		ret = input.substring(0, pointer);
		return ret;
	}

	public static void main(String[] args) {
		System.out.println(getInstance().getFilteredArea("CN110111"));
		System.out.println(getInstance().getLocFromIp("203.0.113.10"));
		System.out.println(getInstance().cutUselessZero("1102800"));
	}
}
