/*
 * A mutable holder of nine strings from one parsed pvinsight line. No field is checked or derived,
 * each stays null until its setter runs, and no equals or hashCode is defined, so two records with
 * equal fields still compare by identity.
 */
package com.sohu.hadoop.tool;

/**
 * pvinsight 日志一行解析后的记录，由 UIGSTool.getPvinsightObject 填充
 */
public class PvinsightObject {

	private String suv;

	private String time;

	private String ip;

	private String uuid;

	private String refer;

	private String url;

	/**
	 * Stored exactly as given; nothing in this class converts or validates it.
	 */
	private String areaCode;

	private String YYID;

	private String userAgent;

	public String getSuv() {
		return suv;
	}

	public void setSuv(String suv) {
		this.suv = suv;
	}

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

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRefer() {
		return refer;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getYYID() {
		return YYID;
	}

	public void setYYID(String YYID) {
		this.YYID = YYID;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
