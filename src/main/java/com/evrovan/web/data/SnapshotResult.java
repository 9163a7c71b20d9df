/*
 * Decodes a stored snapshot record into a SnapshotResult. processData reads the first line as the
 * original URL in GBK, requires a version line, and parses the header block up to the first blank
 * line with split. Two of the parsed headers give the offset and length of a deflated section
 * after that blank line. The section is inflated into the caller's buffer and either kept whole
 * (type 1) or cut at the first CRLF CRLF into an HTML header map and a body.
 */
package com.evrovan.web.data;

import com.sohu.common.connectionpool.Result;
import com.sohu.common.util.ByteArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.zip.Inflater;

import org.apache.commons.lang.StringUtils;

public class SnapshotResult implements Result {
	String originalUrl;
	HashMap headerMap;
	HashMap htmlheaderMap;
	String date = null;
	List timeList = null;
	long time;
	byte[] content = null;
	
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public void setTime(long t) {
		time = t;
	}
	public long getTime() {
		return time;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public List getTimeList() {
		return timeList;
	}
	public void setTimeList(List timeList) {
		this.timeList = timeList;
	}
	
	public Object getHeaderData(Object key) {
		if ( headerMap == null ) return null;
		return headerMap.get(key);
	}
	public HashMap getHeaderMap() {
		return headerMap;
	}
	public void setHeaderMap(HashMap headerMap) {
		this.headerMap = headerMap;
	}
	public HashMap getHtmlheaderMap() {
		return htmlheaderMap;
	}
	public void setHtmlheaderMap(HashMap htmlheaderMap) {
		this.htmlheaderMap = htmlheaderMap;
	}
	public String getOriginalUrl() {
		return originalUrl;
	}
	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	private static final byte[] zeroData = new byte[0];
	public static final SnapshotResult processData(byte[] data, byte[] deflateBuff) throws Exception {
		return processData(data, deflateBuff, 0);
	}
	public static final SnapshotResult processData(byte[] data, byte[] deflateBuff, int type) throws Exception {
		//read original url
		SnapshotResult result = new SnapshotResult();
		int limit = data.length;
		int p1 = ByteArrayUtils.indexOf(data, 0, limit, "\n");
		result.setOriginalUrl(new String(data,0,p1, "GBK"));

		// The record yields null unless startsWith returns 1 for Version: 2.0 right after the URL
		// line.
		if(ByteArrayUtils.startsWith(data, p1+1,limit, "Version: 2.0")!=1)
			return null;

		int p2 = ByteArrayUtils.indexOf(data, p1+1, limit, "\n\n");
		// The span runs through the first newline of the blank line, so the last header is
		// newline-terminated for split; with p1 = 10 and p2 = 50 it covers bytes 11 to 50.
		String headers = new String(data,p1+1,p2-p1, "GBK");
		result.setHeaderMap(split(headers));
		
		// These keys exist only when split expanded a header named exactly Content-Type: for
		// example, snapshot,1200;webpage,800 gives snapshot offset 0, length 1200 and webpage
		// offset 1200, length 800. A missing key makes parseInt throw.
		String keyOffset = "Content-Type--snapshot_offset";
		String KeyLen = "Content-Type--snapshot_length";
		if ( type == 1 ) {
			keyOffset = "Content-Type--webpage_offset";
			KeyLen = "Content-Type--webpage_length";
		}
		
		//inflater snapshot
		int snap_offset = Integer.parseInt((String) result.getHeaderData(keyOffset));
		int snap_length = Integer.parseInt((String) result.getHeaderData(KeyLen));
		Inflater inflater = new Inflater();
		// Offsets count from just after the blank line, at p2 + 2.
		inflater.setInput(data,p2+2+snap_offset,snap_length);
		int d;
		try {
			// One inflate call yields at most deflateBuff.length bytes.
			d = inflater.inflate(deflateBuff);
		} finally {
			inflater.end();
		}
		
		if(d<=0){
			result.setContent(zeroData);	
		}
		else{
			if ( type == 1 ) {
				byte[] content = new byte[d];
				System.arraycopy(deflateBuff, 0, content, 0, d);
				result.setContent(content);
			} else {
				// Trailing carriage returns on header lines are removed by split's trim; with d =
				// 1000 and p3 = 200 the body is bytes 204 to 999, 796 bytes.
				int p3 = ByteArrayUtils.indexOf(deflateBuff, 0, d, "\r\n\r\n");
				result.setHtmlheaderMap(split(new String(deflateBuff,0,p3,"GBK")));
				byte[] content = new byte[d-p3-4];
				System.arraycopy(deflateBuff, p3+4, content, 0, d-p3-4);
				result.setContent(content);
			}
		}
		return result;
	}
	
	/**
	 * Parses newline-separated key: value lines, splitting each at its first colon and letting
	 * later duplicates overwrite earlier ones. It returns null for null input or when no line has
	 * a non-empty key and value.
	 */
	public static HashMap<String, String> split(String s) {
		if(s == null)
			return null;
			
		HashMap<String, String> map = null;
		int start = 0;
		int colon = 0;
		boolean b = true;
		int i=0;
		for(i =0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == ':') {
				if(b == true) {
					b = false;
					colon = i;
				}
			}
			else if(c == '\n') {
				// A colon before start belongs to an earlier line, so a line without a colon, or
				// beginning with one, is skipped.
				if(colon <= start || i <= colon) {
					start = i + 1;
					b = true;
					continue;
				}
				String key = s.substring(start,colon).trim();
				if(key.length() == 0) {
					start = i + 1;
					b = true;
					continue;
				}
				String val = s.substring(colon+1, i).trim();
				if(val.length() == 0) {
					start = i + 1;
					b = true;
					continue;
				}
				if(map == null)
					map = new HashMap<String, String>();
				map.put(key, val);
				// Only non-empty name,number parts are expanded and advance the running offset;
				// their names are also joined with commas under key--keys.
				if(key.equalsIgnoreCase("content-type") || key.equalsIgnoreCase("original-size")) {
					String[] v1 = StringUtils.split(val.trim(),";");
					int l = 0;
					int offset = 0;
					StringBuilder keys = new StringBuilder();
					for(int j=0;j<v1.length;j++){
						if(v1[j] == null)
							continue;
						v1[j] = v1[j].trim();
						if(v1[j].length()==0)
							continue;
						String[] v2 = StringUtils.split(v1[j],",");
						if(v2 == null || v2.length != 2 || v2[0] == null || v2[1] == null || v2[0].length() == 0 || v2[1].length() == 0)
							continue;
						v2[0] = StringUtils.trim(v2[0]);
						v2[1] = StringUtils.trim(v2[1]);
						int length = 0;
						try {
							length = Integer.parseInt(v2[1]);
						}
						catch(Exception e) {
							continue;
						}
						l++;
						if(keys.length() > 0)
							keys.append(",");
						keys.append(v2[0]);
						map.put(key+"--"+v2[0]+"_length",v2[1]);
						map.put(key+"--"+v2[0]+"_offset",String.valueOf(offset));
						offset += length;
					}
					map.put(key+"--keys",keys.toString());
				}
				start = i + 1;
				b = true;
			}
		}
		// A last line without a newline is stored as a plain pair, without the content-type
		// expansion.
		if(colon > start && i > colon) {
			String key = s.substring(start,colon).trim();
			if(key.length() != 0) {
				String val = s.substring(colon+1, i).trim();
				if(val.length() != 0) {
					if(map == null)
						map = new HashMap<String, String>();
					map.put(key, val);
				}
			}
		}
		return map;
	}
}
