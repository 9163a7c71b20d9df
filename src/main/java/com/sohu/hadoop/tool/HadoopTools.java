/*
 * Writes statistics records as Text keys of the form table::title::field, with an optional UV
 * suffix, into either an old-API OutputCollector or a new-API Mapper or Reducer context, and
 * parses the "key:value,key:value" field format back into maps. The public write overloads all
 * funnel into one private write that URL-encodes the title and escapes the field, so that "::"
 * stays an unambiguous separator. Convert reverses that escaping when valFormatToHm is asked to,
 * and valHmToString builds the comma format from a map. The rest is job setup: resolving the
 * mapper's current input file and adding the jars that contain given classes to the job's
 * "tmpjars" setting.
 */
package com.sohu.hadoop.tool;

import com.evrovan.mapreduce.lib.input.CombineFileMultiTextInputFormat;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.StringUtils;

/**
 * 该类帮助将统计结果按照约定的消息样式写入hadoop的输出。<br>
 * 每条输出构成方式：table::title::field(::UV)<br>
 * table为后台数据表的名字<br>
 * title为这条记录的标识，写入前做URL编码<br>
 * field为具体每个字段的名字，里面用","和":"分开<br>
 * ::UV为可选项，说明是否为uv统计的中间结果<br>
 */
public class HadoopTools {
	/**
	 * Writes a count of 1 with no UV handling.
	 */
	public static void write(String title, String field, String tableName,
			Object context) {
		write(title, field, tableName, false, "", context);
	}

	public static void write(String title, String field, String tableName,
			String uvColName, boolean isUV, String suv, Object context) {
		write(title, field, 1, tableName, uvColName, isUV, suv, context);
	}

	public static void write(String title, String field, String tableName,
			boolean isUV, String suv, Object context) {
		write(title, field, 1, tableName, isUV, suv, context);
	}

	public static void write(String title, String field, int value,
			String tableName, boolean isUV, String suv, Object context) {
		write(title, field, value, tableName, null, isUV, suv, context);
	}

	/**
	 * The title is URL-encoded so it cannot contain the "::" separator. The field gets
	 * SPECIAL_CASE_HT added at either end when it starts or ends with ":", which stops that colon
	 * from merging with the surrounding "::", and any inner "::" becomes SPECIAL_CASE_BD. For
	 * example, the field ":a" is written as SPECIAL_CASE_HT followed by ":a". If encoding fails,
	 * the raw title is used.
	 */
	private static void write(String title, String field, int value,
			String tableName, String uvColName, boolean isUV, String suv,
			Object context) {
		try {
			title = URLEncoder.encode(title, "utf-8");
			if (field.startsWith(":"))
				field = new StringBuilder().append(SPECIAL_CASE_HT).append(
						field).toString();
			if (field.endsWith(":"))
				field = new StringBuilder().append(field).append(
						SPECIAL_CASE_HT).toString();
			if (field.contains("::"))
				field = field.replace("::", SPECIAL_CASE_BD);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String str = new StringBuilder().append(tableName).append("::")
				.append(title).append("::").append(field).toString();
		if (isUV) {
			str = ToolKits.toUVString(str, suv, uvColName);
		}
		try {
			// Old-API collectors receive an IntWritable, while Mapper and Reducer contexts,
			// matched by exact class, receive a LongWritable. A context of any other type is
			// silently ignored.
			if (context instanceof OutputCollector) {
				// Both writables are shared static instances, so the value is set immediately
				// before each emit.
				hadoopNum.set(value);
				((OutputCollector) context).collect(new Text(str), hadoopNum);
			} else if (context.getClass().equals(Mapper.Context.class)) {
				newHadoopNum.set(value);
				((Mapper.Context) context).write(new Text(str), newHadoopNum);
			} else if (context.getClass().equals(Reducer.Context.class)) {
				newHadoopNum.set(value);
				((Reducer.Context) context).write(new Text(str), newHadoopNum);
			}
		} catch (Exception e) {
			// A failed write fails the task rather than dropping the record.
			throw new RuntimeException(e);
		}
	}

	private static final IntWritable hadoopNum = new IntWritable(1);
	private static final LongWritable newHadoopNum = new LongWritable(1);
	public static final String SPECIAL_CASE_HT = "#^`*$";
	public static final String SPECIAL_CASE_BD = "`~*^'`";

	/**
	 * Joins entries as key:value separated by commas, in the map's iteration order. An empty map
	 * gives "". This is the input format that valFormatToHm parses.
	 */
	public static String valHmToString(Map<String,Long> hm) {
		StringBuffer str = new StringBuffer();
		Iterator<String> ite = hm.keySet().iterator();
		while (ite.hasNext()) {
			String key=ite.next();
			long val = hm.get(key).longValue();
			if (str.length() > 0)
				str.append(",");
			str.append(key).append(":").append(val);
		}
		return str.toString();
	}
	
	/**
	 * When change is 1, undoes write's escaping by turning SPECIAL_CASE_BD back into "::" and
	 * dropping SPECIAL_CASE_HT. Any other value returns the field unchanged.
	 */
	protected static String Convert(String field,int change){
		if(change!=1)
			return field;
		if (field.contains(SPECIAL_CASE_BD))
			field = field.replace(SPECIAL_CASE_BD, "::");
		if (field.contains(SPECIAL_CASE_HT))
			field = field.replace(SPECIAL_CASE_HT, "");
		return field;
	}
	
	public static Map<String, Long> valFormatToHm(String str) {
		return valFormatToHm(str, 0);
	}
	
	/**
	 * 
	 *@param str 用逗号分割的多个key1:value1,key2:value2......
	 *@param change 是否改变item中含有的"::"转换，1转换，other不转换
	 *@return 由key和value构成的Map
	 */
	public static Map<String,Long> valFormatToHm(String str,int change) {
		// index1 is the position of the previous comma, or -1 before the first item. index2 is the
		// position of the next comma.
		int index1 = -1, index2 = -1;
		String temp;
		Map<String,Long> hm = new HashMap<String,Long>();
		int tempIndex;

		index2 = str.indexOf(",", index1 + 1);
		// With no comma the whole string is a single item. It is split at its last ":", so "a:b:3"
		// gives key "a:b" and value 3.
		if (index2 == -1) {
			if ((tempIndex = str.lastIndexOf(":")) != -1) {
				try {
					hm.put(Convert(str.substring(0, str.lastIndexOf(":")),change),
							Long.parseLong(str.substring(str.lastIndexOf(":") + 1,
									str.length())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return hm;
		}

		// Each pass takes the text between two commas. For "times:9,tt:10,ss:2" the first pass
		// reads "times:9" (0 to 7) and the second reads "tt:10" (8 to 13). The loop then ends
		// because no comma follows, and "ss:2" is handled after the loop.
		do {
			if (index2 <= index1)
				return hm;
			temp = str.substring(index1 + 1, index2);
			// The split is at the last ":" in the item. An item whose value does not parse as a
			// long is printed and skipped, and the remaining items are still read.
			if ((tempIndex = temp.lastIndexOf(":")) > 0)
				try {
					hm.put(Convert(temp.substring(0, tempIndex),change), Long
							.parseLong(temp.substring(tempIndex + 1,
									temp.length())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			index1 = index2;
			index2 = str.indexOf(",", index1 + 1);
		} while (index2 != -1);

		temp = str.substring(index1 + 1, str.length());
		if ((tempIndex = temp.lastIndexOf(":")) > 0)
			try {
				hm.put(Convert(temp.substring(0, tempIndex),change), Long
						.parseLong(temp.substring(tempIndex + 1, temp.length())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return hm;
	}

	/**
	 * Same record layout as write, but the field is used as given without escaping, and only an
	 * OutputCollector with an IntWritable value is supported.
	 */
	@SuppressWarnings("unchecked")
	protected static void uigsWrite(String title, String field, int value,
			String tableName, String uvColName, boolean isUV, String suv,
			OutputCollector context) {
		try {
			title = URLEncoder.encode(title, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String str = new StringBuilder().append(tableName).append("::")
				.append(title).append("::").append(field).toString();
		if (isUV) {
			str = ToolKits.toUVString(str, suv, uvColName);
		}
		try {
			hadoopNum.set(value);
			context.collect(new Text(str), hadoopNum);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取mapper正在处理的文件的路径
	 */
	public static final String getCurrentFilePath(
			Mapper.Context context) {
		// Delegates to the input format and converts the returned path to a String.
		return CombineFileMultiTextInputFormat.getCurrentFilePath(context)
				.toString();
	}

	/**
	 * Add the jars containing the given classes to the "tmpjars" setting of
	 * the job's configuration.
	 */
	public static void addDependencyJars(Configuration conf, Class... classes)
			throws IOException {

		// The local file system is used both to check that each jar exists and to qualify its
		// path.
		LocalFileSystem localFs = FileSystem.getLocal(conf);
		Set<String> jars = new HashSet<String>();

		// Add jars that are already in the tmpjars variable
		jars.addAll(conf.getStringCollection("tmpjars"));

		// Add jars containing the specified classes
		for (Class<?> clazz : classes) {
			if (clazz == null) {
				continue;
			}

			String pathStr = findContainingJar(clazz);
			if (pathStr == null) {
				System.err
						.println("Could not find jar for class "
								+ clazz
								+ " in order to ship it to the cluster.");
				continue;
			}
			Path path = new Path(pathStr);
			if (!localFs.exists(path)) {
				System.err
						.println("Could not validate jar file " + path
								+ " for class " + clazz);
				continue;
			}
			// Qualified paths go into a set, so a jar shared by several classes, or already
			// present in tmpjars, is listed once.
			jars.add(path.makeQualified(localFs).toString());
		}
		// When nothing was found and tmpjars was empty, the configuration is left untouched.
		if (jars.isEmpty()) {
			return;
		}

		// The jars are stored comma-separated, replacing the previous tmpjars value with the
		// merged set.
		conf.set("tmpjars", StringUtils.arrayToString(jars.toArray(new String[0])));
	}

	/**
	 * Find a jar that contains a class of the same name, if any. It will return
	 * a jar file, even if that is not the first thing on the class path that
	 * has a class with the same name.
	 * 
	 * @param my_class
	 *            the class to find.
	 * @return a jar file that contains the class, or null.
	 */
	private static String findContainingJar(Class my_class) {
		ClassLoader loader = my_class.getClassLoader();
		// Converts the class name to its resource path; for example, a.b.C becomes "a/b/C.class".
		String class_file = my_class.getName().replaceAll("\\.", "/") + ".class";
		try {
			for (Enumeration itr = loader.getResources(class_file); itr
					.hasMoreElements();) {
				URL url = (URL) itr.nextElement();
				// Only jar: URLs are considered. Their path looks like
				// "file:/opt/lib/x.jar!/a/b/C.class", which becomes "/opt/lib/x.jar" after the
				// "file:" prefix and everything from "!" onward are removed.
				if ("jar".equals(url.getProtocol())) {
					String toReturn = url.getPath();
					if (toReturn.startsWith("file:")) {
						toReturn = toReturn.substring("file:".length());
					}
					// URLDecoder decodes the x-www-form-urlencoded MIME type,
					// so it would turn +s into spaces. Replace +s first, so
					// that they are kept during the decoding process.
					toReturn = toReturn.replaceAll("\\+", "%2B");
					toReturn = URLDecoder.decode(toReturn, "UTF-8");
					toReturn = toReturn.replaceAll("!.*$", "");
					return toReturn;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return null;
	}

	/**
	 * Round-trips a sample string through parse, join and parse again, and prints the resulting
	 * map.
	 */
	public static void main(String[] args) {
		System.out.println(valFormatToHm(valHmToString(valFormatToHm("times:9,tt:10,ss:2",1)),1));
	}
}
