package com.sohu.hadoop.tool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Pingback log folders laid out as the drivers read them: root/product/yyyyMM/yyyyMMdd/files. */
public class LogFixture {

	/** An already formatted pingback line of a product and suv. */
	public static String line(String product, String suv) {
		return "27/Oct/2009:18:00:00 +0800\t203.0.113.1\t" + suv + "\t-\thttp://www.example.com/\t(cl\tuigs_productid=" + product
				+ "\tquery=q\t)\tMozilla/4.0";
	}

	/** Writes a log file of (product, suv) pairs into the day folder of date under root. */
	public static File write(File root, String product, String date, String name, String... productSuv) throws Exception {
		File day = new File(root, product + "/" + date.substring(0, 6) + "/" + date.substring(0, 8));
		day.mkdirs();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < productSuv.length; i += 2)
			sb.append(line(productSuv[i], productSuv[i + 1])).append('\n');
		File f = new File(day, name);
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f;
	}

	/** The lines of the alert stand-in's log (SOGOU_ALERT_LOG, set by the build), after waiting for n of them. */
	public static List<String> alerts(int n) throws Exception {
		File log = new File(System.getenv("SOGOU_ALERT_LOG"));
		for (int i = 0; i < 100 && (!log.exists() || Files.readAllLines(log.toPath()).size() < n); i++)
			Thread.sleep(100);
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	public static List<String> read(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}
}
