/*
 * A mutable holder of eight strings from one parsed pingback line. No field is checked or derived,
 * each stays null until its setter runs, and no equals or hashCode is defined.
 */
package com.sohu.hadoop.tool;

/**
 * pingback 日志一行解析后的记录，由 UIGSTool.getPBObject 填充
 */
public class PBObject {

	private String time;

	private String ip;

	/**
	 * PingbackCount passes this as the value whose distinct occurrences are counted once each into
	 * uv.
	 */
	private String suv;

	private String YYID;

	private String url;

	/**
	 * PingbackCount parses this with ToolKits.getParameterHmFromPBString and skips the line when
	 * uigs_productid is absent.
	 */
	private String pingbackString;

	private String type;

	private String userAgent;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getSuv() {
		return suv;
	}

	public void setSuv(String suv) {
		this.suv = suv;
	}

	public String getYYID() {
		return YYID;
	}

	public void setYYID(String YYID) {
		this.YYID = YYID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPingbackString() {
		return pingbackString;
	}

	public void setPingbackString(String pingbackString) {
		this.pingbackString = pingbackString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
