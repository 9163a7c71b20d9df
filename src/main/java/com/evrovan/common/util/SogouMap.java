/*
 * Loads a GBK-encoded, tab-separated text file into a concurrent map from the first column to the
 * second and answers lookups from it. init(path) stores the path and builds the map, and it must
 * run before getValue or output, which both read that map. A failed load sets the map to null and
 * throws with the path and cause.
 */
package com.evrovan.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SogouMap {

	private static Log logger = LogFactory.getLog(SogouMap.class);

	private static final Charset charset = Charset.forName("GBK");

	Map<String, String> map = null;

	String filePath = null;

	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void init(String filePath) {
		setFilePath(filePath);

		init();
	}

	public void init() {

		map = new ConcurrentHashMap<String, String>();

		BufferedReader br = null;
		try {
			File file = new File(this.filePath);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Only the first two tokens count, as key and value, both trimmed. Runs of tabs
				// act as one separator, and a line with fewer than two tokens is skipped. A
				// repeated key keeps the value from its last line.
				StringTokenizer s = new StringTokenizer(line, "\t", false);
				int seq = 0;
				String key = null, value = null;
				while (s.hasMoreTokens()) {
					String temp = s.nextToken();
					if (temp == null) {
						continue;
					}
					if (seq == 0) {
						key = temp.trim();
					}
					if (seq == 1) {
						value = temp.trim();
					}
					if (seq >= 2) {
						break;
					}
					seq++;
				}
				if (key != null && value != null) {
					map.put(key, value);
				}
			}
		} catch (Exception e) {
			// A missing or unreadable table fails the load with its cause, whatever the log level.
			logger.warn("load file fail...", e);
			map = null;
			throw new IllegalStateException("load file fail: " + this.filePath, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// do nothing
				}
				br = null;
			}
		}
	}

	public void output() {
		for (Object o : map.keySet()) {
			System.out.println("key=" + o + " value=" + map.get(o));
		}
	}

	/**
	 * Returns an empty string rather than null for an unknown key; IpLocMap tests for that empty
	 * string to drop missing area levels.
	 */
	public String getValue(String key) {
		String value = map.get(key);

		if (value != null) {
			return value;
		}
		return "";
	}

}
