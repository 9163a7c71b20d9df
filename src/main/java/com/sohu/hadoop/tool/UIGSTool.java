/*
 * Parses two kinds of log line into PBObject and PvinsightObject: tab-separated "pb" lines and raw
 * access-log lines in the Apache style. It also turns tab-separated pb strings and URL query
 * strings into maps, and converts Map<String,Long> to "k:v,k:v" and back. getPBObject turns a raw
 * line into the tab layout before reading fields: getValues slices the raw line, getFormatedLog
 * rebuilds it in tabs, and format joins the result. Most parsers catch exceptions without
 * rethrowing (getValues and getFormatedLog silently, the decode steps by printing), so bad input
 * gives partly filled objects, arrays or maps rather than errors.
 */
package com.sohu.hadoop.tool;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UIGSTool {
	//make a uniq set to a string
	public static String valHmToString(Map<String, Long> hm) {
		// Entries come out in HashMap iteration order, e.g. {a=1,b=2} may give "a:1,b:2" or
		// "b:2,a:1".
		StringBuffer str = new StringBuffer();
		Iterator<String> ite = hm.keySet().iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			long val = hm.get(key);
			if (str.length() > 0)
				str.append(",");
			str.append(key + ":" + val);
		}
		return str.toString();
	}
    //rebuild the set string to map
	public static Map<String, Long> valFormatToHm(String str) {
		// Splits at the last ':', so keys may contain colons. Entries with an empty key or a
		// non-numeric value are dropped, e.g. "a:1,:2,b:x" yields only {a=1}, and an empty string
		// yields an empty map.
		Map<String, Long> hm = new HashMap<String, Long>();
		str = str.concat(","); // so that the item after the last comma is read too
		int index1 = -1, index2 = str.indexOf(",", index1 + 1);
		while (index2 > index1) {
			String temp = str.substring(index1 + 1, index2);
			int tempIndex = temp.lastIndexOf(":");
			if (tempIndex > 0) {
				try {
					hm.put(temp.substring(0, tempIndex), Long.parseLong(temp
							.substring(tempIndex + 1)));
				} catch (Exception e) {
				}
			}
			index1 = index2;
			index2 = str.indexOf(",", index1 + 1);
		}
		return hm;
	}

	public static String toUVString(String str, String suv, String uvColName) {
		// Gives "col(uv)::str::suv", or "(uv)::str::suv" when no column name is given.
		if (uvColName != null)
			return uvColName + "(uv)::" + str + "::" + suv;
		else
			return "(uv)::" + str + "::" + suv;
	}

	public static PvinsightObject getPvinsightObject(String pbLine) {
		// Each field is set only when its delimiters are found in order, and each search starts
		// from the previous match. A missing earlier marker therefore changes where later searches
		// begin.
		PvinsightObject obj = new PvinsightObject();
		try {
			if (pbLine == null || pbLine.equals("")) {
				return obj;
			}
			// The first space-separated token becomes the suv, the text between " [" and "] " the
			// time, and the next token the ip.
			int index1 = pbLine.indexOf(" ");
			if(index1>0){
				obj.setSuv(pbLine.substring(0, index1));
			}
			int index2 = pbLine.indexOf(" [");
			int index3 = pbLine.indexOf("] ");
			if (index2 != -1 && index3> index2) {
				obj.setTime(pbLine.substring(index2+2,index3));
			}
			int index4 = pbLine.indexOf(" ", index3+2);
			if (index4> index3) {
				obj.setIp(pbLine.substring(index3+2,index4));
			}
			// The uuid is the text between "?uuid=" and the next "?t=", and the referer is the
			// text between "?r?=" and " HTTP".
			int index41 = pbLine.indexOf("?uuid=");
			if (index41> 0) {
				int index42 = pbLine.indexOf("?t=", index41);
				if (index42> index41) {
					obj.setUuid(pbLine.substring(index41+6, index42));
				}
			}
			int index5 = pbLine.indexOf("?r?=");
			int index6 = pbLine.indexOf(" HTTP",index5+4);
			if (index5 != -1 && index6> index5) {
				obj.setRefer(pbLine.substring(index5+4,index6));
			}
			int index7 = pbLine.indexOf("\" \"", index6+5);
			int index8 = pbLine.indexOf("\" ", index7+3);
			if (index7 != -1 && index8> index7) {
				obj.setUrl(pbLine.substring(index7+3,index8));
			}
			// After the closing quote of the url come two space-separated tokens, area code and
			// YYID, followed by the quoted user agent.
			int index9 = pbLine.indexOf(" ", index8+2);
			int index10 = pbLine.indexOf(" ", index9+1);
			if (index9 !=-1 && index10 > index9 ) {
				obj.setAreaCode(pbLine.substring(index9+1,index10));
			}
			int index11 = pbLine.indexOf(" ", index10+1);
			int index12 = pbLine.indexOf(" ", index11+1);
			if (index11 !=-1 && index12 > index11 ) {
				obj.setYYID(pbLine.substring(index11+1,index12));
			}
			int index13 = pbLine.indexOf("\"", index12);
			int index14 = pbLine.indexOf("\" ", index13+1);
			if (index13 !=-1 && index14 > index13 ) {
				obj.setUserAgent(pbLine.substring(index13+1,index14));
			}
		} catch (Exception e) {
			
		}
		return obj;
	}
	
	
	/**
	 * get pb object
	 * 
	 * @param pbLine
	 *            the pb line
	 * @return pb object
	 */
	public static PBObject getPBObject(String pbLine) {
		// A line without "\t)" is taken as a raw access-log line and rewritten by format. If that
		// fails, format returns "", and the missing tab below ends the method with an empty
		// object.
		PBObject obj = new PBObject();
		try {
			if (pbLine == null || pbLine.equals("")) {
				return obj;
			}
			if (pbLine.indexOf("\t)") == -1) {
				pbLine = format(pbLine);
			}
			// The first five tab-separated fields are time, ip, suv, YYID and url, and the method
			// returns early as soon as one tab is missing. For a rewritten raw line these hold the
			// bracketed time, the client address, the last token, the second-last token and the
			// referer.
			int index = pbLine.indexOf("\t");
			if (index <= 0)
				return obj;

			obj.setTime(pbLine.substring(0, index));
			int index2 = pbLine.indexOf("\t", index + 1);
			if (index2 <= index)
				return obj;

			obj.setIp(pbLine.substring(index + 1, index2));

			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 <= index)
				return obj;

			obj.setSuv(pbLine.substring(index + 1, index2));
			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 <= index)
				return obj;

			obj.setYYID(pbLine.substring(index + 1, index2));

			index = index2;
			index2 = pbLine.indexOf("\t", index + 1);
			if (index2 <= index)
				return obj;

			obj.setUrl(pbLine.substring(index + 1, index2));

			index = index2;
			// The pingback string lies between "\t(" and ")\t". Its first tab field is the type
			// ("cl" in a "(cl\t..." block), and everything after ")\t" is the user agent.
			index = pbLine.indexOf("\t(");
			index2 = pbLine.indexOf(")\t");
			if (index2 > index) {
				obj.setPingbackString(pbLine.substring(index + 2, index2));
				if (obj.getPingbackString().indexOf("\t") > 0) {
					obj.setType(obj.getPingbackString().substring(0,
							obj.getPingbackString().indexOf("\t")));
				}
				obj.setUserAgent(pbLine.substring(index2 + 2, pbLine.length()));
				return obj;
			}
		} catch (Exception e) {
			return obj;
		}
		return obj;
	}

	/*
	 * 传入pb字符串， 根据字符\t分隔获得pb值
	 */
	public static Map getPBMap(String pbStr) {
		// Reads only the k=v pieces that sit between two tabs. Text before the first tab and after
		// the last tab is ignored, e.g. "cl\ta=1\tb=2\t" yields {a=1,b=2}. Each piece is split at
		// its first '=', and empty values are kept.
		Map hm = new HashMap();
		if (pbStr == null)
			return hm;
		int index = pbStr.indexOf("\t");
		int index2 = pbStr.indexOf("\t", index + 1);
		while (index2 > index) {
			String temp = pbStr.substring(index + 1, index2);
			try {
				if (temp.indexOf("=") != -1) {
					String k = temp.substring(0, temp.indexOf("=")), v = temp
							.substring(temp.indexOf("=") + 1, temp.length());
					hm.put(k, v);
				}
			} catch (Exception e) {
			}
			index = index2;
			index2 = pbStr.indexOf("\t", index + 1);
		}
		return hm;
	}

	/*
	 * 传入url字符串， 根据分隔获得参数的值
	 */
	public static Map getParaHm(String url) {
		// Parsing starts after the first '?', or at position 0 when there is none, because -1+1 is
		// 0. Pieces with no '=' or an empty value are skipped, e.g. "p?a=1&b=&c=3" yields
		// {a=1,c=3}.
		Map hm = new HashMap();
		if (url == null)
			return hm;
		int index = url.indexOf("?") + 1, index2 = url.indexOf("&", index);
		while (index2 >= index) {
			String str = url.substring(index, index2);
			if (str != null && str.indexOf("=") != -1
					&& str.length() > str.indexOf("=") + 1) {
				String k = str.substring(0, str.indexOf("=")), v = str
						.substring(str.indexOf("=") + 1, str.length());
				hm.put(k, v);
			}
			index = index2 + 1;
			index2 = url.indexOf("&", index);
		}

		// The piece after the last '&' is read here because the loop only reads pieces that end
		// with '&'.
		if (url.length() > index) {
			String str = url.substring(index, url.length());
			if (str != null && str.indexOf("=") != -1
					&& str.length() > str.indexOf("=") + 1) {
				String k = str.substring(0, str.indexOf("=")), v = str
						.substring(str.indexOf("=") + 1, str.length());
				hm.put(k, v);
			}
		}
		return hm;
	}

	/**
	 * Returns "" unless both the time and the rebuilt body were produced; getPBObject relies on
	 * that to stop early.
	 */
	private static String format(String inLine) {
		String outLine = "";
		String[] str = getValues(inLine);
		if (str != null) {
			String[] v = getFormatedLog(str);
			if (v != null && v[0] != null && v[1] != null)
				outLine = v[0] + "\t" + v[1];
		}
		return outLine;
	}

	/**
	 * Slots hold: client token, bracketed time, GET target, referer between the first and last "\"
	 * \"", user agent up to the last "\" ", then the last two space-separated tokens. At the first
	 * failed slice the later slots stay null.
	 */
	public static String[] getValues(String str) {
		String[] values = new String[7];
		try {
			if (str == null)
				return null;

			values[0] = str.substring(0, str.indexOf(" "));
			values[1] = str.substring(str.indexOf("[") + 1, str.indexOf("]"));
			values[2] = str.substring(str.indexOf("GET ") + 4, str
					.indexOf(" HTTP"));
			values[3] = str.substring(str.indexOf("\" \"") + 3, str
					.lastIndexOf("\" \""));
			values[4] = str.substring(str.lastIndexOf("\" \"") + 3, str
					.lastIndexOf("\" "));
			values[5] = str.substring(str.lastIndexOf("\" ") + 2, str
					.lastIndexOf(" "));
			values[6] = str.substring(str.lastIndexOf(" ") + 1, str.length());
		} catch (Exception e) {
		}
		return values;
	}

	private static String[] getFormatedLog(String[] str) {
		// out[0] is the time. out[1] is
		// "addr\tlast\tsecond-last\treferer\t(stem\tk=v...\t)\tagent", the tab layout that
		// getPBObject reads.
		String[] out = new String[2];

		StringBuffer sb = new StringBuffer();
		try {
			// Without a GET target both outputs stay null, so format returns an empty line.
			if (str == null || str[2] == null)
				;
			else {
				sb.append(str[0]);
				sb.append("\t");
				out[0] = str[1];

				sb.append(str[6]);
				sb.append("\t");
				sb.append(str[5]);
				sb.append("\t");

				// append url
				sb.append(str[3]);
				sb.append("\t");

				// append parameters
				sb.append("(");

				int index = str[2].indexOf("?");
				if (index != -1) {
					// The pingback file name is the path segment just before '?', with its
					// extension cut off, e.g. "/cl.gif?..." gives "cl".
					String pbfile = str[2].substring(str[2].lastIndexOf("/", index) + 1, index);
					// a file name with no dot is taken whole
					sb.append(pbfile.indexOf(".") < 0 ? pbfile : pbfile.substring(0, pbfile.lastIndexOf(".")));
				}

				int index2 = index + 1;
				// Pairs with no '=' and the uigs_t parameter are dropped. Values are URL-decoded
				// as UTF-8, and tabs, CR and LF become spaces so the tab layout stays intact. If
				// decoding fails, the trace is printed and "k=" is left with no value.
				while (index2 > index) {
					index2 = str[2].indexOf("&", index + 1);
					if (index2 > index) {
						String temp = str[2].substring(index + 1, index2);
						if (temp.indexOf("=") == -1) {
							index = index2;
							index2 = str[2].indexOf("&", index + 1);
							continue;
						}
						String k = temp.substring(0, temp.indexOf("="));
						if (k.equals("uigs_t")) {
							index = index2;
							index2 = str[2].indexOf("&", index + 1);
							continue;
						}
						String v = temp.substring(temp.indexOf("=") + 1, temp
								.length());
						sb.append("\t");
						sb.append(k);
						sb.append("=");
						try {
							String dv = URLDecoder.decode(v, "utf-8");
							if(dv.indexOf("\t")!=-1||dv.indexOf("\n")!=-1||dv.indexOf("\r")!=-1){
								dv = dv.replaceAll("\t", " ").replaceAll("\r", " ").replaceAll("\n", " ");
							}
							sb.append(dv);
						} catch (Exception e) {
							e.printStackTrace();
						}
						index = index2;
						index2 = str[2].indexOf("&", index + 1);
					}
				}
				// The parameter after the last '&' goes through the same filtering and decoding as
				// those in the loop.
				if (index < str[2].length()) {
					String temp = str[2].substring(index + 1, str[2].length());
					if (temp.indexOf("=") != -1) {
						String k = temp.substring(0, temp.indexOf("="));
						if (k.equals("uigs_t")) {
							// do nothing
						} else {
							String v = temp.substring(temp.indexOf("=") + 1,
									temp.length());
							sb.append("\t");
							sb.append(k);
							sb.append("=");
							try {
								String dv = URLDecoder.decode(v, "utf-8");
								if(dv.indexOf("\t")!=-1||dv.indexOf("\n")!=-1||dv.indexOf("\r")!=-1){
									dv = dv.replace("\t", " ").replace("\r", " ").replace("\n", " ");
								}
								sb.append(dv);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				sb.append("\t");

				sb.append(")");
				sb.append("\t");

				// Append UserAgent
				sb.append(str[4]);
			}
			out[1] = sb.toString();

		} catch (Exception e) {

		}
		return out;
	}

	public static void main(String[] args)
	{
		// The first sample is replaced at once. The second one has no "\t)", so it runs through
		// the format route before its time is printed.
		String pbLine = "01/Sep/2009:00:00:00 +0800\t203.0.113.1\t1251730657651039\t-\thttp://v.evrovan.com/v?w=06060500&query=%D2%BB%C6%F0%C0%B4%BF%B4%C1%F7%D0%C7%D3%EA+11&\t(cl\tuigs_productid=video\tuigs_reffer=http://tv.evrovan.com/series/yqlklxy.html\tuigs_cookie=SUID=62115CDA097B0A0A4A9BE0B800078AE8\tuigs_uuid=1251735175605273\trn=414\tstype=2\thtn=16\tqcn=0\thbn=10\tquery=%D2%BB%C6%F0%C0%B4%BF%B4%C1%F7%D0%C7%D3%EA+11\tuigs_version=v1.0\tuigs_cl=video_title1&href=http://www.126dv.com/programs/view-20098184181762210.htm\t)\tMozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; icafe8; .NET CLR 1.1.4322; .NET CLR 2.0.50727)";
		pbLine = "203.0.113.2 [27/Oct/2009:18:48:36 +0800] \"GET /cl.gif?uigs_productid=web&uigs_t=1256640497796029&uigs_uuid=1256640485171344&uigs_pbtag=A&query=%25B9%25FE%25B9%25FE%25CD%25E2%25B9%25D2&rn=306299&stype=0&htn=10&qcn=0&hbn=0&uuid=3eed5ca6-eab2-49c9-9c7a-e037c5ad19be&adn=0&qflag=0&qtype=0&scrnwi=1440&scrnhi=900&uigs_version=v1.1&uigs_reffer=http%3A%2F%2Fwww.evrovan.com%2Fweb%3Fquery%3D%25B9%25FE%25B9%25FE%25CD%25E2%25B9%25D2%26_asf%3Dwww.evrovan.com%26_ast%3D1256640389%26w%3D01015002%26p%3D40040100&uigs_st=12&uigs_cl=close%3D12 HTTP/1.1\" \"http://www.evrovan.com/web?query=%B9%FE%B9%FE%CD%E2%B9%D2&_ast=1256640384&_asf=www.evrovan.com&w=01029901&num=10&p=40040100&dp=1\" \"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.2; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)\" 24E0EBE852A0A0EDA55B9A606A05BF1F 1253067737890923";
		PBObject obj = (UIGSTool.getPBObject(pbLine));
		System.out.println(obj.getTime());

	}
}
